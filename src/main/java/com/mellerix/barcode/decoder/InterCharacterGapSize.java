/*
 * Maps the inter-character gap setting to and from an integer code, and falls back to NotSupport
 * for any code other than 6 or 10.
 */
package com.mellerix.barcode.decoder;

/**
 * キャラクター間のギャップ設定
 */
public enum InterCharacterGapSize {

    /** 標準 */
    Normal(6),
    /** 長い */
    Large(10),
    /** サポート無し */
    NotSupport(0);


    private final int value;

    private InterCharacterGapSize(int value) {
        this.value = value;
    }

    /**
     * InterCharacterGapSizeの整数値を返す
     * @return 整数値
     */
    public int getValue() {
        return value;
    }

    /**
     * 整数値からInterCharacterGapSizeを取得する
     * @param value 整数値
     * @return ギャップ設定
     */
    public static InterCharacterGapSize valueOf(int value) {
        switch (value) {
            case 6:
                return InterCharacterGapSize.Normal;
            case 10:
                return InterCharacterGapSize.Large;
        }
        // Every other input lands here; for example, valueOf(8) gives NotSupport. valueOf(0) also
        // gives NotSupport, so calling getValue and then valueOf returns the same constant for all
        // three.
        return InterCharacterGapSize.NotSupport;
    }

    /**
     * InterCharacterGapSizeの整数値を返す
     * @return 整数値
     */
    public int value() {
        return getValue();
    }
}
