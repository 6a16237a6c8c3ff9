// Stand-in for com.zebra.rfid.api3.RFIDReader (Zebra RFID API3, served by no registry): a reader with its event
// switches, configuration, actions and capabilities. Readers lists one only when a run names it; its field holds
// the tags of a text file, one a line: the tag id, then optionally a tab and its peak RSSI and a tab and the
// antenna. An inventory reads them all, and while it runs the reader tells the listeners, on a thread of its own,
// whenever read tags wait in it.
package com.zebra.rfid.api3;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * The connection is only a flag: connect succeeds just when a tags file path was given.
 * Configuration and capability calls store values or report fixed empty ones, without any device.
 */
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
		/**
		 * Does nothing here, so settings are not persisted.
		 */
		public void saveConfig() { }
	}

	public class Inventory {
		public void perform() throws OperationFailureException {
			if (!connected)
				throw notConnected();
			try {
				// Each call appends every non-blank line again and ignores the unique-tag setting,
				// so repeated inventories without purgeTags duplicate tags.
				for (String line : Files.readAllLines(Paths.get(tagsPath), StandardCharsets.UTF_8)) {
					String[] f = line.split("\t");
					if (!f[0].equals(""))
						synchronized (seen) {
							seen.add(new TagData(f[0], f.length > 1 ? Short.parseShort(f[1]) : 0, f.length > 2 ? Short.parseShort(f[2]) : 1,
									ACCESS_OPERATION_STATUS.ACCESS_SUCCESS, null));
						}
				}
			} catch (IOException e) {
				throw new OperationFailureException("Reading tags failed", e.getMessage());
			}
			running = true;
			// Checks every 100 ms and notifies listeners while tags wait. It keeps going until
			// stop or disconnect clears its flag.
			new Thread(new Runnable() {
				public void run() {
					while (running && connected) {
						boolean pending;
						synchronized (seen) {
							pending = !seen.isEmpty();
						}
						if (pending && Events.tagRead)
							for (RfidEventsListener listener : Events.listeners)
								listener.eventReadNotify(new RfidReadEvents());
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							return;
						}
					}
				}
			}).start();
		}
		public void stop() { running = false; }
	}

	public class ReaderActions {
		public final PreFilters PreFilters = new PreFilters();
		public final Inventory Inventory = new Inventory();
		public final TagAccess TagAccess = new TagAccess();

		public void purgeTags() {
			synchronized (seen) {
				seen.clear();
			}
		}
		public TagData[] getReadTags(int max) {
			synchronized (seen) {
				if (seen.isEmpty())
					return null;
				List<TagData> some = seen.subList(0, Math.min(max, seen.size()));
				TagData[] tags = some.toArray(new TagData[0]);
				some.clear();
				return tags;
			}
		}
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

		/**
		 * Reports no power levels, and the hop info above reports no hop tables.
		 */
		public int[] getTransmitPowerLevelValues() { return new int[0]; }
		public boolean isHoppingEnabled() { return false; }
	}

	public final EventSwitches Events = new EventSwitches();
	public final ReaderConfig Config = new ReaderConfig();
	public final ReaderActions Actions = new ReaderActions();
	public final Capabilities ReaderCapabilities = new Capabilities();
	private int port;
	private final String tagsPath;
	private final List<TagData> seen = new ArrayList<TagData>();
	private volatile boolean connected = false;
	private volatile boolean running = false;

	RFIDReader(String tagsPath) {
		this.tagsPath = tagsPath;
	}

	static OperationFailureException notConnected() {
		return new OperationFailureException("Reader not connected", "");
	}

	public void setPort(int port) { this.port = port; }
	public boolean isConnected() { return connected; }
	public void connect() throws OperationFailureException {
		if (tagsPath == null)
			throw notConnected();
		connected = true;
	}
	public void reconnect() throws OperationFailureException { connect(); }
	public void disconnect() { connected = false; running = false; }
}
