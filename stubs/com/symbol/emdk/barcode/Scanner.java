// Stand-in for com.symbol.emdk.barcode.Scanner (Zebra's EMDK for Android): a scanner, its trigger mode, its
// decoder settings and its listeners. BarcodeManager gives none here (no EMDK).
package com.symbol.emdk.barcode;

public class Scanner {
	public interface DataListener {
		void onData(ScanDataCollection data);
	}

	public interface StatusListener {
		void onStatus(StatusData status);
	}

	public enum TriggerType { HARD, SOFT_ONCE }

	public TriggerType triggerType = TriggerType.HARD;
	private ScannerConfig config = new ScannerConfig();

	public void enable() { }
	public void disable() { }
	public void read() { }
	public void cancelRead() { }
	public ScannerConfig getConfig() { return config; }
	public void setConfig(ScannerConfig config) { this.config = config; }
	public void addDataListener(DataListener l) { }
	public void removeDataListener(DataListener l) { }
	public void addStatusListener(StatusListener l) { }
	public void removeStatusListener(StatusListener l) { }
}
