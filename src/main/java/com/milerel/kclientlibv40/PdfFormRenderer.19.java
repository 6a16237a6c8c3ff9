package com.milerel.kclientlibv40;
import android.graphics.pdf.PdfDocument;

public class PdfFormRenderer
{

	CMyFormDlg formDialog = null;

	int lastRow;
	int lineIndex;
	boolean done;
	int lineCount;
	String text;
	String auxText;
	ArgEntry [] blocks;
	TextFileReader charSource;
	PdfDocument pdfDocument = null;
	PdfDocument.Page page;
	int [] rowStates;
	int [] blockFlags;
	double [] blockHeights;
	double pageScale;
	double marginLeft;
	String number;
	String serialNumber;
	String examiner;
	String label2;
	String fontName;
	double fontSize;
	double scale2;
	boolean bold;
	boolean underline;
	int layoutPass;
	double offsetY;
	double cursorY;
	boolean autoFeed;
	ServerConnection writer = null;

	/*
	*******************************************************************************
	layoutRows
	*******************************************************************************
	*/
	boolean layoutRows()
	{
		StringHolder line = new StringHolder("");
		String [] arg = new String [60];
		IntHolder cmd = new IntHolder(0);
		boolean b;
		int x;

		lastRow = 0;
		b = processCommand2(line, arg, cmd);

	for(;;)
	{
		if (!b) break;
		if (!autoFeed)
			b = processCommand2(line, arg, cmd);
		else
			b = processCommand2(line, arg, cmd);
	}

		lastRow = -1;
		x = 0;

	for(;;)
	{
		if (x >= lineCount) break;
		// Only rows whose flag is not negative are laid out. The first failing cell stops the
		// whole layout.
		if (blockFlags[x] >= 0)
		{
			b = layoutCell(x);
			if (!b) return false;
		}
		x++;
	}

		return true;
	}

	/*
	*******************************************************************************
	layoutPage
	*******************************************************************************
	*/
	boolean layoutPage()
	{
		// A zero pageScale skips page layout and still counts as success.
		if (pageScale == 0) return true;

		StringHolder line = new StringHolder("");
		String [] arg = new String [60];
		IntHolder cmd = new IntHolder(0);
		boolean b;

		layoutPass = 0;
		offsetY = 0;
		b = processCommand2(line, arg, cmd);

	for(;;)
	{
		if (!b) break;
		if (!autoFeed)
			b = processCommand2(line, arg, cmd);
		else
			b = processCommand2(line, arg, cmd);
	}

		layoutPass = -1;
		return true;
	}

	/*
	*******************************************************************************
	fillRow()
	*******************************************************************************
	*/
	boolean fillRow(int rowIndex)
	{
		StringHolder line = new StringHolder("");
		String [] arg = new String [60];
		IntHolder cmd = new IntHolder(0);
		boolean b;

		blockFlags[rowIndex] = 0;

	for(;;)
	{
		if (blocks[rowIndex].eof) break;
		b = processCommand2(line, arg, cmd);

	for(;;)
	{
		if (!b) break;
		if (!autoFeed)
			b = processCommand2(line, arg, cmd);
		else
			b = processCommand2(line, arg, cmd);
	}

		// Adds one block height per record. After the final subtraction, three records of height
		// 10 leave offsetY up by 20.
		offsetY += blockHeights[rowIndex];
		blockFlags[rowIndex] = 0;
		CUtil.moveNext(blocks[rowIndex]);
	}

		offsetY -= blockHeights[rowIndex];
		// -1 marks this row as finished.
		blockFlags[rowIndex] = -1;
		return true;
	}

	/*
	*******************************************************************************
	layoutCell
	*******************************************************************************
	*/
	boolean layoutCell(int rowIndex)
	{
		StringHolder line = new StringHolder("");
		String [] arg = new String [60];
		IntHolder cmd = new IntHolder(0);
		boolean b;

		rowStates[rowIndex] = 0;
		b = processCommand2(line, arg, cmd);

	for(;;)
	{
		if (!b) break;
		if (!autoFeed)
			b = processCommand2(line, arg, cmd);
		else
			b = processCommand2(line, arg, cmd);
	}

		rowStates[rowIndex] = -1;
		return true;
	}

	/*
	*******************************************************************************
	writeFontSettings
	*******************************************************************************
	*/
	void writeFontSettings()
	{
		byte b = (byte)0;
		String escape;
		String prefix;

		if (fontName.startsWith("1") || fontName.startsWith("b") ||
			fontName.startsWith("B"))
		{
			b = (byte)1;  // font B
		}
		else if (fontName.startsWith("2"))
		{
			b = (byte)2;
		}
		else if (fontName.startsWith("3"))
		{
			b = (byte)3;
		}

		// ESC ! print-mode bits: the low bits pick the font, 0x08 is bold, 0x80 is underline and
		// 0x30 is double width and height.
		if (bold)
			b = (byte) (b | 0x08);
		if (underline)
			b = (byte) (b | 0x80);

		// Sizes outside 1 to 8 fall back to 1, not to the nearest limit, and the field itself is
		// overwritten.
		if (fontSize < 1)
			fontSize = 1.;
		else if (fontSize > 8)
			fontSize = 1.;
		fontSize = Math.floor(fontSize);

		if (fontSize == 2)
			b = (byte) (b | 0x30);    // double height + double width

		escape = String.valueOf('\u001b');
		prefix = String.valueOf('\u001d');

		// select print mode
		writeString(escape + "!" + String.valueOf((char)b));

		// Sizes above 2 use GS !, where the high nibble is the width multiplier and the low nibble
		// the height, each stored as the multiplier minus one.
		if (fontSize > 2)
		{
			if (fontSize == 3)
				b = (byte)0x22;   // triple width + triple height
			else if (fontSize == 4)
				b = (byte)0x33;  // quad width + quad height
			else if (fontSize == 5)
				b = (byte)0x44;  // 5 + 5
			else if (fontSize == 6)
				b = (byte)0x55;  // 6 + 6
			else if (fontSize == 7)
				b = (byte)0x66;  // 7 + 7
			else if (fontSize == 8)
				b = (byte)0x77;  // 8 + 8

			writeString(prefix + "!" + String.valueOf((char)b));
		}

	}

	/*
	*******************************************************************************
	computeLineHeight
	*******************************************************************************
	*/
	double computeLineHeight()
	{
		double x;   // character height at scale 1.0

		if (fontName.startsWith("1") || fontName.startsWith("b") ||
			fontName.startsWith("B"))
		{
			x = 17.; // font B
		}
		else if (fontName.startsWith("2"))
		{
			x = 24.;
		}
		else if (fontName.startsWith("3"))
		{
			x = 17.;
		}
		else
		{
			x = 24.;  // default
		}

		if (fontSize < 1)
			fontSize = 1.;
		else if (fontSize > 8)
			fontSize = 1.;
		fontSize = Math.floor(fontSize);

		if (fontSize == 2)
			x *= 2;
		else if (fontSize == 3)
			x *= 2;
		else if (fontSize == 4)
			x *= 3;
		else if (fontSize == 5)
			x *= 4;
		else if (fontSize == 6)
			x *= 5;
		else if (fontSize == 7)
			x *= 6;
		else if (fontSize == 8)
			x *= 7;

		// Converts dots to layout units and adds one unit of line gap. Font A, size 2, scale2 = 8:
		// 24 * 2 / 8 + 1 = 7.
		x = x / scale2;  // 1 CHAR height at specified scale + gap between lines
		x++;
		return x;
	}

	/*
	*******************************************************************************
	writeCell
	*******************************************************************************
	*/
	boolean writeCell(String text, String align, String spaceLeft,
		String advance, String width)
	{
		String s = "";
		String escape;

		double dx = 0.;
		if (align.equalsIgnoreCase("R"))
		{
			s = fitTextRight(text, CUtil.StringToInt(width));
			dx = CUtil.StringToDouble(width) - measureWidth2(s);
			dx = dx * scale2;
			double total = CUtil.StringToDouble(spaceLeft) *
				scale2;
			// A positive alignment offset is dropped when a negative spaceLeft would still leave
			// the sum below zero.
			if (dx > 0 && total + dx < 0)
			{
				dx = 0;
			}
		}
		else if (align.equalsIgnoreCase("C"))
		{
			s = fitTextCenter(text, CUtil.StringToInt(width));
			dx = CUtil.StringToDouble(width) - measureWidth2(s);
			dx = dx * scale2;
			double total = CUtil.StringToDouble(spaceLeft) *
				scale2;
			if (dx > 0 && total + dx < 0)
			{
				dx = 0;
			}
			// Centering uses half the leftover width.
			dx /= 2.;
		}
		else   // default is "L"
		{
			s = fitTextLeft(text, CUtil.StringToInt(width));
			// note: don't fiddle with spaceLeft, just let max text clip at right
			dx = 0.;
		}

		escape = String.valueOf('\u001b');

		if (CUtil.StringToInt(advance) >= 0)
		{
			// advance to absolute Y specified
			double y = Math.floor(CUtil.StringToDouble(advance) +
				offsetY - cursorY);
			// The position is kept in cursorY and never moves backward; a target above the current
			// position gives no feed.
			if (y < 0.)
			{
				y = 0.;
			}
			if (y > 0.)
			{
				// Each ESC 3 line-spacing value is a single byte, so the feed is cut into slices
				// of at most 255 dots. With scale2 = 2, a slice is floor(127.5) = 127 units, sent
				// as 254 dots.
				while (y > 0.)
				{
					double slice;
					slice = Math.floor(255.0 / scale2);
					slice = Math.min(slice, y);
					int z = (int) (slice * scale2);
					writeString(escape + "3" + encodeShort(z) + "\n");
					y -= slice;
					cursorY += slice;
				}

				// ESC 3 stays in force after the feeds, so the default spacing must be put back
				// before any later plain newline.
				writeString(escape + "2");  // restore default line spacing
			}
		}
		else if (CUtil.StringToInt(advance) != -1)
		{
			writeString("\n");
		}

		// ESC $ sets the absolute horizontal position in dots: (spaceLeft + marginLeft) * scale2,
		// plus the alignment offset.
		int x4 = (int) ((CUtil.StringToDouble(spaceLeft) + marginLeft) *
			scale2 + dx);
		writeString(escape + "$" + encodeShort(x4));

		writeString(s);
		return true;
	}

	/*
	*******************************************************************************
	nextLine
	*******************************************************************************
	*/
	String nextLine(StringHolder lineText, int widthInChars)
	{
		double width;
		int index;
		String result = "";

		if (lineText.value.equals(""))
		{
			return result;
		}
		// A carriage return ends the line only when the text before it fits; otherwise wrapping
		// falls back to spaces.
		index = lineText.value.indexOf(0x0D);
		if (index >= 0)
		{
			width = measureWidth2(CUtil.leftSubstring(lineText.value, index));

			if (width <= widthInChars)
			{
				result = CUtil.leftSubstring(lineText.value, index);
				lineText.value = CUtil.substringFrom(lineText.value, index + 1);
				return result;
			}
		}
		index = lineText.value.indexOf(0x20);
		if (index < 0)
		{
			result = fitTextLeft(lineText.value, widthInChars);
			lineText.value = "";
			return result;
		}

		result = CUtil.leftSubstring(lineText.value, index);
		lineText.value = CUtil.substringFrom(lineText.value, index + 1);
		width = measureWidth2(result);
		// A first word that is too wide is cut to fit, and the rest of that word is lost because
		// lineText has already moved past it.
		if (width > widthInChars)
		{
			result = fitTextLeft(result, widthInChars);
			return result;
		}

		// Adds words while the joined line still fits and removes each one from lineText as it is
		// taken.
		for(;;)
		{
			index = lineText.value.indexOf(0x20);
			if (index >= 0)
			{
				width = measureWidth2(result + " " +
					CUtil.leftSubstring(lineText.value, index));
			}
			else
			{
				width = measureWidth2(result + " " + lineText.value);
			}
			if (width > widthInChars)
			{
				return result;
			}

			if (index >= 0)
			{
				result = result + " " + CUtil.leftSubstring(lineText.value, index);
				lineText.value = CUtil.substringFrom(lineText.value, index + 1);
			}
			else
			{
				result += " " + lineText.value;
				lineText.value = "";
				return result;
			}
		}
   }

	/*
	*******************************************************************************
	measureWidth2
	*******************************************************************************
	*/
	double measureWidth2(String text)
	{
		double width;

		if (fontName.startsWith("1") || fontName.startsWith("b") ||
			fontName.startsWith("B"))
		{
			// Font B
			width = (double)text.length() * 9. / scale2;
		}
		else
		{
			// Font A
			width = (double)text.length() * 12. / scale2;
		}
		width = width * fontSize;
		return width;
	}

	/*
	*******************************************************************************
	buildBarcode
	*******************************************************************************
	*/
	String buildBarcode(String text, int type, int x, int y, int widthScale,
		int dotWidth, boolean printBarcodeFlag, int barWidth,
		float printBarcodeScale, int height, boolean enableCheckDigit, int hri)
	{
		String escape;
		String prefix;
		String header;
		String result;
		int dotScale;
		int wideScale;

		escape = String.valueOf('\u001b');
		prefix = String.valueOf('\u001d');

		// GS h height, GS w width, GS k type length data

		dotScale = (int) ((double)dotWidth * scale2);
		// A negative height becomes 1 and anything above 255 becomes 255, so it fits the single GS
		// h byte.
		if (dotScale < 0)
			dotScale = 1;
		else if (dotScale > 255)
			dotScale = 255;

		wideScale = barWidth;
		if (wideScale < 1)
			wideScale = 1;
		else if (wideScale > 255)
			wideScale = 255;

		// horizontal position = scale2 * (x + marginLeft)
		x = (int) (((double)x + marginLeft) * scale2);
		// The position is sent at once, while the barcode bytes are returned for the caller to
		// write.
		writeString(escape + "$" + encodeShort(x));

		header = prefix + "h" + String.valueOf((char)dotScale);
		header += prefix + "w" + String.valueOf((char)wideScale);

		// The GS k length is one byte, so the data is cut to 255 characters.
		if (text.length() > 255)
		{
			text = CUtil.leftSubstring(text, 255);
		}
		x = text.length();   // data length byte

		if (type == 1)
		{
			result = header + prefix + "k";
			result += String.valueOf('I');
			result += String.valueOf((char)x);
			result += text;
		}
		else if (type == 2)
		{
			result = header + prefix + "k";
			result += String.valueOf('E');
			result += String.valueOf((char)x);
			result += text;
		}
		else if (type == 3)
		{
			result = header + prefix + "k";
			result += String.valueOf('H');
			result += String.valueOf((char)x);
			result += text;
		}
		else if (type == 4)
		{
			result = header + prefix + "k";
			result += String.valueOf('F');
			result += String.valueOf((char)x);
			result += text;
		}
		else if (type == 5)
		{
			result = header + prefix + "k";
			result += String.valueOf('G');
			result += String.valueOf((char)x);
			result += text;
		}
		else if (type == 6)
		{
			// Types 6, 7, 8, 10 and any unknown type produce no barcode bytes.
			return "";
		}
		else if (type == 7)
		{
			return "";
		}
		else if (type == 8)
		{
			return "";
		}
		else if (type == 9)
		{
			result = header + prefix + "k";
			result += String.valueOf('C');
			result += String.valueOf((char)x);
			result += text;
		}
		else if (type == 10)
		{
			return "";
		}
		else
			return "";

		return result;
	}

	/*
	*******************************************************************************
	encodeShort
	*******************************************************************************
	*/
	String encodeShort(int v)
	{
		// Splits v into the two-byte little-endian form the printer expects, low byte first: 300
		// gives bytes 44 and 1. Only 0 to 65535 maps onto two bytes.
		int xl = v % 256;
		int xh = v / 256;
		return String.valueOf((char)xl) + String.valueOf((char)xh);
	}
}
