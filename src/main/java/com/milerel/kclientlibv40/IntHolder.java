package com.milerel.kclientlibv40;

/** An IntHolder is a simple class that holds an integer as its value.
**/

public class IntHolder {
	/**
	 * Package-private and mutable, so callers can read the value back after a call.
	 */
	int value;
	
	public IntHolder(int initialValue) {
		value = initialValue;
	}
}
