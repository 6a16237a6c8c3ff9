// Stand-in for com.zebra.rfid.api3.RFIDReader (Zebra RFID API3, served by no registry): a reader with its event
// switches, configuration, actions and capabilities. Readers lists none here, so none is ever connected.
package com.zebra.rfid.api3;

import java.util.ArrayList;
import java.util.List;

public class RFIDReader {
	public class EventSwitches {
		final List<RfidEventsListener> listeners = new ArrayList<RfidEventsListener>();
		boolean tagRead, handheld;

		public void addEventsListener(RfidEventsListener listener) { listeners.add(listener); }
		public void setTagReadEvent(boolean on) { tagRead = on; }
		public void setHandheldEvent(boolean on) { handheld = on; }
	}

	public class ReaderConfig {
		public final Antennas Antennas = new Antennas();
		private DYNAMIC_POWER_OPTIMIZATION dpo = DYNAMIC_POWER_OPTIMIZATION.DISABLE;
		private boolean uniqueTagReport;

		public DYNAMIC_POWER_OPTIMIZATION getDPOState() { return dpo; }
		public void setDPOState(DYNAMIC_POWER_OPTIMIZATION state) { dpo = state; }
		public UNIQUE_TAG_REPORT_SETTING getUniqueTagReport() {
			return uniqueTagReport ? UNIQUE_TAG_REPORT_SETTING.ENABLE : UNIQUE_TAG_REPORT_SETTING.DISABLE;
		}
		public void setUniqueTagReport(boolean on) { uniqueTagReport = on; }
		public void saveConfig() { }
	}

	public class Inventory {
		public void perform() throws OperationFailureException { throw notConnected(); }
		public void stop() { }
	}

	public class ReaderActions {
		public final PreFilters PreFilters = new PreFilters();
		public final Inventory Inventory = new Inventory();
		public final TagAccess TagAccess = new TagAccess();

		public void purgeTags() { }
		public TagData[] getReadTags(int max) { return null; }
	}

	public class Capabilities {
		public class HopTable {
			public int[] getFrequencyHopValues() { return new int[0]; }
		}

		public class HopInfo {
			public int Length() { return 0; }
			public HopTable getFrepuencyHopTablesInfo(int index) { return new HopTable(); }
		}

		public final HopInfo FrequencyHopInfo = new HopInfo();

		public int[] getTransmitPowerLevelValues() { return new int[0]; }
		public boolean isHoppingEnabled() { return false; }
	}

	public final EventSwitches Events = new EventSwitches();
	public final ReaderConfig Config = new ReaderConfig();
	public final ReaderActions Actions = new ReaderActions();
	public final Capabilities ReaderCapabilities = new Capabilities();
	private int port;

	static OperationFailureException notConnected() {
		return new OperationFailureException("Reader not connected", "");
	}

	public void setPort(int port) { this.port = port; }
	public boolean isConnected() { return false; }
	public void connect() throws OperationFailureException { throw notConnected(); }
	public void reconnect() throws OperationFailureException { throw notConnected(); }
	public void disconnect() { }
}
