// Stand-in for com.honeywell.aidc.ScannerNotClaimedException (Honeywell's scanner SDK).
package com.honeywell.aidc;

public class ScannerNotClaimedException extends Exception {
	public ScannerNotClaimedException(String message) {
		super(message);
	}
}
