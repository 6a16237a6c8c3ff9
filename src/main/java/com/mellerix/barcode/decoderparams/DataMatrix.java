package com.mellerix.barcode.decoderparams;

import android.os.Parcel;
import android.os.Parcelable;

import com.mellerix.barcode.decoder.Enable_State;
import com.mellerix.barcode.decoder.MatrixMirrorImage;
import com.mellerix.barcode.decoder.SymbologyType;

/**
 * DataMatrix settings: the decode switch, a field separator string and the mirror-image mode.
 */
public class DataMatrix implements Parcelable, SymbologyInterface{
/**
 * Setting Enable/Disable
 * <p>
 * Default: true
 */
public Enable_State enable;

/**
 * Field Separator
 * <p>
 * Default: empty
 */
public String fieldSeparator;

/**
 * Mirror Image
 * <p>
 * Default: Never
 */
public MatrixMirrorImage mirrorImage;

    /**
     * <p>
     * A constructor that gives the default values
     */
public DataMatrix() {
        // default values
        enable = Enable_State.TRUE;
        // An empty string is the default separator, and it is never null here.
        fieldSeparator = "";
        mirrorImage = MatrixMirrorImage.Never;
}

	@Override
	public SymbologyType GetSymbologyType() {
		return SymbologyType.DataMatrix;
	}

	@Override
	public void SetIneffective() {
		 enable = Enable_State.NotSupport;
		 // The separator is reset to empty rather than to a marker, so an ineffective separator
		 // reads the same as the default.
		 fieldSeparator = "";
		 mirrorImage = MatrixMirrorImage.NotSupport; 
	}
	
	
	////////////////Parcel implementation/////////////////////
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeSerializable(enable);
		// The string sits between two serializable values; readFromParcel must read it with
		// readString in this same position.
		dest.writeString(fieldSeparator);
		dest.writeSerializable(mirrorImage);
	}

    /**
     * reconstruct an object from a parcel.
     * @param in parcel
     */
	public DataMatrix(Parcel in){
		readFromParcel(in);
	}
	
    /**
     * reset the object.
     * @param in parcel
     */
	public void readFromParcel(Parcel in){
		enable = (Enable_State)in.readSerializable();
		// readString returns whatever was written, so a null separator written elsewhere would
		// come back as null.
		fieldSeparator = in.readString();
		mirrorImage = (MatrixMirrorImage)in.readSerializable();
	}

    /**
     * This field needs to be in the object of type Parcelable.CREATOR:
     *
     */
	public static final Parcelable.Creator<DataMatrix>CREATOR = new Parcelable.Creator<DataMatrix>() {
		public DataMatrix createFromParcel(Parcel in) {
			return new DataMatrix(in);
		}
		public DataMatrix[] newArray(int size) {
			return new DataMatrix[size];
		}
	};
	
	////////////////////////////////////////////////////////
}
