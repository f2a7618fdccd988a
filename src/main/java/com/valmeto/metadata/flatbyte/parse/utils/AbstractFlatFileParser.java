/*
 * Holds the column names, collected rows, record count and per-column inferred data types that a
 * concrete parser fills while its parseFile runs. A parse starts with invalidateRecordCache, then
 * feeds the protected addColumnName, addRecord and setInferredDataTypesData methods one row at a
 * time; the public getters read the results back. Column names are kept unique without regard to
 * case and cut to the maximum length of the column NAME property, with a numbered suffix added on
 * a clash.
 */
package com.valmeto.metadata.flatbyte.parse.utils;

import com.valmeto.imf.icore.IProperty;
import com.valmeto.metadata.common.core.evaluator.StandardNameUtils;
import com.valmeto.metadata.common.typesystem.DataType;
import com.valmeto.metadata.flatbyte.datarecord.FlatByteColumn;
import com.valmeto.metadata.seed.flatbyte.FlatFileTypeSystem;

import java.io.IOException;
import java.nio.charset.CharsetDecoder;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractFlatFileParser {
	/**
	 * One buffer shared by every instance, which is why sanitizeName is static and synchronized.
	 */
	private static final StringBuilder BUFFER = new StringBuilder(128);
	private List<String> columnNames;
	private List<List<String>> records;
	private int recordCount;
	/**
	 * When false, rows are still counted but not stored, and getCellValue throws instead of
	 * reading them.
	 */
	private boolean collectRecords;
	/**
	 * Next numeric suffix tried for a clashing name; it starts at 1 and invalidateRecordCache does
	 * not reset it, so suffixes keep rising across parses on one instance.
	 */
	private int count;
	protected List<DataType> inferredDataTypes;

	public abstract void parseFile() throws IOException;

	public abstract int getLineCount();

	public abstract int getInitialRowsSkipped();

	public abstract int getLastStartImportAtRow();

	public AbstractFlatFileParser() {
		this.columnNames = new ArrayList<String>();
		this.records = new ArrayList<List<String>>();
		this.recordCount = 0;
		this.collectRecords = true;
		this.count = 1;
		this.inferredDataTypes = new ArrayList<DataType>();
	}

	public int getColumnCount() {
		return this.columnNames.size();
	}

	public int getRecordCount() {
		return this.recordCount;
	}

	public String getColumnName(final int columnIndex) {
		if (columnIndex < 0 || columnIndex >= this.getColumnCount()) {
			throw new IllegalArgumentException("Invalid index value.");
		}
		return this.columnNames.get(columnIndex);
	}

	/**
	 * Out-of-range indexes, a missing row, a row shorter than columnIndex+1 and a null cell all
	 * give "" rather than an error; for example, column 3 of a row holding two fields reads as "".
	 */
	public String getCellValue(final int recordIndex, final int columnIndex) {
		if (!this.collectRecords) {
			throw new UnsupportedOperationException("Record values were not collected.");
		}
		if (recordIndex < 0 || columnIndex < 0 || recordIndex >= this.getRecordCount() || columnIndex >= this.getColumnCount()) {
			return "";
		}
		final List<String> rowData = this.records.get(recordIndex);
		if (rowData == null) {
			return "";
		}
		final String columnData = (rowData.size() > columnIndex) ? rowData.get(columnIndex) : null;
		if (columnData == null) {
			return "";
		}
		return columnData;
	}

	public boolean isCollectRecords() {
		return this.collectRecords;
	}

	/**
	 * Only rows added after the call are affected by the new setting.
	 */
	public void setCollectRecords(final boolean collectRecords) {
		this.collectRecords = collectRecords;
	}

	public List<DataType> getInferredDataTypes() {
		return this.inferredDataTypes;
	}

	/**
	 * Merges one row's per-field types into inferredDataTypes: the first type seen for a column is
	 * stored as is, even null; a null type never overwrites; a null slot takes the first non-null
	 * type; and two types with different names turn the column into stringDT. For example, type A
	 * on one row and type B on a later row leave stringDT.
	 */
	protected void setInferredDataTypesData(final List<String> columns, final boolean usesDelimiter) {
		if (this.inferredDataTypes == null) {
			this.inferredDataTypes = new ArrayList<DataType>(columns.size());
		}
		for (int i = 0, columnCount = columns.size(); i < columnCount; ++i) {
			final DataType dataType = FlatFileParserUtils.getFieldDataType(columns.get(i), usesDelimiter);
			// Each earlier index was already filled, so here the size equals i and the add
			// appends.
			if (this.inferredDataTypes.size() <= i) {
				this.inferredDataTypes.add(i, dataType);
			}
			else if (dataType != null) {
				if (this.inferredDataTypes.get(i) == null) {
					this.inferredDataTypes.set(i, dataType);
				}
				else if (!this.inferredDataTypes.get(i).getName().equals(dataType.getName())) {
					// conflicting types across rows fall back to string
					this.inferredDataTypes.set(i, FlatFileTypeSystem.stringDT);
				}
			}
		}
	}

	protected CharsetDecoder getCharsetDecoder(final ParserInfo parserInfo) {
		return FlatFileParserUtils.getCharsetDecoder(parserInfo);
	}

	/**
	 * Leaves the suffix counter and the collectRecords setting unchanged.
	 */
	protected void invalidateRecordCache() {
		this.columnNames.clear();
		this.records.clear();
		this.recordCount = 0;
		this.inferredDataTypes.clear();
	}

	/**
	 * The name must not be null, since it is trimmed before the uniqueness check.
	 */
	protected void addColumnName(final String suggestedName) {
		final String trimmedSuggestedName = suggestedName.trim();
		this.columnNames.add(this.getUniqueName(trimmedSuggestedName));
	}

	protected void addRecord(final List<String> columns) {
		if (this.collectRecords) {
			this.records.add(columns);
		}
		++this.recordCount;
	}

	/**
	 * Falls back to the default prefix plus the 1-based column index when the sanitized name is
	 * null, empty, already used (ignoring case) or starts with a digit; with prefix P, column
	 * index 2 yields P3. The fallback is not checked here, but addColumnName later makes it
	 * unique.
	 */
	protected String getSuggestedName(final String suggestedName, final ParserInfo parserInfo, final int columnIndex) {
		String sanitizedName = (suggestedName != null) ? sanitizeName(suggestedName) : suggestedName;
		// The length test must come before isValidName, which reads the first character.
		if (sanitizedName == null || sanitizedName.length() == 0 || !this.isValidName(sanitizedName)) {
			sanitizedName = sanitizeName(parserInfo.getDefaultColumnNamePrefix() + (columnIndex + 1));
		}
		return sanitizedName;
	}

	private static synchronized String sanitizeName(String name) {
		// BUFFER is a single static buffer, so calls are synchronized and it is cleared before each
		// sanitize call. On a false result the unsanitized name is returned.
		BUFFER.delete(0, BUFFER.length());
		IProperty nameProperty = FlatByteColumn.Properties.NAME;
		// With no NAME property, the name is returned as given.
		if (nameProperty == null) {
			return name;
		}
		boolean retval = StandardNameUtils.sanitizeName(nameProperty, name, BUFFER);
		return (retval) ? BUFFER.toString() : name;
	}

	private int getExcessLength(String name) {
		return getExcessLength(FlatByteColumn.Properties.NAME, name);
	}

	/**
	 * Gives how many characters the name is over the property's maximum length, which may be
	 * negative; it is 0 when there is no property, the maximum is not positive, or the name is
	 * empty.
	 */
	private static int getExcessLength(IProperty property, String name) {
		if (property == null) {
			return 0;
		} else {
			int maxLength = property.getMaxLength();
			if (maxLength <= 0) {
				return 0;
			} else if (name != null && name.length() != 0) {
				return name.length() - maxLength;
			} else {
				return 0;
			}
		}
	}

	private boolean isValidName(final String name) {
		return this.isUniqueName(name) && !Character.isDigit(name.charAt(0));
	}

	private boolean isUniqueName(final String name) {
		for (final String columnName : this.columnNames) {
			if (columnName.equalsIgnoreCase(name)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Cuts the name to the maximum length and keeps it if no existing name matches it ignoring
	 * case; otherwise it tries base_count, shortening the base until the whole fits. With a
	 * maximum of 8 and "Customer" taken, "Customer_1" is 2 over, so "Custom_1" is tried, then
	 * "Custom_2", and so on.
	 */
	private String getUniqueName(String suggestedName) {
		int excessLength = getExcessLength(suggestedName);
		if (excessLength > 0) {
			suggestedName = suggestedName.substring(0, suggestedName.length() - excessLength);
		}
		if (this.isUniqueName(suggestedName)) {
			return suggestedName;
		}
		final StringBuilder tempColumnNameBuffer = new StringBuilder();
		tempColumnNameBuffer.append(suggestedName);
		tempColumnNameBuffer.append("_");
		tempColumnNameBuffer.append(this.count);
		String tempColumnName = tempColumnNameBuffer.toString();
		while (true) {
			// shorten the base name until the numbered name fits the maximum length
			for (excessLength = getExcessLength(tempColumnName); excessLength > 0; excessLength = getExcessLength(tempColumnName)) {
				suggestedName = suggestedName.substring(0, suggestedName.length() - excessLength);
				tempColumnNameBuffer.delete(0, tempColumnNameBuffer.length());
				tempColumnNameBuffer.append(suggestedName);
				tempColumnNameBuffer.append("_");
				tempColumnNameBuffer.append(this.count);
				tempColumnName = tempColumnNameBuffer.toString();
			}
			if (this.isUniqueName(tempColumnName)) {
				return tempColumnName;
			}
			// The raised count stays for later columns, so the next clash starts from this value.
			++this.count;
			tempColumnNameBuffer.delete(0, tempColumnNameBuffer.length());
			tempColumnNameBuffer.append(suggestedName);
			tempColumnNameBuffer.append("_");
			tempColumnNameBuffer.append(this.count);
			tempColumnName = tempColumnNameBuffer.toString();
		}
	}
}
