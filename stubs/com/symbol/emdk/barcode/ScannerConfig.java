// Stand-in for com.symbol.emdk.barcode.ScannerConfig (Zebra's EMDK for Android): the decoder settings that
// BarcodeScanner reads and writes.
package com.symbol.emdk.barcode;

/**
 * Decoder settings held only as public fields. Each boolean starts false and each length zero, and
 * nothing in this class checks or applies them.
 */
public class ScannerConfig {
	public static class Decoder { public boolean enabled; }
	public static class Code39 extends Decoder { public boolean fullAscii; }
	public static class I2of5 extends Decoder { public int length1, length2; }
	public static class Upce extends Decoder { public boolean reportCheckDigit; }
	public static class Code128 extends Decoder { public boolean enableEan128, enableIsbt128; }
	public static class UpcEanParams { public boolean booklandCode, couponCode, supplemental2, supplemental5; }

	public static class DecoderParams {
		public Decoder australianPostal = new Decoder(), aztec = new Decoder(), canadianPostal = new Decoder(),
				chinese2of5 = new Decoder(), codaBar = new Decoder(), code11 = new Decoder(), code93 = new Decoder(),
				d2of5 = new Decoder(), dataMatrix = new Decoder(), dutchPostal = new Decoder(), ean13 = new Decoder(),
				ean8 = new Decoder(), gs1Databar = new Decoder(), gs1DatabarExp = new Decoder(),
				gs1DatabarLim = new Decoder(), japanesePostal = new Decoder(), korean3of5 = new Decoder(),
				matrix2of5 = new Decoder(), maxiCode = new Decoder(), microPDF = new Decoder(), microQR = new Decoder(),
				msi = new Decoder(), pdf417 = new Decoder(), qrCode = new Decoder(), tlc39 = new Decoder(),
				triOptic39 = new Decoder(), upca = new Decoder(), usPlanet = new Decoder(), usPostNet = new Decoder();
		public Code39 code39 = new Code39();
		public I2of5 i2of5 = new I2of5();
		public Upce upce0 = new Upce(), upce1 = new Upce();
		public Code128 code128 = new Code128();
		public UpcEanParams upcEanParams = new UpcEanParams();
	}

	public DecoderParams decoderParams = new DecoderParams();
}
