/*
 * Holds the QR Code on/off setting, TRUE by default, and carries it across an Android Parcel.
 * GetSymbologyType tags it as QRCode, and SetIneffective sets it to NotSupport.
 */
package com.mellerix.barcode.decoderparams;

import android.os.Parcel;
import android.os.Parcelable;

import com.mellerix.barcode.decoder.Enable_State;
import com.mellerix.barcode.decoder.SymbologyType;

/**
 * QRCodeパラメータクラス<br>
 * <br>
 */
public class QRCode implements Parcelable, SymbologyInterface {
    // メンバ ---
    /**
     * 有効／無効設定
     */
    public Enable_State enable;

    // コンストラクタ
    /**
     * コンストラクタ
     */
    public QRCode() {
        // デフォルト値の設定
        enable = Enable_State.TRUE;
    }

    // メソッド
    @Override
    public SymbologyType GetSymbologyType() {
        return SymbologyType.QRCode;
    }

    @Override
    public void SetIneffective() {
        // NotSupport differs from FALSE: it marks the setting as unsupported rather than switched
        // off.
        this.enable = Enable_State.NotSupport;
    }

    // Parcelable実装
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // One serialized enum is written, and readFromParcel casts the value it reads back to
        // Enable_State.
        dest.writeSerializable(this.enable);
    }
    public static final Parcelable.Creator<QRCode> CREATOR
            = new Parcelable.Creator<QRCode>() {
        @Override
        public QRCode createFromParcel(Parcel source) { return new QRCode(source); }
        @Override
        public QRCode[] newArray(int size) { return new QRCode[size]; }
    };
    /**
     * Builds an instance from a Parcel; CREATOR.createFromParcel goes through here.
     */
    public QRCode(Parcel in) {
        readFromParcel(in);
    }
    public void readFromParcel(Parcel in) {
        this.enable = (Enable_State)in.readSerializable();
    }
}
