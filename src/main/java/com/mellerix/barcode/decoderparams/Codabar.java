package com.mellerix.barcode.decoderparams;

import android.os.Parcel;
import android.os.Parcelable;

import com.mellerix.barcode.decoder.CodabarDigitAlgorithm;
import com.mellerix.barcode.decoder.Enable_State;
import com.mellerix.barcode.decoder.NOTISEditingType;
import com.mellerix.barcode.decoder.SymbologyType;

/**
 * Codabar decode settings; length1 and length2 bound the decodable character count, 4 to 55 by
 * default.
 */
public class Codabar  implements Parcelable, SymbologyInterface{

	/**
	 * Setting Enable/Disable
	 * <p>
	 * Default: true
	 */
    public Enable_State enable;
    
    /**
     * Setting the number of characters that can be decoded.(Codabar)
     * <p>
     * Minimum <= Maximum
     * <p>
     * Default: 4-55
     */
    public int length1;
    
    /**
     * Setting the number of characters that can be decoded.(Codabar)
     * <p>
     * Minimum <= Maximum
     * <p>
     * Default: 4-55
     */
    public int length2;
    
    /**
     * CLSI Editing
     * <p>
     * Default: false
     */
    public Enable_State clsiEditing;
    
    /**
     * NOTIS Editing
     * <p>
     * Default: false
     */
    public Enable_State notisEditing;
    
    /**
     * Transmit Check Digit
     * <p>
     * Default: true
     */
    public Enable_State transmitCheckDigit;
    
    /**
     * Verify Check Digit
     * <p>
     * Default: None
     */
    public CodabarDigitAlgorithm verifyCheckDigit;
    
    /**
     * NOTIS Editing
     * <p>
     * Default: None
     */
    public NOTISEditingType notisEditingType;

    /**
     * <p>
     * A constructor that gives the default values
     */
    public Codabar() {
        // default values
        enable = Enable_State.TRUE;
    	// The lower bound defaults to 4 and the upper to 55, matching the documented rule Minimum
    	// <= Maximum.
    	length1 = 4;
    	length2 = 55;
    	clsiEditing = Enable_State.FALSE;
    	notisEditing = Enable_State.FALSE;
    	transmitCheckDigit = Enable_State.TRUE;
    	verifyCheckDigit = CodabarDigitAlgorithm.None;
    	notisEditingType = NOTISEditingType.None;
    }

	@Override
	public SymbologyType GetSymbologyType() {
		return SymbologyType.Codabar;
	}

	@Override
	public void SetIneffective() {
		 enable = Enable_State.NotSupport;
		 // -1 marks the lengths unsupported, since an int cannot hold NotSupport; consumers must
		 // treat -1 as no value rather than as a real bound.
		 length1 = -1;
		 length2 = -1;
		 clsiEditing = Enable_State.NotSupport;
		 notisEditing = Enable_State.NotSupport;
		 transmitCheckDigit = Enable_State.NotSupport;
		 verifyCheckDigit = CodabarDigitAlgorithm.NotSupport;
		 notisEditingType = NOTISEditingType.NotSupport;
	}

	
////////////////Parcel implementation/////////////////////
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Field order here, five enum values with two ints after the first, must match
		// readFromParcel exactly, because the parcel has no field names.
		dest.writeSerializable(enable);
		dest.writeInt(length1);
		dest.writeInt(length2);
		dest.writeSerializable(clsiEditing);
		dest.writeSerializable(notisEditing);
		dest.writeSerializable(transmitCheckDigit);
    	dest.writeSerializable(verifyCheckDigit);
    	dest.writeSerializable(notisEditingType);
	}

    /**
     * reconstruct an object from a parcel.
     * @param in parcel
     */
	public Codabar(Parcel in){
		readFromParcel(in);
	}


    /**
     * reset the object.
     * @param in parcel
     */
	public void readFromParcel(Parcel in){
		// Reads in exactly the order writeToParcel wrote; swapping any two lines mismatches types
		// or silently exchanges the two length values.
		enable = (Enable_State)in.readSerializable();
		length1 = in.readInt();
		length2 = in.readInt();
		clsiEditing = (Enable_State)in.readSerializable();
		notisEditing = (Enable_State)in.readSerializable();
		transmitCheckDigit = (Enable_State)in.readSerializable();
		verifyCheckDigit = (CodabarDigitAlgorithm)in.readSerializable();
		notisEditingType = (NOTISEditingType)in.readSerializable();
		
	}

    /**
     * This field needs to be in the object of type Parcelable.CREATOR:
     *
     */
	public static final Parcelable.Creator<Codabar>CREATOR = new Parcelable.Creator<Codabar>() {
		public Codabar createFromParcel(Parcel in) {
			return new Codabar(in);
		}
		public Codabar[] newArray(int size) {
			return new Codabar[size];
		}
	};
		
////////////////////////////////////////////////////////
}
