/*
 * Translates key codes between Android KeyEvent numbering and the client's numbering through one
 * 256-entry table filled once in the static initializer. lookupKey indexes the table forward and
 * reverseLookup scans it for the inverse. Both read the same array, and nothing shown writes to it
 * after class initialization.
 */
package com.milerel.kclientlibv40;

/** KeyCodeTable is a static class used to translate between Android key codes and the client's key codes.
    Android key codes without a counterpart are mapped to 1000 plus the Android key code.
**/

public class KeyCodeTable
{
	/**
	 * Each value appears at one index only, so the forward and reverse directions agree for every
	 * value in the table.
	 */
	static final int[] keyCodes; // translation table indexed by Android KeyEvent code

	static {
		// The length of 256 sets both the range lookupKey translates and the span reverseLookup
		// scans.
		keyCodes = new int[256];

		// Index 0 holds 1000, so reverseLookup answers 0 both for 1000 and for a code not found at
		// all.
		keyCodes[0] = 1000;
		keyCodes[1] = 1001;
		keyCodes[2] = 1002;
		keyCodes[3] = 1003;
		// Index 4 holds 27 rather than 1004, so reverseLookup(1004) finds nothing and returns 0.
		keyCodes[4] = 27;
		keyCodes[5] = 1005;
		keyCodes[6] = 1006;
		// Indices 7 to 16 map in order to 48 to 57: lookupKey(7) is 48 and lookupKey(16) is 57.
		keyCodes[7] = 48;
		keyCodes[8] = 49;
		keyCodes[9] = 50;
		keyCodes[10] = 51;
		keyCodes[11] = 52;
		keyCodes[12] = 53;
		keyCodes[13] = 54;
		keyCodes[14] = 55;
		keyCodes[15] = 56;
		keyCodes[16] = 57;
		keyCodes[17] = 1017;
		keyCodes[18] = 1018;
		// Indices 19 to 22 map to 38, 40, 37 and 39, so the targets are not in index order here.
		keyCodes[19] = 38;
		keyCodes[20] = 40;
		keyCodes[21] = 37;
		keyCodes[22] = 39;
		keyCodes[23] = 1023;
		keyCodes[24] = 1024;
		keyCodes[25] = 1025;
		keyCodes[26] = 1026;
		keyCodes[27] = 1027;
		keyCodes[28] = 1028;
		// Indices 29 to 54 map in order to 65 to 90: lookupKey(29) is 65 and lookupKey(54) is 90.
		keyCodes[29] = 65;
		keyCodes[30] = 66;
		keyCodes[31] = 67;
		keyCodes[32] = 68;
		keyCodes[33] = 69;
		keyCodes[34] = 70;
		keyCodes[35] = 71;
		keyCodes[36] = 72;
		keyCodes[37] = 73;
		keyCodes[38] = 74;
		keyCodes[39] = 75;
		keyCodes[40] = 76;
		keyCodes[41] = 77;
		keyCodes[42] = 78;
		keyCodes[43] = 79;
		keyCodes[44] = 80;
		keyCodes[45] = 81;
		keyCodes[46] = 82;
		keyCodes[47] = 83;
		keyCodes[48] = 84;
		keyCodes[49] = 85;
		keyCodes[50] = 86;
		keyCodes[51] = 87;
		keyCodes[52] = 88;
		keyCodes[53] = 89;
		keyCodes[54] = 90;
		keyCodes[55] = 188;
		keyCodes[56] = 190;
		keyCodes[57] = 18;
		keyCodes[58] = 1058;
		keyCodes[59] = 16;
		keyCodes[60] = 1060;
		keyCodes[61] = 9;
		keyCodes[62] = 32;
		keyCodes[63] = 1063;
		keyCodes[64] = 1064;
		// Indices 55 to 57 and 59 hold codes below 1000 between runs of 1000-plus entries such as
		// 1058 at index 58.
		keyCodes[65] = 1065;
		keyCodes[66] = 13;
		keyCodes[67] = 8;
		keyCodes[68] = 1068;
		keyCodes[69] = 189;
		keyCodes[70] = 1070;
		keyCodes[71] = 1071;
		keyCodes[72] = 1072;
		keyCodes[73] = 1073;
		keyCodes[74] = 1074;
		keyCodes[75] = 1075;
		keyCodes[76] = 1076;
		keyCodes[77] = 1077;
		keyCodes[78] = 1078;
		keyCodes[79] = 1079;
		keyCodes[80] = 1080;
		keyCodes[81] = 187;
		keyCodes[82] = 1082;
		keyCodes[83] = 1083;
		keyCodes[84] = 1084;
		keyCodes[85] = 1085;
		keyCodes[86] = 1086;
		keyCodes[87] = 1087;
		keyCodes[88] = 1088;
		keyCodes[89] = 1089;
		keyCodes[90] = 1090;
		keyCodes[91] = 1091;
		// Indices 92 and 93 map to the adjacent values 33 and 34.
		keyCodes[92] = 33;
		keyCodes[93] = 34;
		keyCodes[94] = 1094;
		keyCodes[95] = 1095;
		keyCodes[96] = 1096;
		keyCodes[97] = 1097;
		keyCodes[98] = 1098;
		keyCodes[99] = 1099;
		keyCodes[100] = 1100;
		keyCodes[101] = 1101;
		keyCodes[102] = 1102;
		keyCodes[103] = 1103;
		keyCodes[104] = 1104;
		keyCodes[105] = 1105;
		keyCodes[106] = 1106;
		keyCodes[107] = 1107;
		keyCodes[108] = 1108;
		keyCodes[109] = 1109;
		keyCodes[110] = 1110;
		keyCodes[111] = 1111;
		keyCodes[112] = 1112;
		keyCodes[113] = 1113;
		keyCodes[114] = 1114;
		keyCodes[115] = 20;
		keyCodes[116] = 1116;
		keyCodes[117] = 1117;
		keyCodes[118] = 1118;
		keyCodes[119] = 1119;
		keyCodes[120] = 1120;
		keyCodes[121] = 1121;
		keyCodes[122] = 36;
		keyCodes[123] = 35;
		keyCodes[124] = 1124;
		keyCodes[125] = 1125;
		keyCodes[126] = 1126;
		keyCodes[127] = 1127;
		keyCodes[128] = 1128;
		keyCodes[129] = 1129;
		keyCodes[130] = 1130;
		// Indices 131 to 142 map in order to 112 to 123.
		keyCodes[131] = 112;
		keyCodes[132] = 113;
		keyCodes[133] = 114;
		keyCodes[134] = 115;
		keyCodes[135] = 116;
		keyCodes[136] = 117;
		keyCodes[137] = 118;
		keyCodes[138] = 119;
		keyCodes[139] = 120;
		keyCodes[140] = 121;
		keyCodes[141] = 122;
		keyCodes[142] = 123;
		keyCodes[143] = 144;
		// Indices 144 to 153 map in order to 96 to 105, while index 143 holds 144;
		// reverseLookup(144) therefore returns 143, not 144.
		keyCodes[144] = 96;
		keyCodes[145] = 97;
		keyCodes[146] = 98;
		keyCodes[147] = 99;
		keyCodes[148] = 100;
		keyCodes[149] = 101;
		keyCodes[150] = 102;
		keyCodes[151] = 103;
		keyCodes[152] = 104;
		keyCodes[153] = 105;
		// Indices 154 to 158 map to 111, 106, 109, 107 and 108, which are not in index order.
		keyCodes[154] = 111;
		keyCodes[155] = 106;
		keyCodes[156] = 109;
		keyCodes[157] = 107;
		keyCodes[158] = 108;
		// From index 159 to 255 every entry is 1000 plus its index, e.g. 1255 at 255.
		keyCodes[159] = 1159;
		keyCodes[160] = 1160;
		keyCodes[161] = 1161;
		keyCodes[162] = 1162;
		keyCodes[163] = 1163;
		keyCodes[164] = 1164;
		keyCodes[165] = 1165;
		keyCodes[166] = 1166;
		keyCodes[167] = 1167;
		keyCodes[168] = 1168;
		keyCodes[169] = 1169;
		keyCodes[170] = 1170;
		keyCodes[171] = 1171;
		keyCodes[172] = 1172;
		keyCodes[173] = 1173;
		keyCodes[174] = 1174;
		keyCodes[175] = 1175;
		keyCodes[176] = 1176;
		keyCodes[177] = 1177;
		keyCodes[178] = 1178;
		keyCodes[179] = 1179;
		keyCodes[180] = 1180;
		keyCodes[181] = 1181;
		keyCodes[182] = 1182;
		keyCodes[183] = 1183;
		keyCodes[184] = 1184;
		keyCodes[185] = 1185;
		keyCodes[186] = 1186;
		keyCodes[187] = 1187;
		keyCodes[188] = 1188;
		keyCodes[189] = 1189;
		keyCodes[190] = 1190;
		keyCodes[191] = 1191;
		keyCodes[192] = 1192;
		keyCodes[193] = 1193;
		keyCodes[194] = 1194;
		keyCodes[195] = 1195;
		keyCodes[196] = 1196;
		keyCodes[197] = 1197;
		keyCodes[198] = 1198;
		keyCodes[199] = 1199;
		keyCodes[200] = 1200;
		keyCodes[201] = 1201;
		keyCodes[202] = 1202;
		keyCodes[203] = 1203;
		keyCodes[204] = 1204;
		keyCodes[205] = 1205;
		keyCodes[206] = 1206;
		keyCodes[207] = 1207;
		keyCodes[208] = 1208;
		keyCodes[209] = 1209;
		keyCodes[210] = 1210;
		keyCodes[211] = 1211;
		keyCodes[212] = 1212;
		keyCodes[213] = 1213;
		keyCodes[214] = 1214;
		keyCodes[215] = 1215;
		keyCodes[216] = 1216;
		keyCodes[217] = 1217;
		keyCodes[218] = 1218;
		keyCodes[219] = 1219;
		keyCodes[220] = 1220;
		keyCodes[221] = 1221;
		keyCodes[222] = 1222;
		keyCodes[223] = 1223;
		keyCodes[224] = 1224;
		keyCodes[225] = 1225;
		keyCodes[226] = 1226;
		keyCodes[227] = 1227;
		keyCodes[228] = 1228;
		keyCodes[229] = 1229;
		keyCodes[230] = 1230;
		keyCodes[231] = 1231;
		keyCodes[232] = 1232;
		keyCodes[233] = 1233;
		keyCodes[234] = 1234;
		keyCodes[235] = 1235;
		keyCodes[236] = 1236;
		keyCodes[237] = 1237;
		keyCodes[238] = 1238;
		keyCodes[239] = 1239;
		keyCodes[240] = 1240;
		keyCodes[241] = 1241;
		keyCodes[242] = 1242;
		keyCodes[243] = 1243;
		keyCodes[244] = 1244;
		keyCodes[245] = 1245;
		keyCodes[246] = 1246;
		keyCodes[247] = 1247;
		keyCodes[248] = 1248;
		keyCodes[249] = 1249;
		keyCodes[250] = 1250;
		keyCodes[251] = 1251;
		keyCodes[252] = 1252;
		keyCodes[253] = 1253;
		keyCodes[254] = 1254;
		keyCodes[255] = 1255;
	}

	/**
	 * Codes outside 0 to 255 pass through unchanged: lookupKey(300) returns 300 and lookupKey(-5)
	 * returns -5, with no array access.
	 */
	static int lookupKey(int androidKeyCode) {
		if ((androidKeyCode < 0) || (androidKeyCode >= 256)) {
			return androidKeyCode;
		}
		return keyCodes[androidKeyCode];
	}

	/**
	 * A linear scan returning the index whose entry equals the code; reverseLookup(65) is 29 and
	 * reverseLookup(1058) is 58.
	 */
	static int reverseLookup(int kppKbCode) {
		// Every index from 0 to 255 is searched.
		for (int i = 0; i < keyCodes.length; i++) {
			if (keyCodes[i] == kppKbCode) {
				return i;
			}
		}
		// Also reached for codes such as 300 that lookupKey would have passed through, so
		// reverseLookup(300) is 0, not 300.
		return 0;
	}
}
