/*
 * Holds the settings for how decoded data is delivered, mixing enum flags, three strings and a
 * delimiter char. The no-arg constructor supplies working defaults. SetIneffective marks the enum
 * fields NotSupport and blanks the strings and the char. writeToParcel and readFromParcel exchange
 * the ten fields in one fixed order, and the class has no SymbologyInterface.
 */
package com.mellerix.barcode.decoderparams;

import android.os.Parcel;
import android.os.Parcelable;

import com.mellerix.barcode.decoder.Enable_State;
import com.mellerix.barcode.decoder.KeyboardEmulationType;
import com.mellerix.barcode.decoder.OutputEnterChar;
import com.mellerix.barcode.decoder.OutputEnterWay;

/**
 * リーダー出力設定パラメータクラス<br>
 * <br>
 */
public class ReaderOutputConfiguration implements Parcelable {
    // メンバ ---
    /**
     * キーボードエミュレーションの種類
     */
    public KeyboardEmulationType enableKeyboardEmulation;

    /**
     * 自動的にEnterキーを付加する方法<br>
     * SuffixData : サフィックスに従う
     */
    public OutputEnterWay autoEnterWay;
    /**
     * 自動的に付加するEnterキーについて（改行コード）
     */
    public OutputEnterChar autoEnterChar;

    /**
     * 読取りデータのバーコード種別ヘッダーの付加<br>
     * TRUE or FALSE
     */
    public Enable_State showCodeType;
    /**
     * 読取りデータのバーコード長ヘッダーの付加<br>
     * TRUE or FALSE
     */
    public Enable_State showCodeLen;

    /**
     * プリフィックスコード設定
     */
    public String szPrefixCode;
    /**
     * サフィックスコード設定
     */
    public String szSuffixCode;

    /**
     * 区切り文字
     */
    public char useDelim;

    /**
     * バーコードのCodeset移換設定<br>
     * EX. "windows-1252"
     */
    public String szCharsetName;

    /**
     * バーコードデータ格納前に、バッファクリア<br>
     * TRUE or FALSE
     */
    public Enable_State clearPreviousData;


    // コンストラクタ
    /**
     * コンストラクタ
     */
    public ReaderOutputConfiguration() {
        // By default output goes through the input method, the Enter key follows the suffix data
        // with Return as its character, and no type or length header is added.
        this.enableKeyboardEmulation	= KeyboardEmulationType.InputMethod;
        this.autoEnterWay			= OutputEnterWay.SuffixData;
        this.autoEnterChar			= OutputEnterChar.Return;
        this.showCodeType			= Enable_State.FALSE;
        this.showCodeLen			= Enable_State.FALSE;
        this.szPrefixCode			= "";
        this.szSuffixCode			= "";
        this.useDelim               = '\0';
        // The charset defaults to windows-1252 here, but SetIneffective clears it to an empty
        // string, so the field can hold either.
        this.szCharsetName         	= "windows-1252";
        this.clearPreviousData      = Enable_State.FALSE;
    }
    /**
     * Builds an instance from a Parcel for CREATOR; the fields come only from readFromParcel, not
     * from the constructor defaults.
     */
    public ReaderOutputConfiguration(Parcel in) {
        readFromParcel(in);
    }

    public void SetIneffective() {
        this.enableKeyboardEmulation	= KeyboardEmulationType.NotSupport;
        this.autoEnterWay			    = OutputEnterWay.NotSupport;
        this.autoEnterChar			    = OutputEnterChar.NotSupport;
        this.showCodeType			    = Enable_State.NotSupport;
        this.showCodeLen			    = Enable_State.NotSupport;
        // Strings have no NotSupport value, so the ineffective state leaves the prefix, suffix and
        // charset name empty and the delimiter at '\0'.
        this.szPrefixCode			    = "";
        this.szSuffixCode			    = "";
        this.useDelim               = '\0';
        this.szCharsetName         	    = "";
        this.clearPreviousData      = Enable_State.NotSupport;
    }

    // Parcelable実装
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(this.enableKeyboardEmulation);
        dest.writeSerializable(this.autoEnterWay);
        dest.writeSerializable(this.autoEnterChar);
        dest.writeSerializable(this.showCodeType);
        dest.writeSerializable(this.showCodeLen);
        dest.writeString(this.szPrefixCode);
        dest.writeString(this.szSuffixCode);
        // The char is widened to an int for writeInt, and readFromParcel narrows it back with a
        // (char) cast, which keeps all 16 bits. For example, ';' goes out as 59 and comes back as
        // ';'.
        dest.writeInt(this.useDelim);
        dest.writeString(this.szCharsetName);
        dest.writeSerializable(this.clearPreviousData);
    }
    public static final Parcelable.Creator<ReaderOutputConfiguration> CREATOR
            = new Parcelable.Creator<ReaderOutputConfiguration>() {
        @Override
        public ReaderOutputConfiguration createFromParcel(Parcel source) { return new ReaderOutputConfiguration(source); }
        @Override
        public ReaderOutputConfiguration[] newArray(int size) { return new ReaderOutputConfiguration[size]; }
    };
    /**
     * Reads the ten fields in exactly the order writeToParcel wrote them: five enums, two strings,
     * the delimiter int, the charset string and one final enum.
     */
    public void readFromParcel(Parcel in) {
        this.enableKeyboardEmulation	= (KeyboardEmulationType)in.readSerializable();
        this.autoEnterWay			= (OutputEnterWay)in.readSerializable();
        this.autoEnterChar			= (OutputEnterChar)in.readSerializable();
        this.showCodeType			= (Enable_State)in.readSerializable();
        this.showCodeLen			= (Enable_State)in.readSerializable();
        this.szPrefixCode			= in.readString();
        this.szSuffixCode			= in.readString();
        this.useDelim               = (char)in.readInt();
        this.szCharsetName         	= in.readString();
        this.clearPreviousData      = (Enable_State)in.readSerializable();
    }
}
