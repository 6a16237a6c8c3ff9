package com.milerel.kclientlibv40;

/** A IntArrayHolder is a simple class that holds an integer array as its value.
**/

public class IntArrayHolder {
	/**
	 * The array is stored as given, not copied, so caller and holder share it.
	 */
	int[] values;

	public IntArrayHolder(int [] initialValues) {
		values = initialValues;
	}
}
