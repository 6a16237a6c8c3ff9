// Stand-in for com.symbol.emdk.barcode.StatusData (Zebra's EMDK for Android): the scanner's state.
package com.symbol.emdk.barcode;

public class StatusData {
	public enum ScannerStates { IDLE, WAITING, SCANNING, DISABLED, ERROR }

	private final ScannerStates state;

	public StatusData(ScannerStates state) {
		this.state = state;
	}

	public ScannerStates getState() { return state; }
}
