// Stand-in for com.zebra.rfid.api3.PreFilters (Zebra RFID API3): the tag pre-filters of an inventory.
package com.zebra.rfid.api3;

import java.util.ArrayList;
import java.util.List;

/**
 * Filters are only kept in a list. The inventory in this stub never consults them, so a pre-filter
 * never narrows which tags are read.
 */
public class PreFilters {
	public class StateAware {
		STATE_AWARE_ACTION action;
		TARGET target;

		public void setStateAwareAction(STATE_AWARE_ACTION action) { this.action = action; }
		public void setTarget(TARGET target) { this.target = target; }
	}

	public class PreFilter {
		public final StateAware StateAwareAction = new StateAware();
		FILTER_ACTION filterAction;
		MEMORY_BANK memoryBank;
		int bitOffset, bitCount;
		byte[] pattern;

		public void setFilterAction(FILTER_ACTION action) { filterAction = action; }
		public void setMemoryBank(MEMORY_BANK bank) { memoryBank = bank; }
		public void setBitOffset(int offset) { bitOffset = offset; }
		public void setTagPatternBitCount(int count) { bitCount = count; }
		public void setTagPattern(byte[] pattern) { this.pattern = pattern; }
	}

	private final List<PreFilter> filters = new ArrayList<PreFilter>();

	public void deleteAll() { filters.clear(); }
	public void add(PreFilter filter) { filters.add(filter); }
}
