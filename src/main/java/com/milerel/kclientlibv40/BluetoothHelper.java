/*
 * Wraps the Android Bluetooth adapter for a form-driven client: it starts and cancels device
 * discovery, bonds a device by MAC address and checks whether one is bonded. A single broadcast
 * receiver, registered on the application context of CDadosCarregados.formDialog, passes found
 * devices and the end of discovery to the open form as commands through CommandSender. It also
 * writes bond outcomes into bondResult, which bondDevice polls. Methods return 0 on success or a
 * negative code on failure, and leave the reason in errorMessage. registerReceiver needs
 * formDialog to be non-null before any discovery or bond call.
 */
package com.milerel.kclientlibv40;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import java.util.concurrent.atomic.AtomicInteger;

public class BluetoothHelper {
    /**
     * startDiscovery stores the three filters, and onDeviceFound uses them as the names under
     * which a found device's values are sent to the form.
     */
    String nameFilter;
    /**
     * Holds 0 while a bond is pending, 1 once bonded and -1 once refused; it stays null until
     * bondDevice first runs, so bond broadcasts that arrive earlier are ignored.
     */
    AtomicInteger bondResult;
    String addressFilter;
    String bondedFilter;
    /**
     * Set by each failing call and not cleared on success, so it can hold the text of an older
     * failure.
     */
    public String errorMessage = "";
    boolean receiverRegistered = false;

    // the adapter's broadcasts: a device found, the discovery finished, a bond made or refused
    final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // devices found and the end of a discovery go to the form on top, when one is open
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                if (CDadosCarregados.formDialog != null)
                    onDeviceFound((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
                if (CDadosCarregados.formDialog != null)
                    onDiscoveryFinished();
            } else if (bondResult != null) {
                int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
                if (state == BluetoothDevice.BOND_BONDED)
                    bondResult.set(1);
                else if (state == BluetoothDevice.BOND_NONE)
                    bondResult.set(-1);
            }
        }
    };

    void registerReceiver() {
        // The flag is never reset, so the receiver is registered at most once for the life of this
        // object.
        if (receiverRegistered)
            return;
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // The receiver is registered on the application context rather than on the dialog itself.
        CDadosCarregados.formDialog.getApplicationContext().registerReceiver(receiver, filter);
        receiverRegistered = true;
    }

    public BluetoothHelper() {
        nameFilter = "";
        addressFilter = "";
        bondedFilter = "";
        bondResult = null;
    }

    // start Bluetooth device discovery
    public int startDiscovery(String s, String s1, String s2) {

        // get the Bluetooth adapter
        BluetoothAdapter bluetoothadapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothadapter == null) {
            errorMessage = "Error retrieving Bluetooth Adapter instance!";
            // Every failure in startDiscovery returns the same -13; only errorMessage tells the
            // cases apart.
            return -13;
        }
        if (!bluetoothadapter.isEnabled()) {

            // Bluetooth Adapter is not enabled
            errorMessage = "Bluetooth Adapter is disabled!";
            return -13;
        }
        nameFilter = s;
        addressFilter = s1;
        bondedFilter = s2;
        try {
            registerReceiver();
            // A discovery that is already running is cancelled first, so the call begins a new
            // scan with the filters just stored.
            if (bluetoothadapter.isDiscovering())
                bluetoothadapter.cancelDiscovery();
            bluetoothadapter.startDiscovery();
        } catch (Exception exception1) {
            errorMessage = CUtil.exceptionText(exception1);
            return -13;
        }

        // no error
        return 0;
    }

    // device found notification
    public void onDeviceFound(BluetoothDevice bluetoothdevice) {

        // return address, name and bond state
        if (CDadosCarregados.formDialog.demoMode) {
            // A found device is reported only when formDialog.demoMode is set; otherwise the event
            // is dropped.
            String names[] = new String[3];
            String values[] = new String[3];
            boolean textFlags[] = new boolean[3];
            names[0] = nameFilter ;
            values[0] = bluetoothdevice.getAddress();
            textFlags[0] = true;
            names[1] = addressFilter;
            values[1] = bluetoothdevice.getName();
            textFlags[1] = true;
            names[2] = bondedFilter ;
            // 12 is BluetoothDevice.BOND_BONDED, so a bonded device is sent as "1" and any other
            // state as "0"; textFlags marks this value as non-text.
            values[2] = bluetoothdevice.getBondState()==12 ? "1" : "0";
            textFlags[2] = false;
            CommandSender sender = new CommandSender(CDadosCarregados.formDialog.uiHandler, CDadosCarregados.formDialog);
            // Each notification uses a new CommandSender with busy cleared, so it does not wait on
            // a sender already in use.
            sender.busy = false;
            sender.runActionsWithTargets(CDadosCarregados.formDialog.formId, -2, "S_(15)", names, values, textFlags, null);
        }
    }

    // discovery finished notification
    public void onDiscoveryFinished() {
          // The end of discovery is signalled to the form only while its session is active.
          if (CDadosCarregados.formDialog.sessionActive) {

            // return signal
            CommandSender sender = new CommandSender(CDadosCarregados.formDialog.uiHandler, CDadosCarregados.formDialog);
            sender.busy = false;
            sender.runActionAsync(CDadosCarregados.formDialog.formId, -2, "S_(16)");
        }
    }

    // cancel Bluetooth device discovery
    public int cancelDiscovery() {

        // initialize variables
        int i = 0;

        // get the Bluetooth adapter
        BluetoothAdapter bluetoothadapter = BluetoothAdapter.getDefaultAdapter();
        try {
            // getDefaultAdapter can return null; the resulting exception is caught here and
            // reported as -13.
            bluetoothadapter.cancelDiscovery();
        } catch (Exception exception) {
            i = -13;
            errorMessage = CUtil.exceptionText(exception);
        }

        // return result
        return i;
    }

    /**
     * Uses CDadosCarregados.bluetoothAdapter, not the default adapter, and blocks the calling
     * thread until a bond broadcast arrives. It returns 0 when bonded, -702 with no adapter, -703
     * for a disabled adapter, bad address, old API or failed start, and -1 when the bond is
     * refused or an exception occurs.
     */
    public int bondDevice(String s) {

        // initialize variables
        int i = 0;
        try {

            // get Bluetooth adapter
            BluetoothAdapter bluetoothadapter = CDadosCarregados.bluetoothAdapter;
            if (bluetoothadapter == null) {

                // error retrieving Bluetooth Adapter instance
                i = -702;
                errorMessage = "Error retrieving Bluetooth Adapter instance!";
                return i;
            }
            if (!bluetoothadapter.isEnabled()) {

                // Bluetooth Adapter is disabled
                i = -703;
                errorMessage = "Bluetooth Adapter is disabled!";
                return i;
            }

            // format and validate address
            s = s.replace('-', ':').toUpperCase().trim();
            if (!BluetoothAdapter.checkBluetoothAddress(s)) {

                // invalid Bluetooth address
                i = -703;
                errorMessage = "Invalid Bluetooth MAC address!";
                return i;
            }

            // connect to device with specified address
            BluetoothDevice bluetoothdevice = bluetoothadapter.getRemoteDevice(s);
            if (bluetoothdevice == null) {
                i = -703;
                errorMessage = "Error connecting to Bluetooth device!";
                return i;
            }

            // clear bond result
            bondResult = new AtomicInteger(0);
            registerReceiver();
            if (Build.VERSION.SDK_INT < 19) {

                // this method requires at least Kitkat (4.4) [API level 19]
                i = -703;
                errorMessage = "This function requires Android V4.4 or higher (API level 19 - KITKAT)!";
                return i;
            }
            // createBond needs API 19, hence the version check just above.
            if (!bluetoothdevice.createBond()) {
                i = -703;
                errorMessage = "Error initializing bond procedure!";
                return i;
            }

            // wait indefinitely for bond result
            while (bondResult.get() == 0)
                CUtil.sleepMillis(250);
            if (bondResult.get() == -1) {
                i = -1;
                errorMessage = "Bond procedure failed!";
                return i;
            }
        } catch (Exception exception) {

            // error
            i = -1;
            errorMessage = CUtil.exceptionText(exception);
        }
        return i;
    }

    /**
     * Sets booleanflag.enabled to whether the device is bonded, and does not require the adapter
     * to be enabled. It returns 0 even when the flag ends up false, and a negative code only for a
     * missing adapter, a bad address or an exception.
     */
    public int checkBondState(String s, BooleanFlag booleanflag) {

        // initialize variables
        int i = 0;
        try {

            // get Bluetooth adapter
            BluetoothAdapter bluetoothadapter = CDadosCarregados.bluetoothAdapter;
            if (bluetoothadapter == null) {

                // error retrieving Bluetooth Adapter instance
                i = -702;
                errorMessage = "Error retrieving Bluetooth Adapter instance!";
                return i;
            }

            // format and validate address
            s = s.replace('-', ':').toUpperCase().trim();
            if (!BluetoothAdapter.checkBluetoothAddress(s)) {

                // invalid Bluetooth address
                i = -703;
                errorMessage = "Invalid Bluetooth MAC address!";
                return i;
            }

            // connect to device with specified address
            BluetoothDevice bluetoothdevice = bluetoothadapter.getRemoteDevice(s);
            if (bluetoothdevice == null) {

                // no paired device
                booleanflag.enabled = false;
                return i;
            }

            // check if device is paired
            booleanflag.enabled = bluetoothdevice.getBondState() == 12;

        } catch (Exception exception) {

            // error
            i = -1;
            errorMessage = CUtil.exceptionText(exception);
        }
        return i;
    }

}
