package com.milerel.kclientlibv40;

import java.io.EOFException;
import java.io.RandomAccessFile;

/**
 * Reads UTF-16 (byte-swapped), UTF-8 or single-byte text through a fixed-size buffer, with an
 * optional repeating-key subtraction applied to each unit.
 */
public class TextFileReader {

    int encodingType; // 1 = UTF16, 2 = ANSI, 3 = UTF8
    boolean hasBom;
    Object file; // open RandomAccessFile
    boolean endOfFile;
    boolean keyEnabled;
    String keyString;
    int keyPos;
    int bufferSize;
    byte[] byteBuffer;
    char[] charBuffer;
    int readPos;
    int bufferCount;
    boolean isOpen;

    /**
     * newSize sets both buffer lengths; zero or a negative value makes every fill return nothing
     * or throw.
     */
    public TextFileReader(int newSize) {
        charBuffer = null;

        file = null;

        // initialize values - these will be set again at open
        endOfFile = false;

        // set buffer size
        bufferSize = newSize;

        // create the buffers
        byteBuffer = new byte[bufferSize];
        charBuffer = new char[bufferSize];

        // clear the indexer and loading flags
        readPos = -1;
        bufferCount = -1;

        // clear remaining values just to be sure
        isOpen = false;
        keyEnabled = false;
        keyString = "";
        keyPos = 0;
        endOfFile = false;
    }

    // end of file getter
    boolean isAtEnd() {
        if (!isOpen)
            return false;
        else
            return endOfFile;
    }

    // open a file checking for a UTF16 or UTF8 BOM - result is true if successful
    boolean openWithBom(String name) {

        // Reopening closes the old file and resets readPos, bufferCount and keyPos, so no
        // buffer state carries over.
        if (isOpen)
            close2();
        readPos = -1;
        bufferCount = -1;
        keyPos = 0;

        // no BOM found yet
        hasBom = false;

        // default to ANSI
        encodingType = 2;

        // initialize properties
        endOfFile = false;

        // open the file for read only
        RandomAccessFile randomaccessfile;
        try {
             randomaccessfile = new RandomAccessFile(name, "r");
        } catch (Exception e) {
            isOpen = false;
            return false;
        }
        try {

            // check for UTF16 BOM
            int c = CUtil.swapCharBytes(randomaccessfile.readChar());
            if (c == 65279) {

                // file has BOM
                hasBom = true;

                // set encoding type
                encodingType = 1;
            }
        } catch (EOFException e) {
            // too short for a UTF-16 BOM
        } catch (Exception e) {
            try {
                randomaccessfile.close();
            } catch (Exception e1) {
                // ignore close errors
            }
            isOpen = false;
            return false;
        }
        if (!hasBom)
        {
            try {
                randomaccessfile.close();
            } catch (Exception e) {
                // ignore close errors
            }

            try {
                // open the file again
                RandomAccessFile textreader = new RandomAccessFile(name, "r");

                // check if the file has a UTF8 BOM
                byte[] bom = new byte[3];
                if (textreader.read(bom) == 3)
                {
                    // These signed byte values are the UTF-8 BOM EF BB BF. When it matches, the
                    // stream stays positioned after it.
                    if (bom[0] == -17 && bom[1] == -69 && bom[2] == -65)
                    {
                        hasBom = true;
                        encodingType = 3;
                    }
                }
                // Without a UTF-8 BOM, the file is reopened so reading starts again at byte 0.
                if (encodingType != 3) {
                    try {
                        textreader.close();
                    } catch (Exception e) {
                        // ignore close errors
                    }
                    textreader = new RandomAccessFile(name, "r");
                }
                file = textreader;
            } catch (Exception e) {
                isOpen = false;
                return false;
            }
        }
        else {
            // For UTF-16 the stream is already past the BOM.
            file = randomaccessfile;
        }

        // record opened file
        isOpen = true;

        // open ok
        return true;
    }

    // open an ASCII file - result is true if successful
    boolean openPlain(String name) {
        if (isOpen)
            close2();
        readPos = -1;
        bufferCount = -1;
        keyPos = 0;

        // all strings are Ansi
        encodingType = 2;

        // initialize properties
        hasBom = false;
        endOfFile = false;
        try {

            // open the file
            file = new RandomAccessFile(name, "r");
        } catch (Exception ioexception) {

            // error opening the file
            isOpen = false;
            return false;
        }

        // record opened
        isOpen = true;

        // open ok
        return true;
    }

    // function that attempts to fill the buffer with characters
    // and returns the number of characters read
    //
    private int fillBuffer() {

        // read characters using UTF8
        if (encodingType == 3) {
            // UTF-8 text fills charBuffer, but readByte reads byteBuffer, so UTF-8 bytes only
            // reach readChar through hasBom and readUnicodeChar.
            IntHolder charsRead = new IntHolder(0);
            if (readChars(charBuffer, bufferSize, charsRead) == false) {
                charsRead.value = 0;
            }
            return charsRead.value;
        } else {

            // read characters using Unicode
            if (encodingType == 1)
            {
                RandomAccessFile randomaccessfile = (RandomAccessFile)file;
                char nextChar;
                for (int x = 0; x < bufferSize; x++)
                {
                    try {
                        nextChar = randomaccessfile.readChar();
                        charBuffer[x] = (char)CUtil.swapCharBytes(nextChar); // swap before adding to the buffer
                    } catch (EOFException e) {
                        endOfFile = true;
                        return x;
                    } catch (Exception e) {

                        // exit
                        return 0;
                    }

                }
                return bufferSize;
            } else {
                byte[] byteBuffer = this.byteBuffer;
                int charsRead = 0;

                // read characters using ANSI
                try {
                    // Single-byte mode fills byteBuffer, and readPos indexes it as bytes.
                    charsRead = ((RandomAccessFile) file).read(byteBuffer, 0 , bufferSize);
                    if (charsRead < 0) {
                        charsRead = 0;
                        endOfFile = true;
                    }
                } catch (Exception e) {
                    // read error: nothing read
                }
                return charsRead;
            }
        }

    }

    /**
     * Reads up to i bytes and decodes them as UTF-8 into buffer. Extra bytes are read to finish a
     * character split at the end. Returns false on I/O or decode failure.
     */
    boolean readChars(char[] buffer, int i, IntHolder charsRead) {


        // check parm
        if (i <= 0) {
            charsRead.value = 0;
            return true;
        }

        RandomAccessFile binaryreader = (RandomAccessFile) this.file;

        // leave room for the rest of a multi-byte character
        byte[] array = new byte[(i + 4)];

        // initialize count
        charsRead.value = 0;

        // read the bytes into the buffer
        int length;
        try {
            // A short read is treated as the last block and decoded as it is.
            length = binaryreader.read(array, 0, i);
        } catch (Exception e) {
            return false;
        }

        // All bytes or less.
        if (length < i)
        {
            if (length > 0)
            {
                try {
                    String str = new String(array, 0, length, "UTF-8");
                    // When last byte(s) of array are interpreted into single or
                    // multiple char.
                    if (str.length() == 0)
                    {
                        return true;
                    }
                    str.getChars(0, str.length(), buffer, 0);
                    charsRead.value = str.length(); // Length
                } catch (Exception e) {
                    return false;
                }
            }
            return true;
        }
        int readCount = length;

        // Check if part of a char at end of buffer(last 4 bytes) is a
        // start of multi-byte character.
        if ((array[length - 1] & 128) != 0) {
            // From the back, find out the first byte(could be a starter
            // of the char) that is "1" at the 7th bit.
            int offset = length - 1;
            // Walks back to the lead byte, the one with bit 0x40 set. Continuation bytes have only
            // 0x80 set.
            while ((array[offset] & 64) == 0) {
                offset--;
            }

            int count;
            // Matches the high bits of the lead byte to find the sequence length:
            // for example 0xE2 gives 3.
            if ((array[offset] & 0xF8) == 0xF0) {
                // 4 byte char
                count = 4;
            } else if ((array[offset] & 0xF0) == 0xE0) {
                // 3 byte char
                count = 3;
            } else if ((array[offset] & 0xE0) == 0xC0) {
                // 2 byte char
                count = 2;
            } else {
                return false;
            }

            // If complete multi-byte char, do not read any more bytes.
            count -= length - offset;

            if (count > 0) {
                int extraRead = 0;
                try {
                    extraRead = binaryreader.read(array, length, count);
                } catch (Exception e) {
                    // handled by the count check below
                }
                if (extraRead < count) {
                    return false;
                }
                readCount += extraRead;
            }
        }
        // Read
        try {
            String s = new String(array, 0, readCount, "UTF-8");

            if (s.length() == 0) {
                return true;
            }
            // The decoded text can hold fewer chars than bytes read, and charsRead reports the
            // char count.
            s.getChars(0, s.length(), buffer, 0);
            charsRead.value = s.length(); // Length
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // function to read a character in the file
    // and advance to the next character
    boolean readChar(CharHolder result) {
        // The choice depends on hasBom, so UTF-8 and UTF-16 files go through the char buffer and
        // plain files through the byte buffer.
        if (hasBom) {
            return readUnicodeChar(result);
        } else {
            return readAnsiChar(result);
        }
    }

    // function to read an Ansi character in the file
    // and advance to the next character
    boolean readAnsiChar(CharHolder result) {

        // get a byte
        ByteHolder j = new ByteHolder((byte)0);
        boolean isOk = readByte(j);

        // return the converted character
        result.value=(char)CUtil.byteToInt(j.value);

        // return result
        return isOk;
    }

    // function to read a byte in the file
    // and advance to the next character
    boolean readByte(ByteHolder ch) {

        // declare position and show the file
        byte byte0;

        // check if file is open
        if (!isOpen)
            return false;

        // check if at end of file
        if (bufferCount == 0)
            return false;

        // check for empty buffer or buffer refill required
        if (readPos == -1 || readPos == bufferCount) {

            // load the buffer
            bufferCount = fillBuffer();

            // check if at end of file
            if (bufferCount == 0)
                return false;

            // initialize buffer position
            readPos = 0;
        }

        // get character from buffer
        byte0 = byteBuffer[readPos];

        // check for content encryption
        if (keyEnabled) {

            // adjust input character
            int j = byte0 - keyString.charAt(keyPos);
            if (j < 0)
                j += 256;
            byte0 = (byte)j;

            // re-initialize position in key string
            keyPos++;
            if (keyPos == keyString.length())
                keyPos = 0;

        }

        // return character code
        ch.value = byte0;

        // advance the buffer pointer
        readPos++;

        // return result
        return true;
    }

    // function to read a character in a UNICODE file
    // and advance to the next character
    boolean readUnicodeChar(CharHolder result) {

        // declare character result and show the file
        char c;

        // check if file is open
        if (!isOpen)
            return false;

        // check if at end of file
        if (bufferCount == 0)
            return false;

        // check for empty buffer or buffer refill required
        if (readPos == -1 || readPos == bufferCount) {

            // load the buffer
            bufferCount = fillBuffer();

            // check if at end of file
            if (bufferCount == 0)
                return false;

            // initialize buffer position
            readPos = 0;
        }

        // get character from buffer
        c = charBuffer[readPos];

        // check for content encryption
        if (keyEnabled) {

            // adjust input character
            int j = c - keyString.charAt(keyPos);
            if (j < 0)
                j += 65536;
            c = (char)j;

            // re-initialize position in key string
            keyPos++;
            if (keyPos == keyString.length())
                keyPos = 0;
        }

        // return character code
        result.value = c;

        // advance the buffer pointer
        readPos++;

        // return result
        return true;
    }

    /**
     * Returns false if nothing is open or the close fails. isOpen stays unchanged.
     */
    boolean close2() {
        // check if file is open
        if (file == null)
            return false;

        if (hasBom) {
            try {
                ((RandomAccessFile) file).close();
                file = null;
            } catch (Exception e) {
                return false;
            }
        } else {
            try {
                ((RandomAccessFile) file).close();
                file = null;
            } catch (Exception e) {
                return false;
            }
        }

        return true;
    }

    // function to read a string from the current file position
    int readString(int i, StringHolder s) {
        // Reads up to i characters and returns how many were read. s holds them; it is empty when
        // nothing was read.
        int k;

        // initialize count
        k = 0;

        // initialize string
        CharHolder ch = new CharHolder('\0');
        s.value = "";

        // read characters and append to string
        for(int j=0; j<i; j++) {

            // read a character
            if (readChar(ch) == false) {
                // stop reading at end of string or EOF
                break;
            } else {

                // advance
                k++;

                // append
                s.value = s.value + String.valueOf(ch.value);
            }
        }

        // return number of characters read
        return k;
    }
}
