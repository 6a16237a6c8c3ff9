/*
 * A mutable box for one String, which can be reassigned through the public value field.
 */
package com.milerel.kclientlibv40;

public class StringHolder
{
	public String value;
	
	public StringHolder(String initial)
	{
		value = initial;
	}
}
