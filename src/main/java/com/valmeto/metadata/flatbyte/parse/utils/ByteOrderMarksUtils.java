/*
 * Strips a single leading byte order mark, in either byte order, from a decoded line; any other
 * line is returned unchanged.
 */
package com.valmeto.metadata.flatbyte.parse.utils;

public final class ByteOrderMarksUtils {

    private static final char BYTE_ORDER_MARK_BE = 0xFEFF;
    private static final char BYTE_ORDER_MARK_LE = 0xFFFE;

    private ByteOrderMarksUtils() {
    }

    public static String trimByteOrderMarks(String firstLine) {
        int charCount = firstLine.length();
        if (charCount == 0) {
            return firstLine;
        }

        char firstCharacter = firstLine.charAt(0);
        if (firstCharacter != BYTE_ORDER_MARK_BE && firstCharacter != BYTE_ORDER_MARK_LE) {
            return firstLine;
        }

        // Only the first character is checked, so at most one mark is removed.
        return firstLine.substring(1);
    }
}
