// Stand-in for com.zebra.rfid.api3.UNIQUE_TAG_REPORT_SETTING (Zebra RFID API3, served by no registry): whether each tag is reported once.
package com.zebra.rfid.api3;

public enum UNIQUE_TAG_REPORT_SETTING {
	ENABLE, DISABLE
}
