package com.milerel.kclientlibv40;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.pdf.PdfDocument;

import java.io.File;
import java.io.FileInputStream;

/**
 * Turns form layout tags into printer output through writeString. Positions are kept in form
 * units, and scale2 converts units to printer dots.
 */
public class PdfFormRenderer
{
    PdfDocument.PageInfo pageInfo;
    PdfDocument.Page page;
    CMyFormDlg formDialog = null;
    PdfDocument pdfDocument = null;
    String pendingText = "";
    String lab2;
    boolean done;
    String base;
    String styl;
    String serialNumber;
    String number;
    String examiner;
    String dateFormat;
    String timeFormat;
    int tempFileIndex;
    StringBuilder builder;
    StringBuilder detailBuf;
    StringBuilder listBuf;
    boolean lp;
    boolean inPageHeader;
    boolean isSuppressed;
    String text;
    int layoutPass;
    int pageNumber;
    /**
     * Vertical print position in form units since the last page break.
     */
    double cursorY;
    double offsetY;
    boolean autoFeed;
    boolean sb;
    int copies2;
    String textLine;
    /**
     * Text collected between AP and /AP while lp is true.
     */
    String accumulated;
    String fontName;
    double fontSize;
    double charHeight;
    double scale2;
    double marginLeft;
    /**
     * Height of the last placed image or barcode, used when a following element gives a negative Y
     * other than -1.
     */
    double lastHeight;
    boolean underline;
    boolean bold;
    int pageTotal;
    String[] detailTexts;
    String[] listBl;
    double[] blockHeights;
    boolean[] listIn;
    boolean[] inDetail;
    /**
     * Stack of open detail block indexes, nested by PD and /PD.
     */
    StringHolder detailIndexes;
    StringHolder listIndexes;

    /**
     * Handles one tag. It returns false after logging a wrong field count or a failed step, and
     * true when the tag was handled or ignored. Tag names are matched case-insensitively.
     */
    boolean processCommand2(StringHolder tagName, String[] fields, IntHolder fieldCount)
    {
        StringHolder bodyText = new StringHolder("");
        if (!parseTag(tagName, fields, fieldCount, bodyText)) {
            return false;
        }

        // /IF or EL tags are always processed to manage IF-ELSE logic.
        if (tagName.value.equalsIgnoreCase("/IF") || tagName.value.equalsIgnoreCase("EL")) {
            return runConditional(tagName, fields, fieldCount);
        }

        // When disabled, all other tags are simply ignored.
        if (!autoFeed) {
            return true;
        }

        String escChar = String.valueOf((char) 27);

        // Output tags are only handled outside suppressed sections and lists
        if (!isSuppressed && !isInsideList()) {
            if (tagName.value.equalsIgnoreCase("IF") || tagName.value.equalsIgnoreCase("IA") || tagName.value.equalsIgnoreCase("IO"))
                return runConditional(tagName, fields, fieldCount);
            else if (tagName.value.equalsIgnoreCase("SQ") || tagName.value.equalsIgnoreCase("DM") ||
                    tagName.value.equalsIgnoreCase("HM") || tagName.value.equalsIgnoreCase("DS") ||
                    tagName.value.equalsIgnoreCase("TS") || tagName.value.equalsIgnoreCase("NL") ||
                    tagName.value.equalsIgnoreCase("MM") || tagName.value.equalsIgnoreCase("SP") ||
                    tagName.value.equalsIgnoreCase("CR") || tagName.value.equalsIgnoreCase("PI"))
                return runDataCommand(tagName, fields, fieldCount, bodyText);
            else if (tagName.value.equalsIgnoreCase("EP")) {
                if (fieldCount.value != 0) {
                    appendLog(956, CDadosCarregados.buildPrinterMessage(5, "EP", -1, ""));
                    return false;
                } else {
                    // Before PF has been seen (sb false) and while layoutPass is negative, the
                    // page layout is built before the page ends. TP skips this step.
                    if (!sb) {
                        if (layoutPass < 0) {
                            if (!layoutPage()) {
                                return false;
                            }
                        }
                    }
                    writeString("\n");
                    // A new page restarts the vertical cursor at 0, and page numbering for PN
                    // continues from the increment.
                    this.cursorY = 0.0D;
                    this.pageNumber += 1;
                    if (!layoutRows()) {
                        return false;
                    }
                    return true;
                }
            } else if (tagName.value.equalsIgnoreCase("BD")) {
                if (fieldCount.value != 1) {
                    appendLog(957, CDadosCarregados.buildPrinterMessage(5, "BD", -1, ""));
                    return false;
                } else {
                    // Any non-zero integer turns bold on. writeFontSettings re-emits the whole
                    // font state after every change.
                    this.bold = (CUtil.StringToInt(fields[0]) != 0);
                    this.writeFontSettings();
                    return true;
                }
            } else if (tagName.value.equalsIgnoreCase("UN")) {
                if (fieldCount.value != 1) {
                    appendLog(958, CDadosCarregados.buildPrinterMessage(5, "UN", -1, ""));
                    return false;
                } else {
                    this.underline = (CUtil.StringToInt(fields[0]) != 0);
                    this.writeFontSettings();
                    return true;
                }
            } else if (tagName.value.equalsIgnoreCase("FN")) {
                if (fieldCount.value != 1) {
                    appendLog(959, CDadosCarregados.buildPrinterMessage(5, "FN", -1, ""));
                    return false;
                }
                this.fontName = fields[0];
                this.writeFontSettings();
                return true;
            } else if (tagName.value.equalsIgnoreCase("FS")) {
                if (fieldCount.value != 1) {
                    appendLog(960, CDadosCarregados.buildPrinterMessage(5, "FS", -1, ""));
                    return false;
                }

                this.fontSize = CUtil.StringToDouble(fields[0]);
                writeFontSettings();
                return true;
            } else if (tagName.value.equalsIgnoreCase("IM")) {

                if (fieldCount.value != 5) {
                    appendLog(961, CDadosCarregados.buildPrinterMessage(5, "IM", -1, ""));
                    return false;
                }

                String imageFile = CUtil.toForwardSlashes(bodyText.value);
                // Relative image paths are resolved against base.
                if (!imageFile.startsWith("/"))
                    imageFile = base + "/" + imageFile;

                String attr = fields[4];
                // Attributes 2 and 3 mark the image as optional: an empty name or a missing file
                // prints nothing and still succeeds.
                if (attr.equals("2") || attr.equals("3")) {
                    if (bodyText.value.length() == 0) {
                        return true;
                    }
                    if (!CUtil.fileExists(imageFile)) return true;
                }

                Bitmap img;
                try (FileInputStream imgStream = new FileInputStream(imageFile)) {
                    img = BitmapFactory.decodeStream(imgStream);
                } catch (Exception e) {
                    appendLog(810, "Error opening image file for printing!\r\n" + e.getMessage());
                    return false;
                }

                double posY = CUtil.StringToDouble(fields[1]);
                int width = CUtil.StringToInt(fields[2]);
                int height = CUtil.StringToInt(fields[3]);
                // Attributes 1 and 3 fit the image into the requested box. With no box given (0 by
                // 0), they behave like attribute 0.
                if ((attr.equals("1") || attr.equals("3")) && (width == 0 && height == 0))
                    attr = "0";
                boolean scaleImg;
                if (attr.equals("1") || attr.equals("3")) {
                    DoubleHolder finalWidth = new DoubleHolder((double) width);
                    DoubleHolder finalHeight = new DoubleHolder((double) height);
                    computeScaleFactors((double) img.getWidth() / scale2, (double) img.getHeight() / scale2, finalWidth.value, finalHeight.value, finalWidth, finalHeight);
                    width = (int) finalWidth.value;
                    height = (int) finalHeight.value;
                }
                // A zero width or height means the natural size on that axis, which is pixels
                // divided by scale2. For example, a 400 px image at scale2 = 8 is 50 units.
                if (width == 0) width = (int) ((double) img.getWidth() / scale2);
                if (height == 0) height = (int) ((double) img.getHeight() / scale2);
                // The bitmap is rescaled only when the requested size in units differs from its
                // natural size.
                if (((double) width == (double) img.getWidth() / scale2) && ((double) height == (double) img.getHeight() / scale2)) {
                    scaleImg = false;
                } else scaleImg = true;
                if (scaleImg)
                    img = Bitmap.createScaledBitmap(img, (int) ((double) width * scale2),
                            (int) ((double) height * scale2), true);

                // A non-negative Y feeds forward from cursorY to that row; the feed never moves
                // backward. -1 prints on the current row, and any other negative value starts a
                // new line first.
                if (posY >= 0.0) {
                    double diffY;
                    diffY = Math.floor(posY - cursorY);
                    if (diffY < 0.0) diffY = 0.0;
                    if (diffY > 0.0) {
                        double accum = diffY;
                        // Feed in steps of at most 255 dots through ESC 3 line spacing
                        while (accum > 0.0) {
                            // Each step is limited so that step * scale2 fits in the one-byte ESC
                            // 3 argument. With scale2 = 8, the step is floor(255 / 8) = 31 units
                            // (248 dots), so a gap of 40 units feeds 31 and then 9.
                            diffY = Math.min(Math.floor(255.0 / scale2), accum);
                            writeString(escChar + "3"
                                    + this.encodeShort((int) (diffY * scale2))
                                    + "\n");
                            accum -= diffY;
                            cursorY += diffY;
                        }
                        // ESC 2 restores the default line spacing, so later plain newlines are not
                        // fed by the last step size.
                        writeString(escChar + "2");
                    }
                } else if (posY != -1) {
                    writeString("\n");
                }
                lastHeight = height;

                int bmpWidth = img.getWidth();
                int bmpHeight = img.getHeight();
                Math.ceil((double) bmpWidth / 8.0D);

                if (bmpWidth != 0 && bmpHeight != 0 && img != null) {
                    // imageFile is repointed to a re-encoded copy of the possibly scaled bitmap. A
                    // zero-sized bitmap keeps the original path, and a failed save is ignored.
                    imageFile = base + "/K_PRINT_TEMP.BMP";
                    try {
                        CUtil.saveBitmapByFormat(img, CDadosCarregados.stateConnecting, true, imageFile, false);
                    } catch (Exception e) {
                    }
                }
                // Sets a 24-dot line spacing while the raster is sent. ESC 2 afterwards restores
                // the default. The X position is converted to dots, including marginLeft.
                writeString(escChar + "3" + String.valueOf((char) 24));
                boolean ok = sendBmpRaster(imageFile, this.scale2 * (CUtil.StringToDouble(fields[0]) + this.marginLeft));
                writeString(escChar + "2");
                return ok;

            } else if (tagName.value.equalsIgnoreCase("IB")) {
                if (fieldCount.value != 14) {
                    appendLog(962, CDadosCarregados.buildPrinterMessage(5, "IB", -1, ""));
                    return false;
                }

                String barSource = this.formatValueRef(fields[0], fields[1], "N", "-1");
                barSource = this.applyCharMap(barSource);
                // An empty value after the char map prints no barcode and is not an error.
                if (barSource.equals("")) {
                    return true;
                }

                int bcType = CUtil.StringToInt(fields[2]);
                int bcX = CUtil.StringToInt(fields[3]);
                double bcY = CUtil.StringToDouble(fields[4]);
                double bcWidth = CUtil.StringToDouble(fields[5]);
                double bcHeight = CUtil.StringToDouble(fields[6]);
                boolean isText = ((fields[7]).equals("1") || (fields[7]).equals("Y"));
                int barFactor1 = CUtil.StringToInt(fields[8]);
                double barFactor2 = CUtil.StringToDouble(fields[9]);
                int barAngle = CUtil.StringToInt(fields[10]);
                boolean checkDigit = ((fields[11]).equals("1") || (fields[11]).equals("Y"));
                int barOffset = CUtil.StringToInt(fields[12]);
                boolean opt = ((fields[13]).equals("1") || (fields[13]).equals("Y"));

                // Y codes: a value of 0 or more is absolute plus offsetY; -1 stays on the current
                // row; any other negative first advances cursorY by the height of the previous
                // element.
                double posY;
                if (bcY >= 0)
                    posY = bcY + this.offsetY;
                else if (bcY == -1)
                    posY = this.cursorY;
                else {
                    cursorY += lastHeight;
                    posY = cursorY;
                }
                // Recorded so that a following element with a negative Y (other than -1) can
                // advance past this barcode.
                lastHeight = bcHeight;

                // When opt is set, the printer's native barcode command from buildBarcode is tried
                // first. It takes positions in form units plus marginLeft. The image path below is
                // used only when it yields nothing.
                if (opt) {
                    String buf = this.buildBarcode(barSource, bcType, (int) (bcX + this.marginLeft),
                            (int) posY, (int) bcWidth, (int) bcHeight, isText,
                            barFactor1, (int) barFactor2, barAngle,
                            checkDigit, barOffset);
                    if (buf != "") {
                        writeString(buf);
                        return true;
                    }
                }

                // Render the barcode to a temporary image file
                try {
                    File x = new File(CUtil.toPathWithSeparator(lab2, false)
                            + "KPrinter_Temp");
                    x.mkdirs();
                } catch (Exception e) {
                }
                // tempFileIndex increases for every barcode, so each rendered barcode gets its own
                // file within the run.
                String bcTempFile = CUtil.toForwardSlashes(CUtil.toPathWithSeparator(lab2, false)
                        + "KPrinter_Temp\\KPrinter_TempFile_" + CUtil.intToString(tempFileIndex) + ".bmp");
                ++tempFileIndex;
                // Any angle other than 90, 180 or 270 is rendered unrotated.
                if (barAngle != 90 && barAngle != 180 && barAngle != 270)
                    barAngle = 0;
                String rc = renderBarcode(bcTempFile, barSource, bcType, (int) (scale2 * bcWidth),
                        (int) (scale2 * bcHeight), isText, barFactor1, barFactor2, barAngle,
                        barOffset, checkDigit, 1);
                // renderBarcode returns the empty string on success. Anything else is error text
                // and is logged.
                if (!rc.equals("")) {
                    appendLog(963, CDadosCarregados.getPrinterMessage(23) + "\r\n" + rc);
                    return false;
                }
                writeString(escChar + "3" + String.valueOf((char) 24));
                boolean ok = sendBmpRaster(bcTempFile, this.scale2 * (bcX + this.marginLeft));
                writeString(escChar + "2");
                return ok;

            } else {
                String fullstop = "";
                if (tagName.value.equalsIgnoreCase("LN")) {
                    if (fieldCount.value != 5) {
                        appendLog(1008, CDadosCarregados.buildPrinterMessage(5, "LN", -1, ""));
                        return false;
                    }

                    double lineX1 = CUtil.StringToDouble(fields[0]);
                    double lineY1 = CUtil.StringToDouble(fields[1]);
                    double lineX2 = CUtil.StringToDouble(fields[2]);
                    double lineY2 = CUtil.StringToDouble(fields[3]);

                    double startY;
                    double endY;
                    if (lineY1 >= 0.0) {
                        startY = lineY1 + this.offsetY;
                        endY = lineY2 + this.offsetY;
                    } else {
                        if (lineY1 == -1.0)
                            startY = this.cursorY;
                        else {
                            cursorY += lastHeight;
                            startY = cursorY;
                        }
                        // With a negative Y1, Y2 is an offset from the start row. So a horizontal
                        // line here needs Y2 = 0. Y1 = 30, Y2 = 30 is horizontal only when Y1 is
                        // non-negative.
                        endY = lineY2 + startY;
                    }
                    // Only horizontal lines can be printed
                    if (startY == endY) {
                        // After this, lineX2 is the left end and lineX1 the right. One dash is
                        // drawn per unit, and a fraction rounds up. For example, X from 5 to 17
                        // gives 12 dashes starting at 5, and a width of 12.5 gives 13.
                        if (!(lineX2 < lineX1)) {
                            double swap = lineX1;
                            lineX1 = lineX2;
                            lineX2 = swap;
                        }
                        double lineSize = lineX1 - lineX2;
                        for (int lineDash = 0; lineDash < lineSize; ++lineDash)
                            fullstop = fullstop + "-";
                        return this.writeCell(fullstop, "L", CUtil.DoubleToString(lineX2, 12, 0),
                                fields[1], CUtil.DoubleToString(lineSize, 12, 0));
                    } else {
                        return true;
                    }
                }

                if (tagName.value.equalsIgnoreCase("CT")) {
                    if (fieldCount.value != 4) {
                        appendLog(964, CDadosCarregados.buildPrinterMessage(5, "CT", -1, ""));
                        return false;
                    }
                    bodyText.value = applyCharMap(bodyText.value);
                    // CM appends its full value here without wrapping.
                    if (lp) {
                        accumulated = accumulated + bodyText.value;
                        return true;
                    }
                    return writeCell(bodyText.value, fields[0], fields[1], fields[2], fields[3]);
                }

                if (tagName.value.equalsIgnoreCase("CA")) {
                    if (fieldCount.value != 8) {
                        appendLog(965, CDadosCarregados.buildPrinterMessage(5, "CA", -1, ""));
                        return false;
                    }
                    String textValue = this.formatValueRef(fields[0], fields[1], fields[2], fields[7]);
                    textValue = this.applyCharMap(textValue);
                    if (lp) {
                        accumulated = accumulated + textValue;
                        return true;
                    }
                    return writeCell(textValue, fields[3], fields[4], fields[5], fields[6]);
                }

                if (tagName.value.equalsIgnoreCase("CM")) {
                    if (fieldCount.value != 9) {
                        appendLog(966, CDadosCarregados.buildPrinterMessage(5, "CM", -1, ""));
                        return false;
                    }
                    StringHolder textVal = new StringHolder(this.formatValueRef(fields[0], fields[1], fields[2], fields[7]));
                    double posY = CUtil.StringToDouble(fields[8]);

                    textVal.value = this.applyCharMap(textVal.value);
                    if (lp) {
                        accumulated = accumulated + textVal.value;
                        return true;
                    }
                    // A non-negative Y here is a bottom limit relative to cursorY. Lines are
                    // written only while cursorY + charHeight stays below it, and any text left
                    // over is dropped.
                    if (posY >= 0.0) {
                        posY += this.cursorY;
                        textVal.value = this.normalizeNewlines(textVal.value);
                        // fields[6] is both the wrap width for nextLine, truncated to int, and the
                        // cell width passed to writeCell.
                        String cellText = this.nextLine(textVal, (int) CUtil.StringToDouble(fields[6]));
                        String cellH = fields[5];
                        if (!cellText.equals("")) {
                            if (cursorY + charHeight < posY) {
                                while ((!cellText.equals(""))
                                        && (cursorY + charHeight < posY)) {
                                    if ((!cellText.equals(""))
                                            && (!writeCell(cellText, fields[3],
                                            fields[4], cellH,
                                            fields[6])))
                                        return false;
                                    cellText = nextLine(textVal, (int) CUtil.StringToDouble(fields[6]));
                                    // Continuation lines use Y "-2" instead of the tag's own Y.
                                    cellH = "-2";
                                }
                                return true;
                            } else {
                                // When not even one line fits, or the value is empty, an empty
                                // cell is still written with the tag's position and width.
                                return this.writeCell("", fields[3],
                                        fields[4], fields[5], fields[6]);
                            }
                        } else {
                            return this.writeCell("", fields[3],
                                    fields[4], fields[5], fields[6]);
                        }
                    } else {
                        textVal.value = this.normalizeNewlines(textVal.value);
                        String textLine = this.nextLine(textVal, (int) CUtil.StringToDouble(fields[6]));
                        boolean first = true;
                        // Keeps looping while either the current line or the remaining text is
                        // non-empty, so blank lines in the middle of the value are still printed
                        // as empty cells.
                        while ((!textLine.equals("")) || (!textVal.value.equals(""))) {
                            if (first) {
                                first = false;
                            } else {
                                // After the first line, a Y of -1 becomes -2, the code LN and IB
                                // use for "below the previous element". This writes into
                                // fields[5], so the change lasts for the remaining lines.
                                if (fields[5].equals("-1")) {
                                    fields[5] = "-2";
                                }
                                // offsetY is not restored after the tag, so absolute Y positions
                                // of later elements are shifted down by every continuation line.
                                // Only PF resets it.
                                this.offsetY += computeLineHeight();
                            }
                            if (!this.writeCell(textLine, fields[3],
                                    fields[4], fields[5], fields[6]))
                                return false;
                            textLine = this.nextLine(textVal, (int) CUtil.StringToDouble(fields[6]));
                        }
                        return true;
                    }
                }

                if (tagName.value.equalsIgnoreCase("DN")) {
                    if (fieldCount.value != 5) {
                        appendLog(967, CDadosCarregados.buildPrinterMessage(5, "DN", -1, ""));
                        return false;
                    }
                    // Printed only on the copy whose copies2 equals the first field. On any other
                    // copy the tag succeeds and writes nothing.
                    if (copies2 != CUtil.StringToInt(fields[0])) {
                        return true;
                    }
                    bodyText.value = applyCharMap(bodyText.value);
                    if (lp) {
                        accumulated = accumulated + bodyText.value;
                        return true;
                    }
                    return writeCell(bodyText.value, fields[1], fields[2], fields[3], fields[4]);
                }

                if (tagName.value.equalsIgnoreCase("AP")) {
                    if (fieldCount.value != 0) {
                        appendLog(971, CDadosCarregados.buildPrinterMessage(5, "AP", -1, ""));
                        return false;
                    }
                    // Starts an accumulation: until /AP, text tags append their value to
                    // accumulated instead of writing a cell. /AP then writes everything as one
                    // cell.
                    accumulated = "";
                    lp = true;
                    return true;
                }

                if (tagName.value.equalsIgnoreCase("/AP")) {
                    if (fieldCount.value != 4) {
                        appendLog(972, CDadosCarregados.buildPrinterMessage(5, "/AP", -1, ""));
                        return false;
                    }
                    lp = false;
                    return writeCell(accumulated, fields[0], fields[1], fields[2], fields[3]);
                }

                if (tagName.value.equalsIgnoreCase("BR")) {
                    if (fieldCount.value != 0 && fieldCount.value != 1) {
                        appendLog(973, CDadosCarregados.buildPrinterMessage(5, "BR", -1, ""));
                        return false;
                    }

                    // The count is truncated, so "2.7" feeds 2 units. Without a field, exactly one
                    // newline is written.
                    int repeat = 1;
                    if (fieldCount.value == 1)
                        repeat = (int) CUtil.StringToDouble(fields[0]);

                    if (lp) {
                        for (int i = 0; i < repeat; ++i)
                            accumulated = accumulated + "\n";
                        return true;
                    }

                    if (fieldCount.value == 0) {
                        writeString("\n");
                    } else {
                        double accum = repeat;

                        // A count of zero or less feeds nothing.
                        if (accum < 0.0) accum = 0.0;
                        if (accum > 0.0) {
                            double diffY;
                            while (accum > 0.0) {
                                diffY = Math.min(Math.floor(255.0 / scale2), accum);
                                writeString(escChar + "3"
                                        + this.encodeShort((int) (diffY * scale2))
                                        + "\n");
                                accum -= diffY;
                                cursorY += diffY;
                            }
                            writeString(escChar + "2");
                        }
                    }

                    return true;
                }

                if (tagName.value.equalsIgnoreCase("DA")) {
                    if (fieldCount.value != 4) {
                        appendLog(974, CDadosCarregados.buildPrinterMessage(5, "DA", -1, ""));
                        return false;
                    }

                    StringHolder datePart = new StringHolder("");
                    StringHolder junk = new StringHolder("");
                    CUtil.setCurrentDateAndTime(datePart, junk);
                    datePart.value = CUtil.formatDateByPattern(datePart.value, dateFormat);
                    if (lp) {
                        accumulated = accumulated + datePart.value;
                        return true;
                    }
                    return writeCell(datePart.value, fields[0], fields[1], fields[2], fields[3]);
                }

                if (tagName.value.equalsIgnoreCase("HA")) {
                    if (fieldCount.value != 4) {
                        appendLog(975, CDadosCarregados.buildPrinterMessage(5, "HA", -1, ""));
                        return false;
                    }

                    StringHolder dummyDate = new StringHolder("");
                    StringHolder timePart = new StringHolder("");
                    CUtil.setCurrentDateAndTime(dummyDate, timePart);
                    timePart.value = CUtil.formatDateTimeByPattern(timePart.value, timeFormat);
                    if (lp) {
                        accumulated = accumulated + timePart.value;
                        return true;
                    }
                    return writeCell(timePart.value, fields[0], fields[1], fields[2], fields[3]);
                }

                if (tagName.value.equalsIgnoreCase("PN")) {
                    if (fieldCount.value != 4) {
                        appendLog(976, CDadosCarregados.buildPrinterMessage(5, "PN", -1, ""));
                        return false;
                    }
                    String pageStr = CUtil.intToString(pageNumber);
                    if (lp) {
                        accumulated = accumulated + pageStr;
                        return true;
                    }
                    return writeCell(pageStr, fields[0], fields[1], fields[2], fields[3]);
                }

                if (tagName.value.equalsIgnoreCase("PT")) {
                    if (fieldCount.value != 4) {
                        appendLog(977, CDadosCarregados.buildPrinterMessage(5, "PT", -1, ""));
                        return false;
                    }
                    String totalStr = CUtil.intToString(pageTotal);
                    if (lp) {
                        accumulated = accumulated + totalStr;
                        return true;
                    }
                    return writeCell(totalStr, fields[0], fields[1], fields[2], fields[3]);
                }

                if (tagName.value.equalsIgnoreCase("NC")) {
                    if (fieldCount.value != 0) {
                        appendLog(978, CDadosCarregados.buildPrinterMessage(5, "NC", -1, ""));
                        return false;
                    }
                    writeString(bodyText.value);
                    return true;
                }

                if (tagName.value.equalsIgnoreCase("TP")) {
                    if (fieldCount.value != 0) {
                        appendLog(980, CDadosCarregados.buildPrinterMessage(5, "TP", -1, ""));
                        return false;
                    }
                    writeString("\n");
                    this.cursorY = 0.0D;
                    this.pageNumber += 1;
                    if (!layoutRows()) {
                        return false;
                    } else {
                        return true;
                    }
                }
            }
        }

        if (tagName.value.equalsIgnoreCase("PH")) {
            inPageHeader = true;
            builder = new StringBuilder();
            return true;
        }

        // builder is dropped here. text keeps the header content for later use.
        if (tagName.value.equalsIgnoreCase("/PH")) {
            inPageHeader = false;
            text = builder.toString();
            builder = null;
            if (text.equals(""))
                return true;
            // The header buffer ends with the start of the /PH tag itself, so this trims back to
            // and including the last "<". For example "Title</P" becomes "Title".
            while (!text.endsWith("<")) {
                int pos = text.length() - 1;
                text = CUtil.leftSubstring(text, pos);
            }
            int pos = text.length() - 1;
            text = CUtil.leftSubstring(text, pos);
            return true;
        }

        // After PF, EP no longer builds the page layout before ending a page. Absolute offsets
        // restart at 0.
        if (tagName.value.equalsIgnoreCase("PF")) {
            sb = true;
            offsetY = 0.0D;
            return true;
        }

        if (tagName.value.equalsIgnoreCase("/PF")) {
            return true;
        }

        if (tagName.value.equalsIgnoreCase("PD")) {
            if (fieldCount.value != 1) {
                appendLog(981, CDadosCarregados.buildPrinterMessage(5, "PD", -1, ""));
                return false;
            }

            // The block number is 1-based and the arrays are 0-based, so "1" uses index 0. The
            // index is pushed onto detailIndexes so the matching /PD pops it.
            int idx = ensureCapacity2(CUtil.StringToInt(fields[0]) - 1);
            // All nested detail blocks share one buffer, which is created only when the outermost
            // block opens.
            if (!isInsideDetail())
                detailBuf = new StringBuilder();
            inDetail[idx] = true;
            detailTexts[idx] = "";
            CUtil.appendField(detailIndexes, CUtil.intToString(idx));
            return true;
        }

        if (tagName.value.equalsIgnoreCase("/PD")) {
            StringHolder idxStr = new StringHolder("0");
            CUtil.popLastField(detailIndexes, idxStr);
            int idx = CUtil.StringToInt(idxStr.value);
            inDetail[idx] = false;
            if (!isInsideDetail()) {
                if (detailBuf == null)
                    detailTexts[idx] = "";
                else
                    detailTexts[idx] = detailBuf.toString();
                detailBuf = null;
            }
            // A nested detail block leaves its text as the empty string set by PD, because only
            // the outermost closing tag captures the shared buffer. So inner blocks return here,
            // and only the outermost one is trimmed.
            if (detailTexts[idx].equals(""))
                return true;
            // The buffer still holds the start of this closing tag, so characters are dropped back
            // to the last "<" and then that "<" goes too. For example "abc<" or "abc</P" both
            // become "abc".
            while (!detailTexts[idx].endsWith("<")) {
                int pos = detailTexts[idx].length() - 1;
                detailTexts[idx] = CUtil.leftSubstring(detailTexts[idx], pos);
            }
            int pos = detailTexts[idx].length() - 1;
            detailTexts[idx] = CUtil.leftSubstring(detailTexts[idx], pos);
            return true;
        }

        if (tagName.value.equalsIgnoreCase("LP")) {
            if (fieldCount.value != 2) {
                appendLog(177, CDadosCarregados.buildPrinterMessage(5, "LP", -1, ""));
                return false;
            }
            // Same 1-based numbering as PD. The second field is stored as the block height for
            // this list index.
            int idx = ensureCapacity2(CUtil.StringToInt(fields[0]) - 1);
            blockHeights[idx] = CUtil.StringToDouble(fields[1]);
            if (!isInsideList()) listBuf = new StringBuilder();
            listIn[idx] = true;
            listBl[idx] = "";
            CUtil.appendField(listIndexes, CUtil.intToString(idx));
            return true;
        }

        if (tagName.value.equalsIgnoreCase("/LP")) {
            StringHolder idxStr = new StringHolder("0");
            CUtil.popLastField(listIndexes, idxStr);
            int idx = CUtil.StringToInt(idxStr.value);
            listIn[idx] = false;

            if (!isInsideList()) {
                if (listBuf == null)
                    listBl[idx] = "";
                else
                    listBl[idx] = listBuf.toString();
                listBuf = null;
            }
            if (listBl[idx].equals(""))
                return true;
            // Unlike the PH and PD trims, this loop also stops on an empty string.
            while ((!listBl[idx].endsWith("<")) &&
                    (!listBl[idx].equals(""))) {
                int pos = listBl[idx].length() - 1;
                listBl[idx] = CUtil.leftSubstring(listBl[idx], pos);
            }
            int pos = listBl[idx].length() - 1;
            listBl[idx] = CUtil.leftSubstring(listBl[idx], pos);
            // Only the outermost list is rendered, through fillRow. Nested lists only record their
            // text and fall through to return true.
            if (!isInsideList()) {
                return fillRow(idx);
            }
        }

        return true;
    }

}
