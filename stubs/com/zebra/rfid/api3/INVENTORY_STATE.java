// Stand-in for com.zebra.rfid.api3.INVENTORY_STATE (Zebra RFID API3, served by no registry): inventoried flag state A or B.
package com.zebra.rfid.api3;

public enum INVENTORY_STATE {
	INVENTORY_STATE_A, INVENTORY_STATE_B
}
