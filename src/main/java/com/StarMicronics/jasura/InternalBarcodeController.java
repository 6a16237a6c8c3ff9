/*
 * Runs a background polling loop over the native reader calls in SmBcr and hands scans to callers.
 * open must succeed before start, because the loop reads from the opened device. Every 100 ms the
 * loop applies any pending mode request and reads one scan. It queues a copy of each scan, plays a
 * beep and notifies listeners on separate threads. Every 15th pass it refreshes the cached mode.
 * Other threads share state with the loop through volatile flags and the scanResults list, which
 * is locked on this.
 */
package com.StarMicronics.jasura;

import android.media.MediaPlayer;

import com.StarMicronics.jasura.BarcodeReader2.BarcodeMode;

import java.io.IOException;
import java.util.ArrayList;

import static com.StarMicronics.jasura.SmBcr.*;

/**
 * Controller for the barcode. Implements thread to poll barcode for events.
 * 
 */
class InternalBarcodeController extends Thread {
	/**
	 * Set only by the polling thread. Once true, pollResult, setRequestedMode and getMode throw.
	 */
	volatile boolean hasError = false;
	volatile boolean running = true; 
	/**
	 * A first-in, first-out queue of raw scans. It is appended to and removed from only while
	 * holding the lock on this.
	 */
	volatile ArrayList<byte[]> scanResults = new ArrayList<byte[]>();
	ArrayList<ScanListener> listeners = new ArrayList<ScanListener>();
	BarcodeMode currentMode;
	BarcodeMode requestedMode;
	/**
	 * Makes sure that scans queued before the first listener was added still produce one
	 * notification. The run loop clears it.
	 */
	boolean notifyPending;
	/**
	 * Volatile, and written after requestedMode, so the polling thread that sees true also sees
	 * the new mode.
	 */
	volatile boolean modeChangePending;
	
	/**
	 * Opens barcode reader
	 * 
	 * @param deviceName device name of the barcode reader
	 *            
	 * @exception JasuraException if a failure occurred during the open operation
	 */
	public void open(String deviceName) throws JasuraException{
		if (SM_BCR_Open(deviceName) < 0) throw new JasuraException("Falled to open barcode reader");
		// Device codes 0 to 5 map to the BarcodeMode constants in declaration order, so code 3
		// gives JABARCODE_MODE_CONTINUOUS.
		switch (SM_BCR_GetMode()) {
		case 0:
			currentMode = BarcodeMode.JABARCODE_MODE_OFF;
			break;
		case 1:
			currentMode = BarcodeMode.JABARCODE_MODE_SCAN_ONCE;
			break;
		case 2:
			currentMode = BarcodeMode.JABARCODE_MODE_AUTO;
			break;
		case 3:
			currentMode = BarcodeMode.JABARCODE_MODE_CONTINUOUS;
			break;
		case 4:
			currentMode = BarcodeMode.JABARCODE_MODE_MOBILE_PHONE;
			break;
		case 5:
			currentMode = BarcodeMode.JABARCODE_MODE_MOBILE_CONTINUOUS;
			break;
		default:
			// The device is closed before throwing so that an unknown mode code does not leave it
			// open.
			SM_BCR_Close();
			throw new JasuraException("Falled to get barcode reader settings");
		}
		
		
	}
	
	/**
	 * Releases the barcode reader.
	 * 
	 * @exception JasuraException if a failure occurred during the close operation
	 */
	public void close() throws JasuraException{
		// The reader is switched to mode 0 (off) before the port is closed.
		SM_BCR_SetMode(0);
		if (SM_BCR_Close() < 0) throw new JasuraException("Falled to close barcode reader");
	}
	
	/** 
	 * Sends a request to stop the polling thread. 
	 */
	public void requestStop() {
		running = false;
	}
	
	/**
	 * Adds a scan listener to this barcode controller. It will be notified when a scan succeeded
	 * or an error occurred.
	 * 
	 * @param listener the scan listener to be added.
	 */

	public void addListener(ScanListener listener) {
		listeners.add(listener);
		// Only the first listener arms the pending notification, since later listeners join while
		// notifications already flow.
		if (listeners.size()==1) {
			notifyPending = true;
		}
	}
	
	public byte[] pollResult() throws JasuraException {
		byte[] result = null;
		// This error check happens outside the lock. Once the thread has failed, even queued scans
		// can no longer be taken.
		if (hasError) throw new JasuraException("Barcode error");
		synchronized (this) {
			if (scanResults.size() > 0) {
				result = scanResults.get(0);
				scanResults.remove(0);
			}
		}
		// Null when the queue was empty.
		return result;
	}
	
	public void setRequestedMode(BarcodeMode mode) throws JasuraException {
		if (hasError) throw new JasuraException("Barcode error");
		requestedMode = mode;
		modeChangePending = true;
	}
	
	public BarcodeMode getMode() throws JasuraException {
		if (hasError) throw new JasuraException("Barcode error");
		// This is the cached value. It follows a request only after the loop applies it, and it is
		// re-read from the device roughly every 1.5 seconds.
		return currentMode;
	}


	@Override
	public void run() {
		int checkCount = 0;
		
		while (running) {
			if (notifyPending && scanResults.size() > 0) {
				
				notifyScanListeners();
				notifyPending = false;
			}
			
			if (modeChangePending) {
				// The flag is cleared before the mode is applied, so a request made during this
				// step stays pending for the next pass.
				modeChangePending = false;
				
				int mode;
				switch (requestedMode) {
				case JABARCODE_MODE_OFF:
					mode = 0;
					break;
				case JABARCODE_MODE_SCAN_ONCE:
					mode = 1;
					break;
				case JABARCODE_MODE_AUTO:
					mode = 2;
					break;
				case JABARCODE_MODE_CONTINUOUS:
					mode = 3;
					break;
				case JABARCODE_MODE_MOBILE_PHONE:
					mode = 4;
					break;
				case JABARCODE_MODE_MOBILE_CONTINUOUS:
					mode = 5;
					break;
				default:
					mode = 0;
				}
				
				SM_BCR_SetMode(mode);
				// The cache takes the requested mode without reading the device back. The periodic
				// status check re-reads it.
				currentMode = requestedMode;
			}
			
			byte[] buffer = new byte[1000];
			// Returns the byte count of a scan, 0 when nothing was read, or a negative value on
			// error. At most 1000 bytes fit.
			int length = SM_BCR_ReadBCR(buffer);
			
			if (length > 0) {
				// Copies only the first length bytes, so a 12-byte scan is queued as a 12-byte
				// array.
				byte[] result = new byte[length];
				
				for (int i=0; i < length; i++) {
					result[i] = buffer[i];
				}
				
				synchronized (this) {
					scanResults.add(result);
				}
		    	

	    	    // A beep is played for each scan. The player is released when playback completes,
	    	    // or at once if setup throws.
	    	    MediaPlayer mediaPlayer = new MediaPlayer();
	    	    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
	    	    	public void onCompletion(MediaPlayer mp) {
	    	    		mp.release();
	    	    	}
	    	    });
	    	    try {
					mediaPlayer.setDataSource("/system/bin/beep.wav");
					mediaPlayer.prepare();
		    	    mediaPlayer.start();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
					mediaPlayer.release();
				} catch (SecurityException e) {
					e.printStackTrace();
					mediaPlayer.release();
				} catch (IllegalStateException e) {
					e.printStackTrace();
					mediaPlayer.release();
				} catch (IOException e) {
					e.printStackTrace();
					mediaPlayer.release();
				}
	    	    
	    	    notifyScanListeners();
			} else if (length < 0) {
				// A read error marks the controller failed, tells the listeners, and ends the
				// thread for good.
				hasError = true;
				notifyErrorListeners();
				return;
			}
			
			checkCount++;
			// With the 100 ms sleep, 15 passes take at least 1.5 seconds. An unknown code sets
			// hasError, but the loop keeps running.
			if (checkCount >= 15) {
				// check status once per 1.5 seconds
				switch (SM_BCR_GetMode()) {
				case 0:
					currentMode = BarcodeMode.JABARCODE_MODE_OFF;
					break;
				case 1:
					currentMode = BarcodeMode.JABARCODE_MODE_SCAN_ONCE;
					break;
				case 2:
					currentMode = BarcodeMode.JABARCODE_MODE_AUTO;
					break;
				case 3:
					currentMode = BarcodeMode.JABARCODE_MODE_CONTINUOUS;
					break;
				case 4:
					currentMode = BarcodeMode.JABARCODE_MODE_MOBILE_PHONE;
					break;
				case 5:
					currentMode = BarcodeMode.JABARCODE_MODE_MOBILE_CONTINUOUS;
					break;
				default:
					hasError = true;
				}
				checkCount = 0;
			}
			
			try {
				// An interrupt from release cuts this sleep short so that the loop can re-check
				// running.
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}
	}
	
	/**
	 * Specifies the timeout used by the Scan_Once mode.
	 * 
	 * @param timeout timeout value
	 * @throws JasuraException if the timeout could not be set
	 */
	public void setScanOnceTimeout(int timeout) throws JasuraException {
		if (SM_BCR_SetScanOnceTimeout(timeout) < 0) {
			throw new JasuraException("Failed to set scan once timeout");
		}
	}
	
	private void notifyScanListeners() {
		for (int i=0; i < listeners.size(); i++) {
			// Each listener gets its own thread, so a slow listener does not stall the polling
			// loop.
			new ScanNotifier(listeners.get(i), false).start();
		}
	}
	
	private void notifyErrorListeners() {
		for (int i=0; i < listeners.size(); i++) {
			new ScanNotifier(listeners.get(i), true).start();
		}
	}
}
