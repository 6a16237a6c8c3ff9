// Stand-in for com.honeywell.decodemanager.DecodeManager (Honeywell's older scanner SDK, no registry serves it).
// There is no Honeywell decode service here, so creating the manager fails; the caller then tries its fallback.
package com.honeywell.decodemanager;

import android.content.Context;
import android.os.Handler;

import com.honeywell.decodemanager.barcode.SymbologyConfig;

public class DecodeManager {
	public DecodeManager(Context context, Handler handler) {
		throw new IllegalStateException("Honeywell decode service not present");
	}

	public void release() { }
	public void doDecode(int timeout) { }
	public void cancelDecode() { }
	public int disableSymbology(int symbology) { return -1; }
	public int enableSymbology(int symbology) { return -1; }
	public int setSymbologyConfigs(SymbologyConfigs configs) { return -1; }
	public int getSymbologyConfig(SymbologyConfig config, boolean current) { return -1; }
}
