package com.valmeto.metadata.flatbyte.parse.utils;

import com.valmeto.metadata.common.codepage.CodePage;

/**
 * This interface supplies common information needed by the flat file parsers.
 */

public interface ParserInfo {

	/**
	 * This method gets the full path of the file to import.
	 * 
	 * @return The fully qualified filename - path plus name plus extension.
	 */
	public String getFileName();

	/**
	 * This method gets the code page object designating how are bytes in the imported file encoded (when
	 * converting them to java strings).
	 * 
	 * @return The code page information object.
	 */
	public CodePage getCodePage();

	/**
	 * This method gets information on how many records the parser should read from file.
	 * 
	 * @return The number of records to read.
	 */
	public int getMaximumRecordsToParse();

	/**
	 * This method gets the default value to use for generation of column names.
	 * 
	 * @return The prefix to add to column index when generating column name.
	 */
	public String getDefaultColumnNamePrefix();

}
