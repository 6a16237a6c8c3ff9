// Stand-in for com.datalogic.decode.BarcodeManager (Datalogic's Android SDK, served by no registry).
// This device has no Datalogic decode service, so creating the manager fails, as on other makers' devices.
package com.datalogic.decode;

public class BarcodeManager {
	public BarcodeManager() {
		throw new IllegalStateException("Datalogic decode service not present");
	}

	public void addReadListener(ReadListener listener) { }
	public void removeReadListener(ReadListener listener) { }
	public void release() { }
	public void pressTrigger() { }
	public void releaseTrigger() { }
	public void enableSymbology(Symbology symbology, boolean enable) { }
	public boolean isSymbologyEnabled(Symbology symbology) { return false; }
}
