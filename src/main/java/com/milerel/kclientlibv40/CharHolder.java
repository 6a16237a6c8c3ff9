/*
 * Mutable box for one char, set at construction, changeable through its field.
 */
package com.milerel.kclientlibv40;

public class CharHolder
{
	char value = '\0';

	public CharHolder(char aValue) { value = aValue; }
}
