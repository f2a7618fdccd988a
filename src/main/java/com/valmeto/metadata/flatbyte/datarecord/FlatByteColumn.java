package com.valmeto.metadata.flatbyte.datarecord;

import com.valmeto.imf.icore.IProperty;

/**
 * This class represents a column of a flat file record.
 */
public class FlatByteColumn {

	/**
	 * The properties of a flat file column.
	 */
	public static final class Properties {
		private static final int MAXIMUM_NAME_LENGTH = 80;

		/**
		 * The column name, at most 80 characters long.
		 */
		public static final IProperty NAME = new IProperty() {
			public int getMaxLength() {
				return MAXIMUM_NAME_LENGTH;
			}
		};

		private Properties() {
		}
	}
}
