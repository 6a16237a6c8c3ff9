// Stand-in for com.honeywell.decodemanager.barcode.SymbologyConfig (Honeywell's older scanner SDK): one
// symbology's settings, Mask telling which to read or write and Flags holding them (bit 1 = enabled).
package com.honeywell.decodemanager.barcode;

public class SymbologyConfig {
	public int symID;
	public int Mask;
	public int Flags;

	public SymbologyConfig(int symID) {
		this.symID = symID;
	}
}
