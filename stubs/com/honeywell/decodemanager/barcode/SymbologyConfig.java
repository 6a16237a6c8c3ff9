// Stand-in for com.honeywell.decodemanager.barcode.SymbologyConfig (Honeywell's older scanner SDK): one
// symbology's settings, Mask telling which to read or write and Flags holding them (bit 1 = enabled); the
// per-symbology configs set their options through flag().
package com.honeywell.decodemanager.barcode;

public class SymbologyConfig {
	public int symID;
	public int Mask;
	public int Flags;

	public SymbologyConfig(int symID) {
		this.symID = symID;
	}

	protected void flag(int bit, boolean on) {
		Mask |= bit;
		Flags = on ? Flags | bit : Flags & ~bit;
	}
}
