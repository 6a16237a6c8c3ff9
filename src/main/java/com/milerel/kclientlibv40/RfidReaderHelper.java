/*
 * Connects a client to one Zebra RFID reader through the api3 library. It covers continuous or
 * one-shot inventory, tag memory reads and writes, password changes, lock, kill and antenna
 * settings. Each operation returns an empty string on success or a readable error text. Most first
 * check the API level, reject calls while an inventory runs, require a non-null reader and
 * reconnect a dropped link. The class is also the reader's event listener: outside continuous
 * inventory a read event only sets readDone, which one-shot operations poll for up to 3 s, while
 * during inventory each tag is posted to the loaded form's script actions. A filtered inventory
 * saves antenna 1's singulation settings, and the DPO state is captured at connect, so both can be
 * restored later.
 */
package com.milerel.kclientlibv40;

import android.content.Context;
import android.os.Build;

import com.zebra.rfid.api3.ACCESS_OPERATION_STATUS;
import com.zebra.rfid.api3.Antennas;
import com.zebra.rfid.api3.DYNAMIC_POWER_OPTIMIZATION;
import com.zebra.rfid.api3.ENUM_TRANSPORT;
import com.zebra.rfid.api3.FILTER_ACTION;
import com.zebra.rfid.api3.HANDHELD_TRIGGER_EVENT_TYPE;
import com.zebra.rfid.api3.INVENTORY_STATE;
import com.zebra.rfid.api3.InvalidUsageException;
import com.zebra.rfid.api3.LOCK_DATA_FIELD;
import com.zebra.rfid.api3.LOCK_PRIVILEGE;
import com.zebra.rfid.api3.MEMORY_BANK;
import com.zebra.rfid.api3.OperationFailureException;
import com.zebra.rfid.api3.PreFilters;
import com.zebra.rfid.api3.RFIDReader;
import com.zebra.rfid.api3.ReaderDevice;
import com.zebra.rfid.api3.Readers;
import com.zebra.rfid.api3.RfidEventsListener;
import com.zebra.rfid.api3.RfidReadEvents;
import com.zebra.rfid.api3.RfidStatusEvents;
import com.zebra.rfid.api3.SESSION;
import com.zebra.rfid.api3.SL_FLAG;
import com.zebra.rfid.api3.STATE_AWARE_ACTION;
import com.zebra.rfid.api3.STATUS_EVENT_TYPE;
import com.zebra.rfid.api3.TARGET;
import com.zebra.rfid.api3.TagAccess;
import com.zebra.rfid.api3.TagData;
import com.zebra.rfid.api3.UNIQUE_TAG_REPORT_SETTING;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Holds at most one connection, since connect always disconnects first. readDone is an
 * AtomicBoolean because it is set from the event callbacks below and polled by the blocking
 * operations' sleep loops.
 */
public class RfidReaderHelper implements RfidEventsListener {

	/**
	 * Transport handle the device list came from; kept so disconnect can Dispose it.
	 */
	Readers readers = null;
	/**
	 * The connected reader; null means not connected, and every public operation checks this
	 * before touching it.
	 */
	RFIDReader reader = null;
	/**
	 * True only between a successful startInventory and a stop or disconnect. It switches
	 * eventReadNotify between posting tags to the form and only signalling readDone, and one-shot
	 * operations refuse to run while it is set.
	 */
	boolean inventoryRunning = false;
	/**
	 * Field names used by eventReadNotify when posting tags; set by startInventory. An empty RSSI
	 * or antenna label drops that field from each posted record.
	 */
	String tagLabel = "";
	String rssiLabel = "";
	String antennaLabel = "";
	/**
	 * Cleared right before a one-shot read or inventory starts and set by eventReadNotify when a
	 * read event arrives outside continuous inventory.
	 */
	AtomicBoolean readDone = new AtomicBoolean(false);
	boolean ready = false;
	ArrayList<IntHolder> readList = null;
	ArrayList<IntHolder> writeList = null;
	/**
	 * Copy of antenna 1's singulation settings taken before a filtered inventory rewrites them.
	 * Non-null means every antenna still has to be set back from it.
	 */
	Antennas.SingulationControl savedSingulation = null;
	/**
	 * DPO state read once right after connect; stopInventory switches the reader back to it
	 * whenever the current state differs.
	 */
	DYNAMIC_POWER_OPTIMIZATION savedDpoState;

	/**
	 * Takes the two message parts of the library's exceptions: status description, or info for
	 * usage errors, plus the vendor message. Both are joined by CRLF, either one is used alone
	 * when the other is null, and the generic exception text is used when both are null.
	 */
	String errorMessage(Exception e) {
		if (e instanceof OperationFailureException) {
			String m1 = ((OperationFailureException) e).getStatusDescription();
			String m2 = ((OperationFailureException) e).getVendorMessage();
			if (m1 == null) {
				if (m2 == null)
					return CUtil.exceptionText(e);
				return m2;
			}
			if (m2 == null)
				return m1;
			return m1 + "\r\n" + m2;
		}
		if (e instanceof InvalidUsageException) {
			String m1 = ((InvalidUsageException) e).getInfo();
			String m2 = ((InvalidUsageException) e).getVendorMessage();
			if (m1 == null) {
				if (m2 == null)
					return CUtil.exceptionText(e);
				return m2;
			}
			if (m2 == null)
				return m1;
			return m1 + "\r\n" + m2;
		}
		return CUtil.exceptionText(e);
	}
	
	/**
	 * Returns "" on success. readerIP is compared with each device address after removing ':' and
	 * '-' and ignoring case, so "AA:BB" matches "aa-bb". An empty readerIP takes the first listed
	 * device. A port of 0 leaves the reader's port unchanged.
	 */
	String connect(Context context, String readerIP, int port) {
		// Every entry point starts with this check and returns the text instead of calling into
		// the reader library below API level 19.
		if (Build.VERSION.SDK_INT < 19)
			return "Motorola RFID SDK only support Android API level 19 or higher!";
		// Releases any earlier reader and transport so this call starts from a clean state.
		disconnect();
		try {
			// With no address, the serial service transport is tried first. Bluetooth is used when
			// that transport lists no device or throws. A given address always goes through
			// Bluetooth.
			if( readerIP.equals("")) {
				try {
					readers = new Readers(context, ENUM_TRANSPORT.SERVICE_SERIAL);
					ArrayList<ReaderDevice> availableRFIDReaderList = readers.GetAvailableRFIDReaderList();
					if((availableRFIDReaderList != null ? availableRFIDReaderList.size() : 0 ) == 0) {
						readers.Dispose();
						readers = new Readers(context, ENUM_TRANSPORT.BLUETOOTH);
					}
				} catch (Exception e) {
					// The failed serial handle is disposed best-effort, so an error there does not
					// stop the Bluetooth attempt.
					if( readers != null )
						try {
							readers.Dispose();
						} catch (Exception e2) { }
					readers = new Readers(context, ENUM_TRANSPORT.BLUETOOTH);
				}
			} else {
				readers = new Readers(context, ENUM_TRANSPORT.BLUETOOTH);
			}
			ArrayList<ReaderDevice> availableRFIDReaderList = readers.GetAvailableRFIDReaderList();
			int deviceCount;

			// A null device list counts as zero devices.
			deviceCount = availableRFIDReaderList != null ? availableRFIDReaderList.size() : 0;
			if (deviceCount == 0) {
				readers.Dispose();
				readers = null;
				return "No device found!";
			}
			String s = readerIP.replace(":", "").replace("-", "");
			ReaderDevice reader2 = null;
			for(ReaderDevice rd: availableRFIDReaderList) {
				String s2 = rd.getAddress().replace(":", "").replace("-", "");
				// An empty search string matches the first device, which gives the empty-address
				// behaviour.
				if( s.equals("") || s.equalsIgnoreCase(s2)) {
					reader2 = rd;
					break;
				}
			}
			if (reader2 == null) {
				readers.Dispose();
				readers = null;
				if( s.equals("") )
					return "No rfid device found!";
				else 
					return "Specified rfid device not found!";
			}
			reader = reader2.getRFIDReader();
			if (port != 0)
				reader.setPort(port);
			// connect is called only when the reader object is not already connected.
			if (!reader.isConnected())
				reader.connect();
			// Registers this object as listener and enables tag-read and handheld-trigger events,
			// which drive eventReadNotify and eventStatusNotify.
			reader.Events.addEventsListener(this);
			reader.Events.setTagReadEvent(true);
			reader.Events.setHandheldEvent(true);
			// Baseline DPO state for this connection; later operations may disable DPO and rely on
			// stopInventory to put this value back.
			savedDpoState = reader.Config.getDPOState();
		} catch (Exception e) {
			// Any failure tears down the partial connection, so reader and readers are null again
			// before the message is returned.
			disconnect();
			return errorMessage(e);
		}
		inventoryRunning = false;
		ready = false;
		return "";
	}
	
	/**
	 * A running inventory is stopped first, which also restores saved singulation and DPO. If a
	 * step throws, the exception text is returned and the two flags keep their old values.
	 */
	String disconnect() {
		if (Build.VERSION.SDK_INT < 19)
			return "Motorola RFID SDK only support Android API level 19 or higher!";
		try {
			if( reader != null) {
				if (inventoryRunning)
					stopInventory();
				if (reader.isConnected())
					reader.disconnect();
				reader = null;
			}
			if( readers != null) {
				readers.Dispose();
				readers = null;
			}
		} catch (Exception e) {
			return CUtil.exceptionText(e);
		}
		inventoryRunning = false;
		ready = false;
		return "";
	}
	
	/**
	 * Starts a continuous inventory and returns at once; tags then reach the form through
	 * eventReadNotify. serialRead decides whether the reader's unique tag report setting is on or
	 * off. dataOffset and dataSize are bit counts into the EPC, used only when useBitFilter is
	 * set.
	 */
	String startInventory(String dataLabel, boolean useBitFilter, String dataFilter, int dataOffset, int dataSize, boolean serialRead, String rssiLabel, String antennaLabel) {
		if (Build.VERSION.SDK_INT < 19)
			return "Motorola RFID SDK only support Android API level 19 or higher!";
		if( reader == null )
			return "Not connected to a reader!";
		if (!reader.isConnected())
			try {
				reader.reconnect();
			} catch (Exception e) {
				return "Not connected to a reader!";
			}
		// Stops any earlier run and restores settings a filtered run changed. Its return value is
		// ignored, so the start goes ahead either way.
		stopInventory();
		try {
			// Empties the reader's tag buffer so only this run's tags are fetched later.
			reader.Actions.purgeTags();
		} catch (Exception e) { return errorMessage(e); }
		tagLabel = dataLabel;
		this.rssiLabel = rssiLabel;
		this.antennaLabel = antennaLabel;
		try {
			if( serialRead ) {
				if (reader.Config.getUniqueTagReport() == UNIQUE_TAG_REPORT_SETTING.DISABLE)
					reader.Config.setUniqueTagReport(true);
			} else {
				if (reader.Config.getUniqueTagReport() == UNIQUE_TAG_REPORT_SETTING.ENABLE)
					reader.Config.setUniqueTagReport(false);
			}
			// Removes prefilters from earlier runs; afterwards only the one added below, if any,
			// applies.
			reader.Actions.PreFilters.deleteAll();
			if( useBitFilter ) {
				// DPO is disabled for a filtered run and is switched back by stopInventory.
				if( reader.Config.getDPOState() == DYNAMIC_POWER_OPTIMIZATION.ENABLE)
					reader.Config.setDPOState(DYNAMIC_POWER_OPTIMIZATION.DISABLE);
				byte []b = CUtil.hexToBytes(dataFilter);
				// Caps the pattern length at 8 bits per byte of the decoded filter; for example a
				// 2-byte pattern with dataSize 32 is cut to 16 bits.
				if( dataSize > b.length * 8)
					dataSize = b.length * 8;
				PreFilters.PreFilter preFilter = reader.Actions.PreFilters.new PreFilter();
				// Antenna 1's control serves as the template. Its fields are copied into
				// savedSingulation before the change, and the modified control is then written to
				// every antenna, numbered from 1.
				Antennas.SingulationControl s = reader.Config.Antennas.getSingulationControl(1);
				savedSingulation = reader.Config.Antennas.new SingulationControl();
				savedSingulation.setSession(s.getSession());
				savedSingulation.setTagPopulation(s.getTagPopulation());
				savedSingulation.setTagTransitTime(s.getTagTransitTime());
				savedSingulation.Action.setInventoryState(s.Action.getInventoryState());
				savedSingulation.Action.setPerformStateAwareSingulationAction(s.Action.isPerformStateAwareSingulationActionSet());
				savedSingulation.Action.setSLFlag(s.Action.getSLFlag());
				// Singulates only tags whose inventoried flag is B with SL deasserted. The
				// prefilter below sets matching tags to B, so the inventory is limited to them.
				s.Action.setInventoryState(INVENTORY_STATE.INVENTORY_STATE_B);
				s.Action.setSLFlag(SL_FLAG.SL_FLAG_DEASSERTED);
				s.Action.setPerformStateAwareSingulationAction(true);
				for(int i=1;i<=reader.Config.Antennas.getLength();i++)
					reader.Config.Antennas.setSingulationControl(i, s);
				preFilter.setFilterAction(FILTER_ACTION.FILTER_ACTION_STATE_AWARE);
				preFilter.StateAwareAction.setStateAwareAction(STATE_AWARE_ACTION.STATE_AWARE_ACTION_INV_B);
				// The filter acts on the inventoried flag of the session antenna 1 uses; a session
				// outside S0 to S3 falls back to S1.
				if( s.getSession()==SESSION.SESSION_S0)
					preFilter.StateAwareAction.setTarget(TARGET.TARGET_INVENTORIED_STATE_S0);
				else if( s.getSession()==SESSION.SESSION_S1)
					preFilter.StateAwareAction.setTarget(TARGET.TARGET_INVENTORIED_STATE_S1);
				else if( s.getSession()==SESSION.SESSION_S2)
					preFilter.StateAwareAction.setTarget(TARGET.TARGET_INVENTORIED_STATE_S2);
				else if( s.getSession()==SESSION.SESSION_S3)
					preFilter.StateAwareAction.setTarget(TARGET.TARGET_INVENTORIED_STATE_S3);
				else
					preFilter.StateAwareAction.setTarget(TARGET.TARGET_INVENTORIED_STATE_S1);
				preFilter.setMemoryBank(MEMORY_BANK.MEMORY_BANK_EPC);
				// Adding 32 skips the 16-bit CRC and 16-bit PC words at the start of the EPC bank,
				// so dataOffset counts from the EPC itself; dataOffset 8 starts the match at bank
				// bit 40.
				preFilter.setBitOffset(dataOffset + 32);
				preFilter.setTagPatternBitCount(dataSize);
				preFilter.setTagPattern(b);
				reader.Actions.PreFilters.add(preFilter);
			} else {
				// An unfiltered run resets singulation to state A, all SL and no state-aware
				// action on every antenna, and saves nothing to restore.
				Antennas.SingulationControl s = reader.Config.Antennas.getSingulationControl(1);
				s.Action.setInventoryState(INVENTORY_STATE.INVENTORY_STATE_A);
				s.Action.setSLFlag(SL_FLAG.SL_ALL);
				s.Action.setPerformStateAwareSingulationAction(false);
				for(int i=1;i<=reader.Config.Antennas.getLength();i++)
					reader.Config.Antennas.setSingulationControl(i, s);
			}
			reader.Actions.Inventory.perform();
		} catch (Exception e) { return errorMessage(e); }
		// Set only after perform succeeds, so a failed start leaves the one-shot operations
		// usable.
		inventoryRunning = true;
		return "";
	}
	
	/**
	 * Also called before every start even when nothing runs. In that case it restores leftover
	 * filtered settings and DPO and returns "".
	 */
	String stopInventory() {
		if (Build.VERSION.SDK_INT < 19)
			return "Motorola RFID SDK only support Android API level 19 or higher!";
		if( reader == null )
			return "Not connected to a reader!";
		if (!reader.isConnected())
			try {
				reader.reconnect();
			} catch (Exception e) {
				return "Not connected to a reader!";
			}
		try {
			reader.Actions.Inventory.stop();
			// Puts every antenna back to the copy taken at a filtered start. The copy is cleared
			// so a later stop does not apply it again.
			if( savedSingulation != null ) {
				for(int i=1;i<=reader.Config.Antennas.getLength();i++)
					reader.Config.Antennas.setSingulationControl(i, savedSingulation);
				savedSingulation = null;
			}
		} catch (Exception e) {
			// DPO is restored even on failure. The error is returned only if an inventory was
			// running, and inventoryRunning then stays true. The stop done before each start stays
			// silent.
			try {
				if( reader.Config.getDPOState() != savedDpoState )
					reader.Config.setDPOState(savedDpoState);
			} catch (Exception e2) { }
			if( inventoryRunning)
				return errorMessage(e);
		}
		// Any DPO change since connect, including one made by a tag access operation, is undone
		// here.
		try {
			if( reader.Config.getDPOState() != savedDpoState )
				reader.Config.setDPOState(savedDpoState);
		} catch (Exception e) { }
		inventoryRunning = false;
		return "";
	}
	
	/**
	 * Runs a blocking inventory of about 3 s and returns the tags through the holders. Nothing is
	 * posted to the form, because inventoryRunning stays false and eventReadNotify only sets
	 * readDone. Unique tag reporting is always switched on here.
	 */
	String runInventory(StringHolder tagList, String tagSeparator, IntHolder tagCount, boolean useBitFilter, String dataFilter, int dataOffset, int dataSize, StringHolder rssiList, StringHolder antennaList) {
		if (Build.VERSION.SDK_INT < 19)
			return "Motorola RFID SDK only support Android API level 19 or higher!";
		if( inventoryRunning )
			return "Inventory is running!\r\nStop inventory first.";
		if( reader == null )
			return "Not connected to a reader!";
		if (!reader.isConnected())
			try {
				reader.reconnect();
			} catch (Exception e) {
				return "Not connected to a reader!";
			}
		// Restores any settings left by an earlier filtered run before this run reconfigures the
		// reader.
		stopInventory();
		try {
			reader.Actions.purgeTags();
		} catch (Exception e) { return errorMessage(e); }
		try {
			if (reader.Config.getUniqueTagReport() == UNIQUE_TAG_REPORT_SETTING.DISABLE)
				reader.Config.setUniqueTagReport(true);
			reader.Actions.PreFilters.deleteAll();
			if( useBitFilter ) {
				if( reader.Config.getDPOState() == DYNAMIC_POWER_OPTIMIZATION.ENABLE)
					reader.Config.setDPOState(DYNAMIC_POWER_OPTIMIZATION.DISABLE);
				byte []b = CUtil.hexToBytes(dataFilter);
				if( dataSize > b.length * 8)
					dataSize = b.length * 8;
				PreFilters.PreFilter preFilter = reader.Actions.PreFilters.new PreFilter();
				Antennas.SingulationControl s = reader.Config.Antennas.getSingulationControl(1);
				savedSingulation = reader.Config.Antennas.new SingulationControl();
				savedSingulation.setSession(s.getSession());
				savedSingulation.setTagPopulation(s.getTagPopulation());
				savedSingulation.setTagTransitTime(s.getTagTransitTime());
				savedSingulation.Action.setInventoryState(s.Action.getInventoryState());
				savedSingulation.Action.setPerformStateAwareSingulationAction(s.Action.isPerformStateAwareSingulationActionSet());
				savedSingulation.Action.setSLFlag(s.Action.getSLFlag());
				s.Action.setInventoryState(INVENTORY_STATE.INVENTORY_STATE_B);
				s.Action.setSLFlag(SL_FLAG.SL_FLAG_DEASSERTED);
				s.Action.setPerformStateAwareSingulationAction(true);
				for(int i=1;i<=reader.Config.Antennas.getLength();i++)
					reader.Config.Antennas.setSingulationControl(i, s);
				preFilter.setFilterAction(FILTER_ACTION.FILTER_ACTION_STATE_AWARE);
				preFilter.StateAwareAction.setStateAwareAction(STATE_AWARE_ACTION.STATE_AWARE_ACTION_INV_B);
				if( s.getSession()==SESSION.SESSION_S0)
					preFilter.StateAwareAction.setTarget(TARGET.TARGET_INVENTORIED_STATE_S0);
				else if( s.getSession()==SESSION.SESSION_S1)
					preFilter.StateAwareAction.setTarget(TARGET.TARGET_INVENTORIED_STATE_S1);
				else if( s.getSession()==SESSION.SESSION_S2)
					preFilter.StateAwareAction.setTarget(TARGET.TARGET_INVENTORIED_STATE_S2);
				else if( s.getSession()==SESSION.SESSION_S3)
					preFilter.StateAwareAction.setTarget(TARGET.TARGET_INVENTORIED_STATE_S3);
				else
					preFilter.StateAwareAction.setTarget(TARGET.TARGET_INVENTORIED_STATE_S1);
				preFilter.setMemoryBank(MEMORY_BANK.MEMORY_BANK_EPC);
				preFilter.setBitOffset(dataOffset + 32);
				preFilter.setTagPatternBitCount(dataSize);
				preFilter.setTagPattern(b);
				reader.Actions.PreFilters.add(preFilter);
			} else {
				Antennas.SingulationControl s = reader.Config.Antennas.getSingulationControl(1);
				s.Action.setInventoryState(INVENTORY_STATE.INVENTORY_STATE_A);
				s.Action.setSLFlag(SL_FLAG.SL_ALL);
				s.Action.setPerformStateAwareSingulationAction(false);
				for(int i=1;i<=reader.Config.Antennas.getLength();i++)
					reader.Config.Antennas.setSingulationControl(i, s);
			}
			// Cleared just before perform, so only a read event from this run ends the wait early.
			readDone.set(false);
			reader.Actions.Inventory.perform();
			// Waits up to 12 × 250 ms = 3 s and leaves as soon as the first read event arrives. A
			// further 100 ms pass before the stop.
			for(int i=0;i<12;i++) {
				if( readDone.get() )
					break;
				CUtil.sleepMillis(250);
			}
			CUtil.sleepMillis(100);
			reader.Actions.Inventory.stop();
			// Restores singulation here because stopInventory is not called. DPO disabled for the
			// filter stays off until the next stopInventory.
			if( savedSingulation != null ) {
				for(int i=1;i<=reader.Config.Antennas.getLength();i++)
					reader.Config.Antennas.setSingulationControl(i, savedSingulation);
				savedSingulation = null;
			}
			// tagCount is reset, but the string holders are only appended to. Tags are fetched 100
			// at a time until a null or empty batch. A separator goes before every tag after the
			// first, so tags A and B with "," give "A,B". Null rssiList or antennaList are
			// skipped.
			tagCount.value = 0;
			TagData[] myTags = reader.Actions.getReadTags(100);
			while( myTags != null && myTags.length != 0 ){
				for (TagData tag : myTags) {
					tagCount.value++;
					if( tagCount.value > 1 ) {
						tagList.value = tagList.value + tagSeparator;
						if( rssiList != null)
							rssiList.value = rssiList.value + tagSeparator;
						if( antennaList != null)
							antennaList.value = antennaList.value + tagSeparator;
					}
					tagList.value = tagList.value + tag.getTagID();
					if( rssiList != null)
						rssiList.value = rssiList.value + CUtil.intToString(tag.getPeakRSSI());
					if( antennaList != null)
						antennaList.value = antennaList.value + CUtil.intToString(tag.getAntennaID());
				}
				myTags = reader.Actions.getReadTags(100);
			}
		} catch (Exception e) { return errorMessage(e); }
		return "";
	}
	
	/**
	 * Reads dataSize bytes starting at byte dataOffset and returns them as hex in data. Both
	 * values must be even because they are halved into 16-bit word counts; offset 4 and size 8
	 * read 4 words from word 2.
	 */
	String readTagMemory(String tagID, int memoryBank, int dataOffset, int dataSize, StringHolder data, String accessPassword) {
		if (Build.VERSION.SDK_INT < 19)
			return "Motorola RFID SDK only support Android API level 19 or higher!";
		if( inventoryRunning )
			return "Inventory is running!\r\nStop inventory first.";
		if( reader == null )
			return "Not connected to a reader!";
		if (!reader.isConnected())
			try {
				reader.reconnect();
			} catch (Exception e) {
				return "Not connected to a reader!";
			}
		if( dataSize % 2 != 0 )
			return "Byte count must be multiple of 2!";
		if( dataOffset % 2 != 0 )
			return "Byte offset must be multiple of 2!";
		TagAccess.ReadAccessParams rp = reader.Actions.TagAccess.new ReadAccessParams();
		// Bank codes: 0 reserved, 1 EPC, 2 or 10 TID, and any other value selects user memory.
		if( memoryBank == 0 )
			rp.setMemoryBank(MEMORY_BANK.MEMORY_BANK_RESERVED);
		else if( memoryBank == 1 )
			rp.setMemoryBank(MEMORY_BANK.MEMORY_BANK_EPC);
		else if( memoryBank == 2 || memoryBank == 10 )
			rp.setMemoryBank(MEMORY_BANK.MEMORY_BANK_TID);
		else 
			rp.setMemoryBank(MEMORY_BANK.MEMORY_BANK_USER);
		rp.setCount(dataSize / 2);
		rp.setOffset(dataOffset / 2);
		rp.setAccessPassword(CUtil.StringToLong(accessPassword));
		TagData data2 = null;
		try {
			// DPO is turned off before tag access and is not restored here; the next stopInventory
			// restores it.
			if( reader.Config.getDPOState() == DYNAMIC_POWER_OPTIMIZATION.ENABLE)
				reader.Config.setDPOState(DYNAMIC_POWER_OPTIMIZATION.DISABLE);
			// Empties the tag buffer so the getReadTags call below sees only this access's result.
			reader.Actions.purgeTags();
			// With no tag ID, readEvent reads from whichever tag answers. The wait ends when
			// eventReadNotify sets readDone or after 3 s, and the first buffered result is taken.
			// With an ID, readWait addresses that tag directly.
			if( tagID.equals("")) {
				readDone.set(false);
				reader.Actions.TagAccess.readEvent(rp, null, null);
				for(int i=0;i<12;i++) {
					if( readDone.get() )
						break;
					CUtil.sleepMillis(250);
				}
				try {
					// Errors from stopAccess are ignored, so an access that already ended does not
					// become a failure.
					reader.Actions.TagAccess.stopAccess();
				} catch (Exception e) { }
				TagData[] myTags = reader.Actions.getReadTags(1);
				if( (myTags != null ? myTags.length : 0 ) > 0)
					data2 = myTags[0];
			} else
				data2 = reader.Actions.TagAccess.readWait(tagID, rp, null);
			// No result, a failed op status and missing bank data are checked in that order, and
			// each gives its own message.
			if( data2 == null )
				return "Tag not found!";
			if( data2.getOpStatus() != ACCESS_OPERATION_STATUS.ACCESS_SUCCESS )
				return "Error reading data from tag!\r\n" + data2.getOpStatus().toString();
			if( data2.getMemoryBankData() == null )
				return "Error reading data from tag!";
			data.value = CUtil.bytesToHex(data2.getMemoryBankData(), "");
		} catch (Exception e) { return errorMessage(e); }
		return "";
	}
	
	/**
	 * data.length() must be even, and half of it is passed as the write length; an 8-character
	 * string gives 4. dataOffset is in bytes and must be even because it is halved into a word
	 * offset.
	 */
	String writeTagMemory(String tagID, int memoryBank, int dataOffset, String data, String accessPassword) {
		if (Build.VERSION.SDK_INT < 19)
			return "Motorola RFID SDK only support Android API level 19 or higher!";
		if( inventoryRunning )
			return "Inventory is running!\r\nStop inventory first.";
		if( reader == null )
			return "Not connected to a reader!";
		if (!reader.isConnected())
			try {
				reader.reconnect();
			} catch (Exception e) {
				return "Not connected to a reader!";
			}
		if( data.length() % 2 != 0 )
			return "Byte count must be multiple of 2!";
		if( dataOffset % 2 != 0 )
			return "Byte offset must be multiple of 2!";
		TagAccess.WriteAccessParams wp = reader.Actions.TagAccess.new WriteAccessParams();
		if( memoryBank == 0 )
			wp.setMemoryBank(MEMORY_BANK.MEMORY_BANK_RESERVED);
		else if( memoryBank == 1 )
			wp.setMemoryBank(MEMORY_BANK.MEMORY_BANK_EPC);
		else if( memoryBank == 2 || memoryBank == 10 )
			wp.setMemoryBank(MEMORY_BANK.MEMORY_BANK_TID);
		else 
			wp.setMemoryBank(MEMORY_BANK.MEMORY_BANK_USER);
		wp.setWriteDataLength(data.length() / 2);
		wp.setOffset(dataOffset / 2);
		wp.setWriteData(CUtil.stringToCharBytes(data));
		wp.setAccessPassword(CUtil.StringToLong(accessPassword));
		try {
			if( reader.Config.getDPOState() == DYNAMIC_POWER_OPTIMIZATION.ENABLE)
				reader.Config.setDPOState(DYNAMIC_POWER_OPTIMIZATION.DISABLE);
			reader.Actions.purgeTags();
			if( tagID.equals("")) {
				readDone.set(false);
				// The probe reads one TID word at offset 0 with the same access password as the
				// write.
				TagAccess.ReadAccessParams rp = reader.Actions.TagAccess.new ReadAccessParams();
				rp.setMemoryBank(MEMORY_BANK.MEMORY_BANK_TID);
				rp.setCount(1);
				rp.setOffset(0);
				rp.setAccessPassword(CUtil.StringToLong(accessPassword));
				reader.Actions.TagAccess.readEvent(rp, null, null);
				for(int i=0;i<12;i++) {
					if( readDone.get() )
						break;
					CUtil.sleepMillis(250);
				}
				try {
					reader.Actions.TagAccess.stopAccess();
				} catch (Exception e) { }
				// With an empty tag ID, the first tag that answers a one-word TID read is
				// identified, and then the write is sent to its ID with writeWait.
				if( !readDone.get() ) 
					return "Tag not found!";
				// Unlike readTagMemory, the probe's op status is not checked; only the returned
				// tag's ID is used.
				TagData[] myTags = reader.Actions.getReadTags(1);
				TagData data2 = (myTags != null && myTags.length > 0) ? myTags[0] : null;
				if( data2 == null )
					return "Tag not found!";
				reader.Actions.TagAccess.writeWait(data2.getTagID(), wp, null, null);
			} else
				reader.Actions.TagAccess.writeWait(tagID, wp, null, null);
		} catch (Exception e) { return errorMessage(e); }
		return "";
	}
	
	/**
	 * Returns the low 32 bits of x, lowest byte first. putLong stores big-endian, so bytes 7 down
	 * to 4 are taken; 0x12345678 gives {0x78, 0x56, 0x34, 0x12}.
	 */
	byte[] longToBytes(long x) {
		ByteBuffer buffer = ByteBuffer.allocate(Long.SIZE / 8);
		buffer.putLong(x);
		byte[] lbytes = buffer.array();
		byte[] bbytes = new byte[] { lbytes[7], lbytes[6], lbytes[5], lbytes[4] };
		return bbytes;
	}

	/**
	 * This reads one TID word from whichever tag answers within 3 s and returns its tag ID. On
	 * failure it returns a message string instead, and callers then return that string.
	 * Unlike the public operations, it does not check reader for null.
	 */
	String readTagId(long accessPassword) throws InvalidUsageException, OperationFailureException {
		if (Build.VERSION.SDK_INT < 19)
			return "Motorola RFID SDK only support Android API level 19 or higher!";
		// Follows the same probe steps as writeTagMemory's empty-ID path, but it also checks the
		// op status. Library exceptions propagate to the caller's catch block.
		TagAccess.ReadAccessParams rp = reader.Actions.TagAccess.new ReadAccessParams();
		rp.setMemoryBank(MEMORY_BANK.MEMORY_BANK_TID);
		rp.setCount(1);
		rp.setOffset(0);
		rp.setAccessPassword(accessPassword);
		TagData data2 = null;
		if( reader.Config.getDPOState() == DYNAMIC_POWER_OPTIMIZATION.ENABLE)
			reader.Config.setDPOState(DYNAMIC_POWER_OPTIMIZATION.DISABLE);
		reader.Actions.purgeTags();
		readDone.set(false);
		reader.Actions.TagAccess.readEvent(rp, null, null);
		for(int i=0;i<12;i++) {
			if( readDone.get() )
				break;
			CUtil.sleepMillis(250);
		}
		try {
			reader.Actions.TagAccess.stopAccess();
		} catch (Exception e) { }
		TagData[] myTags = reader.Actions.getReadTags(1);
		if( (myTags != null ? myTags.length : 0 ) > 0)
			data2 = myTags[0];
		if( data2 == null )
			return "Tag not found!";
		if( data2.getOpStatus() != ACCESS_OPERATION_STATUS.ACCESS_SUCCESS )
			return "Error reading data from tag!\r\n" + data2.getOpStatus().toString();
		return data2.getTagID();
	}

	/**
	 * Tells readTagId's message results apart from real tag IDs by matching its exact texts, so
	 * those texts must stay in step with readTagId.
	 */
	private boolean isTagIdMessage(String s) {
		return s.equals("Tag not found!") || s.startsWith("Error reading data from tag!");
	}
	
	/**
	 * Writes a new access password, a new kill password or both; an empty string skips that one.
	 * Each write authenticates with the current accessPassword, including the kill write after the
	 * access password was changed. An empty tagID is first resolved with readTagId. Each value
	 * becomes 4 bytes through longToBytes, so the write length is 4.
	 */
	String writeTagPasswords(String tagID, String accessPassword, String accessPasswordNew, String killPasswordNew) {
		if (Build.VERSION.SDK_INT < 19)
			return "Motorola RFID SDK only support Android API level 19 or higher!";
		if( inventoryRunning )
			return "Inventory is running!\r\nStop inventory first.";
		if( reader == null )
			return "Not connected to a reader!";
		if (!reader.isConnected())
			try {
				reader.reconnect();
			} catch (Exception e) {
				return "Not connected to a reader!";
			}
		try {
			if( reader.Config.getDPOState() == DYNAMIC_POWER_OPTIMIZATION.ENABLE)
				reader.Config.setDPOState(DYNAMIC_POWER_OPTIMIZATION.DISABLE);
			if( tagID.equals("")) {
				tagID = readTagId(CUtil.StringToLong(accessPassword));
				if( isTagIdMessage(tagID) )
					return tagID;
			}
			// Purged after the probe so its buffered result does not remain in the tag buffer.
			reader.Actions.purgeTags();
			if( !accessPasswordNew.equals("")) {
				TagAccess.WriteSpecificFieldAccessParams wp = reader.Actions.TagAccess.new WriteSpecificFieldAccessParams();
				wp.setAccessPassword(CUtil.StringToLong(accessPassword));
				byte[] pwd = longToBytes(CUtil.StringToLong(accessPasswordNew));
				wp.setWriteData(pwd);
				wp.setWriteDataLength(pwd.length);
				reader.Actions.TagAccess.writeAccessPasswordWait(tagID, wp, null);
			}
			if( !killPasswordNew.equals("")) {
				TagAccess.WriteSpecificFieldAccessParams wp = reader.Actions.TagAccess.new WriteSpecificFieldAccessParams();
				wp.setAccessPassword(CUtil.StringToLong(accessPassword));
				byte[] pwd = longToBytes(CUtil.StringToLong(killPasswordNew));
				wp.setWriteData(pwd);
				wp.setWriteDataLength(pwd.length);
				reader.Actions.TagAccess.writeKillPasswordWait(tagID, wp, null);
			}
		} catch (Exception e) { return errorMessage(e); }
		return "";
	}

	/**
	 * Bank codes: -2 access password, -1 kill password, 1 EPC, 2 TID, 3 user; any other value is
	 * rejected. lockAction 1 unlocks and 2 locks, and lockType 1 is normal while 2 is permanent.
	 * For example, action 2 with type 2 on bank 3 permanently locks user memory. Any other
	 * combination sends LOCK_PRIVILEGE_NONE.
	 */
	String lockTag(String tagID, String accessPassword, int memoryBank, int lockAction, int lockType) {
		if (Build.VERSION.SDK_INT < 19)
			return "Motorola RFID SDK only support Android API level 19 or higher!";
		if( inventoryRunning )
			return "Inventory is running!\r\nStop inventory first.";
		if( reader == null )
			return "Not connected to a reader!";
		if (!reader.isConnected())
			try {
				reader.reconnect();
			} catch (Exception e) {
				return "Not connected to a reader!";
			}
		try {
			if( reader.Config.getDPOState() == DYNAMIC_POWER_OPTIMIZATION.ENABLE)
				reader.Config.setDPOState(DYNAMIC_POWER_OPTIMIZATION.DISABLE);
			if( tagID.equals("")) {
				tagID = readTagId(CUtil.StringToLong(accessPassword));
				if( isTagIdMessage(tagID) )
					return tagID;
			}
			TagAccess.LockAccessParams rp = reader.Actions.TagAccess.new LockAccessParams();
			rp.setAccessPassword(CUtil.StringToLong(accessPassword));
			LOCK_DATA_FIELD field;
			if( memoryBank == -2 )
				field = LOCK_DATA_FIELD.LOCK_ACCESS_PASSWORD;
			else if( memoryBank == -1 )
				field = LOCK_DATA_FIELD.LOCK_KILL_PASSWORD;
			else if( memoryBank == 1 )
				field = LOCK_DATA_FIELD.LOCK_EPC_MEMORY;
			else if( memoryBank == 2 )
				field = LOCK_DATA_FIELD.LOCK_TID_MEMORY;
			else if( memoryBank == 3 )
				field = LOCK_DATA_FIELD.LOCK_USER_MEMORY;
			else {
				return "Specifyed memory bank can't be locked or is invalid!";
			}
			LOCK_PRIVILEGE privilege = LOCK_PRIVILEGE.LOCK_PRIVILEGE_NONE;
			if( lockAction==1) {
				if( lockType == 1 )
					privilege = LOCK_PRIVILEGE.LOCK_PRIVILEGE_UNLOCK;
				else if( lockType == 2 )
					privilege = LOCK_PRIVILEGE.LOCK_PRIVILEGE_PERMA_UNLOCK;
			} else if( lockAction==2) {
				if( lockType == 1 )
					privilege = LOCK_PRIVILEGE.LOCK_PRIVILEGE_READ_WRITE;
				else if( lockType == 2 )
					privilege = LOCK_PRIVILEGE.LOCK_PRIVILEGE_PERMA_LOCK;
			}
			rp.setLockPrivilege(field, privilege);
			reader.Actions.TagAccess.lockWait(tagID, rp, null);
			reader.Actions.purgeTags();
		} catch (Exception e) { return errorMessage(e); }
		return "";
	}

	/**
	 * The single password argument is used both as the probe's access password and as the kill
	 * password.
	 */
	String killTag(String tagID, String accessPassword) {
		if (Build.VERSION.SDK_INT < 19)
			return "Motorola RFID SDK only support Android API level 19 or higher!";
		if( inventoryRunning )
			return "Inventory is running!\r\nStop inventory first.";
		if( reader == null )
			return "Not connected to a reader!";
		if (!reader.isConnected())
			try {
				reader.reconnect();
			} catch (Exception e) {
				return "Not connected to a reader!";
			}
		try {
			if( reader.Config.getDPOState() == DYNAMIC_POWER_OPTIMIZATION.ENABLE)
				reader.Config.setDPOState(DYNAMIC_POWER_OPTIMIZATION.DISABLE);
			if( tagID.equals("")) {
				tagID = readTagId(CUtil.StringToLong(accessPassword));
				if( isTagIdMessage(tagID) )
					return tagID;
			}
			TagAccess.KillAccessParams rp = reader.Actions.TagAccess.new KillAccessParams();
			rp.setKillPassword(CUtil.StringToLong(accessPassword));
			reader.Actions.TagAccess.killWait(tagID, rp, null);
			reader.Actions.purgeTags();
		} catch (Exception e) { return errorMessage(e); }
		return "";
	}
	
	/**
	 * Each holder is optional, and a null holder skips its query. Power levels are joined with
	 * "\r". Hop tables are joined with "\r" and the values inside a table with ";", so tables
	 * {1,2} and {3} give "1;2\r3". The hop text stays empty when hopping is off. deviceInfo is
	 * only cleared.
	 */
	String readReaderSettings(StringHolder deviceInfo, IntHolder deviceRep, StringHolder devicePowerList, IntHolder devicePower, 
								StringHolder deviceTableTFR, IntHolder deviceCanal, IntHolder deviceQuantity, IntHolder deviceRounds) {
		if (Build.VERSION.SDK_INT < 19)
			return "Motorola RFID SDK only support Android API level 19 or higher!";
		if( inventoryRunning )
			return "Inventory is running!\r\nStop inventory first.";
		if( reader == null )
			return "Not connected to a reader!";
		if (!reader.isConnected())
			try {
				reader.reconnect();
			} catch (Exception e) {
				return "Not connected to a reader!";
			}
		try {
			if( deviceInfo != null || devicePowerList != null || deviceTableTFR != null ) {
				if( deviceInfo != null )
					deviceInfo.value = "";
				if( devicePowerList != null ) {
					int[] tpLevels = reader.ReaderCapabilities.getTransmitPowerLevelValues();
					devicePowerList.value = "";
					if( tpLevels != null ) {
						if( tpLevels.length > 0) {
							devicePowerList.value = CUtil.intToString(tpLevels[0]);
							for( int i=1;i<tpLevels.length;i++) {
								devicePowerList.value = devicePowerList.value + "\r" + CUtil.intToString(tpLevels[i]);
							}
						}
					}
				}
				if( deviceTableTFR != null ) {
					deviceTableTFR.value = "";
					if( reader.ReaderCapabilities.isHoppingEnabled() )
						for(int i=0;i<reader.ReaderCapabilities.FrequencyHopInfo.Length();i++) {
							int[] hopValues = reader.ReaderCapabilities.FrequencyHopInfo.getFrepuencyHopTablesInfo(i).getFrequencyHopValues();
							String st = "";
							if( hopValues != null ) {
								if( hopValues.length > 0) {
									st = CUtil.intToString(hopValues[0]);
									for( int j=1;j<hopValues.length;j++) {
										st = st + ";" + CUtil.intToString(hopValues[j]);
									}
								}
							}
							if( i > 0 )
								deviceTableTFR.value = deviceTableTFR.value + "\r";
							deviceTableTFR.value = deviceTableTFR.value + st;
						}
				}
			}
			if( deviceRep != null || devicePower != null || deviceCanal != null ) {
				// Receive sensitivity, transmit power and frequency come back as index values from
				// antenna 1 only.
				Antennas.AntennaRfConfig antenna = reader.Config.Antennas.getAntennaRfConfig(1);
				if( deviceRep != null ) 
					deviceRep.value = antenna.getReceiveSensitivityIndex();
				if( devicePower != null )
					devicePower.value = antenna.getTransmitPowerIndex();
				if( deviceCanal != null )
					deviceCanal.value = antenna.getTransmitFrequencyIndex();
			}
			if( deviceQuantity != null || deviceRounds != null ) {
				if( deviceQuantity != null )
					deviceQuantity.value = reader.Config.Antennas.getSingulationControl(1).getTagPopulation();
				if( deviceRounds != null )
					deviceRounds.value = reader.Config.Antennas.getSingulationControl(1).getSession().ordinal;
			}
		} catch (Exception e) { return errorMessage(e); }
		return "";
	}
	
	/**
	 * Each non-null holder changes antenna 1's settings, and the result is copied to every
	 * antenna. saveConfig then asks the reader to keep the configuration. The tag population is
	 * cast to short, so 40000 becomes -25536.
	 */
	String writeReaderSettings(final IntHolder deviceRep, final IntHolder devicePower, final IntHolder deviceCanal, final IntHolder deviceQuantity, final IntHolder deviceRounds) {
		if (Build.VERSION.SDK_INT < 19)
			return "Motorola RFID SDK only support Android API level 19 or higher!";
		if( inventoryRunning )
			return "Inventory is running!\r\nStop inventory first.";
		if( reader == null )
			return "Not connected to a reader!";
		if (!reader.isConnected())
			try {
				reader.reconnect();
			} catch (Exception e) {
				return "Not connected to a reader!";
			}
		try {
			if( deviceRep != null || devicePower != null || deviceCanal != null ) {
				Antennas.AntennaRfConfig antenna = reader.Config.Antennas.getAntennaRfConfig(1);
				if( deviceRep != null ) 
					antenna.setReceiveSensitivityIndex(deviceRep.value);
				if( devicePower != null )
					antenna.setTransmitPowerIndex(devicePower.value);
				if( deviceCanal != null )
					antenna.setTransmitFrequencyIndex(deviceCanal.value);
				for(int i=1;i<=reader.Config.Antennas.getLength();i++)
					reader.Config.Antennas.setAntennaRfConfig(i, antenna);
			}
			if( deviceQuantity != null || deviceRounds != null ) {
				Antennas.SingulationControl s = reader.Config.Antennas.getSingulationControl(1);
				if( deviceQuantity != null )
					s.setTagPopulation((short)deviceQuantity.value);
				if( deviceRounds != null )
					s.setSession(SESSION.GetSession(deviceRounds.value));
				for(int i=1;i<=reader.Config.Antennas.getLength();i++)
					reader.Config.Antennas.setSingulationControl(i, s);
			}
			reader.Config.saveConfig();
		} catch (Exception e) { return errorMessage(e); }
		return "";
	}

	/**
	 * Outside continuous inventory, the event only sets readDone and leaves the tags buffered for
	 * the waiting method. During inventory, tags are fetched in batches of 100. With no form
	 * loaded they are fetched and dropped.
	 */
	@Override
	public void eventReadNotify(RfidReadEvents events ) {
		CMyFormDlg formDialog;
		ScriptCommands sc;
		String []names, values;
		boolean []flags;
		if( !inventoryRunning ) {
			readDone.set(true);
			return;
		}
		formDialog = CDadosCarregados.formDialog;
		TagData[] myTags = reader.Actions.getReadTags(100);
		while( myTags != null && myTags.length != 0 ){
			if( formDialog != null ) {
				for (TagData tag : myTags) {
					// One to three fields per tag: the ID always comes first with flag true,
					// followed by RSSI and antenna when their labels are non-empty. With only
					// rssiLabel set, the arrays have 2 entries.
					names = new String[1 + (!rssiLabel.equals("") ? 1 : 0) + (!antennaLabel.equals("") ? 1 : 0)];
					values = new String[1 + (!rssiLabel.equals("") ? 1 : 0) + (!antennaLabel.equals("") ? 1 : 0)];
					flags = new boolean[1 + (!rssiLabel.equals("") ? 1 : 0) + (!antennaLabel.equals("") ? 1 : 0)];
					int c = 0;
					names[c] = tagLabel;
					values[c] = tag.getTagID();
					flags[c] = true;
					c++;
					if( !rssiLabel.equals("")) {
						names[c] = rssiLabel;
						values[c] = CUtil.intToString(tag.getPeakRSSI());
						flags[c] = false;
						c++;
					}
					if( !antennaLabel.equals("")) {
						names[c] = antennaLabel;
						values[c] = CUtil.intToString(tag.getAntennaID());
						flags[c] = false;
					}
					// Tags are posted only when the form has autoSend set, each through a new
					// ScriptCommands running slot "S_(12)".
					if (formDialog.autoSend) {
						sc = new ScriptCommands(formDialog.uiHandler, formDialog);
						sc.busy = false;
						sc.runActionsWithTargets(formDialog.formId, -2, "S_(12)", names, values, flags, null);
					}
				}
			}
			myTags = reader.Actions.getReadTags(100);
		}
	}

	/**
	 * Only handheld trigger events are handled, and other status events are ignored. Each trigger
	 * event gets a new ScriptCommands marked not busy. Its slot runs asynchronously, so this
	 * callback does not wait for the script.
	 */
	@Override
	public void eventStatusNotify(RfidStatusEvents events) {
		CMyFormDlg formDialog;
		ScriptCommands sc;
		if (events.StatusEventData.getStatusEventType() == STATUS_EVENT_TYPE.HANDHELD_TRIGGER_EVENT) {
			if (events.StatusEventData.HandheldTriggerEventData.getHandheldEvent() == HANDHELD_TRIGGER_EVENT_TYPE.HANDHELD_TRIGGER_PRESSED) {
				formDialog = CDadosCarregados.formDialog;
				// Nothing runs while no form is loaded. A
				// pressed trigger runs action slot 9, and any other trigger event runs slot 10.
				if( formDialog != null && formDialog.hasSlot9 ) {
					sc = new ScriptCommands(formDialog.uiHandler, formDialog);
					sc.busy = false;
					sc.runActionAsync(formDialog.formId, -2, "S_(9)");
				}
			} else {
				formDialog = CDadosCarregados.formDialog;
				if( formDialog != null && formDialog.hasSlot10 ) {
					sc = new ScriptCommands(formDialog.uiHandler, formDialog);
					sc.busy = false;
					sc.runActionAsync(formDialog.formId, -2, "S_(10)");
				}
			}
		}
	}

	/* Other functions not implemented by Zebra SDK */

	String setGpoState(int n, boolean ft) {
		// This method does no reader work: after the API level check it always returns the
		// unsupported text.
		if (Build.VERSION.SDK_INT < 19)
			return "Motorola RFID SDK only support Android API level 19 or higher!";
		return "GPI/GPO are not supported by Zebra Android SDK!";
	}
	
	/**
	 * Returns the unsupported text and leaves ft and nReading unchanged.
	 */
	String readGpiState(int n, BooleanFlag ft, IntHolder nReading ) {
		if (Build.VERSION.SDK_INT < 19)
			return "Motorola RFID SDK only support Android API level 19 or higher!";
		return "GPI/GPO are not supported by Zebra Android SDK!";
	}
	
	/**
	 * Returns the unsupported text and leaves both holders unchanged.
	 */
	String readGpoState(IntHolder gpiStates, IntHolder gpoStates) {
		if (Build.VERSION.SDK_INT < 19)
			return "Motorola RFID SDK only support Android API level 19 or higher!";
		return "GPI/GPO are not supported by Zebra Android SDK!";
	}
	
	/**
	 * Makes no reader call; it only reports that GPI/GPO is unsupported.
	 */
	String setGpiState(int n, boolean ft) {
		if (Build.VERSION.SDK_INT < 19)
			return "Motorola RFID SDK only support Android API level 19 or higher!";
		return "GPI/GPO are not supported by Zebra Android SDK!";
	}
	
	/**
	 * Returns the unsupported text without changing ft.
	 */
	String readGpiPort(int n, BooleanFlag ft) {
		if (Build.VERSION.SDK_INT < 19)
			return "Motorola RFID SDK only support Android API level 19 or higher!";
		return "GPI/GPO are not supported by Zebra Android SDK!";
	}

}
