// Stand-in for com.zebra.rfid.api3.Readers (Zebra RFID API3, served by no registry): lists the RFID readers a
// transport reaches. No Zebra reader service or paired reader is here, so the list is empty, unless the system
// property zebra.rfid.reader gives the address of a reader: then that reader is listed, and the tags in its
// field are the lines of the text file that the property zebra.rfid.tags names (RFIDReader).
package com.zebra.rfid.api3;

import android.content.Context;

import java.util.ArrayList;

public class Readers {
	public Readers(Context context, ENUM_TRANSPORT transport) {
	}

	public ArrayList<ReaderDevice> GetAvailableRFIDReaderList() {
		ArrayList<ReaderDevice> list = new ArrayList<ReaderDevice>();
		String address = System.getProperty("zebra.rfid.reader");
		if (address != null)
			list.add(new ReaderDevice(address, new RFIDReader(System.getProperty("zebra.rfid.tags"))));
		return list;
	}

	public void Dispose() {
	}
}
