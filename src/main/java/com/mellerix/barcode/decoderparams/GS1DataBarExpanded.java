package com.mellerix.barcode.decoderparams;

import android.os.Parcel;
import android.os.Parcelable;

import com.mellerix.barcode.decoder.Enable_State;
import com.mellerix.barcode.decoder.SymbologyType;

/**
 * The Class GS1DataBarExpanded represents the GS1DataBarExpanded symbology parameters
 *
 */
public class GS1DataBarExpanded implements Parcelable, SymbologyInterface {
    /**
     * Constant that identifies the {@link GS1DataBarExpanded} parcelable item.
     */
    public static final Creator<GS1DataBarExpanded> CREATOR = new Creator<GS1DataBarExpanded>() {
        @Override
        public GS1DataBarExpanded createFromParcel(Parcel in) {
            // Delegates to the parcel constructor, which reads fields in writeToParcel order.
            return new GS1DataBarExpanded(in);
        }

        @Override
        public GS1DataBarExpanded[] newArray(int size) {
            return new GS1DataBarExpanded[size];
        }
    };
    /**
     * The barcode is enable.
     */
    public Enable_State enable;
    /**
     * The field separator used when reading a GS1-DataBarExpanded symbol.
     */
    public String fieldSeparator;

    /**
     * The decoding security level.
     */
    public int securityLevel;

    /**
     * Instantiates a new GS1-DataBarExpanded configuration
     */
    public GS1DataBarExpanded(){
        // Initializing members.
        enable = Enable_State.TRUE;
        fieldSeparator = "";
        // The default security level is 1, the same as GS1DataBar14.
        securityLevel = 1;
    }

    /**
     * Returning the barcode parameters type.
     *
     * @return the symbology type
     */
    @Override
    public SymbologyType GetSymbologyType() {
        return SymbologyType.GS1DataBarExpanded;
    }

    /**
     * Method to set all parameters to ineffective.
     * Set the values to NotSupport, an empty string or -1
     */
    @Override
    public void SetIneffective(){
        enable = Enable_State.NotSupport;
        // The separator resets to the constructor default, so enable being NotSupport and
        // securityLevel being -1 are what mark the ineffective state.
        fieldSeparator = "";
        securityLevel = -1;
    }

    /**
     * Describes the special objects contained in the parcel.
     *
     * @return 0
     */
    @Override
    public int describeContents(){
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
        // Each position uses a different writer: serializable, string, int. readFromParcel must
        // use the matching readers in this order.
        dest.writeSerializable(enable);
        dest.writeString(fieldSeparator);
        dest.writeInt(securityLevel);
    }

    /**
     * Serialization constructor.
     *
     * @param src the parcel to read from
     */
    public GS1DataBarExpanded(Parcel src){
        readFromParcel(src);
    }

    /**
     * Reads the parameters from the parcel.
     *
     * @param src the parcel to read from
     */
    public void readFromParcel(Parcel src){
        enable = (Enable_State) src.readSerializable();
        // A null separator written by writeString comes back as null here, not as an empty string.
        fieldSeparator = src.readString();
        securityLevel = src.readInt();
    }
}
