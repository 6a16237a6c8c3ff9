package com.milerel.kclientlibv40;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A button connects the RFID reader (its stand-in holds the tags of a file) and starts the
 * inventory: the tag read reaches its target and the page's S_(12) event runs.
 */
@RunWith(RobolectricTestRunner.class)
public class RfidInventoryTest extends DeviceForm {
	// FormRunner's numbers of connectRfidReader and startRfidInventory
	static final int RFID_CONNECT = 221, RFID_INVENTORY = 222;

	@After
	public void forgetReader() {
		System.clearProperty("zebra.rfid.reader");
		System.clearProperty("zebra.rfid.tags");
		if (CDadosCarregados.rfidReader != null)
			CDadosCarregados.rfidReader.disconnect();
		CDadosCarregados.rfidReader = null;
	}

	@Test
	public void tagOfTheInventoryReachesTheTargetAndTheEvent() throws Exception {
		File tags = tmp.newFile("tags.txt");
		Files.write(tags.toPath(), "3034257BF400B7800004CB2F\t-52\t1\n".getBytes("US-ASCII"));
		System.setProperty("zebra.rfid.reader", "00:11:22:33:44:66");
		System.setProperty("zebra.rfid.tags", tags.getPath());
		sql("DELETE FROM MFACT WHERE ACTIDJ = 1 AND ACTIDC = 3");
		sql("INSERT INTO MFACT (ACTIDJ, ACTIDC, ACTEVN, ACTACT, ACTPAR, ACTORD, ACTIDA) VALUES (1, 3, 'X1', " + RFID_CONNECT + ", '\"\"|0', 1, 102)");
		sql("INSERT INTO MFACT (ACTIDJ, ACTIDC, ACTEVN, ACTACT, ACTPAR, ACTORD, ACTIDA) VALUES (1, 3, 'X1', " + RFID_INVENTORY
				+ ", 'CTRL(2)|||0|\"\"|0|0', 2, 103)");
		sql("UPDATE MFPAG SET PAGEVN = 'S_(12)' WHERE PAGIDJ = 1");
		sql("INSERT INTO MFACT (ACTIDJ, ACTIDC, ACTEVN, ACTACT, ACTPAR, ACTORD, ACTIDA) VALUES (1, -2, 'S_(12)', " + SET_TARGET
				+ ", 'CTRL(1)|1|\"Tag read\"', 1, 104)");
		CMyFormDlg form = open();
		view(form, 3).performClick();
		waitForText(form, 1, "Tag read");
		waitForText(form, 2, "3034257BF400B7800004CB2F");
	}
}
