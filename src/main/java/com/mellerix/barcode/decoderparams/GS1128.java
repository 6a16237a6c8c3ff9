package com.mellerix.barcode.decoderparams;

import android.os.Parcel;
import android.os.Parcelable;

import com.mellerix.barcode.decoder.Enable_State;
import com.mellerix.barcode.decoder.SymbologyType;

/**
 * The Class GS1128 represents the GS1128 symbology parameters
 *
 */
public class GS1128 implements Parcelable, SymbologyInterface {
    /**
     * Constant that identifies the {@link GS1128} parcelable item.
     */
    public static final Creator<GS1128> CREATOR = new Creator<GS1128>() {
        @Override
        public GS1128 createFromParcel(Parcel in) {
            // Delegates to the parcel constructor so the read order lives only in readFromParcel.
            return new GS1128(in);
        }

        @Override
        public GS1128[] newArray(int size) {
            return new GS1128[size];
        }
    };
    /**
     * The barcode is enable.
     */
    public Enable_State enable;
    /**
     * The field separator used when reading a GS1-128 symbol.
     */
    public String fieldSeparator;
    /**
     * To enable the Application Identifiers
     */
    public Enable_State enableApplicationIdentifier;
    /**
     * The first application identifier mark.
     */
    public String applicationIdentifierMark1;
    /**
     * The second application identifier mark.
     */
    public String applicationIdentifierMark2;

    /**
     * Instantiates a new GS1-128 configuration
     */
    public GS1128() {
        // Initializing members.
        enable = Enable_State.TRUE;
        // The separator and both marks start as empty strings rather than null.
        fieldSeparator = "";
        enableApplicationIdentifier = Enable_State.FALSE;
        applicationIdentifierMark1 = "";
        applicationIdentifierMark2 = "";
    }

    /**
     * Returning the barcode parameters type.
     *
     * @return the symbology type
     */
    @Override
    public SymbologyType GetSymbologyType() {
        return SymbologyType.GS1128;
    }

    /**
     * Method to set all parameters to ineffective.
     * Set the values to NotSupport or empty strings.
     */
    @Override
    public void SetIneffective(){
        enable = Enable_State.NotSupport;
        // The strings reset to the same empty value the constructor uses, so only the NotSupport
        // enum fields mark this object as ineffective.
        fieldSeparator = "";
        enableApplicationIdentifier = Enable_State.NotSupport;
        applicationIdentifierMark1 = "";
        applicationIdentifierMark2 = "";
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
        // Enums go through writeSerializable and strings through writeString; readFromParcel must
        // use the matching reader at each position in this same order.
        dest.writeSerializable(enable);
        dest.writeString(fieldSeparator);
        dest.writeSerializable(enableApplicationIdentifier);
        dest.writeString(applicationIdentifierMark1);
        dest.writeString(applicationIdentifierMark2);
    }

    /**
     * Serialization constructor.
     *
     * @param src the parcel to read from
     */
    public GS1128(Parcel src){
        // Defaults from the no-argument constructor are not applied; every field comes from the
        // parcel.
        readFromParcel(src);
    }

    /**
     * Reads the parameters from the parcel.
     *
     * @param src the parcel to read from
     */
    public void readFromParcel(Parcel src){
        enable = (Enable_State) src.readSerializable();
        // readString returns null when a null string was written, so fields that were null before
        // writing arrive as null.
        fieldSeparator = src.readString();
        enableApplicationIdentifier = (Enable_State) src.readSerializable();
        applicationIdentifierMark1 = src.readString();
        applicationIdentifierMark2 = src.readString();
    }
}
