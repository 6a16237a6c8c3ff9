package com.milerel.kclientlibv40;

import android.graphics.pdf.PdfDocument;
import java.io.FileOutputStream;

public class PdfFormRenderer {
    // PdfDocument and page metadata used when rendering to a PDF file
    PdfDocument.PageInfo pageInfo;
    PdfDocument.Page page;
    CMyFormDlg formDialog = null;
    // Writer that receives command bytes when printing to a physical printer
    PrinterOutput writer = null;
    PdfDocument pdfDocument = null;

    boolean printing;
    boolean debugMode;
    String label2;
    // Form file currently being read
    InputFile charSource;
    int tempFileIndex;
    int lineIndex;
    String dateFormat;
    String timeFormat;
    String decimalSeparator;
    String groupSeparator;
    String auxText;
    int pageNumber;
    boolean capturing;
    boolean inHeader;
    boolean suppressed;
    String currentText;
    int lastRow;
    int layoutPass;
    int pageCounter;
    double workingY;
    double pageOffsetY;
    boolean autoFeed;
    boolean cutPaper;
    // Number of copies still to print
    int copies2;
    String outputText;
    String fontName;
    double fontSize;
    double charHeight;
    // Printer resolution from the PR command
    double scale2;
    // Page size and margins from the PP command
    double pageHeight;
    double baseMargin;
    double pageWidth;
    double marginLeft;
    double marginTop;
    double boxWidth;
    double bottomMargin;
    double offsetX;
    double offsetY2;
    double verticalAdvance;
    boolean underline;
    boolean bold;
    boolean italic;
    boolean dryRun;
    boolean drawRaw;
    // Output bytes and their count
    int byteCount;
    byte[] buffer;

    // Sends a 1-bit BMP file to the printer as run-length encoded raster blocks (ESC v),
    // at most 255 rows per block.
    boolean printBitmap(String bitmapFileName) {
        InputFile TXTInput = new InputFile(1000);
        if ( ! TXTInput.openBinary(bitmapFileName) ) {
            appendLog(991, "Error opening temporary image file for printing!");
            return false;
        }
        ByteHolder bTemp2 = new ByteHolder((byte) 0);
        StringHolder sTemp = new StringHolder("");
        StringHolder sDataOffset = new StringHolder("");
        StringHolder sHeaderSize = new StringHolder("");
        StringHolder sImageWidth = new StringHolder("");
        StringHolder sImageHeight = new StringHolder("");
        // First two characters should be "BM"
        if ( TXTInput.read(2, sTemp) != 2 ) {
            appendLog(992, "Invalid BMP file format!");
            TXTInput.close();
            return false;
        }
        if ( !sTemp.value.equals( "BM" )) {
            appendLog(993, "Invalid BMP file format!");
            TXTInput.close();
            return false;
        }
        // File size and reserved bytes are skipped
        if ( TXTInput.read(8, sTemp) != 8 ) {
            appendLog(994, "Invalid BMP file format!");
            TXTInput.close();
            return false;
        }
        // Offset of the bitmap data
        if ( TXTInput.read(4, sDataOffset) != 4 ) {
            appendLog(995, "Invalid BMP file format!");
            TXTInput.close();
            return false;
        }
        // Size of the info header
        if ( TXTInput.read(4, sHeaderSize) != 4 ) {
            appendLog(996, "Invalid BMP file format!");
            TXTInput.close();
            return false;
        }
        // Width of the image in pixels
        if ( TXTInput.read(4, sImageWidth) != 4 ) {
            appendLog(997, "Invalid BMP file format!");
            TXTInput.close();
            return false;
        }
        // Height of the image in pixels
        if ( TXTInput.read(4, sImageHeight) != 4 ) {
            appendLog(998, "Invalid BMP file format!");
            TXTInput.close();
            return false;
        }
        // Number of planes
        if ( TXTInput.read(2, sTemp) != 2 ) {
            appendLog(999, "Invalid BMP file format!");
            TXTInput.close();
            return false;
        }
        // Bits per pixel (must be 1)
        if ( TXTInput.read(2, sTemp) != 2) {
            appendLog(1000, "Invalid BMP file format!");
            TXTInput.close();
            return false;
        }
        if ( !sTemp.value.equals(String.valueOf( '\u0001' ) + String.valueOf( '\0' ))) {
            appendLog(1000, "Invalid BMP file format!");
            TXTInput.close();
            return false;
        }
        // Skip the rest of the info header
        int iHeaderSize = (int) readLittleEndian(sHeaderSize.value, 4);
        int iByteRow = iHeaderSize - 16;
        if ( TXTInput.read(iByteRow, sTemp) != iByteRow) {
            appendLog(1001, "Invalid BMP file format!");
            TXTInput.close();
            return false;
        }
        if ( TXTInput.read(1, sTemp) != 1) {
            appendLog(1002, "Invalid BMP file format!");
            TXTInput.close();
            return false;
        }
        // A first palette colour of 0 means the pixel data must be inverted
        boolean invert = sTemp.value.charAt(0) == '\0';
        // Skip the rest of the colour table
        iByteRow = (int) readLittleEndian(sDataOffset.value, 4) - 14 - iHeaderSize - 1;
        if ( TXTInput.read(iByteRow, sTemp) != iByteRow ) {
            appendLog(1003, "Invalid BMP file format!");
            TXTInput.close();
            return false;
        }
        int iImageWidth = (int) readLittleEndian(sImageWidth.value, 4);
        int iRowsLeft = (int) readLittleEndian(sImageHeight.value, 4);
        double dImageWidth = iImageWidth;
        double dWidth2 = Math.ceil( dImageWidth / 8.0 );
        int iBytesPerRow = (int) dWidth2;
        Math.ceil( dWidth2 / 4.0 );
        String c5 = String.valueOf( '\u001b' );
        byte[] byImageData = new byte[128];
        boolean endOfFile = false;
        byte bTemp = 0;
        rows:
        while ( iRowsLeft > 0 ) {
            writeString(new StringBuilder().append(c5).append("v")
                    .append(String.valueOf((char) (iRowsLeft > 255 ? 255 : iRowsLeft)))
                    .append(String.valueOf((char) iBytesPerRow)).toString());
            boolean startRun = true;
            int repeatCount = 0;
            int literalCount = 0;
            int rowsInBlock = 0;
            while (true) {
                for (int iColumn = 0; iColumn < iBytesPerRow; iColumn++) {
                    if ( !TXTInput.readByte( bTemp2 )) {
                        endOfFile = true;
                        break;
                    }
                    if ( invert ) {
                        bTemp2.value = (byte) ~CUtil.signedByteToChar(bTemp2.value);
                    }
                    if ( startRun ) {
                        byImageData[0] = bTemp2.value;
                        bTemp = bTemp2.value;
                        repeatCount = 0;
                        literalCount = 1;
                        startRun = false;
                    } else if ( bTemp2.value == bTemp ) {
                        // Flush pending literal bytes except the last, which starts the repeat run
                        if ( literalCount > 1 ) {
                            literalCount--;
                            writeString(String.valueOf((char) (literalCount - 1)));
                            appendBytes(byImageData, literalCount);
                        }
                        repeatCount++;
                        if ( repeatCount >= 128 ) {
                            writeString(String.valueOf((char) (256 - repeatCount)));
                            appendByte(bTemp2.value);
                            repeatCount = 0;
                            literalCount = 0;
                            startRun = true;
                        } else {
                            literalCount = 0;
                        }
                    } else {
                        if ( repeatCount > 0 ) {
                            writeString(String.valueOf((char) (256 - repeatCount)));
                            appendByte(bTemp);
                            repeatCount = 0;
                        }
                        byImageData[ literalCount ] = bTemp2.value;
                        if ( ++literalCount >= 128 ) {
                            writeString(String.valueOf((char) (literalCount - 1)));
                            appendBytes(byImageData, literalCount);
                            literalCount = 0;
                            startRun = true;
                        }
                        bTemp = bTemp2.value;
                    }
                }
                if ( ++rowsInBlock >= 255 || endOfFile ) {
                    if ( repeatCount > 0 ) {
                        writeString(String.valueOf((char) (256 - repeatCount)));
                        appendByte(bTemp);
                    }
                    if ( literalCount > 0 ) {
                        writeString(String.valueOf((char) (literalCount - 1)));
                        appendBytes(byImageData, literalCount);
                    }
                    if ( endOfFile ) {
                        break;
                    }
                    iRowsLeft -= rowsInBlock;
                    continue rows;
                }
            }
            break;
        }
        TXTInput.close();
        return true;
    }

    // Scales a width and height by one common factor so that they fit the target dimensions
    public static void computeScaleFactors(double sourceWidth, double sourceHeight,
                                           double targetWidth, double targetHeight,
                                           DoubleHolder scaledWidth, DoubleHolder scaledHeight) {
        double widthRatio = (sourceWidth - targetWidth) / sourceWidth;
        double heightRatio = (sourceHeight - targetHeight) / sourceHeight;
        double scale = 1.0 - (targetWidth == 0.0 || targetHeight != 0.0
                && (widthRatio < 0.0 ? !(heightRatio < 0.0) || !(widthRatio > heightRatio)
                        : !(heightRatio < 0.0) && !(widthRatio > heightRatio))
                ? heightRatio : widthRatio);
        scaledWidth.value = sourceWidth * scale;
        scaledHeight.value = sourceHeight * scale;
    }

    // Renders the form file inputPath; the result is written to outputPath,
    // or sent to the printer when outputPath is empty.
    boolean printFile(String inputPath, String outputPath) {
        String[] commandParameters = new String[60]; // Parameter tokens of the current command
        InputFile reader = new InputFile(500);

        reader.encrypted = debugMode;
        if (reader.encrypted)
            reader.password = "xpto";
        // Reset all rendering state variables to their initial values
        pageCounter = 1;
        workingY = 0.0;
        autoFeed = true;
        capturing = false;
        inHeader = false;
        suppressed = false;
        cutPaper = false;
        currentText = "";
        pageOffsetY = 0.0;
        drawRaw = false;
        pageNumber = 0;
        verticalAdvance = 0.0;
        lastRow = -1;
        layoutPass = -1;
        lineIndex = 0;
        dateFormat = "YYYY-MM-DD";
        timeFormat = "HH:MM";
        decimalSeparator = ".";
        groupSeparator = "";
        byteCount = 0;
        fontName = "A";
        fontSize = 1.0;
        charHeight = 3.75;
        bold = false;
        underline = false;
        italic = false;
        StringHolder command = new StringHolder("");   // Current command name
        IntHolder parameterCount = new IntHolder(0);   // Number of valid entries in commandParameters

        if (!reader.open(inputPath)) {
            appendLog(938, CDadosCarregados.getMessage(0, inputPath, 1, ""));
            reader.close();
            return false;
        }
        charSource = reader;

        // Reset printer before processing form content
        writeString(String.valueOf('\u001b') + "@");
        if (!processCommand2(command, commandParameters, parameterCount)) {
            appendLog(939, CDadosCarregados.getMessage(4));
            reader.close();
            return false;
        }

        // Optional NI command: number of copies
        if (command.value.equalsIgnoreCase("NI")) {
            if (parameterCount.value != 1) {
                appendLog(940, CDadosCarregados.getMessage(5, "NI", -1, ""));
                reader.close();
                return false;
            }
            if (copies2 < 0)
                copies2 = CUtil.StringToInt(commandParameters[0]);
            if (!processCommand2(command, commandParameters, parameterCount)) {
                appendLog(941, CDadosCarregados.getMessage(4));
                reader.close();
                return false;
            }
        }

        // Optional PR command: printer resolution
        scale2 = 8.0;
        if (command.value.equalsIgnoreCase("PR")) {
            if (parameterCount.value != 1) {
                appendLog(942, CDadosCarregados.getMessage(5, "PR", -1, ""));
                reader.close();
                return false;
            }

            scale2 = CUtil.StringToInt(commandParameters[0]);
            if (!processCommand2(command, commandParameters, parameterCount)) {
                appendLog(943, CDadosCarregados.getMessage(4));
                reader.close();
                return false;
            }
        }

        savePages();

        offsetX = 0.0;
        offsetY2 = 0.0;

        // Optional PP command: page size and margins
        if (command.value.equalsIgnoreCase("PP")) {
            if (parameterCount.value != 6) {
                appendLog(944, CDadosCarregados.getMessage(5, "PP", -1, ""));
                reader.close();
                return false;
            }

            if ( !commandParameters[1].equals("0") ) {
                String heightText = commandParameters[1];
            }

            pageWidth = CUtil.StringToDouble(commandParameters[0]);
            pageHeight = CUtil.StringToDouble(commandParameters[1]);
            marginLeft = CUtil.StringToDouble(commandParameters[2]);
            marginTop = CUtil.StringToDouble(commandParameters[3]);
            boxWidth = CUtil.StringToDouble(commandParameters[4]);
            bottomMargin = CUtil.StringToDouble(commandParameters[5]);
            baseMargin = pageHeight;

            if (!processCommand2(command, commandParameters, parameterCount)) {
                appendLog(945, CDadosCarregados.getMessage(4));
                reader.close();
                return false;
            }
        }

        // Process the remaining commands up to EF
        int defaultCount;
        while (true) {
            boolean endOfForm = command.value.equalsIgnoreCase("EF");
            defaultCount = 10;
            if (endOfForm) {
                break;
            }
            if (!autoFeed) {
                if (!processCommand2(command, commandParameters, parameterCount)) {
                    appendLog(946, CDadosCarregados.getMessage(10));
                    reader.close();
                    return false;
                }
                continue;
            }
            if (!processCommand2(command, commandParameters, parameterCount)) {
                appendLog(947, CDadosCarregados.getMessage(10));
                reader.close();
                return false;
            }
        }
        writeString("\n");
        reader.close();
        if ( dryRun )
            return true;
        if ( !outputPath.equals("")) {
            FileOutputStream bFS;
            try {
                bFS = new FileOutputStream(outputPath);
            }
            catch (Exception ex) {
                appendLog(953, "Unable to open output file!");
                reader.close();
                return false;
            }
            CUtil.stringToCharBytes(outputText);
            try {
                bFS.write(buffer, 0, byteCount);
            }
            catch (Exception ex) {
                appendLog(954, "Unable to write to output file!");
                try {
                    bFS.close();
                }
                catch (Exception ex1) {
                }
                reader.close();
                return false;
            }
            try {
                bFS.close();
            }
            catch (Exception ex) {
            }
        }
        else {
            // Send the job to the printer
            int iTemp;
            if ( CDadosCarregados.errorCountB > 0 )
                iTemp = CDadosCarregados.errorCountB;
            else
                iTemp = defaultCount;
            if ( !sendJob(512, iTemp ) )
                return false;
        }
        copies2--;
        if ( copies2 > 0 ) {
            return printFile( inputPath, outputPath );
        }
        return true;
    }
}
