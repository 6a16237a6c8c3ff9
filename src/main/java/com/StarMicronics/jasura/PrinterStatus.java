package com.StarMicronics.jasura;

/**
 * Printer status as read by JAPrinter.getStatus: one flag per status bit, named after its byte and
 * bit. byte5Bit3 is set when the paper is out, byte2Bit3 when the printer is offline.
 */
public class PrinterStatus {
	public boolean byte2Bit5;
	public boolean byte2Bit3;
	public boolean byte2Bit2;
	public boolean byte3Bit6;
	public boolean byte3Bit5;
	public boolean byte3Bit3;
	public boolean byte3Bit2;
	public boolean byte3Bit2Copy;
	public boolean byte4Bit6;
	public boolean byte4Bit5;
	public boolean byte4Bit3;
	public boolean byte4Bit2;
	public boolean byte4Bit1;
	public boolean byte5Bit5;
	public boolean byte5Bit3;
	public boolean byte5Bit2;
	/** Set when the status has the bytes 7 and 8. */
	public boolean hasExtendedStatus;
	public short byte7Value;
	public short byte8Value;
}
