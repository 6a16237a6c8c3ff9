// Stand-in for com.datalogic.softspot.SoftSpot (Datalogic's on-screen scan button): not present on this device.
package com.datalogic.softspot;

import android.content.Context;

public class SoftSpot {
	public SoftSpot(Context context) {
		throw new IllegalStateException("SoftSpot not present");
	}

	public boolean isEnabled() { return false; }
	public void setEnabled(boolean enabled) { }
}
