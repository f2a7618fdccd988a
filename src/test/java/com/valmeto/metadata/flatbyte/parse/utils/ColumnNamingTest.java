/*
 * Checks how a header row becomes column names. Per the expected list, a repeat differing only in
 * case ("name"), a name starting with a digit ("1st") and a blank name each become the prefix plus
 * their position. A clash with an existing name (the empty sixth header against "Column6") gets
 * "_1", and names over 80 characters are cut to 80.
 */
package com.valmeto.metadata.flatbyte.parse.utils;

import static com.valmeto.metadata.flatbyte.parse.utils.TestInfo.names;
import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ColumnNamingTest {
	@TempDir
	Path dir;

	@Test
	void headerNamesAreMadeValidUniqueAndShortEnough() throws Exception {
		StringBuilder longName = new StringBuilder();
		for (int i = 0; i < 80; i++) {
			longName.append('x');
		}
		String limit = longName.toString();
		// base holds 78 x's, so base + "_1" is exactly 80 characters: the eighth header, once cut
		// to 80, equals the seventh, and its suffix still fits the limit.
		String base = limit.substring(2);
		TestInfo info = new TestInfo(dir.resolve("a.csv"),
				"Name,name,1st, ,Column6,," + limit + "abcde," + limit + "fghij\nrow\n");
		DelimitedFormatParser parser = new DelimitedFormatParser(info, info);
		parser.parseFile();
		assertEquals(asList("Name", "Column2", "Column3", "Column4", "Column6", "Column6_1", limit, base + "_1"),
				names(parser));
	}
}
