// Stand-in for com.datalogic.decode.configuration.ScannerProperties (Datalogic's Android SDK): the scanner
// settings BarcodeScanner4 edits, each a value with set(); store() hands them to the manager.
package com.datalogic.decode.configuration;

import com.datalogic.decode.BarcodeManager;

public class ScannerProperties {
	public static class Property<T> {
		public T value;

		public void set(T value) {
			this.value = value;
		}
	}

	public static class Enable {
		public final Property<Boolean> enable = new Property<Boolean>();
	}

	public static class Format {
		public final Property<String> labelPrefix = new Property<String>();
		public final Property<String> labelSuffix = new Property<String>();
		public final Property<Boolean> removeNonPrintableChars = new Property<Boolean>();
	}

	public final Enable displayNotification = new Enable();
	public final Format format = new Format();
	public final Enable keyboardWedge = new Enable();

	public static ScannerProperties edit(BarcodeManager manager) {
		return new ScannerProperties();
	}

	public int store(BarcodeManager manager, boolean force) {
		return 0;
	}
}
