package com.mellerix.barcode.decoderparams;

import android.os.Parcel;
import android.os.Parcelable;

import com.mellerix.barcode.decoder.Enable_State;
import com.mellerix.barcode.decoder.SymbologyType;

/**
 * The Class Industrial2Of5 is the class that represents the Industrial2Of5 symbology.
 *
 */
public class Industrial2Of5 implements Parcelable, SymbologyInterface {
    /**
     * Constant that identifies the {@link Industrial2Of5} parcelable item.
     */
    public static final Creator<Industrial2Of5> CREATOR = new Creator<Industrial2Of5>() {
        @Override
        public Industrial2Of5 createFromParcel(Parcel in) {
            // Delegates to the parcel constructor, which reads fields in writeToParcel order.
            return new Industrial2Of5(in);
        }

        @Override
        public Industrial2Of5[] newArray(int size) {
            return new Industrial2Of5[size];
        }
    };
    /**
     * The barcode is enable.
     */
    public Enable_State enable;
    /**
     * Length 1.
     */
    public int length1;
    /**
     * Length 2.
     */
    public int length2;

    /**
     * Instantiates a new symbology Industrial 2Of5.
     */
    public Industrial2Of5(){
        // Initializing members
        enable = Enable_State.TRUE;
        // Both lengths are plain ints with no range check here; any value, including -1, is passed
        // through to the parcel.
        length1 = 4;
        length2 = 55;
    }

    /**
     * Method to set all parameters to ineffective.
     * Set the values to NotSupport or -1
     */
    @Override
    public void SetIneffective(){
        enable = Enable_State.NotSupport;
        // -1 marks both lengths as ineffective, since an int has no NotSupport value.
        length1 = -1;
        length2 = -1;
    }

    /**
     * Returning the barcode parameters type.
     *
     * @return the symbology type
     */
    @Override
    public SymbologyType GetSymbologyType() {
        return SymbologyType.Industrial2Of5;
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
        // Order is enable, length1, length2; readFromParcel must read the two ints in the same
        // order, or the lengths are swapped without error.
        dest.writeSerializable(enable);
        dest.writeInt(length1);
        dest.writeInt(length2);
    }

    /**
     * Serialization constructor.
     *
     * @param src the parcel to read from
     */
    public Industrial2Of5(Parcel src){
        // Defaults are not applied; all fields come from the parcel.
        readFromParcel(src);
    }

    /**
     * Reads the parameters from the parcel.
     * @param src the parcel to read from
     */
    public void readFromParcel(Parcel src){
        enable = (Enable_State) src.readSerializable();
        length1 = src.readInt();
        length2 = src.readInt();
    }
}
