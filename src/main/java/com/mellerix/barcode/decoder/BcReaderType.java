package com.mellerix.barcode.decoder;

/**
 * The reader engine in the device; the service reports it as an integer code
 */
public enum BcReaderType {
    None(0),
    CL_1D_SM1(1),
    Moto_1D_SE955(2),
    Moto_1D_SE965(3),
    Moto_2D_4500(4);

    private final int value;

    private BcReaderType(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    /**
     * An unknown code maps to None.
     */
    public static BcReaderType valueOf(int value) {
        for (BcReaderType t : values())
            if (t.value == value)
                return t;
        return None;
    }
}
