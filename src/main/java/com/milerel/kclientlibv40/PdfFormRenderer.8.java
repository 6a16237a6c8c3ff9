package com.milerel.kclientlibv40;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.pdf.PdfDocument;

import java.io.File;
import java.io.FileInputStream;

// Renders form commands as printer output.
public class PdfFormRenderer
{
	PdfDocument.PageInfo pageInfo;
	PdfDocument.Page page;
	CMyFormDlg formDialog = null;
	PrintOutput printOutput = null;
	PdfDocument pdfDocument = null;
	String outputData = "";
	boolean printing;
	String label2;
	boolean mem;
	KPrinterBarcode kpb;
	String baseDir;
	String text;
	String dateFormat;
	String timeFormat;
	String auxText;
	String commandSuffix;
	int tempFileIndex;
	StringBuilder headerBuffer;
	StringBuilder detailBuf;
	StringBuilder listBuffer;
	boolean capturing;
	boolean inHeader;
	boolean suppressed;
	String currentText;
	int layoutPass;
	int pageNumber;
	double cursorY;
	double offsetY;
	boolean autoFeed;
	boolean hasFooter;
	int copies2;
	String adText;
	String accumulated;
	String fontName;
	double fontSize;
	double charHeight;
	/**
	 * scale2 converts layout units to printer dots by multiplication. Bitmap sizes are divided by
	 * it to get units.
	 */
	double scale2;
	double pageHeight;
	double marginLeft;
	double marginTop;
	double bottomMargin;
	double lastHeight;
	boolean underline;
	int pageTotal;
	String[] placeholderValues;
	String[] listValues;
	double[] blockHeights;
	boolean[] listActive;
	boolean[] placeholderActive;
	StringHolder detailIndexes;
	StringHolder lastError;

	/**
	Processes a single command. Printer type -4 receives ZPL commands,
	the other printer types receive line-printer commands.
	@param firstTag Command name.
	@param tags Command parameters. Each may be modified by the processing.
	@param tagCount Number of parameters.
	@return Whether successful.
	*/
	boolean processCommand(StringHolder firstTag, String[] tags, IntHolder tagCount)
	{
		StringHolder determined = new StringHolder("");
		// First of all, parse the command and get the determined value.
		if (!parseTag(firstTag, tags, tagCount, determined))
		{
			return false;
		}
		// /IF and EL skip the autoFeed and suppression checks and always reach runConditional at
		// the end. They are still handled while other commands are ignored.
		if (!firstTag.value.equalsIgnoreCase("/IF") && !firstTag.value.equalsIgnoreCase("EL"))
		{
			// With autoFeed off, every other command is accepted and does nothing.
			if (!autoFeed)
			{
				return true;
			}
			// Drawing and text commands run only when not suppressed and hasAnyValueA() is false.
			// Otherwise control drops to the block markers below, which are handled in either
			// state.
			if (!suppressed && !hasAnyValueA())
			{
				if (firstTag.value.equalsIgnoreCase("IF") || firstTag.value.equalsIgnoreCase("IA") || firstTag.value.equalsIgnoreCase("IO"))
				{
					return runConditional(firstTag, tags, tagCount);
				}
				if (firstTag.value.equalsIgnoreCase("SQ") || firstTag.value.equalsIgnoreCase("DM") || firstTag.value.equalsIgnoreCase("HM")
						|| firstTag.value.equalsIgnoreCase("DS") || firstTag.value.equalsIgnoreCase("TS") || firstTag.value.equalsIgnoreCase("NL")
						|| firstTag.value.equalsIgnoreCase("MM") || firstTag.value.equalsIgnoreCase("SP") || firstTag.value.equalsIgnoreCase("CR")
						|| firstTag.value.equalsIgnoreCase("PI"))
				{
					return runCommand(firstTag, tags, tagCount, determined);
				}
				if (firstTag.value.equalsIgnoreCase("MD"))
				{		// Modifier
					if (tagCount.value != 1)
					{
						appendLog(90, CDadosCarregados.FormatMessage(5, "MD", -1, ""));
						return false;
					}
					if (CDadosCarregados.pendingCodeA == -4)
					{
						// Printer types other than -4 accept MD and produce nothing. The value is
						// offset by 30 after a reset, so tag "5" writes "^MD-60^MD35".
						writeString("^MD-60^MD" + CUtil.intToString(CUtil.StringToInt(tags[0]) + 30));
					}
					return true;
				}
				if (firstTag.value.equalsIgnoreCase("EP"))
				{		// End page
					if (tagCount.value != 0)
					{
						appendLog(667, CDadosCarregados.FormatMessage(5, "EP", -1, ""));
						return false;
					}
					// Without a footer, the count pass runs first while layoutPass is negative. If
					// it fails, the page end is aborted.
					if (!hasFooter && layoutPass < 0 && !runCountPass())
					{
						return false;
					}
					String paperCommand;
					if (CDadosCarregados.pendingCodeA == -4)
					{
						writeString("^XZ");
						offsetY = 0.0;
						// A pageHeight of 0 means the page length follows the content. With
						// marginTop 2, cursorY 50, charHeight 3 and scale2 8, the label length is
						// (2 + 50 + 3) * 8 + 1 = 441 dots.
						paperCommand = pageHeight == 0.0
								? "^XA^MNN^MUD^PON^LL" + CUtil.DoubleToString((marginTop + cursorY + charHeight) * scale2 + 1.0, 12, 0)
								+ "^LH" + CUtil.DoubleToString(marginLeft * scale2, 12, 0) + ","
								+ CUtil.DoubleToString(marginTop * scale2, 12, 0)
								: "^XA^MNN^MUD^PON^LL" + CUtil.DoubleToString(pageHeight * scale2, 12, 0) + "^LH"
								+ CUtil.DoubleToString(marginLeft * scale2, 12, 0) + ","
								+ CUtil.DoubleToString(marginTop * scale2, 12, 0);
					}
					else
					{
						writeString("PRINT" + auxText + commandSuffix);
						// ZPL pages restart at offset 0 because ^LH already applies the top
						// margin. Line-printer pages carry the top margin in offsetY.
						offsetY = marginTop;
						paperCommand = pageHeight == 0.0
								? "! " + CUtil.DoubleToString(marginLeft * scale2, 12, 3) + " 200 200 "
								+ CUtil.DoubleToString((cursorY + charHeight + 1.0) * scale2, 12, 3) + " 1" + auxText + commandSuffix
								: "! " + CUtil.DoubleToString(marginLeft * scale2, 12, 3) + " 200 200 "
								+ CUtil.DoubleToString(pageHeight * scale2, 12, 3) + " 1" + auxText + commandSuffix;
					}
					// The paper command is not written directly. It is stored as the value of the
					// "[PAPEL]" placeholder, and the token is written in its place.
					setPlaceholder("[PAPEL]", paperCommand);
					writeString("[PAPEL]");
					// The cursor and page number change before processAllSegments, so the segments
					// run for the new page start at the top and see the new number.
					cursorY = 0.0;
					pageNumber++;
					// Run the specified command for the page
					if (!processAllSegments())
					{
						return false;
					}
					return true;
				}
				if (firstTag.value.equalsIgnoreCase("UN"))
				{		// Underline
					if (tagCount.value != 1)
					{
						appendLog(131, CDadosCarregados.FormatMessage(5, "UN", -1, ""));
						return false;
					}
					// The stored flag comes from the numeric value, while the command text
					// compares exactly against "Y" and "1", case-sensitive. Only printer type -3
					// receives an underline command.
					underline = (CUtil.StringToInt(tags[0]) != 0);
					if (CDadosCarregados.pendingCodeA == -3)
					{
						if (tags[0].equals("Y") || tags[0].equals("1"))
						{
							writeString("UNDERLINE ON" + auxText + commandSuffix);
						}
						else
						{
							writeString("UNDERLINE OFF" + auxText + commandSuffix);
						}
					}
					return true;
				}
				if (firstTag.value.equalsIgnoreCase("FN"))
				{		// Font name
					if (tagCount.value != 1)
					{
						appendLog(132, CDadosCarregados.FormatMessage(5, "FN", -1, ""));
						return false;
					}
					fontName = tags[0];
					// ZPL printers refresh the font through updateFont. The others only recompute
					// charHeight, which drives line advances, memo limits and content-sized page
					// lengths.
					if (CDadosCarregados.pendingCodeA == -4)
					{
						updateFont();
					}
					else
					{
						charHeight = computeLabelLength();
					}
					return true;
				}
				if (firstTag.value.equalsIgnoreCase("FS"))
				{		// Font size
					if (tagCount.value != 1)
					{
						appendLog(133, CDadosCarregados.FormatMessage(5, "FS", -1, ""));
						return false;
					}
					fontSize = CUtil.StringToDouble(tags[0]);
					if (CDadosCarregados.pendingCodeA == -4)
					{
						updateFont();
					}
					else
					{
						charHeight = computeLabelLength();
					}
					return true;
				}
				if (firstTag.value.equalsIgnoreCase("IM"))
				{		// Image
					if (tagCount.value != 5)
					{
						appendLog(134, CDadosCarregados.FormatMessage(5, "IM", -1, ""));
						return false;
					}
					String fileName = CUtil.FixPath(determined.value);
					// The prefix comparison ignores case. The name after the eight-character
					// prefix is what the printer is asked for.
					if (!CUtil.leftSubstring(fileName, 8).equalsIgnoreCase("[LOADED]"))
					{		// This is the name of an external file
						// Add the base folder onto the front of the file name
						if (!fileName.startsWith("/"))
						{
							// Relative names resolve against baseDir.
							fileName = baseDir + "/" + fileName;
						}
						String mode = tags[4];
						// Modes 2 and 3 skip silently when the name is empty or the file is
						// absent. Modes 0 and 1 log error 810 and fail instead.
						if (mode.equals("2") || mode.equals("3"))
						{
							if (determined.value.length() == 0)
							{
								return true;
							}
							if (!CUtil.FileExists(fileName))
							{
								return true;
							}
						}
						Bitmap bitmap;
						try
						{
							if (!CUtil.FileExists(fileName))
							{
								throw new Exception("Image file not found!");
							}
							bitmap = BitmapFactory.decodeStream(new FileInputStream(fileName));
							if (bitmap == null)
							{
								throw new Exception("Error loading image file!");
							}
						}
						catch (Exception ex)
						{
							appendLog(810, "Error opening image file for printing!\r\n" + ex.getMessage());
							return false;
						}
						double y = CUtil.StringToDouble(tags[1]);
						int width = CUtil.StringToInt(tags[2]);
						int height = CUtil.StringToInt(tags[3]);
						// Modes 1 and 3 fit the image into width by height. With both zero there
						// is nothing to fit to, so the image is placed unscaled.
						if ((mode.equals("1") || mode.equals("3")) && width == 0 && height == 0)
						{		// Disable scaling
							mode = "0";
						}
						if (mode.equals("1") || mode.equals("3"))
						{		// Scale the image to fit the size
							DoubleHolder scaledWidth = new DoubleHolder(width);
							DoubleHolder scaledHeight = new DoubleHolder(height);
							computeScaleFactors(bitmap.getWidth() / scale2, bitmap.getHeight() / scale2, scaledWidth.value, scaledHeight.value, scaledWidth, scaledHeight);
							width = (int) scaledWidth.value;
							height = (int) scaledHeight.value;
						}
						// A zero dimension takes the size of the image
						if (width == 0)
						{
							width = (int) (bitmap.getWidth() / scale2);
						}
						if (height == 0)
						{
							height = (int) (bitmap.getHeight() / scale2);
						}
						// The image is scaled only when the target differs from its own size in
						// layout units. The target in pixels is the unit size times scale2, so 50
						// units at scale2 8 become 400 pixels.
						if (width != bitmap.getWidth() / scale2 || height != bitmap.getHeight() / scale2)
						{
							bitmap = Bitmap.createScaledBitmap(bitmap, (int) (width * scale2), (int) (height * scale2), true);
						}
						double imageHeight = height;
						if (!beginPage(y, imageHeight))
						{
							return false;
						}
						// A y of 0 or more is absolute, measured from offsetY. A y of -1 draws on
						// the current line at cursorY. Any other negative y first moves cursorY
						// down by lastHeight. IB, CX, LN and CF follow the same convention.
						double top;
						if (y >= 0.0)
						{
							top = y + offsetY;
						}
						else if (y == -1.0)
						{
							top = cursorY;
						}
						else
						{
							cursorY = cursorY + lastHeight;
							top = cursorY;
						}
						lastHeight = imageHeight;
						int pixelWidth = bitmap.getWidth();
						int pixelHeight = bitmap.getHeight();
						// Each row is padded to whole bytes, so 203 pixels give 26 bytes per row.
						// The header totals must match what the packing loop emits.
						double bytesPerRow = Math.ceil(pixelWidth / 8.0);
						if (CDadosCarregados.pendingCodeA == -4)
						{
							String leftText = scaleToText(tags[0]);
							String topText = scaleToText(CUtil.DoubleToString(top, 12, 3));
							// ZPL ^GF takes the compression type (B for binary), the binary byte
							// count, the graphic field count and the bytes per row. For binary
							// data both counts are rows times bytes per row, so 100 rows of 26
							// bytes give 2600.
							double totalBytes = pixelHeight * bytesPerRow;
							writeString("^FO" + leftText + "," + topText + "^GFB," + CUtil.DoubleToString(totalBytes, 12, 0) + ","
									+ CUtil.DoubleToString(totalBytes, 12, 0) + "," + CUtil.DoubleToString(bytesPerRow, 12, 0) + ",");
						}
						else
						{
							writeString("CG " + CUtil.DoubleToString(bytesPerRow, 12, 0) + " " + CUtil.intToString(pixelHeight) + " " + scaleToText(tags[0]) + " "
									+ scaleToText(CUtil.DoubleToString(top, 12, 3)) + " ");
						}
						// Pack the bitmap into one bit per pixel, eight pixels per byte
						int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
						bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
						// The leftmost pixel of each group of eight goes in the most significant
						// bit.
						int[] masks = {128, 64, 32, 16, 8, 4, 2, 1};
						int pixPos = 0;
						for (int row = 0; row < pixelHeight; row++)
						{
							int bit = 0;
							int packed = 0;
							for (int column = 0; column < pixelWidth; column++)
							{
								if (CUtil.IsDarkPixel(pixels[pixPos]))
								{
									packed |= masks[bit];
								}
								pixPos++;
								if (++bit >= 8)
								{
									appendChar((char) packed);
									bit = 0;
									packed = 0;
								}
							}
							// A partial last byte in a row is still sent, zero-filled on the
							// right, so every row is exactly bytesPerRow bytes as the header
							// states. pixPos is not reset per row because the pixel array is read
							// with a stride of exactly the bitmap width.
							if (bit != 0)
							{
								appendChar((char) packed);
							}
						}
						// With a negative y the cursor also moves below the image. For y below -1
						// this adds to the lastHeight advance made before drawing.
						if (CUtil.StringToDouble(tags[1]) < 0.0)
						{
							cursorY = cursorY + pixelHeight / scale2;
						}
					}
					else
					{		// Image already loaded in the printer
						double y = CUtil.StringToDouble(tags[1]);
						CUtil.StringToInt(tags[2]);
						double height = CUtil.StringToInt(tags[3]);
						if (!beginPage(y, height))
						{
							return false;
						}
						double top;
						if (y >= 0.0)
						{
							top = y + offsetY;
						}
						else if (y == -1.0)
						{
							top = cursorY;
						}
						else
						{
							cursorY = cursorY + lastHeight;
							top = cursorY;
						}
						lastHeight = height;
						if (CDadosCarregados.pendingCodeA == -4)
						{
							writeString("^FO" + scaleToText(tags[0]) + "," + scaleToText(CUtil.DoubleToString(top, 12, 3)) + "^XG" + CUtil.substringFrom(fileName, 8)
									+ ",1,1");
						}
						else
						{
							writeString("PCX " + scaleToText(tags[0]) + " " + scaleToText(CUtil.DoubleToString(top, 12, 3)) + " !<" + CUtil.substringFrom(fileName, 8));
						}
					}
					// Line-printer graphic and image commands end with auxText and commandSuffix.
					// The ZPL forms are written without them.
					if (CDadosCarregados.pendingCodeA != -4)
					{
						writeString(auxText + commandSuffix);
					}
					return true;
				}
				if (firstTag.value.equalsIgnoreCase("IB"))
				{		// Barcode image
					if (tagCount.value != 14)
					{
						appendLog(686, CDadosCarregados.FormatMessage(5, "IB", -1, ""));
						return false;
					}
					// Empty barcode data prints nothing and returns before any page check or
					// cursor movement.
					String data = applyCharMap(formatValueRef(tags[0], tags[1], "N", "-1"));
					if (data.equals(""))
					{
						return true;
					}
					int barcodeType = CUtil.StringToInt(tags[2]);
					int left = CUtil.StringToInt(tags[3]);
					double y = CUtil.StringToDouble(tags[4]);
					double width = CUtil.StringToDouble(tags[5]);
					double height = CUtil.StringToDouble(tags[6]);
					boolean styleFlag;
					// These flags are true only for exactly "1" or "Y".
					if (!tags[7].equals("1") && !tags[7].equals("Y"))
					{
						styleFlag = false;
					}
					else
					{
						styleFlag = true;
					}
					int styleValue = CUtil.StringToInt(tags[8]);
					double sizeFactor = CUtil.StringToDouble(tags[9]);
					int rotation = CUtil.StringToInt(tags[10]);
					boolean extraFlag;
					if (!tags[11].equals("1") && !tags[11].equals("Y"))
					{
						extraFlag = false;
					}
					else
					{
						extraFlag = true;
					}
					int extraValue = CUtil.StringToInt(tags[12]);
					int useNativeBarcode = !tags[13].equals("1") && !tags[13].equals("Y") ? 0 : 1;
					if (!beginPage(y, height))
					{
						return false;
					}
					double top;
					if (y >= 0.0)
					{
						top = y + offsetY;
					}
					else if (y == -1.0)
					{
						top = cursorY;
					}
					else
					{
						cursorY = cursorY + lastHeight;
						top = cursorY;
					}
					lastHeight = height;
					// The native command is tried first. An empty result falls back to drawing the
					// barcode into a bitmap.
					if (useNativeBarcode != 0)
					{		// Use the printer's own barcode command when one is available
						String nativeCommand = nativeBarcodeCommand(data, barcodeType, left, (int) top, (int) width, (int) height, styleFlag, styleValue, sizeFactor, rotation, extraFlag, extraValue);
						if (!nativeCommand.equals(""))
						{
							writeString(nativeCommand);
							return true;
						}
					}
					// Ensure the folder for temporary bitmap files is present
					new File(CUtil.PathWithSeparator(label2, false) + "KPrinter_Temp").mkdirs();
					String tempFile = CUtil.FixPath(CUtil.PathWithSeparator(label2, false) + "KPrinter_Temp\\KPrinter_TempFile_" + CUtil.intToString(tempFileIndex)
							+ ".bmp");
					tempFileIndex++;
					// The bitmap is rotated only by 90, 180 or 270. Any other rotation draws it
					// unrotated.
					int imageRotation = rotation != 90 && rotation != 180 && rotation != 270 ? 0 : rotation;
					// Draw the barcode into the temporary file
					String barcodeError = renderBarcode(tempFile, data, barcodeType, (int) (width * scale2), (int) (scale2 * height), styleFlag, styleValue, sizeFactor, imageRotation, extraValue, extraFlag, 1);
					if (!barcodeError.equals(""))
					{
						appendLog(687, CDadosCarregados.GetMessage(23) + "\r\n" + barcodeError);
						return false;
					}
					Bitmap bitmap;
					try
					{
						bitmap = BitmapFactory.decodeStream(new FileInputStream(tempFile));
					}
					catch (Exception ex)
					{
						appendLog(605, "Error opening image file for printing!\r\n" + ex.getMessage());
						return false;
					}
					double imageY = CUtil.StringToDouble(tags[4]);
					int imageWidth = (int) (bitmap.getWidth() / scale2);
					int imageHeight = (int) (bitmap.getHeight() / scale2);
					// Resizing to whole layout units trims stray pixels: a 403-pixel-wide render
					// at scale2 8 gives imageWidth 50 and is scaled to 400 pixels. When either
					// side is under one unit, the bitmap is kept as rendered.
					if (imageWidth != 0 && imageHeight != 0)
					{
						bitmap = Bitmap.createScaledBitmap(bitmap, (int) (imageWidth * scale2), (int) (imageHeight * scale2), true);
					}
					else
					{
						bitmap.getWidth();
						imageHeight = (int) (bitmap.getHeight() / scale2);
					}
					double barcodeHeight = imageHeight;
					// The page check is repeated with the height of the rendered image, which can
					// differ from the requested one.
					if (!beginPage(imageY, barcodeHeight))
					{
						return false;
					}
					double imageTop;
					if (imageY >= 0.0)
					{
						imageTop = imageY + offsetY;
					}
					else if (imageY == -1.0)
					{
						imageTop = cursorY;
					}
					else
					{
						cursorY = cursorY + lastHeight;
						imageTop = cursorY;
					}
					lastHeight = barcodeHeight;
					int pixelWidth = bitmap.getWidth();
					int pixelHeight = bitmap.getHeight();
					double bytesPerRow = Math.ceil(pixelWidth / 8.0);
					if (CDadosCarregados.pendingCodeA == -4)
					{
						String leftText = scaleToText(tags[3]);
						String topText = scaleToText(CUtil.DoubleToString(imageTop, 12, 3));
						double totalBytes = pixelHeight * bytesPerRow;
						writeString("^FO" + leftText + "," + topText + "^GFB," + CUtil.DoubleToString(totalBytes, 12, 0) + ","
								+ CUtil.DoubleToString(totalBytes, 12, 0) + "," + CUtil.DoubleToString(bytesPerRow, 12, 0) + ",");
					}
					else
					{
						writeString("CG " + CUtil.DoubleToString(bytesPerRow, 12, 0) + " " + CUtil.intToString(pixelHeight) + " " + scaleToText(tags[3]) + " "
								+ scaleToText(CUtil.DoubleToString(imageTop, 12, 3)) + " ");
					}
					// Pack the bitmap into one bit per pixel, eight pixels per byte
					int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
					bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
					int[] masks = {128, 64, 32, 16, 8, 4, 2, 1};
					int pixPos = 0;
					for (int row = 0; row < pixelHeight; row++)
					{
						int bit = 0;
						int packed = 0;
						for (int column = 0; column < pixelWidth; column++)
						{
							if (CUtil.IsDarkPixel(pixels[pixPos]))
							{
								packed |= masks[bit];
							}
							pixPos++;
							if (++bit >= 8)
							{
								appendChar((char) packed);
								bit = 0;
								packed = 0;
							}
						}
						if (bit != 0)
						{
							appendChar((char) packed);
						}
					}
					if (CUtil.StringToDouble(tags[4]) < 0.0)
					{
						cursorY = cursorY + pixelHeight / scale2;
					}
					if (CDadosCarregados.pendingCodeA != -4)
					{
						writeString(auxText + commandSuffix);
					}
					return true;
				}
				if (firstTag.value.equalsIgnoreCase("CX"))
				{		// Outline box
					if (tagCount.value != 5)
					{
						appendLog(145, CDadosCarregados.FormatMessage(5, "CX", -1, ""));
						return false;
					}
					double x1 = CUtil.StringToDouble(tags[0]);
					double y1 = CUtil.StringToDouble(tags[1]);
					double x2 = CUtil.StringToDouble(tags[2]);
					double y2 = CUtil.StringToDouble(tags[3]);
					// For an absolute y1, y2 is the bottom edge. For a negative y1, y2 is the box
					// height below top.
					if (y1 >= 0.0)
					{
						if (!beginPage(y1, y2 - y1))
						{
							return false;
						}
					}
					else if (!beginPage(y1, y2))
					{
						return false;
					}
					double top;
					double bottom;
					if (y1 >= 0.0)
					{
						top = y1 + offsetY;
						bottom = y2 + offsetY;
						cursorY = top;
					}
					else
					{
						if (y1 == -1.0)
						{
							top = cursorY;
						}
						else
						{
							cursorY = cursorY + lastHeight;
							top = cursorY;
						}
						bottom = y2 + top;
					}
					double boxHeight = lastHeight = bottom - top;
					String thickness;
					// A zero thickness draws one dot. ZPL takes the thickness as given, while line
					// printers scale it by scale2.
					if (CUtil.StringToDouble(tags[4]) == 0.0)
					{
						thickness = "1";
					}
					else if (CDadosCarregados.pendingCodeA == -4)
					{
						thickness = tags[4];
					}
					else
					{
						thickness = CUtil.DoubleToString(scale2 * CUtil.StringToDouble(tags[4]), 12, 0);
					}
					if (CDadosCarregados.pendingCodeA == -4)
					{
						// ^GB takes width, height and border thickness from the ^FO origin at the
						// top-left corner. For example, x1 10 and x2 60 give a width of 50 units
						// before scaleToText.
						writeString("^FO" + scaleToText(tags[0]) + "," + scaleToText(CUtil.DoubleToString(top, 12, 0)) + "^GB"
								+ scaleToText(CUtil.DoubleToString(x2 - x1, 12, 2)) + "," + scaleToText(CUtil.DoubleToString(boxHeight, 12, 2))
								+ "," + thickness + "^FS");
					}
					else
					{
						writeString("BOX " + scaleToText(tags[0]) + " " + scaleToText(CUtil.DoubleToString(top, 12, 3)) + " " + scaleToText(tags[2]) + " "
								+ scaleToText(CUtil.DoubleToString(bottom, 12, 3)) + " " + thickness + auxText + commandSuffix);
					}
					return true;
				}
				if (firstTag.value.equalsIgnoreCase("LN"))
				{		// Line
					if (tagCount.value != 5)
					{
						appendLog(146, CDadosCarregados.FormatMessage(5, "LN", -1, ""));
						return false;
					}
					double x1 = CUtil.StringToDouble(tags[0]);
					double y1 = CUtil.StringToDouble(tags[1]);
					double x2 = CUtil.StringToDouble(tags[2]);
					double y2 = CUtil.StringToDouble(tags[3]);
					double top;
					double bottom;
					if (y1 >= 0.0)
					{
						// The page check gets the higher end first, so the height passed is never
						// negative.
						if (y1 < y2)
						{
							if (!beginPage(y1, y2 - y1))
							{
								return false;
							}
						}
						else if (!beginPage(y2, y1 - y2))
						{
							return false;
						}
						top = y1 + offsetY;
						bottom = y2 + offsetY;
						// An absolute line leaves the cursor at its upper end.
						cursorY = Math.min(top, bottom);
					}
					else
					{
						if (y1 == -1.0)
						{
							if (!beginPage(y1, y2))
							{
								return false;
							}
							top = cursorY;
						}
						else
						{
							if (!beginPage(y1, y2))
							{
								return false;
							}
							cursorY = cursorY + lastHeight;
							top = cursorY;
						}
						// For a negative y1, y2 is a vertical offset from the current line and may
						// be negative for a rising line.
						bottom = y2 + top;
					}
					lastHeight = Math.abs(bottom - top);
					int direction = x2 < x1 ? -1 : x2 == x1 ? 0 : 1;
					// A leading "-" on the thickness keeps the line inside the specified area
					boolean alignInside = CUtil.leftSubstring(tags[4], 1).equals("-");
					double thickness;
					// A zero thickness is one dot and is not scaled. Other values are in layout
					// units with the sign removed.
					if (CUtil.StringToDouble(tags[4]) == 0.0)
					{
						thickness = 1.0;
					}
					else
					{
						thickness = Math.abs(CUtil.StringToDouble(tags[4])) * scale2;
					}
					double startX = CUtil.StringToDouble(tags[0]) * scale2;
					double startY = scale2 * top;
					double endX = CUtil.StringToDouble(tags[2]) * scale2;
					double endY = bottom * scale2;
					if (alignInside)
					{
						if (startX == endX)
						{
							// With a leading "-" a vertical line is shifted so its stroke ends on
							// the next whole unit after x instead of starting at x. For x 10,
							// thickness -0.5 and scale2 8 the stroke is 4 dots, ceil(4 / 8) is 1,
							// and startX becomes (10 + 1) * 8 - 4 = 84, so the stroke covers dots
							// 84 to 88 rather than 80 to 84.
							startX = (CUtil.StringToDouble(tags[0]) + Math.ceil(thickness / scale2)) * scale2 - thickness;
							endX = startX;
						}
						else if (startY == endY)
						{
							// The same shift applies to a horizontal line, measured down from top.
							// Sloped lines are left where they are.
							startY = (Math.ceil(thickness / scale2) + top) * scale2 - thickness;
							endY = startY;
						}
					}
					if (CDadosCarregados.pendingCodeA == -4)
					{
						// ^GD draws from the top-left of its bounding box. A rising line starts at
						// endY and is right-leaning (R); a falling one starts at startY and is
						// left-leaning (L).
						if (bottom < top)
						{
							writeString("^FO" + CUtil.DoubleToString(startX, 12, 3) + "," + CUtil.DoubleToString(endY, 12, 0) + "^GD"
									+ CUtil.DoubleToString(endX - startX, 12, 2) + ","
									+ CUtil.DoubleToString(startY - endY, 12, 0) + "," + CUtil.DoubleToString(thickness, 12, 0)
									+ ",B,R^FS");
						}
						else
						{
							writeString("^FO" + CUtil.DoubleToString(startX, 12, 3) + "," + CUtil.DoubleToString(startY, 12, 0) + "^GD"
									+ CUtil.DoubleToString(endX - startX, 12, 2) + ","
									+ CUtil.DoubleToString(endY - startY, 12, 0) + "," + CUtil.DoubleToString(thickness, 12, 0)
									+ ",B,L^FS");
						}
					}
					else
					{
						writeString("L " + CUtil.DoubleToString(startX, 12, 3) + " " + CUtil.DoubleToString(startY, 12, 3) + " "
								+ CUtil.DoubleToString(endX, 12, 3) + " " + CUtil.DoubleToString(endY, 12, 3) + " "
								+ CUtil.DoubleToString(thickness, 12, 0) + auxText + commandSuffix);
					}
					return true;
				}
				if (firstTag.value.equalsIgnoreCase("CF"))
				{		// Circle
					if (tagCount.value != 4)
					{
						appendLog(210, CDadosCarregados.FormatMessage(5, "CF", -1, ""));
						return false;
					}
					double y = CUtil.StringToDouble(tags[1]);
					if (!beginPage(y, CUtil.StringToDouble(tags[2])))
					{
						return false;
					}
					if (y >= 0.0)
					{
						y += offsetY;
						cursorY = y;
					}
					else if (y == -1.0)
					{
						y = cursorY;
					}
					else if (y < -1.0)
					{
						cursorY = cursorY + lastHeight;
						y = cursorY;
					}
					lastHeight = CUtil.StringToDouble(tags[2]);
					String thickness = CUtil.StringToDouble(tags[4]) == 0.0 ? "1"
							: CUtil.DoubleToString(CUtil.StringToDouble(tags[4]) * scale2, 12, 0);
					double radius = CUtil.StringToDouble(tags[2]);
					// The coordinate refers to the top left of the square bounding the circle
					double left = CUtil.StringToDouble(tags[0]) - radius;
					double circleTop = y - radius;
					// Only ZPL printers receive a circle. Other types accept CF and print nothing.
					if (CDadosCarregados.pendingCodeA == -4)
					{
						writeString("^FO" + scaleToText(CUtil.DoubleToString(left, 12, 0)) + "," + scaleToText(CUtil.DoubleToString(circleTop, 12, 0)) + "^GC"
								+ CUtil.DoubleToString(radius * scale2 * 2.0, 12, 0) + "," + thickness + ",B^FS");
					}
					return true;
				}
				if (firstTag.value.equalsIgnoreCase("CT"))
				{		// Constant text
					if (tagCount.value != 4)
					{
						appendLog(151, CDadosCarregados.FormatMessage(5, "CT", -1, ""));
						return false;
					}
					determined.value = applyCharMap(determined.value);
					// Between AP and /AP, text is appended to accumulated instead of printed, and
					// its position arguments are ignored. CA, CM, DN, DA, HA, PN and PT do the
					// same.
					if (capturing)
					{
						accumulated = accumulated + determined.value;
						return true;
					}
					return printText(determined.value, tags[0], tags[1], tags[2], tags[3]);
				}
				if (firstTag.value.equalsIgnoreCase("CA"))
				{		// Text
					if (tagCount.value != 8)
					{
						appendLog(152, CDadosCarregados.FormatMessage(5, "CA", -1, ""));
						return false;
					}
					String value = formatValueRef(tags[0], tags[1], tags[2], tags[7]);
					if (capturing)
					{
						accumulated = accumulated + value;
						return true;
					}
					return printText(value, tags[3], tags[4], tags[5], tags[6]);
				}
				if (firstTag.value.equalsIgnoreCase("CM"))
				{		// Text memo
					if (tagCount.value != 9)
					{
						appendLog(153, CDadosCarregados.FormatMessage(5, "CM", -1, ""));
						return false;
					}
					StringHolder memo = new StringHolder(formatValueRef(tags[0], tags[1], tags[2], tags[7]));
					double maxHeight = CUtil.StringToDouble(tags[8]);
					memo.value = applyCharMap(memo.value);
					if (capturing)
					{
						accumulated = accumulated + memo.value;
						return true;
					}
					// A negative maxHeight prints the whole memo. Each line after the first
					// changes a -1 position to -2 in the caller's tags array and moves offsetY
					// down by lastHeight. offsetY is not put back, so later absolute positions are
					// shifted by the same amount.
					if (!(maxHeight >= 0.0))
					{
						memo.value = normalizeNewlines(memo.value);
						String lineText = takeWrappedLine(memo, (int) CUtil.StringToDouble(tags[6]));
						boolean firstLine = true;
						// The loop also continues on an empty line while text remains, so blank
						// lines between breaks are kept.
						while (!lineText.equals("") || !memo.value.equals(""))
						{
							if (firstLine)
							{
								firstLine = false;
							}
							else
							{
								if (tags[5].equals("-1"))
								{
									tags[5] = "-2";
								}
								offsetY = offsetY + lastHeight;
							}
							if (!printText(lineText, tags[3], tags[4], tags[5], tags[6]))
							{
								return false;
							}
							lineText = takeWrappedLine(memo, (int) CUtil.StringToDouble(tags[6]));
						}
						return true;
					}
					// With maxHeight of 0 or more, lines are printed only while cursorY +
					// charHeight stays below the starting cursorY plus maxHeight, and the rest of
					// the memo is dropped. With cursorY 40, maxHeight 10 and charHeight 3, a line
					// starting at 47 is the last one, since 50 is not below 50.
					double maxY = cursorY + maxHeight;
					memo.value = normalizeNewlines(memo.value);
					String lineText = takeWrappedLine(memo, (int) CUtil.StringToDouble(tags[6]));
					String alignment = tags[5];
					// Even when no line fits or the memo is empty, printText runs once with empty
					// text.
					if (lineText.equals("") || cursorY + charHeight >= maxY)
					{
						return printText("", tags[3], tags[4], tags[5], tags[6]);
					}
					while (!lineText.equals("") && cursorY + charHeight < maxY)
					{
						if (!lineText.equals("") && !printText(lineText, tags[3], tags[4], alignment, tags[6]))
						{
							return false;
						}
						lineText = takeWrappedLine(memo, (int) CUtil.StringToDouble(tags[6]));
						// Lines after the first use position -2.
						alignment = "-2";
					}
					return true;
				}
				if (firstTag.value.equalsIgnoreCase("BC"))
				{		// Barcode
					if (tagCount.value != 9)
					{
						appendLog(154, CDadosCarregados.FormatMessage(5, "BC", -1, ""));
						return false;
					}
					String barCode = formatValueRef(tags[0], tags[1], "N", "-1");
					double y = CUtil.StringToDouble(tags[4]);
					// BC writes only the line-printer B command, for every printer type, and
					// neither checks the page nor updates lastHeight. For a y below -1 the cursor
					// moves down by tags[7] plus one, not by lastHeight.
					if (y >= 0.0)
					{
						cursorY = y + offsetY;
					}
					else if (y != -1.0)
					{
						cursorY = cursorY + CUtil.StringToDouble(tags[7]) + 1.0;
					}
					// With tags[8] exactly "Y", the barcode is wrapped in BT and BT OFF commands
					// using the current font name and size.
					if (tags[8].equals("Y"))
					{
						writeString("BT " + fontName + " " + CUtil.DoubleToString(fontSize, 12, 0) + " 1" + auxText + commandSuffix);
					}
					writeString("B " + tags[2] + " " + tags[5] + " " + tags[6] + " " + tags[7] + " " + scaleToText(tags[3]) + " "
							+ scaleToText(CUtil.DoubleToString(cursorY, 12, 2)) + " " + barCode + auxText + commandSuffix);
					if (tags[8].equals("Y"))
					{
						writeString("BT OFF" + auxText + commandSuffix);
					}
					return true;
				}
				if (firstTag.value.equalsIgnoreCase("DN"))
				{		// Text for one copy only
					if (tagCount.value != 5)
					{
						appendLog(155, CDadosCarregados.FormatMessage(5, "DN", -1, ""));
						return false;
					}
					// The text is printed only on the copy whose number equals tags[0]. Other
					// copies skip it silently.
					if (copies2 != CUtil.StringToInt(tags[0]))
					{
						return true;
					}
					determined.value = applyCharMap(determined.value);
					if (capturing)
					{
						accumulated = accumulated + determined.value;
						return true;
					}
					return printText(determined.value, tags[1], tags[2], tags[3], tags[4]);
				}
				if (firstTag.value.equalsIgnoreCase("AP"))
				{		// Start accumulating text
					if (tagCount.value != 0)
					{
						appendLog(169, CDadosCarregados.FormatMessage(5, "AP", -1, ""));
						return false;
					}
					accumulated = "";
					capturing = true;
					return true;
				}
				if (firstTag.value.equalsIgnoreCase("/AP"))
				{		// Print the accumulated text
					if (tagCount.value != 4)
					{
						appendLog(170, CDadosCarregados.FormatMessage(5, "/AP", -1, ""));
						return false;
					}
					capturing = false;
					return printText(accumulated, tags[0], tags[1], tags[2], tags[3]);
				}
				if (firstTag.value.equalsIgnoreCase("BR"))
				{		// Line break
					if (tagCount.value != 0 && tagCount.value != 1)
					{
						appendLog(171, CDadosCarregados.FormatMessage(5, "BR", -1, ""));
						return false;
					}
					if (capturing)
					{
						accumulated = accumulated + "\r\n";
						return true;
					}
					double brHeight;
					// Without an argument the break advances by lastHeight. Afterwards lastHeight
					// is reset to charHeight, so a second bare BR advances by one character
					// height.
					if (tagCount.value == 0)
					{
						brHeight = lastHeight;
					}
					else
					{
						brHeight = CUtil.StringToDouble(tags[0]);
					}
					// Check for page overflow
					if (pageHeight - bottomMargin < cursorY + brHeight + 1.0 && pageHeight != 0.0)
					{
						String paperCommand;
						if (CDadosCarregados.pendingCodeA == -4)
						{
							writeString("^XZ");
							offsetY = 0.0;
							paperCommand = "^XA^MNN^MUD^PON^LL" + CUtil.DoubleToString(pageHeight * scale2, 12, 0) + "^LH"
									+ CUtil.DoubleToString(marginLeft * scale2, 12, 0) + ","
									+ CUtil.DoubleToString(marginTop * scale2, 12, 0);
						}
						else
						{
							writeString("PRINT" + auxText + commandSuffix);
							offsetY = marginTop;
							paperCommand = "! " + CUtil.DoubleToString(marginLeft * scale2, 12, 3) + " 200 200 "
									+ CUtil.DoubleToString(pageHeight * scale2, 12, 3) + " 1" + auxText + commandSuffix;
						}
						setPlaceholder("[PAPEL]", paperCommand);
						writeString("[PAPEL]");
						cursorY = 0.0;
						pageNumber++;
						// Run the specified command for the page
						if (!processAllSegments())
						{
							return false;
						}
					}
					cursorY = cursorY + brHeight;
					lastHeight = charHeight;
					return true;
				}
				if (firstTag.value.equalsIgnoreCase("DA"))
				{		// Date
					if (tagCount.value != 4)
					{
						appendLog(172, CDadosCarregados.FormatMessage(5, "DA", -1, ""));
						return false;
					}
					StringHolder date = new StringHolder("");
					CUtil.setCurrentDateAndTime(date, new StringHolder(""));
					date.value = CUtil.formatDateByPattern(date.value, dateFormat);
					if (capturing)
					{
						accumulated = accumulated + date.value;
						return true;
					}
					return printText(date.value, tags[0], tags[1], tags[2], tags[3]);
				}
				if (firstTag.value.equalsIgnoreCase("HA"))
				{		// Time
					if (tagCount.value != 4)
					{
						appendLog(173, CDadosCarregados.FormatMessage(5, "HA", -1, ""));
						return false;
					}
					StringHolder date = new StringHolder("");
					StringHolder time = new StringHolder("");
					CUtil.setCurrentDateAndTime(date, time);
					time.value = CUtil.formatDateTimeByPattern(time.value, timeFormat);
					if (capturing)
					{
						accumulated = accumulated + time.value;
						return true;
					}
					return printText(time.value, tags[0], tags[1], tags[2], tags[3]);
				}
				if (firstTag.value.equalsIgnoreCase("PN"))
				{		// Page number
					if (tagCount.value != 4)
					{
						appendLog(174, CDadosCarregados.FormatMessage(5, "PN", -1, ""));
						return false;
					}
					String pageText = CUtil.intToString(pageNumber);
					if (capturing)
					{
						accumulated = accumulated + pageText;
						return true;
					}
					return printText(pageText, tags[0], tags[1], tags[2], tags[3]);
				}
				if (firstTag.value.equalsIgnoreCase("PT"))
				{		// Page total
					if (tagCount.value != 4)
					{
						appendLog(879, CDadosCarregados.FormatMessage(5, "PT", -1, ""));
						return false;
					}
					String totalText = CUtil.intToString(pageTotal);
					if (capturing)
					{
						accumulated = accumulated + totalText;
						return true;
					}
					return printText(totalText, tags[0], tags[1], tags[2], tags[3]);
				}
				if (firstTag.value.equalsIgnoreCase("TP"))
				{		// Top of page
					if (tagCount.value != 0)
					{
						appendLog(176, CDadosCarregados.FormatMessage(5, "TP", -1, ""));
						return false;
					}
					// TP ends the page like EP but never runs the count pass. Instead of
					// returning, it falls through to the final return true.
					String paperCommand;
					if (CDadosCarregados.pendingCodeA == -4)
					{
						writeString("^XZ");
						offsetY = 0.0;
						paperCommand = pageHeight == 0.0
								? "^XA^MNN^MUD^PON^LL" + CUtil.DoubleToString((marginTop + cursorY + charHeight) * scale2 + 1.0, 12, 0)
								+ "^LH" + CUtil.DoubleToString(marginLeft * scale2, 12, 0) + ","
								+ CUtil.DoubleToString(marginTop * scale2, 12, 0)
								: "^XA^MNN^MUD^PON^LL" + CUtil.DoubleToString(pageHeight * scale2, 12, 0) + "^LH"
								+ CUtil.DoubleToString(marginLeft * scale2, 12, 0) + ","
								+ CUtil.DoubleToString(marginTop * scale2, 12, 0);
					}
					else
					{
						writeString("PRINT" + auxText + commandSuffix);
						offsetY = marginTop;
						paperCommand = pageHeight == 0.0
								? "! " + CUtil.DoubleToString(marginLeft * scale2, 12, 3) + " 200 200 "
								+ CUtil.DoubleToString((cursorY + charHeight + 1.0) * scale2, 12, 3) + " 1" + auxText + commandSuffix
								: "! " + CUtil.DoubleToString(marginLeft * scale2, 12, 3) + " 200 200 "
								+ CUtil.DoubleToString(pageHeight * scale2, 12, 3) + " 1" + auxText + commandSuffix;
					}
					setPlaceholder("[PAPEL]", paperCommand);
					writeString("[PAPEL]");
					cursorY = 0.0;
					pageNumber++;
					// Run the specified command for the page
					if (!processAllSegments())
					{
						return false;
					}
				}
			}
			// The block markers below are handled even while drawing commands are suppressed,
			// which keeps the index stacks matched.
			if (firstTag.value.equalsIgnoreCase("PH"))
			{		// Start of page header
				inHeader = true;
				headerBuffer = new StringBuilder();
				return true;
			}
			if (firstTag.value.equalsIgnoreCase("/PH"))
			{		// End of page header
				inHeader = false;
				currentText = headerBuffer.toString();
				headerBuffer = null;
				if (currentText.equals(""))
				{
					return true;
				}
				// Cut the text back to before the last "<"
				while (!currentText.endsWith("<"))
				{
					currentText = CUtil.leftSubstring(currentText, currentText.length() - 1);
				}
				currentText = CUtil.leftSubstring(currentText, currentText.length() - 1);
				return true;
			}
			if (firstTag.value.equalsIgnoreCase("PF"))
			{		// Page footer
				// A footer makes EP skip the count pass. offsetY restarts at 0.
				hasFooter = true;
				offsetY = 0.0;
				return true;
			}
			if (firstTag.value.equalsIgnoreCase("/PF"))
			{
				return true;
			}
			if (firstTag.value.equalsIgnoreCase("PD"))
			{		// Start of detail block
				if (tagCount.value != 1)
				{
					appendLog(720, CDadosCarregados.FormatMessage(5, "PD", -1, ""));
					return false;
				}
				// The block number is one-based in the command and zero-based in the arrays,
				// through toBlockIndex.
				int index = toBlockIndex(CUtil.StringToInt(tags[0]) - 1);
				// A new detail buffer starts only when hasAnyValueB() is false. Otherwise the open
				// buffer is shared.
				if (!hasAnyValueB())
				{
					detailBuf = new StringBuilder();
				}
				placeholderActive[index] = true;
				placeholderValues[index] = "";
				// The index goes on the detailIndexes stack so /PD closes the most recent PD. PD
				// and /PD must nest.
				CUtil.PushValue(detailIndexes, CUtil.intToString(index));
				return true;
			}
			if (firstTag.value.equalsIgnoreCase("/PD"))
			{		// End of detail block
				StringHolder indexText = new StringHolder("0");
				CUtil.PopValue(detailIndexes, indexText);
				int index = CUtil.StringToInt(indexText.value);
				// The active flag is cleared before hasAnyValueB() is checked. When that returns
				// false, the shared buffer becomes this block's text and is released.
				placeholderActive[index] = false;
				if (!hasAnyValueB())
				{
					if (detailBuf == null)
					{
						placeholderValues[index] = "";
					}
					else
					{
						placeholderValues[index] = detailBuf.toString();
					}
					detailBuf = null;
				}
				// Nested blocks whose text stayed empty end here.
				if (placeholderValues[index].equals(""))
				{
					return true;
				}
				// Cut the text back to before the last "<"
				while (!placeholderValues[index].endsWith("<"))
				{
					placeholderValues[index] = CUtil.leftSubstring(placeholderValues[index], placeholderValues[index].length() - 1);
				}
				placeholderValues[index] = CUtil.leftSubstring(placeholderValues[index], placeholderValues[index].length() - 1);
				return true;
			}
			if (firstTag.value.equalsIgnoreCase("LP"))
			{		// Start of list block
				if (tagCount.value != 2)
				{
					appendLog(177, CDadosCarregados.FormatMessage(5, "LP", -1, ""));
					return false;
				}
				int index = toBlockIndex(CUtil.StringToInt(tags[0]) - 1);
				// blockHeights keeps the second argument for this list block.
				blockHeights[index] = CUtil.StringToDouble(tags[1]);
				if (!hasAnyValueA())
				{
					listBuffer = new StringBuilder();
				}
				listActive[index] = true;
				listValues[index] = "";
				// List indexes are stacked on lastError, as detail indexes are on detailIndexes.
				CUtil.PushValue(lastError, CUtil.intToString(index));
				return true;
			}
			if (firstTag.value.equalsIgnoreCase("/LP"))
			{		// End of list block
				StringHolder indexText = new StringHolder("0");
				CUtil.PopValue(lastError, indexText);
				int index = CUtil.StringToInt(indexText.value);
				listActive[index] = false;
				if (!hasAnyValueA())
				{
					if (listBuffer == null)
					{
						listValues[index] = "";
					}
					else
					{
						listValues[index] = listBuffer.toString();
					}
					listBuffer = null;
				}
				if (listValues[index].equals(""))
				{
					return true;
				}
				// Cut the text back to before the last "<"
				while (!listValues[index].endsWith("<") && !listValues[index].equals(""))
				{
					listValues[index] = CUtil.leftSubstring(listValues[index], listValues[index].length() - 1);
				}
				listValues[index] = CUtil.leftSubstring(listValues[index], listValues[index].length() - 1);
				if (!hasAnyValueA())
				{
					// The list block is processed right away only when hasAnyValueA() is false.
					return processListBlock(index);
				}
				return true;
			}
			return true;
		}
		// This is reached only for /IF and EL.
		return runConditional(firstTag, tags, tagCount);
	}
}
