// Stand-in for com.zebra.rfid.api3.Antennas (Zebra RFID API3): the antennas' singulation and RF settings.
package com.zebra.rfid.api3;

/**
 * Settings holder for a single antenna. Values set here are only stored and read back, and none of
 * them changes how tags are read.
 */
public class Antennas {
	public class SingulationAction {
		private INVENTORY_STATE inventoryState = INVENTORY_STATE.INVENTORY_STATE_A;
		private boolean stateAware;
		private SL_FLAG slFlag = SL_FLAG.SL_ALL;

		public INVENTORY_STATE getInventoryState() { return inventoryState; }
		public void setInventoryState(INVENTORY_STATE state) { inventoryState = state; }
		public boolean isPerformStateAwareSingulationActionSet() { return stateAware; }
		public void setPerformStateAwareSingulationAction(boolean on) { stateAware = on; }
		public SL_FLAG getSLFlag() { return slFlag; }
		public void setSLFlag(SL_FLAG flag) { slFlag = flag; }
	}

	public class SingulationControl {
		public final SingulationAction Action = new SingulationAction();
		private SESSION session = SESSION.SESSION_S0;
		private short tagPopulation;
		private short tagTransitTime;

		public SESSION getSession() { return session; }
		public void setSession(SESSION s) { session = s; }
		public short getTagPopulation() { return tagPopulation; }
		public void setTagPopulation(short n) { tagPopulation = n; }
		public short getTagTransitTime() { return tagTransitTime; }
		public void setTagTransitTime(short t) { tagTransitTime = t; }
	}

	public class AntennaRfConfig {
		private int receiveSensitivityIndex, transmitPowerIndex, transmitFrequencyIndex;

		public int getReceiveSensitivityIndex() { return receiveSensitivityIndex; }
		public void setReceiveSensitivityIndex(int i) { receiveSensitivityIndex = i; }
		public int getTransmitPowerIndex() { return transmitPowerIndex; }
		public void setTransmitPowerIndex(int i) { transmitPowerIndex = i; }
		public int getTransmitFrequencyIndex() { return transmitFrequencyIndex; }
		public void setTransmitFrequencyIndex(int i) { transmitFrequencyIndex = i; }
	}

	private SingulationControl singulation = new SingulationControl();
	private AntennaRfConfig rfConfig = new AntennaRfConfig();

	/**
	 * Always one antenna. Each getter and setter below ignores its antenna argument, so every
	 * index shares the same two objects.
	 */
	public int getLength() { return 1; }
	public SingulationControl getSingulationControl(int antenna) { return singulation; }
	public void setSingulationControl(int antenna, SingulationControl s) { singulation = s; }
	public AntennaRfConfig getAntennaRfConfig(int antenna) { return rfConfig; }
	public void setAntennaRfConfig(int antenna, AntennaRfConfig c) { rfConfig = c; }
}
