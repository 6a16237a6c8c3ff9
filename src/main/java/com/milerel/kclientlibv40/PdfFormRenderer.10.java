package com.milerel.kclientlibv40;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;

import java.io.File;
import java.io.FileInputStream;

/**
 * Lays out template tags onto a page, drawing either through a ServerConnection writer or on a
 * canvas. Positions are tracked in points and converted to pixels with scale.
 */
public class PdfFormRenderer
{
	PdfDocument.PageInfo pageInfo;
	PdfDocument.Page page;
	CMyFormDlg formDialog = null;
	ServerConnection writer = null;
	PdfDocument pdfDocument = null;
	String pendingText = "";
	boolean printing;
	String workDir;
	String baseDir;
	String text;
	String dateFormat;
	String timeFormat;

	/**
	 * Increases with each barcode so temporary image files do not overwrite each other.
	 */
	int tempFileIndex;
	StringBuilder headerBuffer;
	StringBuilder detailBuffer;
	StringBuilder listBuffer;
	/**
	 * While true, text tags append to accumulated instead of drawing.
	 */
	boolean capturing;             // True = [AP]
	boolean inHeader;             // True in [PH]
	boolean suppressed;                // Suppress sections
	String currentText;                      // Receives text from PH
	int layoutPass;
	int pageNumber;
	double cursorY;         // in points
	/**
	 * Added to every absolute top; reset to 0 by EP and PF.
	 */
	double offsetY;         // in points
	boolean conditionMet;
	boolean footerStarted;
	int currentCopy;
	String extraText;

	String accumulated;     // [AP] text
	String fontName;
	double fontSize;
	double originX, originY;   // pixels
	/**
	 * Used by tops of -2 to step below the previous item, and by BR with no argument.
	 */
	double lastHeight;      // in points
	boolean underline, bold, italic, strikeThrough;
	int textColor;
	double scale;				//points to pixels
	boolean dryRun;
	int pageTotal;

	String[] placeholderValues;
	String[] listValues;
	double[] blockHeights;
	boolean[] listActive;
	boolean[] placeholderActive;
	StringHolder detailIndexes;
	StringHolder listIndexes;
	String jobName;

	/**
	 * Processes one tag of the template: parses it, then draws it through the printer writer
	 * or on the page canvas, keeping room on the page and moving the cursor by the height drawn.
	 */
	boolean applyCommand(StringHolder tagName, String[] argList, IntHolder argCount, DrawingSurface drawing, boolean scaled, boolean layoutMode, boolean deferredClose)
	{
		StringHolder tagText = new StringHolder("");
		StringHolder errorText = new StringHolder("");
		if (!parseTag(tagName, argList, argCount, tagText))
		{
			return false;
		}
		// /IF and EL are routed before the conditionMet test so they are still seen while a false
		// branch is being skipped; every other tag waits for that test.
		if (tagName.value.equalsIgnoreCase("/IF") || tagName.value.equalsIgnoreCase("EL"))
		{
			return handleConditional(tagName, argList, argCount);
		}
		// While the current condition is false, every remaining tag is skipped but reported as
		// success, so skipping never aborts the template.
		if (!this.conditionMet)
		{
			return true;
		}
		// While a close is deferred, only NI, PR and PP may run; any other tag logs an error and
		// stops processing.
		if (deferredClose && !tagName.value.equalsIgnoreCase("NI") && !tagName.value.equalsIgnoreCase("PR") && !tagName.value.equalsIgnoreCase("PP"))
		{
			appendLog(572, "Only \"NI\" or \"PR\" can be executed before the \"PP\"!");
			return false;
		}
		// With dryRun set the canvas branch is taken even when a writer exists, so heights come
		// from drawing.paint; the separate dryRun checks then keep anything from being drawn.
		boolean toWriter = this.writer != null;
		if (this.dryRun)
		{
			toWriter = false;
		}
		// Drawing and formatting tags run only outside suppressed sections and while no LP block
		// is open. Otherwise control falls through to the block tags below, and anything else
		// returns true without drawing. IF, IA and IO are in this group too, so they are not
		// evaluated inside a suppressed section or an open list block, while /IF and EL still are.
		if (!this.suppressed && !anyListBlockOpen())
		{
			if (tagName.value.equalsIgnoreCase("IF") || tagName.value.equalsIgnoreCase("IA") || tagName.value.equalsIgnoreCase("IO"))
			{
				return handleConditional(tagName, argList, argCount);
			}
			if (tagName.value.equalsIgnoreCase("SQ") || tagName.value.equalsIgnoreCase("DM") || tagName.value.equalsIgnoreCase("HM") || tagName.value.equalsIgnoreCase("DS") || tagName.value.equalsIgnoreCase("TS") || tagName.value.equalsIgnoreCase("NL") || tagName.value.equalsIgnoreCase("MM") || tagName.value.equalsIgnoreCase("SP") || tagName.value.equalsIgnoreCase("CR") || tagName.value.equalsIgnoreCase("PI"))
			{
				return handleDataCommand(tagName, argList, argCount, tagText);
			}
			if (tagName.value.equalsIgnoreCase("EP"))
			{
				if (argCount.value != 0)
				{
					appendLog(670, CDadosCarregados.buildPrinterMessage(5, "EP", -1, ""));
					return false;
				}
				// The trailer check runs only before a footer has started and while layoutPass is
				// negative.
				if (!this.footerStarted && this.layoutPass < 0 && !trailerOk(drawing, scaled, layoutMode))
				{
					return false;
				}
				if (toWriter)
				{
					if (this.writer.endPage(errorText) != 0)
					{
						appendLog(729, errorText.value);
						return false;
					}
				}
				else if (!flushPage(drawing, scaled, layoutMode, true))
				{
					return false;
				}
				// The position is reset and the page counted before layoutAll runs, so whatever it
				// lays out starts at the top of the new page with the new number.
				this.offsetY = 0.0;
				this.cursorY = 0.0;
				this.pageNumber++;
				if (!layoutAll(drawing, scaled, layoutMode))
				{
					return false;
				}
				return true;
			}
			if (tagName.value.equalsIgnoreCase("BD"))
			{
				if (argCount.value != 1)
				{
					appendLog(573, CDadosCarregados.buildPrinterMessage(5, "BD", -1, ""));
					return false;
				}
				// Any non-zero number turns the style on; 0 or text that parses as 0 turns it off.
				this.bold = CUtil.StringToInt(argList[0]) != 0;
				if (toWriter)
				{
					if (this.writer.setFont(this.fontSize, this.bold, this.italic, this.underline, this.fontName, errorText) != 0)
					{
						appendLog(730, errorText.value);
						return false;
					}
				}
				else
				{
					// On the canvas, bold is simulated with fake bold text rather than a bold
					// typeface.
					drawing.paint.setFakeBoldText(this.bold);
				}
				return true;
			}
			if (tagName.value.equalsIgnoreCase("IT"))
			{
				if (argCount.value != 1)
				{
					appendLog(574, CDadosCarregados.buildPrinterMessage(5, "IT", -1, ""));
					return false;
				}
				this.italic = CUtil.StringToInt(argList[0]) != 0;
				if (toWriter && this.writer.setFont(this.fontSize, this.bold, this.italic, this.underline, this.fontName, errorText) != 0)
				{
					appendLog(731, errorText.value);
					return false;
				}
				return true;
			}
			if (tagName.value.equalsIgnoreCase("UN"))
			{
				if (argCount.value != 1)
				{
					appendLog(575, CDadosCarregados.buildPrinterMessage(5, "UN", -1, ""));
					return false;
				}
				this.underline = CUtil.StringToInt(argList[0]) != 0;
				if (toWriter)
				{
					if (this.writer.setFont(this.fontSize, this.bold, this.italic, this.underline, this.fontName, errorText) != 0)
					{
						appendLog(732, errorText.value);
						return false;
					}
				}
				else
				{
					drawing.paint.setUnderlineText(this.underline);
				}
				return true;
			}
			if (tagName.value.equalsIgnoreCase("ST"))
			{
				if (argCount.value != 1)
				{
					appendLog(576, CDadosCarregados.buildPrinterMessage(5, "ST", -1, ""));
					return false;
				}
				this.strikeThrough = CUtil.StringToInt(argList[0]) != 0;
				if (toWriter)
				{
					if (this.writer.setFont(this.fontSize, this.bold, this.italic, this.underline, this.fontName, errorText) != 0)
					{
						appendLog(733, errorText.value);
						return false;
					}
				}
				else
				{
					drawing.paint.setStrikeThruText(this.strikeThrough);
				}
				return true;
			}
			if (tagName.value.equalsIgnoreCase("FN"))
			{
				if (argCount.value != 1)
				{
					appendLog(577, CDadosCarregados.buildPrinterMessage(5, "FN", -1, ""));
					return false;
				}
				this.fontName = argList[0];
				if (toWriter)
				{
					if (this.writer.setFont(this.fontSize, this.bold, this.italic, this.underline, this.fontName, errorText) != 0)
					{
						appendLog(734, errorText.value);
						return false;
					}
				}
				else
				{
					Typeface typeface = CUtil.createTypeface(this.fontName, 0);
					drawing.paint.setTypeface(typeface);
				}
				return true;
			}
			if (tagName.value.equalsIgnoreCase("FS"))
			{
				if (argCount.value != 1)
				{
					appendLog(578, CDadosCarregados.buildPrinterMessage(5, "FS", -1, ""));
					return false;
				}
				// The point size is truncated before conversion, so "10.5" is treated as 10, and
				// the result is never negative.
				this.fontSize = Math.abs(CUtil.pointsToPixels((int)CUtil.StringToDouble(argList[0]), (int)CUtil.inchesToMillimeters(this.scale)));
				if (toWriter)
				{
					if (this.writer.setFont(this.fontSize, this.bold, this.italic, this.underline, this.fontName, errorText) != 0)
					{
						appendLog(735, errorText.value);
						return false;
					}
				}
				else
				{
					drawing.paint.setTextSize((float)this.fontSize);
				}
				return true;
			}
			if (tagName.value.equalsIgnoreCase("FC"))
			{
				if (argCount.value != 1)
				{
					appendLog(579, CDadosCarregados.buildPrinterMessage(5, "FC", -1, ""));
					return false;
				}
				// The argument holds three 3-digit channels, so "255000128" gives red 255, green
				// 0, blue 128; the writer receives the raw string.
				this.textColor = Color.rgb(CUtil.StringToInt(CUtil.leftSubstring(argList[0], 3)), CUtil.StringToInt(CUtil.midSubstring(argList[0], 3, 3)), CUtil.StringToInt(CUtil.midSubstring(argList[0], 6, 3)));
				if (toWriter)
				{
					if (this.writer.setTextColor(argList[0], errorText) != 0)
					{
						appendLog(736, errorText.value);
						return false;
					}
				}
				else
				{
					drawing.paint.setColor(this.textColor);
				}
				this.printing = true;
				return true;
			}
			if (tagName.value.equalsIgnoreCase("IM"))
			{
				if (argCount.value != 5)
				{
					appendLog(580, CDadosCarregados.buildPrinterMessage(5, "IM", -1, ""));
					return false;
				}
				double top = CUtil.StringToDouble(argList[1]);
				double imageWidth = CUtil.StringToDouble(argList[2]);
				double imageHeight = CUtil.StringToDouble(argList[3]);
				String fitMode = argList[4];
				String path = CUtil.toForwardSlashes(tagText.value);
				String imagePath = !path.startsWith("/") ? this.baseDir + "/" + path : path;
				// Fit modes 2 and 3 silently skip an empty path or a missing file; modes 0 and 1
				// go on and try to load it.
				if (fitMode.equals("2") || fitMode.equals("3"))
				{
					if (tagText.value.length() == 0)
					{
						return true;
					}
					if (!CUtil.fileExists(imagePath))
					{
						return true;
					}
				}
				int imageNaturalHeight;
				int imageNaturalWidth;
				Bitmap bitmap;
				try
				{
					BitmapFactory.Options options = new BitmapFactory.Options();
					// Reading bounds only gives the natural size without allocating pixels; the
					// full decode happens only when the image will really be drawn on the canvas.
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(imagePath, options);
					imageNaturalHeight = options.outHeight;
					imageNaturalWidth = options.outWidth;
					if (!toWriter && !scaled && !this.dryRun)
					{
						options.inMutable = true;
						options.inJustDecodeBounds = false;
						bitmap = BitmapFactory.decodeFile(imagePath, options);
					}
					else
					{
						bitmap = null;
					}
				}
				catch (Exception exImage)
				{
					appendLog(581, "Unable to load image file!\r\n" + exImage.getMessage());
					return false;
				}
				// Fit modes 1 and 3 with no box size fall back to mode 0, the natural size.
				if ((fitMode.equals("1") || fitMode.equals("3")) && imageWidth == 0.0 && imageHeight == 0.0)
				{
					fitMode = "0";
				}
				// Box size in pixels, e.g. 50 points at scale 4 is 200 pixels.
				double pixelWidth = imageWidth * this.scale;
				double pixelHeight = imageHeight * this.scale;
				if (fitMode.equals("1") || fitMode.equals("3"))
				{
					DoubleHolder fitWidth = new DoubleHolder(pixelWidth);
					DoubleHolder fitHeight = new DoubleHolder(pixelHeight);
					computeScaleFactors(imageNaturalWidth, imageNaturalHeight, pixelWidth, pixelHeight, fitWidth, fitHeight);
					pixelWidth = fitWidth.value;
					pixelHeight = fitHeight.value;
				}
				// A zero dimension uses the natural pixel size as is, so a 300-pixel-high image at
				// scale 4 takes 75 points of height.
				double drawWidth = pixelWidth == 0.0 ? imageNaturalWidth : pixelWidth;
				double drawHeight = pixelHeight == 0.0 ? imageNaturalHeight : pixelHeight;
				// Room is checked in points before the cursor moves, so a page break that
				// ensureRoom may trigger happens before the position is computed.
				if (!ensureRoom(top, drawHeight / this.scale, drawing, scaled, layoutMode))
				{
					return false;
				}
				double imageTop;
				// For top, a value of 0 or more is relative to offsetY and moves the cursor there;
				// -1 draws at the cursor; -2 first steps down by lastHeight. Any other negative is
				// used unchanged, without touching the cursor.
				if (top >= 0.0)
				{
					imageTop = top + this.offsetY;
					this.cursorY = imageTop;
				}
				else if (top == -1.0)
				{
					imageTop = this.cursorY;
				}
				else if (top == -2.0)
				{
					this.cursorY += this.lastHeight;
					imageTop = this.cursorY;
				}
				else
				{
					imageTop = top;
				}
				if (toWriter)
				{
					if (!scaled && !this.dryRun)
					{
						// The x argument is read as an integer here while top keeps its fraction.
						int imageTopPixels = (int)(this.originY + imageTop * this.scale);
						if (this.writer.drawImage(imagePath, (int)(this.originX + CUtil.StringToInt(argList[0]) * this.scale), imageTopPixels, (int)drawWidth, (int)drawHeight, errorText) != 0)
						{
							appendLog(737, errorText.value);
							return false;
						}
					}
				}
				else if (!scaled && !this.dryRun)
				{
					drawing.canvas.drawBitmap(bitmap, new Rect(0, 0, imageNaturalWidth, imageNaturalHeight), new Rect((int)(this.originX + CUtil.StringToInt(argList[0]) * this.scale), (int)(this.originY + this.scale * imageTop), (int)(this.originX + CUtil.StringToInt(argList[0]) * this.scale + drawWidth), (int)(this.originY + imageTop * this.scale + drawHeight)), drawing.paint);
				}
				// lastHeight is kept in points, like cursorY.
				this.lastHeight = drawHeight / this.scale;
				this.printing = true;
				return true;
			}
			if (tagName.value.equalsIgnoreCase("IB"))
			{
				if (argCount.value != 14)
				{
					appendLog(689, CDadosCarregados.buildPrinterMessage(5, "IB", -1, ""));
					return false;
				}
				String barcodeText = applyCharMap(formatValueRef(argList[0], argList[1], "N", "-1"));
				// An empty barcode value draws nothing and leaves the cursor and lastHeight
				// unchanged.
				if (barcodeText.equals(""))
				{
					return true;
				}
				String tempDir = CUtil.toPathWithSeparator(this.workDir, false) + "KPrinter_Temp";
				new File(tempDir).mkdirs();
				// Each barcode gets its own temporary file name because the index increases per
				// barcode, e.g. KPrinter_TempFile_0.bmp, then _1.bmp.
				String imageFile = CUtil.toForwardSlashes(CUtil.toPathWithSeparator(this.workDir, false) + "KPrinter_Temp\\KPrinter_TempFile_" + CUtil.intToString(this.tempFileIndex) + ".bmp");
				this.tempFileIndex++;
				int barcodeType = CUtil.StringToInt(argList[2]);
				CUtil.StringToInt(argList[3]);
				double top = CUtil.StringToInt(argList[4]);
				double drawWidth = CUtil.StringToDouble(argList[5]);
				double drawHeight = CUtil.StringToDouble(argList[6]);
				boolean fixedSize = argList[7].equals("1") || argList[7].equals("Y");
				int sizeMode = CUtil.StringToInt(argList[8]);
				double modulePixels = CUtil.StringToDouble(argList[9]);
				int rotation = CUtil.StringToInt(argList[10]);
				boolean humanReadable = argList[11].equals("1") || argList[11].equals("Y");
				int moduleTotal = CUtil.StringToInt(argList[12]);
				if (!argList[13].equals("1"))
				{
					argList[13].equals("Y");
				}
				// A fixed size with size mode 0 or 1 is promoted to mode 2.
				if (sizeMode <= 1 && fixedSize)
				{
					sizeMode = 2;
				}
				// Only right-angle rotations are kept; anything else, such as 45, becomes 0.
				if (rotation != 90 && rotation != 180 && rotation != 270)
				{
					rotation = 0;
				}
				// Width and height are handed to the renderer in pixels, e.g. 40 points at scale 4
				// is 160.
				String error = renderBarcode(imageFile, barcodeText, barcodeType, (int)(drawWidth * this.scale), (int)(drawHeight * this.scale), fixedSize, sizeMode, modulePixels, rotation, moduleTotal, humanReadable, 1);
				if (!error.equals(""))
				{
					appendLog(690, CDadosCarregados.getPrinterMessage(23) + "\r\n" + error);
					return false;
				}
				Bitmap bitmap;
				try
				{
					bitmap = BitmapFactory.decodeStream(new FileInputStream(imageFile));
				}
				catch (Exception exImage)
				{
					appendLog(691, "Unable to load image file!\r\n" + exImage.getMessage());
					return false;
				}
				// Width and height are truncated to whole points here, e.g. 12.7 becomes 12.
				int heightPoints = (int)drawHeight;
				int widthPoints = (int)drawWidth;
				double fixedHeight = heightPoints;
				double rowHeight;
				// Row height is the fixed height when a fixed size with a non-zero height is
				// requested; otherwise it is the rendered bitmap height converted back to points.
				if (fixedHeight != 0.0 && fixedSize)
				{
					rowHeight = fixedHeight;
				}
				else
				{
					rowHeight = (double)bitmap.getHeight() / this.scale;
				}
				if (!ensureRoom(top, rowHeight, drawing, scaled, layoutMode))
				{
					return false;
				}
				double imageTop;
				if (top >= 0.0)
				{
					imageTop = top + this.offsetY;
					this.cursorY = imageTop;
				}
				else if (top == -1.0)
				{
					imageTop = this.cursorY;
				}
				else if (top == -2.0)
				{
					this.cursorY += this.lastHeight;
					imageTop = this.cursorY;
				}
				else
				{
					imageTop = top;
				}
				int pixelWidth;
				if (widthPoints != 0 && fixedSize)
				{
					pixelWidth = (int)((double)widthPoints * this.scale);
				}
				else
				{
					pixelWidth = bitmap.getWidth();
				}
				int pixelHeight;
				if (heightPoints != 0 && fixedSize)
				{
					pixelHeight = (int)(fixedHeight * this.scale);
				}
				else
				{
					pixelHeight = bitmap.getHeight();
				}
				if (toWriter)
				{
					if (!scaled && !this.dryRun)
					{
						// The barcode x position comes from argument 3, and argument 4 is its top.
						if (this.writer.drawImage(imageFile, (int)(this.originX + CUtil.StringToInt(argList[3]) * this.scale), (int)(this.originY + imageTop * this.scale), pixelWidth, pixelHeight, errorText) != 0)
						{
							appendLog(737, errorText.value);
							return false;
						}
					}
				}
				else if (!scaled && !this.dryRun)
				{
					drawing.canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new Rect((int)(this.originX + CUtil.StringToInt(argList[3]) * this.scale), (int)(this.originY + this.scale * imageTop), (int)(this.originX + CUtil.StringToInt(argList[3]) * this.scale + (double)bitmap.getWidth()), (int)(this.originY + imageTop * this.scale + (double)bitmap.getHeight())), drawing.paint);
				}
				this.lastHeight = (double)pixelHeight / this.scale;
				return true;
			}
			if (tagName.value.equalsIgnoreCase("CX"))
			{
				if (argCount.value != 5)
				{
					appendLog(583, CDadosCarregados.buildPrinterMessage(5, "CX", -1, ""));
					return false;
				}
				double startY = CUtil.StringToDouble(argList[1]);
				double endY = CUtil.StringToDouble(argList[3]);
				if (startY >= 0.0)
				{
					// With an absolute start, argument 3 is an absolute bottom, so the room needed
					// is the difference. With a relative start it is a height, e.g. start -1 and
					// 20 gives a box from the cursor to 20 points below it.
					if (!ensureRoom(startY, endY - startY, drawing, scaled, layoutMode))
					{
						return false;
					}
				}
				else if (!ensureRoom(startY, endY, drawing, scaled, layoutMode))
				{
					return false;
				}
				double boxTop;
				if (startY >= 0.0)
				{
					boxTop = startY + this.offsetY;
					endY += this.offsetY;
					this.cursorY = boxTop;
				}
				else if (startY == -1.0)
				{
					boxTop = this.cursorY;
					endY = boxTop + endY;
				}
				else if (startY < -1.0)
				{
					this.cursorY += this.lastHeight;
					boxTop = this.cursorY;
					endY = boxTop + endY;
				}
				else
				{
					boxTop = startY;
				}
				// The double-precision rectangle goes to the writer; the truncated integer copy is
				// for the canvas.
				Rect2 outerRect = new Rect2(this.originX + CUtil.StringToInt(argList[0]) * this.scale, this.originY + this.scale * boxTop, this.originX + CUtil.StringToInt(argList[2]) * this.scale, this.originY + this.scale * endY);
				Rect rough = new Rect((int)(this.originX + CUtil.StringToInt(argList[0]) * this.scale), (int)(this.originY + this.scale * boxTop), (int)(this.originX + CUtil.StringToInt(argList[2]) * this.scale), (int)(this.originY + this.scale * endY));
				if (!scaled && !this.dryRun)
				{
					if (toWriter)
					{
						if (this.writer.drawRectangle(outerRect, errorText) != 0)
						{
							appendLog(739, errorText.value);
							return false;
						}
					}
					else
					{
						// Anti-aliasing is turned off so one-pixel outlines stay sharp, and the
						// shared paint goes back to FILL_AND_STROKE with anti-aliasing on, which
						// later drawing expects.
						drawing.paint.setAntiAlias(false);
						drawing.paint.setStyle(Paint.Style.STROKE);
						drawing.canvas.drawRect(rough, drawing.paint);
						drawing.paint.setStyle(Paint.Style.FILL_AND_STROKE);
						drawing.paint.setAntiAlias(true);
					}
				}
				// border thickness in pixels, drawn as nested one-pixel rectangles
				int lineCount;
				if (CUtil.StringToInt(argList[4]) == 0)
				{
					lineCount = 1;
				}
				else
				{
					// For example, a thickness of 2 points at scale 4 gives 8 nested rectangles;
					// the loop stops early once the rectangle collapses.
					lineCount = (int)(CUtil.StringToInt(argList[4]) * this.scale);
				}
				for (int line = 1; line < lineCount; line++)
				{
					outerRect.shrink(1, 1, 1, 1);
					if (outerRect.getHeight() <= 0 || outerRect.getWidth() <= 0)
					{
						break;
					}
					if (!scaled && !this.dryRun)
					{
						rough.set(outerRect.getX(), outerRect.getY(), outerRect.getRight(), outerRect.getBottom());
						if (toWriter)
						{
							if (this.writer.drawRectangle(outerRect, errorText) != 0)
							{
								appendLog(740, errorText.value);
								return false;
							}
						}
						else
						{
							drawing.paint.setAntiAlias(false);
							drawing.paint.setStyle(Paint.Style.STROKE);
							drawing.canvas.drawRect(rough, drawing.paint);
							drawing.paint.setStyle(Paint.Style.FILL_AND_STROKE);
							drawing.paint.setAntiAlias(true);
						}
					}
				}
				// The height is in points; for absolute boxes both ends already include offsetY.
				this.lastHeight = endY - boxTop;
				return true;
			}
			if (tagName.value.equalsIgnoreCase("CF"))
			{
				if (argCount.value != 4)
				{
					appendLog(584, CDadosCarregados.buildPrinterMessage(5, "CF", -1, ""));
					return false;
				}
				double top = CUtil.StringToDouble(argList[1]);
				// Room is reserved for the radius read as an integer, e.g. 7.5 reserves 7.
				if (!ensureRoom(top, CUtil.StringToInt(argList[2]), drawing, scaled, layoutMode))
				{
					return false;
				}
				double centerY;
				if (top >= 0.0)
				{
					centerY = top + this.offsetY;
					this.cursorY = centerY;
				}
				else if (top == -1.0)
				{
					centerY = this.cursorY;
				}
				else if (top < -1.0)
				{
					this.cursorY += this.lastHeight;
					centerY = this.cursorY;
				}
				else
				{
					centerY = top;
				}
				double radius = CUtil.StringToDouble(argList[2]);
				Rect2 circle = new Rect2(this.originX + (CUtil.StringToDouble(argList[0]) - radius) * this.scale, this.originY + (centerY - radius) * this.scale, this.originX + (CUtil.StringToDouble(argList[0]) + radius) * this.scale, this.originY + (centerY + radius) * this.scale);
				RectF circleF = new RectF(circle.getX(), circle.getY(), circle.getRight(), circle.getBottom());
				if (!scaled && !this.dryRun)
				{
					if (toWriter)
					{
						if (this.writer.drawEllipse(circle, errorText) != 0)
						{
							appendLog(741, errorText.value);
							return false;
						}
					}
					else
					{
						drawing.paint.setStyle(Paint.Style.STROKE);
						drawing.canvas.drawOval(circleF, drawing.paint);
						drawing.paint.setStyle(Paint.Style.FILL_AND_STROKE);
					}
				}
				// The zero test uses the integer value, so "0.5" gives a single ring; "1.5" at
				// scale 4 gives 6 rings, each one pixel inside the last.
				int circles = CUtil.StringToInt(argList[3]) == 0 ? 1 : (int)(CUtil.StringToDouble(argList[3]) * this.scale);
				for (int ring = 1; ring < circles; ring++)
				{
					circle.shrink(1, 1, 1, 1);
					if (circle.getHeight() <= 0 || circle.getWidth() <= 0)
					{
						break;
					}
					if (!scaled && !this.dryRun)
					{
						circleF.set(circle.getX(), circle.getY(), circle.getRight(), circle.getBottom());
						if (toWriter)
						{
							if (this.writer.drawEllipse(circle, errorText) != 0)
							{
								appendLog(741, errorText.value);
								return false;
							}
						}
						else
						{
							drawing.paint.setStyle(Paint.Style.STROKE);
							drawing.canvas.drawOval(circleF, drawing.paint);
							drawing.paint.setStyle(Paint.Style.FILL_AND_STROKE);
						}
					}
				}
				// lastHeight is the full diameter, so a following -2 tag starts one diameter below
				// the centre line.
				this.lastHeight = radius * 2.0;
				return true;
			}
			if (tagName.value.equalsIgnoreCase("LN"))
			{
				if (argCount.value != 5)
				{
					appendLog(585, CDadosCarregados.buildPrinterMessage(5, "LN", -1, ""));
					return false;
				}
				double y1 = CUtil.StringToDouble(argList[1]);
				double y2 = CUtil.StringToDouble(argList[3]);
				// a negative thickness keeps the line inside the given coordinates
				boolean inside = CUtil.leftSubstring(argList[4], 1).equals("-");
				// Thickness is converted to pixels; zero means one pixel. For example, -0.5 at
				// scale 4 gives 2 pixels with the inside flag set.
				double thickness = CUtil.StringToDouble(argList[4]) == 0.0 ? 1.0 : Math.abs(CUtil.StringToDouble(argList[4])) * this.scale;
				double lineTop;
				if (y1 >= 0.0)
				{
					// When y1 is absolute, room is checked from the smaller y for the span between
					// the two, so lines drawn upward reserve the same space.
					if (y1 < y2)
					{
						if (!ensureRoom(y1, y2 - y1, drawing, scaled, layoutMode))
						{
							return false;
						}
					}
					else if (!ensureRoom(y2, y1 - y2, drawing, scaled, layoutMode))
					{
						return false;
					}
					lineTop = y1 + this.offsetY;
					y2 += this.offsetY;
					this.cursorY = lineTop;
				}
				else if (y1 == -1.0)
				{
					if (!ensureRoom(y1, y2, drawing, scaled, layoutMode))
					{
						return false;
					}
					lineTop = this.cursorY;
					y2 = lineTop + y2;
				}
				else if (y1 < -1.0)
				{
					if (!ensureRoom(y1, y2, drawing, scaled, layoutMode))
					{
						return false;
					}
					this.cursorY += this.lastHeight;
					lineTop = this.cursorY;
					y2 = lineTop + y2;
				}
				else
				{
					lineTop = y1;
				}
				if (!scaled && !this.dryRun)
				{
					// x and y here are page-relative pixels; originX and originY are added only
					// when the line is drawn.
					int xStart = (int)(CUtil.StringToDouble(argList[0]) * this.scale);
					int yStart = (int)(this.scale * lineTop);
					int xEnd = (int)(CUtil.StringToDouble(argList[2]) * this.scale);
					int yEnd = (int)(y2 * this.scale);
					if (inside)
					{
						if (xStart == xEnd)
						{
							// This moves a vertical line so its width ends on the next whole point
							// after x1. With x1 = 10, scale 4 and 2 pixels, ceil(0.5) = 1 gives 11
							// * 4 - 2 = 42, whereas the plain position is 40.
							xStart = (int)((CUtil.StringToDouble(argList[0]) + Math.ceil(thickness / this.scale)) * this.scale) - (int)thickness;
							xEnd = xStart;
						}
						else if (yStart == yEnd)
						{
							yStart = (int)((Math.ceil(thickness / this.scale) + lineTop) * this.scale) - (int)thickness;
							yEnd = yStart;
						}
					}
					if (toWriter)
					{
						if (this.writer.drawLine((int)(xStart + this.originX), (int)(yStart + this.originY), (int)(this.originX + xEnd), (int)(this.originY + yEnd), (int)thickness, errorText) != 0)
						{
							appendLog(742, errorText.value);
							return false;
						}
					}
					else
					{
						// Canvas strokes are centred on the path. Shifting a horizontal or
						// vertical line by half its width makes the stroke start at the computed
						// coordinate, e.g. 4 pixels at y = 40 is drawn at 42 and covers 40 to 44.
						if (xStart == xEnd)
						{
							xStart += (int)Math.floor(thickness / 2.0);
							xEnd = xStart;
						}
						else if (yStart == yEnd)
						{
							yStart += (int)Math.floor(thickness / 2.0);
							yEnd = yStart;
						}
						drawing.paint.setAntiAlias(false);
						drawing.paint.setStyle(Paint.Style.STROKE);
						// A butt cap keeps the stroke from running half a width past each end. Cap
						// and width are restored afterwards because the paint is shared with later
						// tags.
						Paint.Cap savedCap = drawing.paint.getStrokeCap();
						drawing.paint.setStrokeCap(Paint.Cap.BUTT);
						float savedWidth = drawing.paint.getStrokeWidth();
						drawing.paint.setStrokeWidth((int)thickness);
						drawing.canvas.drawLine((float)(xStart + this.originX), (float)(yStart + this.originY), (float)(this.originX + xEnd), (float)(this.originY + yEnd), drawing.paint);
						drawing.paint.setStrokeWidth(savedWidth);
						drawing.paint.setStrokeCap(savedCap);
						drawing.paint.setStyle(Paint.Style.FILL_AND_STROKE);
						drawing.paint.setAntiAlias(true);
					}
				}
				this.lastHeight = y2 - lineTop;
				return true;
			}
			if (tagName.value.equalsIgnoreCase("CT"))
			{
				if (argCount.value != 4)
				{
					appendLog(586, CDadosCarregados.buildPrinterMessage(5, "CT", -1, ""));
					return false;
				}
				// Characters are mapped before capture, so text gathered for /AP is already
				// mapped.
				tagText.value = applyCharMap(tagText.value);
				if (this.capturing)
				{
					this.accumulated = this.accumulated + tagText.value;
					return true;
				}
				double top = CUtil.StringToDouble(argList[2]);
				Rect2 box = new Rect2();
				double textHeight;
				if (toWriter)
				{
					IntHolder measured = new IntHolder(0);
					if (this.writer.measureText(tagText.value, 1056, measured, errorText) != 0)
					{
						appendLog(743, errorText.value);
						return false;
					}
					textHeight = (double)measured.value / this.scale;
				}
				else
				{
					textHeight = (double)measureTextHeight(drawing, tagText.value) / this.scale;
				}
				// Rows advance by 1.4 times the measured text height, e.g. 10 points of text uses
				// 14 points.
				double lineHeight = textHeight * 1.4;
				if (!ensureRoom(top, lineHeight, drawing, scaled, layoutMode))
				{
					return false;
				}
				double textTop;
				// For text tags, any negative top other than -1 steps below the previous item,
				// unlike IM and IB where only -2 does.
				if (top >= 0.0)
				{
					textTop = top + this.offsetY;
					this.cursorY = textTop;
				}
				else if (top == -1.0)
				{
					textTop = this.cursorY;
				}
				else
				{
					this.cursorY += this.lastHeight;
					textTop = this.cursorY;
				}
				// alignment flags: bit 1 = right, bit 0 = center
				int alignment;
				if (argList[0].equalsIgnoreCase("R"))
				{
					alignment = 34;
				}
				else if (argList[0].equalsIgnoreCase("C"))
				{
					alignment = 33;
				}
				else
				{
					alignment = 32;
				}
				box.setBounds(this.originX + CUtil.StringToDouble(argList[1]) * this.scale, this.originY + this.scale * textTop, this.originX + (CUtil.StringToDouble(argList[1]) + CUtil.StringToDouble(argList[3])) * this.scale, this.originY + (textTop + textHeight) * this.scale);
				if (!scaled && !this.dryRun)
				{
					if (toWriter)
					{
						if (this.writer.drawText(tagText.value, box, alignment, errorText) != 0)
						{
							appendLog(744, errorText.value);
							return false;
						}
					}
					else
					{
						// The canvas does not wrap: text is cut to what fits the box width, while
						// the writer receives the full string. The baseline sits one text height
						// below the box top.
						int fitting = drawing.paint.breakText(tagText.value, true, box.getWidth(), null);
						tagText.value = CUtil.leftSubstring(tagText.value, fitting);
						if ((alignment & 2) != 0)
						{
							drawing.paint.setTextAlign(Paint.Align.RIGHT);
							drawing.canvas.drawText(tagText.value, box.getRight(), (float)((double)box.getY() + textHeight * this.scale), drawing.paint);
						}
						else if ((alignment & 1) != 0)
						{
							drawing.paint.setTextAlign(Paint.Align.CENTER);
							drawing.canvas.drawText(tagText.value, box.getX() + box.getWidth() / 2, (float)((double)box.getY() + textHeight * this.scale), drawing.paint);
						}
						else
						{
							drawing.paint.setTextAlign(Paint.Align.LEFT);
							drawing.canvas.drawText(tagText.value, box.getX(), (float)((double)box.getY() + textHeight * this.scale), drawing.paint);
						}
					}
				}
				this.lastHeight = lineHeight;
				return true;
			}
			if (tagName.value.equalsIgnoreCase("CA"))
			{
				if (argCount.value != 8)
				{
					appendLog(587, CDadosCarregados.buildPrinterMessage(5, "CA", -1, ""));
					return false;
				}
				String value = applyCharMap(formatValueRef(argList[0], argList[1], argList[2], argList[7]));
				if (this.capturing)
				{
					this.accumulated = this.accumulated + value;
					return true;
				}
				double top = CUtil.StringToDouble(argList[5]);
				Rect2 box = new Rect2();
				double textHeight;
				if (toWriter)
				{
					IntHolder measured = new IntHolder(0);
					if (this.writer.measureText(value, 1056, measured, errorText) != 0)
					{
						appendLog(745, errorText.value);
						return false;
					}
					textHeight = (double)measured.value / this.scale;
				}
				else
				{
					textHeight = (double)measureTextHeight(drawing, value) / this.scale;
				}
				double lineHeight = textHeight * 1.4;
				if (!ensureRoom(top, lineHeight, drawing, scaled, layoutMode))
				{
					return false;
				}
				double textTop;
				if (top >= 0.0)
				{
					textTop = top + this.offsetY;
					this.cursorY = textTop;
				}
				else if (top == -1.0)
				{
					textTop = this.cursorY;
				}
				else
				{
					this.cursorY += this.lastHeight;
					textTop = this.cursorY;
				}
				int alignment;
				if (argList[3].equalsIgnoreCase("R"))
				{
					alignment = 34;
				}
				else if (argList[3].equalsIgnoreCase("C"))
				{
					alignment = 33;
				}
				else
				{
					alignment = 32;
				}
				box.setBounds(this.originX + CUtil.StringToDouble(argList[4]) * this.scale, this.originY + this.scale * textTop, this.originX + (CUtil.StringToDouble(argList[4]) + CUtil.StringToDouble(argList[6])) * this.scale, this.originY + (textTop + textHeight) * this.scale);
				if (!scaled && !this.dryRun)
				{
					if (toWriter)
					{
						if (this.writer.drawText(value, box, alignment, errorText) != 0)
						{
							appendLog(746, errorText.value);
							return false;
						}
					}
					else
					{
						value = CUtil.leftSubstring(value, drawing.paint.breakText(value, true, box.getWidth(), null));
						if ((alignment & 2) != 0)
						{
							drawing.paint.setTextAlign(Paint.Align.RIGHT);
							drawing.canvas.drawText(value, box.getRight(), (float)((double)box.getY() + textHeight * this.scale), drawing.paint);
						}
						else if ((alignment & 1) != 0)
						{
							drawing.paint.setTextAlign(Paint.Align.CENTER);
							drawing.canvas.drawText(value, box.getX() + box.getWidth() / 2, (float)((double)box.getY() + textHeight * this.scale), drawing.paint);
						}
						else
						{
							drawing.paint.setTextAlign(Paint.Align.LEFT);
							drawing.canvas.drawText(value, box.getX(), (float)((double)box.getY() + textHeight * this.scale), drawing.paint);
						}
					}
				}
				// An empty value still goes through the room check and may move the cursor, but
				// leaves lastHeight as it was, so a following -2 tag steps by the earlier item's
				// height.
				if (!value.equals(""))
				{
					this.lastHeight = lineHeight;
				}
				return true;
			}
			if (tagName.value.equalsIgnoreCase("CM"))
			{
				if (argCount.value != 9)
				{
					appendLog(588, CDadosCarregados.buildPrinterMessage(5, "CM", -1, ""));
					return false;
				}
				String value = formatValueRef(argList[0], argList[1], argList[2], argList[7]);
				double boxHeight = CUtil.StringToDouble(argList[8]);
				String remainingText = applyCharMap(value);
				if (this.capturing)
				{
					this.accumulated = this.accumulated + remainingText;
					return true;
				}
				// Written as !(>= 0) so every height that is not a non-negative number takes the
				// wrapping path, where each wrapped line becomes its own output line.
				if (!(boxHeight >= 0.0))
				{
					// no fixed height: one output line per wrapped line of text
					StringHolder remaining = new StringHolder(normalizeNewlines(remainingText));
					String lineText = takeNextLine(toWriter, drawing, remaining, CUtil.StringToDouble(argList[6]));
					boolean firstLine = true;
					// The loop continues while either the current line or the remainder is
					// non-empty, so an empty line with text still after it still takes a row.
					while (!lineText.equals("") || !remaining.value.equals(""))
					{
						double lineTop = CUtil.StringToDouble(argList[5]);
						// From the second line on, -1 becomes -2 so each line goes below the
						// previous one. offsetY also grows by the last line height, so absolute
						// tops step down too; that increase is not undone, and later absolute tags
						// are pushed down by the wrapped lines.
						if (!firstLine)
						{
							if (lineTop == -1.0)
							{
								lineTop = -2.0;
							}
							this.offsetY += this.lastHeight;
						}
						firstLine = false;
						Rect2 box = new Rect2();
						double textHeight;
						if (toWriter)
						{
							IntHolder measured = new IntHolder(0);
							if (this.writer.measureText(lineText, 1056, measured, errorText) != 0)
							{
								appendLog(1007, errorText.value);
								return false;
							}
							textHeight = (double)measured.value / this.scale;
						}
						else
						{
							textHeight = (double)measureTextHeight(drawing, lineText) / this.scale;
						}
						double lineHeight = textHeight * 1.4;
						if (!ensureRoom(lineTop, lineHeight, drawing, scaled, layoutMode))
						{
							return false;
						}
						double textTop;
						if (lineTop >= 0.0)
						{
							textTop = lineTop + this.offsetY;
							this.cursorY = textTop;
						}
						else if (lineTop == -1.0)
						{
							textTop = this.cursorY;
						}
						else
						{
							this.cursorY += this.lastHeight;
							textTop = this.cursorY;
						}
						int alignment;
						if (argList[3].equalsIgnoreCase("R"))
						{
							alignment = 34;
						}
						else if (argList[3].equalsIgnoreCase("C"))
						{
							alignment = 33;
						}
						else
						{
							alignment = 32;
						}
						box.setBounds(this.originX + CUtil.StringToDouble(argList[4]) * this.scale, this.originY + this.scale * textTop, this.originX + (CUtil.StringToDouble(argList[4]) + CUtil.StringToDouble(argList[6])) * this.scale, this.originY + (textTop + textHeight) * this.scale);
						if (!scaled && !this.dryRun)
						{
							if (toWriter)
							{
								if (this.writer.drawText(lineText, box, alignment, errorText) != 0)
								{
									appendLog(1006, errorText.value);
									return false;
								}
							}
							else
							{
								String fitted = CUtil.leftSubstring(lineText, drawing.paint.breakText(lineText, true, box.getWidth(), null));
								if ((alignment & 2) != 0)
								{
									drawing.paint.setTextAlign(Paint.Align.RIGHT);
									drawing.canvas.drawText(fitted, box.getRight(), (float)((double)box.getY() + textHeight * this.scale), drawing.paint);
								}
								else if ((alignment & 1) != 0)
								{
									drawing.paint.setTextAlign(Paint.Align.CENTER);
									drawing.canvas.drawText(fitted, box.getX() + box.getWidth() / 2, (float)((double)box.getY() + textHeight * this.scale), drawing.paint);
								}
								else
								{
									drawing.paint.setTextAlign(Paint.Align.LEFT);
									drawing.canvas.drawText(fitted, box.getX(), (float)((double)box.getY() + textHeight * this.scale), drawing.paint);
								}
							}
						}
						this.lastHeight = lineHeight;
						lineText = takeNextLine(toWriter, drawing, remaining, CUtil.StringToDouble(argList[6]));
					}
					return true;
				}
				double top = CUtil.StringToDouble(argList[5]);
				if (!ensureRoom(top, boxHeight, drawing, scaled, layoutMode))
				{
					return false;
				}
				double boxTop;
				if (top >= 0.0)
				{
					boxTop = top + this.offsetY;
					this.cursorY = boxTop;
				}
				else if (top == -1.0)
				{
					boxTop = this.cursorY;
				}
				else
				{
					this.cursorY += this.lastHeight;
					boxTop = this.cursorY;
				}
				// Fixed-height boxes use a different high flag from the single-line tags; the low
				// two bits keep the same right and center meaning tested below.
				int alignment;
				if (argList[3].equalsIgnoreCase("R"))
				{
					alignment = 18;
				}
				else if (argList[3].equalsIgnoreCase("C"))
				{
					alignment = 17;
				}
				else
				{
					alignment = 16;
				}
				Rect2 box = new Rect2();
				box.setBounds(this.originX + CUtil.StringToDouble(argList[4]) * this.scale, this.originY + this.scale * boxTop, this.originX + (CUtil.StringToDouble(argList[4]) + CUtil.StringToDouble(argList[6])) * this.scale, this.originY + boxTop * this.scale + boxHeight * this.scale);
				if (!scaled && !this.dryRun)
				{
					if (!toWriter)
					{
						double yOffset = 0.0;
						while (!remainingText.equals(""))
						{
							int fitting = drawing.paint.breakText(remainingText, true, box.getWidth(), null);
							// A break is taken at CRLF first, then a lone CR, then LF, and only if
							// it falls inside the fitting width. Testing CRLF first consumes both
							// characters, so no empty line is left behind. For example, "AB\r\nCD"
							// in a wide box gives "AB" and then "CD".
							int breakAt = remainingText.indexOf("\r\n");
							String oneLine;
							if (breakAt >= 0 && breakAt < fitting)
							{
								oneLine = CUtil.leftSubstring(remainingText, breakAt);
								remainingText = CUtil.substringFrom(remainingText, breakAt + 2);
							}
							else
							{
								int carriageReturn = remainingText.indexOf("\r");
								if (carriageReturn >= 0 && carriageReturn < fitting)
								{
									oneLine = CUtil.leftSubstring(remainingText, carriageReturn);
									remainingText = CUtil.substringFrom(remainingText, carriageReturn + 1);
								}
								else
								{
									int lineFeed = remainingText.indexOf("\n");
									if (lineFeed >= 0 && lineFeed < fitting)
									{
										oneLine = CUtil.leftSubstring(remainingText, lineFeed);
										remainingText = CUtil.substringFrom(remainingText, lineFeed + 1);
									}
									else
									{
										oneLine = CUtil.leftSubstring(remainingText, fitting);
										remainingText = CUtil.substringFrom(remainingText, fitting);
									}
								}
							}
							double textHeight = (double)measureTextHeight(drawing, oneLine) / this.scale;
							double nextOffset = yOffset + textHeight * 1.4;
							// Drawing stops at the first line whose 1.4 line height would pass the
							// box height; the rest of the text is not drawn.
							if (nextOffset > boxHeight)
							{
								break;
							}
							if ((alignment & 2) != 0)
							{
								drawing.paint.setTextAlign(Paint.Align.RIGHT);
								drawing.canvas.drawText(oneLine, box.getRight(), (float)((double)box.getY() + (yOffset + textHeight) * this.scale), drawing.paint);
							}
							else if ((alignment & 1) != 0)
							{
								drawing.paint.setTextAlign(Paint.Align.CENTER);
								drawing.canvas.drawText(oneLine, box.getX() + box.getWidth() / 2, (float)((double)box.getY() + (yOffset + textHeight) * this.scale), drawing.paint);
							}
							else
							{
								drawing.paint.setTextAlign(Paint.Align.LEFT);
								drawing.canvas.drawText(oneLine, box.getX(), (float)((double)box.getY() + (yOffset + textHeight) * this.scale), drawing.paint);
							}
							yOffset = nextOffset;
						}
					}
					else if (this.writer.drawText(remainingText, box, alignment, errorText) != 0)
					{
						appendLog(748, errorText.value);
						return false;
					}
				}
				// lastHeight is the full box height however many lines fit, so a following -2 tag
				// starts below the whole box.
				this.lastHeight = boxHeight;
				return true;
			}
			if (tagName.value.equalsIgnoreCase("DN"))
			{
				if (argCount.value != 5)
				{
					appendLog(589, CDadosCarregados.buildPrinterMessage(5, "DN", -1, ""));
					return false;
				}
				// This is drawn only on the copy whose number matches argument 0; other copies
				// skip it without error.
				if (this.currentCopy != CUtil.StringToInt(argList[0]))
				{
					return true;
				}
				tagText.value = applyCharMap(tagText.value);
				if (this.capturing)
				{
					this.accumulated = this.accumulated + tagText.value;
					return true;
				}
				double top = CUtil.StringToDouble(argList[3]);
				Rect2 box = new Rect2();
				double textHeight;
				if (toWriter)
				{
					IntHolder measured = new IntHolder(0);
					if (this.writer.measureText(tagText.value, 1056, measured, errorText) != 0)
					{
						appendLog(749, errorText.value);
						return false;
					}
					textHeight = (double)measured.value / this.scale;
				}
				else
				{
					textHeight = (double)measureTextHeight(drawing, tagText.value) / this.scale;
				}
				double lineHeight = textHeight * 1.4;
				if (!ensureRoom(top, lineHeight, drawing, scaled, layoutMode))
				{
					return false;
				}
				double textTop;
				if (top >= 0.0)
				{
					textTop = top + this.offsetY;
					this.cursorY = textTop;
				}
				else if (top == -1.0)
				{
					textTop = this.cursorY;
				}
				else
				{
					this.cursorY += this.lastHeight;
					textTop = this.cursorY;
				}
				int alignment;
				if (argList[1].equalsIgnoreCase("R"))
				{
					alignment = 34;
				}
				else if (argList[1].equalsIgnoreCase("C"))
				{
					alignment = 33;
				}
				else
				{
					alignment = 32;
				}
				box.setBounds(this.originX + CUtil.StringToDouble(argList[2]) * this.scale, this.originY + this.scale * textTop, this.originX + CUtil.StringToInt(argList[2]) * this.scale + CUtil.StringToInt(argList[4]) * this.scale, this.originY + (textTop + textHeight) * this.scale);
				if (!scaled && !this.dryRun)
				{
					if (toWriter)
					{
						if (this.writer.drawText(tagText.value, box, alignment, errorText) != 0)
						{
							appendLog(750, errorText.value);
							return false;
						}
					}
					else
					{
						int fitting = drawing.paint.breakText(tagText.value, true, box.getWidth(), null);
						tagText.value = CUtil.leftSubstring(tagText.value, fitting);
						if ((alignment & 2) != 0)
						{
							drawing.paint.setTextAlign(Paint.Align.RIGHT);
							drawing.canvas.drawText(tagText.value, box.getRight(), (float)((double)box.getY() + textHeight * this.scale), drawing.paint);
						}
						else if ((alignment & 1) != 0)
						{
							drawing.paint.setTextAlign(Paint.Align.CENTER);
							drawing.canvas.drawText(tagText.value, box.getX() + box.getWidth() / 2, (float)((double)box.getY() + textHeight * this.scale), drawing.paint);
						}
						else
						{
							drawing.paint.setTextAlign(Paint.Align.LEFT);
							drawing.canvas.drawText(tagText.value, box.getX(), (float)((double)box.getY() + textHeight * this.scale), drawing.paint);
						}
					}
				}
				this.lastHeight = lineHeight;
				return true;
			}
			if (tagName.value.equalsIgnoreCase("AP"))
			{
				if (argCount.value != 0)
				{
					appendLog(590, CDadosCarregados.buildPrinterMessage(5, "AP", -1, ""));
					return false;
				}
				// Starting a capture discards any earlier captured text; until /AP, text tags
				// append instead of drawing.
				this.accumulated = "";
				this.capturing = true;
				return true;
			}
			if (tagName.value.equalsIgnoreCase("/AP"))
			{
				if (argCount.value != 4)
				{
					appendLog(591, CDadosCarregados.buildPrinterMessage(5, "/AP", -1, ""));
					return false;
				}
				// Capture ends before measuring, so the accumulated text, including any "\r\n"
				// added by BR, is laid out as one item.
				this.capturing = false;
				double top = CUtil.StringToDouble(argList[2]);
				Rect2 box = new Rect2();
				double textHeight;
				if (toWriter)
				{
					IntHolder measured = new IntHolder(0);
					if (this.writer.measureText(this.accumulated, 1056, measured, errorText) != 0)
					{
						appendLog(753, errorText.value);
						return false;
					}
					textHeight = (double)measured.value / this.scale;
				}
				else
				{
					textHeight = (double)measureTextHeight(drawing, this.accumulated) / this.scale;
				}
				String value = this.accumulated;
				double lineHeight = textHeight * 1.4;
				if (!ensureRoom(top, lineHeight, drawing, scaled, layoutMode))
				{
					return false;
				}
				double textTop;
				if (top >= 0.0)
				{
					textTop = top + this.offsetY;
					this.cursorY = textTop;
				}
				else if (top == -1.0)
				{
					textTop = this.cursorY;
				}
				else
				{
					this.cursorY += this.lastHeight;
					textTop = this.cursorY;
				}
				int alignment = argList[0].equalsIgnoreCase("R") ? 34 : argList[0].equalsIgnoreCase("C") ? 33 : 32;
				box.setBounds(this.originX + CUtil.StringToDouble(argList[1]) * this.scale, this.scale * textTop + this.originY, this.originX + (CUtil.StringToDouble(argList[1]) + CUtil.StringToDouble(argList[3])) * this.scale, this.originY + (textTop + textHeight) * this.scale);
				if (!scaled && !this.dryRun)
				{
					if (toWriter)
					{
						if (this.writer.drawText(value, box, alignment, errorText) != 0)
						{
							appendLog(754, errorText.value);
							return false;
						}
					}
					else
					{
						value = CUtil.leftSubstring(value, drawing.paint.breakText(value, true, box.getWidth(), null));
						if ((alignment & 2) != 0)
						{
							drawing.paint.setTextAlign(Paint.Align.RIGHT);
							drawing.canvas.drawText(value, box.getRight(), (float)((double)box.getY() + textHeight * this.scale), drawing.paint);
						}
						else if ((alignment & 1) != 0)
						{
							drawing.paint.setTextAlign(Paint.Align.CENTER);
							drawing.canvas.drawText(value, box.getX() + box.getWidth() / 2, (float)((double)box.getY() + textHeight * this.scale), drawing.paint);
						}
						else
						{
							drawing.paint.setTextAlign(Paint.Align.LEFT);
							drawing.canvas.drawText(value, box.getX(), (float)((double)box.getY() + textHeight * this.scale), drawing.paint);
						}
					}
				}
				this.lastHeight = lineHeight;
				return true;
			}
			if (tagName.value.equalsIgnoreCase("BR"))
			{
				if (argCount.value != 0 && argCount.value != 1)
				{
					appendLog(592, CDadosCarregados.buildPrinterMessage(5, "BR", -1, ""));
					return false;
				}
				// Inside a capture, a break becomes a CRLF in the captured text and does not move
				// the cursor.
				if (this.capturing)
				{
					this.accumulated = this.accumulated + "\r\n";
					return true;
				}
				// With no argument the cursor advances by the previous item's height; with one, by
				// that many points.
				double linefeed = argCount.value == 0 ? this.lastHeight : CUtil.StringToDouble(argList[0]);
				if (!ensureRoom(this.cursorY, linefeed, drawing, scaled, layoutMode))
				{
					return false;
				}
				this.cursorY += linefeed;
				if (toWriter)
				{
					IntHolder measured = new IntHolder(0);
					if (this.writer.measureText("X", 1056, measured, errorText) != 0)
					{
						appendLog(755, errorText.value);
						return false;
					}
					this.lastHeight = measured.value;
					this.lastHeight /= this.scale;
				}
				else
				{
					// After a break, lastHeight becomes one text line, so a following -2 tag steps
					// by a line rather than by the item before the break.
					this.lastHeight = measureTextHeight(drawing, "X") * 1.4 / this.scale;
				}
				return true;
			}
			if (tagName.value.equalsIgnoreCase("DA"))
			{
				if (argCount.value != 4)
				{
					appendLog(593, CDadosCarregados.buildPrinterMessage(5, "DA", -1, ""));
					return false;
				}
				StringHolder date = new StringHolder("");
				// The clock is read for each tag, so two DA tags in one job can show different
				// dates.
				CUtil.setCurrentDateAndTime(date, new StringHolder(""));
				date.value = CUtil.formatDateByPattern(date.value, this.dateFormat);
				if (this.capturing)
				{
					this.accumulated = this.accumulated + date.value;
					return true;
				}
				double top = CUtil.StringToDouble(argList[2]);
				Rect2 box = new Rect2();
				double textHeight;
				if (toWriter)
				{
					IntHolder measured = new IntHolder(0);
					if (this.writer.measureText(date.value, 1056, measured, errorText) != 0)
					{
						appendLog(756, errorText.value);
						return false;
					}
					textHeight = (double)measured.value / this.scale;
				}
				else
				{
					textHeight = (double)measureTextHeight(drawing, date.value) / this.scale;
				}
				double lineHeight = textHeight * 1.4;
				if (!ensureRoom(top, lineHeight, drawing, scaled, layoutMode))
				{
					return false;
				}
				double textTop;
				if (top >= 0.0)
				{
					textTop = top + this.offsetY;
					this.cursorY = textTop;
				}
				else if (top == -1.0)
				{
					textTop = this.cursorY;
				}
				else
				{
					this.cursorY += this.lastHeight;
					textTop = this.cursorY;
				}
				int alignment = argList[0].equalsIgnoreCase("R") ? 34 : argList[0].equalsIgnoreCase("C") ? 33 : 32;
				box.setBounds(this.originX + CUtil.StringToDouble(argList[1]) * this.scale, this.scale * textTop + this.originY, this.originX + (CUtil.StringToDouble(argList[1]) + CUtil.StringToDouble(argList[3])) * this.scale, this.originY + (textTop + textHeight) * this.scale);
				if (!scaled && !this.dryRun)
				{
					if (toWriter)
					{
						if (this.writer.drawText(date.value, box, alignment, errorText) != 0)
						{
							appendLog(757, errorText.value);
							return false;
						}
					}
					else
					{
						int fitting = drawing.paint.breakText(date.value, true, box.getWidth(), null);
						date.value = CUtil.leftSubstring(date.value, fitting);
						if ((alignment & 2) != 0)
						{
							drawing.paint.setTextAlign(Paint.Align.RIGHT);
							drawing.canvas.drawText(date.value, box.getRight(), (float)((double)box.getY() + textHeight * this.scale), drawing.paint);
						}
						else if ((alignment & 1) != 0)
						{
							drawing.paint.setTextAlign(Paint.Align.CENTER);
							drawing.canvas.drawText(date.value, box.getX() + box.getWidth() / 2, (float)((double)box.getY() + textHeight * this.scale), drawing.paint);
						}
						else
						{
							drawing.paint.setTextAlign(Paint.Align.LEFT);
							drawing.canvas.drawText(date.value, box.getX(), (float)((double)box.getY() + textHeight * this.scale), drawing.paint);
						}
					}
				}
				this.lastHeight = lineHeight;
				return true;
			}
			if (tagName.value.equalsIgnoreCase("HA"))
			{
				if (argCount.value != 4)
				{
					appendLog(594, CDadosCarregados.buildPrinterMessage(5, "HA", -1, ""));
					return false;
				}
				StringHolder date = new StringHolder("");
				StringHolder time = new StringHolder("");
				CUtil.setCurrentDateAndTime(date, time);
				time.value = CUtil.formatDateTimeByPattern(time.value, this.timeFormat);
				if (this.capturing)
				{
					this.accumulated = this.accumulated + time.value;
					return true;
				}
				double top = CUtil.StringToDouble(argList[2]);
				Rect2 box = new Rect2();
				double textHeight;
				if (toWriter)
				{
					IntHolder measured = new IntHolder(0);
					if (this.writer.measureText(time.value, 1056, measured, errorText) != 0)
					{
						appendLog(758, errorText.value);
						return false;
					}
					textHeight = (double)measured.value / this.scale;
				}
				else
				{
					textHeight = (double)measureTextHeight(drawing, time.value) / this.scale;
				}
				double lineHeight = textHeight * 1.4;
				if (!ensureRoom(top, lineHeight, drawing, scaled, layoutMode))
				{
					return false;
				}
				double textTop;
				if (top >= 0.0)
				{
					textTop = top + this.offsetY;
					this.cursorY = textTop;
				}
				else if (top == -1.0)
				{
					textTop = this.cursorY;
				}
				else
				{
					this.cursorY += this.lastHeight;
					textTop = this.cursorY;
				}
				int alignment = argList[0].equalsIgnoreCase("R") ? 34 : argList[0].equalsIgnoreCase("C") ? 33 : 32;
				box.setBounds(this.originX + CUtil.StringToDouble(argList[1]) * this.scale, this.scale * textTop + this.originY, this.originX + (CUtil.StringToDouble(argList[1]) + CUtil.StringToDouble(argList[3])) * this.scale, this.originY + (textTop + textHeight) * this.scale);
				if (!scaled && !this.dryRun)
				{
					if (toWriter)
					{
						if (this.writer.drawText(time.value, box, alignment, errorText) != 0)
						{
							appendLog(759, errorText.value);
							return false;
						}
					}
					else
					{
						int fitting = drawing.paint.breakText(time.value, true, box.getWidth(), null);
						time.value = CUtil.leftSubstring(time.value, fitting);
						if ((alignment & 2) != 0)
						{
							drawing.paint.setTextAlign(Paint.Align.RIGHT);
							drawing.canvas.drawText(time.value, box.getRight(), (float)((double)box.getY() + textHeight * this.scale), drawing.paint);
						}
						else if ((alignment & 1) != 0)
						{
							drawing.paint.setTextAlign(Paint.Align.CENTER);
							drawing.canvas.drawText(time.value, box.getX() + box.getWidth() / 2, (float)((double)box.getY() + textHeight * this.scale), drawing.paint);
						}
						else
						{
							drawing.paint.setTextAlign(Paint.Align.LEFT);
							drawing.canvas.drawText(time.value, box.getX(), (float)((double)box.getY() + textHeight * this.scale), drawing.paint);
						}
					}
				}
				this.lastHeight = lineHeight;
				return true;
			}
			if (tagName.value.equalsIgnoreCase("PN"))
			{
				if (argCount.value != 4)
				{
					appendLog(595, CDadosCarregados.buildPrinterMessage(5, "PN", -1, ""));
					return false;
				}
				// The page number is the one current when the tag runs; EP increases it.
				String curPage = CUtil.intToString(this.pageNumber);
				if (this.capturing)
				{
					this.accumulated = this.accumulated + curPage;
					return true;
				}
				double top = CUtil.StringToDouble(argList[2]);
				Rect2 box = new Rect2();
				double textHeight;
				if (toWriter)
				{
					IntHolder measured = new IntHolder(0);
					if (this.writer.measureText(curPage, 1056, measured, errorText) != 0)
					{
						appendLog(760, errorText.value);
						return false;
					}
					textHeight = (double)measured.value / this.scale;
				}
				else
				{
					textHeight = (double)measureTextHeight(drawing, curPage) / this.scale;
				}
				double lineHeight = textHeight * 1.4;
				if (!ensureRoom(top, lineHeight, drawing, scaled, layoutMode))
				{
					return false;
				}
				double textTop;
				if (top >= 0.0)
				{
					textTop = top + this.offsetY;
					this.cursorY = textTop;
				}
				else if (top == -1.0)
				{
					textTop = this.cursorY;
				}
				else
				{
					this.cursorY += this.lastHeight;
					textTop = this.cursorY;
				}
				int alignment = argList[0].equalsIgnoreCase("R") ? 34 : argList[0].equalsIgnoreCase("C") ? 33 : 32;
				box.setBounds(this.originX + CUtil.StringToDouble(argList[1]) * this.scale, this.scale * textTop + this.originY, this.originX + (CUtil.StringToDouble(argList[1]) + CUtil.StringToDouble(argList[3])) * this.scale, this.originY + (textTop + textHeight) * this.scale);
				if (!scaled && !this.dryRun)
				{
					if (toWriter)
					{
						if (this.writer.drawText(curPage, box, alignment, errorText) != 0)
						{
							appendLog(761, errorText.value);
							return false;
						}
					}
					else
					{
						String fitted = CUtil.leftSubstring(curPage, drawing.paint.breakText(curPage, true, box.getWidth(), null));
						if ((alignment & 2) != 0)
						{
							drawing.paint.setTextAlign(Paint.Align.RIGHT);
							drawing.canvas.drawText(fitted, box.getRight(), (float)((double)box.getY() + textHeight * this.scale), drawing.paint);
						}
						else if ((alignment & 1) != 0)
						{
							drawing.paint.setTextAlign(Paint.Align.CENTER);
							drawing.canvas.drawText(fitted, box.getX() + box.getWidth() / 2, (float)((double)box.getY() + textHeight * this.scale), drawing.paint);
						}
						else
						{
							drawing.paint.setTextAlign(Paint.Align.LEFT);
							drawing.canvas.drawText(fitted, box.getX(), (float)((double)box.getY() + textHeight * this.scale), drawing.paint);
						}
					}
				}
				this.lastHeight = lineHeight;
				return true;
			}
			if (tagName.value.equalsIgnoreCase("PT"))
			{
				if (argCount.value != 4)
				{
					appendLog(880, CDadosCarregados.buildPrinterMessage(5, "PT", -1, ""));
					return false;
				}
				String totalPages = CUtil.intToString(this.pageTotal);
				if (this.capturing)
				{
					this.accumulated = this.accumulated + totalPages;
					return true;
				}
				double top = CUtil.StringToDouble(argList[2]);
				Rect2 box = new Rect2();
				double textHeight;
				if (toWriter)
				{
					IntHolder measured = new IntHolder(0);
					if (this.writer.measureText(totalPages, 1056, measured, errorText) != 0)
					{
						appendLog(760, errorText.value);
						return false;
					}
					textHeight = (double)measured.value / this.scale;
				}
				else
				{
					textHeight = (double)measureTextHeight(drawing, totalPages) / this.scale;
				}
				double lineHeight = textHeight * 1.4;
				if (!ensureRoom(top, lineHeight, drawing, scaled, layoutMode))
				{
					return false;
				}
				double textTop;
				if (top >= 0.0)
				{
					textTop = top + this.offsetY;
					this.cursorY = textTop;
				}
				else if (top == -1.0)
				{
					textTop = this.cursorY;
				}
				else
				{
					this.cursorY += this.lastHeight;
					textTop = this.cursorY;
				}
				int alignment = argList[0].equalsIgnoreCase("R") ? 34 : argList[0].equalsIgnoreCase("C") ? 33 : 32;
				box.setBounds(this.originX + CUtil.StringToDouble(argList[1]) * this.scale, this.scale * textTop + this.originY, this.originX + (CUtil.StringToDouble(argList[1]) + CUtil.StringToDouble(argList[3])) * this.scale, this.originY + (textTop + textHeight) * this.scale);
				if (!scaled && !this.dryRun)
				{
					if (toWriter)
					{
						if (this.writer.drawText(totalPages, box, alignment, errorText) != 0)
						{
							appendLog(761, errorText.value);
							return false;
						}
					}
					else
					{
						String fitted = CUtil.leftSubstring(totalPages, drawing.paint.breakText(totalPages, true, box.getWidth(), null));
						if ((alignment & 2) != 0)
						{
							drawing.paint.setTextAlign(Paint.Align.RIGHT);
							drawing.canvas.drawText(fitted, box.getRight(), (float)((double)box.getY() + textHeight * this.scale), drawing.paint);
						}
						else if ((alignment & 1) != 0)
						{
							drawing.paint.setTextAlign(Paint.Align.CENTER);
							drawing.canvas.drawText(fitted, box.getX() + box.getWidth() / 2, (float)((double)box.getY() + textHeight * this.scale), drawing.paint);
						}
						else
						{
							drawing.paint.setTextAlign(Paint.Align.LEFT);
							drawing.canvas.drawText(fitted, box.getX(), (float)((double)box.getY() + textHeight * this.scale), drawing.paint);
						}
					}
				}
				this.lastHeight = lineHeight;
				return true;
			}
			if (tagName.value.equalsIgnoreCase("TP"))
			{
				if (argCount.value != 0)
				{
					appendLog(596, CDadosCarregados.buildPrinterMessage(5, "TP", -1, ""));
					return false;
				}
				// Accepts only an empty argument list and draws nothing.
				return true;
			}
		}
		if (tagName.value.equalsIgnoreCase("PH"))
		{
			this.inHeader = true;
			this.headerBuffer = new StringBuilder();
			return true;
		}
		if (tagName.value.equalsIgnoreCase("/PH"))
		{
			this.inHeader = false;
			this.currentText = this.headerBuffer.toString();
			this.headerBuffer = null;
			if (this.currentText.equals(""))
			{
				return true;
			}
			// drop the closing tag that was captured along with the header
			while (!this.currentText.endsWith("<"))
			{
				this.currentText = CUtil.leftSubstring(this.currentText, this.currentText.length() - 1);
			}
			this.currentText = CUtil.leftSubstring(this.currentText, this.currentText.length() - 1);
			return true;
		}
		if (tagName.value.equalsIgnoreCase("PF"))
		{
			// Starting a footer zeroes offsetY, so footer tops are measured from the page origin;
			// it also makes a later EP skip the trailer check.
			this.footerStarted = true;
			this.offsetY = 0.0;
			return true;
		}
		if (tagName.value.equalsIgnoreCase("/PF"))
		{
			return true;
		}
		if (tagName.value.equalsIgnoreCase("PD"))
		{
			if (argCount.value != 1)
			{
				appendLog(724, CDadosCarregados.buildPrinterMessage(5, "PD", -1, ""));
				return false;
			}
			// Block numbers in the template start at 1 and slots at 0, so "PD 1" uses slot 0.
			int slot = ensureBlockSlot(CUtil.StringToInt(argList[0]) - 1);
			// Only the outermost open block creates the buffer. Nested blocks share it, so at
			// close the whole text lands in the outermost slot, and inner slots keep the empty
			// value set here.
			if (!anyDetailBlockOpen())
			{
				this.detailBuffer = new StringBuilder();
			}
			this.placeholderActive[slot] = true;
			this.placeholderValues[slot] = "";
			// detailIndexes is a stack of open slots; /PD pops the newest, so blocks must close in
			// reverse order of opening.
			CUtil.appendField(this.detailIndexes, CUtil.intToString(slot));
			return true;
		}
		if (tagName.value.equalsIgnoreCase("/PD"))
		{
			// With nothing left on the stack, the "0" default makes the close act on slot 0.
			StringHolder lastIdx = new StringHolder("0");
			CUtil.popLastField(this.detailIndexes, lastIdx);
			int slot = CUtil.StringToInt(lastIdx.value);
			this.placeholderActive[slot] = false;
			if (!anyDetailBlockOpen())
			{
				if (this.detailBuffer == null)
				{
					this.placeholderValues[slot] = "";
				}
				else
				{
					this.placeholderValues[slot] = this.detailBuffer.toString();
				}
				this.detailBuffer = null;
			}
			if (this.placeholderValues[slot].equals(""))
			{
				return true;
			}
			// Trims back to the last '<' and then drops it, which removes the closing tag captured
			// with the block, e.g. "abc</PD>" becomes "abc".
			while (!this.placeholderValues[slot].endsWith("<"))
			{
				this.placeholderValues[slot] = CUtil.leftSubstring(this.placeholderValues[slot], this.placeholderValues[slot].length() - 1);
			}
			this.placeholderValues[slot] = CUtil.leftSubstring(this.placeholderValues[slot], this.placeholderValues[slot].length() - 1);
			return true;
		}
		if (tagName.value.equalsIgnoreCase("LP"))
		{
			if (argCount.value != 2)
			{
				appendLog(597, CDadosCarregados.buildPrinterMessage(5, "LP", -1, ""));
				return false;
			}
			// The height given here is kept per slot in blockHeights, beside the captured text.
			int slot = ensureBlockSlot(CUtil.StringToInt(argList[0]) - 1);
			this.blockHeights[slot] = CUtil.StringToDouble(argList[1]);
			if (!anyListBlockOpen())
			{
				this.listBuffer = new StringBuilder();
			}
			this.listActive[slot] = true;
			this.listValues[slot] = "";
			CUtil.appendField(this.listIndexes, CUtil.intToString(slot));
			return true;
		}
		if (tagName.value.equalsIgnoreCase("/LP"))
		{
			StringHolder lastIdx = new StringHolder("0");
			CUtil.popLastField(this.listIndexes, lastIdx);
			int slot = CUtil.StringToInt(lastIdx.value);
			this.listActive[slot] = false;
			if (!anyListBlockOpen())
			{
				if (this.listBuffer == null)
				{
					this.listValues[slot] = "";
				}
				else
				{
					this.listValues[slot] = this.listBuffer.toString();
				}
				this.listBuffer = null;
			}
			if (this.listValues[slot].equals(""))
			{
				return true;
			}
			// Unlike the /PH and /PD trims, this loop also stops at an empty string, so a value
			// without '<' ends empty instead of looping.
			while (!this.listValues[slot].endsWith("<") && !this.listValues[slot].equals(""))
			{
				this.listValues[slot] = CUtil.leftSubstring(this.listValues[slot], this.listValues[slot].length() - 1);
			}
			this.listValues[slot] = CUtil.leftSubstring(this.listValues[slot], this.listValues[slot].length() - 1);
			// The overflow block is flowed only after the outermost list block closes, once its
			// captured text is complete.
			if (!anyListBlockOpen())
			{
				return flowOverflowBlock(slot, drawing, scaled, layoutMode);
			}
			return true;
		}
		return true;
	}
}
