/*
 * Reads a delimited text file line by line, splits each non-empty line into fields, and passes
 * column names, rows and optional inferred types to the base class while tracking the widest field
 * seen in each column. parseFile resets all state, opens the file with the configured decoder and
 * row delimiter, walks the lines and closes the file in a finally block. Empty lines count toward
 * lineCount and the physical row index but not toward the start row. FormatInfo supplies the start
 * row, header flag, delimiters, text qualifier and escape settings.
 */
package com.valmeto.metadata.flatbyte.parse.utils;

import com.valmeto.metadata.common.typesystem.DataType;
import com.valmeto.metadata.seed.flatbyte.FlatFileTypeSystem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.CharsetDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class DelimitedFormatParser extends AbstractFlatFileParser {
	private static final int MINIMUM_COLUMN_LENGTH_IN_CHARACTERS = 1;
	private FormatInfo formatInfo;
	private ParserInfo parserInfo;
	private InputStreamReader inputStreamReader;
	private FileInputStream inputFile;
	private DelimitedFormatReader inReader;
	private int lineCount;
	/**
	 * Longest parsed field length per column across imported rows, never below 1.
	 */
	private List<Integer> columnLengthsInCharacters;
	/**
	 * Physical line index, empty lines included, of the first imported data row.
	 */
	private int initialRowsSkipped;
	private int nonEmptyRowCount;

	public DelimitedFormatParser(final FormatInfo formatInfo, final ParserInfo parserInfo) {
		assert formatInfo != null;
		assert parserInfo != null;
		this.formatInfo = formatInfo;
		this.parserInfo = parserInfo;
		this.columnLengthsInCharacters = new ArrayList<Integer>();
	}

	public void parseFile() throws IOException {
		this.invalidateRecordCache();
		this.lineCount = 0;
		this.nonEmptyRowCount = 0;
		this.initialRowsSkipped = 0;
		this.columnLengthsInCharacters.clear();
		try {
			// A missing or empty file name, or a file that does not exist, ends the parse with
			// empty results rather than an error.
			if (!this.openFile()) {
				return;
			}
			String line = null;
			final int startImportFrom = this.formatInfo.getStartImportAtRow();
			int nonEmptyRowIndex = 0;
			// Index among non-empty lines of the first data row. With a header line, that line is
			// index 0, so start row 1 means index 1; without a header, start row 1 means index 0.
			final int firstVisibleRowIndex = this.formatInfo.getFieldNamesFromFirstLineImported() ? startImportFrom : startImportFrom - 1;
			final boolean consecDelimAsOne = this.formatInfo.getConsecutiveDelimitersTreatedAsOne();
			final char textQualifier = this.formatInfo.getTextQualifierChar();
			final boolean hasTextQualifier = this.formatInfo.hasTextQualifier();
			final boolean removeEscapeCharacter = this.formatInfo.getEscapeCharacterInDataRemoved();
			final char escapeCharacter = this.formatInfo.getEscapeChar();
			int physicalRowIndex = 0;
			while ((line = this.getNextLine()) != null) {
				++this.lineCount;
				// A byte order mark can only appear on the very first physical line.
				if (physicalRowIndex == 0) {
					line = ByteOrderMarksUtils.trimByteOrderMarks(line);
				}

				// Strip a trailing carriage return left over from CRLF line endings
				if (line.endsWith("\r")) {
					line = line.substring(0, line.length() - 1);
				}

				if (line.length() > 0) {
					++this.nonEmptyRowCount;
					final List<ParsedField> parsedFields = FlatFileParserUtils.parseLineToDelimitedColumns(line, this.formatInfo.getColumnDelimiters(), consecDelimAsOne,
							hasTextQualifier, textQualifier, removeEscapeCharacter, escapeCharacter);
					List<String> columns = parsedFieldToColumns(parsedFields);
					// The column count is 0 only until names are added, so only the first
					// non-empty line becomes the header, and it is not stored as a record.
					if (this.formatInfo.getFieldNamesFromFirstLineImported() && this.getColumnCount() == 0) {
						for (int i = 0, columnCount = columns.size(); i < columnCount; ++i) {
							final String word = columns.get(i);
							final String columnName = this.getSuggestedName(word, this.parserInfo, i);
							this.addColumnName(columnName);
						}
					}
					else {
						// For example, an empty line, the header, another empty line and then data
						// give a value of 3.
						if (nonEmptyRowIndex == firstVisibleRowIndex) {
							this.initialRowsSkipped = physicalRowIndex;
						}
						if (nonEmptyRowIndex >= firstVisibleRowIndex) {
							// Runs before addRecord so that a row wider than the header gets
							// generated names for its extra columns.
							this.addColumns(columns);
							this.addRecord(columns);
							if (this.parserInfo instanceof ParserInfoExtended && ((ParserInfoExtended) this.parserInfo).isInferDataTypeDesired()) {
								this.setInferredDataTypesData(columns, true);
							}
							this.setColumnLengths(parsedFields);
							// An exact match stops the read; since the count is at least 1 here, a
							// maximum below 1 is never reached and the whole file is read.
							if (this.getRecordCount() == this.parserInfo.getMaximumRecordsToParse()) {
								break;
							}
						}
					}
					// The header line is counted here too, which keeps the start-row arithmetic
					// above consistent.
					++nonEmptyRowIndex;
				}
				++physicalRowIndex;
			}
			// Any column without a type, or whose type stayed null, becomes stringDT; this
			// includes header columns wider than any data row.
			if (this.parserInfo instanceof ParserInfoExtended && ((ParserInfoExtended) this.parserInfo).isInferDataTypeDesired()) {
				for (int columnCount = this.getColumnCount(), i = 0; i < columnCount; ++i) {
					if (i >= this.inferredDataTypes.size()) {
						this.inferredDataTypes.add(FlatFileTypeSystem.stringDT);
					}
					else if (this.inferredDataTypes.get(i) == null) {
						this.inferredDataTypes.set(i, FlatFileTypeSystem.stringDT);
					}
				}
			}
		}
		finally {
			// Runs on normal ends, on the maximum-record break and when reading throws.
			this.closeFile();
		}
	}

	public int getInitialRowsSkipped() {
		return this.initialRowsSkipped;
	}

	/**
	 * Non-empty lines read, minus the header, never less than 1; a header plus five data lines
	 * gives 5. After an early stop it counts only the lines read.
	 */
	public int getLastStartImportAtRow() {
		int result = this.nonEmptyRowCount;
		if (this.formatInfo.getFieldNamesFromFirstLineImported()) {
			--result;
		}
		return Math.max(1, result);
	}

	public List<DataType> getInferredDataTypes() {
		return this.inferredDataTypes;
	}

	private List<String> parsedFieldToColumns(final List<ParsedField> parsedFields) {
		final int fieldCount = parsedFields.size();
		final List<String> result = new ArrayList<String>(fieldCount);
		for (int i = 0; i < fieldCount; ++i) {
			result.add(parsedFields.get(i).getParsedField());
		}
		return result;
	}

	/**
	 * Pads the list with the minimum length up to this row's field count, then keeps the larger of
	 * the stored and current length for each field.
	 */
	private void setColumnLengths(final List<ParsedField> parsedFields) {
		final int fieldCount = parsedFields.size();
		final int columnLengthCount = this.columnLengthsInCharacters.size();
		if (columnLengthCount < fieldCount) {
			final int diff = fieldCount - columnLengthCount;
			for (int i = 0; i < diff; ++i) {
				this.columnLengthsInCharacters.add(MINIMUM_COLUMN_LENGTH_IN_CHARACTERS);
			}
		}
		for (int i = 0; i < fieldCount; ++i) {
			final int fieldLength = parsedFields.get(i).getFieldLength();
			if (fieldLength > this.columnLengthsInCharacters.get(i)) {
				this.columnLengthsInCharacters.set(i, fieldLength);
			}
		}
	}

	public int getLineCount() {
		return this.lineCount;
	}

	/**
	 * Columns beyond any imported row report the minimum length of 1.
	 */
	public int getColumnLengthInCharacters(final int columnIndex) {
		return (columnIndex < this.columnLengthsInCharacters.size()) ? this.columnLengthsInCharacters.get(columnIndex) : MINIMUM_COLUMN_LENGTH_IN_CHARACTERS;
	}

	private boolean openFile() throws FileNotFoundException {
		final String fileName = this.parserInfo.getFileName();
		if (fileName == null || fileName.length() == 0) {
			return false;
		}
		final File file = new File(fileName);
		if (!file.exists()) {
			return false;
		}
		this.inputFile = new FileInputStream(file);
		final CharsetDecoder decoder = this.getCharsetDecoder(this.parserInfo);
		this.inputStreamReader = new InputStreamReader(this.inputFile, decoder);
		// Stream, decoder-backed reader and row reader are kept in fields so that closeFile can
		// release all three.
		this.inReader = new DelimitedFormatReader(this.inputStreamReader, this.formatInfo.getRowDelimiterChar());
		return true;
	}

	/**
	 * Each resource is null-checked because openFile may have returned before creating them.
	 */
	private void closeFile() throws IOException {
		if (this.inReader != null) {
			this.inReader.close();
		}
		if (this.inputStreamReader != null) {
			this.inputStreamReader.close();
		}
		if (this.inputFile != null) {
			this.inputFile.close();
		}
	}

	/**
	 * Adds generated names only for indexes past the current count, so a third column with no
	 * header name gets the default prefix plus 3.
	 */
	private void addColumns(final List<String> cols) {
		final int inputColumnCount = cols.size();
		int columnCount = this.getColumnCount();
		if (columnCount < inputColumnCount) {
			for (int i = columnCount; i < inputColumnCount; ++i) {
				final String columnName = this.getSuggestedName(null, this.parserInfo, i);
				this.addColumnName(columnName);
			}
		}
	}

	private String getNextLine() throws IOException {
		return this.inReader.readLine();
	}

	/**
	 * Settings that parseFile reads once, before its line loop.
	 */
	public interface FormatInfo {
		int getStartImportAtRow();

		boolean getFieldNamesFromFirstLineImported();

		boolean getConsecutiveDelimitersTreatedAsOne();

		boolean hasTextQualifier();

		char getTextQualifierChar();

		boolean getEscapeCharacterInDataRemoved();

		char getEscapeChar();

		Set<Character> getColumnDelimiters();

		char getRowDelimiterChar();
	}
}
