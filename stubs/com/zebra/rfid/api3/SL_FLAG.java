// Stand-in for com.zebra.rfid.api3.SL_FLAG (Zebra RFID API3, served by no registry): selected flag of singulation.
package com.zebra.rfid.api3;

public enum SL_FLAG {
	SL_FLAG_DEASSERTED, SL_ALL
}
