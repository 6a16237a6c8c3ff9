/*
 * Renders the string in data as a barcode made of nine-module symbols. draw() first emits the
 * start pattern. For each character it then emits the one or two symbol values that encodeChar()
 * picks, followed by two modulo-47 check symbols from drawCheckDigits(), and ends with the stop
 * pattern. Every symbol value goes through getPattern() to a string of 'b' and 's' modules.
 * encode() paints each module as a barWidth-wide band and advances the inherited margin field, so
 * successive calls lay symbols left to right. measureWidth() counts the symbols the same sequence
 * produces, without drawing anything.
 */
package com.milerel.kclientlibv40;

import android.graphics.Canvas;

public class Code39Encoder extends BarcodeRenderer {

public Code39Encoder() {
	super();
	
	type = 6;
}

@Override
void draw() {
	// The two holders are reused for every character, because encodeChar() overwrites both for any
	// code from 0 to 127.
	IntHolder mainValue=new IntHolder(0);
	IntHolder extraValue=new IntHolder(0);
	
	encode(getPattern(47)); // start symbol
		
	for(int loop=0; loop < data.length(); loop++) {
		// A character above 127 matches no case in encodeChar(), so it is drawn with the values
		// left from the previous character, or as two value-0 symbols if it comes first, since
		// extraValue starts at 0 rather than -1.
		encodeChar((int)data.charAt(loop), mainValue, extraValue);
		
		encode(getPattern(mainValue.value));
		// A value of -1 marks a single-symbol character. For example 'a' (97) yields 46 and then
		// 10, so two patterns are drawn, with the shift symbol first.
		if(extraValue.value!=-1)
			encode(getPattern(extraValue.value));
	}
	
	// The check symbols must follow all data symbols and precede the stop pattern, because they
	// are drawn at the current margin, which only moves right.
	drawCheckDigits();
	
	encode(getPattern(48)); // stop symbol
}

@Override
void encode(String bars) {
	int barCode, color;
	// This starting value of x is never read, because the inner loop resets x to margin for each
	// module.
	int x=margin;
	// next is the exclusive right edge of the current module, one barWidth past its left edge.
	int next=margin+barWidth;

	for(barCode=0; barCode < bars.length(); barCode++) {
		// 'b' = black bar, anything else = white space
		if(bars.charAt(barCode) == 'b')
			color=0xFF000000;
		else
			color=0xFFFFFFFF;

		// Each module is filled with barWidth one-pixel vertical lines from padding down to
		// padding+barHeight. Spaces are painted white explicitly, so the symbol does not depend on
		// the canvas background.
		for(x=margin; x < next; x++) {
			paint.setColor(color);

			canvas.drawLine(x, padding, x, padding + barHeight, paint);
		}

		// margin is shared state and ends up past the last module drawn. For example, with margin
		// 10, barWidth 2 and pattern "bs", x=10 and 11 are drawn black, x=12 and 13 white, and
		// margin ends at 14. A second draw() without resetting margin would start where the first
		// one ended.
		margin+=barWidth;
		next=margin+barWidth;
	}
}

/**
 * Computes and draws the two check symbols. The second check symbol's sum includes the first check
 * symbol, so the two loops must run in this order and checksum must not be reset between them.
 */
void drawCheckDigits() {
	IntHolder mainValue=new IntHolder(0);
	IntHolder extraValue=new IntHolder(0);
	int x, n;
	
	// Draws the two check symbols.
	// The symbols are weighted from right to left: weights 1..20 (then again from 1) for the first
	// check symbol, and 1..15 for the second, in which the first check symbol takes weight 1.

	int checksum=0;
	int weightA=1;
	
	// Walking from the last character to the first gives the rightmost symbol weight 1. For a
	// two-symbol character, the second symbol is weighted before the first because it lies further
	// to the right.
	for(n=data.length()-1; n > -1; n--) {
		x=data.charAt(n);
		
		encodeChar(x, mainValue, extraValue);
		
		if(extraValue.value!=-1) {
			checksum+=(extraValue.value * weightA);
			
			weightA++;
			if(weightA>20) weightA=1; // wrap back to 1
		}
		
		// Worked example for "AB": B=11 at weight 1 and A=10 at weight 2 give 11+20=31, and
		// 31%47=31, so the first check value is 31.
		checksum+=(mainValue.value * weightA);
		
		weightA++;
		if(weightA>20) weightA=1; // wrap back to 1
	}
	
	// calculate first check digit
	checksum%=47;

	// After %47 the value is between 0 and 46, and getPattern() maps every value in that range.
	encode(getPattern(checksum));

	// now do the second check digit, continuing from the first one
	weightA=2;

	for(n=data.length()-1; n > -1; n--) {
		x=data.charAt(n);
		
		encodeChar(x, mainValue, extraValue);
		
		if(extraValue.value!=-1) {
			checksum+=(extraValue.value * weightA);
			
			weightA++;
			if(weightA>15) weightA=1; // wrap back to 1
		}
		
		// Continuing "AB": 31 + B*2 + A*3 = 31+22+30 = 83, and 83%47 = 36, so the second check
		// value is 36.
		checksum+=(mainValue.value * weightA);
		
		weightA++;
		if(weightA>15) weightA=1; // wrap back to 1
	}
			
	// calculate second check digit
	checksum%=47;

	encode(getPattern(checksum));
}


/**
 * Symbol values 0 to 9 are digits, 10 to 35 are letters, and 36 to 42 are single punctuation
 * symbols. Values 43 to 46 are the four shift symbols, each paired with a letter value. Codes 1 to
 * 26 use 43, most other controls and the bracket and brace groups use 44, punctuation from '!' to
 * ':' uses 45, and lowercase uses 46. A code outside 0 to 127 leaves both holders unchanged.
 */
static void encodeChar(int character, IntHolder mainValue, IntHolder extraValue) {
	// Maps an ascii code 0..127 to its symbol value, which getPattern() turns into bars.
	// Characters needing a pair of symbols get the second one in extraValue; otherwise extraValue is -1.

	switch(character) {
	// NUL is coded as shift 44 plus 30, outside the pattern shared by codes 1 to 26.
	case 0: // '\0'
		mainValue.value=44;
		extraValue.value=30;
		break;

	case 1: // '\001'
		mainValue.value=43;
		extraValue.value=10;
		break;

	case 2: // '\002'
		mainValue.value=43;
		extraValue.value=11;
		break;

	case 3: // '\003'
		mainValue.value=43;
		extraValue.value=12;
		break;

	case 4: // '\004'
		mainValue.value=43;
		extraValue.value=13;
		break;

	case 5: // '\005'
		mainValue.value=43;
		extraValue.value=14;
		break;

	case 6: // '\006'
		mainValue.value=43;
		extraValue.value=15;
		break;

	case 7: // '\007'
		mainValue.value=43;
		extraValue.value=16;
		break;

	case 8: // '\b'
		mainValue.value=43;
		extraValue.value=17;
		break;

	case 9: // '\t'
		mainValue.value=43;
		extraValue.value=18;
		break;

	case 10: // '\n'
		mainValue.value=43;
		extraValue.value=19;
		break;

	case 11: // '\013'
		mainValue.value=43;
		extraValue.value=20;
		break;

	case 12: // '\f'
		mainValue.value=43;
		extraValue.value=21;
		break;

	case 13: // '\r'
		mainValue.value=43;
		extraValue.value=22;
		break;

	case 14: // '\016'
		mainValue.value=43;
		extraValue.value=23;
		break;

	case 15: // '\017'
		mainValue.value=43;
		extraValue.value=24;
		break;

	case 16: // '\020'
		mainValue.value=43;
		extraValue.value=25;
		break;

	case 17: // '\021'
		mainValue.value=43;
		extraValue.value=26;
		break;

	case 18: // '\022'
		mainValue.value=43;
		extraValue.value=27;
		break;

	case 19: // '\023'
		mainValue.value=43;
		extraValue.value=28;
		break;

	case 20: // '\024'
		mainValue.value=43;
		extraValue.value=29;
		break;

	case 21: // '\025'
		mainValue.value=43;
		extraValue.value=30;
		break;

	case 22: // '\026'
		mainValue.value=43;
		extraValue.value=31;
		break;

	case 23: // '\027'
		mainValue.value=43;
		extraValue.value=32;
		break;

	case 24: // '\030'
		mainValue.value=43;
		extraValue.value=33;
		break;

	case 25: // '\031'
		mainValue.value=43;
		extraValue.value=34;
		break;

	case 26: // '\032'
		mainValue.value=43;
		extraValue.value=35;
		break;

	case 27: // '\033'
		mainValue.value=44;
		extraValue.value=10;
		break;

	case 28: // '\034'
		mainValue.value=44;
		extraValue.value=11;
		break;

	case 29: // '\035'
		mainValue.value=44;
		extraValue.value=12;
		break;

	case 30: // '\036'
		mainValue.value=44;
		extraValue.value=13;
		break;

	case 31: // '\037'
		mainValue.value=44;
		extraValue.value=14;
		break;

	// Space has its own symbol (38), so it takes one symbol rather than a shifted pair.
	case 32: // ' '
		mainValue.value=38;
		extraValue.value=-1;
		break;

	case 33: // '!'
		mainValue.value=45;
		extraValue.value=10;
		break;

	case 34: // '"'
		mainValue.value=45;
		extraValue.value=11;
		break;

	case 35: // '#'
		mainValue.value=45;
		extraValue.value=12;
		break;

	case 36: // '$'
		mainValue.value=39;
		extraValue.value=-1;
		break;

	case 37: // '%'
		mainValue.value=42;
		extraValue.value=-1;
		break;

	case 38: // '&'
		mainValue.value=45;
		extraValue.value=15;
		break;

	case 39: // '\''
		mainValue.value=45;
		extraValue.value=16;
		break;

	case 40: // '('
		mainValue.value=45;
		extraValue.value=17;
		break;

	case 41: // ')'
		mainValue.value=45;
		extraValue.value=18;
		break;

	case 42: // '*'
		mainValue.value=45;
		extraValue.value=19;
		break;

	case 43: // '+'
		mainValue.value=41;
		extraValue.value=-1;
		break;

	case 44: // ','
		mainValue.value=45;
		extraValue.value=21;
		break;

	case 45: // '-'
		mainValue.value=36;
		extraValue.value=-1;
		break;

	case 46: // '.'
		mainValue.value=37;
		extraValue.value=-1;
		break;

	case 47: // '/'
		mainValue.value=40;
		extraValue.value=-1;
		break;

	case 48: // '0'
		mainValue.value=0;
		extraValue.value=-1;
		break;

	case 49: // '1'
		mainValue.value=1;
		extraValue.value=-1;
		break;

	case 50: // '2'
		mainValue.value=2;
		extraValue.value=-1;
		break;

	case 51: // '3'
		mainValue.value=3;
		extraValue.value=-1;
		break;

	case 52: // '4'
		mainValue.value=4;
		extraValue.value=-1;
		break;

	case 53: // '5'
		mainValue.value=5;
		extraValue.value=-1;
		break;

	case 54: // '6'
		mainValue.value=6;
		extraValue.value=-1;
		break;

	case 55: // '7'
		mainValue.value=7;
		extraValue.value=-1;
		break;

	case 56: // '8'
		mainValue.value=8;
		extraValue.value=-1;
		break;

	case 57: // '9'
		mainValue.value=9;
		extraValue.value=-1;
		break;

	case 58: // ':'
		mainValue.value=45;
		extraValue.value=35;
		break;

	case 59: // ';'
		mainValue.value=44;
		extraValue.value=15;
		break;

	case 60: // '<'
		mainValue.value=44;
		extraValue.value=16;
		break;

	case 61: // '='
		mainValue.value=44;
		extraValue.value=17;
		break;

	case 62: // '>'
		mainValue.value=44;
		extraValue.value=18;
		break;

	case 63: // '?'
		mainValue.value=44;
		extraValue.value=19;
		break;

	case 64: // '@'
		mainValue.value=44;
		extraValue.value=31;
		break;

	case 65: // 'A'
		mainValue.value=10;
		extraValue.value=-1;
		break;

	case 66: // 'B'
		mainValue.value=11;
		extraValue.value=-1;
		break;

	case 67: // 'C'
		mainValue.value=12;
		extraValue.value=-1;
		break;

	case 68: // 'D'
		mainValue.value=13;
		extraValue.value=-1;
		break;

	case 69: // 'E'
		mainValue.value=14;
		extraValue.value=-1;
		break;

	case 70: // 'F'
		mainValue.value=15;
		extraValue.value=-1;
		break;

	case 71: // 'G'
		mainValue.value=16;
		extraValue.value=-1;
		break;

	case 72: // 'H'
		mainValue.value=17;
		extraValue.value=-1;
		break;

	case 73: // 'I'
		mainValue.value=18;
		extraValue.value=-1;
		break;

	case 74: // 'J'
		mainValue.value=19;
		extraValue.value=-1;
		break;

	case 75: // 'K'
		mainValue.value=20;
		extraValue.value=-1;
		break;

	case 76: // 'L'
		mainValue.value=21;
		extraValue.value=-1;
		break;

	case 77: // 'M'
		mainValue.value=22;
		extraValue.value=-1;
		break;

	case 78: // 'N'
		mainValue.value=23;
		extraValue.value=-1;
		break;

	case 79: // 'O'
		mainValue.value=24;
		extraValue.value=-1;
		break;

	case 80: // 'P'
		mainValue.value=25;
		extraValue.value=-1;
		break;

	case 81: // 'Q'
		mainValue.value=26;
		extraValue.value=-1;
		break;

	case 82: // 'R'
		mainValue.value=27;
		extraValue.value=-1;
		break;

	case 83: // 'S'
		mainValue.value=28;
		extraValue.value=-1;
		break;

	case 84: // 'T'
		mainValue.value=29;
		extraValue.value=-1;
		break;

	case 85: // 'U'
		mainValue.value=30;
		extraValue.value=-1;
		break;

	case 86: // 'V'
		mainValue.value=31;
		extraValue.value=-1;
		break;

	case 87: // 'W'
		mainValue.value=32;
		extraValue.value=-1;
		break;

	case 88: // 'X'
		mainValue.value=33;
		extraValue.value=-1;
		break;

	case 89: // 'Y'
		mainValue.value=34;
		extraValue.value=-1;
		break;

	case 90: // 'Z'
		mainValue.value=35;
		extraValue.value=-1;
		break;

	case 91: // '['
		mainValue.value=44;
		extraValue.value=20;
		break;

	case 92: // '\\'
		mainValue.value=44;
		extraValue.value=21;
		break;

	case 93: // ']'
		mainValue.value=44;
		extraValue.value=22;
		break;

	case 94: // '^'
		mainValue.value=44;
		extraValue.value=23;
		break;

	case 95: // '_'
		mainValue.value=44;
		extraValue.value=24;
		break;

	case 96: // '`'
		mainValue.value=44;
		extraValue.value=32;
		break;

	// Lowercase letters reuse the uppercase letter values (10 to 35) after shift 46. For example
	// 'z' is 46 and 35.
	case 97: // 'a'
		mainValue.value=46;
		extraValue.value=10;
		break;

	case 98: // 'b'
		mainValue.value=46;
		extraValue.value=11;
		break;

	case 99: // 'c'
		mainValue.value=46;
		extraValue.value=12;
		break;

	case 100: // 'd'
		mainValue.value=46;
		extraValue.value=13;
		break;

	case 101: // 'e'
		mainValue.value=46;
		extraValue.value=14;
		break;

	case 102: // 'f'
		mainValue.value=46;
		extraValue.value=15;
		break;

	case 103: // 'g'
		mainValue.value=46;
		extraValue.value=16;
		break;

	case 104: // 'h'
		mainValue.value=46;
		extraValue.value=17;
		break;

	case 105: // 'i'
		mainValue.value=46;
		extraValue.value=18;
		break;

	case 106: // 'j'
		mainValue.value=46;
		extraValue.value=19;
		break;

	case 107: // 'k'
		mainValue.value=46;
		extraValue.value=20;
		break;

	case 108: // 'l'
		mainValue.value=46;
		extraValue.value=21;
		break;

	case 109: // 'm'
		mainValue.value=46;
		extraValue.value=22;
		break;

	case 110: // 'n'
		mainValue.value=46;
		extraValue.value=23;
		break;

	case 111: // 'o'
		mainValue.value=46;
		extraValue.value=24;
		break;

	case 112: // 'p'
		mainValue.value=46;
		extraValue.value=25;
		break;

	case 113: // 'q'
		mainValue.value=46;
		extraValue.value=26;
		break;

	case 114: // 'r'
		mainValue.value=46;
		extraValue.value=27;
		break;

	case 115: // 's'
		mainValue.value=46;
		extraValue.value=28;
		break;

	case 116: // 't'
		mainValue.value=46;
		extraValue.value=29;
		break;

	case 117: // 'u'
		mainValue.value=46;
		extraValue.value=30;
		break;

	case 118: // 'v'
		mainValue.value=46;
		extraValue.value=31;
		break;

	case 119: // 'w'
		mainValue.value=46;
		extraValue.value=32;
		break;

	case 120: // 'x'
		mainValue.value=46;
		extraValue.value=33;
		break;

	case 121: // 'y'
		mainValue.value=46;
		extraValue.value=34;
		break;

	case 122: // 'z'
		mainValue.value=46;
		extraValue.value=35;
		break;

	case 123: // '{'
		mainValue.value=44;
		extraValue.value=25;
		break;

	case 124: // '|'
		mainValue.value=44;
		extraValue.value=26;
		break;

	case 125: // '}'
		mainValue.value=44;
		extraValue.value=27;
		break;

	case 126: // '~'
		mainValue.value=44;
		extraValue.value=28;
		break;

	case 127: // '\177'
		mainValue.value=44;
		extraValue.value=29;
		break;
	}
}

/**
 * Returns a count of symbols, not modules or pixels: 1 for the start, one or two per character, 2
 * check symbols, and 1 for the stop. For example "Ab" gives 1 + 1 + 2 + 2 + 1 = 7. Characters
 * above 127 are counted with leftover holder values, the same way draw() renders them.
 */
static int measureWidth(String data) {	
	int len=data.length();

	IntHolder mainValue=new IntHolder(0);
	IntHolder extraValue=new IntHolder(0);
	
	int width=1; // start symbol
	
	for(int index=0; index < len; index++) {
		// charAt returns a char, which is widened to the int parameter of encodeChar().
		encodeChar(data.charAt(index), mainValue, extraValue);
			
			width++; // for main symbol

			if(extraValue.value!=-1)
				width++; // also for secondary symbol
	}
	
	width+=2; // the two check symbols
	
	// stop symbol
	
	width++;

	return width;
}

/**
 * Converts a symbol value to modules, where 'b' is a bar and 's' is a space. Values 0 to 47 give
 * nine modules, and 48 gives ten with a trailing bar.
 */
String getPattern(int valueNum) {
	String value="";
	
	switch(valueNum) {
	// start and stop symbols
	case 47: value="bsbsbbbbs"; // 0x2F start "*"
		break;
	case 48: value="bsbsbbbbsb"; // 0x30 stop "*" with termination bar
		break;

	// characters 0-9
	case 0: value="bsssbsbss"; // 0x00 "0"
		break;
	case 1: value="bsbssbsss"; // 0x01 "1"
		break;
	case 2: value="bsbsssbss"; // 0x02 "2"
		break;
	case 3: value="bsbssssbs"; // 0x03 "3"
		break;
	case 4: value="bssbsbsss"; // 0x04 "4"
		break;
	case 5: value="bssbssbss"; // 0x05 "5"
		break;
	case 6: value="bssbsssbs"; // 0x06 "6"
		break;
	case 7: value="bsbsbssss"; // 0x07 "7"
		break;
	case 8: value="bsssbssbs"; // 0x08 "8"
		break;
	case 9: value="bssssbsbs"; // 0x09 "9"
		break;

	// characters 10-35 "A"-"Z"
	case 10: value="bbsbsbsss"; // 0x0A "A"
		break;
	case 11: value="bbsbssbss"; // 0x0B "B"
		break;
	case 12: value="bbsbsssbs"; // 0x0C "C"
		break;
	case 13: value="bbssbsbss"; // 0x0D "D"
		break;
	case 14: value="bbssbssbs"; // 0x0E "E"
		break;
	case 15: value="bbsssbsbs"; // 0x0F "F"
		break;
	case 16: value="bsbbsbsss"; // 0x10 "G"
		break;
	case 17: value="bsbbssbss"; // 0x11 "H"
		break;
	case 18: value="bsbbsssbs"; // 0x12 "I"
		break;
	case 19: value="bssbbsbss"; // 0x13 "J"
		break;
	case 20: value="bsssbbsbs"; // 0x14 "K"
		break;
	case 21: value="bsbsbbsss"; // 0x15 "L"
		break;
	case 22: value="bsbssbbss"; // 0x16 "M"
		break;
	case 23: value="bsbsssbbs"; // 0x17 "N"
		break;
	case 24: value="bssbsbbss"; // 0x18 "O"
		break;
	case 25: value="bsssbsbbs"; // 0x19 "P"
		break;
	case 26: value="bbsbbsbss"; // 0x1A "Q"
		break;
	case 27: value="bbsbbssbs"; // 0x1B "R"
		break;
	case 28: value="bbsbsbbss"; // 0x1C "S"
		break;
	case 29: value="bbsbssbbs"; // 0x1D "T"
		break;
	case 30: value="bbssbsbbs"; // 0x1E "U"
		break;
	case 31: value="bbssbbsbs"; // 0x1F "V"
		break;
	case 32: value="bsbbsbbss"; // 0x20 "W"
		break;
	case 33: value="bsbbssbbs"; // 0x21 "X"
		break;
	case 34: value="bssbbsbbs"; // 0x22 "Y"
		break;
	case 35: value="bssbbbsbs"; // 0x23 "Z"
		break;

	// other symbols and functions
	case 36: value="bssbsbbbs"; // 0x24 "-"
		break;
	case 37: value="bbbsbsbss"; // 0x25 "."
		break;
	case 38: value="bbbsbssbs"; // 0x26 " "
		break;
	case 39: value="bbbssbsbs"; // 0x27 "$"
		break;
	case 40: value="bsbbsbbbs"; // 0x28 "/"
		break;
	case 41: value="bsbbbsbbs"; // 0x29 "+"
		break;
	case 42: value="bbsbsbbbs"; // 0x2A "%"
		break;
	// Values 43 to 46 are emitted only by encodeChar() as the first half of a two-symbol pair.
	case 43: value="bssbssbbs"; // 0x2B "char 1"
		break;
	case 44: value="bbbsbbsbs"; // 0x2C "char 2"
		break;
	case 45: value="bbbsbsbbs"; // 0x2D "char 3"
		break;
	case 46: value="bssbbssbs"; // 0x2E "char 4"
		break;

	// Any value outside 0 to 48 yields an empty pattern, for which encode() draws nothing and
	// leaves margin unchanged.
	default: value="";
		break;
	}
	
	return value;
}
}
