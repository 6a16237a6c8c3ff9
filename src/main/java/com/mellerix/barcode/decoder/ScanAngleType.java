package com.mellerix.barcode.decoder;

/**
 * スキャン角度の種別
 */
public enum ScanAngleType {

    /** 狭い */
    Narrow(5),
    /** 広い */
    Wide(6),
    /** サポート無し */
    NotSupport(0);

    /**
     * These are numeric codes for the angle setting, not degrees. Narrow is 5, Wide is 6, and
     * NotSupport is 0.
     */
    private final int value;

    private ScanAngleType(int value) {
        this.value = value;
    }

    /**
     * スキャン角度種別の整数値を返す
     * @return 整数値
     */
    public int getValue() {
        return value;
    }

    /**
     * 整数値からScanAngleTypeを取得する
     * @param value 整数値
     * @return スキャン角度種別
     */
    public static ScanAngleType valueOf(int value) {
        // Any value other than 5 or 6, including 0, returns NotSupport.
        switch (value) {
            case 5:
                return ScanAngleType.Narrow;
            case 6:
                return ScanAngleType.Wide;
        }
        return ScanAngleType.NotSupport;
    }

    /**
     * スキャン角度種別の整数値を返す
     * @return 整数値
     */
    public int value() {
        return getValue();
    }
}
