/*
 * Holds the fields of one action command as plain package-visible values, with no behaviour.
 */
package com.milerel.kclientlibv40;

public class ActionCommand
{
 	int typeB;
 	Object payload;
 	boolean flagD;
 	int count;
 	int index;
 	int columns;
 	int sourceName;
 	boolean local;
 	String targetNames;
 	String values;
 	String types;
 	String argument;
 	String condition;
 	String attrMap;
}
