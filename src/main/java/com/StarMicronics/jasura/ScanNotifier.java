package com.StarMicronics.jasura;

/**
 * Sends event to scan listener from separate thread.
 * 
 */
class ScanNotifier extends Thread {
	ScanListener listener;
	boolean isError;
	
	ScanNotifier(ScanListener listener, boolean isError) {
		this.listener = listener;
		this.isError = isError;
	}

	/** Calls listener scan or error event. */
	@Override
	public void run() {
		if (isError) {
			// The listener runs on this notifier thread, not on the polling thread or the UI
			// thread.
			listener.onError();
		} else {
			listener.onScan();
		}
	}
}
