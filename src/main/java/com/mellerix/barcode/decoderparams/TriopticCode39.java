/*
 * Holds the Trioptic Code 39 on/off setting, off by default, and moves it through an Android
 * Parcel; SetIneffective replaces it with NotSupport.
 */
package com.mellerix.barcode.decoderparams;

import android.os.Parcel;
import android.os.Parcelable;

import com.mellerix.barcode.decoder.Enable_State;
import com.mellerix.barcode.decoder.SymbologyType;

/**
 * TriopticCode39パラメータクラス<br>
 * <br>
 */
public class TriopticCode39 implements Parcelable, SymbologyInterface {
    // メンバ ---
    /**
     * 有効／無効設定
     */
    public Enable_State enable;


    // コンストラクタ
    /**
     * コンストラクタ
     */
    public TriopticCode39() {
        // デフォルト値の設定
        enable = Enable_State.FALSE;
    }


    // メソッド
    @Override
    public SymbologyType GetSymbologyType() {
        return SymbologyType.TriopticCode39;
    }

    @Override
    public void SetIneffective() {
        // NotSupport is distinct from FALSE, so an unsupported symbology is not mistaken for one
        // that is merely disabled.
        this.enable = Enable_State.NotSupport;
    }

    // Parcelable実装
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A single serialized enum is written, and readFromParcel reads exactly one value back, so
        // the two methods must change together.
        dest.writeSerializable(this.enable);
    }
    public static final Parcelable.Creator<TriopticCode39> CREATOR
            = new Parcelable.Creator<TriopticCode39>() {
        @Override
        public TriopticCode39 createFromParcel(Parcel source) { return new TriopticCode39(source); }
        @Override
        public TriopticCode39[] newArray(int size) { return new TriopticCode39[size]; }
    };
    /**
     * CREATOR.createFromParcel uses this to rebuild the object from the Parcel.
     */
    public TriopticCode39(Parcel in) {
        readFromParcel(in);
    }
    public void readFromParcel(Parcel in) {
        this.enable = (Enable_State)in.readSerializable();
    }
}
