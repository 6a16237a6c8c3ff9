package com.milerel.kclientlibv40;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;

/**
 * A button starts the NFC reader; the message of a tag then lands in the target, in hex, and the
 * page's N_(3) event runs.
 */
@RunWith(RobolectricTestRunner.class)
public class NfcTagTest extends DeviceForm {
	// FormRunner's number of startNfc
	static final int NFC_START = 218;

	@Test
	public void tagMessageReachesTheTargetAndTheEvent() {
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		final NfcAdapter adapter = NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication());
		shadowOf(adapter).setEnabled(true);
		sql("DELETE FROM MFACT WHERE ACTIDJ = 1 AND ACTIDC = 3");
		sql("INSERT INTO MFACT (ACTIDJ, ACTIDC, ACTEVN, ACTACT, ACTPAR, ACTORD, ACTIDA) VALUES (1, 3, 'X1', " + NFC_START + ", 'CTRL(2)', 1, 96)");
		sql("UPDATE MFPAG SET PAGEVN = 'N_(3)' WHERE PAGIDJ = 1");
		sql("INSERT INTO MFACT (ACTIDJ, ACTIDC, ACTEVN, ACTACT, ACTPAR, ACTORD, ACTIDA) VALUES (1, -2, 'N_(3)', " + SET_TARGET
				+ ", 'CTRL(1)|1|\"Read\"', 1, 97)");
		final CMyFormDlg form = open();
		view(form, 3).performClick();
		waitFor(() -> shadowOf(adapter).getEnabledActivity() == form);
		NdefMessage message = new NdefMessage(NdefRecord.createTextRecord("en", "Pallet 7"));
		controller.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
				.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[] { message })
				.putExtra(NfcAdapter.EXTRA_TAG, ShadowNfcAdapter.createMockTag()));
		waitForText(form, 2, CUtil.bytesToHex(message.toByteArray(), ""));
		waitForText(form, 1, "Read");
		CDadosCarregados.auxTask.disableNfc();
		CDadosCarregados.auxTask = null;
	}
}
