/*
 * Drives a Datalogic barcode scanner for the library: connect builds the BarcodeManager on the UI
 * handler, switches off wedge output, notification and label prefix/suffix, and leaves the trigger
 * keys disabled until setScannerEnabled(true). Decoded labels reach onRead, which either hands the
 * result to a blocked waitForScan through a shared lock and flag or forwards it to the form
 * dialog. The two switch methods turn SDK symbology and barcode IDs into the library's numeric
 * codes. Methods return 0 on success or a negative code with errorMessage set, and all but connect
 * and disconnect need a live connection.
 */
package com.milerel.kclientlibv40;

import android.content.Context;
import android.os.Handler;

import com.datalogic.decode.BarcodeID;
import com.datalogic.decode.BarcodeManager;
import com.datalogic.decode.DecodeResult;
import com.datalogic.decode.ReadListener;
import com.datalogic.decode.Symbology;
import com.datalogic.decode.configuration.ScannerProperties;
import com.datalogic.device.input.KeyboardManager;
import com.datalogic.device.input.VScanEntry;
import com.datalogic.softspot.SoftSpot;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

public class BarcodeScanner4 implements ReadListener {
	BarcodeManager manager;
	Handler handler;
	ScannerProperties properties;
	KeyboardManager keyboardManager;
	SoftSpot softSpot;
	/**
	 * When true, onRead hands the next decode to waitForScan instead of the form dialog.
	 */
	private boolean waitingForScan;
	private Object scanLock;
	private AtomicBoolean scanReceived;
	DecodeResult lastResult;

	/**
	 * Passed unchanged to the form dialog with each decode that no waitForScan is waiting for.
	 */
	public String dataName;
	public String dataSource;
	public String errorMessage;
	
	public BarcodeScanner4() {
		manager = null;
		handler = null;
		properties = null;
		keyboardManager = null;
		softSpot = null;
		waitingForScan = false;
		scanLock = null;
		scanReceived = null;
		lastResult = null;
		dataName = "";
		dataSource = "";
		errorMessage = "";
	}

	public int connect(final Context context, Handler uiHandler) {
		// The handler must be stored before disconnect, which posts its teardown to that handler.
		handler = uiHandler;
		disconnect();
		final IntHolder rslth = new IntHolder(0);

		// The setup runs on the UI handler and this call waits for it, so rslth holds -908 or 0
		// when read below.
		CUtil.runOnHandlerAndWait(true, handler, new Refreshable() {
			@Override
			public void refresh() {
				try {
					manager = new BarcodeManager();
					manager.addReadListener(BarcodeScanner4.this);
					properties = ScannerProperties.edit(manager);
					// The settings are changed through a second edit object, props; properties is
					// left as first edited and is stored again by disconnect.
					ScannerProperties props = ScannerProperties.edit(manager);
					props.displayNotification.enable.set(false);
					props.format.labelPrefix.set("");
					props.format.labelSuffix.set("");
					props.format.removeNonPrintableChars.set(false);
					props.keyboardWedge.enable.set(false);
					props.store(manager, false);
					keyboardManager = new KeyboardManager();
					// The scanner starts disabled: trigger released and trigger keys blocked until
					// setScannerEnabled(true).
					setScannerEnabled(false);
				} catch (Exception ex) {
					errorMessage = "Error creating/initializing scanner manager!\r\n" + CUtil.exceptionText(ex);
					rslth.value = -908;
				}

				// SoftSpot is optional; any failure or a disabled SoftSpot leaves softSpot null
				// and does not change the result.
				try {
					softSpot = new SoftSpot(context);
					if (!softSpot.isEnabled()) softSpot = null;
				} catch (Exception ex) {
					softSpot = null;
				}
			}
		});

		waitingForScan = false;
		return rslth.value;
	}

	public int disconnect() {
		final IntHolder rslth = new IntHolder(0);

		// Not connected counts as success, so calling disconnect repeatedly is harmless.
		if (manager == null) return 0;
		CUtil.runOnHandlerAndWait(true, handler, new Refreshable() {
			@Override
			public void refresh() {
				try {
					// Keys are unblocked before the manager is released so the device is not left
					// with its trigger keys disabled.
					setScannerEnabled(true);
					try {
						// A failure here is ignored so the listener is still removed and the
						// manager still released.
						properties.store(manager, false);
					} catch (Exception ex) {}
					properties = null;
					manager.removeReadListener(BarcodeScanner4.this);
					manager.release();
					manager = null;
					keyboardManager = null;
					softSpot = null;
				} catch (Exception ex) {
					errorMessage = "Error releasing scanner manager API!\r\n" + CUtil.exceptionText(ex);
					rslth.value = -911;
				}
			}
		});
		return rslth.value;
	}

	public int setScannerEnabled(boolean enable) {
		if (manager == null) {
			errorMessage = "Not connected to scanner!";
			return -912;
		}

		// Disabling also releases any trigger held by a waitForScan with pauseScanner.
		if (!enable)
			manager.releaseTrigger();

		// The same five key entries are blocked when enable is false and unblocked when it is
		// true; keyboardManager is set whenever manager is, so it is not null here.
		keyboardManager.disableKey(new VScanEntry(288), !enable);
		keyboardManager.disableKey(new VScanEntry(315), !enable);
		keyboardManager.disableKey(new VScanEntry(310), !enable);
		keyboardManager.disableKey(new VScanEntry(314), !enable);
		keyboardManager.disableKey(new VScanEntry(311), !enable);

		if (softSpot != null)
			softSpot.setEnabled(enable);

		return 0;
	}

	int enableSymbologies(int[] activeSymbologies, int symbologyCount) {
	    if (manager == null) {
	        errorMessage = "Not connected to scanner!";
	        return -912;
	    }

		// Sorts the caller's array in place; binarySearch below needs this order. Example: {23, 1}
		// becomes {1, 23}, so CODE128 (23) and EAN13 (1) are enabled and UPCA (3) is disabled.
		Arrays.sort(activeSymbologies);

		for (Symbology syma : Symbology.values()) {
			int ux = toSymbologyCode(syma);
			// Symbologies with no positive code are left as the device has them.
			if (ux > 0) {
				boolean rslt = Arrays.binarySearch(activeSymbologies, ux) >= 0;
				manager.enableSymbology(syma, rslt);
			}
		}

		return 0;
	}

	int getEnabledSymbologies(IntArrayHolder symbCodes, IntHolder symbCount) {
	    if (manager == null) {
	        errorMessage = "Not connected to scanner!";
	        return -912;
	    }

	    int ux = 0;
		// Room for 128 codes; entries past symbCount.value stay 0, so callers must read only the
		// first symbCount.value values.
		int codes[] = new int[128];
		for (Symbology syma : Symbology.values()) {
    		int i = toSymbologyCode(syma);
    		if (i <= 0)
    			continue;
    		if (manager.isSymbologyEnabled(syma)) {
    			codes[ux] = i;
    			ux++;
    		}
    	}
	    symbCodes.values = codes;
	    symbCount.value = ux;
	    return 0;
	}

	int waitForScan(int maxWait, boolean pauseScanner, StringHolder barcodeData, IntHolder symbologyCode) {
	    if (this.manager == null) {
	        this.errorMessage = "Not connected to scanner!";
	        return -912;
	    }
	    
	    // A fresh lock and flag are made for each wait, and the flag is set before waitingForScan
	    // so onRead finds them ready.
	    this.scanLock = new Object();
	    this.scanReceived = new AtomicBoolean(false);
	    this.waitingForScan = true;

	    if (pauseScanner)
	        this.manager.pressTrigger();
	    
	    synchronized (this.scanLock) {
	    	try {
	            // The flag is checked first because onRead may have set it and notified before
	            // this thread reached wait. A maxWait of 0 waits with no time limit.
	            if (!this.scanReceived.get())
	            	this.scanLock.wait(maxWait);
	    	} catch (Exception ex) {}
	        // An interrupt or an expired wait both end here; -903 reports the timeout after
	        // releasing the trigger this call pressed.
	        if (!this.scanReceived.get()) {
	        	if (pauseScanner)
	        		this.manager.releaseTrigger();
	            this.waitingForScan = false;
	            this.errorMessage = "Timeout waiting for scan!";
	            return -903;
	        }
	    }

	    barcodeData.value = this.lastResult.getText();
	    // The symbology is reported through toBarcodeIdCode, so add-on variants get their own
	    // codes, for example EAN13_ADDON5 gives 9 rather than 1.
	    int ux = toBarcodeIdCode(this.lastResult.getBarcodeID());
		symbologyCode.value = ux;

	    if (pauseScanner)
			manager.releaseTrigger();
		this.waitingForScan = false;
		return 0;
	}

	/**
	 * Maps an SDK symbology to the library's code; a result of 0 or less means no code, given as
	 * the negated ordinal so it never looks like a valid positive code.
	 */
	int toSymbologyCode(Symbology syma) {
    	switch (syma) {
 		case UPCA: return 3;
 		case UPCE: return 4;
 		case EAN8: return 2;
 		case EAN13: return 1;
 		case EAN_EXT_2_DIGIT: return 5;
 		case EAN_EXT_5_DIGIT: return 9;
 		case DISCRETE25: return 16;
 		case INTERLEAVED25: return 15;
 		case MATRIX25: return 17;
 		case CODE39: return 13;
 		case CODE93: return 25;
 		case CODE128: return 23;
 		case CODABAR: return 19;
 		case MSI: return 21;
 		case GS1_14: return 37;
 		case GS1_LIMIT: return 38;
 		case GS1_EXP: return 39;
 		case POSTAL_POSTNET: return 61;
 		case POSTAL_PLANET: return 62;
 		case POSTAL_JAPAN: return 66;
 		case POSTAL_AUSTRALIAN: return 65;
 		case POSTAL_4STATE: return -syma.ordinal();
 		case POSTAL_ROYALMAIL: return 106;
 		case POSTAL_KIX: return -syma.ordinal();
 		case PDF417: return 33;
 		case QRCODE: return 41;
 		case AZTEC: return 74;
 		case DATAMATRIX: return 40;
 		case MAXICODE: return 42;
 		case MICROPDF417: return 36;
 		case GS1_128: return 34;
 		case CODE32: return 103;
 		case TRIOPTIC: return 71; //'code 39
 		case MICRO_QR: return 107;
 		default: return -syma.ordinal();
    	}
    }
	
    /**
     * Maps a decoded barcode ID to the library's code; NOT_DEFINED gives 0, CODE39 and
     * CODE39_FULLASCII share 13, and IDs with no code give their negated ordinal.
     */
    int toBarcodeIdCode(BarcodeID barcodeId) {
    	switch (barcodeId) {
    		case NOT_DEFINED: return 0;
    		case UPCA: return 3;
    		case UPCA_ADDON2: return 7;
    		case UPCA_ADDON5: return 11;
    		case UPCE: return 4;
    		case UPCE_ADDON2: return 8;
    		case UPCE_ADDON5: return 12;
    		case EAN8: return 2;
    		case EAN8_ADDON2: return 6;
    		case EAN8_ADDON5: return 10;
    		case EAN13: return 1;
    		case EAN13_ADDON2: return 5;
    		case EAN13_ADDON5: return 9;
    		case EAN13_ISBN: return 60;
    		case EAN13_ISSN: return 73;
    		case TRIOPTIC: return 71;
    		case CODE32: return 103; //'IT Pharmacode
    		case DISCRETE25: return 16;
    		case INTERLEAVED25: return 15;
    		case MATRIX25: return 17;
    		case CODE39: return 13;
    		case CODE39_FULLASCII: return 13;
    		case CODE93: return 25;
    		case CODE128: return 23;
    		case CODABAR: return 19;
    		case MSI: return 21;
    		case GS1_14: return 37;
    		case GS1_LIMIT: return 38;
    		case GS1_EXP: return 39;
    		case POSTAL_POSTNET: return 61;
    		case POSTAL_PLANET: return 62;
    		case POSTAL_JAPAN: return 66;
    		case POSTAL_AUSTRALIAN: return 65;
    		case POSTAL_4STATE: return -barcodeId.ordinal();
    		case POSTAL_ROYALMAIL: return 106;
    		case POSTAL_KIX: return -barcodeId.ordinal();
    		case PDF417: return 33;
    		case QRCODE: return 41;
    		case AZTEC: return 74;
    		case DATAMATRIX: return 40;
    		case MAXICODE: return 42;
    		case MICROPDF417: return 36;
    		case GS1_128: return 34;
    		case MICRO_QR: return 107;
    		default: return -barcodeId.ordinal();
    	}
    }

    public void onRead(DecodeResult dr) {
    	// The flag is set before notify inside the lock, so the waiter sees a result whether it is
    	// already waiting or has not yet reached wait.
    	if (waitingForScan) {
		    this.lastResult = dr;
		    this.scanReceived.set(true);
			synchronized (this.scanLock) {
				this.scanLock.notify();
			}
    	} else {
	   		// With no waiter, the decode goes straight to the form dialog with the barcode code as
	   		// a string.
	   		String bcid = CUtil.intToString(this.toBarcodeIdCode(dr.getBarcodeID()));
	    	CDadosCarregados.formDialog.onBarcodeScanned(this.dataName, dr.getText(), this.dataSource, bcid);
    	}
	}
}
