package com.milerel.kclientlibv40;

/**
 * Symbology tables of the Honeywell scanners. The program numbers symbologies its own way
 * (1 EAN-13, 2 EAN-8, 3 UPC-A, 4 UPC-E, 13 Code 39, 23 Code 128, ...). The decode manager numbers
 * them by their position in NATIVE (100 means all of them), and the AIDC reader reports the AIM
 * symbology identifier character of each label.
 */
public class CharCodes
{
	// The program's code of each native id
	private static final int[] NATIVE={1, 2, 3, 4, 13, 15, 16, 17, 19, 21, 23, 25, 26, 27, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 61, 62, 65, 66, 70, 71, 74, 103, 108};

	// AIM identifier characters and the program's code of each
	private static final String AIM="AEFGHILMQdezUCSRB";
	private static final int[] AIM_CODES={13, 1, 19, 25, 26, 15, 33, 21, 41, 40, 37, 74, 42, 23, 16, 16, 27};



	// The native id of a program code, or -1 when the decoder has none
	static int toNativeSymbology(int code)
	{
		for (int i=0; i<NATIVE.length; i++)
			if (NATIVE[i]==code)
				return i;
		return -1;
	}



	// The program code of a native id, 0 when unknown
	static int fromNativeSymbology(int nativeID)
	{
		if ((nativeID<0) || (nativeID>=NATIVE.length))
			return 0;
		return NATIVE[nativeID];
	}



	static boolean containsValue(int[] values, int count, int value)
	{
		for (int i=0; i<count; i++)
			if (values[i]==value)
				return true;
		return false;
	}



	// The program code of an AIM identifier character, 0 when unknown
	static int symbologyFromCodeId(char codeId)
	{
		int pos=AIM.indexOf(codeId);
		if (pos<0)
			return 0;
		return AIM_CODES[pos];
	}
}
