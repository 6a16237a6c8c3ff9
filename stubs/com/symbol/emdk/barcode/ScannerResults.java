// Stand-in for com.symbol.emdk.barcode.ScannerResults (Zebra's EMDK for Android): outcome of a read.
package com.symbol.emdk.barcode;

public enum ScannerResults { SUCCESS, FAILURE }
