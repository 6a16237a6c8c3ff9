package com.milerel.kclientlibv40;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.os.Build;

public class PdfFormRenderer
{
	CMyFormDlg formDialog = null;
	ServerConnection writer = null;
	boolean dryRun;
	PdfDocument pdfDocument = null;
	PdfDocument.PageInfo pageInfo;
	PdfDocument.Page page;
	double pageHeight;
	double pageWidth;
	double marginLeft;
	double marginTop;
	double bottomMargin;
	double boxWidth;
	double cursorY;
	double lastHeight;
	boolean bold;
	boolean italic;
	boolean underline;
	boolean italic2;
	int textColor;
	String fontName;
	double fontSize;
	int pageNumber;
	
	int layoutPass;
	int[] rowStates;
	double offsetY;
	int[] blockFlags;
	RenderState[] blocks;
	double[] blockHeights;
	
	double reserveHeight;
	boolean cutPaper;
	boolean autoFeed;
	String bmpPath;
	String jobName;
	String label2;
	String text;
	String adText;
	int lineCount;
	double scale;
	int lastRow;
	int copies;
	boolean printing;
	double defaultPageHeight;

	/**
	 * Lays out one row's commands. rowStates[rowIndex] stays 0 while the row runs and becomes -1
	 * once it is finished.
	 */
	boolean flowBlock(int rowIndex, DrawingSurface ds, boolean writerOnly, boolean isPrinting)
	{
		StringHolder dw = new StringHolder("");
		String[] cmdcode = new String[60];
		IntHolder pc = new IntHolder(0);
		
		rowStates[rowIndex] = 0;
		boolean morecmd = applyCommand(dw, cmdcode, pc, ds, writerOnly, isPrinting, false);

		while (morecmd)
		{
			if (autoFeed)
			{
				morecmd = applyCommand(dw, cmdcode, pc, ds, writerOnly, isPrinting, false);
			}
			else
			{
				morecmd = applyCommand(dw, cmdcode, pc, ds, writerOnly, isPrinting, false);
			}
		}

		rowStates[rowIndex] = -1;
		return true;
	}	

	/**
	 * Re-runs the page header after a page break, then every block whose blockFlags entry is not
	 * negative. lastRow is 0 during the header pass and -1 afterwards.
	 */
	boolean layoutAll(DrawingSurface ds, boolean writerOnly, boolean isPrinting)
	{
		StringHolder dw = new StringHolder("");
		String[] cmdcode = new String[60];
		IntHolder pc = new IntHolder(0);
		
		lastRow = 0;
		boolean morecmd = applyCommand(dw, cmdcode, pc, ds, writerOnly, isPrinting, false);

		while (morecmd)
		{
			if (autoFeed)
			{
				morecmd = applyCommand(dw, cmdcode, pc, ds, writerOnly, isPrinting, false);
			}
			else
			{
				morecmd = applyCommand(dw, cmdcode, pc, ds, writerOnly, isPrinting, false);
			}
		}

		lastRow = -1;
		for (int i = 0; i < lineCount; i++)
		{
			// Negative flags mark blocks that are already complete, so they are not repeated on
			// the new page.
			if (blockFlags[i] < 0) continue;

			if (!flowBlock(i, ds, writerOnly, isPrinting))
			{
				return false;
			}
		}

		return true;
	}	

	/**
	 * Lays out the trailer into the space reserved at the page bottom. With reserveHeight 0 there
	 * is no trailer.
	 */
	boolean layoutTrailer(DrawingSurface ds, boolean writerOnly, boolean isPrinting)
	{
		if (reserveHeight == 0) return true;

		StringHolder dw = new StringHolder("");
		String[] cmdcode = new String[60];
		IntHolder pc = new IntHolder(0);
		
		// With layoutPass at 0, ensureRoom measures against the full page and does not call back
		// into this method. That stops the trailer from recursing while it is drawn.
		layoutPass = 0;
		offsetY = 0;
		boolean morecmd = applyCommand(dw, cmdcode, pc, ds, writerOnly, isPrinting, false);

		while (morecmd)
		{
			if (autoFeed)
			{
				morecmd = applyCommand(dw, cmdcode, pc, ds, writerOnly, isPrinting, false);
			}
			else
			{
				morecmd = applyCommand(dw, cmdcode, pc, ds, writerOnly, isPrinting, false);
			}
		}

		layoutPass = -1;
		return true;
	}	

	/**
	 * Repeats the block until blocks[idx].enabled becomes true. Each pass checks room for one
	 * block height, then moves offsetY down by that height.
	 */
	boolean flowOverflowBlock(int idx, DrawingSurface ds, boolean writerOnly, boolean isPrinting)
	{
		StringHolder dw = new StringHolder("");
		String[] cmdcode = new String[60];
		IntHolder pc = new IntHolder(0);
		
		blockFlags[idx] = 0;
		while (!blocks[idx].enabled)
		{
			if (blockHeights[idx] > 0)
			{
				// The -2 sentinel makes ensureRoom test cursorY plus this height plus lastHeight.
				ensureRoom(-2, blockHeights[idx], ds, writerOnly, isPrinting);
			}

			boolean morecmd = applyCommand(dw, cmdcode, pc, ds, writerOnly, isPrinting, false);
	
			while (morecmd)
			{
				if (autoFeed)
				{
					morecmd = applyCommand(dw, cmdcode, pc, ds, writerOnly, isPrinting, false);
				}
				else
				{
					morecmd = applyCommand(dw, cmdcode, pc, ds, writerOnly, isPrinting, false);
				}
			}
	
			offsetY += blockHeights[idx];
			blockFlags[idx] = 0;
			CUtil.moveNext(blocks[idx]);
		}

		// The loop adds one block height more than the last drawn copy occupies, so that height is
		// taken back here.
		offsetY -= blockHeights[idx];
		blockFlags[idx] = -1;
		return true;
	}	

	/**
	 * Ends the current page. The PDF path finishes the page directly; otherwise the canvas bitmap
	 * is saved as a numbered image. With startNew set, a blank page follows.
	 */
	boolean flushPage(DrawingSurface ds, boolean writerOnly, boolean isPrinting, boolean startNew)
	{
		if (!(writerOnly || dryRun))
		{
			if (pdfDocument != null)
			{
				// PDF output: finish the current page and optionally start the next one
				if (Build.VERSION.SDK_INT >= 19)
				{
					pdfDocument.finishPage(page);
					if (startNew)
					{
						page = pdfDocument.startPage(pageInfo);
						ds.canvas = page.getCanvas();
						ds.canvas.translate((float)(marginLeft * scale), (float)(boxWidth * scale));
					}
				}
				return true;
			}

			int doctype = CDadosCarregados.stateConnecting;
			if (CDadosCarregados.pendingCodeA == -11) doctype = CDadosCarregados.stateConnecting;
			else if (CDadosCarregados.pendingCodeA == -12) doctype = CDadosCarregados.stateSending;
			else if (CDadosCarregados.pendingCodeA == -13) doctype = CDadosCarregados.stateReceiving;
			else if (CDadosCarregados.pendingCodeA == -14) doctype = CDadosCarregados.stateProcessing;
			else if (CDadosCarregados.pendingCodeA == -6) doctype = CDadosCarregados.stateConnecting;
			else if (CDadosCarregados.pendingCodeA == -7) doctype = CDadosCarregados.stateDone;
			else if (CDadosCarregados.pendingCodeA == -3 || CDadosCarregados.pendingCodeA == -15) doctype = CDadosCarregados.stateProcessing;
			else if (CDadosCarregados.pendingCodeA == -4 || CDadosCarregados.pendingCodeA == -17) doctype = CDadosCarregados.stateConnecting;
			else if (CDadosCarregados.pendingCodeA == -5 || CDadosCarregados.pendingCodeA == -17) doctype = CDadosCarregados.stateProcessing;
			else if (CDadosCarregados.pendingCodeA == -1) doctype = CDadosCarregados.stateConnecting;
			else if (CDadosCarregados.pendingCodeA == -20) doctype = CDadosCarregados.stateProcessing;
			else if (CDadosCarregados.pendingCodeA == -22) doctype = CDadosCarregados.stateConnecting;
			else if (CDadosCarregados.pendingCodeA == -23) doctype = CDadosCarregados.stateProcessing;
			else if (CDadosCarregados.pendingCodeA == -24) doctype = CDadosCarregados.stateConnecting;
			else if (CDadosCarregados.pendingCodeA == -25) doctype = CDadosCarregados.stateConnecting;
			else if (CDadosCarregados.pendingCodeA == -26) doctype = CDadosCarregados.stateConnecting;
			else if (CDadosCarregados.pendingCodeA == -27) doctype = CDadosCarregados.stateConnecting;
			else if (CDadosCarregados.pendingCodeA == -29) doctype = CDadosCarregados.stateConnecting;
			else if (CDadosCarregados.pendingCodeA == -31) doctype = CDadosCarregados.stateConnecting;
			else doctype = CDadosCarregados.stateConnecting;

			// A preview is made when printing was asked for this call or when the renderer is not
			// in printing mode.
			boolean previewDocument = ((isPrinting) || (!printing));
			if (doctype == CDadosCarregados.stateSending || doctype == CDadosCarregados.stateReceiving || doctype == CDadosCarregados.stateProcessing || doctype == CDadosCarregados.stateDone)
			{
			}

			// Image file name gets the zero-padded page counter before the extension
			String thisImgPath = bmpPath;
			// The counter goes before the extension. For example, out.png with copies 2 becomes
			// out_002.png.
			int extpos = thisImgPath.lastIndexOf('.');
			if (extpos < 0)
			{			
				thisImgPath = CUtil.toForwardSlashes(thisImgPath + "_" + CUtil.padNumber(copies, 3));
			}
			else
			{
				thisImgPath = CUtil.toForwardSlashes(CUtil.leftSubstring(thisImgPath, extpos) + "_" + CUtil.padNumber(copies, 3) + CUtil.substringFrom(thisImgPath, extpos));
			}

			if (CDadosCarregados.pendingCodeA == -6)
			{
				// With this code the output width is capped at 72 * scale.
				if (pageWidth > 72 * scale) pageWidth = 72 * scale;
			}

			String imgError = "";
			Bitmap outBmp;
			Bitmap imgBmp = null;
			double imgHeight = pageHeight > 0 ? pageHeight : defaultPageHeight;
			// The printable height in pixels. For example, height 100, marginTop 5, bottomMargin 5
			// and scale 2 give 180.
			int baseY = (int)((imgHeight - marginTop - bottomMargin) * scale);
			int docType = CDadosCarregados.pendingCodeA;

			try
			{
				outBmp = ds.bitmap;
				// When any margin is set, the drawn bitmap is copied onto a larger white bitmap at
				// the left and top margin offset.
				if (marginLeft > 0 || marginTop > 0 || boxWidth > 0 || bottomMargin > 0)
				{
					imgBmp = Bitmap.createBitmap((int)(pageWidth * scale), (int)(baseY + marginTop * scale + bottomMargin * scale), Bitmap.Config.ARGB_8888);
					imgBmp.eraseColor(Color.WHITE);
					int[] imgpix = new int[ds.bitmap.getWidth() * ds.bitmap.getHeight()];
					ds.bitmap.getPixels(imgpix, 0, ds.bitmap.getWidth(), 0, 0, ds.bitmap.getWidth(), ds.bitmap.getHeight());
					imgBmp.setPixels(imgpix, 0, ds.bitmap.getWidth(), (int)(marginLeft * scale), (int)(marginTop * scale), ds.bitmap.getWidth(), ds.bitmap.getHeight());
					imgpix = null;
					outBmp = imgBmp;
				}

				// Rotate to Landscape
				if (CDadosCarregados.pendingCodeA == -23 && pageWidth > 0 && pageHeight > 0)
				{
					if (pageWidth > pageHeight)
					{
						try
						{
							Bitmap tBmp;
							Matrix m = new Matrix();
							m.postRotate(90);
							tBmp = Bitmap.createBitmap(outBmp, 0, 0, outBmp.getWidth(), outBmp.getHeight(), m, true);
							outBmp = tBmp;
							tBmp = null;
						}
						catch (Exception ex)
						{
							imgError = ex.getMessage();
						}
						catch (OutOfMemoryError ex)
						{
							imgError = ex.getMessage();
						}
						if (!imgError.equals(""))
						{
							appendLog(862, "Error rotating image to landscape!\r\n" + imgError);
							return false;
						}
					}
				}

				if (CDadosCarregados.pendingCodeA == -29 || CDadosCarregados.pendingCodeA == -31)
				{
					CUtil.saveBitmapByFormat(outBmp, doctype, previewDocument, thisImgPath, true);
				}
				else
				{
					CUtil.saveBitmapByFormat(outBmp, doctype, previewDocument, thisImgPath, false);
				}
			}
			catch (Exception ex)
			{
				appendLog(696, "Error creating image from memory!\r\n" + ex.getMessage());
				return false;
			}
			catch (OutOfMemoryError ex)
			{
				appendLog(846, "Error creating image from memory!\r\nOut of memory!\r\n" + ex.getMessage());
			}
			// The canvas is cleared only when another page will be drawn on it.
			if (startNew)
			{
				ds.canvas.drawColor(Color.WHITE);
			}

			// The file counter advances only on the image path.
			copies++;
		}
		return true;
	}

	/**
	 * Returns true when the line fits on the current page; otherwise it breaks the page first. The
	 * first argument is either a row offset added to offsetY, or -1 (test from cursorY) or -2
	 * (test from cursorY plus lastHeight).
	 */
	boolean ensureRoom(double offsetOfCurrentLine, double heightOfCurrentLine, DrawingSurface ds, boolean writerOnly, boolean isPrinting)
	{
		boolean bold;
		boolean italic;
		boolean underline;
		boolean italic2;
		int textColor;
		String fontName;
		double fontSize;

		// A page height of zero or less means the output is never paginated.
		if (pageHeight <= 0) return true;

		double bottomEdge = pageHeight - marginTop - bottomMargin;
		// Outside the trailer pass, content must stop above the trailer's reserved area.
		if (!cutPaper && reserveHeight != 0 && layoutPass < 0)
		{
			bottomEdge = reserveHeight;
		}
		// Small tolerance so a line ending exactly at the edge still fits despite rounding.
		bottomEdge += 0.1;

		if (offsetOfCurrentLine == -1)
		{
			if (bottomEdge >= cursorY + heightOfCurrentLine) return true;
		}
		else if (offsetOfCurrentLine == -2)
		{
			if (bottomEdge >= cursorY + heightOfCurrentLine + lastHeight) return true;
		}
		else
		{
			if (bottomEdge >= offsetOfCurrentLine + offsetY + heightOfCurrentLine) return true;
		}

		// The style is saved because laying out the header on the new page can change it. It is
		// restored afterwards.
		bold = this.bold;
		italic = this.italic;
		underline = this.underline;
		italic2 = this.italic2;
		fontName = this.fontName;
		fontSize = this.fontSize;
		textColor = this.textColor;
		
		if (!cutPaper && layoutPass < 0)
		{
			if (!layoutTrailer(ds, writerOnly, isPrinting)) return false; // Finish the trailer before breaking the page
		}

		StringHolder dwh = new StringHolder("");
		boolean isKServer = (writer != null);
		// A dry run skips all output but still resets the cursors and lays out the header, so the
		// page count stays the same.
		if (dryRun) isKServer = false;
		
		if (!dryRun)
		{
			if (isKServer)
			{
				if (writer.beginSession(dwh) != 0)
				{
					appendLog(728, dwh.value);
					return false;
				}
			}
			else
			{
				if (!flushPage(ds, writerOnly, isPrinting, true)) return false;
			}
		}

		offsetY = 0;
		cursorY = 0;
		pageNumber++;
	
		if (!layoutAll(ds, writerOnly, isPrinting)) return false;
		
		// Restore the text style that was active before the page break
		if (this.bold != bold || this.italic != italic || this.underline != underline || this.italic2 != italic2 || !this.fontName.equals(fontName) || this.fontSize != fontSize)
		{
			this.bold = bold;
			this.italic = italic;
			this.underline = underline;
			this.italic2 = italic2;
			this.fontName = fontName;
			this.fontSize = fontSize;

			if (isKServer)
			{
				if (writer.setFontStyle(this.fontSize, this.bold, this.italic, this.underline, this.fontName, dwh) != 0)
				{
					appendLog(788, dwh.value);
					return false;
				}
			}
			else
			{
				ds.paint.setFakeBoldText(this.bold);
				ds.paint.setUnderlineText(this.underline);
				ds.paint.setStrikeThruText(this.italic2);
				Typeface tf = CUtil.createTypeface(this.fontName, Typeface.NORMAL);
				ds.paint.setTypeface(tf);
			}
		}

		if (this.textColor != textColor)
		{
			this.textColor = textColor;
			if (isKServer)
			{
				// Colour is sent as three 3-digit channels. For example, red 255, green 0, blue 10
				// gives 255000010.
				if (writer.setColor(CUtil.padNumber(Color.red(this.textColor), 3) + CUtil.padNumber(Color.green(this.textColor), 3) + CUtil.padNumber(Color.blue(this.textColor), 3), dwh) != 0)
				{
					appendLog(789, dwh.value);
					return false;
				}
			}
			else
			{
				ds.paint.setColor(this.textColor);
			}
		}

		return true;
	}

	/**
	 * The result is in layout units because the pixel width is divided by scale. If remote
	 * measuring fails, the width is 0.
	 */
	double measureWidth(boolean writerOnly, DrawingSurface ds, String text1)
	{
		if (writerOnly)
		{
			IntHolder measure_IntHolder = new IntHolder(0);
			StringHolder measure_StringHolder = new StringHolder("");
			if (writer.measureRemote(text1, 1056, measure_IntHolder, measure_StringHolder) != 0) return 0;
			return measure_IntHolder.value / scale;
		}
		else
		{
			return ds.paint.measureText(text1) / scale;
		}
	}

	/**
	 * Removes and returns the next line from text. A line up to a carriage return is used only if
	 * it fits. Otherwise words are added while they fit. A single word wider than maxWidth is
	 * returned whole.
	 */
	String takeNextLine(boolean writerOnly, DrawingSurface ds, StringHolder text, double maxWidth)
	{
		if (text.value.equals("")) return "";

		int crpos = text.value.indexOf((char)13);
		if (crpos >= 0)
		{
			double width = measureWidth(writerOnly, ds, CUtil.leftSubstring(text.value, crpos));
			if (width <= maxWidth)
			{
				String retval = CUtil.leftSubstring(text.value, crpos);
				text.value = CUtil.substringFrom(text.value, crpos + 1);
				return retval;
			}
		}

		int spacePos = text.value.indexOf((char)32);
		if (spacePos < 0)
		{
			String retval = text.value;
			text.value = "";
			return retval;
		}

		String retval = CUtil.leftSubstring(text.value, spacePos);
		text.value = CUtil.substringFrom(text.value, spacePos + 1);

		double width = measureWidth(writerOnly, ds, retval);
		if (width > maxWidth) return retval;

		while (true)
		{
			int spacePos2 = text.value.indexOf((char)32);
			if (spacePos2 < 0)
			{
				width = measureWidth(writerOnly, ds, retval + " " + text.value);
			}
			else
			{
				width = measureWidth(writerOnly, ds, retval + " " + CUtil.leftSubstring(text.value, spacePos2));
			}
			if (width > maxWidth) break;

			if (spacePos2 < 0)
			{
				retval = retval + " " + text.value;
				text.value = "";
				break;
			}
			else
			{
				retval += " " + CUtil.leftSubstring(text.value, spacePos2);
				text.value = CUtil.substringFrom(text.value, spacePos2 + 1);
			}
		}

		return retval;
	}

	/**
	 * The height comes from a fixed sample string, not from text, so every line with the same
	 * paint gets the same height.
	 */
	double measureTextHeight(DrawingSurface ds, String text)
	{
		Rect bounds = new Rect();
		ds.paint.getTextBounds("XI1|", 0, 4, bounds);
		return bounds.height();
	}

}
