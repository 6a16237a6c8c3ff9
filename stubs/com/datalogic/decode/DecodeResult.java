// Stand-in for com.datalogic.decode.DecodeResult (Datalogic's Android SDK): a decoded label and its type.
package com.datalogic.decode;

public class DecodeResult {
	private final String text;
	private final BarcodeID barcodeID;

	public DecodeResult(String text, BarcodeID barcodeID) {
		this.text = text;
		this.barcodeID = barcodeID;
	}

	public String getText() { return text; }
	public BarcodeID getBarcodeID() { return barcodeID; }
}
