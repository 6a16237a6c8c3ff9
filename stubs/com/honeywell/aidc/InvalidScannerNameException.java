// Stand-in for com.honeywell.aidc.InvalidScannerNameException (Honeywell's scanner SDK).
package com.honeywell.aidc;

public class InvalidScannerNameException extends Exception {
	public InvalidScannerNameException(String message) {
		super(message);
	}
}
