// Stand-in for com.zebra.rfid.api3.STATUS_EVENT_TYPE (Zebra RFID API3, served by no registry): kinds of reader status event.
package com.zebra.rfid.api3;

public enum STATUS_EVENT_TYPE {
	HANDHELD_TRIGGER_EVENT
}
