// Stand-in for com.symbol.emdk.barcode.ScanDataCollection (Zebra's EMDK for Android): the labels of one read,
// each with its text and label type.
package com.symbol.emdk.barcode;

import java.util.ArrayList;

/**
 * Only holds what it is built with: the constructor stores the result and the label list, and
 * getScanData hands back that same list object.
 */
public class ScanDataCollection {
	public enum LabelType {
		AUSPOSTAL, AZTEC, BOOKLAND, CANPOSTAL, CHINESE_2OF5, CODABAR, CODE11, CODE128, CODE32, CODE39, CODE93,
		COMPOSITE_AB, COMPOSITE_C, COUPON, D2OF5, DATAMATRIX, DATABAR_COUPON, DUTCHPOSTAL, EAN128, EAN13, EAN8,
		GS1_DATABAR, GS1_DATABAR_EXP, GS1_DATABAR_LIM, I2OF5, IATA2OF5, ISBT128, JAPPOSTAL, KOREAN_3OF5,
		MATRIX_2OF5, MAXICODE, MICROPDF, MICROQR, MSI, OCR, PDF417, QRCODE, SIGNATURE, TLC39, TRIOPTIC39,
		UKPOSTAL, UPCA, UPCE0, UPCE1, US4STATE, US4STATE_FICS, USPLANET, USPOSTNET, WEBCODE
	}

	public static class ScanData {
		private final String data;
		private final LabelType labelType;

		public ScanData(String data, LabelType labelType) {
			this.data = data;
			this.labelType = labelType;
		}

		public String getData() { return data; }
		public LabelType getLabelType() { return labelType; }
	}

	private final ScannerResults result;
	private final ArrayList<ScanData> scanData;

	public ScanDataCollection(ScannerResults result, ArrayList<ScanData> scanData) {
		this.result = result;
		this.scanData = scanData;
	}

	public ScannerResults getResult() { return result; }
	public ArrayList<ScanData> getScanData() { return scanData; }
}
