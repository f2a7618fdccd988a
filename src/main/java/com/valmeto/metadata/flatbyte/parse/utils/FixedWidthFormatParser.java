package com.valmeto.metadata.flatbyte.parse.utils;

import com.valmeto.metadata.common.codepage.CodePage;
import com.valmeto.metadata.common.typesystem.DataType;
import com.valmeto.metadata.seed.flatbyte.FlatFileTypeSystem;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.spi.CharsetProvider;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This class is a flat file parser for fixed width formatted flat files. The files are read line by line,
 * and each line is divided into columns in adherence to the column widths specified
 * in the format information passed to the constructor of this class.
 * Column widths are set in byte count, and the calculations of individual character width is naturally
 * dependent on the code page being correctly set.
 * </p>
 * This parser supports use of column names from the first imported line of the file,
 * or generates its own column names instead.
 * </p>
 * The parser can also infer logical data types of columns when the parser info is a
 * ParserInfoExtended which requests it.
 * </p>
 * The static method scanFixedWidthFlatFile scans a file for the maximum line width in bytes
 * and whether \n or \r\n is the line delimiter in the file.
 */
public final class FixedWidthFormatParser extends AbstractFlatFileParser {
	private static final String EMPTY_STRING = "";
	
	/**
	 * Results of scanning a fixed width flat file.
	 */
	public static class ScanResults {
		private int maximumByteCountInRows;
		private int bytesToSkipBetweenRecords;

		ScanResults(int maximumByteCountInRows, int bytesToSkipBetweenRecords) {
			this.maximumByteCountInRows = maximumByteCountInRows;
			this.bytesToSkipBetweenRecords = bytesToSkipBetweenRecords;
		}

		/**
		 * This method gets the number of bytes in the longest data row in the file processed.
		 * 
		 * @return The maximum count of bytes in a data line.
		 */
		public int getMaximumByteCountInRows() {
			return maximumByteCountInRows;
		}

		/**
		 * This method gets the number of bytes which delimit two subsequent lines.
		 * 
		 * @return The number of bytes between two records (lines), in the file.
		 */
		public int getBytesToSkipBetweenRecords() {
			return bytesToSkipBetweenRecords;
		}
	}
	
	/**
	 * This interface gets the information related to a flat text file format which is specific to a
	 * fixed width formatted file.
	 */
    public interface FormatInfo {
    	/**
    	 * This method gets the row at which the import starts.
    	 * 
    	 * @return The row at which the import starts.
    	 */
    	public int getStartImportAtRow();

    	/**
    	 * This method gets data as to whether the field names are taken from the first imported row.
    	 * 
    	 * @return true if field names are taken from first row, false otherwise.
    	 */
    	public boolean getFieldNamesFromFirstLineImported();

    	/**
    	 * This method gets the column widths specified in the format info object of the parser.
    	 * 
    	 * @return The list of the column sizes in bytes.
    	 */
    	public List<Integer> getColumnWidthsInBytes();
    }

	/**
	 * This method processes through the physical records in the file specified in the parserInfo, looking for
	 * the maximum byte count in the records. It also determines the count of bytes ending the records
	 * (2 if a record ends with \r\n, 1 otherwise).
	 * 
	 * @param parserInfo    the parser info
	 * @return              the ScanResult object with the maximum count of bytes, and count of bytes ending records
	 * @throws IOException  if the file cannot be opened or read
	 */
	public static ScanResults scanFixedWidthFlatFile(ParserInfo parserInfo)
			throws IOException {
		int maximumByteCountInRows = 0;
		int bytesToSkipBetweenRecords = 1;
		FileInputStream inputFile = null;
		InputStreamReader inputStreamReader = null;
		FixedWidthFormatReader inReader = null;
		try {
			inputFile = new FileInputStream(parserInfo.getFileName()); 
			CharsetDecoder decoder = FlatFileParserUtils
					.getCharsetDecoder(parserInfo);
			inputStreamReader = new InputStreamReader(inputFile, decoder);
			// Lines are split on \n only, so a \r\n file leaves a \r at the end of each line, and
			// that \r is removed below.
			inReader = new FixedWidthFormatReader(inputStreamReader, '\n');
			int maximumRecordsToParse = parserInfo
					.getMaximumRecordsToParse();
			int recordParsed = 0;
			CharsetProvider charsetProvider = FlatFileParserUtils
					.getCharsetProvider();
			CodePage codePage = parserInfo.getCodePage();
			String line = null;
			// The limit counts every physical line, blank ones included. At least one line is read
			// even when the limit is zero or less.
			do {
				line = inReader.readLine();
				if (line == null) {
					break;
				}
				if (recordParsed == 0) {
					line = ByteOrderMarksUtils.trimByteOrderMarks(line);
				}
				// Once any line ends in \r, the delimiter is taken as 2 bytes for the whole file.
				if (line.endsWith("\r")) {
					line = line.substring(0, line.length() - 1);
					bytesToSkipBetweenRecords = 2;
				}
				// The byte count excludes the line delimiter, and also excludes a byte order mark
				// on the first line.
				int byteCount = getByteCountFromString(charsetProvider, line,
						codePage);
				maximumByteCountInRows = Math.max(maximumByteCountInRows,
						byteCount);
			} while (++recordParsed < maximumRecordsToParse);
		} finally {
			if (inReader != null) {
				inReader.close();
			}
			if (inputFile != null) {
				inputFile.close();
			}
		}
		return new ScanResults(maximumByteCountInRows, bytesToSkipBetweenRecords);
	}

    private FormatInfo formatInfo;
    private ParserInfo parserInfo;
    private InputStreamReader inputStreamReader;
    private FileInputStream inputFile;
    private FixedWidthFormatReader inReader;
    private int lineCount;
    private int initialRowsSkipped;
    private int nonEmptyRowCount;
    
    /**
     * The sole constructor. The format info contains the fixed width format of the file. The parser info
     * contains other items, like file path, code page and, for a ParserInfoExtended, whether the parser
     * should try to infer data types from values in the file.
     * 
     * @param formatInfo    Object containing data on the format of the file to parse
     * @param parserInfo    A descriptor object with supplemental information relevant to parsing
     */
    public FixedWidthFormatParser(FormatInfo formatInfo, ParserInfo parserInfo) {
    	assert formatInfo != null;
    	assert parserInfo != null;
    	this.formatInfo = formatInfo;
    	this.parserInfo = parserInfo;
    }
    
    /**
     * This method causes the file to be open and then parsed, according to the format
     * specification given to the parser object. The parsed lines are distributed
     * into their respective columns.
     * </p>
     * In case of any IOExceptions occurring, they get propagated, but the file is closed.
     * 
     * @throws IOException
     */
    @Override
	public void parseFile() throws IOException {
    	// These counters restart on each parse, so a second call does not add to the first.
    	invalidateRecordCache();
    	lineCount = 0;
    	nonEmptyRowCount = 0;
    	initialRowsSkipped = 0;
    	try {
			if (!openFile()) {
				return;
			}
	        String nextLine = null;
	        int startImportFrom = formatInfo.getStartImportAtRow();
	        int nonEmptyRowIndex = 0;
	        // Index, among non-empty rows counted from zero, of the first data row. Start rows are
	        // 1-based, so start row 3 gives index 2 without field names and index 3 with them,
	        // because the header row takes one index.
	        int firstVisibleRowIndex = formatInfo.getFieldNamesFromFirstLineImported() ? 
	        		startImportFrom : startImportFrom - 1;
	        int physicalRowIndex = 0;
	        while ((nextLine = getNextLine()) != null) {
	        	lineCount++;
	        	// Only the first physical line can carry a byte order mark.
	        	if (physicalRowIndex == 0) {
	        		nextLine = ByteOrderMarksUtils.trimByteOrderMarks(nextLine);
	        	}
	        	if (nextLine.endsWith("\r")) {
	        		nextLine = nextLine.substring(0, nextLine.length() - 1);
	        	}
	        	if (nextLine.length() > 0) {
	        		nonEmptyRowCount++;
	                // The first non-empty line met while no columns exist becomes the header. With
	                // no widths configured, the whole line becomes one column name.
	                if (formatInfo.getFieldNamesFromFirstLineImported() && getColumnCount() == 0) {
	                	int columnCountInFormatInfo = formatInfo.getColumnWidthsInBytes().size();
	                	if (columnCountInFormatInfo == 0) {
	                		String columnName = getSuggestedName(nextLine, parserInfo, 0);
	        	        	addColumnName(columnName);
	                	} else {
	                		List<String> columnNames = breakLineToColumns(nextLine);
	                		int count = columnNames.size();
	                		for (int i = 0; i < count; i++) {
	                			String columnName = getSuggestedName(columnNames.get(i), parserInfo, i);
	        	            	addColumnName(columnName);
	                		}
	                	}
	                } else {
	                	if (nonEmptyRowIndex == firstVisibleRowIndex) {
		        			// This counts the physical lines before the first data row, including
		        			// blank lines and the header. A header on line 1, then a blank line,
		        			// then data gives 2.
		        			initialRowsSkipped = physicalRowIndex;
		        		}
	        			if (nonEmptyRowIndex >= firstVisibleRowIndex) {
	        				addColumns(nextLine);
	        				List<String> columns = addRows(nextLine);
	        				if (parserInfo instanceof ParserInfoExtended && ((ParserInfoExtended)parserInfo).isInferDataTypeDesired()) {
	                        	setInferredDataTypesData(columns, false);
	        				}
	        				// Only data records count toward the limit. It is checked after each
	        				// add, so exactly that many are kept, and lines after that are not
	        				// counted in lineCount.
	        				if (getRecordCount() == parserInfo.getMaximumRecordsToParse()) {
	        	            	break;
	        	            }
	        			}
	        		}
	        		nonEmptyRowIndex++;
	            }
	        	physicalRowIndex++;
	        }
	        if (parserInfo instanceof ParserInfoExtended && ((ParserInfoExtended)parserInfo).isInferDataTypeDesired()) {
	            // set all undetermined columns to string
	            int columnCount = getColumnCount();
	            // Columns that never received a type from any value are reported as string.
	            for (int i = 0; i < columnCount; i++) {
	                if (i >= inferredDataTypes.size()) {
	                    inferredDataTypes.add(FlatFileTypeSystem.stringDT);
	                } else if (inferredDataTypes.get(i) == null) {
	                    inferredDataTypes.set(i, FlatFileTypeSystem.stringDT);
	                }
	            }
	    	}
    	} finally {
    		closeFile();
    	}
    }
    
    /**
     * This method gets the count of lines in the file processed by the parser.
     * 
     * @return The count of the lines (one more than the largest index of a line if counted from zero).
     */
    @Override
	public int getLineCount() {
    	return lineCount;
    }
    
    /**
     * This method gets the number of initial lines that have been ignored during parsing.
     * These lines are skipped because the starting row specified in the format info has
     * the field "start import from row" set to a number greater than 1.
     * 
     * @return The count of initial lines skipped during parsing.
     */
    @Override
	public int getInitialRowsSkipped() {
    	return initialRowsSkipped;
    }
    
    /**
     * This method gets the last row at which the import may start, based on the count of non-empty
     * rows found in the last parsing session, excluding the row with field names if there is one.
     * </p>
     * In case all lines in the file are blank, 1 is returned.
     * 
     * @return The last possible start import row.
     */
    @Override
	public int getLastStartImportAtRow() {
    	// Five non-empty rows with a header row give 4.
    	int result = nonEmptyRowCount;
    	if (formatInfo.getFieldNamesFromFirstLineImported()) {
    		result--;
    	}
    	// start import at row is at least 1, even if the import would start past the end
    	return Math.max(1, result);
    }

    /**
     * This method gets the list of inferred data types of the columns.
     * The list only contains information on data types if parsing was performed with
     * an object of the ParserInfoExtended class, and if the method isInferDataTypeDesired in this
     * object returned true. 
     * @return The list of inferred data types.
     */
    @Override
	public List<DataType> getInferredDataTypes() {
    	return inferredDataTypes;
    }

    private void addColumns(String line) throws UnsupportedEncodingException {
    	// Generated names are added only when no header has supplied columns, one name per
    	// configured width.
    	int columnCountInFormatInfo = formatInfo.getColumnWidthsInBytes().size();
    	int columnCountInParser = getColumnCount();
    	if (columnCountInParser == 0) { 
    		for (int i = 0; i < columnCountInFormatInfo; i++) {
    			String columnName = getSuggestedName(null, parserInfo, i);
	        	addColumnName(columnName);
    		}
    	}
    }
    
    private List<String> breakLineToColumns(String line) throws UnsupportedEncodingException {
    	List<String> result = new ArrayList<String>();
    	List<Integer> columnWidths = formatInfo.getColumnWidthsInBytes();
    	int columnWidthCount = columnWidths.size();
    	if (columnWidthCount == 0) {
    		result.add(line); // no column widths: the whole line is one column
    	} else {
    		CodePage codePage = parserInfo.getCodePage();
    		// Columns are cut on encoded bytes, so in a multibyte code page a column can hold
    		// fewer characters than its width.
    		byte[] bytes = getBytesFromString(getCharsetProvider(), line, codePage);
        	int byteCount = bytes.length;
    		if (byteCount > 0) {
    			int startByteIndex = 0;
    			for (int i = 0; i < columnWidthCount; i++) {
    				int columnWidth = columnWidths.get(i); 
		    		// Widths are in encoded bytes, not characters. With widths 3, 4, 5 and a
		    		// 9-byte line, the columns get bytes 0-2, 3-6 and 7-8, and a fourth column
		    		// starting at byte 12 gets an empty string.
		    		int endByteIndex = startByteIndex + columnWidth;
		    		// A column that starts exactly at the end of the line reaches the length-zero
		    		// case and gets an empty string.
		    		if (startByteIndex <= byteCount) {
		    			if (endByteIndex <= byteCount) {
		    				result.add(createStringFromBytes(getCharsetProvider(), bytes, startByteIndex, 
				    				columnWidth, codePage));
		    			} else {
		    				int length = byteCount - startByteIndex;
		    				if (length > 0) {
			    				result.add(createStringFromBytes(getCharsetProvider(), bytes, startByteIndex, 
					    				length, codePage));
		    				} else {
		    					result.add(EMPTY_STRING);
		    				}
		    			}
		    		} else { // column starts beyond the byte length of the row
		    			result.add(EMPTY_STRING);
		    		}
		    		startByteIndex += columnWidth; 
	    		}
    		}
    	}
    	return result;
    }
	
    private static CharsetProvider getCharsetProvider() {
		return FlatFileParserUtils.getCharsetProvider();
	}

	private List<String> addRows(String line) throws UnsupportedEncodingException {
    	List<String> columns = breakLineToColumns(line);
    	addRecord(columns);
    	return columns;
    }
    
    private boolean openFile() throws IOException {
        String filename = parserInfo.getFileName();
        // If the file name is null, empty or points to a missing file, the readers stay null.
        // parseFile then returns with zero counts, and closeFile skips the null readers.
        if (filename == null || filename.length() == 0) {
            return false;
        } else {
        	File file = new File(filename);
        	if (!file.exists()) {
        		return false;
        	}
        	inputFile = new FileInputStream(filename); 
        	CharsetDecoder decoder = getCharsetDecoder(parserInfo);
        	inputStreamReader = new InputStreamReader(inputFile, decoder);
            inReader = new FixedWidthFormatReader(inputStreamReader, '\n');
            return true;
        }
    }
    
    private void closeFile() throws IOException {
    	if (inReader != null) {
    		inReader.close();
    	}
    	if (inputStreamReader != null) {
    		inputStreamReader.close();
    	}
    	if (inputFile != null) {
    		inputFile.close();
    	}
    }
    
    private String getNextLine() throws IOException {
        return inReader.readLine();
    }
    
    public static byte[] getBytesFromString(String text, CodePage codePage) {
    	return getBytesFromString(getCharsetProvider(), text, codePage);
    }
    
    public static int getByteCountFromString(String text, CodePage codePage) {
    	return getByteCountFromString(getCharsetProvider(), text, codePage);
    }
    
    private static int getByteCountFromString(CharsetProvider charsetProvider, String text, CodePage codePage) {
        ByteBuffer bb = getByteBufferFromString(charsetProvider, text, codePage);
        // The position, not the limit, holds the byte count because the buffer is never flipped.
        return bb.position();
    }
    
    private static byte[] getBytesFromString(CharsetProvider charsetProvider, String text, CodePage codePage) {
        ByteBuffer bb = getByteBufferFromString(charsetProvider, text, codePage);
        // the backing array of bb may be larger than the encoded content,
        // so copy only the region from zero up to position
        return Arrays.copyOf(bb.array(), bb.position());
    }
    
    /**
     * The returned buffer is not flipped. Its position is the encoded byte count, and callers read
     * the position and the backing array.
     */
    private static ByteBuffer getByteBufferFromString(CharsetProvider charsetProvider, String text, CodePage codePage) {
        Charset charset = CharsetResolver.getInstance().getCharset(
        		charsetProvider, codePage.getPmI18nName());
        CharsetEncoder ce =  charset.newEncoder();
        // This is the encoder's worst case per char. For example, 10 chars at 3 bytes per char
        // reserve 30 bytes, and an overflow retries once with 60 bytes before throwing.
        int maxBytes = (int)ce.maxBytesPerChar() * text.length();
        ByteBuffer bb = ByteBuffer.allocate(maxBytes);
        CoderResult cr = ce.encode(CharBuffer.wrap(text), bb, true);
        cr = ce.flush(bb);
        if (cr == CoderResult.OVERFLOW) {
        	ByteBuffer bb2 = ByteBuffer.allocate(2 * maxBytes);
        	cr = ce.encode(CharBuffer.wrap(text), bb2, true);
        	cr = ce.flush(bb2);
        	if (cr == CoderResult.OVERFLOW) {
        		throw new BufferOverflowException();
        	} else {
        		return bb2;
        	}
        } else {
        	return bb;
        }
    }
    
    private static String createStringFromBytes(CharsetProvider charsetProvider, 
    		byte[] bytes, int offset, int length, CodePage codePage) {
        Charset charset = CharsetResolver.getInstance().getCharset(
        		charsetProvider, codePage.getPmI18nName());
        // A column boundary that falls inside a multibyte character leaves a partial sequence,
        // which the String constructor turns into the charset's replacement character.
        return new String(bytes, offset, length, charset);
   }
}
