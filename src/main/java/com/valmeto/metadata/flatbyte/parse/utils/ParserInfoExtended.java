package com.valmeto.metadata.flatbyte.parse.utils;

/**
 * This interface extends the ParserInfo interface, and adds the
 * option to infer column data types.
 */
public interface ParserInfoExtended extends ParserInfo {

	/**
	 * This method designates if the parser should at all try to infer data types of the columns in file.
	 * 
	 * @return true if the data type inference was specified.
	 */
	public boolean isInferDataTypeDesired();

}
