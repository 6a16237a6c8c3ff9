/*
 * Gives callers access to the internal barcode reader through an InternalBarcodeController polling
 * thread. claim opens the device and starts that thread, and release stops it, waits for it to
 * end, then closes the device. Scans come back either by polling readBarcode, which takes the
 * oldest queued result, or through listeners that the thread notifies. Mode and timeout changes
 * are passed on to the controller once the reader is claimed.
 */
package com.StarMicronics.jasura;

/**
 * Class to access the internal barcode reader.
 */
public class BarcodeReader2 {
	InternalBarcodeController controller = new InternalBarcodeController();
	private boolean claimed = false;
	
	public void claim() throws JasuraException {
		claim("/dev/ttyACM0");
	}
	
	public void claim(String devName) throws JasuraException {
		if (claimed) throw new JasuraException("Already claimed");
		// A new controller is made on each claim because a Java Thread can be started only once,
		// and the previous one has already ended in release.
		controller = new InternalBarcodeController();
		controller.open(devName);
		controller.start();
		claimed = true;
	}
	
	public void release() throws JasuraException{
		if (!claimed) throw new JasuraException("not claimed");
		controller.requestStop();
		controller.interrupt();
		try {
			// Joins in 2-second slices until the thread is TERMINATED. The interrupt wakes its 100
			// ms sleep so that it sees running == false sooner.
			while (controller.getState() != Thread.State.TERMINATED) {
				controller.join(2000);
			}
		} catch (InterruptedException e) {
			// ignore
		}
		// Closing comes after the thread has ended, so the polling loop no longer reads from the
		// reader once it is closed.
		controller.close();
		claimed = false;
	}
	
	public String readBarcode() throws JasuraException{
		byte[] nativeBuffer = controller.pollResult();
		if (nativeBuffer == null) return null;
		// The bytes are decoded with the platform default charset. Null means no scan is queued.
		return new String(nativeBuffer);
	}
	
	public void setListener(ScanListener listener) throws JasuraException {
		if (!claimed) throw new JasuraException("barcode is not claimed");
		if (listener != null) controller.addListener(listener);
	}
	
	public BarcodeMode getMode() throws JasuraException {
		if (!claimed) throw new JasuraException("barcode is not claimed");
		return controller.getMode();
	}
	
	/**
	 * Specifies the timeout used by the Scan_Once mode.
	 * 
	 * @param timoutMsec value in [0..300000]
	 * @throws JasuraException if not claimed, the value is out of range or setting it failed
	 */
	public void setScanOnceTimeout(int timoutMsec) throws JasuraException {
		if (!claimed) throw new JasuraException("barcode is not claimed");
		// The bounds are inclusive: 0 and 300000 are accepted, and -1 or 300001 are rejected.
		if (timoutMsec < 0 || timoutMsec > 300000) throw new JasuraException("Invalid timout");

		controller.setScanOnceTimeout(timoutMsec);
	}
	
	public void setMode(BarcodeMode mode) throws JasuraException {
		if (!claimed) throw new JasuraException("barcode is not claimed");
		
		controller.setRequestedMode(mode);
	}
	
	public enum BarcodeMode {
		JABARCODE_MODE_OFF,
		JABARCODE_MODE_SCAN_ONCE,
		JABARCODE_MODE_AUTO,
		JABARCODE_MODE_CONTINUOUS,
		JABARCODE_MODE_MOBILE_PHONE,
		JABARCODE_MODE_MOBILE_CONTINUOUS
	}
}
