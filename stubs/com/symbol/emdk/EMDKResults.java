// Stand-in for com.symbol.emdk.EMDKResults (Zebra's EMDK for Android): the outcome of an EMDK call.
package com.symbol.emdk;

public class EMDKResults {
	public enum STATUS_CODE { SUCCESS, FAILURE }

	public STATUS_CODE statusCode;

	public EMDKResults(STATUS_CODE statusCode) {
		this.statusCode = statusCode;
	}
}
