// Stand-in for com.zebra.rfid.api3.TagData (Zebra RFID API3): one tag seen by a reader and the outcome of an
// access to it.
package com.zebra.rfid.api3;

public class TagData {
	private final String tagID;
	private final short peakRSSI;
	private final short antennaID;
	private final ACCESS_OPERATION_STATUS opStatus;
	private final byte[] memoryBankData;

	public TagData(String tagID, short peakRSSI, short antennaID, ACCESS_OPERATION_STATUS opStatus, byte[] memoryBankData) {
		this.tagID = tagID;
		this.peakRSSI = peakRSSI;
		this.antennaID = antennaID;
		this.opStatus = opStatus;
		this.memoryBankData = memoryBankData;
	}

	public String getTagID() { return tagID; }
	public short getPeakRSSI() { return peakRSSI; }
	public short getAntennaID() { return antennaID; }
	public ACCESS_OPERATION_STATUS getOpStatus() { return opStatus; }
	public byte[] getMemoryBankData() { return memoryBankData; }
}
