/*
 * Parses a flat file as a caller of the library would. With no WIDTHS, FILE is read as
 * comma-delimited with a header row and the " qualifier; with WIDTHS (comma-separated byte widths),
 * FILE is scanned, then read as fixed-width with a header row.
 *
 * java -cp "target/classes:target/dependency/*" examples/ParseFlatFile.java FILE CODEPAGE [WIDTHS]
 */
import com.valmeto.metadata.common.codepage.CodePage;
import com.valmeto.metadata.flatbyte.parse.utils.AbstractFlatFileParser;
import com.valmeto.metadata.flatbyte.parse.utils.DelimitedFormatParser;
import com.valmeto.metadata.flatbyte.parse.utils.FixedWidthFormatParser;
import com.valmeto.metadata.flatbyte.parse.utils.ParserInfoExtended;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * One instance serves as both the parser info and the format info, so each parser below is built
 * with the same object twice, and the delimited and fixed-width getters all read from this one
 * object.
 */
public class ParseFlatFile implements ParserInfoExtended, DelimitedFormatParser.FormatInfo, FixedWidthFormatParser.FormatInfo {
	private final String fileName;
	private final CodePage codePage;
	/**
	 * This list stays empty on the delimited path and is filled from WIDTHS in main before the
	 * scan or parse reads it, and getColumnWidthsInBytes hands out this same list.
	 */
	private final List<Integer> widths = new ArrayList<Integer>();

	ParseFlatFile(String fileName, String codePage) {
		this.fileName = fileName;
		this.codePage = new CodePage(codePage);
	}

	public String getFileName() { return fileName; }
	public CodePage getCodePage() { return codePage; }
	// No record limit: the parsers never reach it, and the scan reads every line.
	public int getMaximumRecordsToParse() { return Integer.MAX_VALUE; }
	public String getDefaultColumnNamePrefix() { return "Column"; }
	public boolean isInferDataTypeDesired() { return true; }
	/**
	 * Import starts at the first line, and because getFieldNamesFromFirstLineImported returns
	 * true, that line supplies the column names.
	 */
	public int getStartImportAtRow() { return 1; }
	public boolean getFieldNamesFromFirstLineImported() { return true; }
	public boolean getConsecutiveDelimitersTreatedAsOne() { return false; }
	public boolean hasTextQualifier() { return true; }
	public char getTextQualifierChar() { return '"'; }
	/**
	 * Escape characters stay in the cell values here, whereas TestInfo asks for them to be
	 * removed.
	 */
	public boolean getEscapeCharacterInDataRemoved() { return false; }
	public char getEscapeChar() { return '\\'; }
	public Set<Character> getColumnDelimiters() { return Collections.singleton(','); }
	/**
	 * Only \n ends a row, and per DelimitedFormatReader a \r before it stays in the line.
	 */
	public char getRowDelimiterChar() { return '\n'; }
	public List<Integer> getColumnWidthsInBytes() { return widths; }

	public static void main(String[] args) throws Exception {
		// FILE and CODEPAGE are both required; without them the program exits with status 2 before
		// touching any file.
		if (args.length < 2) {
			System.err.println("usage: ParseFlatFile FILE CODEPAGE [WIDTHS]");
			System.exit(2);
		}
		ParseFlatFile info = new ParseFlatFile(args[0], args[1]);
		AbstractFlatFileParser parser;
		if (args.length > 2) {
			// Each width is trimmed before Integer.valueOf, so "5, 10" gives [5, 10], while a
			// non-numeric entry throws NumberFormatException out of main.
			for (String width : args[2].split(",")) {
				info.widths.add(Integer.valueOf(width.trim()));
			}
			// The scan reads the file through info alone, and its results are only printed, never
			// handed to the parser built next.
			FixedWidthFormatParser.ScanResults scan = FixedWidthFormatParser.scanFixedWidthFlatFile(info);
			System.out.println("maximum bytes in a row: " + scan.getMaximumByteCountInRows()
					+ ", delimiter bytes: " + scan.getBytesToSkipBetweenRecords());
			parser = new FixedWidthFormatParser(info, info);
		} else {
			parser = new DelimitedFormatParser(info, info);
		}
		// parseFile must run before the loops below, which read the columns, types and records it
		// produced.
		parser.parseFile();
		// The i-th inferred type belongs to column i, and types are filled in because
		// isInferDataTypeDesired returns true.
		for (int i = 0; i < parser.getColumnCount(); i++) {
			System.out.println("column " + parser.getColumnName(i) + ": " + parser.getInferredDataTypes().get(i).getName());
		}
		for (int r = 0; r < parser.getRecordCount(); r++) {
			List<String> cells = new ArrayList<String>();
			for (int i = 0; i < parser.getColumnCount(); i++) {
				// Brackets make empty cells and kept padding visible, such as trailing spaces in
				// fixed-width cells.
				cells.add("[" + parser.getCellValue(r, i) + "]");
			}
			// getCellValue takes a 0-based record index, while the output numbers records from 1.
			System.out.println("record " + (r + 1) + ": " + String.join(" ", cells));
		}
		System.out.println("lines: " + parser.getLineCount() + ", initial rows skipped: " + parser.getInitialRowsSkipped()
				+ ", last start row: " + parser.getLastStartImportAtRow());
	}
}
