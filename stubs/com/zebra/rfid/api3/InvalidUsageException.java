// Stand-in for com.zebra.rfid.api3.InvalidUsageException (Zebra RFID API3): a call made the wrong way.
package com.zebra.rfid.api3;

public class InvalidUsageException extends Exception {
	private final String vendorMessage;

	public InvalidUsageException(String info, String vendorMessage) {
		super(info);
		this.vendorMessage = vendorMessage;
	}

	public String getInfo() { return getMessage(); }
	public String getVendorMessage() { return vendorMessage; }
}
