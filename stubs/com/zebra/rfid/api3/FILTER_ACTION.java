// Stand-in for com.zebra.rfid.api3.FILTER_ACTION (Zebra RFID API3, served by no registry): what a pre-filter does.
package com.zebra.rfid.api3;

public enum FILTER_ACTION {
	FILTER_ACTION_STATE_AWARE
}
