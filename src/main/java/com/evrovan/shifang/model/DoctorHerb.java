package com.evrovan.shifang.model;

/**
 * A medicine suggestion: its name and its type.
 */
public class DoctorHerb {

	/**
	 * Both fields are fixed at construction; there are no setters.
	 */
	private String name;
	private String type;

	public DoctorHerb(String name, String type) {
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}
}
