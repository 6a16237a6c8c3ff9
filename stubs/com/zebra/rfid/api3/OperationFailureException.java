// Stand-in for com.zebra.rfid.api3.OperationFailureException (Zebra RFID API3): the reader failed an operation.
package com.zebra.rfid.api3;

public class OperationFailureException extends Exception {
	private final String vendorMessage;

	public OperationFailureException(String statusDescription, String vendorMessage) {
		super(statusDescription);
		this.vendorMessage = vendorMessage;
	}

	public String getStatusDescription() { return getMessage(); }
	public String getVendorMessage() { return vendorMessage; }
}
