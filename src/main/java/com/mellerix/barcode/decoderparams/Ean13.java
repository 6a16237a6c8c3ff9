package com.mellerix.barcode.decoderparams;

import android.os.Parcel;
import android.os.Parcelable;

import com.mellerix.barcode.decoder.AddonsType;
import com.mellerix.barcode.decoder.Enable_State;
import com.mellerix.barcode.decoder.ISBNFormat;
import com.mellerix.barcode.decoder.SymbologyType;

/**
 * EAN-13 settings: add-on handling for 2- and 5-digit add-ons, ISBN/ISSN conversion and the check
 * digit.
 */
public class Ean13  implements Parcelable, SymbologyInterface{
/**
 * Setting Enable/Disable
 * <p>
 * Default: true
 */
public Enable_State enable;

/**
 * Condition
 * <p>
 * Default: IgnoresAddons
 */
public AddonsType addon2;

    /**
     * Condition
     * <p>
     * Default: IgnoresAddons
     */
public AddonsType addon5;
    /**
     * Convert to ISBN Format
     * <p>
     * Default: false
     */
    public Enable_State convertToISBN;

    /**
     * Convert to ISSN Format
     * <p>
     * Default: false
     */
    public Enable_State convertToISSN;

    /**
     * Bookland ISBN Format
     * <p>
     * Default: ISBN_10
     */
    public ISBNFormat booklandISBNFormat;

    /**
     * Transmit Check Digit
     * <p>
     * Default: true
     */
    public Enable_State transmitCheckDigit;

    /**
     * <p>
     * A constructor that gives the default values
     */
public Ean13() {
        // default values
        enable = Enable_State.TRUE;
        // Both add-on modes default to IgnoresAddons; conversions start off and the check digit is
        // transmitted.
        addon2 = AddonsType.IgnoresAddons;
        addon5 = AddonsType.IgnoresAddons;
        convertToISBN = Enable_State.FALSE;
        convertToISSN = Enable_State.FALSE;
        booklandISBNFormat = ISBNFormat.ISBN_10;
        transmitCheckDigit = Enable_State.TRUE;
}

	@Override
	public SymbologyType GetSymbologyType() {
		return SymbologyType.Ean13;
	}

	@Override
	public void SetIneffective() {
		 // Every field, including both AddonsType values and ISBNFormat, becomes NotSupport, so no
		 // default value remains.
		 enable = Enable_State.NotSupport;
		 addon2 = AddonsType.NotSupport;
		 addon5 = AddonsType.NotSupport;
		 convertToISBN = Enable_State.NotSupport;
		 convertToISSN = Enable_State.NotSupport;
		 booklandISBNFormat = ISBNFormat.NotSupport;
		 transmitCheckDigit = Enable_State.NotSupport;
	}

	
////////////////Parcel implementation/////////////////////
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Seven values are written in declaration order; the two AddonsType values sit next to
		// each other, so a swap would pass the casts unnoticed.
		dest.writeSerializable(enable);
		dest.writeSerializable(addon2);
		dest.writeSerializable(addon5);
    	dest.writeSerializable(convertToISBN);
    	dest.writeSerializable(convertToISSN);
    	dest.writeSerializable(booklandISBNFormat);
    	dest.writeSerializable(transmitCheckDigit);
	}

    /**
     * reconstruct an object from a parcel.
     * @param in parcel
     */
	public Ean13(Parcel in){
		readFromParcel(in);
	}

	/**
	 * reset the object.
	 * @param in parcel.
	 */
	public void readFromParcel(Parcel in){
		enable = (Enable_State)in.readSerializable();
		// addon2 is read before addon5 to match writeToParcel; reversing them still type-checks
		// but exchanges the settings.
		addon2 = (AddonsType)in.readSerializable();
		addon5 = (AddonsType)in.readSerializable();
		convertToISBN = (Enable_State)in.readSerializable();
		convertToISSN = (Enable_State)in.readSerializable();
		booklandISBNFormat = (ISBNFormat)in.readSerializable();
		transmitCheckDigit = (Enable_State)in.readSerializable();
	}
    /**
     * This field needs to be in the object of type Parcelable.CREATOR:
     *
     */
	public static final Parcelable.Creator<Ean13>CREATOR = new Parcelable.Creator<Ean13>() {
		public Ean13 createFromParcel(Parcel in) {
			return new Ean13(in);
		}
		public Ean13[] newArray(int size) {
			return new Ean13[size];
		}
	};
	
////////////////////////////////////////////////////////
	
}
