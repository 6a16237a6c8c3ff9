// Stand-in for com.honeywell.aidc.TriggerStateChangeEvent (Honeywell's scanner SDK): the trigger went down (true)
// or up (false).
package com.honeywell.aidc;

public class TriggerStateChangeEvent {
	private final boolean state;

	public TriggerStateChangeEvent(boolean state) {
		this.state = state;
	}

	public boolean getState() { return state; }
}
