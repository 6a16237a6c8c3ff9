/*
 * Holds the US postal settings as three Enable_State flags, all TRUE by default: separate switches
 * for Planet and Postnet codes, plus check digit transmission. There is no single enable field.
 * SetIneffective sets all three flags to NotSupport, and the Parcel methods move them in one
 * order.
 */
package com.mellerix.barcode.decoderparams;

import android.os.Parcel;
import android.os.Parcelable;

import com.mellerix.barcode.decoder.Enable_State;
import com.mellerix.barcode.decoder.SymbologyType;

/**
 * USPostalパラメータクラス<br>
 * <br>
 */
public class USPostal implements Parcelable, SymbologyInterface {
    // メンバ ---
    /**
     * Planet コード設定
     */
    public Enable_State enablePlanet;
    /**
     * Postnet コード設定
     */
    public Enable_State enablePostnet;

    /**
     * チェックデジットの転送<br>
     * TRUE or FALSE
     */
    public Enable_State transmitCheckDigit;


    // コンストラクタ
    /**
     * コンストラクタ
     */
    public USPostal() {
        // デフォルト値の設定
        enablePlanet       = Enable_State.TRUE;
        // Planet and Postnet are switched separately, so one can be turned off while the other
        // stays on.
        enablePostnet      = Enable_State.TRUE;
        transmitCheckDigit = Enable_State.TRUE;
    }

    // メソッド
    @Override
    public SymbologyType GetSymbologyType() {
        return SymbologyType.USPostal;
    }

    @Override
    public void SetIneffective() {
        this.enablePlanet       = Enable_State.NotSupport;
        this.enablePostnet      = Enable_State.NotSupport;
        this.transmitCheckDigit = Enable_State.NotSupport;
    }

    // Parcelable実装
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order is enablePlanet, enablePostnet, transmitCheckDigit, and readFromParcel reads
        // the same sequence. The three values share one type, so a mismatch in order would swap
        // them silently.
        dest.writeSerializable(this.enablePlanet);
        dest.writeSerializable(this.enablePostnet);
        dest.writeSerializable(this.transmitCheckDigit);
    }
    public static final Parcelable.Creator<USPostal> CREATOR
            = new Parcelable.Creator<USPostal>() {
        @Override
        public USPostal createFromParcel(Parcel source) { return new USPostal(source); }
        @Override
        public USPostal[] newArray(int size) { return new USPostal[size]; }
    };
    /**
     * Rebuilds the object through readFromParcel for CREATOR.
     */
    public USPostal(Parcel in) {
        readFromParcel(in);
    }
    public void readFromParcel(Parcel in) {
        this.enablePlanet       = (Enable_State)in.readSerializable();
        this.enablePostnet      = (Enable_State)in.readSerializable();
        this.transmitCheckDigit = (Enable_State)in.readSerializable();
    }
}
