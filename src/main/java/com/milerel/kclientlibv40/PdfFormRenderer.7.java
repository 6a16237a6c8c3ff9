package com.milerel.kclientlibv40;
import android.graphics.pdf.PdfDocument;

/**
 * Builds printer command text for form fields and barcodes. CDadosCarregados.pendingCodeA picks
 * the command dialect: -4 uses caret commands, while every other value uses the PRINT/TEXT
 * dialect, in which only -3 also sends UNDERLINE, CENTER and RIGHT.
 */
public class PdfFormRenderer
{
    PdfDocument.PageInfo pageInfo;
    CMyFormDlg formDialog = null;
    OutputWriter writer = null;
    PdfDocument pdfDocument = null;
    String textValue;
    boolean done;
    CharSource charSource;
    String stringValue;
    String newLinePrefix;
    String newLineSuffix;
    double lastWidth;
    int layoutPass;
    int pageNumber;
    double cursorY;
    double offsetY;
    boolean cutPaper;
    String label2;
    String fontName;
    double fontSize;
    double charHeight;
    double scale2;
    double pageHeight;
    double marginLeft;
    double marginTop;
    double bottomMargin;
    double lastHeight;
    boolean underline;
    boolean bold;
    boolean italic;
    boolean italic2;
    int textColor;

    // Starts a new page when the requested height no longer fits on the current one
    boolean beginPage(double yLocation, double pageHeight2)
    {
        // A non-positive page height means pages are never broken, so every request fits.
        if (this.pageHeight <= 0.0D)
            return true;
        double usableHeight;
        // With cut paper, with no lastWidth, or when layoutPass is non-negative, the usable height
        // is the page height minus both margins. Otherwise lastWidth is used in its place.
        if (cutPaper || lastWidth == 0.0D || layoutPass >= 0)
            usableHeight = pageHeight - marginTop - bottomMargin;
        else
            usableHeight = lastWidth;
        // The 0.1 tolerance stops rounding in the summed heights from forcing a break when content
        // exactly fills the page.
        usableHeight += 0.10000000000000001D;
        // The yLocation codes match printText. -1 tests at the current cursor line, -2 tests one
        // lastHeight further down, and any other value is an absolute y shifted by offsetY.
        if (yLocation == -1.0D)
        {
            if (usableHeight >= cursorY + pageHeight2)
                return true;
        } else
        if (yLocation == -2D)
        {
            if (usableHeight >= cursorY + pageHeight2 + lastHeight)
                return true;
        } else
        if (usableHeight >= yLocation + offsetY + pageHeight2)
            return true;
        // The caller's style and font are saved here and written back after prepareNewPage and
        // processAllSegments have run. If either of them fails, false is returned and nothing is
        // restored.
        boolean bold1 = bold;
        boolean italic1 = italic;
        boolean underline1 = underline;
        boolean italic21 = italic2;
        String fontName2 = fontName;
        double fontSize2 = fontSize;
        int color = textColor;
        // prepareNewPage runs only on continuous paper in the final pass (layoutPass < 0).
        if (!cutPaper && layoutPass < 0 && !prepareNewPage())
            return false;
        String paperCommand;
        // In mode -4 the label is closed with ^XZ and a new one is opened whose ^LH home already
        // includes both margins, so offsetY is 0. The other dialect keeps offsetY at marginTop.
        // Sizes are multiplied by scale2: pageHeight 100 with scale2 8 gives ^LL800.
        if (CDadosCarregados.pendingCodeA == -4)
        {
            writeString("^XZ");
            offsetY = 0.0D;
            paperCommand = "^XA^MNN^MUD^PON^LL" + CUtil.DoubleToString(pageHeight * scale2, 12, 0) + "^LH" + CUtil.DoubleToString(marginLeft * scale2, 12, 0) + "," + CUtil.DoubleToString(marginTop * scale2, 12, 0);
        } else
        {
            writeString("PRINT" + newLinePrefix + newLineSuffix);
            offsetY = marginTop;
            paperCommand = "! " + CUtil.DoubleToString(marginLeft * scale2, 12, 3) + " 200 200 " + CUtil.DoubleToString(pageHeight * scale2, 12, 3) + " 1" + newLinePrefix + newLineSuffix;
        }
        // The pending marker is filled before the new [PAPEL] is written, so the new marker is
        // left for a later call.
        replaceInBuffer("[PAPEL]", paperCommand);
        writeString("[PAPEL]");
        cursorY = 0.0D;
        pageNumber++;
        if (!processAllSegments())
            return false;
        if (this.bold != bold1)
            this.bold = bold1;
        if (this.italic != italic1)
            this.italic = italic1;
        if (this.underline != underline1)
        {
            this.underline = underline1;
            // Only mode -3 sends a printer-side underline switch, so only there is the restored
            // state written out again.
            if (CDadosCarregados.pendingCodeA == -3)
            {
                if (underline1)
                    writeString("UNDERLINE ON" + newLinePrefix + newLineSuffix);
                else
                    writeString("UNDERLINE OFF" + newLinePrefix + newLineSuffix);
            }
        }
        if (this.italic2 != italic21)
            this.italic2 = italic21;
        // A restored font must also be measured again. Mode -4 reissues ^CF and recomputes
        // charHeight in updateFont; the other modes take charHeight from computeLabelLength.
        if (!fontName.equals(fontName2) || fontSize != fontSize2)
        {
            fontName = fontName2;
            fontSize = fontSize2;
            if (CDadosCarregados.pendingCodeA == -4)
            {
                updateFont();
            } else
            {
                charHeight = computeLabelLength();
            }
        }
        if (this.textColor != color)
            this.textColor = color;
        return true;
    }

    /**
     * Returns one barcode command, or "" for an unknown barcodeType. x, y and height are
     * multiplied by scale2 and truncated to int, while moduleWidth is sent as given. flag and
     * boxWidth never change the result.
     */
    String buildBarcode(String data, int barcodeType, int x, int y, int boxWidth, int height, boolean flag, int moduleWidth,
            double ratio, int rotation, boolean checkDigit, int level)
    {
        String code = data;
        String orientation = "B";
        double ratio1 = 2D;
        String result;
        if (CDadosCarregados.pendingCodeA == -4)
        {
            if (rotation == 90)
                orientation = "R";
            else
            if (rotation == 180)
                orientation = "I";
            else
            if (rotation != 270)
                orientation = "N";
            String origin = "^FO" + CUtil.intToString((int)((double)x * scale2)) + "," + CUtil.intToString((int)((double)y * scale2));
            // The ratio is clamped to 2..3 and then truncated, so both 1.5 and 2.5 are sent as 2.
            if (!(ratio < 2D))
            {
                if (ratio > 3D)
                    ratio1 = 3D;
                else
                    ratio1 = ratio;
            }
            String command;
            if (barcodeType == 1)
                command = origin + "^BY" + CUtil.intToString(moduleWidth) + "," + CUtil.intToString((int)ratio1) + "," + CUtil.intToString((int)((double)height * scale2)) + "^BC" + orientation + "," + CUtil.intToString((int)((double)height * scale2)) + ",N,N," + (checkDigit ? "Y" : "N") + ",A";
            else
            if (barcodeType == 2)
            {
                code = copyText(barcodeType, data);
                command = origin + "^BY" + CUtil.intToString(moduleWidth) + "," + CUtil.intToString((int)ratio1) + "," + CUtil.intToString((int)((double)height * scale2)) + "^B3" + orientation + "," + (checkDigit ? "Y" : "N") + "," + CUtil.intToString((int)((double)height * scale2)) + ",N,N";
            } else
            if (barcodeType == 3)
            {
                code = copyText(barcodeType, data);
                command = origin + "^BY" + CUtil.intToString(moduleWidth) + "," + CUtil.intToString((int)ratio1) + "," + CUtil.intToString((int)((double)height * scale2)) + "^BA" + orientation + "," + CUtil.intToString((int)((double)height * scale2)) + ",N,N," + (checkDigit ? "Y" : "N");
            } else
            if (barcodeType == 4)
                command = origin + "^BY" + CUtil.intToString(moduleWidth) + "," + CUtil.intToString((int)ratio1) + "," + CUtil.intToString((int)((double)height * scale2)) + "^B2" + orientation + "," + CUtil.intToString((int)((double)height * scale2)) + ",N,N," + (checkDigit ? "Y" : "N");
            else
            if (barcodeType == 5)
                command = origin + "^BY" + CUtil.intToString(moduleWidth) + "," + CUtil.intToString((int)ratio1) + "," + CUtil.intToString((int)((double)height * scale2)) + "^BK" + orientation + "," + (checkDigit ? "Y" : "N") + "," + CUtil.intToString((int)((double)height * scale2)) + ",N,N";
            else
            if (barcodeType == 6)
            {
                // A negative level falls back to 4 and anything above 8 is capped at 8.
                int securityLevel = level < 0 ? 4 : level > 8 ? 8 : level;
                command = origin + "^BY" + CUtil.intToString(moduleWidth) + "," + CUtil.intToString((int)ratio1) + "," + CUtil.intToString((int)((double)height * scale2)) + "^B7" + orientation + ",," + CUtil.intToString(securityLevel) + ",,,";
            } else
            if (barcodeType == 7)
                command = origin + "^BY" + CUtil.intToString(moduleWidth) + "," + CUtil.intToString((int)ratio1) + "," + CUtil.intToString((int)((double)height * scale2)) + "^BX" + orientation + "," + CUtil.intToString(moduleWidth) + ",200,,,,";
            else
            if (barcodeType == 8)
            {
                // Levels 0 to 3 pick L, M, Q and H; any other level keeps M. The letter and "A,"
                // lead the field data, so level 2 with data X gives QA,X.
                String correction = "M";
                if (level == 0)
                    correction = "L";
                else
                if (level == 1)
                    correction = "M";
                else
                if (level == 2)
                    correction = "Q";
                else
                if (level == 3)
                    correction = "H";
                command = origin + "^BQ,2," + CUtil.intToString(moduleWidth);
                code = correction + "A," + data;
            } else
            if (barcodeType == 9)
            {
                code = copyText(barcodeType, data);
                command = origin + "^BY" + CUtil.intToString(moduleWidth) + "," + CUtil.intToString((int)ratio1) + "," + CUtil.intToString((int)((double)height * scale2)) + "^BE" + orientation + "," + CUtil.intToString((int)((double)height * scale2)) + ",N,N";
            } else
            {
                return "";
            }
            result = command + "^FD" + code + "^FS";
        } else
        {
            if (barcodeType == 1 || barcodeType == 2 || barcodeType == 3 || barcodeType == 4 || barcodeType == 5 || barcodeType == 9)
            {
                String typeName = "128";
                if (barcodeType == 2)
                {
                    if (checkDigit)
                        typeName = "F39C";
                    else
                        typeName = "F39";
                } else
                if (barcodeType == 3)
                    typeName = "93";
                else
                if (barcodeType == 4)
                    typeName = "I2OF5";
                else
                if (barcodeType == 5)
                {
                    if (checkDigit)
                        typeName = "CODABAR16";
                    else
                        typeName = "CODABAR";
                    // Codabar needs A–D start and stop characters. A missing start gets A and a
                    // missing stop gets B, so 123 becomes A123B. The stop test runs on code, after
                    // the start has been added.
                    if (!data.startsWith("A") && !data.startsWith("B") && !data.startsWith("C") && !data.startsWith("D"))
                        code = "A" + data;
                    if (!code.endsWith("A") && !code.endsWith("B") && !code.endsWith("C") && !code.endsWith("D"))
                        code += "B";
                } else
                if (barcodeType == 9)
                    typeName = "EAN13";
                String ratioText = "3";
                // Exact ratios 1.5 to 3.5 map to codes 0 to 4. Other values in 2..3 send ratio×10
                // truncated (2.2 gives 22), and anything else sends 3.
                if (ratio == 1.5D)
                    ratioText = "0";
                else
                if (ratio == 2D)
                    ratioText = "1";
                else
                if (ratio == 2.5D)
                    ratioText = "2";
                else
                if (ratio == 3D)
                    ratioText = "3";
                else
                if (ratio == 3.5D)
                    ratioText = "4";
                else
                if (ratio >= 2D && ratio <= 3D)
                    ratioText = CUtil.intToString((int)(ratio * 10D));
                result = "B " + typeName + " " + CUtil.intToString(moduleWidth) + " " + ratioText + " " + CUtil.intToString((int)((double)height * scale2)) + " " + CUtil.intToString((int)((double)x * scale2)) + " " + CUtil.intToString((int)((double)y * scale2)) + " " + code;
                char prefix = '\0';
                // Both 90 and 270 select the V-prefixed vertical form; 180 prints like 0.
                if (rotation == 90)
                    prefix = 'V';
                else
                if (rotation == 270)
                    prefix = 'V';
                if (prefix != 0)
                    result = prefix + result;
            } else
            if (barcodeType == 6)
            {
                int securityLevel = level < 0 ? 4 : level > 8 ? 8 : level;
                String pdfCommand = "B PDF-417 " + CUtil.intToString((int)((double)x * scale2)) + " " + CUtil.intToString((int)((double)y * scale2)) + " " + CUtil.intToString(moduleWidth) + " " + CUtil.intToString(moduleWidth) + " 3" + " " + CUtil.intToString(securityLevel) + " " + newLinePrefix + newLineSuffix + data + newLinePrefix + newLineSuffix + "ENDPDF";
                char prefix = '\0';
                if (rotation == 90)
                    prefix = 'V';
                else
                if (rotation == 270)
                    prefix = 'V';
                result = pdfCommand;
                if (prefix != 0)
                    result = prefix + pdfCommand;
            } else
            if (barcodeType == 8)
            {
                String correction = "M";
                if (level == 0)
                    correction = "L";
                else
                if (level == 1)
                    correction = "M";
                else
                if (level == 2)
                    correction = "Q";
                else
                if (level == 3)
                    correction = "H";
                String qrCommand = "B QR " + CUtil.intToString((int)((double)x * scale2)) + " " + CUtil.intToString((int)((double)y * scale2)) + " 2 " + CUtil.intToString(moduleWidth) + " " + newLinePrefix + newLineSuffix + correction + "A," + data + newLinePrefix + newLineSuffix + "ENDQR";
                char prefix = '\0';
                if (rotation == 90)
                    prefix = 'V';
                else
                if (rotation == 270)
                    prefix = 'V';
                result = qrCommand;
                if (prefix != 0)
                    result = prefix + qrCommand;
            } else
            {
                result = "";
            }
            // The line ending is added only to a non-empty command, so an unknown type returns
            // exactly "".
            if (!result.equals(""))
                result = result + newLinePrefix + newLineSuffix;
        }
        return result;
    }

    /**
     * Returns a character-by-character copy of text; barcodeType does not alter it.
     */
    String copyText(int barcodeType, String text)
    {
        int length = text.length();
        String copy = "";
        for (int index = 0; index < length; index++)
        {
            text.charAt(index);
            copy = copy + text.charAt(index);
        }

        return copy;
    }

    /**
     * Snaps fontSize to a size the chosen font supports, sends ^CF, and updates charHeight.
     * Unknown font names use step 5 and height factor 1.8.
     */
    void updateFont()
    {
        double scaledSize = fontSize * scale2;
        double step = 13D;
        double heightFactor = 1.8D;
        if (fontName.equalsIgnoreCase("A"))
            step = 5D;
        else
        if (fontName.equalsIgnoreCase("B"))
        {
            step = 17D;
            heightFactor = 0.647D;
        } else
        if (fontName.equalsIgnoreCase("C") || fontName.equalsIgnoreCase("D"))
        {
            step = 10D;
        } else
        if (fontName.equalsIgnoreCase("E"))
        {
            step = 15D;
            heightFactor = 1.86667D;
        } else
        if (fontName.equalsIgnoreCase("F"))
        {
            heightFactor = 2D;
        } else
        if (fontName.equalsIgnoreCase("G"))
        {
            step = 40D;
            heightFactor = 1.5D;
        } else
        if (fontName.equalsIgnoreCase("H"))
        {
            heightFactor = 1.615D;
        } else
        {
            step = 5D;
        }
        // The scaled size is rounded down to a multiple of the font's step. For example, font B
        // with fontSize 10 and scale2 8 gives 80, which becomes 68, so fontSize becomes 8.5.
        double size = Math.floor(scaledSize / step) * step;
        // A size below one step would be 0, so it is raised to the smallest step.
        if (size == 0.0D)
            size = step;
        // charHeight is in page units with 10% added for line spacing; font B at 68 gives
        // 0.647×8.5×1.1 ≈ 6.05. fontSize is rewritten to the size actually sent, so later width
        // estimates match it.
        charHeight = heightFactor * size / scale2 * 1.1D;
        fontSize = size / scale2;
        writeString("^CF" + fontName + ",," + CUtil.DoubleToString(size, 12, 0));
    }

    /**
     * Cuts s to the number of characters estimated to fit in maxWidth page units. The character
     * width is the scaled size plus a per-font gap, or a fixed cell when fontSize is 0. Unknown
     * fonts count 1.0 per character.
     */
    String truncateToWidth(String s, double maxWidth)
    {
        double charWidth = 1.0D;
        if (fontName.equalsIgnoreCase("A"))
        {
            if (fontSize == 0.0D)
                charWidth = 6D / (float)scale2;
            else
                charWidth = (fontSize * scale2 + 1.0D) / (float)scale2;
        } else
        if (fontName.equalsIgnoreCase("B"))
        {
            if (fontSize == 0.0D)
                charWidth = 9D / (float)scale2;
            else
                charWidth = (fontSize * scale2 + 2D) / (float)scale2;
        } else
        if (fontName.equalsIgnoreCase("C"))
        {
            if (fontSize != 0.0D)
            {
                charWidth = (fontSize * scale2 + 2D) / (float)scale2;
            } else
            {
                charWidth = 12D / (float)scale2;
            }
        } else
        if (!fontName.equalsIgnoreCase("D"))
        {
            if (fontName.equalsIgnoreCase("E"))
            {
                if (fontSize == 0.0D)
                    charWidth = 20D / (float)scale2;
                else
                    charWidth = (fontSize * scale2 + 5D) / (float)scale2;
            } else
            if (fontName.equalsIgnoreCase("F"))
            {
                if (fontSize == 0.0D)
                    charWidth = 16D / (float)scale2;
                else
                    charWidth = (fontSize * scale2 + 3D) / (float)scale2;
            } else
            if (fontName.equalsIgnoreCase("G"))
            {
                if (fontSize == 0.0D)
                    charWidth = 48D / (float)scale2;
                else
                    charWidth = (fontSize * scale2 + 8D) / (float)scale2;
            } else
            if (fontName.equalsIgnoreCase("H"))
            {
                if (fontSize != 0.0D)
                    charWidth = (fontSize * scale2 + 6D) / (float)scale2;
                else
                    charWidth = 19D / (float)scale2;
            }
        } else
        if (fontSize != 0.0D)
        {
            charWidth = (fontSize * scale2 + 2D) / (float)scale2;
        } else
        {
            charWidth = 12D / (float)scale2;
        }
        // One character is held back as a margin. Font A with fontSize 10 and scale2 8 measures
        // 10.125 per character, so maxWidth 100 allows 9 − 1 = 8.
        int maxChars = (int)Math.floor(maxWidth / charWidth) - 1;
        if (s.length() > maxChars)
            s = CUtil.leftSubstring(s, maxChars);
        return s;
    }

    /**
     * yText ≥ 0 is an absolute y, -1 reuses the current line, and any other negative value moves
     * down by the previous line's height. The method always returns true.
     */
    boolean printText(String text, String alignment, String xText, String yText, String widthText)
    {
        boolean flag = false;
        // Mode -4 truncates by width in page units. The other modes fit the text to widthText
        // parsed as an int.
        if (CDadosCarregados.pendingCodeA == -4)
            text = truncateToWidth(text, CUtil.StringToDouble(widthText));
        else
        if (alignment.equalsIgnoreCase("R"))
            text = fitTextLeft(text, (double)CUtil.StringToInt(widthText));
        else
        if (alignment.equalsIgnoreCase("C"))
            text = fitTextCenter(text, (double)CUtil.StringToInt(widthText));
        else
            text = fitTextRight(text, (double)CUtil.StringToInt(widthText));
        int y = CUtil.StringToInt(yText);
        // The break test uses this line's charHeight plus one unit. yText is parsed as a double
        // here but as an int for placement.
        beginPage(CUtil.StringToDouble(yText), charHeight + 1.0D);
        // CENTER and RIGHT take the right edge (x + width + marginLeft, scaled) as their anchor.
        if (CDadosCarregados.pendingCodeA == -3)
            if (alignment.equalsIgnoreCase("C"))
                writeString("CENTER " + CUtil.DoubleToString((CUtil.StringToDouble(xText) + CUtil.StringToDouble(widthText) + marginLeft) * scale2, 12, 0) + newLinePrefix + newLineSuffix);
            else
            if (alignment.equalsIgnoreCase("R"))
                writeString("RIGHT " + CUtil.DoubleToString((CUtil.StringToDouble(xText) + CUtil.StringToDouble(widthText) + marginLeft) * scale2, 12, 0) + newLinePrefix + newLineSuffix);
        if (y >= 0)
        {
            if (CDadosCarregados.pendingCodeA == -4)
            {
                String xScaled = scaleToText(xText);
                writeString("^FO" + xScaled + "," + CUtil.DoubleToString(((double)y + offsetY) * scale2, 12, 0) + "^FB" + scaleToText(widthText) + ",1,0," + alignment + "^FD" + text + "^FS");
            } else
            {
                String font = fontName;
                String size = CUtil.DoubleToString(fontSize, 12, 0);
                String xScaled = scaleToText(xText);
                String yScaled = scaleToText(CUtil.DoubleToString((double)y + offsetY, 12, 3));
                writeString("TEXT " + font + " " + size + " " + xScaled + " " + yScaled + " " + text + newLinePrefix + newLineSuffix);
            }
            // cursorY holds the absolute line, so the -1 and -2 codes on the next call are
            // relative to it.
            cursorY = (double)y + offsetY;
        } else
        if (y == -1)
        {
            if (CDadosCarregados.pendingCodeA == -4)
            {
                writeString("^FO" + scaleToText(xText) + "," + CUtil.DoubleToString(cursorY * scale2, 12, 0) + "^FB" + scaleToText(widthText) + ",1,0," + alignment + "^FD" + text + "^FS");
            } else
            {
                writeString("TEXT " + fontName + " " + CUtil.DoubleToString(fontSize, 12, 0) + " " + scaleToText(xText) + " " + scaleToText(CUtil.DoubleToString(cursorY, 12, 3)) + " " + text + newLinePrefix + newLineSuffix);
            }
        } else
        {
            cursorY += lastHeight;
            if (CDadosCarregados.pendingCodeA == -4)
            {
                writeString("^FO" + scaleToText(xText) + "," + CUtil.DoubleToString(cursorY * scale2, 12, 0) + "^FB" + scaleToText(widthText) + ",1,0," + alignment + "^FD" + text + "^FS");
            } else
            {
                writeString("TEXT " + fontName + " " + CUtil.DoubleToString(fontSize, 12, 0) + " " + scaleToText(xText) + " " + scaleToText(CUtil.DoubleToString(cursorY, 12, 3)) + " " + text + newLinePrefix + newLineSuffix);
            }
        }
        // Resets the justification set above, so later lines print left-aligned.
        if (CDadosCarregados.pendingCodeA == -3 && (alignment.equalsIgnoreCase("C") || alignment.equalsIgnoreCase("R")))
            writeString("LEFT" + newLinePrefix + newLineSuffix);
        // The next -2 line advances by this font's height.
        lastHeight = charHeight;
        flag = true;
        return flag;
    }

    // Removes from the holder and returns the next line of text that fits in maxWidth
    String takeWrappedLine(StringRef line, int maxWidth)
    {
        if (line.value.equals(""))
            return "";
        // A '\r' ends the line only when the text before it fits. Otherwise the '\r' stays inside
        // a word and the normal word wrap applies.
        int crIndex = line.value.indexOf('\r');
        if (crIndex >= 0)
        {
            double lineWidth = CDadosCarregados.pendingCodeA == -3 ? textWidth(CUtil.leftSubstring(line.value, crIndex)) : CUtil.leftSubstring(line.value, crIndex).length();
            if (lineWidth <= (double)maxWidth)
            {
                String part = CUtil.leftSubstring(line.value, crIndex);
                line.value = CUtil.substringFrom(line.value, crIndex + 1);
                return part;
            }
        }
        int spaceIndex = line.value.indexOf(' ');
        // Text with no space is fitted as one piece and whatever does not fit is dropped.
        if (spaceIndex < 0)
        {
            String part = fitTextRight(line.value, (double)maxWidth);
            line.value = "";
            return part;
        }
        String result = CUtil.leftSubstring(line.value, spaceIndex);
        line.value = CUtil.substringFrom(line.value, spaceIndex + 1);
        double firstWidth = CDadosCarregados.pendingCodeA == -3 ? textWidth(result) : result.length();
        double limit = maxWidth;
        // A first word wider than the limit has already been removed from the holder, so its
        // cut-off tail is lost.
        if (firstWidth > limit)
            return fitTextRight(result, limit);
        do
        {
            int nextSpace = line.value.indexOf(' ');
            double candidateWidth;
            if (CDadosCarregados.pendingCodeA == -3)
            {
                if (nextSpace < 0)
                {
                    candidateWidth = textWidth(result + " " + line.value);
                } else
                {
                    candidateWidth = textWidth(result + " " + CUtil.leftSubstring(line.value, nextSpace));
                }
            } else
            if (nextSpace < 0)
                candidateWidth = (result + " " + line.value).length();
            else
                candidateWidth = (result + " " + CUtil.leftSubstring(line.value, nextSpace)).length();
            if (candidateWidth > limit)
                return result;
            // With no space left, the last word fits and the whole remainder is returned, leaving
            // the holder empty.
            if (nextSpace < 0)
                break;
            result = result + " " + CUtil.leftSubstring(line.value, nextSpace);
            line.value = CUtil.substringFrom(line.value, nextSpace + 1);
        } while (true);
        result = result + " " + line.value;
        line.value = "";
        return result;
    }
}
