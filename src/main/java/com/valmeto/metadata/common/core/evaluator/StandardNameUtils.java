package com.valmeto.metadata.common.core.evaluator;

import com.valmeto.imf.icore.IProperty;

/**
 * This class contains utilities for names of metadata objects.
 */
public final class StandardNameUtils {

	private StandardNameUtils() {
	}

	/**
	 * This method writes the trimmed name to the buffer, with each character that is not a letter,
	 * a digit or '_' turned into '_'. For example, "Home town" becomes "Home_town".
	 * 
	 * @param property The property the name is a value of
	 * @param name The name to sanitize
	 * @param buffer The buffer that receives the sanitized name
	 * @return true if a name was written, false for a null name
	 */
	public static boolean sanitizeName(IProperty property, String name, StringBuilder buffer) {
		if (name == null) {
			return false;
		}
		String trimmedName = name.trim();
		for (int i = 0, length = trimmedName.length(); i < length; i++) {
			char c = trimmedName.charAt(i);
			buffer.append(Character.isLetterOrDigit(c) || c == '_' ? c : '_');
		}
		return true;
	}
}
