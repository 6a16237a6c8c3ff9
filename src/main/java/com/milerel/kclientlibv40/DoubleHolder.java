/*
 * Mutable box for one double, set at construction, changeable through its field.
 */
package com.milerel.kclientlibv40;

public class DoubleHolder
{
	double value;
	public DoubleHolder(double aValue) { value = aValue; }
}
