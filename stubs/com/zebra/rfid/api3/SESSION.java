// Stand-in for com.zebra.rfid.api3.SESSION (Zebra RFID API3, served by no registry): the singulation session,
// a class whose public ordinal is the session number (RfidReaderHelper reads getSession().ordinal).
package com.zebra.rfid.api3;

public class SESSION {
	public static final SESSION SESSION_S0 = new SESSION(0);
	public static final SESSION SESSION_S1 = new SESSION(1);
	public static final SESSION SESSION_S2 = new SESSION(2);
	public static final SESSION SESSION_S3 = new SESSION(3);
	private static final SESSION[] ALL = { SESSION_S0, SESSION_S1, SESSION_S2, SESSION_S3 };

	public final int ordinal;

	private SESSION(int ordinal) {
		this.ordinal = ordinal;
	}

	public static SESSION GetSession(int ordinal) {
		return ordinal >= 0 && ordinal < ALL.length ? ALL[ordinal] : null;
	}
}
