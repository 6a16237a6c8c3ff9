package com.mellerix.barcode.decoderparams;

import android.os.Parcel;
import android.os.Parcelable;

import com.mellerix.barcode.decoder.Enable_State;
import com.mellerix.barcode.decoder.SymbologyType;

/**
 * The Class GS1DataBar14 represents the GS1DataBar14 symbology parameters
 *
 */
public class GS1DataBar14 implements Parcelable, SymbologyInterface {

    /**
     * Constant that identifies the {@link GS1DataBar14} parcelable item.
     */
    public static final Creator<GS1DataBar14> CREATOR = new Creator<GS1DataBar14>() {
        @Override
        public GS1DataBar14 createFromParcel(Parcel in) {
            // Delegates to the parcel constructor, which reads fields in writeToParcel order.
            return new GS1DataBar14(in);
        }

        @Override
        public GS1DataBar14[] newArray(int size) {
            return new GS1DataBar14[size];
        }
    };

    /**
     * The barcode is enable.
     */
    public Enable_State enable;

    /**
     * To convert GS1-DataBar14 to UPC/EAN.
     */
    public Enable_State convertToUpcEan;

    /**
     * The decoding security level.
     */
    public int securityLevel;

    /**
     * Instantiates a new Barcode parameter object for GS1DataBar14.
     */
    public GS1DataBar14(){
        // Initializing members
        enable = Enable_State.TRUE;
        convertToUpcEan = Enable_State.FALSE;
        // The default security level is 1; GS1DataBarLimited starts at 3.
        securityLevel = 1;
    }

    /**
     * Returning the barcode parameters type.
     *
     * @return GS1-DataBar14 symbology type
     */
    @Override
    public SymbologyType GetSymbologyType(){
        return SymbologyType.GS1DataBar14;
    }

    /**
     * Method to set all parameters to ineffective.
     * Set the values to NotSupport or -1
     */
    @Override
    public void SetIneffective(){
        enable = Enable_State.NotSupport;
        convertToUpcEan = Enable_State.NotSupport;
        // -1 marks the int as ineffective, alongside NotSupport on the enum fields.
        securityLevel = -1;
    }


    /**
     * Describes the special objects contained in the parcel.
     *
     * @return 0
     */
    @Override
    public int describeContents(){
        // No file descriptors are written, so no content flags are set.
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
        // Order is enable, convertToUpcEan, then securityLevel; readFromParcel reads the same
        // sequence.
        dest.writeSerializable(enable);
        dest.writeSerializable(convertToUpcEan);
        dest.writeInt(securityLevel);
    }

    /**
     * Serialization constructor.
     *
     * @param src the parcel to read from
     */
    public GS1DataBar14(Parcel src){
        readFromParcel(src);
    }

    /**
     * Reads the parameters from the parcel.
     *
     * @param src the parcel to read from
     */
    public void readFromParcel(Parcel src){
        // Both enum fields are Enable_State, so reading them in swapped order raises no error but
        // exchanges the values.
        enable = (Enable_State) src.readSerializable();
        convertToUpcEan = (Enable_State) src.readSerializable();
        securityLevel = src.readInt();
    }
}
