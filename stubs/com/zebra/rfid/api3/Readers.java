// Stand-in for com.zebra.rfid.api3.Readers (Zebra RFID API3, served by no registry): lists the RFID readers a
// transport reaches. No Zebra reader service or paired reader is here, so the list is empty.
package com.zebra.rfid.api3;

import android.content.Context;

import java.util.ArrayList;

public class Readers {
	public Readers(Context context, ENUM_TRANSPORT transport) {
	}

	public ArrayList<ReaderDevice> GetAvailableRFIDReaderList() {
		return new ArrayList<ReaderDevice>();
	}

	public void Dispose() {
	}
}
