/*
 * Maps the required read count, 1 to 4, to and from an integer, with NotSupport (0) for anything
 * outside that range.
 */
package com.mellerix.barcode.decoder;

/**
 * コードの読み取り回数。2回の場合、同じバーコードを2回読まないと出力しない。
 */
public enum RedundancyLevel {

    /** 1回 */
    One(1),
    /** 2回 */
    Two(2),
    /** 3回 */
    Three(3),
    /** 4回 */
    Four(4),
    /** サポート無し */
    NotSupport(0);

    private final int value;

    private RedundancyLevel(int value) {
        this.value = value;
    }

    /**
     * RedundancyLevelの整数値を返す
     * @return 整数値
     */
    public int getValue() {
        return value;
    }

    /**
     * 整数値からRedundancyLevelを取得する
     * @param value 整数値
     * @return 読み取り回数
     */
    public static RedundancyLevel valueOf(int value) {
        switch (value) {
            case 1:
                return RedundancyLevel.One;
            case 2:
                return RedundancyLevel.Two;
            case 3:
                return RedundancyLevel.Three;
            case 4:
                return RedundancyLevel.Four;
        }
        // Zero, negatives and counts above 4 all land here; for example, valueOf(5) returns
        // NotSupport. NotSupport holds 0, so valueOf(getValue()) returns the same constant for
        // each of the five.
        return RedundancyLevel.NotSupport;
    }

    /**
     * RedundancyLevelの整数値を返す
     * @return 整数値
     */
    public int value() {
        return getValue();
    }
}
