/*
 * Checks that the Bluetooth bond command on a button blocks the click's rows until the adapter
 * broadcasts that the device is bonded, after which the next row writes "Bonded" into CTRL(1). The
 * test puts an enabled shadow adapter into CDadosCarregados and gives control 3's X1 event two
 * rows, ACTORD 1 then 2. It sends the broadcast only once a receiver for it is registered.
 */
package com.milerel.kclientlibv40;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A button bonds a Bluetooth device: the command waits until the adapter reports the bond, then
 * the button's next action runs.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothBondTest extends DeviceForm {
	// FormRunner's number of bondBluetoothDevice
	static final int BT_BOND = 219;

	@Test
	public void bondReportedByTheAdapterEndsTheWait() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		CDadosCarregados.bluetoothAdapter = adapter;
		BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(device).setCreatedBond(true);
		// Removes any rows already on control 3's X1 event, so that only the two rows inserted
		// below run on the click.
		sql("DELETE FROM MFACT WHERE ACTIDJ = 1 AND ACTIDC = 3");
		sql("INSERT INTO MFACT (ACTIDJ, ACTIDC, ACTEVN, ACTACT, ACTPAR, ACTORD, ACTIDA) VALUES (1, 3, 'X1', " + BT_BOND
				+ ", '\"00-11-22-33-44-55\"', 1, 98)");
		sql("INSERT INTO MFACT (ACTIDJ, ACTIDC, ACTEVN, ACTACT, ACTPAR, ACTORD, ACTIDA) VALUES (1, 3, 'X1', " + SET_TARGET
				+ ", 'CTRL(1)|1|\"Bonded\"', 2, 99)");
		CMyFormDlg form = open();
		view(form, 3).performClick();
		final Intent bonded = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
				.putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED);
		// A broadcast sent before the command registers its receiver would find no one, and the
		// wait for "Bonded" would time out.
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(bonded));
		RuntimeEnvironment.getApplication().sendBroadcast(bonded);
		waitForText(form, 1, "Bonded");
		// The helper lives in a static field, so it is cleared to keep it out of later tests.
		CDadosCarregados.bluetoothBondHelper = null;
	}
}
