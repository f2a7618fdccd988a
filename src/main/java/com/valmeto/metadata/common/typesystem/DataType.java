package com.valmeto.metadata.common.typesystem;

/**
 * This class represents a logical data type, known by its name.
 */
public class DataType {
	private final String name;

	public DataType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
