package com.valmeto.imf.icore;

/**
 * This interface describes a property of a metadata object, such as its name.
 */
public interface IProperty {

	/**
	 * This method gets the maximum length of a value of the property.
	 * 
	 * @return The maximum count of characters, or 0 or less if there is no limit.
	 */
	public int getMaxLength();

}
