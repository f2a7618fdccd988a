package com.valmeto.metadata.common.codepage;

/**
 * This class represents a code page, known by its name, such as "UTF-8", "ISO-8859-1" or
 * "windows-1252".
 */
public class CodePage {
	private final String pmI18nName;

	public CodePage(String pmI18nName) {
		this.pmI18nName = pmI18nName;
	}

	public String getPmI18nName() {
		return pmI18nName;
	}
}
