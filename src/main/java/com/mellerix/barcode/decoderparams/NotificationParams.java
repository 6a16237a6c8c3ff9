/*
 * Holds the reader's notification settings: a beep pattern, a vibrator switch, a vibration count
 * and an LED duration. It does not implement SymbologyInterface. SetIneffective and the Parcel
 * read and write all cover the same four fields in the same order.
 */
package com.mellerix.barcode.decoderparams;

import android.os.Parcel;
import android.os.Parcelable;

import com.mellerix.barcode.decoder.BeepType;
import com.mellerix.barcode.decoder.Enable_State;

/**
 * 通知パラメータクラス<br>
 * <br>
 */
public class NotificationParams implements Parcelable {
    // メンバ ---
    /**
     * リーダーのビープ音パターン
     */
    public BeepType ReaderBeep;

    /**
     * バイブレーターの機能<br>
     * TRUE or FALSE
     */
    public Enable_State enableVibrator;
    /**
     * バイブレーターの振動回数
     */
    public int vibrationCounter;
    /**
     * LEDの点灯時間
     */
    public int ledDuration;


    // コンストラクタ
    /**
     * コンストラクタ
     */
    public NotificationParams() {
        this.ReaderBeep        = BeepType.Default;
        this.enableVibrator      = Enable_State.FALSE;
        // By default there is one vibration and an LED duration of 0, with the vibrator itself
        // switched off.
        this.vibrationCounter  = 1;
        this.ledDuration       = 0;
    }
    /**
     * Fills all four fields from the Parcel through readFromParcel; CREATOR calls this.
     */
    public NotificationParams(Parcel in) {
        readFromParcel(in);
    }

    public void SetIneffective() {
        // The beep is set to Mute, and the two counts to -1, the int marker for an unsupported
        // setting; only enableVibrator takes NotSupport.
        this.ReaderBeep        = BeepType.Mute;
        this.enableVibrator      = Enable_State.NotSupport;
        this.vibrationCounter  = -1;
        this.ledDuration       = -1;
    }

    // Parcelable実装
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(this.ReaderBeep);
        dest.writeSerializable(this.enableVibrator);
        // Two enums are serialized, then the two ints follow, and readFromParcel mirrors this
        // order exactly.
        dest.writeInt(this.vibrationCounter);
        dest.writeInt(this.ledDuration);
    }
    public static final Parcelable.Creator<NotificationParams> CREATOR
            = new Parcelable.Creator<NotificationParams>() {
        @Override
        public NotificationParams createFromParcel(Parcel source) { return new NotificationParams(source); }
        @Override
        public NotificationParams[] newArray(int size) { return new NotificationParams[size]; }
    };
    public void readFromParcel(Parcel in) {
        this.ReaderBeep        = (BeepType)in.readSerializable();
        this.enableVibrator      = (Enable_State)in.readSerializable();
        this.vibrationCounter  = in.readInt();
        this.ledDuration       = in.readInt();
    }
}
