/*
 * Drives DelimitedFormatParser through files written by TestInfo, changing TestInfo's fields
 * between parses and checking names, cells, counts and inferred types. The cases cover qualifiers,
 * escapes and a BOM, consecutive delimiters, start row and record limit, reparsing,
 * uncounted-but-uncollected records, an unwritten path and type inference.
 */
package com.valmeto.metadata.flatbyte.parse.utils;

import static com.valmeto.metadata.flatbyte.parse.utils.TestInfo.names;
import static com.valmeto.metadata.flatbyte.parse.utils.TestInfo.row;
import static com.valmeto.metadata.flatbyte.parse.utils.TestInfo.types;
import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DelimitedFormatParserTest {
	@TempDir
	Path dir;

	private DelimitedFormatParser parse(TestInfo info) throws Exception {
		DelimitedFormatParser parser = new DelimitedFormatParser(info, info);
		parser.parseFile();
		return parser;
	}

	@Test
	void parsesHeaderAndQualifiedCells() throws Exception {
		// The content starts with U+FEFF and ends rows with \r\n. The expected values show the BOM
		// dropped from "Name", "Home town" becoming "Home_town", doubled qualifiers collapsing to
		// one and, since TestInfo removes escapes, \" turning into ".
		TestInfo info = new TestInfo(dir.resolve("a.csv"),
				"\uFEFFName,Home town,Note\r\nAnn,Oslo,\"a,b\"\r\nBob,\"say \"\"hi\"\"\",\"x\\\"y\"\r\n");
		DelimitedFormatParser parser = parse(info);
		assertEquals(asList("Name", "Home_town", "Note"), names(parser));
		assertEquals(2, parser.getRecordCount());
		assertEquals(asList("Ann", "Oslo", "a,b"), row(parser, 0));
		assertEquals(asList("Bob", "say \"hi\"", "x\"y"), row(parser, 1));
		// Three lines means the header plus two records. The last start row, 2, is the first data
		// row after the header at row 1.
		assertEquals(3, parser.getLineCount());
		assertEquals(2, parser.getLastStartImportAtRow());
		assertEquals(1, parser.getInitialRowsSkipped());
		// 8 is the length of the longest value in column 1, say "hi"; the 9-character header
		// Home_town is not counted.
		assertEquals(8, parser.getColumnLengthInCharacters(1));
	}

	@Test
	void quotedEmptyFieldIsEmpty() throws Exception {
		TestInfo info = new TestInfo(dir.resolve("a.csv"), "Bob,4.5e2,\"\",y\n");
		info.header = false;
		assertEquals(asList("Bob", "4.5e2", "", "y"), row(parse(info), 0));
	}

	@Test
	void consecutiveDelimitersCountAsOneOnlyWhenAsked() throws Exception {
		TestInfo info = new TestInfo(dir.resolve("a.csv"), "a,,b\n");
		info.header = false;
		assertEquals(asList("a", "", "b"), row(parse(info), 0));
		// The same info is reused with only the flag changed, so the flag is read at parse time:
		// "a,,b" gives three cells with the flag off and two with it on.
		info.consecutiveAsOne = true;
		assertEquals(asList("a", "b"), row(parse(info), 0));
	}

	@Test
	void startRowAndRecordLimitSkipAndStop() throws Exception {
		TestInfo info = new TestInfo(dir.resolve("a.csv"), "h1,h2\n\na,1\nb,2\nc,3\nd,4\n");
		info.startRow = 2;
		info.maximumRecords = 2;
		DelimitedFormatParser parser = parse(info);
		assertEquals(2, parser.getRecordCount());
		assertEquals(asList("b", "2"), row(parser, 0));
		assertEquals(3, parser.getInitialRowsSkipped());
		assertEquals(5, parser.getLineCount());

		// A limit of 0 is expected to import every row: three records, all 6 lines, with data
		// starting at row 4 after the header at row 3.
		info.maximumRecords = 0;
		parser = parse(info);
		assertEquals(3, parser.getRecordCount());
		assertEquals(6, parser.getLineCount());
		assertEquals(4, parser.getLastStartImportAtRow());
	}

	@Test
	void reparseStartsFromTheNewFileOnly() throws Exception {
		TestInfo info = new TestInfo(dir.resolve("a.csv"), "n,m,o\nxyz,1,a\n5,2,b\n");
		info.inferTypes = true;
		DelimitedFormatParser parser = parse(info);
		// The new TestInfo only overwrites a.csv, and the same parser parses again. The expected
		// number types and the length of 1 come from "5,2,b" alone, with nothing left over from
		// "xyz".
		new TestInfo(dir.resolve("a.csv"), "n,m,o\n5,2,b\n");
		parser.parseFile();
		assertEquals(asList("number", "number", "string"), types(parser));
		assertEquals(1, parser.getColumnLengthInCharacters(0));
	}

	@Test
	void uncollectedRecordsAreCountedButNotKept() throws Exception {
		TestInfo info = new TestInfo(dir.resolve("a.csv"), "h\nx\ny\n");
		DelimitedFormatParser parser = new DelimitedFormatParser(info, info);
		// With collection off, records are still counted, but reading a cell throws
		// UnsupportedOperationException.
		parser.setCollectRecords(false);
		parser.parseFile();
		assertEquals(2, parser.getRecordCount());
		assertThrows(UnsupportedOperationException.class, () -> parser.getCellValue(0, 0));
	}

	@Test
	void missingFileGivesNoColumns() throws Exception {
		TestInfo info = new TestInfo(dir.resolve("a.csv"), "h\n");
		// The path is never written; parsing is expected to return normally with zero columns and
		// zero lines.
		info.fileName = dir.resolve("missing.csv").toString();
		DelimitedFormatParser parser = parse(info);
		assertEquals(0, parser.getColumnCount());
		assertEquals(0, parser.getLineCount());
	}

	@Test
	void infersNumberStringAndFallsBackToString() throws Exception {
		// Late is empty and then 7 yet infers number, so an empty cell does not block number. " 12
		// " and 1e5 both count as numbers. Mixed has 3 and x, so it is string. Extra has no cell
		// in any row and falls back to string.
		TestInfo info = new TestInfo(dir.resolve("a.csv"),
				"Name,Late,Score,Mixed,Extra\nAnn,, 12 ,3\nBob,7,1e5,x\n");
		info.inferTypes = true;
		assertEquals(asList("string", "number", "number", "string", "string"), types(parse(info)));
	}
}
