/*
 * Covers the shared helpers: byte conversion and counting in a given code page, resolving a code
 * page name to a charset through the provider, and trimming one leading byte order mark.
 */
package com.valmeto.metadata.flatbyte.parse.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valmeto.metadata.common.codepage.CodePage;

import java.nio.charset.Charset;
import java.nio.charset.spi.CharsetProvider;

import org.junit.jupiter.api.Test;

class FlatFileParserUtilsTest {

	@Test
	void countsBytesInTheCodePage() {
		// Å encodes to two bytes in UTF-8 but one in ISO-8859-1, so byte widths depend on the code
		// page.
		assertArrayEquals(new byte[] { (byte) 0xC3, (byte) 0x85, 'a' },
				FixedWidthFormatParser.getBytesFromString("Åa", new CodePage("UTF-8")));
		assertArrayEquals(new byte[] { (byte) 0xC5, 'a' },
				FixedWidthFormatParser.getBytesFromString("Åa", new CodePage("ISO-8859-1")));
		assertEquals(2, FixedWidthFormatParser.getByteCountFromString("Å", new CodePage("UTF-8")));
		assertEquals(1, FixedWidthFormatParser.getByteCountFromString("Å", new CodePage("ISO-8859-1")));
	}

	@Test
	void resolvesExactPrefixedAndUnknownNames() {
		CharsetProvider provider = FlatFileParserUtils.getCharsetProvider();
		CharsetResolver resolver = CharsetResolver.getInstance();
		assertEquals("windows-1252", resolver.getCharset(provider, "windows-1252").name());
		// A name that is not the charset's canonical name still resolves. The unknown name on the
		// next line falls back to the platform default instead of throwing.
		assertEquals("x-mac-greek", resolver.getCharset(provider, "MacGreek").name());
		assertEquals(Charset.defaultCharset(), resolver.getCharset(provider, "no-such-code-page"));
	}

	@Test
	void trimsOneByteOrderMark() {
		assertEquals("a", ByteOrderMarksUtils.trimByteOrderMarks("\uFEFFa"));
		// Only one leading mark is removed: after U+FFFE is trimmed, the U+FEFF behind it stays. A
		// trailing mark and an empty string are left as they are.
		assertEquals("\uFEFFa", ByteOrderMarksUtils.trimByteOrderMarks("\uFFFE\uFEFFa"));
		assertEquals("a\uFEFF", ByteOrderMarksUtils.trimByteOrderMarks("a\uFEFF"));
		assertEquals("", ByteOrderMarksUtils.trimByteOrderMarks(""));
	}
}
