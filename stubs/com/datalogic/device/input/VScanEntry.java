// Stand-in for com.datalogic.device.input.VScanEntry (Datalogic's Android SDK): a key, by its scan code.
package com.datalogic.device.input;

public class VScanEntry {
	public final int code;

	public VScanEntry(int code) {
		this.code = code;
	}
}
