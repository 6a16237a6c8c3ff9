// Stand-in for com.zebra.rfid.api3.RfidStatusEvents (Zebra RFID API3): a reader status event, here the hand
// trigger being pressed or released.
package com.zebra.rfid.api3;

/**
 * Every event built here is a handheld trigger event; the library also reports other status kinds.
 */
public class RfidStatusEvents {
	public static class HandheldTrigger {
		private final HANDHELD_TRIGGER_EVENT_TYPE event;

		HandheldTrigger(HANDHELD_TRIGGER_EVENT_TYPE event) { this.event = event; }

		public HANDHELD_TRIGGER_EVENT_TYPE getHandheldEvent() { return event; }
	}

	public static class EventData {
		private final STATUS_EVENT_TYPE type;
		public final HandheldTrigger HandheldTriggerEventData;

		EventData(STATUS_EVENT_TYPE type, HandheldTrigger trigger) {
			this.type = type;
			this.HandheldTriggerEventData = trigger;
		}

		public STATUS_EVENT_TYPE getStatusEventType() { return type; }
	}

	public final EventData StatusEventData;

	public RfidStatusEvents(HANDHELD_TRIGGER_EVENT_TYPE trigger) {
		StatusEventData = new EventData(STATUS_EVENT_TYPE.HANDHELD_TRIGGER_EVENT, new HandheldTrigger(trigger));
	}
}
