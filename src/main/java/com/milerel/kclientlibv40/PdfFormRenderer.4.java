package com.milerel.kclientlibv40;

import android.graphics.pdf.PdfDocument;
import java.io.FileOutputStream;

/**
 * Renders a tag-based template into the text buffer adText, then sends it to a device connection
 * or writes it to a file. One template read handles one copy, and render repeats the whole read
 * while copies2 stays above zero.
 */
public class PdfFormRenderer {
    CMyFormDlg formDialog = null;
    ServerConnection writer = null;

    PdfDocument pdfDocument = null;
    PdfDocument.Page page;
    PdfDocument.PageInfo pageInfo;

    boolean debugMode;
    String label2;
    TextFileReader charSource;
    int lineCount;
    String[] lines;
    String examiner;
    String text;
    String serialNumber;
    String number;
    int lineIndex;
    String dateFormat;
    String timeFormat;
    String decimalSeparator;
    String groupSeparator;
    String auxText;
    String lineBreak;

    StringBuilder headerBuffer;
    StringBuilder lineBuffer;
    StringBuilder detailBuf;
    StringBuilder listBuffer;
    boolean capturing;
    boolean inHeader;
    boolean suppressed;
    String currentText;
    String fontFamily;
    int lastRow;
    int layoutPass;
    int pageNumber;
    double cursorY;
    double offsetY;
    boolean autoFeed;
    boolean cutPaper;
    int charSpacing;
    int copies2;
    String adText;
    double currentColumn;
    double pageHeight;
    double baseMargin;
    double pageWidth;
    double marginLeft;
    double marginTop;
    double boxWidth;
    double bottomMargin;
    double offsetX;
    double offsetY2;
    boolean dryRun;
    boolean drawRaw;
    int[] rowStates;
    String[] placeholderValues;
    int[] blockFlags;
    String[] listValues;
    boolean[] listActive;
    boolean[] placeholderActive;
    int charCount;
    int bufferCapacity;
    char[] charBuffer;
    int maxRetries;
    String jobName;

    /**
     * Replaces each bracketed token such as "[<NUM>]" with its value, but only when the uppercased
     * text contains "SELECT" or a '{'. Otherwise it returns false and leaves holder unchanged.
     */
    boolean expandMergeTags(StringHolder holder) {
        StringBuilder sb = new StringBuilder();
        String upper = holder.value.toUpperCase();
        if (upper.indexOf("SELECT") >= 0 || upper.indexOf('{') >= 0) {
            String mergeValue = "";
            for (int i = 0; i < holder.value.length(); i++) {
                char ch = holder.value.charAt(i);
                if (ch == '[') {
                    StringBuilder token = new StringBuilder();
                    i++;
                    for (; i < holder.value.length(); i++) {
                        ch = holder.value.charAt(i);
                        if (ch == ']') {
                            break;
                        }
                        token.append(ch);
                    }
                    // An unterminated '[' returns false before holder is assigned, so partial
                    // output is discarded.
                    if (ch != ']') {
                        return false;
                    }
                    String tag = token.toString();
                    // Date and time are fetched together on every match, and only the half the tag
                    // asks for is used.
                    if (tag.equalsIgnoreCase("<DA>")) {
                        StringHolder dateHolder = new StringHolder("");
                        StringHolder timeHolder = new StringHolder("");
                        CUtil.setCurrentDateAndTime(dateHolder, timeHolder);
                        mergeValue = dateHolder.value;
                    } else if (tag.equalsIgnoreCase("<HA>")) {
                        StringHolder dateHolder = new StringHolder("");
                        StringHolder timeHolder = new StringHolder("");
                        CUtil.setCurrentDateAndTime(dateHolder, timeHolder);
                        mergeValue = timeHolder.value;
                    } else if (tag.equalsIgnoreCase("<EXR>")) {
                        mergeValue = examiner;
                    } else if (tag.equalsIgnoreCase("<TIP>")) {
                        mergeValue = text;
                    } else if (tag.equalsIgnoreCase("<TPD>")) {
                        mergeValue = text;
                    } else if (tag.equalsIgnoreCase("<SER>")) {
                        mergeValue = serialNumber;
                    } else if (tag.equalsIgnoreCase("<NUM>")) {
                        mergeValue = number;
                    } else if (tag.equalsIgnoreCase("<PRINTER_TYPE>")) {
                        mergeValue = CUtil.intToString(CDadosCarregados.pendingCodeA);
                    } else if (CUtil.leftSubstring(tag, 3).equals("<MM") && CUtil.rightSubstring(tag, 1).equals(">")) {
                        int idx = CUtil.StringToInt(CUtil.extractBetween("<MM", tag, ">", false));
                        if (idx >= 0 && idx < 100) {
                            mergeValue = lines[idx];
                        } else {
                            mergeValue = "";
                        }
                    } else if (CUtil.leftSubstring(tag, 5).equalsIgnoreCase("<RVAR")
                            && CUtil.rightSubstring(tag, 1).equals(">")) {
                        int idx;
                        // Both "<RVAR(7)>" and "<RVAR7>" resolve to lines[7].
                        if (CUtil.leftSubstring(tag, 6).equalsIgnoreCase("<RVAR(")
                                && CUtil.rightSubstring(tag, 2).equals(")>")) {
                            idx = CUtil.StringToInt(CUtil.extractBetween("<RVAR(", tag, ")>", false));
                        } else {
                            idx = CUtil.StringToInt(CUtil.extractBetween("<RVAR", tag, ">", false));
                        }
                        if (idx >= 0 && idx < 100) {
                            mergeValue = lines[idx];
                        } else {
                            mergeValue = "";
                        }
                    }
                    sb.append(mergeValue);
                } else {
                    sb.append(ch);
                }
            }
            holder.value = sb.toString();
            return true;
        }
        return false;
    }

    /**
     * Reads one tag from the current source, starting at the next '<'. A name is exactly two
     * characters, optionally after '/', e.g. "CT" or "/LP". Arguments are space separated. The tag
     * is then normalised by applyTagAction. Returns false on malformed input or when the source
     * runs out.
     */
    boolean parseTag(StringHolder tagName, String[] args, IntHolder argCount, StringHolder content) {
        CharHolder ch = new CharHolder('\0');
        if (!readNextChar(ch)) {
            return false;
        }
        while (ch.value != '<') {
            if (!readNextChar(ch)) {
                return false;
            }
        }
        tagName.value = "";
        if (!readNextChar(ch)) {
            return false;
        }
        // A '>' or space in place of a name character rejects the tag, so names shorter than two
        // characters fail.
        if (ch.value == '>' || ch.value == ' ') {
            return false;
        }
        tagName.value = String.valueOf(ch.value);
        if (ch.value == '/') {
            if (!readNextChar(ch)) {
                return false;
            }
            if (ch.value == '>' || ch.value == ' ') {
                return false;
            }
            tagName.value += String.valueOf(ch.value);
        }
        if (!readNextChar(ch)) {
            return false;
        }
        if (ch.value == '>' || ch.value == ' ') {
            return false;
        }
        tagName.value += String.valueOf(ch.value);
        argCount.value = 0;
        if (!readNextChar(ch)) {
            return false;
        }
        // A tag closed right after its name returns here with zero arguments, so the body-reading
        // branches below run only when the tag has arguments.
        if (ch.value == '>') {
            applyTagAction(tagName, args, argCount, content);
            return true;
        }
        if (ch.value != ' ') {
            return false;
        }
        while (ch.value != '>') {
            if (!readNextChar(ch)) {
                return false;
            }
            charCount = 0;
            boolean hasContent = false;
            // Double or single quotes keep spaces inside one argument and are not stored. An
            // unquoted '<' copies everything through the matching '>' into the argument, so "<DA>"
            // stays a single argument.
            while (ch.value != '>' && ch.value != ' ') {
                if (ch.value == '"') {
                    if (!readNextChar(ch)) {
                        return false;
                    }
                    while (ch.value != '"') {
                        charCount++;
                        ensureCharCapacity(1);
                        charBuffer[charCount - 1] = ch.value;
                        if (!readNextChar(ch)) {
                            return false;
                        }
                    }
                    hasContent = true;
                    break;
                } else if (ch.value == '\'') {
                    if (!readNextChar(ch)) {
                        return false;
                    }
                    while (ch.value != '\'') {
                        charCount++;
                        ensureCharCapacity(1);
                        charBuffer[charCount - 1] = ch.value;
                        if (!readNextChar(ch)) {
                            return false;
                        }
                    }
                    hasContent = true;
                    break;
                } else {
                    if (ch.value == '<') {
                        charCount++;
                        ensureCharCapacity(1);
                        charBuffer[charCount - 1] = ch.value;
                        if (!readNextChar(ch)) {
                            return false;
                        }
                        while (ch.value != '>') {
                            charCount++;
                            ensureCharCapacity(1);
                            charBuffer[charCount - 1] = ch.value;
                            if (!readNextChar(ch)) {
                                return false;
                            }
                        }
                    }
                    charCount++;
                    ensureCharCapacity(1);
                    charBuffer[charCount - 1] = ch.value;
                    if (!readNextChar(ch)) {
                        return false;
                    }
                }
            }
            // Repeated spaces produce empty unquoted arguments, which are not counted. A quoted ""
            // is still counted because hasContent is set.
            args[argCount.value] = String.valueOf(charBuffer, 0, charCount);
            if (hasContent || !args[argCount.value].equals("")) {
                argCount.value++;
            }
        }
        // The body runs to the next '<' and cannot contain one. The closing tag must be exactly
        // "</CT>" in upper case, even though the opening name matched case-insensitively.
        if (tagName.value.equalsIgnoreCase("CT")) {
            charCount = 0;
            while (ch.value != '<') {
                if (!readNextChar(ch)) {
                    return false;
                }
                if (ch.value != '<') {
                    charCount++;
                    ensureCharCapacity(1);
                    charBuffer[charCount - 1] = ch.value;
                }
            }
            content.value = String.valueOf(charBuffer, 0, charCount);
            if (!readNextChar(ch)) {
                return false;
            }
            if (ch.value != '/') {
                return false;
            }
            if (!readNextChar(ch)) {
                return false;
            }
            if (ch.value != 'C') {
                return false;
            }
            if (!readNextChar(ch)) {
                return false;
            }
            if (ch.value != 'T') {
                return false;
            }
            if (!readNextChar(ch)) {
                return false;
            }
            if (ch.value != '>') {
                return false;
            }
        }
        if (tagName.value.equalsIgnoreCase("DN")) {
            charCount = 0;
            while (ch.value != '<') {
                if (!readNextChar(ch)) {
                    return false;
                }
                if (ch.value != '<') {
                    charCount++;
                    ensureCharCapacity(1);
                    charBuffer[charCount - 1] = ch.value;
                }
            }
            content.value = String.valueOf(charBuffer, 0, charCount);
            if (!readNextChar(ch)) {
                return false;
            }
            if (ch.value != '/') {
                return false;
            }
            if (!readNextChar(ch)) {
                return false;
            }
            if (ch.value != 'D') {
                return false;
            }
            if (!readNextChar(ch)) {
                return false;
            }
            if (ch.value != 'N') {
                return false;
            }
            if (!readNextChar(ch)) {
                return false;
            }
            if (ch.value != '>') {
                return false;
            }
        }
        // A '<' inside double quotes does not end the body, and the quotes stay in the content.
        // Variables are resolved only while autoFeed is set.
        if (tagName.value.equalsIgnoreCase("SQ")) {
            charCount = 0;
            boolean inString = false;
            while (ch.value != '<' || inString) {
                if (!readNextChar(ch)) {
                    return false;
                }
                if (ch.value != '<' || inString) {
                    charCount++;
                    ensureCharCapacity(1);
                    charBuffer[charCount - 1] = ch.value;
                }
                if (ch.value == '"') {
                    inString = !inString;
                }
            }
            content.value = String.valueOf(charBuffer, 0, charCount);
            if (!readNextChar(ch)) {
                return false;
            }
            if (ch.value != '/') {
                return false;
            }
            if (!readNextChar(ch)) {
                return false;
            }
            if (ch.value != 'S') {
                return false;
            }
            if (!readNextChar(ch)) {
                return false;
            }
            if (ch.value != 'Q') {
                return false;
            }
            if (!readNextChar(ch)) {
                return false;
            }
            if (ch.value != '>') {
                return false;
            }
            if (autoFeed) {
                content.value = resolveVariables(content.value);
            }
        }
        // With six arguments the first becomes the content and the rest shift down to five. With
        // five, the content is the body up to "</IM>". Any other count leaves content as it was.
        if (tagName.value.equalsIgnoreCase("IM")) {
            if (argCount.value == 6) {
                content.value = resolveVariables(args[0]);
                args[0] = args[1];
                args[1] = args[2];
                args[2] = args[3];
                args[3] = args[4];
                args[4] = args[5];
                argCount.value = 5;
            } else if (argCount.value == 5) {
                charCount = 0;
                boolean inString = false;
                while (ch.value != '<' || inString) {
                    if (!readNextChar(ch)) {
                        return false;
                    }
                    if (ch.value != '<' || inString) {
                        charCount++;
                        ensureCharCapacity(1);
                        charBuffer[charCount - 1] = ch.value;
                    }
                    if (ch.value == '"') {
                        inString = !inString;
                    }
                }
                content.value = String.valueOf(charBuffer, 0, charCount);
                if (!readNextChar(ch)) {
                    return false;
                }
                if (ch.value != '/') {
                    return false;
                }
                if (!readNextChar(ch)) {
                    return false;
                }
                if (ch.value != 'I') {
                    return false;
                }
                if (!readNextChar(ch)) {
                    return false;
                }
                if (ch.value != 'M') {
                    return false;
                }
                if (!readNextChar(ch)) {
                    return false;
                }
                if (ch.value != '>') {
                    return false;
                }
                if (autoFeed) {
                    content.value = resolveVariables(content.value);
                }
            }
        }
        applyTagAction(tagName, args, argCount, content);
        return true;
    }

    /**
     * Sources are checked in a fixed priority: currentText, then fontFamily, then the first active
     * placeholderValues entry, then the deepest active listValues entry, then the template file. A
     * cursor of -1 marks a source as inactive. When an active in-memory source is exhausted, this
     * returns false and does not fall back to the file.
     */
    boolean readNextChar(CharHolder ch) {
        int i;
        if (lastRow >= 0) {
            if (lastRow >= currentText.length()) {
                return false;
            }
            ch.value = currentText.charAt(lastRow);
            lastRow++;
            return true;
        }
        if (layoutPass >= 0) {
            if (layoutPass >= fontFamily.length()) {
                return false;
            }
            ch.value = fontFamily.charAt(layoutPass);
            layoutPass++;
            return true;
        }
        for (i = 0; i < lineCount; i++) {
            if (rowStates[i] >= 0) {
                if (rowStates[i] >= placeholderValues[i].length()) {
                    return false;
                }
                ch.value = placeholderValues[i].charAt(rowStates[i]);
                rowStates[i]++;
                return true;
            }
        }
        // Characters replayed from list level i are echoed only into capture buffers of deeper
        // levels. The echo stops at the first deeper level that has listActive set.
        for (i = lineCount - 1; i >= 0; i--) {
            if (blockFlags[i] >= 0) {
                if (blockFlags[i] >= listValues[i].length()) {
                    return false;
                }
                ch.value = listValues[i].charAt(blockFlags[i]);
                blockFlags[i]++;
                for (int j = i + 1; j < lineCount; j++) {
                    if (listActive[j]) {
                        listBuffer.append(ch.value);
                    }
                    if (placeholderActive[j]) {
                        detailBuf.append(ch.value);
                    }
                    if (listActive[j]) {
                        break;
                    }
                }
                return true;
            }
        }
        // No in-memory source is active: read from the template file
        boolean ok = charSource.readChar(ch);
        if (ok) {
            if (suppressed) {
                lineBuffer.append(ch.value);
            }
            if (inHeader) {
                headerBuffer.append(ch.value);
            }
            // File characters feed every capturing level from 0 upward, stopping at the first
            // active list. suppressed and inHeader also copy each character into their own
            // buffers.
            for (int j = 0; j < lineCount; j++) {
                if (listActive[j]) {
                    listBuffer.append(ch.value);
                }
                if (placeholderActive[j]) {
                    detailBuf.append(ch.value);
                }
                if (listActive[j]) {
                    break;
                }
            }
            return true;
        }
        return ok;
    }

    /**
     * Rewrites shorthand tags in place, so the caller sees the normalised name and arguments.
     */
    void applyTagAction(StringHolder tagName, String[] args, IntHolder argCount, StringHolder content) {
        int i;
        // The original last argument becomes the content and a level number is put first. For
        // example, S1 with args ["10","txt"] becomes SQ with args ["1","10"], count 2 and content
        // "txt".
        if (tagName.value.equalsIgnoreCase("S1")) {
            for (i = argCount.value; i > 0; i--) {
                args[i] = args[i - 1];
            }
            args[0] = "1";
            tagName.value = "SQ";
            argCount.value++;
            content.value = args[argCount.value - 1];
            argCount.value--;
        } else if (tagName.value.equalsIgnoreCase("S2")) {
            for (i = argCount.value; i > 0; i--) {
                args[i] = args[i - 1];
            }
            args[0] = "2";
            tagName.value = "SQ";
            argCount.value++;
            content.value = args[argCount.value - 1];
            argCount.value--;
        } else if (tagName.value.equalsIgnoreCase("S3")) {
            for (i = argCount.value; i > 0; i--) {
                args[i] = args[i - 1];
            }
            args[0] = "3";
            tagName.value = "SQ";
            argCount.value++;
            content.value = args[argCount.value - 1];
            argCount.value--;
        } else if (tagName.value.equalsIgnoreCase("PD")) {
            if (argCount.value == 0) {
                args[0] = "2";
                argCount.value++;
            }
        } else if (tagName.value.equalsIgnoreCase("DT")) {
            args[1] = args[0];
            args[0] = "2";
            tagName.value = "LP";
            argCount.value++;
        } else if (tagName.value.equalsIgnoreCase("/DT")) {
            tagName.value = "/LP";
        } else if (tagName.value.equalsIgnoreCase("D2")) {
            args[1] = args[0];
            args[0] = "3";
            tagName.value = "LP";
            argCount.value++;
        } else if (tagName.value.equalsIgnoreCase("/D2")) {
            tagName.value = "/LP";
        }
    }

    /**
     * Keeps at least 10 spare slots past charCount + extra and grows by doubling. For example,
     * capacity 16 with charCount 6 and extra 1 needs 17, so it grows to 32. bufferCapacity must be
     * above zero for the doubling to end, and only the first charCount characters are copied.
     */
    void ensureCharCapacity(int extra) {
        if (charCount + extra + 10 <= bufferCapacity) {
            return;
        }
        int newCap = bufferCapacity;
        do {
            newCap *= 2;
        } while (charCount + extra + 10 > newCap);
        char[] newBuf = new char[newCap];
        System.arraycopy(charBuffer, 0, newBuf, 0, charCount);
        charBuffer = newBuf;
        bufferCapacity = newCap;
    }

    /**
     * Evaluates an expression with fresh error and count state, using the project table variables
     * of jobName. Merge tags are replaced afterwards on both paths.
     */
    String resolveVariables(String input) {
        String resolved;
        // Without a form dialog, no evaluation happens and double quotes are simply stripped.
        if (formDialog == null) {
            resolved = input.replace("\"", "");
        } else {
            TempVars state = new TempVars();
            state.errorState = new ScanResult();
            state.errorState.index = 0;
            state.errorState.code = 0;
            state.errorState.text = "";
            state.errorState.extra = "";
            state.recordCount = new IntHolder(0);
            state.popup = new IntHolder(0);
            state.subProjectPrefix = jobName;
            StringArrayHolder vars = new StringArrayHolder(null);
            FlagHolder strings = new FlagHolder(null);
            CDadosCarregados.getTableVars(jobName, vars, strings);
            state.variaveisProject = vars.values;
            state.variaveisStringProject = strings.flags;
            resolved = formDialog.helper.evaluateExpression(
                    input, state, 1, 1, null, true, false, "", null, 0, lines, 100);
        }
        return replaceMergeTags(resolved);
    }

    /**
     * Fixed tags match exactly and case-sensitively. String.replace throws on a null replacement,
     * so examiner, text, serialNumber, number and every lines entry reached in the loop must be
     * non-null.
     */
    String replaceMergeTags(String input) {
        String s = input.replace("[<EXR>]", examiner)
                .replace("[<TIP>]", text)
                .replace("[<TPD>]", text)
                .replace("[<SER>]", serialNumber)
                .replace("[<NUM>]", number)
                .replace("[<PRINTER_TYPE>]", CUtil.intToString(CDadosCarregados.pendingCodeA));
        // The loop stops once no "[<" remains, and it never looks past index 99. For example,
        // "[<RVAR(5)>]" becomes lines[5].
        for (int i = 0; i < 100 && s.indexOf("[<") >= 0; i++) {
            s = s.replace("[<MM" + CUtil.intToString(i) + ">]", lines[i])
                    .replace("[<RVAR" + CUtil.intToString(i) + ">]", lines[i])
                    .replace("[<RVAR(" + CUtil.intToString(i) + ")>]", lines[i]);
        }
        return s;
    }

    /**
     * Resets per-job state and reads the template in this order: optional NI, optional PR,
     * optional PP, then tags up to EF. It then delivers adText and recurses for each remaining
     * copy. Returns false after logging on any read, open or write failure.
     */
    boolean render(int port, String filePath, String outputPath) {
        pageNumber = 1;
        cursorY = 0.0;
        autoFeed = true;
        capturing = false;
        inHeader = false;
        suppressed = false;
        cutPaper = false;
        currentText = "";
        offsetY = 0.0;
        drawRaw = false;
        lastRow = -1;
        layoutPass = -1;
        lineIndex = 0;
        dateFormat = "YYYY-MM-DD";
        timeFormat = "HH:MM:SS";
        decimalSeparator = ".";
        groupSeparator = "";
        charSpacing = 0;
        adText = "";
        String[] args = new String[60];
        StringHolder tag = new StringHolder("");
        new StringHolder("");
        IntHolder argCount = new IntHolder(0);
        currentColumn = 1.0;
        pageHeight = 0.0;
        // Keyed reading follows debugMode, and the key is set only when it is enabled.
        TextFileReader reader = new TextFileReader(500);
        reader.keyEnabled = debugMode;
        if (reader.keyEnabled) {
            reader.keyString = "xpto";
        }
        if (!reader.openWithBom(filePath)) {
            appendLog(199, CDadosCarregados.buildPrinterMessage(0, filePath, 1, ""));
            return false;
        }
        charSource = reader;
        if (!processTag(tag, args, argCount)) {
            appendLog(200, CDadosCarregados.getPrinterMessage(4));
            return false;
        }
        // NI must have exactly one argument. Its count is taken only when copies2 is still
        // negative, so later recursive copies keep the decremented value.
        if (tag.value.equalsIgnoreCase("NI")) {
            if (argCount.value != 1) {
                appendLog(201, CDadosCarregados.buildPrinterMessage(5, "NI", -1, ""));
                return false;
            }
            if (copies2 < 0) {
                copies2 = CUtil.StringToInt(args[0]);
            }
            if (!processTag(tag, args, argCount)) {
                appendLog(202, CDadosCarregados.getPrinterMessage(4));
                return false;
            }
        }
        if (tag.value.equalsIgnoreCase("PR")) {
            if (!processTag(tag, args, argCount)) {
                appendLog(203, CDadosCarregados.getPrinterMessage(4));
                return false;
            }
        }
        savePages();
        offsetX = 0.0;
        offsetY2 = 0.0;
        // PP arguments in order are width, height, left margin, top margin, box width and bottom
        // margin. For example, marginTop 2 and marginLeft 3 prefix adText with two " "+lineBreak
        // lines and then three spaces.
        if (tag.value.equalsIgnoreCase("PP")) {
            pageWidth = CUtil.StringToDouble(args[0]);
            pageHeight = CUtil.StringToDouble(args[1]);
            marginLeft = CUtil.StringToDouble(args[2]);
            marginTop = CUtil.StringToDouble(args[3]);
            boxWidth = CUtil.StringToDouble(args[4]);
            bottomMargin = CUtil.StringToDouble(args[5]);
            baseMargin = pageHeight;
            if (marginTop > 0.0) {
                for (int i1 = 0; i1 < marginTop; i1++) {
                    adText = adText + " " + lineBreak;
                }
            }
            if (marginLeft > 0.0) {
                adText += CUtil.padRight(" ", (int) marginLeft);
            }
            if (!processTag(tag, args, argCount)) {
                appendLog(204, CDadosCarregados.getPrinterMessage(4));
                return false;
            }
        }
        while (!tag.value.equalsIgnoreCase("EF")) {
            if (!autoFeed) {
                if (!processTag(tag, args, argCount)) {
                    appendLog(209, CDadosCarregados.getPrinterMessage(10));
                    return false;
                }
            } else if (!processTag(tag, args, argCount)) {
                appendLog(211, CDadosCarregados.getPrinterMessage(10));
                return false;
            }
        }
        // Pads with line breaks until currentColumn reaches pageHeight - marginTop. For example,
        // height 20, top 2 and column 15 adds 3 breaks.
        if (pageHeight > 0.0) {
            while (currentColumn < pageHeight - marginTop) {
                adText += lineBreak;
                currentColumn += 1.0;
            }
        }
        for (int i = 0; i < charSpacing; i++) {
            adText += lineBreak;
        }
        adText += CDadosCarregados.lineEnding;
        // A dry run builds adText but sends nothing. It returns before copies2 is decremented, so
        // only one pass is made.
        if (dryRun) {
            reader.close2();
            return true;
        }
        if (outputPath.equals("")) {
            // A failed open is retried every 3 seconds. After maxRetries + 1 failed attempts it
            // logs and gives up, e.g. 4 attempts when maxRetries is 3.
            int retries = 0;
            while (true) {
                if (CDadosCarregados.fileCounter != 4 && CDadosCarregados.fileCounter != 5) {
                    if (port != 0) {
                        // Keeps polling until the connection type changes
                        CUtil.sleepMillis(3000);
                        retries++;
                        continue;
                    }
                    StringHolder phrase = new StringHolder("");
                    if (!openPort(phrase)) {
                        if (retries >= maxRetries) {
                            appendLog(214, CDadosCarregados.getPrinterMessage(15) + "\r\n" + phrase.value);
                            reader.close2();
                            return false;
                        }
                        CUtil.sleepMillis(3000);
                        retries++;
                        continue;
                    }
                } else {
                    StringHolder phrase = new StringHolder("");
                    if (!openConnection(phrase)) {
                        if (retries >= maxRetries) {
                            appendLog(212, CDadosCarregados.getPrinterMessage(15) + "\r\n" + phrase.value);
                            reader.close2();
                            return false;
                        }
                        CUtil.sleepMillis(3000);
                        retries++;
                        continue;
                    }
                }
                // Send the output in chunks of 100 characters
                int chunkPos = 0;
                while (true) {
                    // midSubstring returns "" once chunkPos * 100 passes the end, and that ends
                    // the send. Each chunk is followed by a pause of errorCountB ms, or 250 ms
                    // when that is zero or negative.
                    String piece = CUtil.midSubstring(adText, chunkPos * 100, 100);
                    // After the last chunk there is one more pause before closing, so the device
                    // can finish receiving.
                    if (piece.equals("")) {
                        if (CDadosCarregados.fileCounter != 4 && CDadosCarregados.fileCounter != 5) {
                            if (port == 0) {
                                if (CDadosCarregados.errorCountB <= 0) {
                                    CUtil.sleepMillis(250);
                                } else {
                                    CUtil.sleepMillis(CDadosCarregados.errorCountB);
                                }
                                closePort();
                            }
                            break;
                        }
                        if (CDadosCarregados.errorCountB <= 0) {
                            CUtil.sleepMillis(250);
                        } else {
                            CUtil.sleepMillis(CDadosCarregados.errorCountB);
                        }
                        closeConnection();
                        break;
                    }
                    if (CDadosCarregados.fileCounter != 4 && CDadosCarregados.fileCounter != 5) {
                        if (port == 0) {
                            StringHolder phrase = new StringHolder("");
                            if (!writeToPort(CUtil.stringToCharBytes(piece), 0, piece.length(), phrase)) {
                                appendLog(603, CDadosCarregados.getPrinterMessage(21) + "\r\n" + phrase);
                                reader.close2();
                                closePort();
                                return false;
                            }
                            if (CDadosCarregados.errorCountB <= 0) {
                                CUtil.sleepMillis(250);
                            } else {
                                CUtil.sleepMillis(CDadosCarregados.errorCountB);
                            }
                        }
                    } else {
                        if (!writeText(piece)) {
                            appendLog(213, CDadosCarregados.getPrinterMessage(21));
                            closeConnection();
                            reader.close2();
                            return false;
                        }
                        if (CDadosCarregados.errorCountB <= 0) {
                            CUtil.sleepMillis(250);
                        } else {
                            CUtil.sleepMillis(CDadosCarregados.errorCountB);
                        }
                    }
                    chunkPos++;
                }
                break;
            }
        } else {
            FileOutputStream outFile;
            try {
                outFile = new FileOutputStream(outputPath);
            } catch (Exception e) {
                appendLog(717, "Unable to open output file!");
                reader.close2();
                return false;
            }
            byte[] bytes = CUtil.stringToCharBytes(adText);
            try {
                outFile.write(bytes);
            } catch (Exception e2) {
                appendLog(718, "Unable to write to output file!");
                try {
                    outFile.close();
                } catch (Exception e3) {
                }
                reader.close2();
                return false;
            }
            try {
                outFile.close();
            } catch (Exception e4) {
            }
        }
        reader.close2();
        // Each completed output consumes one copy. The whole template is reopened and re-rendered
        // from scratch, so recursion depth equals the copy count.
        copies2--;
        if (copies2 > 0) {
            return render(port, filePath, outputPath);
        }
        return true;
    }
}
