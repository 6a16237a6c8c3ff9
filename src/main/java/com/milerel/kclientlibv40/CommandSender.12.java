/*
 * Runs script commands that rotate or resize image files and that open, close, write, read and
 * flush serial or Bluetooth ports. Each method splits the item's name text into parameter tokens
 * at tokenSeparator, evaluates each token against the item's variables in a fixed order, validates
 * the values, then acts. Any failure records a negative code and message through
 * CDadosCarregados.setResult and returns early, and success ends with clearResult. The port
 * methods share the static arrays CDadosCarregados.bluetoothSockets and serialPorts, indexed by
 * port number, so openPort must fill a slot before writePort, readPort, flushPort or closePort can
 * find a stream there.
 */
package com.milerel.kclientlibv40;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;

import android_serialport_api.SerialPort;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CommandSender {
    /**
     * Parameters inside an item's name are split at this marker. Tokens are consumed strictly in
     * order, so skipping or adding a GetNextToken call shifts every later parameter.
     */
    static final String tokenSeparator = CDadosCarregados.startMarker;

    /**
     * Receives the saved-file notification after image commands and the variable assignment made
     * by readPort.
     */
    CMyFormDlg form;
    Handler handler;
    ExpressionEvaluator helper;

    /**
     * Tokens are read in this order: source file, source format (ignored), destination file,
     * destination format, rotation in degrees, and quality. The image is decoded, turned with a
     * Matrix, and saved. Error codes: -14 load, -16 rotate, -15 save or GIF, -5 out of memory.
     */
    void rotateImageFile(ScriptCommand item) {
        int destFormat;
        double degrees;
        int i;
        Bitmap origImg;
        Bitmap resultImg;
        Matrix mat;
        File outFile;
        FileOutputStream stream;
        int jpgQuality;

        CMyToken token = new CMyToken(getItemName(item), tokenSeparator);
        String sourceFilename = CUtil.toForwardSlashes(evaluateText(token.GetNextToken(), getItemVars(item)));
        CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(item))); // Source format (not used)
        String destFilename = CUtil.toForwardSlashes(evaluateText(token.GetNextToken(), getItemVars(item)));
        destFormat = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(item)));
        degrees = CUtil.StringToDouble(evaluateSimple(token.GetNextToken(), getItemVars(item)));
        i = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(item)));
        try {
            // Quality outside 1..100 is forced to 100, so both 0 and 150 become 100.
            if ((i <= 0) || (i > 100))
                i = 100;
            jpgQuality = i;

            origImg = null;

            // Load the source image file:
            try {
                // BitmapFactory returns null for data it cannot decode instead of throwing. A null
                // result is passed on here, so getWidth in the rotation block then throws, and
                // that is reported under -16.
                Bitmap decodedImg = BitmapFactory.decodeStream(new FileInputStream(sourceFilename));
                // EXIF-based orientation is applied only when CDadosCarregados.debugLog is set and
                // decoding produced a bitmap.
                if ((CDadosCarregados.debugLog) && (decodedImg != null))
                    decodedImg = CUtil.rotateBitmapByExif(decodedImg, sourceFilename);
                origImg = decodedImg;
            } catch (Exception ex) {
                CDadosCarregados.setResult(getItemErrorState(item), -14, "Unable to load source file image!\r\n" + ex.getMessage(), "1.881", item.location);
                return;
            }

            // Rotate the image:
            try {
                mat = new Matrix();
                // createBitmap with a matrix sizes the output to the bounds of the transformed
                // image. A 400x300 bitmap rotated 90 degrees becomes 300x400, and 45 degrees gives
                // a larger canvas with empty corners. Passing true enables filtering.
                mat.postRotate((float) degrees);
                resultImg = Bitmap.createBitmap(origImg, 0, 0, origImg.getWidth(), origImg.getHeight(), mat, true);
            } catch (Exception ex) {
                CDadosCarregados.setResult(getItemErrorState(item), -16, "Error rotating image!\r\n" + ex.getMessage(), "1.879", item.location);
                return;
            }

            // Save the image as the specified destination format:
            try {
                outFile = new File(destFilename);
                // A code outside 1..5 is inferred from the file extension, ignoring case. "a.jpeg"
                // gives 2, "a.PNG" gives 5, and ".bmp", any other extension or no extension gives
                // 1 (BMP).
                if ((destFormat < 1) || (destFormat > 5)) {
                    if ((CUtil.rightSubstring(destFilename, 3).equalsIgnoreCase("JPG")) || (CUtil.rightSubstring(destFilename, 4).equalsIgnoreCase("JPEG")))
                        destFormat = 2;
                    else if (CUtil.rightSubstring(destFilename, 3).equalsIgnoreCase("GIF"))
                        destFormat = 3;
                    else if (CUtil.rightSubstring(destFilename, 3).equalsIgnoreCase("PCX"))
                        destFormat = 4;
                    else if (CUtil.rightSubstring(destFilename, 3).equalsIgnoreCase("PNG"))
                        destFormat = 5;
                    else
                        destFormat = 1;
                }

                // The codes mean 1 BMP, 2 JPEG, 3 GIF (rejected), 4 PCX, 5 PNG.
                switch (destFormat) {
                    case 1:
                        CUtil.saveBitmapAsBmp(resultImg, destFilename, false, false); // Save as BMP
                        break;
                    case 2:
                        // createNewFile only returns false when the file already exists.
                        // FileOutputStream then truncates it, so an existing destination is
                        // overwritten.
                        outFile.createNewFile();
                        stream = new FileOutputStream(outFile);
                        resultImg.compress(Bitmap.CompressFormat.JPEG, jpgQuality, stream);
                        stream.flush();
                        stream.close();
                        break;
                    case 3:
                        // GIF is refused before any file is written, with the same -15 code used
                        // for save failures.
                        CDadosCarregados.setResult(getItemErrorState(item), -15, "Unable to save destination file image or conversion error!\r\nUnsupported file format GIF on Android!", "1.1755", item.location);
                        return;
                    case 4:
                        CUtil.saveBitmapAsPcx(resultImg, destFilename); // Save as PCX
                        break;
                    case 5:
                        outFile.createNewFile();
                        stream = new FileOutputStream(outFile);
                        // PNG is lossless, and Android ignores the quality argument for this
                        // format.
                        resultImg.compress(Bitmap.CompressFormat.PNG, jpgQuality, stream);
                        stream.flush();
                        stream.close();
                        break;
                }
            } catch (Exception ex) {
                CDadosCarregados.setResult(getItemErrorState(item), -15, "Unable to save destination file image or conversion error!\r\n" + ex.getMessage(), "1.880", item.location);
                return;
            }
        } catch (OutOfMemoryError ex) {
            CDadosCarregados.setResult(getItemErrorState(item), -5, "Out of memory!\r\n" + ex.getMessage(), "1.1757", item.location);
            return;
        }

        // Reached only when every stage succeeded and a format other than GIF was written.
        CUtil.notifyFileSaved(form, destFilename);
        CDadosCarregados.clearResult(getItemErrorState(item));
    }

    /**
     * Tokens are read in this order: source, source format (ignored), destination, destination
     * format, scale percentage, width, height, quality. A non-empty scale token overrides the
     * explicit width and height. Error codes match rotateImageFile: -14, -16, -15 and -5.
     */
    void resizeImageFile(ScriptCommand item) {
        int destFormat;
        String sourceFilename;
        String destFilename;
        int i;
        Bitmap origImg;
        Bitmap resultImg;
        File outFile;
        FileOutputStream stream;
        int jpgQuality;
        int newWidth;
        int newHeight;
        double suggestedScale;

        CMyToken token = new CMyToken(getItemName(item), tokenSeparator);
        sourceFilename = CUtil.toForwardSlashes(evaluateText(token.GetNextToken(), getItemVars(item)));
        CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(item))); // Source format (not used)
        destFilename = CUtil.toForwardSlashes(evaluateText(token.GetNextToken(), getItemVars(item)));
        destFormat = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(item)));
        suggestedScale = 100;
        // The scale token is kept raw so that its emptiness can choose the sizing mode. It is
        // evaluated only after the width, height and quality tokens have been consumed, which
        // keeps the token order intact.
        String strAux = token.GetNextToken();
        newWidth = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(item)));
        newHeight = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(item)));
        i = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(item)));
        if (!strAux.equals(""))
            suggestedScale = CUtil.StringToDouble(evaluateSimple(strAux, getItemVars(item)));
        try {
            if ((i <= 0) || (i > 100))
                i = 100;
            jpgQuality = i;

            origImg = null;

            // Load the source image file:
            Exception loadError = null;
            try {
                Bitmap decodedImg = BitmapFactory.decodeStream(new FileInputStream(sourceFilename));
                if ((CDadosCarregados.debugLog) && (decodedImg != null))
                    decodedImg = CUtil.rotateBitmapByExif(decodedImg, sourceFilename);
                origImg = decodedImg;
            } catch (Exception ex2) {
                loadError = ex2;
            }
            // Unlike rotateImageFile, both an exception and a null decode are reported here as
            // -14. The exception text is appended only when an exception occurred.
            if (origImg == null) {
                // strAux is reused for the message suffix. This branch always returns, so the
                // reuse never reaches the scale-mode check below.
                strAux = "";
                if (loadError != null)
                    strAux = "\r\n" + loadError.getMessage();
                CDadosCarregados.setResult(getItemErrorState(item), -14, "Unable to load source file image!" + strAux, "1.607", item.location);
                return;
            }

            // Determine image dimensions:
            if (!strAux.equals("")) {
                // The percentage is applied to the real dimensions and the cast truncates. A
                // 640x480 image at 50 gives 320x240, and at 33 gives 211x158.
                newWidth = (int) (((double) origImg.getWidth()) * suggestedScale / 100);
                newHeight = (int) (((double) origImg.getHeight()) * suggestedScale / 100);
            }

            // Scale the image:
            try {
                // createScaledBitmap throws IllegalArgumentException when a width or height is 0
                // or less. This happens, for example, with scale 1 on a 50-pixel image or with an
                // omitted width, and it is reported as -16.
                resultImg = Bitmap.createScaledBitmap(origImg, newWidth, newHeight, true);
            } catch (Exception ex) {
                CDadosCarregados.setResult(getItemErrorState(item), -16, "Error resizing image!\r\n" + ex.getMessage(), "1.605", item.location);
                return;
            }

            // Save the image as the specified destination format:
            try {
                outFile = new File(destFilename);
                // Same extension-based format inference as in rotateImageFile, for example
                // "out.pcx" gives 4.
                if ((destFormat < 1) || (destFormat > 5)) {
                    if ((CUtil.rightSubstring(destFilename, 3).equalsIgnoreCase("JPG")) || (CUtil.rightSubstring(destFilename, 4).equalsIgnoreCase("JPEG")))
                        destFormat = 2;
                    else if (CUtil.rightSubstring(destFilename, 3).equalsIgnoreCase("GIF"))
                        destFormat = 3;
                    else if (CUtil.rightSubstring(destFilename, 3).equalsIgnoreCase("PCX"))
                        destFormat = 4;
                    else if (CUtil.rightSubstring(destFilename, 3).equalsIgnoreCase("PNG"))
                        destFormat = 5;
                    else
                        destFormat = 1;
                }

                switch (destFormat) {
                    case 1:
                        CUtil.saveBitmapAsBmp(resultImg, destFilename, false, false); // Save as BMP
                        break;
                    case 2:
                        outFile.createNewFile();
                        stream = new FileOutputStream(outFile);
                        resultImg.compress(Bitmap.CompressFormat.JPEG, jpgQuality, stream);
                        stream.flush();
                        stream.close();
                        break;
                    case 3:
                        CDadosCarregados.setResult(getItemErrorState(item), -15, "Unable to save destination file image or conversion error!\r\nUnsupported file format GIF on Android!", "1.1755", item.location);
                        return;
                    case 4:
                        CUtil.saveBitmapAsPcx(resultImg, destFilename); // Save as PCX
                        break;
                    case 5:
                        outFile.createNewFile();
                        stream = new FileOutputStream(outFile);
                        resultImg.compress(Bitmap.CompressFormat.PNG, jpgQuality, stream);
                        stream.flush();
                        stream.close();
                        break;
                }
            } catch (Exception ex) {
                CDadosCarregados.setResult(getItemErrorState(item), -15, "Unable to save destination file image or conversion error!\r\n" + ex.getMessage(), "1.606", item.location);
                return;
            }
        } catch (OutOfMemoryError ex) {
            CDadosCarregados.setResult(getItemErrorState(item), -5, "Out of memory!\r\n" + ex.getMessage(), "1.1760", item.location);
            return;
        }

        CUtil.notifyFileSaved(form, destFilename);
        CDadosCarregados.clearResult(getItemErrorState(item));
    }

    /**
     * Tokens: port number, rate code, data bits, unused, parity, unused, a skipped token, then
     * address. An address with five colons opens a Bluetooth SPP socket. Otherwise the address is
     * a serial device path. The connection is stored in the slot for the port number, replacing
     * any earlier one.
     */
    void openPort(ScriptCommand item) {
        int rate;
        int baudRate;
        int isLpt;

        CMyToken token = new CMyToken(getItemName(item), tokenSeparator);
        int portNum = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(item)));
        // A negative number selects an LPT port by its absolute value, so -3 means LPT 3. LPT and
        // COM numbers index the same array slots, so LPT 3 and COM 3 share slot 3.
        if (portNum < 0) {
            isLpt = 1;
            portNum *= -1;
        } else
            isLpt = 0;
        if (isLpt == 1) {
            // The slot arrays are indexed directly by portNum, so these ranges keep the index at
            // 0..9 for LPT and 0..39 for COM.
            if ((portNum < 0) || (portNum > 9)) {
                CDadosCarregados.setResult(getItemErrorState(item), -601, "Invalid LPT port specified!", "1.525", item.location);
                return;
            }
        } else {
            if ((portNum < 0) || (portNum > 39)) {
                CDadosCarregados.setResult(getItemErrorState(item), -601, "Invalid COM port specified!", "1.148", item.location);
                return;
            }
        }
        rate = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(item)));
        // Rate codes 1..15 map to the listed baud rates, for example 7 gives 9600 and 13 gives
        // 115200. LPT ignores the code entirely, and any other COM code is rejected with -601.
        if (isLpt == 1)
            baudRate = 0; // Not necessary for LPT ports
        else if (rate == 1)
            baudRate = 110;
        else if (rate == 2)
            baudRate = 300;
        else if (rate == 3)
            baudRate = 600;
        else if (rate == 4)
            baudRate = 1200;
        else if (rate == 5)
            baudRate = 2400;
        else if (rate == 6)
            baudRate = 4800;
        else if (rate == 7)
            baudRate = 9600;
        else if (rate == 8)
            baudRate = 14400;
        else if (rate == 9)
            baudRate = 19200;
        else if (rate == 10)
            baudRate = 38400;
        else if (rate == 11)
            baudRate = 56000;
        else if (rate == 12)
            baudRate = 57600;
        else if (rate == 13)
            baudRate = 115200;
        else if (rate == 14)
            baudRate = 128000;
        else if (rate == 15)
            baudRate = 256000;
        else {
            CDadosCarregados.setResult(getItemErrorState(item), -601, "Invalid baud rate specified!", "1.149", item.location);
            return;
        }
        // Data bits are compared as raw text, so only "1" or "2" pass ("01" fails). LPT skips the
        // check, and the value is not used otherwise.
        String strTemp = evaluateSimple(token.GetNextToken(), getItemVars(item));
        if ((isLpt == 0) && (!strTemp.equals("1")) && (!strTemp.equals("2"))) {
            CDadosCarregados.setResult(getItemErrorState(item), -601, "Invalid data bits specified!", "1.150", item.location);
            return;
        }
        CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(item))); // Evaluated but not used
        strTemp = evaluateSimple(token.GetNextToken(), getItemVars(item));
        // Parity accepts only the text "1", "2" or "3" for COM ports and is otherwise only
        // validated.
        if ((isLpt == 0) && (!strTemp.equals("1")) && (!strTemp.equals("2")) && (!strTemp.equals("3"))) {
            CDadosCarregados.setResult(getItemErrorState(item), -601, "Invalid parity specified!", "1.151", item.location);
            return;
        }
        CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(item))); // Evaluated but not used
        // The token is consumed without evaluation only to keep the address in the right position.
        token.GetNextToken(); // Skipped
        String portAddr = evaluateText(token.GetNextToken(), getItemVars(item));
        // Exactly five colons, as in "00:11:22:33:44:55", choose Bluetooth. An address written
        // only with hyphens has no colons and takes the serial branch. The hyphen replacement
        // below therefore only affects strings that already contain five colons.
        if (CUtil.countChar(portAddr, ':') == 5) {
            // The old socket is closed and the slot cleared before reconnecting, and close errors
            // are ignored. If the new connection then fails, the slot stays empty.
            if (CDadosCarregados.bluetoothSockets[portNum] != null) {
                try {
                    CDadosCarregados.bluetoothSockets[portNum].close();
                } catch (Exception ex) {
                }
                CDadosCarregados.bluetoothSockets[portNum] = null;
            }
            BluetoothAdapter bluetoothAdapter = CDadosCarregados.bluetoothAdapter;
            if (bluetoothAdapter == null) {
                CDadosCarregados.setResult(getItemErrorState(item), -603, "Error retrieving Bluetooth Adapter instance!", "1.1761", item.location);
                return;
            }
            if (!bluetoothAdapter.isEnabled()) {
                CDadosCarregados.setResult(getItemErrorState(item), -603, "Bluetooth Adapter is disabled!", "1.1762", item.location);
                return;
            }
            // checkBluetoothAddress accepts only uppercase hex, which is why the address is
            // uppercased first.
            portAddr = portAddr.toUpperCase().replace('-', ':').toUpperCase().trim();
            if (!BluetoothAdapter.checkBluetoothAddress(portAddr)) {
                CDadosCarregados.setResult(getItemErrorState(item), -603, "Invalid Bluetooth MAC address!", "1.1763", item.location);
                return;
            }
            BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(portAddr);
            if (bluetoothDevice == null) {
                CDadosCarregados.setResult(getItemErrorState(item), -602, "Error connecting to Bluetooth device!", "1.1764", item.location);
                return;
            }
            StringHolder errStr = new StringHolder("");
            // On a null result, errStr.value supplies the detail text appended to the -703
            // message.
            BluetoothSocket hSocket = CUtil.connectBluetoothSocket(bluetoothAdapter, bluetoothDevice, CDadosCarregados.sppUuid, errStr);
            if (hSocket == null) {
                CDadosCarregados.setResult(getItemErrorState(item), -703, "Error connecting to Bluetooth device!\r\n" + errStr.value, "1.152", item.location);
                return;
            } else
                CDadosCarregados.bluetoothSockets[portNum] = hSocket;
        } else {
            // An empty address lets CUtil.findSerialPortName derive the device path from the port
            // number.
            if (portAddr.equals("")) {
                // Determine port address:
                portAddr = CUtil.findSerialPortName(portNum);
            }
            // Serial communication port:
            if (CDadosCarregados.serialPorts[portNum] != null) {
                // Any previous serial port in the slot is closed and dropped first, and close
                // errors are ignored.
                try {
                    CDadosCarregados.serialPorts[portNum].close();
                } catch (Exception ex) {
                }
                CDadosCarregados.serialPorts[portNum] = null;
            }
            SerialPort sp;
            try {
                // A failure to open reports -602 with the device path and exception text, and
                // leaves the slot empty.
                sp = new SerialPort(new File(portAddr), baudRate, 0);
            } catch (Exception ex) {
                CDadosCarregados.setResult(getItemErrorState(item), -602, "Error opening port " + portAddr + "!\r\n" + CUtil.exceptionText(ex), "1.152", item.location);
                return;
            }
            // The serial path does not touch bluetoothSockets. If a socket is already stored in
            // the same slot, the read, write and flush commands still use it first.
            CDadosCarregados.serialPorts[portNum] = sp;
        }
        CDadosCarregados.clearResult(getItemErrorState(item));
    }

    /**
     * Takes the whole item name as one evaluated port number, with no token splitting, and uses
     * the same LPT/COM sign and range rules as openPort. If nothing is open in the slot, it
     * reports -605.
     */
    void closePort(ScriptCommand item) {
        int isLpt;

        int portNum = CUtil.StringToInt(evaluateSimple(getItemName(item), getItemVars(item)));
        if (portNum < 0) {
            isLpt = 1;
            portNum *= -1;
        } else
            isLpt = 0;
        if (isLpt == 1) {
            if ((portNum < 0) || (portNum > 9)) {
                CDadosCarregados.setResult(getItemErrorState(item), -601, "Invalid LPT port specified!", "1.526", item.location);
                return;
            }
        } else {
            if ((portNum < 0) || (portNum > 39)) {
                CDadosCarregados.setResult(getItemErrorState(item), -601, "Invalid COM port specified!", "1.155", item.location);
                return;
            }
        }
        try {
            // Only one connection is closed per call. When both slots hold an entry, the Bluetooth
            // socket is closed and the serial port stays open.
            if (CDadosCarregados.bluetoothSockets[portNum] != null)
                CDadosCarregados.bluetoothSockets[portNum].close();
            else if (CDadosCarregados.serialPorts[portNum] != null) {
                CDadosCarregados.serialPorts[portNum].close();
                CDadosCarregados.serialPorts[portNum] = null;
            } else {
                CDadosCarregados.setResult(getItemErrorState(item), -605, "Port not open!", "1.157", item.location);
                return;
            }
        } catch (Exception ex) {
            CDadosCarregados.setResult(getItemErrorState(item), -604, "Error closing port!\r\n" + ex.getMessage(), "1.156", item.location);
            return;
        }
        // The Bluetooth slot is cleared only after a close without exception. After a failed close
        // (-604) the entry remains in place.
        CDadosCarregados.bluetoothSockets[portNum] = null;
        CDadosCarregados.clearResult(getItemErrorState(item));
    }

    /**
     * Tokens: port number, escape flag ("1" turns escape sequences into control characters through
     * CDadosCarregados' helper CUtil.unescapeControlChars), and text. The text is evaluated and
     * unescaped before the port is validated.
     */
    void writePort(ScriptCommand item) {
        int portNum;
        String params;
        int isLpt;
        OutputStream port = null;

        CMyToken token = new CMyToken(getItemName(item), tokenSeparator);
        portNum = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(item)));
        boolean displayAsHex = evaluateSimple(token.GetNextToken(), getItemVars(item)).equals("1");
        params = evaluateText(token.GetNextToken(), getItemVars(item));
        if (portNum < 0) {
            isLpt = 1;
            portNum *= -1;
        } else
            isLpt = 0;
        if (displayAsHex)
            params = CUtil.unescapeControlChars(params);
        // LPT numbers pass the range check, but no stream is looked up for them, so they always
        // end at the "Port not open!" result below.
        if (isLpt == 1) {
            if ((portNum < 0) || (portNum > 9)) {
                CDadosCarregados.setResult(getItemErrorState(item), -601, "Invalid LPT port specified!", "1.527", item.location);
                return;
            }
        } else {
            if ((portNum < 0) || (portNum > 39)) {
                CDadosCarregados.setResult(getItemErrorState(item), -601, "Invalid COM port specified!", "1.158", item.location);
                return;
            }
            if (CDadosCarregados.bluetoothSockets[portNum] != null) {
                try {
                    port = CDadosCarregados.bluetoothSockets[portNum].getOutputStream();
                } catch (Exception ex) {
                    CDadosCarregados.setResult(getItemErrorState(item), -605, "Port not open or not available\r\n" + ex.getMessage(), "1.2043", item.location);
                    return;
                }
            } else if (CDadosCarregados.serialPorts[portNum] != null) {
                try {
                    port = CDadosCarregados.serialPorts[portNum].getOutputStream();
                } catch (Exception ex) {
                    CDadosCarregados.setResult(getItemErrorState(item), -605, "Port not open or not available\r\n" + ex.getMessage(), "1.2044", item.location);
                    return;
                }
            }
        }

        if (port == null) {
            CDadosCarregados.setResult(getItemErrorState(item), -605, "Port not open!", "1.159", item.location);
            return;
        }

        // Empty text writes nothing but still counts as success. The stream is not flushed here,
        // because flushPort does that separately.
        if (params.length() > 0) {
            try {
                port.write(CUtil.stringToCharBytes(params));
            } catch (Exception ex) {
                CDadosCarregados.setResult(getItemErrorState(item), -606, "Error writing to port!\r\n" + ex.getMessage(), "1.160", item.location);
                return;
            }
        }

        CDadosCarregados.clearResult(getItemErrorState(item));
    }

    /**
     * Tokens: port number, hex flag, timeout in milliseconds, and the target variable name, which
     * is used raw without evaluation. The method polls the input stream, gathers one burst of data
     * into text, and stores it in the variable, even when the text is empty.
     */
    void readPort(ScriptCommand item) {
        int portNum;
        int timeOutMillis;
        long timeBefore;
        InputStream port = null;
        String text;
        String varName;
        String finalData;
        int i, errNum;
        int isLpt;

        CMyToken token = new CMyToken(getItemName(item), tokenSeparator);
        portNum = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(item)));
        boolean displayAsHex = evaluateSimple(token.GetNextToken(), getItemVars(item)).equals("1");
        timeOutMillis = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(item)));
        varName = token.GetNextToken();
        if (portNum < 0) {
            portNum *= -1;
            isLpt = 1;
        } else
            isLpt = 0;
        if (isLpt == 1) {
            if ((portNum < 0) || (portNum > 9)) {
                CDadosCarregados.setResult(getItemErrorState(item), -601, "Invalid LPT port specified!", "1.528", item.location);
                return;
            }
        } else {
            if ((portNum < 0) || (portNum > 39)) {
                CDadosCarregados.setResult(getItemErrorState(item), -601, "Invalid COM port specified!", "1.162", item.location);
                return;
            }
            if (CDadosCarregados.bluetoothSockets[portNum] != null) {
                try {
                    port = CDadosCarregados.bluetoothSockets[portNum].getInputStream();
                } catch (Exception ex) {
                    CDadosCarregados.setResult(getItemErrorState(item), -605, "Port not open or not available\r\n" + ex.getMessage(), "1.2045", item.location);
                }
            } else if (CDadosCarregados.serialPorts[portNum] != null) {
                try {
                    port = CDadosCarregados.serialPorts[portNum].getInputStream();
                } catch (Exception ex) {
                    CDadosCarregados.setResult(getItemErrorState(item), -605, "Port not open or not available\r\n" + ex.getMessage(), "1.2046", item.location);
                }
            }
        }

        // Null is also seen here when getInputStream threw above, because those catch blocks do
        // not return. The later setResult then replaces their message.
        if (port == null) {
            CDadosCarregados.setResult(getItemErrorState(item), -605, "Port not open!", "1.163", item.location);
            return;
        }

        timeBefore = CUtil.uptimeMillis();

        // Each read takes at most 8192 bytes, and larger bursts are gathered over several loop
        // passes.
        byte[] b = new byte[8192]; // Prepares buffer for COM response receipt
        text = "";
        i = 1;
        errNum = 0;
        // The loop waits until the first data arrives, then keeps reading while each pass returns
        // bytes, and stops at the first empty poll. For example, 20 bytes followed by silence ends
        // after one 100 ms idle poll. With a timeout of 0 or less and no data, it waits with no
        // limit.
        while (((text.equals("")) || (i > 0)) && (errNum < 2)) {
            try {
                if (port.available() > 0) {
                    i = port.read(b, 0, 8192);
                } else {
                    // If no response, wait 100ms:
                    CUtil.sleepMillis(100);
                    i = 0;
                }
            } catch (Exception ex) {
                // errNum counts consecutive read errors and is reset whenever data arrives. The
                // first error sleeps 250 ms and retries, and a second in a row returns -607
                // without setting the variable.
                if (++errNum == 1) {
                    // First read error: wait and retry
                    CUtil.sleepMillis(250);
                } else
                if (errNum > 1) {
                    CDadosCarregados.setResult(getItemErrorState(item), -607, "Error reading from a COM port!\r\n" + ex.getMessage(), "1.164", item.location);
                    return;
                }
                // Setting i to 0 means that an error after some text was already gathered ends the
                // loop with that text kept.
                i = 0;
            }
            if (i > 0) {
                if (displayAsHex) {
                    // Adds buffer contents to variable, encoding control characters to escape format:
                    text += CUtil.bytesToEscapedString(b, i);
                } else {
                    // Adds buffer contents directly to variable:
                    text += CUtil.bytesToCharsPrefix(b, i);
                }
                errNum = 0;
            }
            // The timeout runs from before the first poll and is checked after each pass, so it
            // can overshoot by up to one sleep or read, about 100 ms.
            if ((timeOutMillis > 0) && (CUtil.uptimeMillis() - timeBefore > timeOutMillis))
                break;
        }

        // Saves string into the variable:
        finalData = text;
        // An empty result from a timeout still assigns "" and clears the result, so running out of
        // time is not reported as an error.
        form.SetTarget(varName, finalData, true, true, getItemVars(item));

        // Finishes:
        CDadosCarregados.clearResult(getItemErrorState(item));
    }

    /**
     * Takes the whole item name as the port number, like closePort, and looks up the output
     * stream, Bluetooth first, the same way writePort does. LPT numbers always end with -605.
     */
    void flushPort(ScriptCommand item) {
        int isLpt;
        OutputStream port = null;

        int portNum = CUtil.StringToInt(evaluateSimple(getItemName(item), getItemVars(item)));
        if (portNum < 0) {
            isLpt = 1;
            portNum *= -1;
        } else
            isLpt = 0;
        if (isLpt == 1) {
            if ((portNum < 0) || (portNum > 9)) {
                CDadosCarregados.setResult(getItemErrorState(item), -601, "Invalid LPT port specified!", "1.529", item.location);
                return;
            }
        } else {
            if ((portNum < 0) || (portNum > 39)) {
                CDadosCarregados.setResult(getItemErrorState(item), -601, "Invalid COM port specified!", "1.165", item.location);
                return;
            }
            if (CDadosCarregados.bluetoothSockets[portNum] != null) {
                try {
                    port = CDadosCarregados.bluetoothSockets[portNum].getOutputStream();
                } catch (Exception ex) {
                    CDadosCarregados.setResult(getItemErrorState(item), -605, "Port not open or not available\r\n" + ex.getMessage(), "1.2047", item.location);
                    return;
                }
            } else if (CDadosCarregados.serialPorts[portNum] != null) {
                try {
                    port = CDadosCarregados.serialPorts[portNum].getOutputStream();
                } catch (Exception ex) {
                    CDadosCarregados.setResult(getItemErrorState(item), -605, "Port not open or not available\r\n" + ex.getMessage(), "1.2048", item.location);
                    return;
                }
            }
        }

        if (port == null) {
            CDadosCarregados.setResult(getItemErrorState(item), -605, "Port not open!", "1.166", item.location);
            return;
        }

        try {
            // An IOException from flush is swallowed, and the command still reports success.
            port.flush();
        } catch (IOException ignored) {
        }

        CDadosCarregados.clearResult(getItemErrorState(item));
    }

}
