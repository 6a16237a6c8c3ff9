// Stand-in for com.honeywell.decodemanager.symbologyconfig.SymbologyConfigCodeUPCE (Honeywell's older scanner
// SDK): the UPCE options, kept as flag bits of a SymbologyConfig.
package com.honeywell.decodemanager.symbologyconfig;

import com.honeywell.decodemanager.barcode.SymbologyConfig;

public class SymbologyConfigCodeUPCE extends SymbologyConfig {
	public SymbologyConfigCodeUPCE() { super(0); }

	public void enableSymbology(boolean on) { flag(1, on); }
	public void enableCheckTransmit(boolean on) { flag(2, on); }
	public void enableAddenda2Digit(boolean on) { flag(4, on); }
	public void enableAddenda5Digit(boolean on) { flag(8, on); }
}
