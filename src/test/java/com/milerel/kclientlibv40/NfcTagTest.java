package com.milerel.kclientlibv40;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNfcAdapter;

/**
 * A button starts the NFC reader; the message of a tag then lands in the target, in hex, and the
 * page's N_(3) event runs. The tag commands read a tag's type and id, write and read its blocks
 * and write a message to it.
 */
@RunWith(RobolectricTestRunner.class)
public class NfcTagTest extends DeviceForm {
	// FormRunner's number of startNfc
	static final int NFC_START = 218;
	// FormRunner's numbers of readNfcTagType, readNfcTagId, readNfcBlocks, writeNfcBlocks and writeNfcMessage
	static final int NFC_TYPE = 224, NFC_ID = 225, NFC_READ = 226, NFC_WRITE = 227, NFC_MESSAGE = 228;

	@Test
	public void tagMessageReachesTheTargetAndTheEvent() {
		sql("UPDATE MFPAG SET PAGEVN = 'N_(3)' WHERE PAGIDJ = 1");
		sql("INSERT INTO MFACT (ACTIDJ, ACTIDC, ACTEVN, ACTACT, ACTPAR, ACTORD, ACTIDA) VALUES (1, -2, 'N_(3)', " + SET_TARGET
				+ ", 'CTRL(1)|1|\"Read\"', 1, 97)");
		final CMyFormDlg form = startNfc("CTRL(2)");
		NdefMessage message = new NdefMessage(NdefRecord.createTextRecord("en", "Pallet 7"));
		controller.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
				.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[] { message })
				.putExtra(NfcAdapter.EXTRA_TAG, ShadowNfcAdapter.createMockTag()));
		waitForText(form, 2, CUtil.bytesToHex(message.toByteArray(), ""));
		waitForText(form, 1, "Read");
		CDadosCarregados.nfcTagManager.disableNfc();
		CDadosCarregados.nfcTagManager = null;
	}

	@Test
	@Config(shadows = TagConnection.class)
	public void tagCommandsReadTheTypeAndIdWriteAndReadBlocksAndWriteAMessage() {
		// on N_(1): type, id, "ABCDEFGH" written from page 4 and read back, a message written; N_(4) then runs
		sql("UPDATE MFPAG SET PAGEVN = 'N_(1)|N_(4)' WHERE PAGIDJ = 1");
		NdefMessage message = new NdefMessage(NdefRecord.createTextRecord("en", "Pallet 8"));
		String[] actions = { NFC_TYPE + ", 'LVAR(1)'", NFC_ID + ", '2|LVAR(2)'", NFC_WRITE + ", '2|4|\"ABCDEFGH\"'",
				NFC_READ + ", '2|4|8|LVAR(3)'", NFC_MESSAGE + ", '\"" + CUtil.bytesToHex(message.toByteArray(), "") + "\"|0'" };
		for (int i = 0; i < actions.length; i++)
			sql("INSERT INTO MFACT (ACTIDJ, ACTIDC, ACTEVN, ACTACT, ACTPAR, ACTORD, ACTIDA) VALUES (1, -2, 'N_(1)', " + actions[i] + ", "
					+ (i + 1) + ", " + (110 + i) + ")");
		sql("INSERT INTO MFACT (ACTIDJ, ACTIDC, ACTEVN, ACTACT, ACTPAR, ACTORD, ACTIDA) VALUES (1, -2, 'N_(4)', " + SET_TARGET
				+ ", 'CTRL(1)|1|\"Written\"', 1, 120)");
		CMyFormDlg form = startNfc("");
		UltralightTag service = new UltralightTag();
		Bundle ndef = new Bundle();
		ndef.putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_WRITE);
		Tag tag = new Tag(new byte[] { 0x04, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66 },
				new int[] { TagTechnology.NFC_A, TagTechnology.MIFARE_ULTRALIGHT, TagTechnology.NDEF },
				new Bundle[] { new Bundle(), new Bundle(), ndef }, 1, 0, service);
		controller.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
		waitForText(form, 1, "Written");
		assertEquals("2", form.labels[1]);
		assertEquals("04112233445566", form.labels[2]);
		assertEquals("4142434445464748", form.labels[3]);
		assertArrayEquals(message.toByteArray(), service.message.toByteArray());
		CDadosCarregados.nfcTagManager.disableNfc();
		CDadosCarregados.nfcTagManager = null;
	}

	/** Turns the NFC adapter on and opens page 1, whose button starts the reader with the target. */
	CMyFormDlg startNfc(String target) {
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		final NfcAdapter adapter = NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication());
		shadowOf(adapter).setEnabled(true);
		sql("DELETE FROM MFACT WHERE ACTIDJ = 1 AND ACTIDC = 3");
		sql("INSERT INTO MFACT (ACTIDJ, ACTIDC, ACTEVN, ACTACT, ACTPAR, ACTORD, ACTIDA) VALUES (1, 3, 'X1', " + NFC_START + ", '" + target
				+ "', 1, 96)");
		final CMyFormDlg form = open();
		view(form, 3).performClick();
		waitFor(() -> shadowOf(adapter).getEnabledActivity() == form);
		return form;
	}

	/** The framework's own connection of a tag technology, so that the tag's service below answers it. */
	@Implements(className = "android.nfc.tech.BasicTagTechnology")
	public static class TagConnection {
	}

	/**
	 * The NFC service's side of a Mifare Ultralight tag with NDEF: 16 pages of 4 bytes, read 4
	 * pages at a time (0x30) and written a page at a time (0xA2), and the NDEF message written.
	 */
	static class UltralightTag implements INfcTag {
		final byte[] pages = new byte[64];
		NdefMessage message;

		public TransceiveResult transceive(int handle, byte[] data, boolean raw) {
			if (data[0] == 0x30)
				return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, Arrays.copyOfRange(pages, data[1] * 4, data[1] * 4 + 16));
			System.arraycopy(data, 2, pages, data[1] * 4, 4);
			return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, new byte[0]);
		}

		public int ndefWrite(int handle, NdefMessage written) {
			message = written;
			return 0;
		}

		public NdefMessage ndefRead(int handle) { return message; }
		public int connect(int handle, int technology) { return 0; }
		public int reconnect(int handle) { return 0; }
		public int[] getTechList(int handle) { return null; }
		public boolean isNdef(int handle) { return true; }
		public boolean isPresent(int handle) { return true; }
		public int ndefMakeReadOnly(int handle) { return -1; }
		public boolean ndefIsWritable(int handle) { return true; }
		public int formatNdef(int handle, byte[] key) { return -1; }
		public Tag rediscover(int handle) { return null; }
		public int setTimeout(int technology, int timeout) { return 0; }
		public int getTimeout(int technology) { return 0; }
		public void resetTimeouts() { }
		public boolean canMakeReadOnly(int type) { return false; }
		public int getMaxTransceiveLength(int technology) { return 253; }
		public boolean getExtendedLengthApdusSupported() { return false; }
		public boolean isTagUpToDate(long cookie) { return true; }
		public IBinder asBinder() { return null; }
	}
}
