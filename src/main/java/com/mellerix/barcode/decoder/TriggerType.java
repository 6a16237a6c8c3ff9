/*
 * Maps the scanner trigger mode to and from its integer code, and falls back to NotSupport (99)
 * for any code other than 0, 4, 7 or 9.
 */
package com.mellerix.barcode.decoder;

/**
 * トリガーの種別
 */
public enum TriggerType {

    /** レベルモード */
    LevelMode(0),
    /** コンティニュアスモード */
    ContinuousMode(4),
    /** プレゼンテーションモード */
    PresentationMode(7),
    /** AutoAimモード */
    AutoAimMode(9),
    /** サポート無し */
    NotSupport(99);

    private final int value;

    private TriggerType(int value) {
        this.value = value;
    }

    /**
     * トリガー種別の整数値を返す
     * @return 整数値
     */
    public int getValue() {
        return value;
    }

    /**
     * 整数値からTriggerTypeを取得する
     * @param value 整数値
     * @return トリガー種別
     */
    public static TriggerType valueOf(int value) {
        switch (value) {
            case 0:
                return TriggerType.LevelMode;
            case 4:
                return TriggerType.ContinuousMode;
            case 7:
                return TriggerType.PresentationMode;
            case 9:
                return TriggerType.AutoAimMode;
        }
        // Here 0 is a real mode (LevelMode), not the unsupported marker. 99 and any other unlisted
        // code, such as 5, fall through to NotSupport, so each constant survives a
        // getValue/valueOf round trip.
        return TriggerType.NotSupport;
    }

    /**
     * トリガー種別の整数値を返す
     * @return 整数値
     */
    public int value() {
        return getValue();
    }
}
