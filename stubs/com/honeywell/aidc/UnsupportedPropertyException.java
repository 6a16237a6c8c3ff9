// Stand-in for com.honeywell.aidc.UnsupportedPropertyException (Honeywell's scanner SDK).
package com.honeywell.aidc;

public class UnsupportedPropertyException extends Exception {
	public UnsupportedPropertyException(String message) {
		super(message);
	}
}
