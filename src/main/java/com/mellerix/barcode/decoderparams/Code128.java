package com.mellerix.barcode.decoderparams;

import android.os.Parcel;
import android.os.Parcelable;

import com.mellerix.barcode.decoder.Enable_State;
import com.mellerix.barcode.decoder.SymbologyType;

/**
 * Holds the single decode switch for Code 128 and can be carried between processes as a
 * Parcelable.
 */
public class Code128 implements Parcelable, SymbologyInterface{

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
    public Code128() {
        // default values
        enable = Enable_State.TRUE;
    }

	@Override
	public SymbologyType GetSymbologyType() {
		return SymbologyType.Code128;
	}

	@Override
	public void SetIneffective() {
		 // NotSupport signals an unavailable setting, which is distinct from FALSE.
		 enable = Enable_State.NotSupport;
	}
	
	
////////////////Parcel implementation/////////////////////
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Only this value is written; readFromParcel must stay in step with it.
		dest.writeSerializable(enable);
	}

    /**
     * reconstruct an object from a parcel.
     * @param in parcel
     */
	public Code128(Parcel in){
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
	public static final Parcelable.Creator<Code128>CREATOR = new Parcelable.Creator<Code128>() {
		public Code128 createFromParcel(Parcel in) {
			return new Code128(in);
		}
		public Code128[] newArray(int size) {
			return new Code128[size];
		}
	};
	
////////////////////////////////////////////////////////
}
