package com.mellerix.barcode.decoderparams;

import android.os.Parcel;
import android.os.Parcelable;

import com.mellerix.barcode.decoder.Enable_State;
import com.mellerix.barcode.decoder.SymbologyType;
import com.mellerix.barcode.decoder.UpcMode;

/**
 * Composite settings; there is no single enable field, so CC-C, CC-A/B and TLC-39 are switched
 * separately.
 */
public class Composite implements Parcelable, SymbologyInterface{

	/**
	 * Decode Composite C
	 * <p>
	 * Default: true
	 */
    public Enable_State enableCc_C;
    
    /**
     * Decode Composite A to B
     * <p>
     * Default: false
     */
    public Enable_State enableCc_AB;
    
    /**
     * Decode TLC-39
     * <p>
     * Default: false
     */
    public Enable_State enableTlc39;
    
    /**
     * UPC Mode
     * <p>
     * Default: AlwaysLinksUPC
     */
    public UpcMode enableUpcMode;
    
    /**
     * Emulation Mode
     * <p>
     * Default: false
     */
    public Enable_State enableEmulationMode;

    /**
     * <p>
     * A constructor that gives the default values
     */
    public Composite() {
        // default values
        enableCc_C = Enable_State.TRUE;
        // Only CC-C is on by default; CC-A/B, TLC-39 and emulation start off, and UPC mode
        // defaults to AlwaysLinksUPC.
        enableCc_AB = Enable_State.FALSE;
        enableTlc39 = Enable_State.FALSE;
        enableUpcMode = UpcMode.AlwaysLinksUPC;
        enableEmulationMode = Enable_State.FALSE;
    }

	@Override
	public SymbologyType GetSymbologyType() {
		return SymbologyType.Composite;
	}

	@Override
	public void SetIneffective() {
		// Every field becomes NotSupport, including the UpcMode value, so nothing keeps a usable
		// default.
		enableCc_C = Enable_State.NotSupport;
        enableCc_AB = Enable_State.NotSupport;
		enableTlc39 = Enable_State.NotSupport;
		enableUpcMode = UpcMode.NotSupport;
		enableEmulationMode = Enable_State.NotSupport;
	}

	
////////////////Parcel implementation/////////////////////
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Five values are written in declaration order; readFromParcel must cast each to the same
		// type in the same position.
		dest.writeSerializable(enableCc_C);
		dest.writeSerializable(enableCc_AB);
		dest.writeSerializable(enableTlc39);
		dest.writeSerializable(enableUpcMode);
    	dest.writeSerializable(enableEmulationMode);
	}

    /**
     * reconstruct an object from a parcel.
     * @param in parcel
     */
	public Composite(Parcel in){
		readFromParcel(in);
	}

    /**
     * reset the object.
     * @param in parcel
     */
	public void readFromParcel(Parcel in){
		enableCc_C = (Enable_State)in.readSerializable();
		enableCc_AB = (Enable_State)in.readSerializable();
		enableTlc39 = (Enable_State)in.readSerializable();
		// UpcMode sits between Enable_State values; reading it in any other position fails the
		// cast.
		enableUpcMode = (UpcMode)in.readSerializable();
		enableEmulationMode = (Enable_State)in.readSerializable();
	}

    /**
     * This field needs to be in the object of type Parcelable.CREATOR:
     *
     */
	public static final Parcelable.Creator<Composite>CREATOR = new Parcelable.Creator<Composite>() {
		public Composite createFromParcel(Parcel in) {
			return new Composite(in);
		}
		public Composite[] newArray(int size) {
			return new Composite[size];
		}
	};
	
////////////////////////////////////////////////////////
}
