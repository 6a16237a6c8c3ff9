package com.mellerix.barcode.decoderparams;

import android.os.Parcel;
import android.os.Parcelable;

import com.mellerix.barcode.decoder.Enable_State;
import com.mellerix.barcode.decoder.SymbologyType;

/**
 * Holds the single decode switch for this postal symbology and can be carried between processes as
 * a Parcelable.
 */
public class DutchPostal implements Parcelable, SymbologyInterface{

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
    public DutchPostal() {
        // default values
        enable = Enable_State.TRUE;
    }

	@Override
	public SymbologyType GetSymbologyType() {
		return SymbologyType.DutchPostal;
	}

	@Override
	public void SetIneffective() {
		 // NotSupport means the setting is unavailable, which is distinct from FALSE.
		 enable = Enable_State.NotSupport;
	}

	
////////////////Parcel implementation/////////////////////
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Only this value is written; readFromParcel must read exactly it.
		dest.writeSerializable(enable);
	}

    /**
     * reconstruct an object from a parcel.
     * @param in parcel
     */
	public DutchPostal(Parcel in){
		readFromParcel(in);
	}

	/**
	 * reset the object
	 * @param in parcel
	 */
	public void readFromParcel(Parcel in){
		enable = (Enable_State)in.readSerializable();
	}

    /**
     * This field needs to be in the object of type Parcelable.CREATOR:
     *
     */
	public static final Parcelable.Creator<DutchPostal>CREATOR = new Parcelable.Creator<DutchPostal>() {
		public DutchPostal createFromParcel(Parcel in) {
			return new DutchPostal(in);
		}
		public DutchPostal[] newArray(int size) {
			return new DutchPostal[size];
		}
	};
	
////////////////////////////////////////////////////////
}
