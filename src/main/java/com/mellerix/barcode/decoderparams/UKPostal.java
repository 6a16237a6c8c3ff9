/*
 * Holds the UK Postal settings: the symbology is enabled and the check digit is transmitted by
 * default. SetIneffective marks both fields NotSupport, and GetSymbologyType tags the object as
 * UKPostal. The Parcel methods move the two enums in a shared order.
 */
package com.mellerix.barcode.decoderparams;

import android.os.Parcel;
import android.os.Parcelable;

import com.mellerix.barcode.decoder.Enable_State;
import com.mellerix.barcode.decoder.SymbologyType;

/**
 * UKPostalパラメータクラス<br>
 * <br>
 */
public class UKPostal implements Parcelable, SymbologyInterface {
    // メンバ ---
    /**
     * 有効／無効設定
     */
    public Enable_State enable;

    /**
     * チェックデジットの転送<br>
     * TRUE or FALSE
     */
    public Enable_State transmitCheckDigit;


    // コンストラクタ
    /**
     * コンストラクタ
     */
    public UKPostal() {
        // デフォルト値の設定
        enable             = Enable_State.TRUE;
        // Both fields start TRUE, so the check digit is sent with the data unless this is changed.
        transmitCheckDigit = Enable_State.TRUE;
    }

    // メソッド
    @Override
    public SymbologyType GetSymbologyType() {
        return SymbologyType.UKPostal;
    }

    @Override
    public void SetIneffective() {
        this.enable             = Enable_State.NotSupport;
        this.transmitCheckDigit = Enable_State.NotSupport;
    }

    // Parcelable実装
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // enable is written before transmitCheckDigit and read back in that order. Both are
        // Enable_State, so swapping one side would not fail but would silently exchange the
        // values.
        dest.writeSerializable(this.enable);
        dest.writeSerializable(this.transmitCheckDigit);
    }
    public static final Parcelable.Creator<UKPostal> CREATOR
            = new Parcelable.Creator<UKPostal>() {
        @Override
        public UKPostal createFromParcel(Parcel source) { return new UKPostal(source); }
        @Override
        public UKPostal[] newArray(int size) { return new UKPostal[size]; }
    };
    /**
     * Rebuilds the object through readFromParcel for CREATOR.
     */
    public UKPostal(Parcel in) {
        readFromParcel(in);
    }
    public void readFromParcel(Parcel in) {
        this.enable             = (Enable_State)in.readSerializable();
        this.transmitCheckDigit = (Enable_State)in.readSerializable();
    }
}
