// Stand-in for com.datalogic.decode.BarcodeManager (Datalogic's Android SDK, served by no registry).
// The device has no Datalogic decode service, so creating the manager fails, as on other makers' devices,
// unless the system property datalogic.scans names a text file: then each press of the trigger reads the
// next line of the file as one label (its text, then optionally a tab and its BarcodeID name) and hands it
// to the read listeners.
package com.datalogic.decode;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BarcodeManager {
	private final BufferedReader labels;
	private final List<ReadListener> listeners = new ArrayList<ReadListener>();

	public BarcodeManager() {
		String path = System.getProperty("datalogic.scans");
		if (path == null)
			throw new IllegalStateException("Datalogic decode service not present");
		try {
			labels = new BufferedReader(new FileReader(path));
		} catch (IOException e) {
			throw new IllegalStateException("Datalogic decode service not present: " + e.getMessage());
		}
	}

	public void addReadListener(ReadListener listener) { listeners.add(listener); }
	public void removeReadListener(ReadListener listener) { listeners.remove(listener); }

	public void release() {
		try {
			labels.close();
		} catch (IOException e) {
		}
	}

	public void pressTrigger() {
		String line;
		try {
			line = labels.readLine();
		} catch (IOException e) {
			return;
		}
		if (line == null)
			return;
		int tab = line.indexOf('\t');
		DecodeResult result = tab < 0 ? new DecodeResult(line, BarcodeID.NOT_DEFINED)
				: new DecodeResult(line.substring(0, tab), BarcodeID.valueOf(line.substring(tab + 1)));
		for (ReadListener listener : new ArrayList<ReadListener>(listeners))
			listener.onRead(result);
	}

	public void releaseTrigger() { }
	public void enableSymbology(Symbology symbology, boolean enable) { }
	public boolean isSymbologyEnabled(Symbology symbology) { return false; }
}
