package com.mellerix.barcode.decoderparams;

import android.os.Parcel;
import android.os.Parcelable;

import com.mellerix.barcode.decoder.Enable_State;
import com.mellerix.barcode.decoder.SymbologyType;

/**
 * Holds the single decode switch for this symbology and can be carried between processes as a
 * Parcelable.
 */
public class Aztec implements Parcelable, SymbologyInterface{

	/**
	 * Decode
	 * <p>
	 * Default:true
	 */
    public Enable_State enable;

    /**
     * <p>
     * A constructor that gives the default values
     */
    public Aztec() {
        // default values
        enable = Enable_State.TRUE;
    }

	@Override
	public SymbologyType GetSymbologyType() {
		return SymbologyType.Aztec;
	}

	@Override
	public void SetIneffective() {
		 // NotSupport is distinct from FALSE, so readers can tell an unsupported setting from a
		 // disabled one.
		 enable = Enable_State.NotSupport;
	}

	
////////////////Parcel implementation/////////////////////
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The parcel holds only this value; readFromParcel must read the same fields in the same
		// order.
		dest.writeSerializable(enable);
	}

    /**
     * reconstruct an object from a parcel.
     * @param in parcel
     */
	public Aztec(Parcel in){
		readFromParcel(in);
	}


    /**
     * reset the object.
     * @param in parcel
     */
	public void readFromParcel(Parcel in){
		enable = (Enable_State)in.readSerializable();
	}

    /**
     * This field needs to be in the object of type Parcelable.CREATOR:
     *
     */
	public static final Parcelable.Creator<Aztec>CREATOR = new Parcelable.Creator<Aztec>() {
		public Aztec createFromParcel(Parcel in) {
			return new Aztec(in);
		}
		public Aztec[] newArray(int size) {
			return new Aztec[size];
		}
	};
	
////////////////////////////////////////////////////////
}
