// Stand-in for com.zebra.rfid.api3.LOCK_PRIVILEGE (Zebra RFID API3, served by no registry): lock privileges.
package com.zebra.rfid.api3;

public enum LOCK_PRIVILEGE {
	LOCK_PRIVILEGE_NONE, LOCK_PRIVILEGE_UNLOCK, LOCK_PRIVILEGE_PERMA_UNLOCK, LOCK_PRIVILEGE_READ_WRITE, LOCK_PRIVILEGE_PERMA_LOCK
}
