package com.valmeto.metadata.flatbyte.parse.utils;

/**
 * This class represents a field parsed from a physical line, together with its length.
 */
class ParsedField {
	private String parsedField;
	/**
	 * processColumn supplies the length of the text after qualifier and escape processing.
	 */
	private int fieldLength;
	
	ParsedField(String parsedField, int fieldLength) {
		this.parsedField = parsedField;
		this.fieldLength = fieldLength;
	}
	
	String getParsedField() {
		return parsedField;
	}
	
	int getFieldLength() {
		return fieldLength;
	}
}
