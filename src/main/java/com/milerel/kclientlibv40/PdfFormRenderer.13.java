package com.milerel.kclientlibv40;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;
import android.os.Build;

public class PdfFormRenderer {

    PdfDocument.PageInfo pageInfo;
    CMyFormDlg formDialog = null;
    ServerConnection writer = null;
    boolean debugMode;
    TextFileReader charSource;
    String baseDir;
    int lineCount;
    String[] lines;
    HPDFDOC doc;

    String examiner;
    String text;
    String serialNumber;
    String number;

    int lineIndex;
    String dateFormat;
    String timeFormat;
    String decimalSeparator;
    String groupSeparator;
    int nSavedFormId;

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

    int copies2;

    String adText;
    String fontName;
    String label;

    double fontSize;

    double pageHeight;
    double baseMargin;
    double pageWidth;
    double marginLeft;
    double marginTop;
    double bottomMargin;

    double offsetX;
    double offsetY2;

    double lastHeight;

    boolean bold;
    boolean italic;

    int textColor;

    double scale;

    boolean dryRun;
    boolean drawRaw;

    /**
     * Builds the form into a PDF and returns false after logging on any failure; every failure
     * after the document is created frees it first. When copies remain, the method calls itself
     * again, which reopens and rereads the template.
     */
    boolean generatePdf(String templatePath, StringHolder outputName, boolean printInMainThread, boolean task )
    {
        // PdfDocument is only available from API 19, so those devices take the other path and
        // everything below is the older renderer.
        if (Build.VERSION.SDK_INT >= 19)
            return saveAsPdf(templatePath, outputName, printInMainThread, task);

        cursorY = 0;
        autoFeed = true;
        capturing = false;
        inHeader = false;
        suppressed = false;
        cutPaper = false;
        currentText = "";
        lineIndex = 0;

        dateFormat = "YYYY-MM-DD";
        timeFormat = "HH:MM:SS";
        decimalSeparator = ".";
        groupSeparator = "";
        offsetY = 0;
        drawRaw = false;

        pageNumber = 1;
        nSavedFormId = 0;

        lastHeight = 0;

        lastRow = -1;
        layoutPass = -1;

        fontName = "Times-Roman";
        italic = false;
        bold = false;
        label = "";

        fontSize = 10;
        textColor = Color.BLACK;

        //millimetres to PDF points (72 / 25.4)
        scale = 2.834645669291339;
        lastHeight = 0;

        String sArgs[] = new String[60];

        StringHolder zplCmd = new StringHolder("");
        IntHolder nArgCount = new IntHolder(0);

        //forms are read in blocks of 500 lines
        int linesPerBlock = 500;

        TextFileReader reader = new TextFileReader(linesPerBlock);

        reader.keyEnabled = debugMode;
        if (reader.keyEnabled)
            reader.keyString = "xpto";

        // Failing here returns before doc exists, so there is nothing to free.
        if ( !reader.openWithBom(templatePath) ) {
            appendLog(681,  CDadosCarregados.buildPrinterMessage(0,templatePath,1, ""));
            return false;
        }

        charSource = reader;

        //replace the placeholders in the output file name
        StringHolder date = new StringHolder("");
        StringHolder time = new StringHolder("");
        CUtil.setCurrentDateAndTime(date, time);
		// With no holder, "UNDEFINED" is the base name and the resolved name is not written back.
		String outputName2 = "UNDEFINED";
		if (outputName != null)
			outputName2 = outputName.value;
        // examiner, text, serialNumber and number must be non-null here, because String.replace
        // rejects a null replacement.
        outputName2 = outputName2.replace("[<DATE>]", date.value);
        outputName2 = outputName2.replace("[<TIME>]", time.value);
        outputName2 = outputName2.replace("[<EXR>]", examiner);
        outputName2 = outputName2.replace("[<TIP>]", text);
        outputName2 = outputName2.replace("[<TPD>]", text);
        outputName2 = outputName2.replace("[<SER>]", serialNumber);
        outputName2 = outputName2.replace("[<NUM>]", number);
        outputName2 = outputName2.replace("[<PRINTER_TYPE>]", CUtil.intToString(CDadosCarregados.printerType));

        outputName2 = CUtil.toForwardSlashes(outputName2);
		if (outputName != null)
			outputName.value = outputName2;

        //initialize and start the document
        doc = new HPDFDOC();

        if (!doc.Init())
        {
            appendLog(304, "ERROR: cannot create pdf object!");
            //clean memory
            doc.Free();
            return false;
        }

        //Create first pdf page
        if (!doc.CreateFirstPage())
        {
            appendLog(305, "ERROR: cannot create pdf page!");
            //clean memory
            doc.Free();
            return false;
        }

        //set default font
        applyFont();

        //get first command of the form file
        if (!dispatchCommand(zplCmd, sArgs, nArgCount) )
        {
            appendLog(306, CDadosCarregados.getPrinterMessage(4));
            //clean memory
            doc.Free();
            return false;
        }

        //NI field: number of copies
        if (zplCmd.value.equalsIgnoreCase("NI"))
        {
            if (nArgCount.value != 1) {
                appendLog(307, CDadosCarregados.buildPrinterMessage(5, "NI", -1, ""));
                //clean memory
                doc.Free();
                return false;
            }
            else {
                // A count already set to zero or more is kept. On the recursive calls copies2 is
                // already positive, so NI does not reset the decremented count.
                if (copies2 < 0)
                    copies2 = CUtil.StringToInt(sArgs[0]);
                //get next field
                if (!dispatchCommand(zplCmd, sArgs, nArgCount) )
                {
                    appendLog(308, CDadosCarregados.getPrinterMessage(4));
                    //clean memory
                    doc.Free();
                    return false;
                }
            }
        }

        // The main-thread path makes one copy and returns before the copy loop below.
        if (printInMainThread) {
            copies2 = 1;
        }

        //PR field: scale factor
        if (zplCmd.value.equalsIgnoreCase("PR"))
        {
            // PR replaces the millimetre factor and must come before PP, since the page size below
            // is multiplied by it.
            scale = CUtil.StringToDouble(sArgs[0]);
            //get next field
            if (!dispatchCommand(zplCmd, sArgs, nArgCount) )
            {
                appendLog(309, CDadosCarregados.getPrinterMessage(4));
                //clean memory
                doc.Free();
                return false;
            }
        }

        savePages();

        offsetX = 0;
        offsetY2 = 0;

        //PP field: page dimensions and margins; A4 is used when it is missing
        if (zplCmd.value.equalsIgnoreCase("PP"))
        {
            double pointWidth, pointHeight;

            if (nArgCount.value != 6)
            {
                appendLog(310, CDadosCarregados.buildPrinterMessage(5, "PP", -1, ""));
                //clean memory
                doc.Free();
                return false;
            }

            pointWidth = CUtil.StringToDouble(sArgs[0]);
            pointHeight = CUtil.StringToDouble(sArgs[1]);

            // This keeps the height as read, so it stays 0 when the default 560 is substituted
            // below.
            baseMargin = pointHeight;

            //no height given: use a default
            if (pointHeight == 0)
                pointHeight = 560;

            pageHeight = pointHeight;
            pageWidth = pointWidth;

            marginLeft = CUtil.StringToDouble(sArgs[2]);
            marginTop = CUtil.StringToDouble(sArgs[3]);
            bottomMargin = CUtil.StringToDouble(sArgs[5]);

            // Form units times scale give points. With the default factor, 210 x 297 gives about
            // 595.3 x 841.9 points.
            doc.SetPageSize(pageWidth * scale, pageHeight * scale);
            //Set default font (again)
            applyFont();
            //get next field
            if (!dispatchCommand(zplCmd, sArgs, nArgCount) )
            {
                appendLog(311, CDadosCarregados.getPrinterMessage(4));
                //clean memory
                doc.Free();
                return false;
            }
        }
        else {
            //set size of destination PDF page = A4: 210 x 297
            pageHeight = 297;
            pageWidth = 210;
            marginLeft = 0;
            marginTop = 0;
            bottomMargin = 0;

            doc.SetPageSize(pageWidth * scale, pageHeight * scale);
            //Set default font (again)
            applyFont();
        }

        //process all commands up to the EF field
        while (!zplCmd.value.equalsIgnoreCase("EF")) {

            // Both branches read one command; they differ only in the log code used on failure.
            if (!autoFeed)
            {
                if (!dispatchCommand(zplCmd, sArgs, nArgCount) )
                {
                    appendLog(316, CDadosCarregados.getPrinterMessage(10));
                    //clean memory
                    doc.Free();
                    return false;
                }
                continue;
            }

            if (!dispatchCommand(zplCmd, sArgs, nArgCount) )
            {
                appendLog(318, CDadosCarregados.getPrinterMessage(10));
                //clean memory
                doc.Free();
                return false;
            }
        }

        //dry run: nothing is saved
        if (dryRun) {
            // The dry run still processes every command, so form errors are still reported. It
            // returns without counting a copy, so it never recurses.
            doc.Free();
            doc = null;

            reader.close2();

            return true;
        }

        if (!doc.Save(outputName2))
        {
            appendLog(319, "Error creating PDF file!");
            //clean memory
            doc.Free();
            doc = null;

            reader.close2();

            return false;
        }

        //clean memory
        doc.Free();
        doc = null;

        reader.close2();

        if (printInMainThread)
            return true;

        //remaining copies are produced by running again
        copies2--;
        if (copies2 > 0)
            return generatePdf(templatePath, outputName, printInMainThread, task);

        return true;
    }

    /**
     * Matches the family case-insensitively by substring, with Arial mapped to Helvetica, and
     * picks the variant from bold and italic. Because every result contains its family name,
     * calling this again after the flags change remaps it correctly. Symbol and ZapfDingbats
     * ignore the flags, and names matching no family are left as they are.
     */
    void resolveFontName() {

        String baseFont = fontName.toUpperCase();
        if (baseFont.indexOf("COURIER")>=0) {
            if (bold)  {
                if (italic)
                    fontName="Courier-BoldOblique";
                else
                    fontName="Courier-Bold";
            }
            else
            if (italic)
                fontName="Courier-Oblique";
            else
                fontName="Courier";
        }
        else
        if ( baseFont.indexOf("HELVETICA")>=0 || baseFont.indexOf("ARIAL")>=0) {
            if (bold)  {
                if (italic)
                    fontName="Helvetica-BoldOblique";
                else
                    fontName="Helvetica-Bold";
            }
            else
            if (italic)
                fontName="Helvetica-Oblique";
            else
                fontName="Helvetica";
        }
        else
        if (baseFont.indexOf("TIMES")>=0)
        {
            if (bold)  {
                if (italic)
                    fontName="Times-BoldItalic";
                else
                    fontName="Times-Bold";
            }
            else
            if (italic)
                fontName="Times-Italic";
            else
                fontName="Times-Roman";
        } else
        {
            if (baseFont.indexOf("SYMBOL")>=0) {
                fontName="Symbol";
            }
            else
            if ( (baseFont.indexOf("ZAP")>=0) || (baseFont.indexOf("DINGBATS")>=0) ) {
                fontName="ZapfDingbats";
            }
        }
    }

    void applyFont()
    {
        // This must run before SetPDFFont so the current bold and italic flags are applied to the
        // name.
        resolveFontName(); //maps bold and italic to the standard PDF font names
        HPDFDOC . SetPDFFont(baseDir, fontName, fontSize);
    }
}
