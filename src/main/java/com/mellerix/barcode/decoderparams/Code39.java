package com.mellerix.barcode.decoderparams;

import android.os.Parcel;
import android.os.Parcelable;

import com.mellerix.barcode.decoder.Enable_State;
import com.mellerix.barcode.decoder.SymbologyType;

/**
 * Code 39 decode settings: six enum flags followed by character-count bounds.
 */
public class Code39 implements Parcelable, SymbologyInterface{
	/**
	 * Setting Enable/Disable
	 * <p>
	 * Default: true
	 */
    public Enable_State enable;
    
    /**
     * Check Digit Verification
     * <p>
     * Default: false
     */
    public Enable_State checkDigitVerification;
    
    /**
     * Transmit Check Digit
     * <p>
     * Default: false
     */
    public Enable_State transmitCheckDigit;
    
    /**
     * Full ASCII
     * <p>
     * Default: false
     */
    public Enable_State fullASCII;
    
    /**
     * Convert to Code32
     * <p>
     * Default: false
     */
    public Enable_State convertToCode32;
    
    /**
     * Code32 Prefix
     * <p>
     * Default: false
     */
    public Enable_State convertToCode32Prefix;
    
    /**
     * Setting the number of characters that can be decoded.(Code39)
     * <p>
     * Minimum <= Maximum
     * <p>
     * Default: 4-55
     */
    public int length1;
    
    /**
     * Setting the number of characters that can be decoded.(Code39)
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
    public Code39() {
        // default values
        enable = Enable_State.TRUE;
    	checkDigitVerification = Enable_State.FALSE;
    	transmitCheckDigit = Enable_State.FALSE;
    	fullASCII = Enable_State.FALSE;
    	convertToCode32 = Enable_State.FALSE;
    	convertToCode32Prefix = Enable_State.FALSE;
    	// Lengths default to 4 to 55; the lower bound should not exceed the upper.
    	length1 = 4;
    	length2 = 55;
    }

	@Override
	public SymbologyType GetSymbologyType() {
		return SymbologyType.Code39;
	}

	@Override
	public void SetIneffective() {
		 enable = Enable_State.NotSupport;
		 checkDigitVerification = Enable_State.NotSupport;
		 transmitCheckDigit = Enable_State.NotSupport;
		 fullASCII = Enable_State.NotSupport;
		 convertToCode32 = Enable_State.NotSupport;
		 convertToCode32Prefix = Enable_State.NotSupport;
		 // -1 marks the lengths unsupported because an int cannot take NotSupport.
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
		// Unlike Codabar and Code11, the lengths are written last here; each class keeps its own
		// order, and readFromParcel must match it.
		dest.writeSerializable(enable);
		dest.writeSerializable(checkDigitVerification);
		dest.writeSerializable(transmitCheckDigit);
    	dest.writeSerializable(fullASCII);
    	dest.writeSerializable(convertToCode32);
    	dest.writeSerializable(convertToCode32Prefix);
    	dest.writeInt(length1);
    	dest.writeInt(length2);
	}

    /**
     * reconstruct an object from a parcel.
     * @param in parcel
     */
	public Code39(Parcel in){
		readFromParcel(in);
	}

    /**
     * reset the object.
     * @param in parcel
     */
	public void readFromParcel(Parcel in){
		 // Reads the six enums before the two ints, mirroring writeToParcel; any change must be
		 // made on both sides.
		 enable = (Enable_State)in.readSerializable();
		 checkDigitVerification = (Enable_State)in.readSerializable();
		 transmitCheckDigit = (Enable_State)in.readSerializable();
		 fullASCII = (Enable_State)in.readSerializable();
		 convertToCode32 = (Enable_State)in.readSerializable();
		 convertToCode32Prefix = (Enable_State)in.readSerializable();
		 length1 = in.readInt();
		 length2 = in.readInt();
	}

    /**
     * This field needs to be in the object of type Parcelable.CREATOR:
     *
     */
	public static final Parcelable.Creator<Code39>CREATOR = new Parcelable.Creator<Code39>() {
		public Code39 createFromParcel(Parcel in) {
			return new Code39(in);
		}
		public Code39[] newArray(int size) {
			return new Code39[size];
		}
	};
	
////////////////////////////////////////////////////////
}
