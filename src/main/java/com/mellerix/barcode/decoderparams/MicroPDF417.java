/*
 * Holds the MicroPDF417 decoder settings as two Enable_State values, both FALSE by default.
 * GetSymbologyType tags the object as MicroPDF417, and SetIneffective marks every setting
 * NotSupport. The Parcelable members carry the two fields across a Parcel in a fixed order, which
 * writeToParcel and readFromParcel must share.
 */
package com.mellerix.barcode.decoderparams;

import android.os.Parcel;
import android.os.Parcelable;

import com.mellerix.barcode.decoder.Enable_State;
import com.mellerix.barcode.decoder.SymbologyType;

/**
 * MicroPDF417クラス<br>
 * <br>
 */
public class MicroPDF417 implements Parcelable, SymbologyInterface {
    // メンバ ---
    /**
     * 有効／無効設定
     */
    public Enable_State enable;
    /**
     * Code128エミュレーション<br>
     * TRUE または FALSE
     */
    public Enable_State code128Emulation;


    // コンストラクタ
    /**
     * コンストラクタ
     */
    public MicroPDF417() {
        // デフォルト値の設定
        enable            = Enable_State.FALSE;
        code128Emulation	= Enable_State.FALSE;
    }

    // メソッド
    @Override
    public SymbologyType GetSymbologyType() {
        return SymbologyType.MicroPDF417;
    }

    @Override
    public void SetIneffective() {
        // Both fields become NotSupport, a third Enable_State value, so an unsupported setting is
        // kept apart from TRUE and FALSE.
        this.enable           = Enable_State.NotSupport;
        this.code128Emulation = Enable_State.NotSupport;
    }

    // Parcelable実装
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written as enable first, then code128Emulation, and readFromParcel reads them back in
        // this order; both are Enable_State, so reordering one side would silently swap the
        // values.
        dest.writeSerializable(this.enable);
        dest.writeSerializable(this.code128Emulation);
    }
    public static final Parcelable.Creator<MicroPDF417> CREATOR
            = new Parcelable.Creator<MicroPDF417>() {
        @Override
        public MicroPDF417 createFromParcel(Parcel source) { return new MicroPDF417(source); }
        @Override
        public MicroPDF417[] newArray(int size) { return new MicroPDF417[size]; }
    };
    /**
     * Rebuilds the fields only through readFromParcel; CREATOR.createFromParcel calls this.
     */
    public MicroPDF417(Parcel in) {
        readFromParcel(in);
    }
    public void readFromParcel(Parcel in) {
        this.enable           = (Enable_State)in.readSerializable();
        this.code128Emulation	= (Enable_State)in.readSerializable();
    }
}
