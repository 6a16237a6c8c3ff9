// Stand-in for com.zebra.rfid.api3.DYNAMIC_POWER_OPTIMIZATION (Zebra RFID API3, served by no registry): dynamic power optimisation on or off.
package com.zebra.rfid.api3;

public enum DYNAMIC_POWER_OPTIMIZATION {
	ENABLE, DISABLE
}
