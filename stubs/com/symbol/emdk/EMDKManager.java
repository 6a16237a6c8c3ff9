// Stand-in for com.symbol.emdk.EMDKManager (Zebra's EMDK for Android, served by no registry).
// This device has no EMDK service, so getting the manager fails and the listener is never called.
package com.symbol.emdk;

import android.content.Context;

public class EMDKManager {
	public interface EMDKListener {
		void onOpened(EMDKManager manager);
		void onClosed();
	}

	public enum FEATURE_TYPE { BARCODE }

	private EMDKManager() {
	}

	public static EMDKResults getEMDKManager(Context context, EMDKListener listener) {
		return new EMDKResults(EMDKResults.STATUS_CODE.FAILURE);
	}

	public Object getInstance(FEATURE_TYPE type) {
		return null;
	}

	public void release() {
	}
}
