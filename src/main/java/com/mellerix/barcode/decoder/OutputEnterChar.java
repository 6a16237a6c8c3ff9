/*
 * Maps the character appended after a scan to and from its integer code. 13, 9, 32, 44 and 59 are
 * the ASCII codes of CR, tab, space, comma and semicolon, 0 means none, and -1 marks NotSupport.
 */
package com.mellerix.barcode.decoder;

/**
 * バーコード読み取り後のEnterキーの設定
 */
public enum OutputEnterChar {

    /** なし */
    None(0),
    /** CR */
    Return(13),
    /** Tab */
    Tab(9),
    /** Space */
    Space(32),
    /** , */
    Comma(44),
    /** ; */
    Semicolon(59),
    /** サポート無し */
    NotSupport(-1);

    private final int value;

    private OutputEnterChar(int value) {
        this.value = value;
    }

    /**
     * OutputEnterCharの整数値を返す
     * @return 整数値
     */
    public int getValue() {
        return value;
    }

    /**
     * 整数値からOutputEnterCharを取得する
     * @param value 整数値
     * @return Enterキーの設定（該当なしの場合はNone）
     */
    public static OutputEnterChar valueOf(int value) {
        switch (value) {
            case -1:
                return OutputEnterChar.NotSupport;
            case 13:
                return OutputEnterChar.Return;
            case 9:
                return OutputEnterChar.Tab;
            case 32:
                return OutputEnterChar.Space;
            case 44:
                return OutputEnterChar.Comma;
            case 59:
                return OutputEnterChar.Semicolon;
        }
        // Reached for 0 and for any unlisted code; for example, valueOf(10) returns None rather
        // than NotSupport. Only -1 yields NotSupport.
        return OutputEnterChar.None;
    }

    /**
     * OutputEnterCharの整数値を返す
     * @return 整数値
     */
    public int value() {
        return getValue();
    }
}
