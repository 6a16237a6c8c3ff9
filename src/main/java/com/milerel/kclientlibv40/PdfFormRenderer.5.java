package com.milerel.kclientlibv40;
import android.graphics.pdf.PdfDocument;

// Lays out a form template tag by tag into paged text output.
public class PdfFormRenderer
{
    /**
     * This is the size of the argument array that each tag is parsed into.
     */
    static final int MAX_PARAMS = 60;

    PdfDocument.PageInfo pageInfo;
    PdfDocument.Page page;
    CMyFormDlg formDialog = null;
    ServerConnection writer = null;
    PdfDocument pdfDocument = null;
    String pendingText = "";
    boolean cancelled;
    boolean done;
    String currentText;
    boolean printing;
    int lineCount;
    String formName;
    String dateFormat;
    String timeFormat;
    String lineBreak;
    StringBuilder headerBuffer;
    StringBuilder detailBuf;
    StringBuilder listBuffer;
    boolean capturing;
    boolean inHeader;
    boolean suppressed;
    double pageLimit;
    String headerText;
    int layoutPass;
    int lastRow;
    int pageNumber;
    /**
     * This is the vertical offset advanced by each rendered flow-block record and reset by PF.
     */
    double offsetY;
    boolean autoFeed;
    boolean cutPaper;
    int charSpacing;
    int copies2;
    String outputText;
    String accumulated;
    String fontName;
    double scale2;
    /**
     * This is the line position on the current page. It rises by one per line break and restarts
     * at 1 on a new page.
     */
    double currentColumn;
    double pageHeight;
    double pageWidth;
    double marginLeft;
    double marginTop;
    double boxWidth;
    double bottomMargin;
    int pageTotal;
    int[] rowStates;
    String[] placeholderValues;
    int[] blockFlags;
    String[] listValues;
    double[] blockHeights;
    boolean[] listActive;
    boolean[] placeholderActive;
    DataCursor[] blocks;
    StringHolder detailIndexes;
    StringHolder listIndexes;

    boolean beginPage() {
        boolean moreTags;
        StringHolder tag = new StringHolder("");
        String[] params = new String[MAX_PARAMS];
        IntHolder argCount = new IntHolder(0);
        // While header tags run, layoutPass is 0. advanceLine then uses the full printable height,
        // and EP skips padding, so a header cannot trigger another page break from inside itself.
        layoutPass = 0;
        for (int i = 0; i < charSpacing; i++) {
            outputText = outputText + " " + lineBreak;
        }
        if (marginTop > 0.0d) {
            // The top margin is emitted as whole blank lines, one per unit.
            for (int i2 = 0; i2 < marginTop; i2++) {
                outputText = outputText + " " + lineBreak;
            }
        }
        if (marginLeft > 0.0d) {
            outputText = outputText + CUtil.padRight(" ", (int) marginLeft);
        }
        // processTag returns false once parseTag finds no more tags. This loop runs the
        // page-header tags.
        moreTags = processTag(tag, params, argCount);
        while (moreTags) {
        	moreTags = processTag(tag, params, argCount);
        }
        // Back in the body pass, advanceLine may count down to pageLimit and pad to the page
        // bottom. Each block still flagged (blockFlags >= 0) is then drawn again on the new page.
        layoutPass = -1;
        for (int i3 = 0; i3 < lineCount; i3++) {
            if (blockFlags[i3] >= 0 && !renderBlock(i3)) {
                return false;
            }
        }
        return true;
    }

    boolean padToPageBottom() {
        boolean moreTags;
        StringHolder tag = new StringHolder("");
        String[] params = new String[MAX_PARAMS];
        IntHolder argCount = new IntHolder(0);
        // With pageLimit 0 there is no countdown page, so nothing is padded.
        if (pageLimit == 0.0d) {
            return true;
        }
        lastRow = 0;
        offsetY = 0.0d;
        moreTags = processTag(tag, params, argCount);
        while (moreTags) {
        	moreTags = processTag(tag, params, argCount);
        }
        lastRow = -1;
        // Padding fills with breaks until the line count reaches pageHeight - marginTop.
        while (currentColumn < pageHeight - marginTop) {
            outputText = outputText + lineBreak;
            currentColumn += 1.0d;
        }
        return true;
    }

    boolean renderBlock(int blockIndex) {
        boolean moreTags;
        StringHolder tag = new StringHolder("");
        String[] params = new String[MAX_PARAMS];
        IntHolder argCount = new IntHolder(0);
        // rowStates is 0 while the block's tags run and -1 afterwards.
        rowStates[blockIndex] = 0;
        moreTags = processTag(tag, params, argCount);
        while (moreTags) {
        	moreTags = processTag(tag, params, argCount);
        }
        rowStates[blockIndex] = -1;
        return true;
    }

    boolean renderFlowBlock(int blockIndex) {
        boolean moreTags;
        StringHolder tag = new StringHolder("");
        String[] params = new String[MAX_PARAMS];
        IntHolder argCount = new IntHolder(0);
        blockFlags[blockIndex] = 0;
        // The block's tags run once per cursor record until eof. blockFlags is reset before each
        // move.
        while (!blocks[blockIndex].eof) {
            moreTags = processTag(tag, params, argCount);
            while (moreTags) {
            	moreTags = processTag(tag, params, argCount);
            }
            offsetY += blockHeights[blockIndex];
            blockFlags[blockIndex] = 0;
            CUtil.moveNext(blocks[blockIndex]);
        }
        // The loop adds one height per record, and this removes one again. Three records of height
        // 2 leave offsetY 4 higher. An empty cursor leaves it 2 lower.
        offsetY -= blockHeights[blockIndex];
        blockFlags[blockIndex] = -1;
        return true;
    }

    boolean advanceLine() {
        if (pageHeight > 0.0d) {
            double limit;
            int effectiveHeight;
            boolean isCountdown;
            // In countdown mode the page ends at pageLimit lines. Otherwise it ends at pageHeight
            // - marginTop - bottomMargin, truncated. For example, pageHeight 66, marginTop 3 and
            // bottomMargin 3 give 60, so the advance from line 60 starts a new page.
            if (!cutPaper && (limit = pageLimit) != 0.0d && layoutPass < 0) {
                isCountdown = true;
                effectiveHeight = (int) limit;
            } else {
                isCountdown = false;
                effectiveHeight = (int) ((pageHeight - marginTop) - bottomMargin);
            }
            double d = currentColumn;
            double d2 = 1;
            if (d + d2 > effectiveHeight) {
                // In countdown mode one extra line is written before the page is padded out.
                if (isCountdown) {
                    currentColumn += 1.0d;
                    outputText = outputText + lineBreak;
                    if (marginLeft > 0.0d) {
                        outputText = outputText + CUtil.padRight(" ", (int) marginLeft);
                    }
                }
                if (!cutPaper && layoutPass < 0 && !padToPageBottom()) {
                    return false;
                }
                // A new page restarts at line 1. The advance at the end of this method then moves
                // past it, after beginPage has added its own lines.
                currentColumn = 1.0d;
                pageNumber++;
                outputText = outputText + lineBreak;
                for (int i = 0; i < ((int) marginTop); i++) {
                    outputText = outputText + " " + lineBreak;
                }
                if (marginLeft > 0.0d) {
                    outputText = outputText + CUtil.padRight(" ", (int) marginLeft);
                }
                if (!beginPage()) {
                    return false;
                }
            }
        }
        currentColumn += 1.0d;
        outputText = outputText + lineBreak;
        if (marginLeft > 0.0d) {
            outputText = outputText + CUtil.padRight(" ", (int) marginLeft);
        }
        return true;
    }

    
    boolean processTag(StringHolder tag, String[] args, IntHolder argCount) {
        StringHolder value = new StringHolder("");
        if (!parseTag(tag, args, argCount, value)) {
            return false;
        }
        // /IF and EL are handled before the autoFeed and suppression checks, so a conditional can
        // always be closed or switched.
        if (tag.text.equalsIgnoreCase("/IF") || tag.text.equalsIgnoreCase("EL")) {
            return runConditional(tag, args, argCount);
        }
        // With autoFeed off, every tag other than /IF and EL is read and ignored, including PH,
        // PD, LP and PF.
        if (!autoFeed) {
            return true;
        }
        // Output tags only run outside suppressed sections and list recording
        if (!suppressed && !isRecordingList()) {
            if (tag.text.equalsIgnoreCase("IF") || tag.text.equalsIgnoreCase("IA") || tag.text.equalsIgnoreCase("IO")) {
                return runConditional(tag, args, argCount);
            }
            if (tag.text.equalsIgnoreCase("SQ") || tag.text.equalsIgnoreCase("DM") || tag.text.equalsIgnoreCase("HM") || tag.text.equalsIgnoreCase("DS") || tag.text.equalsIgnoreCase("TS") || tag.text.equalsIgnoreCase("NL") || tag.text.equalsIgnoreCase("MM") || tag.text.equalsIgnoreCase("SP") || tag.text.equalsIgnoreCase("CR") || tag.text.equalsIgnoreCase("PI")) {
                return runCommand(tag, args, argCount, value);
            }
            if (tag.text.equalsIgnoreCase("PP")) {
                // PP takes six positional values with no count check: width, height, left margin,
                // top margin, box width and bottom margin. It falls through to the final return.
                pageWidth = CUtil.StringToDouble(args[0]);
                pageHeight = CUtil.StringToDouble(args[1]);
                marginLeft = CUtil.StringToDouble(args[2]);
                marginTop = CUtil.StringToDouble(args[3]);
                boxWidth = CUtil.StringToDouble(args[4]);
                bottomMargin = CUtil.StringToDouble(args[5]);
            }
            if (tag.text.equalsIgnoreCase("EP")) {
                if (argCount.value != 0) {
                    appendLog(668, CDadosCarregados.buildPrinterMessage(5, "EP", -1, ""));
                    return false;
                }
                // Padding runs only in the body pass and before PF has set cutPaper. The loop
                // below then fills raw line breaks up to pageHeight itself, so no new page or
                // header starts here.
                if (!cutPaper && layoutPass < 0 && !padToPageBottom()) {
                    return false;
                }
                if (pageHeight == 0.0d) {
                    return true;
                }
                while (true) {
                    double d = currentColumn;
                    double d2 = pageHeight;
                    double d3 = 0;
                    if (!(d < d2 - d3)) {
                        break;
                    }
                    currentColumn += 1.0d;
                    outputText = outputText + lineBreak;
                    if (marginLeft > 0.0d) {
                        outputText = outputText + CUtil.padRight(" ", (int) marginLeft);
                    }
                }
            }
            if (tag.text.equalsIgnoreCase("CT")) {
                if (argCount.value != 4) {
                    appendLog(226, CDadosCarregados.buildPrinterMessage(5, "CT", -1, ""));
                    return false;
                }
                value.text = applyCharMap(value.text);
                // While capturing, the raw text is collected unfitted and no line is advanced. /AP
                // fits the whole collected text once.
                if (capturing) {
                    accumulated += value.text;
                    return true;
                }
                // "R" selects fitTextLeft, "C" selects fitTextCenter, and any other value selects
                // fitTextRight. The same mapping applies to every aligned tag below.
                if (args[0].equalsIgnoreCase("R")) {
                    value.text = fitTextLeft(value.text, CUtil.StringToDouble(args[3]));
                } else if (args[0].equalsIgnoreCase("C")) {
                    value.text = fitTextCenter(value.text, CUtil.StringToDouble(args[3]));
                } else {
                    value.text = fitTextRight(value.text, CUtil.StringToDouble(args[3]));
                }
                // A position value of exactly -2 moves to a new line before the text is written.
                // Any other value writes on the current line.
                if (CUtil.StringToDouble(args[2]) == -2.0d && !advanceLine()) {
                    return false;
                }
                outputText = outputText + value.text;
                return true;
            }
            if (tag.text.equalsIgnoreCase("CA")) {
                if (argCount.value != 8) {
                    appendLog(227, CDadosCarregados.buildPrinterMessage(5, "CA", -1, ""));
                    return false;
                }
                value.text = formatValueRef(args[0], args[1], args[2], args[7]);
                value.text = applyCharMap(value.text);
                if (capturing) {
                    accumulated += value.text;
                    return true;
                }
                if (args[3].equalsIgnoreCase("R")) {
                    value.text = fitTextLeft(value.text, CUtil.StringToDouble(args[6]));
                } else if (args[3].equalsIgnoreCase("C")) {
                    value.text = fitTextCenter(value.text, CUtil.StringToDouble(args[6]));
                } else {
                    value.text = fitTextRight(value.text, CUtil.StringToDouble(args[6]));
                }
                if (CUtil.StringToDouble(args[5]) == -2.0d && !advanceLine()) {
                    return false;
                }
                outputText = outputText + value.text;
                return true;
            }
            if (tag.text.equalsIgnoreCase("CM")) {
                if (argCount.value != 9) {
                    appendLog(228, CDadosCarregados.buildPrinterMessage(5, "CM", -1, ""));
                    return false;
                }
                value.text = formatValueRef(args[0], args[1], args[2], args[7]);
                // A negative args[8] prints every wrapped line. A value of zero or more caps the
                // count: with 2, text that wraps into 4 lines prints 2 and drops the rest.
                int maxLines = CUtil.StringToInt(args[8]);
                double spaceFlag = CUtil.StringToDouble(args[5]);
                value.text = applyCharMap(value.text);
                if (capturing) {
                    accumulated += value.text;
                    return true;
                }
                if (maxLines < 0) {
                    value.text = normalizeNewlines(value.text);
                    String line = wrapLine(value, CUtil.StringToInt(args[6]));
                    boolean isFirst = true;
                    // The loop ends only once both the returned line and value.text are empty.
                    while (line != "" || value.text != "") {
                        String boxedLine;
                        if (args[3].equalsIgnoreCase("R")) {
                            boxedLine = fitTextLeft(line, CUtil.StringToDouble(args[6]));
                        } else if (args[3].equalsIgnoreCase("C")) {
                            boxedLine = fitTextCenter(line, CUtil.StringToDouble(args[6]));
                        } else {
                            boxedLine = fitTextRight(line, CUtil.StringToDouble(args[6]));
                        }
                        // The first line stays on the current line unless args[5] is -2. Every
                        // later line starts with an advance.
                        if (CUtil.StringToDouble(args[5]) != -2.0d && isFirst) {
                            isFirst = false;
                        } else if (!advanceLine()) {
                            return false;
                        }
                        outputText = outputText + boxedLine;
                        line = wrapLine(value, CUtil.StringToInt(args[6]));
                        if (isFirst) {
                            isFirst = false;
                        }
                    }
                    return true;
                }
                value.text = normalizeNewlines(value.text);
                String line = wrapLine(value, CUtil.StringToInt(args[6]));
                int lines = 0;
                boolean isFirst = true;
                // The loop also stops at the first empty line returned, even below maxLines.
                while (!line.equals("") && lines < maxLines) {
                    if (spaceFlag == -2.0d || !isFirst) {
                        if (!advanceLine()) {
                            return false;
                        }
                    }
                    outputText = outputText + line;
                    line = wrapLine(value, CUtil.StringToInt(args[6]));
                    lines++;
                    isFirst = false;
                }
                return true;
            }
            if (tag.text.equalsIgnoreCase("DN")) {
                if (argCount.value != 5) {
                    appendLog(229, CDadosCarregados.buildPrinterMessage(5, "DN", -1, ""));
                    return false;
                }
                // DN prints only when args[0] matches copies2. Otherwise the tag is skipped
                // without error.
                if (copies2 != CUtil.StringToInt(args[0])) {
                    return true;
                }
                value.text = applyCharMap(value.text);
                if (capturing) {
                    accumulated += value.text;
                    return true;
                }
                if (args[1].equalsIgnoreCase("R")) {
                    value.text = fitTextLeft(value.text, CUtil.StringToDouble(args[4]));
                } else if (args[1].equalsIgnoreCase("C")) {
                    value.text = fitTextCenter(value.text, CUtil.StringToDouble(args[4]));
                } else {
                    value.text = fitTextRight(value.text, CUtil.StringToDouble(args[4]));
                }
                if (CUtil.StringToDouble(args[3]) == -2.0d && !advanceLine()) {
                    return false;
                }
                outputText = outputText + value.text;
                return true;
            }
            if (tag.text.equalsIgnoreCase("AP")) {
                if (argCount.value != 0) {
                    appendLog(243, CDadosCarregados.buildPrinterMessage(5, "AP", -1, ""));
                    return false;
                }
                accumulated = "";
                capturing = true;
                return true;
            }
            if (tag.text.equalsIgnoreCase("/AP")) {
                if (argCount.value != 4) {
                    appendLog(244, CDadosCarregados.buildPrinterMessage(5, "/AP", -1, ""));
                    return false;
                }
                capturing = false;
                if (args[0].equalsIgnoreCase("R")) {
                    accumulated = fitTextLeft(accumulated, CUtil.StringToDouble(args[3]));
                } else if (args[0].equalsIgnoreCase("C")) {
                    accumulated = fitTextCenter(accumulated, CUtil.StringToDouble(args[3]));
                } else {
                    accumulated = fitTextRight(accumulated, CUtil.StringToDouble(args[3]));
                }
                // accumulated is copied first because advanceLine can start a new page and run
                // header tags through beginPage, and those tags may reset or extend accumulated
                // before it is written.
                String captured = accumulated;
                if (CUtil.StringToDouble(args[2]) == -2.0d && !advanceLine()) {
                    return false;
                }
                outputText = outputText + captured;
                return true;
            }
            if (tag.text.equalsIgnoreCase("BR")) {
                if (argCount.value != 0 && argCount.value != 1) {
                    appendLog(245, CDadosCarregados.buildPrinterMessage(5, "BR", -1, ""));
                    return false;
                }
                // With no argument, BR gives one break. The count is truncated from a double, so
                // zero or a negative count emits nothing.
                int emptyLines = 1;
                if (argCount.value == 1) {
                    emptyLines = (int) CUtil.StringToDouble(args[0]);
                }
                if (capturing) {
                    // While capturing, the breaks go into accumulated rather than advancing the
                    // page.
                    for (int i = 0; i < emptyLines; i++) {
                        accumulated += lineBreak;
                    }
                    return true;
                }
                for (int i2 = 0; i2 < emptyLines; i2++) {
                    if (!advanceLine()) {
                        return false;
                    }
                }
                return true;
            }
            if (tag.text.equalsIgnoreCase("DA")) {
                if (argCount.value != 4) {
                    appendLog(246, CDadosCarregados.buildPrinterMessage(5, "DA", -1, ""));
                    return false;
                }
                StringHolder date = new StringHolder("");
                CUtil.setCurrentDateAndTime(date, new StringHolder(""));
                date.text = CUtil.formatDateByPattern(date.text, dateFormat);
                if (capturing) {
                    accumulated += date.text;
                    return true;
                }
                if (args[0].equalsIgnoreCase("R")) {
                    date.text = fitTextLeft(date.text, CUtil.StringToDouble(args[3]));
                } else if (args[0].equalsIgnoreCase("C")) {
                    date.text = fitTextCenter(date.text, CUtil.StringToDouble(args[3]));
                } else {
                    date.text = fitTextRight(date.text, CUtil.StringToDouble(args[3]));
                }
                if (CUtil.StringToDouble(args[2]) == -2.0d && !advanceLine()) {
                    return false;
                }
                outputText = outputText + date.text;
                return true;
            }
            if (tag.text.equalsIgnoreCase("HA")) {
                if (argCount.value != 4) {
                    appendLog(247, CDadosCarregados.buildPrinterMessage(5, "HA", -1, ""));
                    return false;
                }
                StringHolder date = new StringHolder("");
                StringHolder time = new StringHolder("");
                CUtil.setCurrentDateAndTime(date, time);
                time.text = CUtil.formatDateTimeByPattern(time.text, timeFormat);
                if (capturing) {
                    accumulated += time.text;
                    return true;
                }
                if (args[0].equalsIgnoreCase("R")) {
                    time.text = fitTextLeft(time.text, CUtil.StringToDouble(args[3]));
                } else if (args[0].equalsIgnoreCase("C")) {
                    time.text = fitTextCenter(time.text, CUtil.StringToDouble(args[3]));
                } else {
                    time.text = fitTextRight(time.text, CUtil.StringToDouble(args[3]));
                }
                if (CUtil.StringToDouble(args[2]) == -2.0d && !advanceLine()) {
                    return false;
                }
                outputText = outputText + time.text;
                return true;
            }
            if (tag.text.equalsIgnoreCase("PN")) {
                if (argCount.value != 4) {
                    appendLog(248, CDadosCarregados.buildPrinterMessage(5, "PN", -1, ""));
                    return false;
                }
                String value2 = CUtil.intToString(pageNumber);
                if (capturing) {
                    accumulated += value2;
                    return true;
                }
                if (args[0].equalsIgnoreCase("R")) {
                    value2 = fitTextLeft(value2, CUtil.StringToDouble(args[3]));
                } else if (args[0].equalsIgnoreCase("C")) {
                    value2 = fitTextCenter(value2, CUtil.StringToDouble(args[3]));
                } else {
                    value2 = fitTextRight(value2, CUtil.StringToDouble(args[3]));
                }
                if (CUtil.StringToDouble(args[2]) == -2.0d && !advanceLine()) {
                    return false;
                }
                outputText = outputText + value2;
                return true;
            }
            if (tag.text.equalsIgnoreCase("PT")) {
                if (argCount.value != 4) {
                    appendLog(881, CDadosCarregados.buildPrinterMessage(5, "PT", -1, ""));
                    return false;
                }
                int total = pageTotal;
                String value3 = CUtil.intToString(total);
                if (capturing) {
                    accumulated += value3;
                    return true;
                }
                if (args[0].equalsIgnoreCase("R")) {
                    value3 = fitTextLeft(value3, CUtil.StringToDouble(args[3]));
                } else if (args[0].equalsIgnoreCase("C")) {
                    value3 = fitTextCenter(value3, CUtil.StringToDouble(args[3]));
                } else {
                    value3 = fitTextRight(value3, CUtil.StringToDouble(args[3]));
                }
                if (CUtil.StringToDouble(args[2]) == -2.0d && !advanceLine()) {
                    return false;
                }
                outputText = outputText + value3;
                return true;
            }
            if (tag.text.equalsIgnoreCase("CO")) {
                if (argCount.value != 1) {
                    appendLog(250, CDadosCarregados.buildPrinterMessage(5, "CO", -1, ""));
                    return false;
                }
                // charSpacing is the number of blank lines beginPage emits at the top of each
                // page.
                charSpacing = CUtil.StringToInt(args[0]);
                return true;
            }
            if (tag.text.equalsIgnoreCase("TP")) {
                if (argCount.value != 0 && argCount.value != 1) {
                    appendLog(251, CDadosCarregados.buildPrinterMessage(5, "TP", -1, ""));
                    return false;
                }
                int minPos = 0;
                if (argCount.value != 0) {
                    minPos = CUtil.StringToInt(args[0]);
                }
                if (pageHeight == 0.0d) {
                    return true;
                }
                // With no argument or 0, raw breaks fill to pageHeight without starting a page.
                if (minPos == 0) {
                    while (true) {
                        double d4 = currentColumn;
                        double d5 = pageHeight;
                        double d6 = minPos;
                        if (!(d4 < d5 - d6)) {
                            return true;
                        }
                        currentColumn += 1.0d;
                        outputText = outputText + lineBreak;
                        if (marginLeft > 0.0d) {
                            outputText = outputText + CUtil.padRight(" ", (int) marginLeft);
                        }
                    }
                }
                // Otherwise this advances until currentColumn equals pageHeight - minPos exactly,
                // passing page breaks if needed. With pageHeight 66 and minPos 5 it stops at line
                // 61. The result of advanceLine is ignored here.
                while (true) {
                    double d7 = currentColumn;
                    double d8 = pageHeight;
                    double d9 = minPos;
                    if (d7 == d8 - d9) {
                        return true;
                    }
                    advanceLine();
                }
            }
        }
        // PH and PD are handled outside the suppression check, so header and detail markers are
        // tracked even in suppressed sections.
        if (tag.text.equalsIgnoreCase("PH")) {
            inHeader = true;
            headerBuffer = new StringBuilder();
            return true;
        }
        if (tag.text.equalsIgnoreCase("/PH")) {
            inHeader = false;
            headerText = headerBuffer.toString();
            headerBuffer = null;
            if (headerText.equals("")) {
                return true;
            }
            // The buffer ends with the closing tag's text. Everything from the last '<' onward is
            // dropped, so "abc</PH" becomes "abc".
            while (!headerText.endsWith("<")) {
                String substring = headerText;
                headerText = CUtil.leftSubstring(substring, substring.length() - 1);
            }
            String substring2 = headerText;
            headerText = CUtil.leftSubstring(substring2, substring2.length() - 1);
            return true;
        }
        if (tag.text.equalsIgnoreCase("PD")) {
            if (argCount.value != 1) {
                appendLog(721, CDadosCarregados.buildPrinterMessage(5, "PD", -1, ""));
                return false;
            }
            // Template indexes are 1-based and stored 0-based.
            int pdfDocIndex = ensureCapacity(CUtil.StringToInt(args[0]) - 1);
            // Only the outermost PD creates the buffer. Nested PD tags share it, and their indexes
            // are stacked in detailIndexes.
            if (!isRecordingDetail()) {
                detailBuf = new StringBuilder();
            }
            placeholderActive[pdfDocIndex] = true;
            placeholderValues[pdfDocIndex] = "";
            StringHolder indexHolder = detailIndexes;
            CUtil.appendField(indexHolder, CUtil.intToString(pdfDocIndex));
            return true;
        }
        if (tag.text.equalsIgnoreCase("/PD")) {
            StringHolder listIndex = new StringHolder("0");
            // /PD closes the most recently opened PD index.
            CUtil.popLastField(detailIndexes, listIndex);
            int pdfDocIndex2 = CUtil.StringToInt(listIndex.text);
            placeholderActive[pdfDocIndex2] = false;
            // When isRecordingDetail still reports true, the shared buffer is kept. This index
            // then keeps the empty value set at PD.
            if (!isRecordingDetail()) {
                StringBuilder sb = detailBuf;
                if (sb == null) {
                    placeholderValues[pdfDocIndex2] = "";
                } else {
                    placeholderValues[pdfDocIndex2] = sb.toString();
                }
                detailBuf = null;
            }
            if (placeholderValues[pdfDocIndex2].equals("")) {
                return true;
            }
            while (!placeholderValues[pdfDocIndex2].endsWith("<")) {
                String substring = placeholderValues[pdfDocIndex2];
                placeholderValues[pdfDocIndex2] = CUtil.leftSubstring(substring, substring.length() - 1);
            }
            String substring2 = placeholderValues[pdfDocIndex2];
            placeholderValues[pdfDocIndex2] = CUtil.leftSubstring(substring2, substring2.length() - 1);
            return true;
        }
        if (tag.text.equalsIgnoreCase("PF")) {
            // PF fills lines up to pageLimit. After it, cutPaper turns off the countdown and
            // bottom padding in later page breaks.
            while (currentColumn < pageLimit) {
                if (!advanceLine()) {
                    return false;
                }
            }
            cutPaper = true;
            offsetY = 0.0d;
            return true;
        }
        if (tag.text.equalsIgnoreCase("/PF")) {
            return true;
        }
        if (tag.text.equalsIgnoreCase("LP")) {
            if (argCount.value != 2) {
                appendLog(252, CDadosCarregados.buildPrinterMessage(5, "LP", -1, ""));
                return false;
            }
            // The block height set here is what renderFlowBlock adds to offsetY per record.
            int heightIndex = ensureCapacity(CUtil.StringToInt(args[0]) - 1);
            blockHeights[heightIndex] = CUtil.StringToDouble(args[1]);
            if (!isRecordingList()) {
                listBuffer = new StringBuilder();
            }
            listActive[heightIndex] = true;
            listValues[heightIndex] = "";
            StringHolder indexHolder2 = listIndexes;
            CUtil.appendField(indexHolder2, CUtil.intToString(heightIndex));
            return true;
        }
        if (tag.text.equalsIgnoreCase("/LP")) {
            StringHolder listIndex2 = new StringHolder("0");
            CUtil.popLastField(listIndexes, listIndex2);
            int blockIndex = CUtil.StringToInt(listIndex2.text);
            listActive[blockIndex] = false;
            if (!isRecordingList()) {
                StringBuilder sb2 = listBuffer;
                if (sb2 == null) {
                    listValues[blockIndex] = "";
                } else {
                    listValues[blockIndex] = sb2.toString();
                }
                listBuffer = null;
            }
            if (listValues[blockIndex].equals("")) {
                return true;
            }
            while (!listValues[blockIndex].endsWith("<")) {
                // Unlike /PH and /PD, this trim stops if the text runs out without a '<'.
                if (listValues[blockIndex].equals("")) {
                    break;
                }
                String substring3 = listValues[blockIndex];
                listValues[blockIndex] = CUtil.leftSubstring(substring3, substring3.length() - 1);
            }
            String substring4 = listValues[blockIndex];
            listValues[blockIndex] = CUtil.leftSubstring(substring4, substring4.length() - 1);
            // The block is rendered over its cursor only when no outer LP is still recording.
            if (!isRecordingList()) {
                return renderFlowBlock(blockIndex);
            }
            return true;
        }
        return true;
    }

    double measureTextHeight(String text) {
        // For fonts 0, 2, 6 and 7 every character is measured with the width of a space
        if (fontName.equals("0")) {
            // The width is the character count times the space width, divided by scale2. For
            // example, 10 characters with a space width of 12 and a scale2 of 2 give 60. A scale2
            // of zero gives Infinity, or NaN for empty text, by double arithmetic.
            double length = text.length();
            double charWidth = getCharWidth(' ');
            return (length * charWidth) / scale2;
        } else if (fontName.equals("2")) {
            double length2 = text.length();
            double charWidth2 = getCharWidth(' ');
            return (length2 * charWidth2) / scale2;
        } else if (fontName.equals("6")) {
            double length3 = text.length();
            double charWidth3 = getCharWidth(' ');
            return (length3 * charWidth3) / scale2;
        } else if (fontName.equals("7")) {
            double length4 = text.length();
            double charWidth4 = getCharWidth(' ');
            return (length4 * charWidth4) / scale2;
        } else {
            // Other fonts sum the width of each character.
            double totalWidth = 0.0d;
            for (int i = 0; i < text.length(); i++) {
                totalWidth += getCharWidth(text.charAt(i));
            }
            return totalWidth / scale2;
        }
    }

} // class PdfFormRenderer
