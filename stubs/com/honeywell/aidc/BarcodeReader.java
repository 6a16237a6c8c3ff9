// Stand-in for com.honeywell.aidc.BarcodeReader (Honeywell's scanner SDK). AidcManager never creates one here
// (no scanner), so every call that needs the scanner reports it unavailable.
package com.honeywell.aidc;

import java.util.ArrayList;
import java.util.List;

public class BarcodeReader {
	public interface BarcodeListener {
		void onBarcodeEvent(BarcodeReadEvent event);
		void onFailureEvent(BarcodeFailureEvent event);
	}

	public interface TriggerListener {
		void onTriggerEvent(TriggerStateChangeEvent event);
	}

	BarcodeReader() {
	}

	/**
	 * Always throws here, unlike Honeywell's reader, where claim succeeds whenever the scanner is
	 * free.
	 */
	public void claim() throws ScannerUnavailableException {
		throw new ScannerUnavailableException("Scanner unavailable");
	}

	public void release() { }
	public void close() { }
	public void addBarcodeListener(BarcodeListener listener) { }
	public void removeBarcodeListener(BarcodeListener listener) { }
	public void addTriggerListener(TriggerListener listener) { }
	public List<String> getProfileNames() { return new ArrayList<String>(); }
	public boolean loadProfile(String name) { return false; }

	/**
	 * Every property name is rejected in this stub, whereas Honeywell's reader throws only for
	 * properties it does not support.
	 */
	public void setProperty(String name, String value) throws UnsupportedPropertyException {
		throw new UnsupportedPropertyException(name);
	}

	public void setProperty(String name, boolean value) throws UnsupportedPropertyException {
		throw new UnsupportedPropertyException(name);
	}

	public boolean getBooleanProperty(String name) throws UnsupportedPropertyException {
		throw new UnsupportedPropertyException(name);
	}

	public void aim(boolean on) throws ScannerNotClaimedException, ScannerUnavailableException {
		throw new ScannerUnavailableException("Scanner unavailable");
	}

	public void light(boolean on) throws ScannerNotClaimedException, ScannerUnavailableException {
		throw new ScannerUnavailableException("Scanner unavailable");
	}

	public void decode(boolean on) throws ScannerNotClaimedException, ScannerUnavailableException {
		throw new ScannerUnavailableException("Scanner unavailable");
	}
}
