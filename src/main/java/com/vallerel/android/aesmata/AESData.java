/*
 * Plain holder for one camera point's name, speed limit and coordinates, filled through setters
 * and read through getters. Every field starts null, and no setter checks or converts its value.
 */
package com.vallerel.android.aesmata;

/**
 * One AES camera point as the server lists it and the table locations keeps it. The speed limit
 * and both coordinates are kept as the strings they arrive as.
 */
public class AESData {
	private String name;
	private String limit;
	private String latt;
	private String longt;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLimit() {
		return limit;
	}

	public void setLimit(String limit) {
		this.limit = limit;
	}

	public String getLatt() {
		return latt;
	}

	public void setLatt(String latt) {
		this.latt = latt;
	}

	public String getLongt() {
		return longt;
	}

	public void setLongt(String longt) {
		this.longt = longt;
	}
}
