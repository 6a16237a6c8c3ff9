package com.mellerix.barcode.decoderparams;

import android.os.Parcel;
import android.os.Parcelable;

import com.mellerix.barcode.decoder.Enable_State;
import com.mellerix.barcode.decoder.SymbologyType;

/**
 * Code 93 settings: the decode switch and character-count bounds.
 */
public class Code93 implements Parcelable, SymbologyInterface{
	
	/**
	 * Setting Enable/Disable
	 * <p>
	 * Default: true
	 */
    public Enable_State enable;

    /**
     * Setting the number of characters that can be decoded.(Code93)
     * <p>
     * Minimum <= Maximum
     * <p>
     * Default: 4-55
     */
    public int length1;

    /**
     * Setting the number of characters that can be decoded.(Code93)
     * <p>
     * Minimum <= Maximum
     * <p>
     * Default: 4-55
     */
    public int length2;

    /**
     * <p>
     * A constructor that gives the default values
     */
    public Code93() {
        // default values
        enable = Enable_State.TRUE;
    	length1 = 4;
    	length2 = 55;
    }

	@Override
	public SymbologyType GetSymbologyType() {
		return SymbologyType.Code93;
	}

	@Override
	public void SetIneffective() {
		 enable = Enable_State.NotSupport;
		 // -1 flags both lengths as unsupported, since an int has no NotSupport value.
		 length1 = -1;
		 length2 = -1;
	}

	
////////////////Parcel implementation/////////////////////
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Order is enable, then the lower and upper length; readFromParcel reads back in this
		// order.
		dest.writeSerializable(enable);
		dest.writeInt(length1);
		dest.writeInt(length2);
	}

    /**
     * reconstruct an object from a parcel.
     * @param in parcel
     */
	public Code93(Parcel in){
		readFromParcel(in);
	}
	
	
    /**
     * reset the object.
     * @param in parcel
     */
	public void readFromParcel(Parcel in){
		// Must mirror writeToParcel; swapping the two readInt calls would silently exchange the
		// bounds.
		enable = (Enable_State)in.readSerializable();
		length1 = in.readInt();
		length2 = in.readInt();
	}

    /**
     * This field needs to be in the object of type Parcelable.CREATOR:
     *
     */
	public static final Parcelable.Creator<Code93>CREATOR = new Parcelable.Creator<Code93>() {
		public Code93 createFromParcel(Parcel in) {
			return new Code93(in);
		}
		public Code93[] newArray(int size) {
			return new Code93[size];
		}
	};
	
////////////////////////////////////////////////////////
	
}
