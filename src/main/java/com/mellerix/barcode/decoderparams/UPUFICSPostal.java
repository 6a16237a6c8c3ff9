/*
 * Holds the UPUFICSPostal on/off setting, TRUE by default, and moves it through an Android Parcel.
 * GetSymbologyType reports UPUFICSPostal, and SetIneffective switches the setting to NotSupport.
 */
package com.mellerix.barcode.decoderparams;

import android.os.Parcel;
import android.os.Parcelable;

import com.mellerix.barcode.decoder.Enable_State;
import com.mellerix.barcode.decoder.SymbologyType;

/**
 * UPUFICSPostalパラメータクラス<br>
 * <br>
 */
public class UPUFICSPostal implements Parcelable, SymbologyInterface {
    // メンバ ---
    /**
     * 有効／無効設定
     */
    public Enable_State enable;

    /**
     * コンストラクタ
     */
    public UPUFICSPostal() {
        // デフォルト値の設定
        enable = Enable_State.TRUE;
    }

    // メソッド
    @Override
    public SymbologyType GetSymbologyType() {
        return SymbologyType.UPUFICSPostal;
    }

    @Override
    public void SetIneffective() {
        // NotSupport is a separate state from FALSE, marking the setting as unsupported rather
        // than off.
        this.enable = Enable_State.NotSupport;
    }

    // Parcelable実装
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // One serialized enum is written, and readFromParcel must read exactly this one value
        // back.
        dest.writeSerializable(this.enable);
    }
    public static final Parcelable.Creator<UPUFICSPostal> CREATOR
            = new Parcelable.Creator<UPUFICSPostal>() {
        @Override
        public UPUFICSPostal createFromParcel(Parcel source) { return new UPUFICSPostal(source); }
        @Override
        public UPUFICSPostal[] newArray(int size) { return new UPUFICSPostal[size]; }
    };
    /**
     * Rebuilds an instance from a Parcel; CREATOR.createFromParcel calls this.
     */
    public UPUFICSPostal(Parcel in) {
        readFromParcel(in);
    }
    public void readFromParcel(Parcel in) {
        this.enable = (Enable_State)in.readSerializable();
    }
}
