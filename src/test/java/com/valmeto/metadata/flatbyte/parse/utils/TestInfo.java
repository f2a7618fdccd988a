/*
 * Supplies both parsers with parser info and either format's info from mutable package-private
 * fields. A test writes the file in the constructor, changes fields, and each parse reads the
 * current values through the getters. Defaults are UTF-8, no record limit, header on, start at row
 * 1, no type inference and no widths. The static helpers gather column names, one record's cells
 * and inferred type names from any parser.
 */
package com.valmeto.metadata.flatbyte.parse.utils;

import com.valmeto.metadata.common.codepage.CodePage;
import com.valmeto.metadata.common.typesystem.DataType;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The caller's side of both parsers: parser info and the format info of either format.
 */
class TestInfo implements ParserInfoExtended, DelimitedFormatParser.FormatInfo, FixedWidthFormatParser.FormatInfo {
	/**
	 * The field is mutable so a test can point it at a path that was never written.
	 */
	String fileName;
	String codePage = "UTF-8";
	int maximumRecords = Integer.MAX_VALUE;
	boolean inferTypes;
	int startRow = 1;
	boolean header = true;
	boolean consecutiveAsOne;
	/**
	 * The list is empty unless a fixed-width test sets it.
	 */
	List<Integer> widths = Arrays.asList();

	TestInfo(Path file, String content) throws IOException {
		// Content is always written as UTF-8, whatever codePage says, replacing any file already
		// at the path. The reparse test relies on this to change a file under an existing parser.
		Files.write(file, content.getBytes(StandardCharsets.UTF_8));
		this.fileName = file.toString();
	}

	public String getFileName() { return fileName; }
	public CodePage getCodePage() { return new CodePage(codePage); }
	public int getMaximumRecordsToParse() { return maximumRecords; }
	public String getDefaultColumnNamePrefix() { return "Column"; }
	public boolean isInferDataTypeDesired() { return inferTypes; }
	public int getStartImportAtRow() { return startRow; }
	public boolean getFieldNamesFromFirstLineImported() { return header; }
	public boolean getConsecutiveDelimitersTreatedAsOne() { return consecutiveAsOne; }
	public boolean hasTextQualifier() { return true; }
	public char getTextQualifierChar() { return '"'; }
	/**
	 * Escapes are removed, so "x\"y" in the file is expected to read as x"y.
	 */
	public boolean getEscapeCharacterInDataRemoved() { return true; }
	public char getEscapeChar() { return '\\'; }
	public Set<Character> getColumnDelimiters() { return new HashSet<Character>(Arrays.asList(',')); }
	public char getRowDelimiterChar() { return '\n'; }
	public List<Integer> getColumnWidthsInBytes() { return widths; }

	static List<String> names(AbstractFlatFileParser parser) {
		List<String> result = new ArrayList<String>();
		for (int i = 0; i < parser.getColumnCount(); i++) {
			result.add(parser.getColumnName(i));
		}
		return result;
	}

	/**
	 * recordIndex is 0-based. Since getCellValue is used, this fails when the parser was told not
	 * to collect records.
	 */
	static List<String> row(AbstractFlatFileParser parser, int recordIndex) {
		List<String> result = new ArrayList<String>();
		for (int i = 0; i < parser.getColumnCount(); i++) {
			result.add(parser.getCellValue(recordIndex, i));
		}
		return result;
	}

	/**
	 * Names come out in column order, one per entry of getInferredDataTypes.
	 */
	static List<String> types(AbstractFlatFileParser parser) {
		List<String> result = new ArrayList<String>();
		for (DataType dataType : parser.getInferredDataTypes()) {
			result.add(dataType.getName());
		}
		return result;
	}
}
