/*
 * Holds the single MicroQR on/off setting, TRUE by default, and carries it through an Android
 * Parcel. SetIneffective replaces it with NotSupport, and GetSymbologyType reports MicroQR.
 */
package com.mellerix.barcode.decoderparams;

import android.os.Parcel;
import android.os.Parcelable;

import com.mellerix.barcode.decoder.Enable_State;
import com.mellerix.barcode.decoder.SymbologyType;

/**
 * MicroQRパラメータ<br>
 * <br>
 */
public class MicroQR implements Parcelable, SymbologyInterface {
    // メンバ ---
    /**
     * 有効／無効設定
     */
    public Enable_State enable;


    // コンストラクタ
    /**
     * コンストラクタ
     */
    public MicroQR() {
        // デフォルト値の設定
        enable = Enable_State.TRUE;
    }

    // メソッド
    @Override
    public SymbologyType GetSymbologyType() {
        return SymbologyType.MicroQR;
    }

    @Override
    public void SetIneffective() {
        // NotSupport is an Enable_State value distinct from TRUE and FALSE, marking the setting as
        // unsupported rather than switched off.
        this.enable = Enable_State.NotSupport;
    }

    // Parcelable実装
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The enum is written with Java serialization, and readFromParcel casts it back after
        // readSerializable; with one field, the two sides stay in step.
        dest.writeSerializable(this.enable);
    }
    public static final Parcelable.Creator<MicroQR> CREATOR
            = new Parcelable.Creator<MicroQR>() {
        @Override
        public MicroQR createFromParcel(Parcel source) { return new MicroQR(source); }
        @Override
        public MicroQR[] newArray(int size) { return new MicroQR[size]; }
    };
    /**
     * Builds an instance from a Parcel; CREATOR.createFromParcel goes through here.
     */
    public MicroQR(Parcel in) {
        readFromParcel(in);
    }
    public void readFromParcel(Parcel in) {
        this.enable      = (Enable_State)in.readSerializable();
    }
}
