/*
 * Holds the MSI decoder settings, mixing Enable_State and other enum fields with two int length
 * values. The constructor fills defaults, and SetIneffective switches every enum to NotSupport and
 * both ints to -1. writeToParcel and readFromParcel move the six fields in one shared order.
 */
package com.mellerix.barcode.decoderparams;

import android.os.Parcel;
import android.os.Parcelable;

import com.mellerix.barcode.decoder.DigitAlgorithm;
import com.mellerix.barcode.decoder.Enable_State;
import com.mellerix.barcode.decoder.MsiDigitOption;
import com.mellerix.barcode.decoder.SymbologyType;

/**
 * MSIパラメータクラス<br>
 * <br>
 */
public class Msi implements Parcelable, SymbologyInterface {
    // メンバ ---
    /**
     * 有効／無効設定
     */
    public Enable_State enable;

    /**
     * バーコード桁数１<br>
     * コード桁数の設定による読取りの可否
     */
    public int length1;
    /**
     * バーコード桁数２<br>
     * コード桁数の設定による読取りの可否
     */
    public int length2;

    /**
     * チェックデジット種類
     */
    public MsiDigitOption checkDigitOption;
    /**
     * チェックデジットの転送<br>
     * TRUE or FALSE
     */
    public Enable_State transmitCheckDigit;
    /**
     * アルゴリズム
     */
    public DigitAlgorithm checkDigitAlgorithm;

    // コンストラクタ
    /**
     * コンストラクタ
     */
    public Msi() {
        // デフォルト値の設定
        enable					= Enable_State.TRUE;
        // Defaults are length1 4 and length2 55; nothing in this class checks their order or
        // range.
        length1					= 4;
        length2					= 55;
        checkDigitOption		= MsiDigitOption.OneDigit;
        transmitCheckDigit	= Enable_State.FALSE;
        checkDigitAlgorithm	= DigitAlgorithm.DoubleModulo_10;
    }

    @Override
    public SymbologyType GetSymbologyType() {
        return SymbologyType.Msi;
    }

    @Override
    public void SetIneffective() {
        this.enable               = Enable_State.NotSupport;
        // An int cannot hold NotSupport, so -1 marks an unsupported length here, outside the
        // defaults of 4 and 55.
        this.length1              = -1;
        this.length2              = -1;
        this.checkDigitOption     = MsiDigitOption.NotSupport;
        this.transmitCheckDigit   = Enable_State.NotSupport;
        this.checkDigitAlgorithm  = DigitAlgorithm.NotSupport;
    }

    // Parcelable実装
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(this.enable);
        // The two lengths go as plain ints between the serialized enums. readFromParcel must read
        // them at the same positions, because a Parcel carries no field names.
        dest.writeInt(this.length1);
        dest.writeInt(this.length2);
        dest.writeSerializable(this.checkDigitOption);
        dest.writeSerializable(this.transmitCheckDigit);
        dest.writeSerializable(this.checkDigitAlgorithm);
    }
    public static final Parcelable.Creator<Msi> CREATOR
            = new Parcelable.Creator<Msi>() {
        @Override
        public Msi createFromParcel(Parcel source) { return new Msi(source); }
        @Override
        public Msi[] newArray(int size) { return new Msi[size]; }
    };
    /**
     * Rebuilds an instance through readFromParcel; CREATOR.createFromParcel calls this.
     */
    public Msi(Parcel in) {
        readFromParcel(in);
    }
    public void readFromParcel(Parcel in) {
        this.enable              = (Enable_State)in.readSerializable();
        this.length1             = in.readInt();
        this.length2             = in.readInt();
        this.checkDigitOption    = (MsiDigitOption)in.readSerializable();
        this.transmitCheckDigit  = (Enable_State)in.readSerializable();
        this.checkDigitAlgorithm = (DigitAlgorithm)in.readSerializable();
    }

}
