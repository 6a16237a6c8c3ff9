package com.mellerix.barcode.decoderparams;

import android.os.Parcel;
import android.os.Parcelable;

import com.mellerix.barcode.decoder.Enable_State;
import com.mellerix.barcode.decoder.SymbologyType;

/**
 * The Class GS1DataBarLimited represents the GS1DataBarLimited symbology parameters
 *
 */
public class GS1DataBarLimited implements Parcelable, SymbologyInterface {
    /**
     * Constant that identifies the {@link GS1DataBarLimited} parcelable item.
     */
    public static final Creator<GS1DataBarLimited> CREATOR = new Creator<GS1DataBarLimited>() {
        @Override
        public GS1DataBarLimited createFromParcel(Parcel in) {
            // Delegates to the parcel constructor, which reads fields in writeToParcel order.
            return new GS1DataBarLimited(in);
        }

        @Override
        public GS1DataBarLimited[] newArray(int size) {
            return new GS1DataBarLimited[size];
        }
    };
    /**
     * The barcode is enable.
     */
    public Enable_State enable;
    /**
     * Converts the GS1-DataBarLimited to UPC/EAN.
     */
    public Enable_State convertToUpcEan;

    /**
     * The decoding security level.
     */
    public int securityLevel;

    /**
     * Instantiates a new GS1-DataBarLimited configuration
     */
    public GS1DataBarLimited() {
        // Initializing members
        enable = Enable_State.TRUE;
        convertToUpcEan = Enable_State.FALSE;
        // This symbology starts at security level 3, higher than the 1 used by GS1DataBar14 and
        // GS1DataBarExpanded.
        securityLevel = 3;
    }

    /**
     * Returning the barcode parameters type.
     *
     * @return the symbology type
     */
    @Override
    public SymbologyType GetSymbologyType() {
        return SymbologyType.GS1DataBarLimited;
    }

    /**
     * Method to set all parameters to ineffective.
     * Set the values to NotSupport or -1
     */
    @Override
    public void SetIneffective(){
        enable = Enable_State.NotSupport;
        convertToUpcEan = Enable_State.NotSupport;
        // -1 marks the int as ineffective, alongside NotSupport on both enum fields.
        securityLevel = -1;
    }

    /**
     * Describes the special objects contained in the parcel.
     *
     * @return 0
     */
    @Override
    public int describeContents(){
        // No file descriptors are written.
        return 0;
    }

    /**
     * Writes the parameters to the parcel.
     *
     * @param dest the parcel to write to
     * @param flags the write flags
     */
    @Override
    public void writeToParcel(Parcel dest, int flags){
        // Field order here must match readFromParcel: enable, convertToUpcEan, securityLevel.
        dest.writeSerializable(enable);
        dest.writeSerializable(convertToUpcEan);
        dest.writeInt(securityLevel);
    }

    /**
     * Serialization constructor.
     *
     * @param src the parcel to read from
     */
    public GS1DataBarLimited(Parcel src){
        readFromParcel(src);
    }

    /**
     * Reads the parameters from the parcel.
     *
     * @param src the parcel to read from
     */
    public void readFromParcel(Parcel src){
        // The two Enable_State reads are interchangeable by type, so a wrong order passes the
        // casts and silently swaps the settings.
        enable = (Enable_State) src.readSerializable();
        convertToUpcEan = (Enable_State) src.readSerializable();
        securityLevel = src.readInt();
    }
}
