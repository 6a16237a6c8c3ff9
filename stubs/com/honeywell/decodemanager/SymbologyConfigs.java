// Stand-in for com.honeywell.decodemanager.SymbologyConfigs (Honeywell's older scanner SDK): a list of settings
// to send in one call.
package com.honeywell.decodemanager;

import java.util.ArrayList;
import java.util.List;

public class SymbologyConfigs {
	private final List<Object> configs = new ArrayList<Object>();

	public void addSymbologyConfig(Object config) {
		if (!configs.contains(config))
			configs.add(config);
	}
}
