package com.milerel.kclientlibv40;

/**
 * GS1 application identifiers for the protocol commands (parseProtocolCommand, buildMessageCommand):
 * which identifiers are known, whether their data has a fixed length, and how long it may be.
 * Identifiers 310-369 carry a decimal-place digit and six digits; 390-393 a decimal-place digit and up
 * to 15 digits; 703 one extra character and up to 30.
 */
public class CharCodec {
	// Identifier, then F (fixed length) or V (variable, up to) and the length.
	static final String[] CODES = {
		"00F18", "01F14", "02F14", "10V20", "11F6", "12F6", "13F6", "15F6", "16F6", "17F6", "20F2", "21V20", "22V20",
		"240V30", "241V30", "242V6", "250V30", "251V30", "253V30", "254V20", "30V8", "37V8",
		"400V30", "401V30", "402F17", "403V30", "410F13", "411F13", "412F13", "413F13", "414F13", "415F13",
		"420V20", "421V12", "422F3", "423V15", "424F3", "425F3", "426F3", "7001F13", "703V30",
		"8001F14", "8002V20", "8003V30", "8004V30", "8005F6", "8006F18", "8007V34", "8018F18", "8020V25",
		"90V30", "91V90", "92V90", "93V90", "94V90", "95V90", "96V90", "97V90", "98V90", "99V90"
	};

	char separator;

	public CharCodec(char separator) {
		this.separator = separator;
	}

	// Index of the identifier, or -1 when it is not known.
	int lookupCode(String code) {
		for (int i = 0; i < CODES.length; i++) {
			if (code.equals(identifier(i))) return i;
		}
		if (code.length() == 3 && code.compareTo("310") >= 0 && code.compareTo("369") <= 0 && Character.isDigit(code.charAt(2))) return CODES.length;
		if (code.length() == 3 && code.compareTo("390") >= 0 && code.compareTo("393") <= 0) return CODES.length + 1;
		return -1;
	}

	void getCodeInfo(int code, BooleanFlag fixedLength, IntHolder length, IntHolder maxLength) {
		if (code == CODES.length) {
			fixedLength.enabled = true;
			length.value = 6;
			maxLength.value = 6;
			return;
		}
		if (code == CODES.length + 1) {
			fixedLength.enabled = false;
			maxLength.value = 15;
			return;
		}
		String entry = CODES[code];
		int pos = identifier(code).length();
		fixedLength.enabled = entry.charAt(pos) == 'F';
		maxLength.value = CUtil.StringToInt(entry.substring(pos + 1));
		if (fixedLength.enabled) length.value = maxLength.value;
	}

	/**
	 * One element of a message: the identifier and its data, "" for empty data. Mode 1 pads fixed-length
	 * data with zeros on the left to its length. usesSeparator tells the caller whether a separator must
	 * follow when more data comes (variable-length data).
	 */
	String convertOut(String code, String data, int mode, BooleanFlag usesSeparator) {
		if (data.equals("")) return "";
		BooleanFlag fixedLength = new BooleanFlag(false);
		IntHolder length = new IntHolder(0);
		IntHolder maxLength = new IntHolder(0);
		int index = lookupCode(code);
		if (index == -1) index = lookupCode(CUtil.leftSubstring(code, 3));
		if (index != -1) getCodeInfo(index, fixedLength, length, maxLength);
		if (mode == 1 && fixedLength.enabled) {
			while (data.length() < length.value) data = "0" + data;
		}
		usesSeparator.enabled = index == -1 || !fixedLength.enabled;
		return code + data;
	}

	String identifier(int i) {
		String entry = CODES[i];
		int pos = Math.max(entry.indexOf('F'), entry.indexOf('V'));
		return entry.substring(0, pos);
	}
}
