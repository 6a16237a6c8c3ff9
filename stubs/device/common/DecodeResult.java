// Stand-in for device.common.DecodeResult of the device.sdk scanner API (a vendor library no registry serves):
// the last decoded label (symType 0 = none); the stand-in ScanManager has no engine, so it stays empty.
package device.common;

public class DecodeResult {
	public int symType;

	public DecodeResult recycle() {
		symType = 0;
		return this;
	}

	@Override
	public String toString() {
		return "";
	}
}
