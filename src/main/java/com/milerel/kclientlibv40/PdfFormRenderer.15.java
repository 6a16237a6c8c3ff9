package com.milerel.kclientlibv40;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;
import android.os.Environment;

import java.io.File;
import java.util.Arrays;

public class PdfFormRenderer {

    CMyFormDlg formDialog = null;
    ServerConnection writer = null;
    PdfDocument pdfDocument = null;
    PdfDocument.Page page;
    PdfDocument.PageInfo pageInfo;
    HPDFDOC doc;
    TextFileReader charSource;
    String text;
    String label2;
    String jobName;
    int copies;
    double scale;
    boolean dryRun;
    boolean printing;
    boolean drawRaw;
    boolean debugMode;
    double cursorY;
    double offsetY;
    double pendingHeight;
    double lastHeight;
    int pageNumber;
    int layoutPass;
    int footerPass;

    double fontSize;
    String fontName;
    boolean bold;
    boolean italic;
    boolean underline;
    boolean strikethrough;
    int textColor;
    boolean cutPaper;
    String currentText;
    boolean autoFeed;
    int copies2;
    double marginTop;
    double bottomMargin;
    double pageHeight;
    double pageWidth;

    String[] lines;
    int[] rowStates;
    int lineCount;

    String bmpPath;
    String[] fieldLabels;
    RenderState[] blocks;
    double[] blockHeights;
    int[] blockFlags;
    int byteCount;
    String appDir;
    String adText;

    boolean createPage() {
        return doc.NewPDFPage(pageWidth * scale, pageHeight * scale, fontSize);
    }

    float measureWidth(String str) {
        return (float) (doc.GetTextWidth(str) / scale);
    }

    /**
     * Takes one output line off the front of workingText and leaves the rest there, returning ""
     * once the text is used up. A carriage return ends the line only if the text before it fits
     * wrapWidth; otherwise words are packed greedily up to wrapWidth.
     */
    String wrapNextLine(StringHolder workingText, float wrapWidth) {
        String accumulated;
        if (workingText.value.equals("")) {
            return "";
        }
        int newlinePos = workingText.value.indexOf('\r');
        if (newlinePos >= 0 && measureWidth(CUtil.leftSubstring(workingText.value, newlinePos)) <= wrapWidth) {
            accumulated = CUtil.leftSubstring(workingText.value, newlinePos);
            workingText.value = CUtil.substringFrom(workingText.value, newlinePos + 1);
            return accumulated;
        }
        int spacePos = workingText.value.indexOf(' ');
        // With no space left, the whole remainder is truncated to fit and the cut-off characters
        // are dropped, not carried to the next line.
        if (spacePos < 0) {
            String result = truncateToWidth(workingText.value, wrapWidth);
            workingText.value = "";
            return result;
        }
        accumulated = CUtil.leftSubstring(workingText.value, spacePos);
        workingText.value = CUtil.substringFrom(workingText.value, spacePos + 1);
        // A first word wider than wrapWidth is truncated, and its cut-off tail is lost.
        if (measureWidth(accumulated) > wrapWidth) {
            return truncateToWidth(accumulated, wrapWidth);
        }
        while (true) {
            spacePos = workingText.value.indexOf(' ');
            String candidate;
            if (spacePos < 0) {
                candidate = accumulated + " " + workingText.value;
            } else {
                candidate = accumulated + " " + CUtil.leftSubstring(workingText.value, spacePos);
            }
            if (measureWidth(candidate) > wrapWidth) {
                return accumulated;
            }
            if (spacePos < 0) {
                accumulated = accumulated + " " + workingText.value;
                workingText.value = "";
                return accumulated;
            }
            accumulated = accumulated + " " + CUtil.leftSubstring(workingText.value, spacePos);
            workingText.value = CUtil.substringFrom(workingText.value, spacePos + 1);
        }
    }

    /**
     * Right-aligns by prepending spaces. The result is never wider than targetWidth, a negative
     * target counts as zero, too-wide text loses characters from the right, and empty input stays
     * empty.
     */
    String padToWidth(String str, float targetWidth) {
        if (str.length() <= 0) {
            return str;
        }
        float minWidth = targetWidth < 0.0F ? 0.0F : targetWidth;
        double width = doc.GetTextWidth(str) / scale;
        if (width > minWidth) {
            while (width > minWidth) {
                str = CUtil.leftSubstring(str, str.length() - 1);
                width = doc.GetTextWidth(str) / scale;
            }
        } else if (width < minWidth) {
            while (width < minWidth) {
                str = " " + str;
                width = doc.GetTextWidth(str) / scale;
            }
            // The loop stops on the space that reached or passed the target, so dropping that one
            // leading space brings the width back below it.
            str = CUtil.rightSubstring(str, str.length() - 1);
        }
        return str;
    }

    String truncateToWidth(String str, float targetWidth) {
        float minWidth = targetWidth < 0.0F ? 0.0F : targetWidth;
        double width = doc.GetTextWidth(str) / scale;
        if (width > minWidth) {
            while (width > minWidth) {
                str = CUtil.leftSubstring(str, str.length() - 1);
                width = doc.GetTextWidth(str) / scale;
            }
        }
        return str;
    }

    /**
     * Same rules as padToWidth, but spaces go on both sides; the last pair is removed again, one
     * from each end, so the result stays under targetWidth.
     */
    String centerToWidth(String str, float targetWidth) {
        if (str.length() <= 0) {
            return str;
        }
        float minWidth = targetWidth < 0.0F ? 0.0F : targetWidth;
        double width = doc.GetTextWidth(str) / scale;
        if (width > minWidth) {
            while (width > minWidth) {
                str = CUtil.leftSubstring(str, str.length() - 1);
                width = doc.GetTextWidth(str) / scale;
            }
        } else if (width < minWidth) {
            while (width < minWidth) {
                str = " " + str + " ";
                width = doc.GetTextWidth(str) / scale;
            }
            str = CUtil.rightSubstring(str, str.length() - 1);
            str = CUtil.leftSubstring(str, str.length() - 1);
        }
        return str;
    }

    // Runs the page-start pass, then the row pass of every block currently being drawn
    boolean layoutAll() {
        StringHolder lineBuf = new StringHolder("");
        String[] tagParts = new String[60];
        IntHolder tagCount = new IntHolder(0);

        layoutPass = 0;
        while (dispatchCommand(lineBuf, tagParts, tagCount)) {
        }

        layoutPass = -1;
        for (int i = 0; i < lineCount; i++) {
            // Only blocks whose flag is 0, that is, inside drawSection, get their section pass
            // repeated on the new page.
            if (blockFlags[i] >= 0 && !layoutSection(i)) {
                return false;
            }
        }
        return true;
    }

    boolean layoutSection(int sectionIndex) {
        StringHolder lineBuf = new StringHolder("");
        String[] tagParts = new String[60];
        IntHolder tagCount = new IntHolder(0);

        rowStates[sectionIndex] = 0;
        while (dispatchCommand(lineBuf, tagParts, tagCount)) {
        }
        rowStates[sectionIndex] = -1;
        return true;
    }

    /**
     * Runs the footer pass from offsetY 0. When pendingHeight is 0 no footer is reserved and
     * nothing is dispatched.
     */
    boolean layoutPasses() {
        if (pendingHeight == 0.0) {
            return true;
        }
        StringHolder lineBuf = new StringHolder("");
        String[] tagParts = new String[60];
        IntHolder tagCount = new IntHolder(0);

        footerPass = 0;
        offsetY = 0.0;
        while (dispatchCommand(lineBuf, tagParts, tagCount)) {
        }
        footerPass = -1;
        return true;
    }

    /**
     * Runs the command stream once per row until the block is finished. Before each row of
     * positive height it checks the fit below cursorY plus lastHeight, which may start a new page.
     * The flag stays 0 meanwhile so a page break repeats this block's section pass.
     */
    boolean drawSection(int sectionIndex) {
        StringHolder lineBuf = new StringHolder("");
        String[] tagParts = new String[60];
        IntHolder tagCount = new IntHolder(0);

        blockFlags[sectionIndex] = 0;
        drawRaw = false;

        while (!blocks[sectionIndex].finished) {
            if (blockHeights[sectionIndex] > 0.0) {
                ensureSpace(-2.0, blockHeights[sectionIndex], currentText.equals(""));
            }
            while (dispatchCommand(lineBuf, tagParts, tagCount)) {
            }
            offsetY += blockHeights[sectionIndex];
            blockFlags[sectionIndex] = 0;
            CUtil.moveNext(blocks[sectionIndex]);
        }

        drawRaw = false;
        // Undoes the advance of the final row, so offsetY ends at the start of the last row drawn.
        offsetY -= blockHeights[sectionIndex];
        blockFlags[sectionIndex] = -1;
        return true;
    }

    boolean ensureSpace(double marker, double amount, boolean isText) {
        // marker = -1: check against cursorY
        // marker = -2: check against cursorY plus lastHeight
        // otherwise: check relative to offsetY plus marker
        if (pageHeight <= 0.0) {
            // A pageHeight of zero or less means there is no page limit, so every request fits.
            return true;
        }

        double availableHeight;
        // The full printable height is the limit when paper is cut, no footer is reserved, or the
        // footer itself is being drawn; otherwise pendingHeight is the limit.
        if (cutPaper || pendingHeight == 0.0 || footerPass >= 0) {
            availableHeight = pageHeight - marginTop - bottomMargin;
        } else {
            availableHeight = pendingHeight;
        }

        // The 0.1 tolerance stops rounding from forcing a break. With a limit of 200, cursorY 190
        // and amount 10, 200.1 >= 200 and the content fits.
        double available = availableHeight + 0.1;

        boolean hasRoom;
        if (marker == -1.0) {
            hasRoom = available >= cursorY + amount;
        } else if (marker == -2.0) {
            hasRoom = available >= cursorY + amount + lastHeight;
        } else {
            hasRoom = available >= marker + offsetY + amount;
        }

        if (hasRoom) {
            return true;
        }

        // Save text state before starting a new page
        boolean savedBold = bold;
        boolean savedItalic = italic;
        boolean savedUnderline = underline;
        boolean savedStrikethrough = strikethrough;
        String savedFontName = fontName;
        double savedFontSize = fontSize;
        int savedTextColor = textColor;

        // The footer goes on the old page first, except when cutting paper or when already inside
        // the footer pass, where it would recurse.
        if (!cutPaper && footerPass < 0 && !layoutPasses()) {
            return false;
        }

        if (!createPage()) {
            appendLog(700, "ERROR: cannot create pdf page!");
            return false;
        }

        offsetY = 0.0;
        cursorY = 0.0;
        pageNumber++;
        drawRaw = isText;

        // These passes dispatch commands that may change the style, so the saved state is restored
        // below and the interrupted content keeps its font and colour.
        if (!layoutAll()) {
            return false;
        }

        if (bold != savedBold) {
            bold = savedBold;
        }
        if (italic != savedItalic) {
            italic = savedItalic;
        }
        if (underline != savedUnderline) {
            underline = savedUnderline;
        }
        if (strikethrough != savedStrikethrough) {
            strikethrough = savedStrikethrough;
        }
        if (!fontName.equals(savedFontName) || fontSize != savedFontSize) {
            fontName = savedFontName;
            fontSize = savedFontSize;
            applyFont();
        }
        if (textColor != savedTextColor) {
            textColor = savedTextColor;
            doc.SetForeColor(Color.red(textColor), Color.green(textColor), Color.blue(textColor));
        }
        return true;
    }

    void drawText(double x, double y, String text) {
        byte[] encoded = CUtil.toLatin1Bytes(text);
        byte[] nullTerm = new byte[encoded.length + 1];
        System.arraycopy(encoded, 0, nullTerm, 0, encoded.length);
        nullTerm[encoded.length] = 0;
        // The text goes both as a string and as NUL-terminated Latin-1 bytes. y is lowered by 15%
        // of the font size, e.g. 1.5 for a 10-point font.
        doc.DrawText(text, nullTerm, x, y + fontSize * 0.15);
    }

    void drawTextBox(double x, double y, double width, double height, String alignment, String text) {
        byte[] encoded = CUtil.toLatin1Bytes(text);
        byte[] nullTerm = new byte[encoded.length + 1];
        System.arraycopy(encoded, 0, nullTerm, 0, encoded.length);
        nullTerm[encoded.length] = 0;
        doc.DrawText2(text, nullTerm, x, y + fontSize * 0.15, width, height + fontSize * 0.15, alignment);
    }

    // ===== ESC/POS bitmap printing =====

    boolean printEscBitmap(String pdfPath) {
        new File(CUtil.toPathWithSeparator(label2, false) + "KPrinter_Temp").mkdirs();
        bmpPath = CUtil.toForwardSlashes(CUtil.toPathWithSeparator(label2, false) + "KPrinter_Temp\\KPrinter_ESC.BMP");
        // copies is reset before rendering. The loop below sends files numbered 001 up to copies -
        // 1, so nothing is sent unless renderPage raises copies.
        copies = 1;

        if (!renderPage(pdfPath, false, true, true, 8.0, false, "")) {
            return false;
        }
        if (dryRun) {
            return true;
        }

        String esc = String.valueOf((char) 27);

        for (int i = 1; i < copies; i++) {
            byteCount = 0;
            String copyPath = CUtil.toForwardSlashes(CUtil.toPathWithSeparator(label2, false) + "KPrinter_Temp\\KPrinter_ESC_" + CUtil.padNumber(i, 3) + ".BMP");

            // ESC 3 24: set line spacing
            writeString(esc + "3" + String.valueOf((char) 24) + "\r\r");

            if (!sendBmpRaster(copyPath, 0.0)) {
                return false;
            }

            // ESC @: reset printer
            writeString(esc + "@");
            if (!sendJob(512, CDadosCarregados.errorCountB)) {
                return false;
            }
        }

        // Repeat for the remaining copies
        copies2--;
        // Each remaining copy renders and sends the whole job again by recursion, one level per
        // copy.
        if (copies2 > 0) {
            return printEscBitmap(pdfPath);
        }
        return true;
    }

    boolean sendBmpRaster(String bmpFilePath, double xOffset) {
        TextFileReader reader = new TextFileReader(1000);
        if (!reader.openPlain(bmpFilePath)) {
            appendLog(823, "Error opening temporary image file for printing!");
            return false;
        }

        ByteHolder byteVal = new ByteHolder((byte) 0);
        StringHolder strVal = new StringHolder("");
        StringHolder strVal2 = new StringHolder("");
        StringHolder strVal3 = new StringHolder("");
        StringHolder strVal4 = new StringHolder("");
        StringHolder strVal5 = new StringHolder("");

        if (reader.readString(2, strVal) != 2) {              // bfType
            appendLog(824, "Invalid BMP file format!");
            reader.close2();
            return false;
        }
        if (!strVal.value.equals("BM")) {
            appendLog(825, "Invalid BMP file format!");
            reader.close2();
            return false;
        }
        if (reader.readString(8, strVal) != 8) {             // bfSize and reserved fields
            appendLog(826, "Invalid BMP file format!");
            reader.close2();
            return false;
        }
        if (reader.readString(4, strVal2) != 4) {             // bfOffBits
            appendLog(827, "Invalid BMP file format!");
            reader.close2();
            return false;
        }
        if (reader.readString(4, strVal3) != 4) {             // biSize
            appendLog(828, "Invalid BMP file format!");
            reader.close2();
            return false;
        }
        if (reader.readString(4, strVal4) != 4) {             // biWidth
            appendLog(829, "Invalid BMP file format!");
            reader.close2();
            return false;
        }
        if (reader.readString(4, strVal5) != 4) {             // biHeight
            appendLog(830, "Invalid BMP file format!");
            reader.close2();
            return false;
        }
        if (reader.readString(2, strVal) != 2) {             // biPlanes
            appendLog(831, "Invalid BMP file format!");
            reader.close2();
            return false;
        }
        // biBitCount must be 1
        if (reader.readString(2, strVal) != 2
                || !strVal.value.equals(String.valueOf((char) 1) + String.valueOf((char) 0))) {
            appendLog(832, "Invalid BMP file format!");
            reader.close2();
            return false;
        }

        // Skip the rest of the info header
        int headerSize = (int) readLittleEndian(strVal3.value, 4);
        // Example: a 40-byte info header leaves 40 - 16 = 24 bytes to skip.
        int extraBytes = headerSize - 4 - 4 - 4 - 2 - 2;
        if (reader.readString(extraBytes, strVal) != extraBytes) {
            appendLog(833, "Invalid BMP file format!");
            reader.close2();
            return false;
        }

        // First byte of palette entry 0: zero means bit value 0 is black
        if (reader.readString(1, strVal) != 1) {
            appendLog(834, "Invalid BMP file format!");
            reader.close2();
            return false;
        }
        // When palette entry 0 starts with zero, the clear bits are the ones turned into dots.
        boolean isInverted = strVal.value.charAt(0) == 0;

        // Skip to pixel data
        int dataOffset = (int) readLittleEndian(strVal2.value, 4);
        // The palette byte already read is subtracted. Example: offset 62 with a 40-byte header
        // gives 62 - 14 - 40 - 1 = 7 bytes.
        int skipBytes = dataOffset - 14 - headerSize - 1;
        if (reader.readString(skipBytes, strVal) != skipBytes) {
            appendLog(835, "Invalid BMP file format!");
            reader.close2();
            return false;
        }

        int width = (int) readLittleEndian(strVal4.value, 4);
        int height = (int) readLittleEndian(strVal5.value, 4);

        // Each BMP row is padded to a multiple of 4 bytes
        int bytesPerRow = (int) (Math.ceil(Math.ceil(width / 8.0) / 4.0) * 4.0);
        // Each band covers 24 scanlines, the height of one ESC * 33 image line. bandBytes is 3
        // bytes per column plus 12, e.g. 1164 for width 384.
        int totalBandRows = (int) Math.ceil(height / 24.0);
        int bandBytes = width * 3 + 12;
        short columnCount = (short) width;
        ensureCapacity(totalBandRows * bandBytes + bandBytes);

        int[] plane0 = new int[width];
        int[] plane1 = new int[width];
        int[] plane2 = new int[width];

        int[][] planes = new int[][]{plane0, plane1, plane2};

        String esc = String.valueOf((char) 27);
        // This adjustment, the one per band and the one after the loop sum to zero over n bands:
        // (n - 1) - 2n + (n + 1).
        byteCount += (totalBandRows - 1) * bandBytes;

        // A height that is not a multiple of 24 starts the first band partway up. Example: height
        // 50 leaves 2 rows, so filling starts at plane 2 with bit value 4.
        int currentPlaneRow = height % 24;
        int planeIndex;
        int bitMask;
        if (currentPlaneRow > 0) {
            planeIndex = 2 - currentPlaneRow / 8;
            bitMask = 1 << currentPlaneRow % 8;
        } else {
            bitMask = 1;
            planeIndex = 2;
        }

        int currentScanline = 0;
        while (currentScanline < height) {
            Arrays.fill(plane0, 0);
            Arrays.fill(plane1, 0);
            Arrays.fill(plane2, 0);

            // Scanlines fill each column from bit 0 of plane 2 upward, moving on to plane 1 and
            // then plane 0.
            do {
                int bytesRead = 0;
                int col = 0;

                for (int x = 0; x < width; x += 8) {
                    reader.readByte(byteVal);
                    bytesRead++;
                    int bitVal = 128;

                    // The most significant bit is the leftmost pixel; bits past the width in the
                    // last byte are ignored.
                    for (int bit = 0; bit < 8 && x + bit < width; bit++) {
                        if (isInverted) {
                            if ((bitVal & CUtil.signedByteToChar(byteVal.value)) == 0) {
                                planes[planeIndex][col] |= bitMask;
                            }
                        } else if ((bitVal & CUtil.signedByteToChar(byteVal.value)) != 0) {
                            planes[planeIndex][col] |= bitMask;
                        }
                        bitVal >>= 1;
                        col++;
                    }
                }

                // Row padding bytes are read and discarded.
                while (bytesRead < bytesPerRow) {
                    reader.readByte(byteVal);
                    bytesRead++;
                }

                if (bitMask == 128) {
                    planeIndex--;
                    bitMask = 1;
                } else {
                    bitMask <<= 1;
                }
            } while (planeIndex >= 0 && (2 - planeIndex) * 8 + currentScanline <= height);

            // ESC $: horizontal position; ESC * '!': bit image, followed by column count low/high
            writeString(esc + "$" + encodeShort((int) xOffset)
                    + esc + "*!" + String.valueOf((char) (columnCount % 256))
                    + String.valueOf((char) (columnCount / 256)));

            // The column count before this went low byte first, e.g. 128 then 1 for width 384.
            // Each column then gets three bytes, plane 0 first.
            for (int i = 0; i < columnCount; i++) {
                appendChar((char) plane0[i]);
                appendChar((char) plane1[i]);
                appendChar((char) plane2[i]);
            }

            // ESC J 0: print the band
            writeString(esc + "J" + String.valueOf((char) 0));
            byteCount -= bandBytes * 2;

            // Every band after the first starts again at the lowest dot.
            planeIndex = 2;
            currentScanline += 24;
            bitMask = 1;
        }

        byteCount += (totalBandRows + 1) * bandBytes;
        reader.close2();
        return true;
    }

    /**
     * Same rendering and copy loop as printEscBitmap, but each page bitmap is also copied to
     * test.bmp in the public Downloads folder and sent through printBitmapFile between two ESC @
     * resets.
     */
    boolean saveEscBitmap(String pdfPath) {
        new File(CUtil.toPathWithSeparator(label2, false) + "KPrinter_Temp").mkdirs();
        bmpPath = CUtil.toForwardSlashes(CUtil.toPathWithSeparator(label2, false) + "KPrinter_Temp\\KPrinter_ESC.BMP");
        copies = 1;
        if (!renderPage(pdfPath, false, true, true, 8.0, false, "")) {
            return false;
        }
        if (dryRun) {
            return true;
        }
        String esc = String.valueOf((char) 27);
        for (int i = 1; i < copies; i++) {
            byteCount = 0;
            String bmpFile = CUtil.toForwardSlashes(CUtil.toPathWithSeparator(label2, false) + "KPrinter_Temp\\KPrinter_ESC_" + CUtil.padNumber(i, 3) + ".BMP");
            CUtil.copyFile(bmpFile, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/test.bmp", false, null, null);
            writeString(esc + "@");
            if (!printBitmapFile(bmpFile)) {
                return false;
            }
            writeString(esc + "@");
            if (!sendJob(512, CDadosCarregados.errorCountB)) {
                return false;
            }
        }
        copies2--;
        if (copies2 > 0) {
            return saveEscBitmap(pdfPath);
        }
        return true;
    }
}
