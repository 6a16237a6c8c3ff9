// Stand-in for libspi-jni, the native library of the device's internal printer (the port calls of
// JAPrinter: OpenPort, WritePort, ClosePort, GetRawStatus). No registry serves it. The printer is
// absent unless the system property jasura.printer names a file: then the port opens, the bytes
// written to it are appended to that file, and the status reads ready.
package com.StarMicronics.jasura;

import java.io.FileOutputStream;
import java.io.IOException;

class SpiJni {
	private static FileOutputStream port = null;

	static int OpenPort() {
		String path = System.getProperty("jasura.printer");
		if (path == null || port != null)
			return -1;
		try {
			port = new FileOutputStream(path, true);
		} catch (IOException e) {
			return -1;
		}
		return 0;
	}

	static int WritePort(byte[] data, int offset, int length) {
		if (port == null)
			return -1;
		try {
			port.write(data, offset, length);
		} catch (IOException e) {
			return -1;
		}
		return length;
	}

	static int ClosePort() {
		if (port == null)
			return -1;
		try {
			port.close();
		} catch (IOException e) {
			return -1;
		} finally {
			port = null;
		}
		return 0;
	}

	/** Nine status bytes; a first byte of 0 means the status could not be read. */
	static byte[] GetRawStatus() {
		byte[] status = new byte[9];
		if (port != null)
			status[0] = 1;
		return status;
	}
}
