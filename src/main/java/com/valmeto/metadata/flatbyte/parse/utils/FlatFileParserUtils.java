package com.valmeto.metadata.flatbyte.parse.utils;

import com.ibm.icu4jni.charset.CharsetProviderICU;
import com.valmeto.metadata.common.typesystem.DataType;
import com.valmeto.metadata.seed.flatbyte.FlatFileTypeSystem;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.spi.CharsetProvider;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * This class contains utilities for the flat file parsers.
 * These utilities involve finding out if a field is a number or a string, splitting a line into a sequence of columns
 * and providing the charset decoder and charset provider for the code page in the parser info.
 *
 */
final class FlatFileParserUtils {
	private static CharsetProviderICU provider;
	
	/**
	 * This method provides a data type for storing values in a column based on a value.
	 * 
	 * @param field The value whose logical data type is requested.
	 * @return The datatype with which the value must be stored in a column, or null for an empty value.
	 */
	public static DataType getFieldDataType(String field) {
		return getFieldDataType(field, true);
	}
	
	/**
	 * This method processes a value in a column and returns a data type with which this value should be stored.
	 * 
	 * @param field The value that should be stored in a column
	 * @param usesDelimiter true for delimited formats; if false, a value of only whitespace yields null
	 * @return the DataType with which this should be stored, or null for an empty value
	 */
	public static DataType getFieldDataType(String field, boolean usesDelimiter) {
		try {
			if (field == null || field.isEmpty() ||  
					(!usesDelimiter && field.trim().isEmpty())) {
				return null;
			}
			// Parsing the trimmed value decides the type, so " 12 " and 1e5 are numbers. With
			// usesDelimiter true, a blank value trims to empty, which BigDecimal rejects, so it is
			// typed as string.
			new BigDecimal(field.trim());
			return FlatFileTypeSystem.numberDT;
		} catch (Exception e) {
			return FlatFileTypeSystem.stringDT;
		}
	}
	
	/**
	 * This method parses a line to columns which are separated by the delimiters passed to it. 
	 * 
	 * @param line The line to be parsed
	 * @param delimiters The set of delimiters
	 * @param treatConsecutiveDelimiterAsOne Should consecutive delimiters be counted as one?
	 * @param hasTextQualifier Does the text have text qualifier?
	 * @param textQualifier The text qualifier
	 * @param removeEscapeCharacter Should the escape characters be removed? (must have text qualifier)
	 * @param escapeCharacter The escape character to be removed
	 * @return the list of parsed fields separated by delimiters
	 */
	public static List<ParsedField> parseLineToDelimitedColumns(
			String line, Set<Character> delimiters, 
			boolean treatConsecutiveDelimiterAsOne, boolean hasTextQualifier, 
			char textQualifier, 
			boolean removeEscapeCharacter, char escapeCharacter) {
		List<String> tokens = splitLineToTokens(
				line, delimiters, treatConsecutiveDelimiterAsOne, hasTextQualifier, 
				textQualifier);
		int count = tokens.size();
		List<ParsedField> result = new ArrayList<ParsedField>(count);
		for (int i = 0; i < count; i++) {
			result.add(processColumn(tokens.get(i), hasTextQualifier, textQualifier, 
					removeEscapeCharacter, escapeCharacter));
		}
		return result;
	}

	private static List<String> splitLineToTokens(String line, Set<Character> delimiters, 
			boolean treatConsecutiveDelimiterAsOne, boolean hasTextQualifier, 
			char textQualifier) {
    	int lineLength = line.length();
    	// An empty line yields no tokens at all, rather than one empty token.
    	if (lineLength == 0) {
    		return Collections.emptyList();
    	}
    	List<String> result = new ArrayList<String>();
    	boolean isInsideQuotes = false;
    	int beginIndex = 0;
    	for (int i = 0; i < lineLength; i++) {
    		char c = line.charAt(i);
    		// A qualifier opens quoting only as the first character of a token, so in a"b the
    		// qualifier stays literal.
    		if (!isInsideQuotes && i == beginIndex && hasTextQualifier && textQualifier == c) {
    			isInsideQuotes = true; // begin quote as the first character of a token
    		}
    		// A qualifier closes quoting only when a delimiter follows it. One at the very end of
    		// the line never closes, and the tail is still taken below. For example, "a,b",c with
    		// a comma delimiter yields a,b and c.
    		if (isInsideQuotes && i != beginIndex && hasTextQualifier && textQualifier == c && 
    				// the closing quote must not be at the end and must be followed by a delimiter
    				(i < lineLength - 1 && delimiters.contains(line.charAt(i + 1)))) {
    			isInsideQuotes = false;
    		}
    		boolean isDelimiter = delimiters.contains(c);
    		if (isDelimiter && !isInsideQuotes) {
    			// If the user has specified to concatenate to one the consecutive delimiters 
    			// and we are at consecutive delimiter (begin index = current index), then
    			// shift the begin index to after the delimiter.
    			if (treatConsecutiveDelimiterAsOne && i == beginIndex) {
    				beginIndex = i + 1;
    			} else {
	    			int endIndex = i;
	    			// the token includes the character at beginIndex but excludes the one at endIndex
	    			extractToken(result, line, beginIndex, endIndex, hasTextQualifier, textQualifier);
	    			beginIndex = i + 1;
    			}
    		}
    	}
    	// if line length is greater than begin index, then we have tail-end data like in a,b,c because the 
    	// last word terminates the string but does not have a final comma after it. In case of the comma there,
    	// the begin index would be equal to string length.
    	if (beginIndex < lineLength) {
    		extractToken(result, line, beginIndex, lineLength, hasTextQualifier, textQualifier);
    	}
    	return result;
	}

	private static void extractToken(List<String> result, String line, int beginIndex, int endIndex,
			boolean hasTextQualifier, char textQualifier) {
		// Qualifiers are stripped from tokens of at least 2 characters, so a token made of just
		// two qualifiers becomes empty.
		if (hasTextQualifier && (endIndex - beginIndex) >= 2 && line.charAt(beginIndex) == textQualifier 
				&& line.charAt(endIndex - 1) == textQualifier) {
			beginIndex++;
			endIndex--;
		}
		if (beginIndex == endIndex) {
			result.add(""); // allow for extraction of ""
		} else {
			String token = line.substring(beginIndex, endIndex);
			result.add(token);
		}
	}

	private static ParsedField processColumn(String columnText, boolean hasTextQualifier, char textQualifier, boolean removeEscapeCharacter, char escapeCharacter) {
		StringBuilder resultTextBuilder = new StringBuilder();
		int columnTextLength = columnText.length();
		for (int i = 0; i < columnTextLength; i++) {
			char currentChar = columnText.charAt(i);						
			// Doubled qualifiers are checked before escapes, so when the escape and the qualifier
			// are the same character, the doubled rule applies. For example, say ""hi"" becomes
			// say "hi".
			if (i < columnTextLength - 1 && hasTextQualifier) {
				char nextChar = columnText.charAt(i + 1);
				if (currentChar == textQualifier && nextChar == textQualifier) {
					resultTextBuilder.append(textQualifier); // Remove one duplicated text qualifier
					i++;
					continue; // Skip to next char 
				} else if (removeEscapeCharacter && currentChar == escapeCharacter && nextChar == textQualifier) {
					// If removeEscapeCharacter is true, and currentChar is the escape character, 
					// and the next char is a text qualifier, then remove the escape character
					// by not appending the currentChar		
					resultTextBuilder.append(textQualifier);
					i++;
					continue; // Skip to next char
				}
			} 
			resultTextBuilder.append(currentChar);
		}
		String resultText = resultTextBuilder.toString();
		// The length is that of the text after qualifier and escape processing.
		return new ParsedField(resultText, resultText.length());
	}
    
    /**
     * This method creates a charset decoder, used for converting bytes, based on the code page
     * in the parser info. Malformed and unmappable input is replaced.
     * 
     * @param parserInfo The info object of the parser
     * @return The charset decoder
     */
    public static CharsetDecoder getCharsetDecoder(ParserInfo parserInfo) {
    	String pmI18nName = parserInfo.getCodePage().getPmI18nName();
    	CharsetProvider provider = getCharsetProvider();
        Charset cs = CharsetResolver.getInstance()
        		.getCharset(provider, pmI18nName);
        CharsetDecoder decoder = cs.newDecoder();
        decoder.onMalformedInput(CodingErrorAction.REPLACE);
        decoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
        return decoder;
    }

    // lazily created shared ICU charset provider
    public static CharsetProvider getCharsetProvider() {
        // Once created, the same provider is returned to every caller.
        if (provider == null) {
            provider = new CharsetProviderICU();
        }
        return provider;
    }

}
