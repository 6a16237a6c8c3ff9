// Stand-in for the device.sdk scanner API of some Android barcode terminals (a vendor library no registry serves).
// No scan engine is present here: the module type is 0 ("no module"), so BarcodeScanner2.connect reports it.
package device.sdk;

import device.common.DecodeResult;

public class ScanManager {
	private int resultType;
	private int triggerMode;
	private int triggerEnable;

	public int aDecodeAPIInit() { return 0; }
	public int aDecodeAPIDeinit() { return 0; }
	public int aDecodeGetModuleType() { return 0; }
	public int aDecodeGetResultType() { return resultType; }
	public int aDecodeSetResultType(int type) { resultType = type; return 0; }
	public int aDecodeGetTriggerMode() { return triggerMode; }
	public int aDecodeSetTriggerMode(int mode) { triggerMode = mode; return 0; }
	public int aDecodeGetTriggerEnable() { return triggerEnable; }
	public int aDecodeSetTriggerEnable(int enable) { triggerEnable = enable; return 0; }
	public int aDecodeSymGetEnable(int symbology) { return 0; }
	public int aDecodeSymSetEnable(int symbology, int enable) { return -1; }
	public int aDecodeSetTriggerOn(int on) { return -1; }
	// With no engine there is no decoded label: the result stays empty (symType 0).
	public int aDecodeGetResult(DecodeResult result) { return -1; }
}
