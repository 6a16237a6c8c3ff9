// Stand-in for libsm_bcr, the native library of the device's internal barcode reader (the SM_BCR
// calls of InternalBarcodeController). No registry serves it. The reader is absent unless the
// system property jasura.barcode names a text file: then it opens, and each line of the file is
// read as one scan.
package com.StarMicronics.jasura;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

class SmBcr {
	private static BufferedReader reader = null;
	private static int mode = 0;

	static int SM_BCR_Open(String deviceName) {
		String path = System.getProperty("jasura.barcode");
		if (path == null || reader != null)
			return -1;
		try {
			reader = new BufferedReader(new FileReader(path));
		} catch (IOException e) {
			return -1;
		}
		mode = 0;
		return 0;
	}

	static int SM_BCR_Close() {
		if (reader == null)
			return -1;
		try {
			reader.close();
		} catch (IOException e) {
			return -1;
		} finally {
			reader = null;
		}
		return 0;
	}

	static int SM_BCR_GetMode() {
		return reader == null ? -1 : mode;
	}

	static int SM_BCR_SetMode(int newMode) {
		if (reader == null)
			return -1;
		mode = newMode;
		return 0;
	}

	/** Copies the next scan into result and returns its length; 0 when there is none. */
	static int SM_BCR_ReadBCR(byte[] result) {
		if (reader == null)
			return -1;
		String line;
		try {
			line = reader.readLine();
		} catch (IOException e) {
			return -1;
		}
		if (line == null)
			return 0;
		byte[] scan = line.getBytes();
		int length = Math.min(scan.length, result.length);
		System.arraycopy(scan, 0, result, 0, length);
		return length;
	}

	static int SM_BCR_SetScanOnceTimeout(int timeout) {
		return reader == null ? -1 : 0;
	}
}
