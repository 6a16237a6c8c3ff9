/*
 * A mutable box holding one Object reference that code in the package can reassign.
 */
package com.milerel.kclientlibv40;

public class ObjectHolder
{
	Object value;
	
	public ObjectHolder(Object myvalue)
	{
		value = myvalue;
	}
}
