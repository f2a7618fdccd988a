package com.valmeto.metadata.flatbyte.parse.utils;

import java.io.Reader;

/**
 * This class reads the lines of a fixed width flat file, split on the row delimiter character.
 */
class FixedWidthFormatReader extends DelimitedFormatReader {

	FixedWidthFormatReader(Reader reader, char rowDelimiter) {
		super(reader, rowDelimiter);
	}
}
