// Stand-in for com.honeywell.decodemanager.barcode.DecodeResult (Honeywell's older scanner SDK): a decoded
// label as the decode handler gets it, its text and the native symbology id.
package com.honeywell.decodemanager.barcode;

public class DecodeResult {
	public String barcodeData;
	public int codeId;
}
