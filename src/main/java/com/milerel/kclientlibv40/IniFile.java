/*
 * Reads and updates key=value entries grouped under [section] headers in a text file, comparing
 * section and key names without regard to case. getIniValue and writeIniValue both call
 * openForReading, which detects a leading two-byte mark and positions a shared reader. They then
 * pull lines from readLine, which records each terminator in lineEnding and sets endOfFile.
 * writeIniValue streams every line into a temporary file through openForWriting and writeText,
 * inserting or replacing the entry as it goes, then copies the result over the original.
 * setFilePath must be called before either operation.
 */
package com.milerel.kclientlibv40;

import java.io.File;
import java.io.RandomAccessFile;

public class IniFile
{
    /**
     * Output handle owned by openForWriting and closeWriter; opening again closes any previous
     * handle first.
     */
    RandomAccessFile writer = null;
    /**
     * Input handle shared by openForReading, readLine and closeReader; readLine returns "" while
     * it is null.
     */
    RandomAccessFile reader = null;
    /**
     * Terminator consumed by the latest readLine: "\n", "\r\n", "\r", or "" when the line ran into
     * end of file; writeIniValue appends it so copied lines keep their endings.
     */
    String lineEnding;
    /**
     * Set when a read hits end of file and cleared by openForReading; loops test it before calling
     * readLine again.
     */
    boolean endOfFile;
    /**
     * Selects two-byte output with a leading mark; writeIniValue copies hasBom into it so the
     * rewritten file keeps the source encoding.
     */
    boolean unicodeOutput;
    /**
     * True when the file last opened by openForReading began with the mark; also switches readLine
     * to two bytes per character.
     */
    boolean hasBom;
    /**
     * Must be set before getIniValue or writeIniValue, since a null path throws at replace in
     * openForReading.
     */
    String filePath;

    public IniFile()
    {
        reader = null;
        writer = null;
        endOfFile = false;
        unicodeOutput = false;
    }

    void setFilePath(String thePath)
    {
        filePath = thePath;
    }

    /**
     * Tracks whether the latest header names iniSection and returns the trimmed text after the
     * first '=' of the first matching key inside such a section. A header counts only if the line
     * starts with '[' and ends with ']'. A header with another name ends the section; a repeated
     * matching header starts matching again. If the file can't be opened or nothing matches,
     * iniDefault is returned.
     */
    String getIniValue(String iniSection, String iniKey, String iniDefault)
    {
        String str;
        boolean foundSection;
        boolean foundParm;

        String currentLine;

        if(openForReading(filePath) == false)
            return iniDefault;

        foundSection = false;
        foundParm = false;
        str = "";

        do
        {
            // Checked before each read because endOfFile is set only after readLine has returned
            // the final, possibly empty, piece of text.
            if(endOfFile == true)
                break;

            currentLine = readLine();

            if(CUtil.leftSubstring(currentLine, 1).equals("[") &&
                CUtil.rightSubstring(currentLine, 1).equals("]"))
            {
                int firstParen;

                firstParen = currentLine.indexOf(']');
                if(firstParen == -1)
                    continue;

                firstParen = firstParen - 1;

                if(CUtil.midSubstring(currentLine, 1, firstParen).equalsIgnoreCase(iniSection) == true)
                    foundSection = true;
                else
                    foundSection = false;
            }
            else
            {
                int firstEqual;
                String tmpKey;

                // Key lines outside a matching section are ignored.
                if(foundSection == false)
                    continue;

                firstEqual = currentLine.indexOf('=');
                if(firstEqual == -1)
                    continue;

                // The key is everything before the first '=', trimmed, so " Port = 80 " gives key
                // "Port" and value "80".
                tmpKey = CUtil.leftSubstring(currentLine, firstEqual).trim();
                if(iniKey.equalsIgnoreCase(tmpKey) == true)
                {
                    str = CUtil.substringFrom(currentLine, firstEqual + 1).trim();
                    foundParm = true;
                    // Stops at the first match, so later duplicates of the key are never read.
                    break;
                }
            }
        }

        while(true);

        closeReader();

        if(foundParm == true)
            return str;
        else
            return iniDefault;
    }

    /**
     * Backslashes become forward slashes and any open reader is closed; a separate handle then
     * probes for the mark before the real reader is opened. Returns false if the file can't be
     * opened.
     */
    boolean openForReading(String thePath)
    {
        String myPath;
        RandomAccessFile fd;

        myPath = thePath.replace('\\', '/');

        if(reader != null)
        {
            try {
                reader.close();
            }
            catch(Exception e) {}
            reader = null;
        }

        try
        {
            fd = new RandomAccessFile(myPath, "r");
        }
        catch(Exception e)
        {
            return false;
        }

        // Probably not the most efficient way to check for a BOM, but it works...
        try
        {
            char[] TestBuffer = new char[1];

            // readChar joins the first two bytes high byte first; a file shorter than two bytes
            // throws here and counts as having no mark.
            TestBuffer[0] = fd.readChar();

            // After CUtil.swapCharBytes the pair is compared with 65279, the byte-order mark
            // character U+FEFF.
            if(CUtil.swapCharBytes(TestBuffer[0]) == ((char) 65279))
                hasBom = true;
            else
                hasBom = false;

            fd.close();
        }
        catch(Exception e)
        {
            hasBom = false;
            try {
                fd.close();
            }
            catch(Exception ee) {}
        }

        try
        {
            // Reopened so reading starts at offset 0; a mark present is read and discarded so
            // readLine sees only text.
            reader = new RandomAccessFile(myPath, "r");
            if(hasBom == true)
            {
                char[] TestBuffer = new char[1];

                TestBuffer[0] = reader.readChar();
            }
        }
        catch(Exception e)
        {
            return false;
        }

        // Reset so a reader reused after a previous end of file reads again.
        endOfFile = false;
        return true;
    }

    /**
     * Treats "\n", "\r\n" and a lone "\r" as terminators. After a '\r' one more character is read;
     * if it isn't '\n' the reader seeks back over it so the next call starts there. In mark mode
     * each character is two bytes passed through CUtil.swapCharBytes; otherwise each byte becomes
     * one char from 0 to 255.
     */
    String readLine()
    {
        char unsignedTest;
        StringBuilder sb;
        boolean foundLineFeed;
        char[] c;

        if(reader == null)
            return "";

        if(endOfFile == true)
            return "";

        sb = new StringBuilder("");
        lineEnding = "";

        c = new char[1];
        foundLineFeed = false;

        if(hasBom == true)
        {
            for( ;; )
            {
                try
                {
                    unsignedTest = CUtil.swapCharBytes(reader.readChar());
                    c[0] = unsignedTest;
                }
                catch(Exception e)
                {
                    break;
                }

                if(c[0] == '\n')
                {
                    lineEnding = lineEnding + String.valueOf(c[0]);
                    return sb.toString();
                }

                if(c[0] == '\r')
                {
                    // A second '\r' ends the current line at the first one and is pushed back to
                    // begin the next line; two bytes is one character in this mode.
                    if(foundLineFeed == true)
                    {
                        try { reader.seek(reader.getFilePointer() - 2); }
                        catch(Exception e) {}
                        return sb.toString();
                    }

                    lineEnding = lineEnding + String.valueOf(c[0]);
                    foundLineFeed = true;
                }
                else
                {
                    if(foundLineFeed == true)
                    {
                        try { reader.seek(reader.getFilePointer() - 2); }
                        catch(Exception e) {}
                        return sb.toString();
                    }

                    sb.append(String.valueOf(c[0]));
                }
            }
        }
        else
        {
            for( ;; )
            {
                try
                {
                    unsignedTest = (char) reader.readUnsignedByte();
                    c[0] = unsignedTest;
                }
                catch(Exception e)
                {
                    break;
                }

                if(c[0] == '\n')
                {
                    lineEnding = lineEnding + String.valueOf(c[0]);
                    return sb.toString();
                }

                if(c[0] == '\r')
                {
                    if(foundLineFeed == true)
                    {
                        // One byte per character here, so the step back is 1.
                        try { reader.seek(reader.getFilePointer() - 1); }
                        catch(Exception e) {}
                        return sb.toString();
                    }

                    lineEnding = lineEnding + String.valueOf(c[0]);
                    foundLineFeed = true;
                }
                else
                {
                    if(foundLineFeed == true)
                    {
                        try { reader.seek(reader.getFilePointer() - 1); }
                        catch(Exception e) {}
                        return sb.toString();
                    }

                    sb.append(String.valueOf(c[0]));
                }
            }
        }

        // Reached only when a read throws, normally at end of file; a file ending in "\n" thus
        // yields one last "" call.
        endOfFile = true;
        return sb.toString();
    }

    /**
     * Returns false if close throws, including when no reader is open, since the call on null is
     * caught too.
     */
    boolean closeReader()
    {
        try {
            reader.close();
        }
        catch(Exception e){
            reader = null;
            return false;
        }
        reader = null;
        return true;
    }


    /**
     * No readable file: the file is created with the section and entry. Otherwise the target
     * section's first occurrence has matching keys replaced, or the entry is added at its end; a
     * missing section is appended. Any open, write or copy failure returns false.
     */
    boolean writeIniValue(String iniSection, String iniKey, String iniValue)
    {
        boolean previousLabel;
        String line = "";
        String tempFilePath;

        tempFilePath = CDadosCarregados.dataFolder + "//temp.ini";

        // Open file for reading
        if(openForReading(filePath) == false)
        {
            // Written in whatever encoding unicodeOutput already holds, false on a fresh object.
            if(openForWriting(filePath) == false)
                return false;

            if(writeText("[" + iniSection + "]\r\n") == false) {
                closeWriter();
                return false;
            }

            if(writeText(iniKey + "=" + iniValue + "\r\n") == false) {
                closeWriter();
                return false;
            }

            closeWriter();
            return true;
        }
        unicodeOutput = hasBom;

        // Open temporary file for writing
        if(openForWriting(tempFilePath) == false)
        {
            closeReader();
            return false;
        }

        // previousLabel is true while lines belong to the target section; foundSection records it
        // was entered, so only its first occurrence is edited.
        previousLabel = false;
        boolean foundSection = false;
        boolean hasEntry = false;
        do
        {
            if(endOfFile == true)
                break;

            line = readLine();

            if(previousLabel == false)
            {
                if(writeText(line + lineEnding) == false)
                {
                    closeReader();
                    closeWriter();
                    return false;
                }
                if(foundSection == false)
                {
                    if(CUtil.leftSubstring(line, 1).equals("["))
                    {
                        int paren;

                        paren = line.indexOf(']');
                        // The line was already copied; unlike getIniValue, a header here need only
                        // start with '[' and contain ']'.
                        if(paren == -1)
                            continue;

                        paren = paren - 1;

                        if(CUtil.midSubstring(line, 1, paren).equalsIgnoreCase(iniSection) == true)
                        {
                            previousLabel = true;
                            foundSection = true;
                        }
                    }
                }

                continue;
            }

            // If we have found the label on the previous line...
            if(CUtil.leftSubstring(line, 1).equals("["))
            {
                // Found another section...
                if(line.indexOf(']') != -1)
                {
                    // Reaching the next header without a replacement means the key is new, so it
                    // goes at the end of the section, before this header.
                    if(hasEntry == false)
                    {
                        if(writeText(iniKey + "=" + iniValue + "\r\n") == false)
                        {
                            closeReader();
                            closeWriter();
                            return false;
                        }

                        hasEntry = true;
                    }
                }

                if(writeText(line + lineEnding) == false)
                {
                    closeReader();
                    closeWriter();
                    return false;
                }

                // A '[' line without ']' is copied and the section continues.
                if(line.indexOf(']') != -1)
                    previousLabel = false;
                continue;
            }

            int firstEqual;
            String tmpKey;

            firstEqual = line.indexOf('=');
            if(firstEqual == -1)
            {
                if(writeText(line + lineEnding) == false)
                {
                    closeReader();
                    closeWriter();
                    return false;
                }

                continue;
            }

            tmpKey = CUtil.leftSubstring(line, firstEqual).trim();
            // Each matching key in the section is replaced, and the new line always ends in "\r\n"
            // whatever the old ending was.
            if(iniKey.equalsIgnoreCase(tmpKey) == true)
            {
                if(writeText(iniKey + "=" + iniValue + "\r\n") == false)
                {
                    closeReader();
                    closeWriter();
                    return false;
                }

                hasEntry = true;
                continue;
            }

            if(writeText(line + lineEnding) == false)
            {
                closeReader();
                closeWriter();
                return false;
            }
        }

        while(true);

        if(previousLabel == true)
        {
            if(hasEntry == false)
            {
                // Example: a file ending in "a=1" with no terminator leaves line "a=1" and
                // lineEnding "", so "\r\n" is prefixed and the entry starts on its own line.
                String lineBreak = (line.length() > 0 && lineEnding.length() == 0) ? "\r\n" : "";
                if(writeText(lineBreak + iniKey + "=" + iniValue + "\r\n") == false)
                {
                    closeWriter();
                    closeReader();
                    return false;
                }
            }
        }

        if(foundSection == false)
        {
            // The leading "\r\n" separates the new header from the last copied line, whether or
            // not that line had a terminator.
            if(writeText("\r\n[" + iniSection + "]\r\n") == false)
            {
                closeWriter();
                closeReader();
                return false;
            }

            if(writeText(iniKey + "=" + iniValue + "\r\n") == false)
            {
                closeWriter();
                closeReader();
                return false;
            }

            closeWriter();
            closeReader();
        }
        else
        {
            closeWriter();
            closeReader();
        }

        // Both handles are closed first so the temporary file is complete; it is deleted whether
        // or not the copy succeeds.
        if(CUtil.copyFile(tempFilePath, filePath,
                false, null, null) == false)
        {
            File deleteFile;

            deleteFile = new File(tempFilePath);
            deleteFile.delete();
            return false;
        }

        File deleteFile;

        deleteFile = new File(tempFilePath);
        deleteFile.delete();
        return true;
    }

    /**
     * Truncating with setLength(0) stops bytes of a longer earlier file from surviving. With
     * unicodeOutput the mark is written first. Any failure closes the handle, leaves writer null
     * and returns false.
     */
    boolean openForWriting(String thePath)
    {
        String myPath;

        myPath = thePath.replace('\\','/');

        if(writer != null)
        {
            try
            {
                writer.close();
            }
            catch(Exception e)
            {
            }

            writer = null;
        }

        try {
            writer = new RandomAccessFile(myPath, "rw");
            writer.setLength(0);
        }
        catch(Exception e)
        {
            if(writer != null)
            {
                try {
                    writer.close();
                }
                catch(Exception ee)
                {
                }
            }
            writer = null;
            return false;
        }

        if(unicodeOutput == true)
        {
            try {
                writer.writeChar(CUtil.swapCharBytes((char) 65279));
            }
            catch(Exception e)
            {
                try {
                    writer.close();
                }
                catch(Exception ee)
                {
                }
                writer = null;
                return false;
            }
        }

        return true;
    }

    /**
     * writeBytes keeps only the low eight bits of each char, matching readLine's byte mode;
     * otherwise writeChars emits each char high byte first after CUtil.swapStringBytes, mirroring
     * the swap readLine applies.
     */
    boolean writeText(String text)
    {
        if(unicodeOutput == false)
        {
            try
            {
                writer.writeBytes(text);
            }
            catch(Exception e)
            {
                return false;
            }

            return true;
        }
        else
        {
            try
            {
                writer.writeChars(CUtil.swapStringBytes(text));
            }
            catch(Exception e)
            {
                return false;
            }

            return true;
        }
    }

    /**
     * Like closeReader, returns false when no writer is open or close throws.
     */
    boolean closeWriter()
    {
        try {
            writer.close();
        }
        catch(Exception e){
            writer = null;
            return false;
        }
        writer = null;
        return true;
    }
}
