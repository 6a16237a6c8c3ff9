package com.mellerix.barcode.decoderparams;

import android.os.Parcel;
import android.os.Parcelable;

import com.mellerix.barcode.decoder.Enable_State;
import com.mellerix.barcode.decoder.InterCharacterGapSize;
import com.mellerix.barcode.decoder.InverseType;
import com.mellerix.barcode.decoder.RedundancyLevel;
import com.mellerix.barcode.decoder.ScanAngleType;
import com.mellerix.barcode.decoder.SecurityLevel;
import com.mellerix.barcode.decoder.TransmitCodeIDType;
import com.mellerix.barcode.decoder.TriggerType;

/**
 * A class describing the settings of user preferences
 */
public class UserPreference implements  Parcelable{

    /**
     * Add-on security level.
     * It defaults to 10.
     */
    public int addonSecurityLevel;

    /**
     * Present product information in "Enter configuration mode" command mode.
     * It defaults to false.
     */
    public Enable_State displayMode;

    /**
     * Set the laser on time (msec).
     * It defaults to 3000.
     */
    public int laserOnTime;

    /**
     * Inverse barcode setting. A black and white bar is reversed.
     * It defaults to InverseType.RegularOnly.
     * @see InverseType
     */
    public InverseType negativeBarcodes;

    /**
     * Pick List mode setting.
     * It defaults to false.
     */
    public Enable_State pickListMode;

    /**
     * Redundancy level for code reading.
     * It defaults to One.
     * @see RedundancyLevel
     */
    public RedundancyLevel redundancyLevel;

    /**
     * Scan angle setting.
     * It defaults to Wide.
     * @see ScanAngleType
     */
    public ScanAngleType scanAngle;

    /**
     * Security level for code reading.
     * It defaults to Zero.
     * @see SecurityLevel
     */
    public SecurityLevel securityLevel;

    /**
     * Set the time out between the same barcode symbols (msec).
     * It defaults to 1000.
     */
    public int timeoutBetweenSameSymbol;

    /**
     * Character string appended at the beginning of the barcode data when reading.
     * It defaults to None.
     * @see TransmitCodeIDType
     */
    public TransmitCodeIDType transmitCodeIdChar;

    /**
     * Trigger mode.
     * It defaults to LevelMode.
     * @see TriggerType
     */
    public TriggerType triggerMode;

    /**
     * Set to true to turn on the illumination while decoding.
     * It defaults to true.
     */
    public Enable_State decodingIllumination;

    /**
     * Set to True to turn on the aim while decoding.
     * It defaults to true.
     */
    public Enable_State decodingAimingPattern;

    /**
     * Inter character gap setting.
     * It defaults to Normal.
     * @see InterCharacterGapSize
     */
    public InterCharacterGapSize interCharGapSize;

    /**
     * Decoding timeout before the trigger is released (msec).
     * It defaults to 900000 (15min).
     */
    public int timeoutPresentationMode;

    /**
     * Constructor
     */
    public UserPreference()
    {
        // These values must agree with the defaults stated in each field's documentation; change
        // both together.
        addonSecurityLevel = 10;
        displayMode = Enable_State.FALSE;
        laserOnTime = 3000;
        negativeBarcodes = InverseType.RegularOnly;
        pickListMode = Enable_State.FALSE;
        redundancyLevel = RedundancyLevel.One;
        scanAngle = ScanAngleType.Wide;
        securityLevel = SecurityLevel.Zero;
        timeoutBetweenSameSymbol = 1000;
        transmitCodeIdChar = TransmitCodeIDType.None;
        triggerMode = TriggerType.LevelMode;
        decodingIllumination = Enable_State.TRUE;
        decodingAimingPattern = Enable_State.TRUE;
        interCharGapSize = InterCharacterGapSize.Normal;
        // 15 min * 60 s * 1000 ms = 900000 ms, the default presentation-mode timeout.
        timeoutPresentationMode = 15 * 60 * 1000; //900000 ms
    }

    /**
     * Sets a flag indicating that all parameters in the object are invalid
     */
    public void SetIneffective()
    {
        // The int fields have no NotSupport value, so -1 marks them as unsupported; any real value
        // must therefore be non-negative.
        addonSecurityLevel = -1;
        displayMode = Enable_State.NotSupport;
        laserOnTime = -1;
        negativeBarcodes = InverseType.NotSupport;
        pickListMode = Enable_State.NotSupport;
        redundancyLevel = RedundancyLevel.NotSupport;
        scanAngle = ScanAngleType.NotSupport;
        securityLevel = SecurityLevel.NotSupport;
        timeoutBetweenSameSymbol = -1;
        transmitCodeIdChar = TransmitCodeIDType.NotSupport;
        triggerMode = TriggerType.NotSupport;
        decodingIllumination = Enable_State.NotSupport;
        decodingAimingPattern = Enable_State.NotSupport;
        interCharGapSize = InterCharacterGapSize.NotSupport;
        timeoutPresentationMode = -1;
    }

    /**
     * No file descriptors are written, so no content flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Ints and serialized enums are interleaved in field order; readFromParcel must use the
        // same order and the same read method at each position.
        out.writeInt(this.addonSecurityLevel);
        out.writeSerializable(this.displayMode);
        out.writeInt(this.laserOnTime);
        out.writeSerializable(this.negativeBarcodes);
        out.writeSerializable(this.pickListMode);
        out.writeSerializable(this.redundancyLevel);
        out.writeSerializable(this.scanAngle);
        out.writeSerializable(this.securityLevel);
        out.writeInt(this.timeoutBetweenSameSymbol);
        out.writeSerializable(this.transmitCodeIdChar);
        out.writeSerializable(this.triggerMode);
        out.writeSerializable(this.decodingIllumination);
        out.writeSerializable(this.decodingAimingPattern);
        out.writeSerializable(this.interCharGapSize);
        out.writeInt(this.timeoutPresentationMode);
    }

    /**
     * Required by the Parcelable contract; Android finds this field by the name CREATOR through
     * reflection.
     */
    public static final Parcelable.Creator<UserPreference> CREATOR
            = new Parcelable.Creator<UserPreference>() {
        public UserPreference createFromParcel(Parcel in) {
            return new UserPreference(in);
        }

        public UserPreference[] newArray(int size) {
            return new UserPreference[size];
        }
    };

    /**
     * Fields come only from the parcel, so the constructor defaults do not apply.
     */
    public UserPreference(Parcel in) {
        readFromParcel(in);
    }

    public void readFromParcel(Parcel in) {
        // Reading an int where an enum was written, or the reverse, misaligns every later field,
        // so this sequence must match writeToParcel exactly.
        this.addonSecurityLevel = in.readInt();
        this.displayMode = (Enable_State) in.readSerializable();
        this.laserOnTime = in.readInt();
        this.negativeBarcodes = (InverseType) in.readSerializable();
        this.pickListMode = (Enable_State) in.readSerializable();
        this.redundancyLevel = (RedundancyLevel) in.readSerializable();
        this.scanAngle = (ScanAngleType) in.readSerializable();
        this.securityLevel = (SecurityLevel) in.readSerializable();
        this.timeoutBetweenSameSymbol = in.readInt();
        this.transmitCodeIdChar = (TransmitCodeIDType) in.readSerializable();
        this.triggerMode = (TriggerType) in.readSerializable();
        this.decodingIllumination = (Enable_State) in.readSerializable();
        this.decodingAimingPattern = (Enable_State) in.readSerializable();
        this.interCharGapSize = (InterCharacterGapSize) in.readSerializable();
        this.timeoutPresentationMode = in.readInt();
    }
}
