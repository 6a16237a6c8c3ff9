/*
 * Pairs each barcode symbology constant with a fixed integer code and converts such codes back to
 * constants. Codes run from 47 to 126 with gaps (48 to 54, 58 to 62, 68 and 86 to 89), and 0
 * belongs to Unknown. valueOf(int) resolves any code outside the listed ones to Unknown, including
 * 0 and negative numbers, so callers never get null from it.
 */
package com.mellerix.barcode.decoder;

public enum BcDecodeType
{
	/**
	 * Code 0 and every unmapped code both resolve to this constant, so a caller cannot tell them
	 * apart after conversion.
	 */
	Unknown(0),
	Composite_CC_A(47),
	Composite_CC_B(55),
	Korean_3_of_5(56),
	ISSN(57),
	ISBT_128_Concatenation(63),
	ISBT_128(64),
	Code_39(65),
	Italian_Pharmacode(66),
	French_Pharmacode(67),
	Interleaved_2_of_5(69),
	Matrix_2_of_5(70),
	Codabar(71),
	Code_93(72),
	Code_128(73),
	UPC_E0(74),
	UPC_E0_with_Addon_2(75),
	UPC_E0_with_Addon_5(76),
	EAN8(77),
	EAN8_with_Addon_2(78),
	EAN8_with_Addon_5(79),
	EAN13(80),
	EAN13_with_Addon_2(81),
	EAN13_with_Addon_5(82),
	MSI(83),
	Plessey(84),
	EAN_128(85),
	Telepen(90),
	GS1_DataBar14(91),
	GS1_DataBarLimited(92),
	GS1_DataBarExpanded(93),
	UPC_A(94),
	UPC_A_with_Addon_2(95),
	UPC_A_with_Addon_5(96),
	UPC_E1(97),
	UPC_E1_with_Addon_2(98),
	UPC_E1_with_Addon_5(99),
	TLC_39(100),
	Trioptic_Code_39(101),
	Bookland(102),
	Code_11(103),
	Code_39_Full_ASCII(104),
	IATA25(105),
	Industrial_2_of_5(106),
	PDF417(107),
	Micro_PDF(108),
	Data_Matrix(109),
	Maxicode(110),
	QR_Code(111),
	US_Postnet(112),
	US_Planet(113),
	UK_Postal(114),
	Japan_Postal(115),
	Australian_Postal(116),
	Dutch_Postal(117),
	Composite_CC_C(118),
	Macro_PDF(119),
	Coupon_Code(120),
	Chinese_2_of_5(121),
	Aztec(122),
	Micro_QR_Code(123),
	USPS_4CB_One_Code_Intelligent_Mail(124),
	UPU_FICS_Postal(125),
	Macro_Micro_PDF417(126);

    /**
     * The numeric code fixed per constant; getValue and value both return it unchanged.
     */
    private final int value;

	BcDecodeType(int value) {
		this.value = value;
	}

    public int getValue() {
	    return value;
    }

    /**
     * Overloads the compiler-generated valueOf(String), which looks up by constant name; this one
     * looks up by numeric code through an explicit switch rather than scanning values(). A new
     * constant needs its own case here as well, otherwise its code comes back as Unknown. Example:
     * valueOf(111) gives QR_Code, while valueOf(68) gives Unknown.
     */
    public static BcDecodeType valueOf(int value) {
		switch (value) {
	        case 47: return Composite_CC_A;
		    case 55: return Composite_CC_B;
            case 56: return Korean_3_of_5;
            case 57: return ISSN;
            case 63: return ISBT_128_Concatenation;
            case 64: return ISBT_128;
            case 65: return Code_39;
            case 66: return Italian_Pharmacode;
            case 67: return French_Pharmacode;
            case 69: return Interleaved_2_of_5;
            case 70: return Matrix_2_of_5;
            case 71: return Codabar;
            case 72: return Code_93;
            case 73: return Code_128;
            case 74: return UPC_E0;
            case 75: return UPC_E0_with_Addon_2;
            case 76: return UPC_E0_with_Addon_5;
            case 77: return EAN8;
            case 78: return EAN8_with_Addon_2;
            case 79: return EAN8_with_Addon_5;
            case 80: return EAN13;
            case 81: return EAN13_with_Addon_2;
            case 82: return EAN13_with_Addon_5;
            case 83: return MSI;
            case 84: return Plessey;
            case 85: return EAN_128;
            case 90: return Telepen;
            case 91: return GS1_DataBar14;
            case 92: return GS1_DataBarLimited;
            case 93: return GS1_DataBarExpanded;
            case 94: return UPC_A;
            case 95: return UPC_A_with_Addon_2;
            case 96: return UPC_A_with_Addon_5;
            case 97: return UPC_E1;
            case 98: return UPC_E1_with_Addon_2;
            case 99: return UPC_E1_with_Addon_5;
            case 100: return TLC_39;
            case 101: return Trioptic_Code_39;
            case 102: return Bookland;
            case 103: return Code_11;
            case 104: return Code_39_Full_ASCII;
            case 105: return IATA25;
            case 106: return Industrial_2_of_5;
            case 107: return PDF417;
            case 108: return Micro_PDF;
            case 109: return Data_Matrix;
            case 110: return Maxicode;
            case 111: return QR_Code;
            case 112: return US_Postnet;
            case 113: return US_Planet;
            case 114: return UK_Postal;
            case 115: return Japan_Postal;
            case 116: return Australian_Postal;
            case 117: return Dutch_Postal;
            case 118: return Composite_CC_C;
            case 119: return Macro_PDF;
            case 120: return Coupon_Code;
            case 121: return Chinese_2_of_5;
            case 122: return Aztec;
            case 123: return Micro_QR_Code;
            case 124: return USPS_4CB_One_Code_Intelligent_Mail;
            case 125: return UPU_FICS_Postal;
            case 126: return Macro_Micro_PDF417;
            // Reached for 0, negative numbers, gap codes such as 86 to 89, and anything above 126.
            default: return Unknown;
		}
    }

	/**
	 * Returns the same field as getValue; the two accessors are interchangeable.
	 */
	public int value() {
	    return value;
    }
}
