/*
 * Mutable box for a char array reference; the array itself is not copied.
 */
package com.milerel.kclientlibv40;

public class CharArrayHolder
{
	char[] chars;
	public CharArrayHolder(char[] aChars) { chars = aChars; }
}
