package com.StarMicronics.jasura;

/**
 * Receives the barcode reader's events, each on its own thread (see ScanNotifier).
 */
public interface ScanListener {
	/** A scan was queued; BarcodeReader2.readBarcode returns it. */
	void onScan();

	/** The reader failed; it stops polling. */
	void onError();
}
