/*
 * Mutable pair of int fields x and y, both starting at zero.
 */
package com.milerel.kclientlibv40;

public class IntPair
{
	public IntPair() { }

	int x = 0;
	int y = 0;
}
