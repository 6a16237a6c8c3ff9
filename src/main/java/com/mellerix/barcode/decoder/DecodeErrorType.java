/*
 * Maps integer decode status codes to error kinds; 1 and -1 have their own constants, and any
 * other code reads as ERROR_None.
 */
package com.mellerix.barcode.decoder;

public enum DecodeErrorType
{
	ERROR_None(0),
	ERROR_Codabar_Verify_Check_Digit(1),
	ERROR_Other(-1);

    private final int value;

	DecodeErrorType(int value) {
		this.value = value;
	}

    public int getValue() {
	    return value;
    }

    public static DecodeErrorType valueOf(int value) {
		switch (value) {
		    case 1: return ERROR_Codabar_Verify_Check_Digit;
		    case -1: return ERROR_Other;
		    default: return ERROR_None;
		}
    }

	public int value() {
	    return value;
    }
}
