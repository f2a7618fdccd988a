/*
 * Drives FixedWidthFormatParser and its static scan over UTF-8 files whose columns are cut by byte
 * widths from TestInfo. It checks header trimming, padded cells, inferred types, generated names
 * without a header, a fresh start on each parseFile, and the longest row and delimiter length the
 * scan reports.
 */
package com.valmeto.metadata.flatbyte.parse.utils;

import static com.valmeto.metadata.flatbyte.parse.utils.TestInfo.names;
import static com.valmeto.metadata.flatbyte.parse.utils.TestInfo.row;
import static com.valmeto.metadata.flatbyte.parse.utils.TestInfo.types;
import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FixedWidthFormatParserTest {
	@TempDir
	Path dir;

	private FixedWidthFormatParser parse(TestInfo info) throws Exception {
		FixedWidthFormatParser parser = new FixedWidthFormatParser(info, info);
		parser.parseFile();
		return parser;
	}

	@Test
	void cutsColumnsOnBytesAndTrimsHeaderNames() throws Exception {
		// "Åsa" takes 4 bytes in UTF-8, so the first 5-byte column holds "Åsa " (four characters).
		// Cells keep their padding, and only header names are trimmed. The trailing \r lies past
		// the 10 bytes of widths.
		TestInfo info = new TestInfo(dir.resolve("a.txt"), "Name Score\r\nÅsa    12\r\nBo        \r\n");
		info.widths = asList(5, 5);
		info.inferTypes = true;
		FixedWidthFormatParser parser = parse(info);
		assertEquals(asList("Name", "Score"), names(parser));
		assertEquals(asList("Åsa ", "   12"), row(parser, 0));
		assertEquals(asList("Bo   ", "     "), row(parser, 1));
		// Score is number although the second row's cell is all spaces.
		assertEquals(asList("string", "number"), types(parser));
		assertEquals(3, parser.getLineCount());
		assertEquals(2, parser.getLastStartImportAtRow());
	}

	@Test
	void secondParseStartsOverAndNoDataRowGivesString() throws Exception {
		TestInfo info = new TestInfo(dir.resolve("a.txt"), "ab\n12\n34\n");
		info.widths = asList(2);
		info.inferTypes = true;
		FixedWidthFormatParser parser = parse(info);
		// The second parseFile on the same parser still gives 2 records, not 4, so each parse
		// starts over.
		parser.parseFile();
		assertEquals(2, parser.getRecordCount());
		assertEquals(asList("34"), row(parser, 1));

		// Starting at row 3 makes "34" the header and leaves no data rows. Zero records give
		// string.
		info.startRow = 3;
		parser = parse(info);
		assertEquals(0, parser.getRecordCount());
		assertEquals(asList("string"), types(parser));
	}

	@Test
	void generatesNamesWithoutHeader() throws Exception {
		TestInfo info = new TestInfo(dir.resolve("a.txt"), "ab12\n");
		info.widths = asList(2, 2);
		info.header = false;
		FixedWidthFormatParser parser = parse(info);
		assertEquals(asList("Column1", "Column2"), names(parser));
		assertEquals(asList("ab", "12"), row(parser, 0));
	}

	@Test
	void scanFindsLongestRowInBytesAndDelimiterLength() throws Exception {
		// The BOM is not counted, and "ÅÅÅ" is the longest row at 6 UTF-8 bytes. A \n row end
		// counts as 1 delimiter byte, while \r\n in b.txt counts as 2.
		TestInfo info = new TestInfo(dir.resolve("a.txt"), "\uFEFFabc\nÅÅÅ\nx\n");
		FixedWidthFormatParser.ScanResults results = FixedWidthFormatParser.scanFixedWidthFlatFile(info);
		assertEquals(6, results.getMaximumByteCountInRows());
		assertEquals(1, results.getBytesToSkipBetweenRecords());

		info = new TestInfo(dir.resolve("b.txt"), "abc\r\nab\r\n");
		results = FixedWidthFormatParser.scanFixedWidthFlatFile(info);
		assertEquals(3, results.getMaximumByteCountInRows());
		assertEquals(2, results.getBytesToSkipBetweenRecords());

		info.fileName = dir.resolve("missing.txt").toString();
		final TestInfo missing = info;
		// Unlike parseFile, which yields no columns for an unwritten path, the scan throws
		// IOException.
		assertThrows(IOException.class, () -> FixedWidthFormatParser.scanFixedWidthFlatFile(missing));
	}
}
