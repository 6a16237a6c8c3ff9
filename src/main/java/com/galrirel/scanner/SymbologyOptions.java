/*
 * Keeps the scanner name passed in by package code at construction.
 */
package com.galrirel.scanner;

public class SymbologyOptions {
	
	protected static String tag = "SymbologyOptions";
	private String name = null;

	SymbologyOptions(String name) {
		this.name = name;
	}
}
