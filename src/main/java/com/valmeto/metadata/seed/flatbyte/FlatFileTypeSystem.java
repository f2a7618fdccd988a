package com.valmeto.metadata.seed.flatbyte;

import com.valmeto.metadata.common.typesystem.DataType;

/**
 * This class holds the logical data types of flat file columns.
 */
public final class FlatFileTypeSystem {
	public static final DataType stringDT = new DataType("string");
	public static final DataType numberDT = new DataType("number");

	private FlatFileTypeSystem() {
	}
}
