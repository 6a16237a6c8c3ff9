/*
 * Holds the USPSPostal on/off setting, TRUE by default. GetSymbologyType tags it as USPSPostal,
 * SetIneffective sets it to NotSupport, and the Parcelable members move the single field through a
 * Parcel.
 */
package com.mellerix.barcode.decoderparams;

import android.os.Parcel;
import android.os.Parcelable;

import com.mellerix.barcode.decoder.Enable_State;
import com.mellerix.barcode.decoder.SymbologyType;

/**
 * USPSPostalパラメータクラス<br>
 * <br>
 */
public class USPSPostal implements Parcelable, SymbologyInterface {
    // メンバ ---
    /**
     * 有効／無効設定
     */
    public Enable_State enable;


    // コンストラクタ
    /**
     * コンストラクタ
     */
    public USPSPostal() {
        // デフォルト値の設定
        this.enable = Enable_State.TRUE;
    }


    // メソッド
    @Override
    public SymbologyType GetSymbologyType() {
        return SymbologyType.USPSPostal;
    }

    @Override
    public void SetIneffective() {
        // NotSupport rather than FALSE marks the symbology as unsupported instead of disabled.
        this.enable = Enable_State.NotSupport;
    }

    // Parcelable実装
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The enum goes through Java serialization, and readFromParcel casts it back to
        // Enable_State.
        dest.writeSerializable(this.enable);
    }
    public static final Parcelable.Creator<USPSPostal> CREATOR
            = new Parcelable.Creator<USPSPostal>() {
        @Override
        public USPSPostal createFromParcel(Parcel source) { return new USPSPostal(source); }
        @Override
        public USPSPostal[] newArray(int size) { return new USPSPostal[size]; }
    };
    /**
     * Fills the field from a Parcel through readFromParcel; CREATOR uses this.
     */
    public USPSPostal(Parcel in) {
        readFromParcel(in);
    }
    public void readFromParcel(Parcel in) {
        this.enable = (Enable_State)in.readSerializable();
    }

}
