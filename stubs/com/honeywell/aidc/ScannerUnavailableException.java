// Stand-in for com.honeywell.aidc.ScannerUnavailableException (Honeywell's scanner SDK).
package com.honeywell.aidc;

public class ScannerUnavailableException extends Exception {
	public ScannerUnavailableException(String message) {
		super(message);
	}
}
