package com.valmeto.metadata.flatbyte.parse.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**
 * This class reads the lines of a flat file, split on the row delimiter character only. A \r
 * before a \n delimiter is kept in the line.
 */
class DelimitedFormatReader {
	private final Reader reader;
	private final char rowDelimiter;
	private final StringBuilder line = new StringBuilder();

	DelimitedFormatReader(Reader reader, char rowDelimiter) {
		this.reader = new BufferedReader(reader);
		this.rowDelimiter = rowDelimiter;
	}

	/**
	 * This method reads the text up to, not including, the next row delimiter. A delimiter at the
	 * end of the input does not make an extra empty line.
	 * 
	 * @return The next line, or null at the end of the input.
	 */
	String readLine() throws IOException {
		line.setLength(0);
		int c;
		while ((c = reader.read()) != -1 && c != rowDelimiter) {
			line.append((char) c);
		}
		return (c == -1 && line.length() == 0) ? null : line.toString();
	}

	void close() throws IOException {
		reader.close();
	}
}
