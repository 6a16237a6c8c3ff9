/*
 * Holds the UccCoupon on/off setting, FALSE by default, and carries it across an Android Parcel.
 * GetSymbologyType reports UccCoupon, and SetIneffective sets the setting to NotSupport.
 */
package com.mellerix.barcode.decoderparams;

import android.os.Parcel;
import android.os.Parcelable;

import com.mellerix.barcode.decoder.Enable_State;
import com.mellerix.barcode.decoder.SymbologyType;

/**
 * UccCouponパラメータクラス
 */
public class UccCoupon implements Parcelable, SymbologyInterface {
    // メンバ ---
    /**
     * 有効／無効設定
     */
    public Enable_State enable;


    // コンストラクタ
    /**
     * コンストラクタ
     */
    public UccCoupon() {
        // デフォルト値の設定
        enable = Enable_State.FALSE;
    }

    // メソッド
    @Override
    public SymbologyType GetSymbologyType() {
        return SymbologyType.UccCoupon;
    }

    @Override
    public void SetIneffective() {
        // NotSupport is distinct from FALSE: the setting is marked unsupported rather than merely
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
        // One serialized enum is written, and readFromParcel reads one value back and casts it to
        // Enable_State.
        dest.writeSerializable(this.enable);
    }
    public static final Parcelable.Creator<UccCoupon> CREATOR
            = new Parcelable.Creator<UccCoupon>() {
        @Override
        public UccCoupon createFromParcel(Parcel source) { return new UccCoupon(source); }
        @Override
        public UccCoupon[] newArray(int size) { return new UccCoupon[size]; }
    };
    /**
     * Builds an instance from a Parcel for CREATOR.createFromParcel.
     */
    public UccCoupon(Parcel in) {
        readFromParcel(in);
    }
    public void readFromParcel(Parcel in) {
        this.enable = (Enable_State)in.readSerializable();
    }
}
