// Stand-in for com.zebra.rfid.api3.ReaderDevice (Zebra RFID API3): one listed reader, its address and reader.
package com.zebra.rfid.api3;

public class ReaderDevice {
	private final String address;
	private final RFIDReader reader;

	public ReaderDevice(String address, RFIDReader reader) {
		this.address = address;
		this.reader = reader;
	}

	public String getAddress() { return address; }
	public RFIDReader getRFIDReader() { return reader; }
}
