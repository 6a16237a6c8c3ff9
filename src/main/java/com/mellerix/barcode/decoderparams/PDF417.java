/*
 * Holds the PDF417 decoder settings: an on/off switch, a TransmitMode, and two Enable_State flags
 * for the continuation character and the control header. By default the symbology is enabled, the
 * mode is PassthroughAllSymbols and both flags are FALSE. SetIneffective turns all four fields to
 * NotSupport, and the Parcel write and read handle the four enums in the same order.
 */
package com.mellerix.barcode.decoderparams;

import android.os.Parcel;
import android.os.Parcelable;

import com.mellerix.barcode.decoder.Enable_State;
import com.mellerix.barcode.decoder.SymbologyType;
import com.mellerix.barcode.decoder.TransmitMode;

/**
 * PDF417パラメータクラス<br>
 * <br>
 */
public class PDF417 implements Parcelable, SymbologyInterface {
    // メンバ ---
    /**
     * 有効／無効設定
     */
    public Enable_State enable;

    /**
     * 転送モードを設定します。<br>
     * PassthroughAllSymbols：すべて転送
     */
    public TransmitMode transmitMode;
    /**
     * continuation characterを付加<br>
     *  TRUE : 付加する<br>
     *  FALSE: 付加しない
     */
    public Enable_State escapeCharacter;
    /**
     * コントロールヘッダーを付加<br>
     * TRUE : 付加する<br>
     * FALSE: 付加しない
     */
    public Enable_State transmitControlHeader;


    // コンストラクタ
    /**
     * コンストラクタ
     */
    public PDF417() {
        // デフォルト値の設定
        enable                = Enable_State.TRUE;
        // PassthroughAllSymbols is the default transmit mode, and both add-on flags start FALSE,
        // so neither the continuation character nor the control header is added by default.
        transmitMode          = TransmitMode.PassthroughAllSymbols;
        escapeCharacter       = Enable_State.FALSE;
        transmitControlHeader = Enable_State.FALSE;
    }

    // メソッド
    @Override
    public SymbologyType GetSymbologyType() {
        return SymbologyType.PDF417;
    }

    @Override
    public void SetIneffective() {
        this.enable                = Enable_State.NotSupport;
        // TransmitMode has its own NotSupport value, so the mode too is marked unsupported instead
        // of being left at a working mode.
        this.transmitMode          = TransmitMode.NotSupport;
        this.escapeCharacter       = Enable_State.NotSupport;
        this.transmitControlHeader = Enable_State.NotSupport;
    }

    // Parcelable実装
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Four serialized enums go in a fixed order: enable, transmitMode, escapeCharacter,
        // transmitControlHeader. readFromParcel reads them back in that same order.
        dest.writeSerializable(this.enable);
        dest.writeSerializable(this.transmitMode);
        dest.writeSerializable(this.escapeCharacter);
        dest.writeSerializable(this.transmitControlHeader);
    }
    public static final Parcelable.Creator<PDF417> CREATOR
            = new Parcelable.Creator<PDF417>() {
        @Override
        public PDF417 createFromParcel(Parcel source) { return new PDF417(source); }
        @Override
        public PDF417[] newArray(int size) { return new PDF417[size]; }
    };
    /**
     * Restores the fields through readFromParcel; CREATOR calls this.
     */
    public PDF417(Parcel in) {
        readFromParcel(in);
    }
    public void readFromParcel(Parcel in) {
        this.enable                = (Enable_State)in.readSerializable();
        this.transmitMode          = (TransmitMode)in.readSerializable();
        this.escapeCharacter       = (Enable_State)in.readSerializable();
        this.transmitControlHeader = (Enable_State)in.readSerializable();
    }
}
