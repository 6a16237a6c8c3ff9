/*
 * Maps integer codes to addon-handling modes; any code other than 2 or 3, including 1 and 0,
 * resolves to IgnoresAddons.
 */
package com.mellerix.barcode.decoder;

public enum AddonsType
{
	IgnoresAddons(0),
	AutoDiscriminate(2),
	NotSupport(3);

    private final int value;

	AddonsType(int value) {
		this.value = value;
	}

    public int getValue() {
	    return value;
    }

    public static AddonsType valueOf(int value) {
		switch (value) {
		    case 2: return AutoDiscriminate;
		    case 3: return NotSupport;
		    default: return IgnoresAddons;
		}
    }

	public int value() {
	    return value;
    }
}
