// Stand-in for com.symbol.emdk.barcode.ScannerInfo (Zebra's EMDK for Android): one scanner the device has.
package com.symbol.emdk.barcode;

public class ScannerInfo {
	private final String friendlyName;
	private final boolean defaultScanner;

	public ScannerInfo(String friendlyName, boolean defaultScanner) {
		this.friendlyName = friendlyName;
		this.defaultScanner = defaultScanner;
	}

	public String getFriendlyName() { return friendlyName; }
	public boolean isDefaultScanner() { return defaultScanner; }
}
