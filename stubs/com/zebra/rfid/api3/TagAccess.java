// Stand-in for com.zebra.rfid.api3.TagAccess (Zebra RFID API3): reads, writes, locks and kills of tag memory.
// It belongs to a reader, and no reader is ever connected here, so each access fails as on a lost reader.
package com.zebra.rfid.api3;

/**
 * The parameter objects only store what their setters are given, and every access method ignores
 * its arguments and throws, so nothing read from a tag ever comes back.
 */
public class TagAccess {
	public class ReadAccessParams {
		MEMORY_BANK memoryBank;
		int count, offset;
		long accessPassword;

		public void setMemoryBank(MEMORY_BANK bank) { memoryBank = bank; }
		public void setCount(int count) { this.count = count; }
		public void setOffset(int offset) { this.offset = offset; }
		public void setAccessPassword(long password) { accessPassword = password; }
	}

	public class WriteAccessParams extends ReadAccessParams {
		byte[] data;
		int length;

		public void setWriteData(byte[] data) { this.data = data; }
		public void setWriteDataLength(int length) { this.length = length; }
	}

	public class WriteSpecificFieldAccessParams extends WriteAccessParams {
	}

	public class LockAccessParams {
		long accessPassword;
		LOCK_DATA_FIELD field;
		LOCK_PRIVILEGE privilege;

		public void setAccessPassword(long password) { accessPassword = password; }
		public void setLockPrivilege(LOCK_DATA_FIELD field, LOCK_PRIVILEGE privilege) {
			this.field = field;
			this.privilege = privilege;
		}
	}

	public class KillAccessParams {
		long killPassword;

		public void setKillPassword(long password) { killPassword = password; }
	}

	public void readEvent(ReadAccessParams p, Object filter, Object antennas) throws OperationFailureException {
		throw RFIDReader.notConnected();
	}

	public TagData readWait(String tagID, ReadAccessParams p, Object antennas) throws OperationFailureException {
		throw RFIDReader.notConnected();
	}

	public void writeEvent(WriteAccessParams p, Object filter, Object antennas) throws OperationFailureException {
		throw RFIDReader.notConnected();
	}

	public void writeWait(String tagID, WriteAccessParams p, Object antennas, Object result) throws OperationFailureException {
		throw RFIDReader.notConnected();
	}

	public void writeAccessPasswordWait(String tagID, WriteSpecificFieldAccessParams p, Object antennas) throws OperationFailureException {
		throw RFIDReader.notConnected();
	}

	public void writeKillPasswordWait(String tagID, WriteSpecificFieldAccessParams p, Object antennas) throws OperationFailureException {
		throw RFIDReader.notConnected();
	}

	public void lockWait(String tagID, LockAccessParams p, Object antennas) throws OperationFailureException {
		throw RFIDReader.notConnected();
	}

	public void killWait(String tagID, KillAccessParams p, Object antennas) throws OperationFailureException {
		throw RFIDReader.notConnected();
	}

	/**
	 * Empty here, where the library stops an access operation that is under way on the reader.
	 */
	public void stopAccess() { }
}
