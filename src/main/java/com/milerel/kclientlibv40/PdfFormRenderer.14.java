package com.milerel.kclientlibv40;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;

import java.io.File;
import java.io.FileInputStream;

/**
 * Executes one parsed form command against the PDF page. Vertical positions are kept in layout
 * units. They are multiplied by scale and flipped against pageHeight only when drawing. cursorY,
 * offsetY and lastHeight carry the layout from one command to the next.
 */
public class PdfFormRenderer {
	PdfDocument.PageInfo pageInfo;
	PdfDocument.Page page;
	CMyFormDlg formDialog = null;
	PdfDocument pdfDocument = null;
	String pendingText = "";
	String workDir;
	String baseDir;
	String[] lines;
	String[] fieldLabels;
	HPDFDOC doc;
	String jobName;
	String dateFormat;
	String timeFormat;
	int tempFileIndex;
	StringBuilder headerBuffer;
	StringBuilder detailBuf;
	StringBuilder listBuffer;
	boolean capturing;
	boolean inHeader;
	boolean suppressed;
	String headerText;
	int pageNumber;
	double cursorY;
	double offsetY;
	boolean autoFeed;
	boolean inFooter;
	int copyNumber;
	String label;
	String accumulated;
	String fontName;
	double fontSize;
	double pageHeight;
	double marginLeft;
	double marginTop;
	double lastHeight;
	boolean underline;
	boolean bold;
	boolean italic;
	boolean extraStyle;
	int textColor;
	double scale;
	int pageTotal;
	boolean pendingOffsetReset;
	String[] placeholderValues;
	String[] listValues;
	double[] blockHeights;
	boolean[] listActive;
	boolean[] placeholderActive;
	StringHolder detailIndexes;
	StringHolder listIndexes;
	String caption;

	/**
	 * Returns false on a wrong parameter count or a failed page, and true otherwise. "/IF" and
	 * "EL" always go to runConditional, even when autoFeed is off. Drawing commands run only while
	 * suppressed is false and hasAnyValueA() is false. Otherwise they fall through to the block
	 * tags below and are accepted without output.
	 */
	boolean dispatchCommand(StringHolder tag, String[] params, IntHolder paramCount) {
		StringHolder outText = new StringHolder("");
		if(parseTag(tag, params, paramCount, outText) == false) return false;

		if(tag.value.equalsIgnoreCase("/IF") || tag.value.equalsIgnoreCase("EL")) {
			return runConditional(tag, params, paramCount);
		}

		// With autoFeed off, every other command, including the block tags, is accepted and
		// ignored.
		if(autoFeed == false) return true;

		if(suppressed == false && hasAnyValueA() == false) {
			if(tag.value.equalsIgnoreCase("IF") || tag.value.equalsIgnoreCase("IA") || tag.value.equalsIgnoreCase("IO")) {
				return runConditional(tag, params, paramCount);
			}
			if(tag.value.equalsIgnoreCase("SQ") || tag.value.equalsIgnoreCase("DM") || tag.value.equalsIgnoreCase("HM")
					|| tag.value.equalsIgnoreCase("DS") || tag.value.equalsIgnoreCase("TS")
					|| tag.value.equalsIgnoreCase("NL") || tag.value.equalsIgnoreCase("MM")
					|| tag.value.equalsIgnoreCase("SP") || tag.value.equalsIgnoreCase("CR")
					|| tag.value.equalsIgnoreCase("PI")) {
				return runCommand(tag, params, paramCount, outText);
			}
			else if(tag.value.equalsIgnoreCase("EP")) {
				if(paramCount.value != 0) {
					appendLog(1004, CDadosCarregados.formatMessage(5, "EP", -1, ""));
					return false;
				}
				// Keep the text attributes so that whatever layoutAll leaves behind does not carry
				// into the content after the page break.
				boolean origBold = bold;
				boolean origItalic = italic;
				boolean origUnder = underline;
				boolean origExtraStyle = extraStyle;
				String origFontName = fontName;
				double origFontSize = fontSize;
				int origFontColor = textColor;
				if(createPage()==false) { appendLog(669, "ERROR: cannot create pdf page!"); return false;}
				// Positions on the new page start again at the top margin.
				offsetY = 0;
				cursorY = 0;
				pageNumber ++;
				if(layoutAll() == false) return false;

				// restore the text attributes that were active before the new page
				if(bold != origBold) { bold = origBold; applyFont(); }
				if(italic != origItalic) { italic = origItalic; applyFont(); }
				if(underline != origUnder) { underline = origUnder; }
				if(extraStyle != origExtraStyle) { extraStyle = origExtraStyle; }
				if(fontName.equals(origFontName) == false || fontSize != origFontSize) { fontName = origFontName; fontSize = origFontSize; applyFont(); }
				if(textColor != origFontColor) { textColor = origFontColor; doc.SetForeColor(Color.red(textColor), Color.green(textColor), Color.blue(textColor)); }
				return true;
			}
			else if(tag.value.equalsIgnoreCase("BD")) {
				if(paramCount.value != 1) {
					appendLog(324, CDadosCarregados.formatMessage(5, "BD", -1, ""));
					return false;
				}
				bold = CUtil.StringToInt(params[0]) != 0; applyFont();
				return true;
			}
			else if(tag.value.equalsIgnoreCase("IT")) {
				if(paramCount.value != 1) {
					appendLog(325, CDadosCarregados.formatMessage(5, "IT", -1, ""));
					return false;
				}
				italic = CUtil.StringToInt(params[0]) != 0; applyFont();
				return true;
			}
			else if(tag.value.equalsIgnoreCase("FN")) {
				if(paramCount.value != 1) {
					appendLog(328, CDadosCarregados.formatMessage(5, "FN", -1, ""));
					return false;
				}
				fontName = params[0];
				applyFont();
				return true;
			}
			else if(tag.value.equalsIgnoreCase("FS")) {
				if(paramCount.value != 1) {
					appendLog(329, CDadosCarregados.formatMessage(5, "FS", -1, ""));
					return false;
				}
				fontSize = CUtil.StringToDouble(params[0]);
				applyFont();
				return true;
			}
			else if(tag.value.equalsIgnoreCase("FC")) {
				if(paramCount.value != 1) {
					appendLog(330, CDadosCarregados.formatMessage(5, "FC", -1, ""));
					return false;
				}
				// color given as RRRGGGBBB
				textColor = Color.rgb(CUtil.StringToInt(CUtil.leftSubstring(params[0], 3)), CUtil.StringToInt(CUtil.midSubstring(params[0], 3, 3)), CUtil.StringToInt(CUtil.midSubstring(params[0], 6, 3)));
				doc.SetForeColor(Color.red(textColor), Color.green(textColor), Color.blue(textColor));
				return true;
			}
			else if(tag.value.equalsIgnoreCase("IM")) {
				if(paramCount.value != 5) {
					appendLog(331, CDadosCarregados.formatMessage(5, "IM", -1, ""));
					return false;
				}
				double y = CUtil.StringToDouble(params[1]);
				// The first item after pendingOffsetReset is pulled back to the old offsetY,
				// whatever its own y is. Later items keep their spacing from it. For example, with
				// offsetY 50 and y 20, offsetY becomes 30 and the item lands at 50. A following y
				// of 25 lands at 55.
				if(pendingOffsetReset) { offsetY -= y; pendingOffsetReset = false; }
				DoubleHolder widthToUse = new DoubleHolder(CUtil.StringToDouble(params[2]));
				DoubleHolder heightToUse = new DoubleHolder(CUtil.StringToDouble(params[3]));
				String type = params[4];
				String filenameIM = CUtil.toForwardSlashes(outText.value);
				// Relative image paths are resolved against baseDir.
				if(filenameIM.startsWith("/") == false) filenameIM = baseDir + "/" + filenameIM;
				// Types 2 and 3 make the image optional. An empty name or a missing file skips it
				// and leaves lastHeight unchanged. For other types an unreadable file still sets
				// lastHeight from the requested height.
				if(type.equals("2") || type.equals("3")) {
					if(outText.value.length() == 0) return true;
					if(CUtil.fileExists(filenameIM) == false) return true;
				}

				Bitmap img = null;
				try {
					img = BitmapFactory.decodeStream(new FileInputStream(filenameIM));
				}
				catch(Exception | Error e) {}

				if(img != null) {
					// The decoded image is re-saved to one fixed temp file, which DrawImage then
					// reads. Every IM overwrites it.
					String tmpFn = baseDir + "/K_PRINT_TEMP.JPG";
					try {
						CUtil.saveBitmapByFormat(img, 2, false, tmpFn, false);
					}
					catch(Exception e) {}

					// Fitting types with no requested size fall back to type 0, so the bitmap's
					// own pixel size is used.
					if((type.equals("1") || type.equals("3")) && widthToUse.value == 0 && heightToUse.value == 0) {
						type = "0";
					}
					widthToUse.value *= scale; heightToUse.value *= scale;
					if(type.equals("1") || type.equals("3")) {
						computeScaleFactors(img.getWidth(), img.getHeight(), widthToUse.value, heightToUse.value, widthToUse, heightToUse);
					}
					// A zero size here is taken from the bitmap in output units and is not
					// multiplied by scale.
					if(widthToUse.value == 0) widthToUse.value = img.getWidth();
					if(heightToUse.value == 0) heightToUse.value = img.getHeight();

					// The height goes back to layout units for the page-space check. A false
					// result aborts the command.
					if(ensureSpace(y, heightToUse.value/scale, false)==false) return false;

					// y >= 0 is relative to offsetY, -1 reuses the current line, and -2 moves
					// below the last item.
					if(y >= 0) { y += offsetY; cursorY = y; }
					else if(y == -1) { y = cursorY; }
					else if(y == -2) { cursorY += lastHeight; y = cursorY; }

					try {
						// The image height is subtracted after the flip so that y names the
						// image's top edge.
						doc.DrawImage(tmpFn, (CUtil.StringToDouble(params[0]) + marginLeft)*scale, (pageHeight - (y + marginTop))*scale - heightToUse.value, widthToUse.value, heightToUse.value);
					}
					catch(Exception e) {}
				}

				lastHeight = heightToUse.value/scale;
				return true;
			}
			else if(tag.value.equalsIgnoreCase("IB")) { // draw bar code
				if(paramCount.value != 14) {
					appendLog(693, CDadosCarregados.formatMessage(5, "IB", -1, ""));
					return false;
				}
				// An empty bar code value draws nothing and still succeeds.
				String barcodeToUse = applyCharMap(formatValueRef(params[0], params[1], "N", "-1"));
				if(barcodeToUse.equals("")) return true;
				new File(CUtil.toPathWithSeparator(workDir, false) + "KPrinter_Temp").mkdirs();
				// Each bar code gets its own numbered file, so images within one job do not
				// overwrite each other.
				String filenameIB = CUtil.toForwardSlashes(CUtil.toPathWithSeparator(workDir, false) + "KPrinter_Temp\\KPrinter_TempFile_" + CUtil.intToString(tempFileIndex) + ".jpg");
				tempFileIndex ++;
				int lastBarcodeType = CUtil.StringToInt(params[2]);
				double horizontalBar = CUtil.StringToDouble(params[3]);
				double verticalBar = CUtil.StringToDouble(params[4]);
				double width = CUtil.StringToDouble(params[5]);
				double height = CUtil.StringToDouble(params[6]);
				boolean showText = (params[7].equals("1") || params[7].equalsIgnoreCase("Y"));
				int code128Factor = CUtil.StringToInt(params[8]);
				double wideRatio = CUtil.StringToDouble(params[9]);
				int degrees = CUtil.StringToInt(params[10]);
				boolean checksum = (params[11].equals("1") || params[11].equalsIgnoreCase("Y"));
				int minQuietZone = CUtil.StringToInt(params[12]);
				boolean interpretFNC = (params[13].equals("1") || params[13].equalsIgnoreCase("Y"));

				if(pendingOffsetReset) { offsetY -= verticalBar; pendingOffsetReset = false; }
				ensureSpace(verticalBar, height, false);

				if(verticalBar >= 0) { verticalBar += offsetY; cursorY = verticalBar; }
				else if(verticalBar == -1) { verticalBar = cursorY; }
				else if(verticalBar == -2) { cursorY += lastHeight; verticalBar = cursorY; }

				int code128NarrowBarWidth = code128Factor;
				// Narrow bar widths of 0 or 1 become 2.
				if(code128NarrowBarWidth <= 1) code128NarrowBarWidth = 2;
				// Any rotation other than 90, 180 or 270 is treated as 0.
				if(degrees != 90 && degrees != 180 && degrees != 270) degrees = 0;
				// the bar code image is rendered at 4 pixels per unit
				double w = width*4, h = height*4;
				w *= this.scale; h *= this.scale;

				String errorMsg = renderBarcode(filenameIB, barcodeToUse, lastBarcodeType, (int)w, (int)h, showText, code128NarrowBarWidth, wideRatio, degrees, minQuietZone, checksum, 2);
				// A non-empty message from the renderer aborts the command and is logged.
				if(errorMsg.equals("") == false) { appendLog(694, CDadosCarregados.getMessage(23)+"\r\n"+errorMsg); return false; }

				Bitmap theImg = null;
				String imagePathToUse = filenameIB;
				try {
					theImg = BitmapFactory.decodeStream(new FileInputStream(imagePathToUse));
				}
				catch(Exception | Error e) {}

				if(theImg != null) {
					// Dividing pixels by 4 undoes the render density. A 240 px image is drawn 60
					// wide, that is width*scale, and lastHeight returns to the requested layout
					// height.
					doc.DrawImage(imagePathToUse, (horizontalBar + marginLeft)*this.scale, (pageHeight - ((verticalBar + marginTop) + (double)theImg.getHeight()/4/this.scale))*this.scale, (double)theImg.getWidth()/4, (double)theImg.getHeight()/4);
					lastHeight = (double)theImg.getHeight()/4/this.scale;
				}
			}
			else if(tag.value.equalsIgnoreCase("CX")) {
				if(paramCount.value != 5) {
					appendLog(333, CDadosCarregados.formatMessage(5, "CX", -1, ""));
					return false;
				}
				double yy1 = CUtil.StringToDouble(params[1]);
				double yy2 = CUtil.StringToDouble(params[3]);

				// Boxes and lines reset the offset against their upper edge.
				if(pendingOffsetReset) { offsetY -= Math.min(yy1, yy2); pendingOffsetReset = false; }
				// When yy1 is absolute, yy2 is the bottom coordinate. When yy1 is negative, yy2 is
				// a height below the new top. For example, with yy1 -1 and yy2 10 the box runs
				// from cursorY to cursorY+10.
				if(yy1 >= 0) ensureSpace(yy1, yy2-yy1, false);
				else ensureSpace(yy1, yy2, false);

				if(yy1 >= 0) { yy1 += offsetY; yy2 += offsetY; cursorY = yy1; }
				else if(yy1 == -1) { yy1 = cursorY; yy2 = yy1 + yy2; }
				else if(yy1 < -1) { cursorY += lastHeight; yy1 = cursorY; yy2 = yy1 + yy2; }

				// The width is x2 - x1, and the flipped yy2 gives the bottom edge.
				doc.DrawRectangle(CUtil.StringToInt(params[4])*scale, (CUtil.StringToInt(params[0]) + marginLeft)*scale, (pageHeight - (marginTop + yy2))*scale, (double)(CUtil.StringToInt(params[2]) - CUtil.StringToInt(params[0]))*scale, (yy2 - yy1)*scale);

				lastHeight = yy2 - yy1;
				return true;
			}
			else if(tag.value.equalsIgnoreCase("CF")) {
				if(paramCount.value != 4) {
					appendLog(335, CDadosCarregados.formatMessage(5, "CF", -1, ""));
					return false;
				}
				double yy = CUtil.StringToDouble(params[1]);

				// Subtracting the radius puts the circle's top edge at the old offset. For
				// example, with offsetY 40, yy 15 and radius 5, offsetY becomes 30 and the centre
				// lands at 45.
				if(pendingOffsetReset) { offsetY -= yy - CUtil.StringToDouble(params[2]); pendingOffsetReset = false; }
				ensureSpace(yy, CUtil.StringToDouble(params[2]), false);

				if(yy >= 0) { yy = offsetY + yy; cursorY = yy; }
				else if(yy == -1) { yy = cursorY; }
				else if(yy < -1) { cursorY += lastHeight; yy = cursorY; }

				doc.DrawCircle(CUtil.StringToInt(params[3])*scale, (CUtil.StringToInt(params[0]) + marginLeft)*scale, (pageHeight - (yy + marginTop))*scale, CUtil.StringToDouble(params[2])*scale);

				lastHeight = CUtil.StringToInt(params[2]);
				return true;
			}
			else if(tag.value.equalsIgnoreCase("LN")) {
				if(paramCount.value != 5) {
					appendLog(337, CDadosCarregados.formatMessage(5, "LN", -1, ""));
					return false;
				}
				double yy1 = CUtil.StringToDouble(params[1]);
				double yy2 = CUtil.StringToDouble(params[3]);

				if(pendingOffsetReset) { offsetY -= Math.min(yy1, yy2); pendingOffsetReset = false; }
				// The space check starts at the smaller y of an absolute line. For relative lines
				// yy2 is taken as an offset below the start.
				if(yy1 > 0) {
					if(yy1 <= yy2) ensureSpace(yy1, yy2-yy1, false);
					else ensureSpace(yy2, yy1-yy2, false);
				}
				else ensureSpace(yy1, yy2, false);

				if(yy1 >= 0) { yy1 += offsetY; yy2 += offsetY; cursorY = yy1; }
				else if(yy1 == -1) { yy1 = cursorY; yy2 = yy1 + yy2; }
				else if(yy1 < -1) { cursorY += lastHeight; yy1 = cursorY; yy2 = yy1 + yy2; }

				// a zero thickness draws the thinnest line, but keeps a small offset for positioning
				double lineWidth;
				double thick;
				if(CUtil.StringToDouble(params[4]) == 0) { thick = 0.002f; lineWidth = 0; }
				else { thick = Math.abs(CUtil.StringToDouble(params[4]))*scale; lineWidth = thick; }
				// A leading minus marks a dashed line. The absolute value is still used as the
				// thickness.
				boolean isDashed = CUtil.leftSubstring(params[4], 1).equals("-");
				double x1 = (CUtil.StringToDouble(params[0]) + marginLeft)*scale, y1 = (pageHeight - (marginTop + yy1))*scale, x2 = (CUtil.StringToDouble(params[2]) + marginLeft)*scale, y2 = (pageHeight - (marginTop + yy2))*scale;

				// A dashed vertical line moves right, and a horizontal one moves down, by
				// ceil(thick/scale) layout units. It is then pulled back by thick. For example,
				// thick 0.5 at scale 1 gives a net shift of 0.5.
				if(isDashed) {
					if(x1 == x2) { x2 = (CUtil.StringToDouble(params[0]) + Math.ceil(thick/scale) + marginLeft)*scale - thick; x1 = x2; }
					else if(y1 == y2) { y1 = (pageHeight - (yy1 + Math.ceil(thick/scale) + marginTop))*scale + thick; y2 = y1; }
				}
				// Straight lines move by half their thickness, so the stroke lies to the right of
				// or below the given coordinate instead of centred on it.
				if(x1 == x2) { x1 += thick/2; x2 = x1; }
				else if(y1 == y2) { y2 = y1 - thick/2; y1 = y2; }

				doc.DrawLine(lineWidth, x1, y1, x2, y2);

				lastHeight = yy2 - yy1;
				return true;
			}
			else if(tag.value.equalsIgnoreCase("CT")) {
				if(paramCount.value != 4) {
					appendLog(339, CDadosCarregados.formatMessage(5, "CT", -1, ""));
					return false;
				}
				// While an AP block is open, text is only appended to accumulated. Alignment and
				// position are applied once, at /AP.
				if(capturing==true) {
					accumulated += outText.value;
					return true;
				}

				// Any alignment other than R or C takes the fitTextRight branch.
				if(params[0].equalsIgnoreCase("R")) { outText.value = fitTextLeft(outText.value, CUtil.StringToInt(params[3])); }
				else if(params[0].equalsIgnoreCase("C")) { outText.value = fitTextCenter(outText.value, CUtil.StringToInt(params[3])); }
				else outText.value = fitTextRight(outText.value, CUtil.StringToInt(params[3]));

				double yy = CUtil.StringToDouble(params[2]);

				if(pendingOffsetReset) { offsetY -= yy; pendingOffsetReset = false; }
				// One text line is fontSize*1.15 in layout units, rounded to three decimals. For
				// example, fontSize 10 at scale 2 gives 5.75.
				double thisSize = CUtil.roundToDecimals(fontSize*1.15/scale, 3);
				ensureSpace(yy, thisSize, false);

				// -1 keeps the current line, other negative values move below the last item
				if(yy >= 0) { cursorY = yy + offsetY; }
				else if(yy != -1) { cursorY += lastHeight; }
				// The line height is subtracted so that cursorY marks the top of the text line.
				drawText((CUtil.StringToInt(params[1]) + marginLeft)*scale, (pageHeight - (cursorY + marginTop) - thisSize)*scale, outText.value);
				lastHeight = thisSize;
				return true;
			}
			else if(tag.value.equalsIgnoreCase("CA"))  {
				if(paramCount.value != 8) {
					appendLog(341, CDadosCarregados.formatMessage(5, "CA", -1, ""));
					return false;
				}

				String valueText = formatValueRef(params[0], params[1], params[2], params[7]);

				// Captured values are appended before fitting, so params[3] and params[6] have no
				// effect while capturing.
				if(capturing==true) {
					accumulated += valueText;
				}
				else {
					String fittedText;
					if(params[3].equalsIgnoreCase("R")) { fittedText = fitTextLeft(valueText, CUtil.StringToInt(params[6])); }
					else if(params[3].equalsIgnoreCase("C")) { fittedText = fitTextCenter(valueText, CUtil.StringToInt(params[6])); }
					else fittedText = fitTextRight(valueText, CUtil.StringToInt(params[6]));

					double yy = CUtil.StringToDouble(params[5]);

					if(pendingOffsetReset) { offsetY -= yy; pendingOffsetReset = false; }
					double thisSize = CUtil.roundToDecimals(fontSize*1.15/scale, 3);
					ensureSpace(yy, thisSize, false);

					if(yy >= 0) { cursorY = yy + offsetY; }
					else if(yy != -1) { cursorY += lastHeight; }
					drawText((CUtil.StringToInt(params[4]) + marginLeft)*scale, (pageHeight - (cursorY + marginTop) - thisSize)*scale, fittedText);
					lastHeight = thisSize;
				}
				return true;
			}
			else if(tag.value.equalsIgnoreCase("CM"))  {
				if(paramCount.value != 9) {
					appendLog(786, CDadosCarregados.formatMessage(5, "CM", -1, ""));
					return false;
				}

				String valueText = formatValueRef(params[0], params[1], params[2], params[7]);

				if(capturing==true) {
					accumulated += valueText;
				}
				else {
					double yy = CUtil.StringToDouble(params[5]);

					if(pendingOffsetReset) { offsetY -= yy; pendingOffsetReset = false; }
					double requestedHeightMM = CUtil.StringToDouble(params[8]);

					// Any height that is not >= 0, including NaN, selects line-by-line output.
					if(!(requestedHeightMM >= 0)) {
						// no box height: print the text line by line
						StringHolder remainingMM = new StringHolder(normalizeNewlines(valueText));

						String remainingLine = nextWrappedLine(remainingMM, CUtil.StringToInt(params[6]));
						boolean isFirstMultiline = true;
						// The loop runs while either the current line or the rest is non-empty.
						// Empty lines inside the text therefore still advance.
						while(remainingLine.equals("") == false || remainingMM.value.equals("") == false) {
							double lineY = CUtil.StringToInt(params[5]);
							if(isFirstMultiline == true) isFirstMultiline = false;
							else {
								// After the first line, -1 becomes -2 so each line goes below the
								// previous one. offsetY also grows by one line each time and stays
								// raised afterwards, so later absolute positions are pushed down
								// as well.
								if(lineY == -1) lineY = -2;
								offsetY += lastHeight;
							}
							if(pendingOffsetReset) { offsetY -= lineY; pendingOffsetReset = false; }
							String lineText;
							if(params[3].equalsIgnoreCase("R")) { lineText = fitTextLeft(remainingLine, CUtil.StringToInt(params[6])); }
							else if(params[3].equalsIgnoreCase("C")) { lineText = fitTextCenter(remainingLine, CUtil.StringToInt(params[6])); }
							else lineText = fitTextRight(remainingLine, CUtil.StringToInt(params[6]));

							double thisSize = CUtil.roundToDecimals(fontSize*1.15/scale, 3);
							ensureSpace(lineY, thisSize, false);

							if(lineY >= 0) { cursorY = lineY + offsetY; }
							else if(lineY != -1) { cursorY += lastHeight; }
							drawText((CUtil.StringToInt(params[4]) + marginLeft)*scale, (pageHeight - (cursorY + marginTop) - thisSize)*scale, lineText);
							lastHeight = thisSize;

							remainingLine = nextWrappedLine(remainingMM, CUtil.StringToInt(params[6]));
						}
						return true;
					}

					ensureSpace(yy, requestedHeightMM, false);

					if(yy >= 0) { cursorY = yy + offsetY; }
					else if(yy != -1) { cursorY += lastHeight; }

					// The box spans params[6] wide and requestedHeightMM down from cursorY.
					drawTextBox((CUtil.StringToInt(params[4]) + marginLeft)*scale, (pageHeight - (cursorY + marginTop))*scale, (CUtil.StringToInt(params[4]) + CUtil.StringToInt(params[6]) + marginLeft)*scale, (pageHeight - (cursorY + marginTop) - requestedHeightMM)*scale, params[3], valueText);
					lastHeight = requestedHeightMM;
				}
				return true;
			}
			else if(tag.value.equalsIgnoreCase("DN"))  {
				if(paramCount.value != 5) {
					appendLog(345, CDadosCarregados.formatMessage(5, "DN", -1, ""));
					return false;
				}
				if(copyNumber != CUtil.StringToInt(params[0])) return true; // only printed on the matching copy
				if(capturing==true) {
					accumulated += outText.value;
					return true;
				}

				if(params[1].equalsIgnoreCase("R")) { outText.value = fitTextLeft(outText.value, CUtil.StringToInt(params[4])); }
				else if(params[1].equalsIgnoreCase("C")) { outText.value = fitTextCenter(outText.value, CUtil.StringToInt(params[4])); }
				else outText.value = fitTextRight(outText.value, CUtil.StringToInt(params[4]));

				double yy = CUtil.StringToDouble(params[3]);

				if(pendingOffsetReset) { offsetY -= yy; pendingOffsetReset = false; }
				double thisSize = CUtil.roundToDecimals(fontSize*1.15/scale, 3);
				ensureSpace(yy, thisSize, false);

				if(yy >= 0) { cursorY = yy + offsetY; }
				else if(yy != -1) { cursorY += lastHeight; }
				drawText((CUtil.StringToInt(params[2]) + marginLeft)*scale, (pageHeight - (cursorY + marginTop) - thisSize)*scale, outText.value);
				lastHeight = thisSize;
				return true;
			}
			else if(tag.value.equalsIgnoreCase("AP"))  {
				if(paramCount.value != 0) {
					appendLog(360, CDadosCarregados.formatMessage(5, "AP", -1, ""));
					return false;
				}
				// A second AP before /AP discards text captured so far.
				accumulated = "";
				capturing = true;
				return true;
			}
			else if(tag.value.equalsIgnoreCase("/AP"))  {
				if(paramCount.value != 4) {
					appendLog(361, CDadosCarregados.formatMessage(5, "/AP", -1, ""));
					return false;
				}
				// The captured text is drawn as one fitted line at the position given here.
				capturing = false;

				if(params[0].equalsIgnoreCase("R")) { accumulated = fitTextLeft(accumulated, CUtil.StringToInt(params[3])); }
				else if(params[0].equalsIgnoreCase("C")) { accumulated = fitTextCenter(accumulated, CUtil.StringToInt(params[3])); }
				else accumulated = fitTextRight(accumulated, CUtil.StringToInt(params[3]));

				double yy = CUtil.StringToDouble(params[2]);

				if(pendingOffsetReset) { offsetY -= yy; pendingOffsetReset = false; }
				double thisSize = CUtil.roundToDecimals(fontSize*1.15/scale, 3);
				String textToDraw = accumulated;
				ensureSpace(yy, thisSize, false);

				if(yy >= 0) { cursorY = yy + offsetY; }
				else if(yy != -1) { cursorY += lastHeight; }
				drawText((CUtil.StringToInt(params[1]) + marginLeft)*scale, (pageHeight - (cursorY + marginTop) - thisSize)*scale, textToDraw);
				lastHeight = thisSize;
				return true;
			}
			else if(tag.value.equalsIgnoreCase("BR"))  {
				if(paramCount.value != 0 && paramCount.value != 1) {
					appendLog(363, CDadosCarregados.formatMessage(5, "BR", -1, ""));
					return false;
				}
				if(capturing==true) {
					// While capturing, a break becomes CRLF in the text instead of moving the
					// cursor.
					accumulated += "\r\n";
					return true;
				}
				// Without a parameter the cursor advances by the last item's height. lastHeight is
				// then reset to one text line, so a following -2 moves exactly one line.
				double heightToUse = paramCount.value == 0 ? lastHeight : CUtil.StringToDouble(params[0]);
				ensureSpace(cursorY, heightToUse, false);
				cursorY += heightToUse;
				lastHeight = CUtil.roundToDecimals(fontSize*1.15/scale, 3);
				return true;
			}
			else if(tag.value.equalsIgnoreCase("DA"))  {
				if(paramCount.value != 4) {
					appendLog(365, CDadosCarregados.formatMessage(5, "DA", -1, ""));
					return false;
				}
				StringHolder dateValue = new StringHolder("");
				CUtil.setCurrentDateAndTime(dateValue, null); // get today's date
				dateValue.value = CUtil.formatDateByPattern(dateValue.value, dateFormat);

				if(capturing==true) {
					accumulated += dateValue.value;
					return true;
				}

				if(params[0].equalsIgnoreCase("R")) { dateValue.value = fitTextLeft(dateValue.value, CUtil.StringToInt(params[3])); }
				else if(params[0].equalsIgnoreCase("C")) { dateValue.value = fitTextCenter(dateValue.value, CUtil.StringToInt(params[3])); }
				else dateValue.value = fitTextRight(dateValue.value, CUtil.StringToInt(params[3]));

				double yy = CUtil.StringToDouble(params[2]);

				if(pendingOffsetReset) { offsetY -= yy; pendingOffsetReset = false; }
				double thisSize = CUtil.roundToDecimals(fontSize*1.15/scale, 3);
				ensureSpace(yy, thisSize, false);

				if(yy >= 0) { cursorY = yy + offsetY; }
				else if(yy != -1) { cursorY += lastHeight; }
				drawText((CUtil.StringToInt(params[1]) + marginLeft)*scale, (pageHeight - (cursorY + marginTop) - thisSize)*scale, dateValue.value);
				lastHeight = thisSize;
				return true;
			}
			else if(tag.value.equalsIgnoreCase("HA"))  {
				if(paramCount.value != 4) {
					appendLog(367, CDadosCarregados.formatMessage(5, "HA", -1, ""));
					return false;
				}
				StringHolder timeValue = new StringHolder("");
				CUtil.setCurrentDateAndTime(null, timeValue); // get the current time
				timeValue.value = CUtil.formatDateTimeByPattern(timeValue.value, timeFormat);

				if(capturing==true) {
					accumulated += timeValue.value;
					return true;
				}

				if(params[0].equalsIgnoreCase("R")) { timeValue.value = fitTextLeft(timeValue.value, CUtil.StringToInt(params[3])); }
				else if(params[0].equalsIgnoreCase("C")) { timeValue.value = fitTextCenter(timeValue.value, CUtil.StringToInt(params[3])); }
				else timeValue.value = fitTextRight(timeValue.value, CUtil.StringToInt(params[3]));

				double yy = CUtil.StringToDouble(params[2]);

				if(pendingOffsetReset) { offsetY -= yy; pendingOffsetReset = false; }
				double thisSize = CUtil.roundToDecimals(fontSize*1.15/scale, 3);
				ensureSpace(yy, thisSize, false);

				if(yy >= 0) { cursorY = yy + offsetY; }
				else if(yy != -1) { cursorY += lastHeight; }
				drawText((CUtil.StringToInt(params[1]) + marginLeft)*scale, (pageHeight - (cursorY + marginTop) - thisSize)*scale, timeValue.value);
				lastHeight = thisSize;
				return true;
			}
			else if(tag.value.equalsIgnoreCase("PN"))  {
				if(paramCount.value != 4) {
					appendLog(369, CDadosCarregados.formatMessage(5, "PN", -1, ""));
					return false;
				}
				String numberText = CUtil.intToString(pageNumber);

				if(capturing==true) {
					accumulated += numberText;
					return true;
				}

				String fittedText;
				if(params[0].equalsIgnoreCase("R")) { fittedText = fitTextLeft(numberText, CUtil.StringToInt(params[3])); }
				else if(params[0].equalsIgnoreCase("C")) { fittedText = fitTextCenter(numberText, CUtil.StringToInt(params[3])); }
				else fittedText = fitTextRight(numberText, CUtil.StringToInt(params[3]));

				double yy = CUtil.StringToDouble(params[2]);

				if(pendingOffsetReset) { offsetY -= yy; pendingOffsetReset = false; }
				double thisSize = CUtil.roundToDecimals(fontSize*1.15/scale, 3);
				ensureSpace(yy, thisSize, false);

				if(yy >= 0) { cursorY = yy + offsetY; }
				else if(yy != -1) { cursorY += lastHeight; }
				drawText((CUtil.StringToInt(params[1]) + marginLeft)*scale, (pageHeight - (cursorY + marginTop) - thisSize)*scale, fittedText);
				lastHeight = thisSize;
				return true;
			}
			else if(tag.value.equalsIgnoreCase("PT"))  {
				if(paramCount.value != 4) {
					appendLog(882, CDadosCarregados.formatMessage(5, "PT", -1, ""));
					return false;
				}
				String numberText = CUtil.intToString(pageTotal);

				if(capturing==true) {
					accumulated += numberText;
					return true;
				}

				String fittedText;
				if(params[0].equalsIgnoreCase("R")) { fittedText = fitTextLeft(numberText, CUtil.StringToInt(params[3])); }
				else if(params[0].equalsIgnoreCase("C")) { fittedText = fitTextCenter(numberText, CUtil.StringToInt(params[3])); }
				else fittedText = fitTextRight(numberText, CUtil.StringToInt(params[3]));

				double yy = CUtil.StringToDouble(params[2]);

				if(pendingOffsetReset) { offsetY -= yy; pendingOffsetReset = false; }
				double thisSize = CUtil.roundToDecimals(fontSize*1.15/scale, 3);
				ensureSpace(yy, thisSize, false);

				if(yy >= 0) { cursorY = yy + offsetY; }
				else if(yy != -1) { cursorY += lastHeight; }
				drawText((CUtil.StringToInt(params[1]) + marginLeft)*scale, (pageHeight - (cursorY + marginTop) - thisSize)*scale, fittedText);
				lastHeight = thisSize;
				return true;
			}
			else if(tag.value.equalsIgnoreCase("TP"))  {
				if(paramCount.value != 0) {
					appendLog(372, CDadosCarregados.formatMessage(5, "TP", -1, ""));
					return false;
				}
				// TP is accepted with no effect.
				return true;
			}
		}

		// header, footer and section blocks are tracked even while output is suppressed
		if(tag.value.equalsIgnoreCase("PH"))  {
			// headerBuffer collects the header text until /PH.
			inHeader = true;
			headerBuffer = new StringBuilder();
			return true;
		}
		else if(tag.value.equalsIgnoreCase("/PH"))  {
			inHeader = false;
			headerText = headerBuffer.toString();
			headerBuffer = null;
			// Everything from the last '<' on is cut off, which removes the closing tag text from
			// the stored header. For example, "ABC<" becomes "ABC".
			if(headerText.equals("")) return true;
			while(CUtil.rightSubstring(headerText, 1).equals("<") == false) headerText = CUtil.leftSubstring(headerText, headerText.length()-1);
			headerText = CUtil.leftSubstring(headerText, headerText.length()-1);
			return true;
		}
		else if(tag.value.equalsIgnoreCase("PF"))  {
			inFooter = true;
			// Footer positions are measured from the top margin again, without any offset
			// accumulated on the page.
			offsetY = 0;
			return true;
		}
		else if(tag.value.equalsIgnoreCase("/PF"))  {
			return true;
		}
		else if(tag.value.equalsIgnoreCase("PD"))  {
			if(paramCount.value != 1) {
				appendLog(722, CDadosCarregados.formatMessage(5, "PD", -1, ""));
				return false;
			}
			// Field numbers are 1-based in the command and 0-based in the arrays.
			int thisField = ensureCapacity2(CUtil.StringToInt(params[0])-1);
			// A fresh detailBuf is started only while hasAnyValueB() is false, before this field
			// is marked active. Nested PD blocks share the outer buffer.
			if(hasAnyValueB()==false) detailBuf = new StringBuilder();
			placeholderActive[thisField] = true;
			placeholderValues[thisField] = "";
			CUtil.appendField(detailIndexes, CUtil.intToString(thisField));
			return true;
		}
		else if(tag.value.equalsIgnoreCase("/PD")) {
			StringHolder lastField = new StringHolder("0");
			// detailIndexes works as a stack, so /PD closes the most recently opened PD. An empty
			// stack yields field 0.
			CUtil.popLastField(detailIndexes, lastField);
			int thisField = CUtil.StringToInt(lastField.value);
			placeholderActive[thisField] = false;
			// Only when hasAnyValueB() is false after deactivation is the buffer copied and
			// released.
			if(hasAnyValueB() == false) {
				if(detailBuf == null) placeholderValues[thisField] = "";
				else placeholderValues[thisField] = detailBuf.toString();
				detailBuf = null;
			}
			if(placeholderValues[thisField].equals("")) return true;
			// drop the trailing closing tag
			while(placeholderValues[thisField].endsWith("<") == false) { placeholderValues[thisField] = CUtil.leftSubstring(placeholderValues[thisField], placeholderValues[thisField].length()-1); }
			placeholderValues[thisField] = CUtil.leftSubstring(placeholderValues[thisField], placeholderValues[thisField].length()-1);
			return true;
		}
		else if(tag.value.equalsIgnoreCase("LP"))  {
			if(paramCount.value != 2) {
				appendLog(373, CDadosCarregados.formatMessage(5, "LP", -1, ""));
				return false;
			}
			int thisField = ensureCapacity2(CUtil.StringToInt(params[0])-1);
			// The block height is stored per field for drawSection.
			blockHeights[thisField] = CUtil.StringToDouble(params[1]);
			if(hasAnyValueA()==false) listBuffer = new StringBuilder();
			listActive[thisField] = true;
			listValues[thisField] = "";
			CUtil.appendField(listIndexes, CUtil.intToString(thisField));
			return true;
		}
		else if(tag.value.equalsIgnoreCase("/LP"))  {
			StringHolder lastField = new StringHolder("0");
			CUtil.popLastField(listIndexes, lastField);
			int thisField = CUtil.StringToInt(lastField.value);
			listActive[thisField] = false;
			// Only when hasAnyValueA() is false after deactivation is the buffer copied and
			// released.
			if(hasAnyValueA() == false) {
				if(listBuffer == null) listValues[thisField] = "";
				else listValues[thisField] = listBuffer.toString();
				listBuffer = null;
			}
			if(listValues[thisField].equals("")) return true;
			// Trimming stops at an empty string as well as at '<'.
			while(listValues[thisField].endsWith("<") == false && listValues[thisField].equals("") == false) { listValues[thisField] = CUtil.leftSubstring(listValues[thisField], listValues[thisField].length()-1); }
			listValues[thisField] = CUtil.leftSubstring(listValues[thisField], listValues[thisField].length()-1);
			// The section is drawn when an LP block closes while hasAnyValueA() is false.
			// Otherwise its text is only stored.
			if(hasAnyValueA()==false) return drawSection(thisField);
			else return true;
		}

		return true;
	}
}
