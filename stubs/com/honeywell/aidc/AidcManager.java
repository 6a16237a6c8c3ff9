// Stand-in for com.honeywell.aidc.AidcManager (Honeywell's scanner SDK, no registry serves it).
// The manager is handed over at once, but the device has no Honeywell scanner, so creating a reader fails
// with InvalidScannerNameException, as on a device without one.
package com.honeywell.aidc;

import android.content.Context;

public class AidcManager {
	public interface CreatedCallback {
		void onCreated(AidcManager manager);
	}

	private AidcManager() {
	}

	public static void create(Context context, CreatedCallback callback) {
		callback.onCreated(new AidcManager());
	}

	public BarcodeReader createBarcodeReader() throws InvalidScannerNameException {
		throw new InvalidScannerNameException("No barcode scanner on this device");
	}

	public void close() {
	}
}
