package com.mellerix.barcode.decoderparams;

import android.os.Parcel;
import android.os.Parcelable;

import com.mellerix.barcode.decoder.Enable_State;
import com.mellerix.barcode.decoder.SymbologyType;

/**
 * Holds the single decode switch for this symbology and can be carried across process boundaries
 * as a Parcelable.
 */
public class AustralianPostal implements Parcelable, SymbologyInterface{
	
	/**
	 * Decode
	 * <p>
	 * Default:true
	 */
    public Enable_State enable;

    /**
     * <p>
     * A constructor that gives the default values.
     */
    public AustralianPostal() {
        // default values
        enable = Enable_State.TRUE;
    }

	@Override
	public SymbologyType GetSymbologyType() {
		return SymbologyType.AustralianPostal;
	}

	@Override
	public void SetIneffective() {
		 // Marks the setting as unsupported rather than disabled, so callers can tell "off" from
		 // "not available".
		 enable = Enable_State.NotSupport;
	}

	
////////////////Parcel implementation/////////////////////
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Must stay in step with readFromParcel: the parcel holds this one value, and adding a
		// field means writing and reading it in the same position.
		dest.writeSerializable(enable);
	}

   /**
    * reconstruct an object from a parcel.
    * @param in parcel
    */
	public AustralianPostal(Parcel in){
		readFromParcel(in);
	}

	/**
	 * reset the object.
	 * @param in parcel
	 */
	public void readFromParcel(Parcel in){
		// The cast assumes the parcel was written by writeToParcel; any other content fails here
		// with a ClassCastException.
		enable = (Enable_State)in.readSerializable();
	}

    /**
     * This field needs to be in the object of type Parcelable.CREATOR:
     *
     */
	public static final Parcelable.Creator<AustralianPostal>CREATOR = new Parcelable.Creator<AustralianPostal>() {
		public AustralianPostal createFromParcel(Parcel in) {
			return new AustralianPostal(in);
		}
		public AustralianPostal[] newArray(int size) {
			return new AustralianPostal[size];
		}
	};

////////////////////////////////////////////////////////
	
}
