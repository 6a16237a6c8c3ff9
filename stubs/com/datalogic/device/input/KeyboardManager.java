// Stand-in for com.datalogic.device.input.KeyboardManager (Datalogic's Android SDK): turns keys (the scan
// triggers) off and on; it keeps the set of disabled keys.
package com.datalogic.device.input;

import java.util.HashSet;
import java.util.Set;

public class KeyboardManager {
	private final Set<Integer> disabled = new HashSet<Integer>();

	public boolean disableKey(VScanEntry key, boolean disable) {
		return disable ? disabled.add(key.code) : disabled.remove(key.code);
	}
}
