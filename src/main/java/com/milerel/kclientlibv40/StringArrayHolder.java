/*
 * A mutable box for a String array, whose public field can be replaced after construction.
 */
package com.milerel.kclientlibv40;

public class StringArrayHolder
{
	public String[] values;
	
	public StringArrayHolder(String[] initial)
	{
		values = initial;
	}
}
