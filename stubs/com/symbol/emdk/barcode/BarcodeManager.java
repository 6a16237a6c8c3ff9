// Stand-in for com.symbol.emdk.barcode.BarcodeManager (Zebra's EMDK for Android). The stand-in EMDKManager
// never opens, so no scanner is listed.
package com.symbol.emdk.barcode;

import java.util.ArrayList;
import java.util.List;

public class BarcodeManager {
	public List<ScannerInfo> getSupportedDevicesInfo() {
		return new ArrayList<ScannerInfo>();
	}

	public Scanner getDevice(ScannerInfo info) {
		return null;
	}
}
