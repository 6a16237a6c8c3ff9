package com.milerel.kclientlibv40;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;

/**
 * Renders a form file line by line onto a bitmap, a PDF page or a ServerConnection, and turns the
 * rendered images into printer command streams. Several fields carry state between the recursive
 * render and copy passes.
 */
public class PdfFormRenderer
{
    CMyFormDlg formDialog = null;
    ServerConnection  writer = null; // when set, output goes to this connection instead of a local canvas
    PdfDocument pdfDocument = null;
    PdfDocument.Page page;
    PdfDocument.PageInfo pageInfo;

    boolean printing;
    boolean debugMode;

    String label2; // Base directory of KPrinter_Temp
    TextFileReader charSource;
    int lineCount;
    String[] lines;

    boolean flagV;
    int bitWidth;
    int lineIndex;
    String dateFormat;
    String timeFormat;
    String decimalSeparator;
    String groupSeparator;
    String auxText;
    String commandSuffix;
    String lineEnding;
    int tempFileIndex;
    String bmpPath;
    int copies;
    boolean capturing;
    boolean inHeader;
    boolean suppressed;
    String currentText;
    int lastRow;
    int layoutPass;
    int pageNumber;
    double cursorY;
    double offsetY;
    boolean autoFeed;
    boolean cutPaper;

    /**
     * Copies left to print. A negative value means not yet set, so the NI line may set it.
     */
    int copies2;
    String adText;
    String fontName;
    double fontSize;
    double fontHeight;
    double pageHeight;
    double baseMargin;
    double pageWidth;
    double marginLeft;
    double marginTop;
    double boxWidth;
    double bottomMargin;
    double offsetX;
    double offsetY2;
    double lastHeight;
    boolean underline;
    boolean bold;
    boolean italic;
    boolean italic2;
    int textColor;

    /**
     * Pixels per millimetre: page sizes are in millimetres (SIZE sends them as mm) and are
     * multiplied by this.
     */
    double scale;
    double defaultPageHeight;
    boolean dryRun;
    boolean drawRaw;
    int byteCount;
    byte[] buffer;
    String jobName;

    boolean renderPage(String path, boolean determineHeight, boolean draw, boolean imageOutput, double ppp, boolean galaxy, String fileName)
    {
        String fileName2;
        String[] html;
        StringHolder returnCode = new StringHolder("");
        DrawingSurface dSurface = null;

        boolean online = writer != null;

        // A dry run never uses the writer, even when one is set.
        if (dryRun) {
            online = false;
            galaxy = false;
        }

        flagV = false;

        this.bitWidth = 0;
        this.lastHeight = 0;

        html = new String[60];

        // Open the form file and read the initial settings
        // ------------------------------------------------
        StringHolder x2 = new StringHolder("");
        StringHolder returnCode2 = new StringHolder("");
        IntHolder i2 = new IntHolder(0);
        TextFileReader reader = new TextFileReader(500);
        reader.keyEnabled = this.debugMode;
        if (reader.keyEnabled)
            reader.keyString = "xpto";

        if (!reader.openWithBom(path)) {
            appendLog(555, CDadosCarregados.buildPrinterMessage(0, path, 1, ""));
            return false;
        }
        charSource = reader;
        if (!this.applyCommand(x2, html, i2, null, determineHeight, imageOutput, true)) {
            appendLog(556, CDadosCarregados.getPrinterMessage(4));
            reader.close2();
            return false;
        }

        // NI *
        // -----
        if (x2.value.equalsIgnoreCase("NI")) {
            if (i2.value != 1) {
                appendLog(557, CDadosCarregados.buildPrinterMessage(5, "NI", -1, ""));
                reader.close2();
                return false;
            }
            // Only a first render takes the NI count; later recursive renders keep the decremented
            // value.
            if (this.copies2 < 0)
                this.copies2 = CUtil.StringToInt(html[0]);
            if (!this.applyCommand(x2, html, i2, null, determineHeight, imageOutput, true)) {
                appendLog(558, CDadosCarregados.getPrinterMessage(4));
                reader.close2();
                return false;
            }
        }

        // PR *
        // -----
        if (ppp != 0.0D)
            this.scale = ppp;
        else
            this.scale = 4D;
        if (x2.value.equalsIgnoreCase("PR")) {
            if (i2.value != 1) {
                appendLog(599, CDadosCarregados.buildPrinterMessage(5, "PR", -1, ""));
                reader.close2();
                return false;
            }
            this.scale = CUtil.StringToDouble(html[0]);
            if (!this.applyCommand(x2, html, i2, null, determineHeight, imageOutput, true)) {
                appendLog(559, CDadosCarregados.getPrinterMessage(4));
                reader.close2();
                return false;
            }
        }

        // PP
        // --
        this.offsetX = 0;
        this.offsetY2 = 0;
        if (x2.value.equalsIgnoreCase("PP")) {
            if (i2.value != 6) {
                appendLog(560, CDadosCarregados.buildPrinterMessage(5, "PP", -1, ""));
                reader.close2();
                return false;
            }
            // Real page dimensions are stored
            // -------------------------------
            this.pageWidth = CUtil.StringToDouble(html[0]);
            this.pageHeight = CUtil.StringToDouble(html[1]);
            this.marginLeft = CUtil.StringToDouble(html[2]);
            this.marginTop = CUtil.StringToDouble(html[3]);
            this.boxWidth = CUtil.StringToDouble(html[4]);
            this.bottomMargin = CUtil.StringToDouble(html[5]);
            this.baseMargin = this.pageHeight;
        } else {
            this.pageWidth = 210D;
            this.pageHeight = 297D;
            this.marginLeft = 0;
            this.marginTop = 0;
            this.boxWidth = 0;
            this.bottomMargin = 0;
        }

        // Only outside a measuring pass, each size and its margin drop by 1 together, and only
        // when both are positive.
        if (CDadosCarregados.pendingCodeA == -23) {
            if (!determineHeight) {
                if (this.pageHeight > 0 && this.marginTop > 0) {
                    this.pageHeight--;
                    this.marginTop--;
                }
                if (this.pageWidth > 0 && this.marginLeft > 0) {
                    this.pageWidth--;
                    this.marginLeft--;
                }
            }
        }

        // Qualquer label tem a mesma largura.
        else if (CDadosCarregados.pendingCodeA == -27) {
            // Width snaps to 72 or 104, with half the difference added to the left margin. For
            // example, width 60 becomes 72 and marginLeft rises by 6.
            if (this.pageWidth <= 72) {
                if (this.pageWidth < 72)
                    this.marginLeft += ((72 - this.pageWidth) / 2);
                this.pageWidth = 72;
            } else {
                if (this.pageWidth < 104)
                    this.marginLeft += ((104 - this.pageWidth) / 2);
                this.pageWidth = 104;
            }
        }

        // A dry run with no page height reports one page and returns without measuring.
        if (this.pageHeight == 0 && this.dryRun) {
            this.pageNumber = 1;
            reader.close2();
            return true;
        }

        // Page height 0: run a measuring pass first
        // -----------------------------------------
        if (this.pageHeight == 0 && !determineHeight) {
            PdfDocument savedDoc = null;
            if (Build.VERSION.SDK_INT >= 19) {
                savedDoc = this.pdfDocument;
                this.pdfDocument = null;
            }
            this.renderPage(path, true, draw, imageOutput, ppp, false, "");
            if (Build.VERSION.SDK_INT >= 19)
                this.pdfDocument = savedDoc;
            // The nested call pointed charSource at its own reader; this puts back the reader used
            // by this pass.
            charSource = reader;
            this.flagV = true;
            this.bitWidth = 0;
        }

        // Initialize painting parms
        // ------------------------
        this.defaultPageHeight = 250D;
        this.pageNumber = 1;
        this.lastHeight = 0;
        this.cursorY = 0;
        this.autoFeed = true;
        this.capturing = false;
        this.inHeader = false;
        this.suppressed = false;
        this.cutPaper = false;
        this.currentText = "";
        this.offsetY = 0;
        this.drawRaw = false;
        this.tempFileIndex = 0;
        this.lastRow = -1;
        this.layoutPass = -1;
        this.lineIndex = 0;
        this.dateFormat = "YYYY-MM-DD";
        this.timeFormat = "HH:MM:SS";
        this.decimalSeparator = ".";
        this.groupSeparator = "";
        this.italic2 = false;
        this.underline = false;
        this.italic = false;
        this.bold = false;
        this.fontName = "Courier New";
        this.fontSize = 16;
        this.fontHeight = 16;
        this.textColor = 0xFF000000;
        this.printing = false;

        if (online) {
            // The measuring pass runs as its own job under a fixed name.
            if (!determineHeight)
                fileName2 = fileName;
            else fileName2 = "K_DETERMINE_HEIGHT_K";
            if (this.writer.startJob(fileName2, returnCode2) != 0) {
                appendLog(727, returnCode2.value);
                reader.close2();
                return false;
            }
            IntHolder printWidth = new IntHolder(0);
            IntHolder resolution = new IntHolder(0);
            IntHolder originX = new IntHolder(0);
            IntHolder originY = new IntHolder(0);
            if (this.writer.getPageArea(printWidth, resolution, originX, originY, returnCode2) != 0) {
                appendLog(725, returnCode2.value);
                reader.close2();
                return false;
            }
            // Without an explicit ppp, the scale comes from the resolution the writer reports.
            if (ppp == 0D)
                this.scale = CUtil.millimetersToInches((double) resolution.value);
            // Margins are shifted by the printer's own origin. For example, marginLeft 5, scale 8
            // and originX 10 give offsetX 30.
            this.offsetX = this.marginLeft * this.scale - originX.value;
            this.offsetY2 = this.marginTop * this.scale - originY.value;
        } else if (this.pdfDocument == null) {
            Bitmap myBitmap2;
            try {
                // The bitmap covers only the area inside the margins, using defaultPageHeight
                // while pageHeight is 0. For example, width 210 with no margins at scale 4 gives
                // 840 pixels. A zero or negative size makes createBitmap throw, which is logged
                // here.
                myBitmap2 = Bitmap.createBitmap((int) ((this.pageWidth - this.marginLeft - this.boxWidth) * this.scale), (int) ((((this.pageHeight > 0) ? this.pageHeight : this.defaultPageHeight) - this.marginTop - this.bottomMargin) * this.scale), Bitmap.Config.ARGB_8888);
            } catch (Exception ex) {
                appendLog(561, CDadosCarregados.getPrinterMessage(16));
                reader.close2();
                return false;
            }
            // Opaque white background
            if (!determineHeight && !this.dryRun)
                myBitmap2.eraseColor(0xFFFFFFFF);
            Canvas myCanvas = new Canvas();
            myCanvas.setBitmap(myBitmap2);
            Paint myPaint = new Paint();
            myPaint.setAntiAlias(true);
            myPaint.setDither(true);
            myPaint.setColor(0xFF000000);
            myPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            myPaint.setStrokeJoin(Paint.Join.BEVEL);
            myPaint.setStrokeCap(Paint.Cap.SQUARE);
            dSurface = new DrawingSurface();
            dSurface.bitmap = myBitmap2;
            dSurface.canvas = myCanvas;
            dSurface.paint = myPaint;
        } else {
            if (Build.VERSION.SDK_INT >= 19) {
                // The PDF page has the full page size. Translating by the margins gives drawing
                // the same origin as the bitmap branch, whose bitmap leaves the margins out.
                // PdfDocument exists only from API 19.
                pageInfo = new PdfDocument.PageInfo.Builder((int) (this.pageWidth * this.scale), (int) (this.pageHeight * this.scale), 1).create();
                this.page = this.pdfDocument.startPage(pageInfo);
                Paint myPaint = new Paint();
                myPaint.setAntiAlias(true);
                myPaint.setDither(true);
                myPaint.setColor(0xFF000000);
                myPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                myPaint.setStrokeJoin(Paint.Join.BEVEL);
                myPaint.setStrokeCap(Paint.Cap.SQUARE);
                dSurface = new DrawingSurface();
                dSurface.bitmap = null;
                dSurface.canvas = this.page.getCanvas();
                dSurface.canvas.translate((float) (this.marginLeft * this.scale), (float) (this.marginTop * this.scale));
                dSurface.paint = myPaint;
            }
        }

        savePages();

        // Process the PP line with the drawing surface
        // --------------------------------------------
        if (x2.value.equalsIgnoreCase("PP")) {
            if (!this.applyCommand(x2, html, i2, dSurface, determineHeight, imageOutput, false)) {
                appendLog(564, CDadosCarregados.getPrinterMessage(4));
                reader.close2();
                return false;
            }
        }

        // Process the form lines until EF
        // -------------------------------
        while (!x2.value.equalsIgnoreCase("EF")) {
            if (!this.autoFeed) {
                if (!this.applyCommand(x2, html, i2, dSurface, determineHeight, imageOutput, false)) {
                    appendLog(569, CDadosCarregados.getPrinterMessage(10));
                    reader.close2();
                    return false;
                }
            } else {
                if (!this.applyCommand(x2, html, i2, dSurface, determineHeight, imageOutput, false)) {
                    appendLog(571, CDadosCarregados.getPrinterMessage(10));
                    reader.close2();
                    return false;
                }
            }
        }

        // When the page had no fixed height, this keeps the height the content used.
        if (this.pageHeight == 0)
            this.defaultPageHeight = this.cursorY + this.lastHeight;

        if (online) {
            if (this.writer.endJob(returnCode2) != 0) {
                appendLog(726, returnCode2.value);
                reader.close2();
                return false;
            }
        } else
        {
            if (!this.flushPage(dSurface, determineHeight, imageOutput, false)) {
                reader.close2();
                return false;
            }
        }

        reader.close2();

        // Measuring passes and dry runs return here without touching copies2, so they never use up
        // a copy.
        if (determineHeight || this.dryRun) {
            // Example: cursorY 120, lastHeight 6, marginTop 5 and bottomMargin 5 give a page
            // height of 136.
            this.pageHeight = this.cursorY + this.lastHeight + this.marginTop + this.bottomMargin;
            return true;
        }
        // With draw set, the caller decrements copies2 and repeats the job itself.
        if (draw)
            return true;
        // Each complete render uses one copy and recurses until none are left.
        this.copies2--;
        if (this.copies2 > 0)
            return renderPage(path, false, draw, imageOutput, ppp, galaxy, fileName);
        return true;
    }

    // Prints the form as PCX images with DOWNLOAD/PUTPCX label commands
    boolean printZebraPcx(String fPrn)
    {
        String pcxPath;
        FileInputStream stream;

        File def = new File(CUtil.toPathWithSeparator(label2, false) + "KPrinter_Temp");
        def.mkdirs();

        // Render to PCX
        // -------------
        bmpPath = CUtil.toForwardSlashes(CUtil.toPathWithSeparator(label2, false) + "KPrinter_Temp\\KPrinter_ZEBRA.PCX");
        // copies is reset to 1 before rendering. The loop sends files 1 to copies - 1, so if
        // rendering leaves copies at 1, nothing is sent.
        copies = 1;
        if (!this.renderPage(fPrn, false, true, true, 8D, false, ""))
            return false;

        if (this.dryRun)
            return true;

        for (int i = 1; i < copies; i++) {
            byteCount = 0;
            pcxPath = CUtil.toForwardSlashes(CUtil.toPathWithSeparator(label2, false) + "KPrinter_Temp\\KPrinter_ZEBRA_" + CUtil.padNumber(i, 3) + ".PCX");
            // The DOWNLOAD size must equal the file length, because the file bytes are appended
            // raw right after the trailing comma.
            writeString("DOWNLOAD F,\"KalipsoT.PCX\"," + CUtil.intToString(CUtil.fileLength(pcxPath)) + ",");
            // This zero follows the text and is not counted in byteCount, so the next read
            // overwrites it.
            buffer[byteCount] = 0;

            // Append the PCX image data
            try {
                stream = new FileInputStream(pcxPath);
            } catch (Exception ex) {
                appendLog(259, "Error opening image file for printing!\r\n" + ex.getMessage());
                return false;
            }

            // Append data
            // ------------
            while (true) {
                // Room for a full 8192-byte read at byteCount is made before each read.
                ensureCapacity(8192);
                int read;
                try {
                    read = stream.read(buffer, byteCount, 8192);
                } catch (Exception ex) {
                    appendLog(260, "Error reading image file for printing!");
                    try {
                        stream.close();
                    } catch (Exception ex1) {
                    }
                    return false;
                }
                if (read <= 0)
                    break;
                byteCount += read;
            }
            try {
                stream.close();
            } catch (Exception ex) {
            }
            writeString("SIZE " + CUtil.DoubleToString(this.pageWidth, 12, 0) + " mm," + CUtil.DoubleToString(this.pageHeight, 12, 0) + " mm" + this.lineEnding);
            // baseMargin holds the height from the PP line; when that height was 0, the label is
            // sent with a zero gap.
            if (this.baseMargin == 0)
                writeString("GAP 0,0" + this.lineEnding);
            writeString("CLS" + this.lineEnding);
            writeString("PUTPCX 0,0,\"KalipsoT.PCX\"" + this.lineEnding);
            writeString("PRINT 1,1" + this.lineEnding);
            if (!sendBuffer(512, CDadosCarregados.errorCountB))
                return false;
        }

        // Further copies repeat the whole job, including a new render.
        this.copies2--;
        if (this.copies2 > 0)
            return printZebraPcx(fPrn);
        return true;
    }

    boolean printPcl(String fPdf)
    {
        String pcxPath;
        FileInputStream stream;
        byte byte2;
        byte ch;
        int readCount;

        File def = new File(CUtil.toPathWithSeparator(this.label2, false) + "KPrinter_Temp");
        def.mkdirs();

        // Render at 150 dpi
        // -----------------
        bmpPath = CUtil.toForwardSlashes(CUtil.toPathWithSeparator(this.label2, false) + "KPrinter_Temp\\KPrinter_PCL.PCX");
        copies = 1;
        // The resolution passed here must match the 150 dpi raster resolution sent below.
        if (!this.renderPage(fPdf, false, true, true, CUtil.millimetersToInches(150D), false, ""))
            return false;

        if (this.dryRun)
            return true;

        // ESC, which starts every PCL command below.
        final String tempChar = new Character((char) 27).toString();
        for (int i = 1; i < copies; i++) {
            byteCount = 0;
            pcxPath = CUtil.toForwardSlashes(CUtil.toPathWithSeparator(this.label2, false) + "KPrinter_Temp\\KPrinter_PCL_" + CUtil.padNumber(i, 3) + ".PCX");
            long fLength = CUtil.fileLength(pcxPath);

            // Convert monochrome PCX to PCL
            // ------------------------------
            try {
                stream = new FileInputStream(pcxPath);
            } catch (Exception ex) {
                appendLog(813, "Error opening image file for printing!");
                return false;
            }
            byte[] header = new byte[128];
            try {
                readCount = stream.read(header, 0, 128);
            } catch (Exception ex) {
                appendLog(814, "Error reading image file header for printing!\r\n" + ex.getMessage());
                return false;
            }
            if (readCount != 128) {
                appendLog(817, "Error reading image file header for printing!");
                return false;
            }
            // PCX stores Xmax, Ymax and bytes-per-line little-endian. Width and height assume Xmin
            // and Ymin are 0. For example, bytes 0x3F, 0x02 give 575 + 1 = 576 pixels.
            int width = CUtil.byteToInt(header[9]) * 256 + CUtil.byteToInt(header[8]) + 1;
            int height = CUtil.byteToInt(header[11]) * 256 + CUtil.byteToInt(header[10]) + 1;
            int bytes2 = CUtil.byteToInt(header[67]) * 256 + CUtil.byteToInt(header[66]);

            // Append monochrome data
            // -----------------------
            writeString(tempChar + "E");       // Esc E         Printer reset
            writeString(tempChar + "&l0O");    // Esc&l0O       Portrait orientation
            writeString(tempChar + "&l0U");    // Esc&l0U       Left offset registration 0
            writeString(tempChar + "&l0Z");    // Esc&l0Z       Top offset registration 0
            writeString(tempChar + "&a0L");    // Esc&a0L       Left margin 0
            writeString(tempChar + "&a0M");    // Esc&a0M       Right margin 0
            writeString(tempChar + "&l0E");    // Esc&l0E       Top margin 0
            writeString(tempChar + "&a0H");    // Esc&a0H       Horizontal position 0
            writeString(tempChar + "&a0V");    // Esc&a0V       Vertical position 0
            writeString(tempChar + "*r0F");    // Esc*r0F       Raster presentation mode
            writeString(tempChar + "*t150R");  // Esc*t150R     Raster resolution 150 dpi
            writeString(tempChar + "*r" + CUtil.intToString(height) + "T"); // Esc*rHT       Raster height (lines)
            writeString(tempChar + "*r" + CUtil.intToString(width) + "S");  // Esc*rWS       Raster width (pixels)
            writeString(tempChar + "*r1A");    // Esc*r1A       Start raster graphics
            writeString(tempChar + "*r1U");    // Esc*r1U       Monochrome

            // Convert the PCX run-length rows to PCL compressed rows
            // ------------------------------------------------------
            byte[] bytes = new byte[bytes2 * 2];
            byte[] read2 = new byte[1];
            // read2 always holds the next unread file byte, and pos tracks its offset, starting
            // right after the 128-byte header.
            try {           // First byte
                readCount = stream.read(read2, 0, 1);
            } catch (Exception ex) {
                appendLog(815, "Error reading image file for printing!\r\n" + ex.getMessage());
                return false;
            }
            if (readCount != 1) {
                appendLog(818, "Error reading image file for printing!");
                return false;
            }
            int pos = 128;
            while (pos < fLength) {
                int j = 0;
                int l = 0;
                int k = 0;
                int m = 0;
                // One pass of this loop decodes one PCX scan line; j counts decoded bytes up to
                // bytes2.
                while (j < bytes2 && pos < fLength) {
                    byte2 = read2[0];

                    // inverte sempre
                    if (((CUtil.byteToInt(byte2) & 0xC0) == 0) || ((CUtil.byteToInt(byte2) & 0xC0) != 0xC0)) {
                        ch = CUtil.charToByte((char) ~CUtil.byteToInt(byte2));
                        bytes[k] = 0;
                        int kPos = k + 1;
                        bytes[kPos] = ch;
                        pos++;
                        try {
                            stream.read(read2, 0, 1);
                        } catch (Exception ex) {
                        }
                        j++;
                        m += 8;
                        // m counts the pixels decoded in this row. Once it passes width, the low m
                        // - width bits of this last byte lie past the image edge and are cleared.
                        // For example, width 100 and m 104 keep the top four bits (mask 240).
                        if (m > width) {
                            if (m - width == 1) {
                                bytes[kPos] = CUtil.charToByte((char) (CUtil.byteToInt(bytes[kPos]) & 254));
                            } else if (m - width == 2) {
                                bytes[kPos] = CUtil.charToByte((char) (CUtil.byteToInt(bytes[kPos]) & 252));
                            } else if (m - width == 3) {
                                bytes[kPos] = CUtil.charToByte((char) (CUtil.byteToInt(bytes[kPos]) & 248));
                            } else if (m - width == 4) {
                                bytes[kPos] = CUtil.charToByte((char) (CUtil.byteToInt(bytes[kPos]) & 240));
                            } else if (m - width == 5) {
                                bytes[kPos] = CUtil.charToByte((char) (CUtil.byteToInt(bytes[kPos]) & 224));
                            } else if (m - width == 6) {
                                bytes[kPos] = CUtil.charToByte((char) (CUtil.byteToInt(bytes[kPos]) & 192));
                            } else if (m - width == 7) {
                                bytes[kPos] = CUtil.charToByte((char) (CUtil.byteToInt(bytes[kPos]) & 128));
                            } else {
                                continue;
                            }
                        }
                        k += 2;
                        l += 2;
                    } else {
                        // A byte with both top bits set is a PCX run. Its low six bits give the
                        // repeat count and the next file byte is the value, so pos advances twice.
                        if ((CUtil.byteToInt(byte2) & 0XC0) == 0XC0) {
                            byte count2 = CUtil.charToByte((char) (CUtil.byteToInt(byte2) & 0X3F));
                            j += CUtil.byteToInt(count2);
                            pos++;
                            try {
                                stream.read(read2, 0, 1);
                            } catch (Exception ex) {
                            }
                            ch = CUtil.charToByte((char) ~CUtil.byteToInt(read2[0]));
                            pos++;
                            try {
                                stream.read(read2, 0, 1);
                            } catch (Exception ex) {
                            }
                            m += (CUtil.byteToInt(count2) * 8);
                            // lost is the number of repeated bytes that reach past width, rounded
                            // up. For example, width 100 and m 104 after a run of 13 give an
                            // overflow of 4 and lost 1.
                            int lost = 0;
                            if (m > width) {
                                double overflow = m - width;
                                lost = (int) Math.ceil(overflow / 8D);
                            }
                            // A PCL mode-1 count byte n means n + 1 copies, hence count2 - 1 -
                            // lost. With count2 13 and lost 1 this writes 11, which sends 12 whole
                            // bytes.
                            if (lost < CUtil.byteToInt(count2)) {
                                bytes[k] = CUtil.charToByte((char) (CUtil.byteToInt(count2) - 1 - lost));
                                k++;
                                bytes[k] = ch;
                                k++;
                                l += 2;
                            }
                            // The partly used last byte is sent as its own single-byte pair, with
                            // the bits beyond width cleared.
                            if (m > width)    // Trim last bits!
                            {
                                bytes[k] = 0;
                                int kPos = k + 1;
                                bytes[kPos] = ch;
                                int clear = (m - width) % 8;
                                if (clear == 1)
                                    bytes[kPos] = CUtil.charToByte((char) (CUtil.byteToInt(bytes[kPos]) & 254));
                                else if (clear == 2)
                                    bytes[kPos] = CUtil.charToByte((char) (CUtil.byteToInt(bytes[kPos]) & 252));
                                else if (clear == 3)
                                    bytes[kPos] = CUtil.charToByte((char) (CUtil.byteToInt(bytes[kPos]) & 248));
                                else if (clear == 4)
                                    bytes[kPos] = CUtil.charToByte((char) (CUtil.byteToInt(bytes[kPos]) & 240));
                                else if (clear == 5)
                                    bytes[kPos] = CUtil.charToByte((char) (CUtil.byteToInt(bytes[kPos]) & 224));
                                else if (clear == 6)
                                    bytes[kPos] = CUtil.charToByte((char) (CUtil.byteToInt(bytes[kPos]) & 192));
                                else if (clear == 7)
                                    bytes[kPos] = CUtil.charToByte((char) (CUtil.byteToInt(bytes[kPos]) & 128));
                                else
                                    continue;
                                k += 2;
                                l += 2;
                            }
                        }
                    }
                }
                // A row whose first pair is 50 repeats of 0 is sent as a skipped raster row
                // instead of its data.
                if (bytes[0] == (byte) 49 && bytes[1] == 0)
                    writeString(tempChar + "*b1Y"); // Esc*b1Y       Skip one raster row
                else
                {
                    // l is the byte count of the compressed row and must match the number of bytes
                    // appended after the W.
                    writeString(tempChar + "*b1m" + CUtil.intToString(l) + "W"); // Esc*b1mnW     Transfer a row in compression mode 1
                    for (int i6 = 0; i6 < l; i6++) {
                        appendByte(bytes[i6]);
                    }
                }
            }
            try {
                stream.close();
            } catch (Exception ex) {
            }
            writeString(tempChar + "*rC");  // Esc*rC        End raster graphics
            writeString(tempChar + "E");    // Esc E         Printer reset
            buffer[byteCount] = 0;

            if (!sendBuffer(512, CDadosCarregados.errorCountB))
                return false;
        }

        this.copies2--;
        if (this.copies2 > 0)
            return this.printPcl(fPdf);
        return true;
    }

    // Prints the form as PCX images or as ZPL with BMP images, depending on the printer type
    boolean printZebra(String fPrn)
    {
        boolean ok;
        String pcxPath;
        FileInputStream stream;

        File def = new File(CUtil.toPathWithSeparator(this.label2, false) + "KPrinter_Temp");
        def.mkdirs();

        // Render the form to a PCX or BMP image
        // -------------------------------------
        if (CDadosCarregados.pendingCodeA == -3 || CDadosCarregados.pendingCodeA == -15 || CDadosCarregados.pendingCodeA == -5 || CDadosCarregados.pendingCodeA == -17)
            this.bmpPath = CUtil.toForwardSlashes(CUtil.toPathWithSeparator(this.label2, false) + "KPrinter_Temp\\KPrinter_ZEBRA.PCX");
        else
            this.bmpPath = CUtil.toForwardSlashes(CUtil.toPathWithSeparator(this.label2, false) + "KPrinter_Temp\\KPrinter_ZEBRA.BMP");

        ok = true;
        this.copies = 1;
        if (!this.renderPage(fPrn, false, true, true, 8D, false, ""))
            return false;

        if (this.dryRun)
            return true;

        for (int i = 1; i < copies; i++) {
            byteCount = 0;
            if (CDadosCarregados.pendingCodeA == -3 || CDadosCarregados.pendingCodeA == -15 || CDadosCarregados.pendingCodeA == -5 || CDadosCarregados.pendingCodeA == -17) {
                pcxPath = CUtil.toForwardSlashes(CUtil.toPathWithSeparator(this.label2, false) + "KPrinter_Temp\\KPrinter_ZEBRA_" + CUtil.padNumber(i, 3) + ".PCX");
                if (CDadosCarregados.pendingCodeA == -3 || CDadosCarregados.pendingCodeA == -15) {
                    // The header takes the left margin and the page height in dots (millimetres
                    // times scale).
                    writeString("! " + CUtil.DoubleToString(this.marginLeft * this.scale, 12, 0) + " 200 200 " + CUtil.DoubleToString(this.pageHeight * this.scale, 12, 0) + " 1" + this.auxText + this.commandSuffix);
                    writeString("PCX 0 0" + this.auxText + this.commandSuffix);
                } else {
                    writeString(this.commandSuffix + "N" + this.commandSuffix);
                    // The graphic name is deleted before GM stores the new one. GM's size must
                    // equal the PCX file length, since the file bytes follow directly.
                    writeString("GK\"MIS_TEMP\"" + this.commandSuffix);
                    writeString("GK\"MIS_TEMP\"" + this.commandSuffix);
                    writeString("GM\"MIS_TEMP\"" + CUtil.intToString(CUtil.fileLength(pcxPath)) + this.commandSuffix);
                }
            }
            else {
                pcxPath = CUtil.toForwardSlashes(CUtil.toPathWithSeparator(this.label2, false) + "KPrinter_Temp\\KPrinter_ZEBRA_" + CUtil.padNumber(i, 3) + ".BMP");
                // ^LL sets the label length in dots. printBmp adds the image between ^XA and ^XZ,
                // and no file data is appended afterwards for BMP.
                writeString("^XA^MNN^MUD^PON^LL" + CUtil.DoubleToString(this.pageHeight * this.scale, 12, 0));
                if (!this.printBmp(pcxPath))
                    return false;
                writeString("^XZ");
            }

            // Append the PCX image data
            if (CDadosCarregados.pendingCodeA == -3 || CDadosCarregados.pendingCodeA == -15 || CDadosCarregados.pendingCodeA == -5 || CDadosCarregados.pendingCodeA == -17) {
                buffer[byteCount] = 0;
                try {
                    stream = new FileInputStream(pcxPath);
                } catch (Exception ex) {
                    appendLog(259, "Error opening image file for printing!" + ex.getMessage());
                    return false;
                }

                // Append data
                // ------------
                while (true) {
                    ensureCapacity(8192);
                    int read;
                    try {
                        read = stream.read(buffer, byteCount, 8192);
                    } catch (Exception ex) {
                        appendLog(811, "Error reading image file for printing!");
                        try {
                            stream.close();
                        } catch (Exception ex1) {
                        }
                        return false;
                    }
                    if (read <= 0)
                        break;    // End of file
                    byteCount += read;
                }
                try {
                    stream.close();
                } catch (Exception ex) {
                }
                if (CDadosCarregados.pendingCodeA == -3 || CDadosCarregados.pendingCodeA == -15) writeString("PRINT" + this.auxText + this.commandSuffix);
                else {
                    // Prints the stored graphic once at 0,0, then deletes it from the printer.
                    writeString("q" + CUtil.DoubleToString(this.pageWidth * this.scale, 12, 0) + this.commandSuffix);
                    writeString("Q1,0" + this.commandSuffix);
                    writeString("R0,0" + this.commandSuffix);
                    writeString("GG0,0,\"MIS_TEMP\"" + this.commandSuffix);
                    writeString("P1" + this.commandSuffix);
                    writeString("GK\"MIS_TEMP\"" + this.commandSuffix);
                    writeString("GK\"MIS_TEMP\"" + this.commandSuffix);
                }
            }
            if (!sendBuffer(512, CDadosCarregados.errorCountB))
                return false;
        }

        this.copies2--;
        if (this.copies2 > 0)
            return printZebra(fPrn);
        return ok;
    }
}
