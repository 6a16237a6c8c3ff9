// Stand-in for com.zebra.rfid.api3.STATE_AWARE_ACTION (Zebra RFID API3, served by no registry): state-aware action of a pre-filter.
package com.zebra.rfid.api3;

public enum STATE_AWARE_ACTION {
	STATE_AWARE_ACTION_INV_B
}
