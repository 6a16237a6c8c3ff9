package com.milerel.kclientlibv40;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.pdf.PdfDocument;

import com.StarMicronics.jasura.JAPrinter;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class PdfFormRenderer {
    //region Fields
    PdfDocument.Page page;
    CMyFormDlg formDialog = null;
    ServerConnection writer = null;
    PdfDocument pdfDoc = null;
    boolean printing;
    String label2;
    TextFileReader charSource;
    String examiner;
    String serialNumber;
    String number;
    String text;
    boolean print_escpos;
    int mode;
    String bmpPath;
    int copies;
    int copies2;
    String adText;
    boolean dryRun;
    int byteCount;
    byte[] buffer;
    //endregion

    //region Printer output
    boolean printBitmapFile(String path) {
        // Reads a 1-bit BMP and appends it as printer raster commands, either in the X3 run-length
        // form or as GS v 0. Every failure closes the file, logs a code and returns false.
        TextFileReader reader = new TextFileReader(1000);
        if (!reader.openPlain(path)) {
            appendLog(849, "Error opening temporary image file for printing!");
            return false;
        }

        ByteHolder gB = new ByteHolder((byte) 0);
        StringHolder dW1 = new StringHolder(""), dW2 = new StringHolder(""), dW3 = new StringHolder(""), dW4 = new StringHolder(""), dW5 = new StringHolder("");
        //read image header
        if (reader.readString(2, dW1) != 2) {
            appendLog(850, "Invalid BMP file format!");
            reader.close2();
            return false;
        }
        if (!dW1.value.equals("BM")) {
            appendLog(851, "Invalid BMP file format!");
            reader.close2();
            return false;
        }
        if (reader.readString(8, dW1) != 8) {
            appendLog(852, "Invalid BMP file format!");
            reader.close2();
            return false;
        }
        // Offset of the pixel data from the file start.
        if (reader.readString(4, dW2) != 4) {
            appendLog(853, "Invalid BMP file format!");
            reader.close2();
            return false;
        }
        // Information header size; lW_height below holds this value.
        if (reader.readString(4, dW3) != 4) {
            appendLog(854, "Invalid BMP file format!");
            reader.close2();
            return false;
        }
        if (reader.readString(4, dW4) != 4) {
            appendLog(858, "Invalid BMP file format!");
            reader.close2();
            return false;
        }
        if (reader.readString(4, dW5) != 4) {
            appendLog(856, "Invalid BMP file format!");
            reader.close2();
            return false;
        }
        if (reader.readString(2, dW1) != 2) {
            appendLog(857, "Invalid BMP file format!");
            reader.close2();
            return false;
        }
        // Only 1 bit per pixel is accepted: the bit count field must read 1, 0 in little-endian
        // order.
        if (reader.readString(2, dW1) != 2 || !dW1.value.equals(String.valueOf((char) 1) + String.valueOf((char) 0))) {
            appendLog(858, "Invalid BMP file format!");
            reader.close2();
            return false;
        }
        int lW_height = (int) (readLittleEndian(dW3.value, 4));     //skip information header
        // The 16 bytes already read from the information header (size, width, height, planes, bit
        // count) are not skipped again, so a 40-byte header skips 24.
        if (reader.readString(lW_height - 16, dW1) != lW_height - 16) {
            appendLog(859, "Invalid BMP file format!");
            reader.close2();
            return false;
        }

        //read color palette
        if (reader.readString(1, dW1) != 1) {
            appendLog(860, "Invalid BMP file format!");
            reader.close2();
            return false;
        }
        // Only the first byte of palette entry 0 is examined. When it is 0, that entry is taken as
        // black and every data byte is inverted so its pixels become set bits.
        boolean invertColors = (dW1.value.charAt(0) == 0);         //decide whether to invert the black/white colors

        // Skips the rest of the palette up to the pixel data. Example: offset 62 with a 40-byte
        // header gives 62 - 14 - 40 - 1 = 7 bytes, the remainder of two 4-byte entries.
        int skipBytes = (int) (readLittleEndian(dW2.value, 4)) - 14 - lW_height - 1;
        if (reader.readString(skipBytes, dW1) != skipBytes) {
            appendLog(861, "Invalid BMP file format!");
            reader.close2();
            return false;
        }

        //Initialize variables
        int bitmapWidth = (int) (readLittleEndian(dW4.value, 4));
        int bitmapHeight = (int) (readLittleEndian(dW5.value, 4));
        double lineBytes = Math.ceil(bitmapWidth / 8.0);
        double imgSize = bitmapHeight * lineBytes;
        // BMP rows are padded to a multiple of 4 bytes. Example: width 100 gives lineBytes 13 and
        // paddingBytes 16, and the 3 padding bytes per row are still read.
        int paddingBytes = (int) Math.ceil(lineBytes / 4.0) * 4;

        //create a lookup table of MASKS (nth bit is 0)
        byte[] arrBitmasks = new byte[]{(byte) -1, (byte) -2, (byte) -4, (byte) -8, (byte) -16, (byte) -32, (byte) -64, (byte) -128, (byte) 0};

        String pRaster = String.valueOf((char) 27);
        int lineLimit = CDadosCarregados.errorCountC;

        //convert the image to a printable format
        if (CDadosCarregados.pendingCodeA == -29) {
            //X3 raster command with run-length compression, at most 248 lines per cmd
            int maxLines = 248;
            if (bitmapHeight > maxLines) {
                int fullCmds = bitmapHeight / maxLines;
                int remainingLines = bitmapHeight % maxLines;
            } else {
                // A short image fits in one command, so the line count equals the height.
                maxLines = bitmapHeight;
            }
            int line = 0;
            byte prev_ch = 0;
            while (line < bitmapHeight) {
                int bytesPrinted = Math.min(maxLines, bitmapHeight - line);        //determine how many lines can be printed in this cmd
                int widthBytes = (int) lineBytes;
                char lineCount = (char) bytesPrinted;
                // The width in bytes and the line count each take a single character; the 248-line
                // cap keeps the count in range.
                writeString(pRaster + "X3" + String.valueOf((char) widthBytes) + String.valueOf(lineCount));

                int j = 0;
                int linesDone = 0;
                int lPrinted = 0;
                String sChar = "";
                int i4_RL = -1;
                while (reader.readByte(gB)) {                                //read all bytes
                    if (j < lineBytes - 1.0) {
                        //invert bits
                        if (invertColors) gB.value = (byte) ~CUtil.signedByteToChar(gB.value);
                    } else if (j == lineBytes - 1.0) {
                        //mask bits that are not used in final column
                        if (invertColors) gB.value = (byte) ~CUtil.signedByteToChar(gB.value);
                        // Clears the bits beyond the image width in the last data byte, which
                        // inversion would otherwise set. Example: width 100 gives index 104 - 100
                        // = 4, mask 0xF0.
                        gB.value = (byte) (CUtil.signedByteToChar(gB.value) & CUtil.signedByteToChar(arrBitmasks[widthBytes * 8 - bitmapWidth]));
                    }

                    //run-length enc
                    if (i4_RL == -1) {
                        // The first byte opens a new pending string. i4_RL counts the repeats
                        // after the first byte of the current run.
                        sChar = String.valueOf((char) gB.value);
                        prev_ch = gB.value;
                        i4_RL = 0;
                    } else {
                        if (prev_ch == gB.value) {
                            i4_RL++;
                            sChar = sChar + String.valueOf((char) gB.value);
                        } else {
                            // Only runs of at least 3 equal bytes are coded as runs, and shorter
                            // repeats stay in the literal string. Literal bytes before the run go
                            // out first as 128 + length, then the run as 192 + run length and one
                            // byte. Example: A B C C C then D writes 130 A B, then 195 C, and D
                            // starts a new string.
                            if (i4_RL >= 2) {
                                if (sChar.length() > i4_RL + 1)
                                    writeString(String.valueOf((char) (128 + sChar.length() - (i4_RL + 1))) + CUtil.leftSubstring(sChar, sChar.length() - (i4_RL + 1)));
                                i4_RL += 192;
                                writeString(String.valueOf((char) (1 + i4_RL)) + CUtil.rightSubstring(sChar, 1));
                                sChar = String.valueOf((char) gB.value);
                                prev_ch = gB.value;
                            } else {
                                sChar = sChar + String.valueOf((char) gB.value);
                                prev_ch = gB.value;
                            }
                            i4_RL = 0;
                        }

                        //flush when the run or the literal string reaches 62 bytes
                        if (sChar.length() >= 62 && i4_RL < 2 || i4_RL + 1 >= 62) {
                            // Capping both at 62 keeps literal codes at most 190, below the run
                            // base of 192, and run codes at most 254.
                            if (i4_RL >= 2) {
                                if (sChar.length() > i4_RL + 1)
                                    writeString(String.valueOf((char) (128 + sChar.length() - (i4_RL + 1))) + CUtil.leftSubstring(sChar, sChar.length() - (i4_RL + 1)));
                                i4_RL += 192;
                                writeString(String.valueOf((char) (1 + i4_RL)) + CUtil.rightSubstring(sChar, 1));
                            } else
                                writeString(String.valueOf((char) (128 + sChar.length())) + CUtil.leftSubstring(sChar, sChar.length()));
                            sChar = "";
                            i4_RL = -1;
                        }
                    }

                    ++lPrinted;
                    ++j;
                    // Pending bytes are flushed at each padded row end, so no coded segment spans
                    // two raster lines.
                    if (lPrinted >= paddingBytes) {                 //move to the next raster line (by padding)
                        if (sChar.length() > 0) {                //write last string for line
                            if (i4_RL >= 2) {
                                if (sChar.length() > i4_RL + 1)
                                    writeString(String.valueOf((char) (128 + sChar.length() - (i4_RL + 1))) + CUtil.leftSubstring(sChar, sChar.length() - (i4_RL + 1)));
                                i4_RL += 192;
                                writeString(String.valueOf((char) (1 + i4_RL)) + CUtil.rightSubstring(sChar, 1));
                            } else
                                writeString(String.valueOf((char) (128 + sChar.length())) + CUtil.leftSubstring(sChar, sChar.length()));
                            sChar = "";
                            i4_RL = -1;
                        }
                        line++;
                        linesDone++;
                        j = 0;
                        lPrinted = 0;
                    }

                    // Stops after the line count announced in this command's header. The next
                    // command continues from the current file position.
                    if (linesDone >= maxLines) break;
                }
                // Closes the command with the same line count as its header.
                writeString(pRaster + "X2" + String.valueOf(lineCount));
            }
        } else {
            //GS v 0 raster command, split into several cmds when a line limit is set
            boolean breakPrint;
            int linesPerCmd;
            if (lineLimit > 0) {
                lineLimit -= 100;
                // The byte budget per command is divided by the padded row size. Example: a limit
                // of 4196 leaves 4096, which gives 256 lines with 16-byte rows. A limit of 100 or
                // less uses 1028 instead.
                linesPerCmd = (lineLimit <= 0 ? 1028 : lineLimit) / paddingBytes;
                breakPrint = (bitmapHeight > linesPerCmd);
            } else {
                breakPrint = false;
                linesPerCmd = 0;
            }
            int cmdCount;
            if (breakPrint) {
                cmdCount = bitmapHeight / linesPerCmd;
                if (bitmapHeight % linesPerCmd > 0) cmdCount++;
            } else {
                linesPerCmd = bitmapHeight;
                cmdCount = 1;
            }
            // Each GS v 0 header is 8 bytes: 29, 'v', '0', mode, then width and line count as
            // low/high byte pairs.
            int cmdBytes = cmdCount * 8;
            ensureCapacity((int) (cmdBytes + imgSize));
            //idx_lastLine   keeps track of vertical position
            int idx_lastline;
            // endPos is the end of all commands plus image data. BMP rows are stored bottom-up, so
            // the buffer is filled from this end backwards to put the top row first. Example: 600
            // lines of 13 bytes at 256 lines per command gives 3 commands, 24 header bytes and
            // 7800 data bytes.
            int endPos = idx_lastline = cmdBytes + (byteCount + (int) imgSize);
            int line = 0;
            while (line < bitmapHeight) {
                int bytesPrinted = Math.min(linesPerCmd, bitmapHeight - line);    //determine how many lines can be printed in this cmd
                int chunkBytes = (int) (bytesPrinted * lineBytes);
                // Each chunk steps back over its data and its 8-byte header, so the first chunk
                // read, which holds the bottom rows, ends up last.
                idx_lastline -= chunkBytes + 8;
                byteCount = idx_lastline;
                String pCmd = String.valueOf((char) 29);
                String zero = String.valueOf((char) 0);
                int widthBytes = (int) lineBytes;
                writeString(pCmd + "v0" + zero + String.valueOf((char) (widthBytes % 256)) + String.valueOf((char) (widthBytes / 256)) + String.valueOf((char) (bytesPrinted % 256)) + String.valueOf((char) (bytesPrinted / 256)));
                //rows are placed from the end of the cmd backwards
                int rowPos = byteCount + chunkBytes - widthBytes;
                // rowPos starts at the last row slot of this chunk and moves back one row width
                // after each padded row.
                byteCount = rowPos;

                int j = 0;
                int linesDone = 0;
                int lPrinted = 0;
                while (reader.readByte(gB)) {                                //read all bytes
                    if (j < lineBytes - 1.0) {
                        //invert bits
                        if (invertColors) gB.value = (byte) ~CUtil.signedByteToChar(gB.value);
                    } else if (j == lineBytes - 1.0) {
                        //mask bits that are not used in final column
                        if (invertColors) gB.value = (byte) ~CUtil.signedByteToChar(gB.value);
                        gB.value = (byte) (CUtil.signedByteToChar(gB.value) & CUtil.signedByteToChar(arrBitmasks[widthBytes * 8 - bitmapWidth]));
                    }
                    appendByte(gB.value);
                    ++lPrinted;
                    ++j;
                    if (lPrinted >= paddingBytes) {                 //move to the next raster line (by padding)
                        rowPos = (int) (rowPos - lineBytes);
                        byteCount = rowPos;
                        line++;
                        linesDone++;
                        j = 0;
                        lPrinted = 0;
                    }

                    if (linesDone >= linesPerCmd) break;
                }
            }
            // Leaves the write position after the whole image, so the output that follows, such as
            // the trailing "\r", is appended behind it.
            byteCount = endPos;
        }

        writeString("\r");     // divider
        reader.close2();
        return true;
    }

    boolean printPages(String filename) {
        new File(CUtil.toPathWithSeparator(label2, false) + "KPrinter_Temp").mkdirs();
        bmpPath = CUtil.toForwardSlashes(CUtil.toPathWithSeparator(label2, false) + "KPrinter_Temp\\KPrinter_ASURA.BMP");
        // copies is reset before rendering. The loop below prints files numbered 1 to copies - 1,
        // so if it is still 1 afterwards nothing is printed.
        copies = 1;

        if (!renderPage(filename, false, true, false, 8.0, false, "")) return false;

        JAPrinter printer;
        try {
            printer = new JAPrinter();
            printer.a();
            printer.b(16);
        } catch (Exception ex) {
            appendLog(863, "Error connecting to printer!\r\n" + ex.getMessage());
            return false;
        } catch (Error err) {
            // Errors are caught as well as exceptions, so a failure while connecting is logged and
            // returns false instead of propagating.
            appendLog(866, "Error connecting to printer!\r\n" + err.getMessage());
            return false;
        }

        for (int i = 1; i < copies; i++) {
            String fileTo = CUtil.toForwardSlashes(CUtil.toPathWithSeparator(label2, false) + "KPrinter_Temp\\KPrinter_ASURA_" + CUtil.padNumber(i, 3) + ".BMP");
            try {
                // The status is checked before each file and again after it is sent, and any
                // failure ends the whole job.
                if (printer.c().o) {
                    appendLog(867, "Error printing!\r\nNo paper detected!");
                    try {
                        // printer.b() runs on every exit after connecting. Its own exceptions are
                        // ignored so the first logged error stands.
                        printer.b();
                    } catch (Exception ignored) {
                    }
                    return false;
                }
                if (printer.c().b) {
                    appendLog(868, "Error printing!\r\nPrinter is offline!");
                    try {
                        printer.b();
                    } catch (Exception ignored) {
                    }
                    return false;
                }
                Bitmap bmp = BitmapFactory.decodeFile(fileTo);

                //print to the printer, in slices of at most 3000 lines
                if (bmp.getHeight() <= 3000) printer.a(bmp);
                else {
                    int y = 0;
                    while (y < bmp.getHeight()) {
                        // Tall images go out in slices of at most 3000 lines. Example: 7000 lines
                        // go out as 3000, 3000 and 1000.
                        int bmpHeight = Math.min(3000, bmp.getHeight() - y);
                        printer.a(Bitmap.createBitmap(bmp, 0, y, bmp.getWidth(), bmpHeight));
                        y += bmpHeight;
                    }
                }

                printer.a(true);
                CUtil.sleepMillis(250);

                if (printer.c().o) {
                    appendLog(869, "Error printing!\r\nNo paper detected!");
                    try {
                        printer.b();
                    } catch (Exception ignored) {
                    }
                    return false;
                }
            } catch (Exception ex) {
                appendLog(864, "Error sending data to printer!\r\n" + ex.getMessage());
                try {
                    printer.b();
                } catch (Exception ignored) {
                }
                return false;
            }
        }

        try {
            printer.b();
        } catch (Exception ex) {
            appendLog(865, "Error disconnecting from printer!\r\n" + ex.getMessage());
            return false;
        }

        // Each call uses up one of copies2. A value of 3 renders and prints three times, and a
        // value of 0 or less still gives one run.
        --copies2;
        if (copies2 > 0) return printPages(filename);
        else return true;
    }

    /**
     * Builds one complete job per rendered file in buffer and sends it; with dryRun only the
     * rendering is done.
     */
    boolean printEscPages(String filename) {
        new File(CUtil.toPathWithSeparator(label2, false) + "KPrinter_Temp").mkdirs();
        bmpPath = CUtil.toForwardSlashes(CUtil.toPathWithSeparator(label2, false) + "KPrinter_Temp\\KPrinter_ESC.BMP");
        copies = 1;
        if (!renderPage(filename, false, true, true, 8.0, false, "")) return false;
        if (dryRun) return true;

        String PRN = String.valueOf((char) 27);
        for (int i = 1; i < copies; i++) {
            String fileTo = CUtil.toForwardSlashes(CUtil.toPathWithSeparator(label2, false) + "KPrinter_Temp\\KPrinter_ESC_" + CUtil.padNumber(i, 3) + ".BMP");
            // Each file starts a new job at the start of the buffer.
            byteCount = 0;
            // The header below is written straight into buffer by Arrays.fill, so it must fit: 350
            // + 2 + 4 + 15 + 117 = 488 bytes, within the 500 ensured.
            ensureCapacity(500);
            Arrays.fill(buffer, 0, 350, (byte) 0);  //add empty rasters
            byteCount = 350;
            writeString(PRN + "@");

            //set printer to generate bit-image
            writeString(PRN + "ia" + String.valueOf((char) 1));
            writeString(PRN + "iUw" + String.valueOf((char) 1) + "?" + String.valueOf((char) 3) + "h" + String.valueOf((char) 0) + String.valueOf((char) 0) + "f" + String.valueOf((char) 22) + String.valueOf((char) 0) + "?" + String.valueOf((char) 3));
            //add spacing between header and data
            Arrays.fill(buffer, byteCount, byteCount + 117, (byte) 0);
            byteCount += 117;

            //write the bitmap file
            if (!EncodeBmpRaster(fileTo)) return false;

            writeString(String.valueOf((char) 26));

            writeString(PRN + "@");
            // Stops at the first job that fails to send, skipping the remaining files and copies.
            if (!SendJob(512, CDadosCarregados.errorCountB)) return false;
        }

        --copies2;
        if (copies2 > 0) return printEscPages(filename);
        else return true;
    }

    /**
     * Appends one 'g' command per line of maxPrintBytes bytes, compressed in PackBits style. A
     * header n from 0 up means n + 1 literal bytes follow, and a header of -n means the next byte
     * repeats n + 1 times.
     */
    boolean EncodeBmpRaster(String path) {
        TextFileReader reader = new TextFileReader(1000);
        if (!reader.openPlain(path)) {
            appendLog(885, "Error opening temporary image file for printing!");
            return false;
        }

        ByteHolder gB = new ByteHolder((byte) 0);
        StringHolder dW1 = new StringHolder(""), dW2 = new StringHolder(""), dW3 = new StringHolder(""), dW4 = new StringHolder(""), dW5 = new StringHolder("");
        //read image header
        if (reader.readString(2, dW1) != 2) {
            appendLog(886, "Invalid BMP file format!");
            reader.close2();
            return false;
        }
        if (!dW1.value.equals("BM")) {
            appendLog(887, "Invalid BMP file format!");
            reader.close2();
            return false;
        }
        if (reader.readString(8, dW1) != 8) {
            appendLog(888, "Invalid BMP file format!");
            reader.close2();
            return false;
        }
        if (reader.readString(4, dW2) != 4) {
            appendLog(889, "Invalid BMP file format!");
            reader.close2();
            return false;
        }
        if (reader.readString(4, dW3) != 4) {
            appendLog(890, "Invalid BMP file format!");
            reader.close2();
            return false;
        }
        if (reader.readString(4, dW4) != 4) {
            appendLog(891, "Invalid BMP file format!");
            reader.close2();
            return false;
        }
        if (reader.readString(4, dW5) != 4) {
            appendLog(892, "Invalid BMP file format!");
            reader.close2();
            return false;
        }
        if (reader.readString(2, dW1) != 2) {
            appendLog(893, "Invalid BMP file format!");
            reader.close2();
            return false;
        }
        if (reader.readString(2, dW1) != 2 || !dW1.value.equals(String.valueOf((char) 1) + String.valueOf((char) 0))) {
            appendLog(894, "Invalid BMP file format!");
            reader.close2();
            return false;
        }
        int lW_height = (int) (readLittleEndian(dW3.value, 4));      //skip information header
        if (reader.readString(lW_height - 16, dW1) != lW_height - 16) {
            appendLog(895, "Invalid BMP file format!");
            reader.close2();
            return false;
        }

        //read color palette
        if (reader.readString(1, dW1) != 1) {
            appendLog(896, "Invalid BMP file format!");
            reader.close2();
            return false;
        }
        boolean invertColors = (dW1.value.charAt(0) == 0);          //decide whether to invert the black/white colors

        int skipBytes = (int) (readLittleEndian(dW2.value, 4)) - 14 - lW_height - 1;
        if (reader.readString(skipBytes, dW1) != skipBytes) {
            appendLog(897, "Invalid BMP file format!");
            reader.close2();
            return false;
        }

        //Initialize variables
        int bitmapWidth = (int) (readLittleEndian(dW4.value, 4));
        int bitmapHeight = (int) (readLittleEndian(dW5.value, 4));
        double lineBytes = Math.ceil(bitmapWidth / 8.0);
        int maxPrintBytes = (int) lineBytes;
        Math.ceil(lineBytes / 4.0);
        String PRN = String.valueOf((char) 27);

        //compression mode
        writeString(PRN + "iz" + String.valueOf((char) 134) + String.valueOf((char) 10) + String.valueOf((char) 102) + String.valueOf((char) 0));
        // ByteBuffer writes big-endian, so the next line reverses the bytes. Example: height 1000
        // gives 00 00 03 E8, which is sent as E8 03 00 00.
        byte[] bytes = ByteBuffer.allocate(4).putInt(bitmapHeight).array();
        byte[] barr = new byte[]{bytes[3], bytes[2], bytes[1], bytes[0]};     //line count, little-endian
        appendBytes(barr, 4);
        writeString(String.valueOf((char) 0) + String.valueOf((char) 0));
        writeString(PRN + "id" + String.valueOf((char) 0) + String.valueOf((char) 0));
        writeString("M" + String.valueOf((char) 2));

        //raster line command: 'g', 0, length, compressed data
        byte[] bmpCmd = new byte[2 * maxPrintBytes + 3];
        // Sized for 3 command bytes plus at most 2 output bytes per input byte, because every byte
        // that opens a literal or ends a run adds a header byte.
        bmpCmd[0] = 103;
        bmpCmd[1] = 0;
        bmpCmd[2] = 0;

        // The literal length byte stays 0 while a string is open and is filled in once the string
        // ends.
        int lCmdPos = 0;        //position of the length byte of the current literal string
        byte data = 0;
        boolean eof = false;         //keeps track whether we reached EOF
        do {                   //keep writing lines until eof
            boolean first = true;                //first byte in a line
            int repeat = 0;
            int len = 3;                      //data written within the current cmd (first 3 bytes are the command itself)
            int literalCount = 0;

            for (int col = 0; col < maxPrintBytes; col++) {                            //read one line
                if (!reader.readByte(gB)) {          //no more image data to read
                    eof = true;
                    break;
                }
                //invert bits
                if (invertColors) gB.value = (byte) ~CUtil.signedByteToChar(gB.value);

                if (first) {
                    data = gB.value;
                    first = false;
                } else {
                    // Example for the line A B C C: the output is g, 0, 5, then 1 A B (two
                    // literals) and -1 C (C twice).
                    if (gB.value == data) {
                        repeat++;
                        byte repeatByte = (byte) repeat;
                        // The open literal is closed with its count minus one as its header,
                        // matching the n + 1 rule.
                        if (literalCount > 0) {
                            literalCount--;
                            bmpCmd[lCmdPos] = (byte) literalCount;
                            repeat = repeatByte;
                            literalCount = 0;
                            lCmdPos = 0;
                            continue;
                        }
                        repeat = repeatByte;
                        // continue skips the reset of repeat at the bottom of the loop, so the run
                        // keeps counting.
                        continue;
                    }
                    byte literalByte;
                    // data, the previous byte, is written only once a different byte arrives,
                    // either inside a literal or as the end of a run.
                    if (repeat == 0) {         //this is a regular byte in a string
                        int pos;
                        if (literalCount == 0) {              //first byte in a string is a space for the length byte
                            pos = len + 1;
                            bmpCmd[len] = 0;
                            lCmdPos = len;
                        } else {
                            pos = len;
                        }
                        len = pos + 1;
                        bmpCmd[pos] = data;
                        literalCount++;
                        literalByte = (byte) literalCount;
                    } else {                       //store repeat count and byte
                        int pos = len + 1;
                        // -repeat means repeat + 1 copies: 4 equal bytes leave repeat at 3 and
                        // write -3 and then the byte.
                        bmpCmd[len] = (byte) (repeat * -1);
                        bmpCmd[pos] = data;
                        len = pos + 1;
                        literalByte = 0;
                    }
                    data = gB.value;
                    // After a run literalByte is 0, so the next different byte starts a new string
                    // with its own length byte.
                    literalCount = literalByte;
                }
                repeat = 0;
            }

            // The last pending byte is still held in data. If the file ended at the start of a
            // line, first is still true and nothing is written.
            if (!first) {              //write the pending byte and the line cmd
                int end;
                if (repeat == 0) {
                    int pos;
                    if (literalCount == 0) {
                        pos = len + 1;
                        bmpCmd[len] = 0;
                    } else {
                        bmpCmd[lCmdPos] = (byte) literalCount;
                        pos = len;
                    }
                    end = pos + 1;
                    bmpCmd[pos] = data;
                } else {
                    int pos = len + 1;
                    bmpCmd[len] = (byte) (repeat * -1);
                    end = pos + 1;
                    bmpCmd[pos] = data;
                }
                // The length byte counts everything after the 3-byte command prefix.
                bmpCmd[2] = (byte) (end - 3);
                appendBytes(bmpCmd, end);   //write cmd to printer
            }
        } while (!eof);
        reader.close2();                          //close image file
        return true;
    }

    //prints bitmap line-by-line
    boolean printEscBitmap2(String filename) {
        new File(CUtil.toPathWithSeparator(label2, false) + "KPrinter_Temp").mkdirs();
        bmpPath = CUtil.toForwardSlashes(CUtil.toPathWithSeparator(label2, false) + "KPrinter_Temp\\KPrinter_ESC.BMP");
        copies = 1;

        if (!renderPage(filename, false, true, true, 8.0, false, "")) return false;
        if (dryRun) return true;

        for (int i = 1; i < copies; i++) {
            String fileTo = CUtil.toForwardSlashes(CUtil.toPathWithSeparator(label2, false) + "KPrinter_Temp\\KPrinter_ESC_" + CUtil.padNumber(i, 3) + ".BMP");

            // Each file starts a new job at the start of the buffer.
            byteCount = 0;

            //write the bitmap file
            if (!printBitmap(fileTo)) return false;
            if (!SendJob(512, CDadosCarregados.errorCountB)) return false;
        }

        --copies2;
        if (copies2 > 0) return printEscBitmap2(filename);
        else return true;
    }
    //endregion

}
