/*
 * Holds one ActionCommand reference, given at construction, in a package-visible field.
 */
package com.milerel.kclientlibv40;

public class StackCursor
{
	ActionCommand data;
	public StackCursor(ActionCommand data) { this.data = data; }
}
