package com.mellerix.barcode.decoderparams;

import android.os.Parcel;
import android.os.Parcelable;

import com.mellerix.barcode.decoder.Enable_State;
import com.mellerix.barcode.decoder.NumberOfCheck;
import com.mellerix.barcode.decoder.SymbologyType;

/**
 * Code 11 decode settings, including character-count bounds and the check digit options.
 */
public class Code11 implements Parcelable, SymbologyInterface{

	/**
	 * Setting Enable/Disable
	 * <p>
	 * Default: true
	 */
    public Enable_State enable;
    
    /**
     * Setting the number of characters that can be decoded.(Code 11)
     * <p>
     * Minimum <= Maximum
     * <p>
     * Default: 4-55
     */
    public int length1;
    
    /**
     * Setting the number of characters that can be decoded.(Code 11)
     * <p>
     * Minimum <= Maximum
     * <p>
     * Default: 4-55
     */
    public int length2;
    
    /**
     * Number of Check Digits
     * <p>
     * Default: None
     */
    public NumberOfCheck numberOfCheckDigits;
    
    /**
     * Transmit Check Digit
     * <p>
     * Default: false
     */
    public Enable_State transmitCheckDigit;
    
    /**
     * <p>
     * A constructor that gives the default values
     */
    public Code11() {
        // default values
        enable = Enable_State.TRUE;
    	length1 = 4;
    	length2 = 55;
    	numberOfCheckDigits = NumberOfCheck.None;
    	transmitCheckDigit = Enable_State.FALSE;
    }

	@Override
	public SymbologyType GetSymbologyType() {
		return SymbologyType.Code11;
	}

	@Override
	public void SetIneffective() {
		 enable = Enable_State.NotSupport;
		 // -1 stands for an unsupported length, since an int field cannot take NotSupport.
		 length1 = -1;
		 length2 = -1;
		 numberOfCheckDigits = NumberOfCheck.NotSupport;
		 transmitCheckDigit = Enable_State.NotSupport;
	}

	
////////////////Parcel implementation/////////////////////
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Order is enable, the two lengths, then the two enums; readFromParcel depends on exactly
		// this sequence.
		dest.writeSerializable(enable);
		dest.writeInt(length1);
		dest.writeInt(length2);
		dest.writeSerializable(numberOfCheckDigits);
		dest.writeSerializable(transmitCheckDigit);
	}
	
    /**
     * reconstruct an object from a parcel.
     * @param in parcel
     */
	public Code11(Parcel in){
		readFromParcel(in);
	}

    /**
     * reset the object.
     * @param in parcel
     */
	public void readFromParcel(Parcel in){
		// Must mirror writeToParcel; reading the ints and enums in another order would misread or
		// fail the casts.
		enable = (Enable_State)in.readSerializable();
		length1 = in.readInt();
		length2 = in.readInt();
		numberOfCheckDigits = (NumberOfCheck)in.readSerializable();
		transmitCheckDigit = (Enable_State)in.readSerializable();	
	}

    /**
     * This field needs to be in the object of type Parcelable.CREATOR:
     *
     */
	public static final Parcelable.Creator<Code11>CREATOR = new Parcelable.Creator<Code11>() {
		public Code11 createFromParcel(Parcel in) {
			return new Code11(in);
		}
		public Code11[] newArray(int size) {
			return new Code11[size];
		}
	};
	
////////////////////////////////////////////////////////
}
