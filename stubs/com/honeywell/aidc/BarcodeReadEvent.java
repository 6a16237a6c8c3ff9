// Stand-in for com.honeywell.aidc.BarcodeReadEvent (Honeywell's scanner SDK): a decoded label and its AIM code id.
package com.honeywell.aidc;

public class BarcodeReadEvent {
	private final String data;
	private final String codeId;

	public BarcodeReadEvent(String data, String codeId) {
		this.data = data;
		this.codeId = codeId;
	}

	public String getBarcodeData() { return data; }
	public String getCodeId() { return codeId; }
}
