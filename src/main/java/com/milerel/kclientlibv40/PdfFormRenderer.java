package com.milerel.kclientlibv40;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.graphics.pdf.PdfDocument;
import android.os.PowerManager;

import android_serialport_api.SerialPort;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

// Renders forms and sends the result to a Bluetooth, network or serial printer,
// keeping the printer data in a growable byte buffer.
public class PdfFormRenderer {
    PdfDocument.PageInfo pageInfo;
    PdfDocument.Page page;
    CMyFormDlg formDialog = null;
    ServerConnection writer = null;
    PdfDocument pdfDocument = null;
    String lastError = "";
    boolean debugMode;
    boolean verbose;
    String label2;
    boolean done;
    TextFileReader charSource;
    String baseDir;
    int lineCount;
    String lines[];
    String lines2[];
    HPDFDOC doc;
    String examiner;
    String text;
    String serialNumber;
    String number;
    boolean flagV;
    int bitWidth;
    int lineIndex;
    int bitmapRows[][];
    String dateFormat;
    String timeFormat;
    String decimalSeparator;
    String groupSeparator;
    String auxText;
    String commandSuffix;
    String lineEnding;
    String lineBreak;
    int tempFileIndex;
    String bmpPath;
    int copies;
    StringBuilder headerBuffer;
    StringBuilder lineBuffer;
    StringBuilder detailBuf;
    StringBuilder listBuffer;
    boolean capturing;
    boolean inHeader;
    boolean suppressed;
    double ratio;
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
    String accumulated;
    String fontName;
    String label;
    double fontSize;
    double fontHeight;
    double charHeight;
    double scale2;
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
    double lastHeight;
    boolean underline;
    boolean bold;
    boolean italic;
    boolean italic2;
    int textColor;
    double scale;
    double defaultPageHeight;
    boolean dryRun;
    int pageTotal;
    boolean hasPt;
    boolean drawRaw;
    int rowStates[];
    String placeholderValues[];
    int blockFlags[];
    String listValues[];
    double blockHeights[];
    boolean listActive[];
    boolean placeholderActive[];
    ArgEntry blocks[];
    int charCount;
    int bufferCapacity;
    char charBuffer[];
    StringHolder detailIndexes;
    StringHolder err;
    int bufferSize;
    int byteCount;
    byte buffer[];
    int maxRetries;
    Socket tcpSocket;
    BluetoothSocket bluetoothSocket;
    OutputStream outputStream;
    InputStream inputStream;
    BluetoothSocket btPortSocket;
    OutputStream btOutputStream;
    SerialPort serialPort;
    String jobName;

    public PdfFormRenderer(
            String printerInfo,
            boolean isPreview,
            ServerConnection conn,
            CMyFormDlg formDlg) {

        int i;

        debugMode = false;
        verbose = false;
        label2 = "";
        done = true;
        charSource = null;
        baseDir = "";
        lineCount = 20;
        lines = new String[100];
        lines2 = new String[100];

        doc = null;
        examiner = "";
        text = "";
        serialNumber = "";
        number = "";
        flagV = false;
        bitWidth = 0;
        lineIndex = 0;
        // Two rows of 260 ints each.
        bitmapRows = new int[2][260];
        dateFormat = "YYYY-MM-DD";
        timeFormat = "HH:MM:SS";
        decimalSeparator = ".";
        groupSeparator = "";
        auxText = "\r";
        commandSuffix = "\n";
        lineEnding = "\r\n";
        lineBreak = "\r\n";
        tempFileIndex = 0;
        bmpPath = "";
        copies = 1;
        headerBuffer = null;
        lineBuffer = null;
        detailBuf = null;
        listBuffer = null;
        capturing = false;
        inHeader = false;
        suppressed = false;
        ratio = 0.0;
        currentText = "";
        fontFamily = "";
        lastRow = -1;
        layoutPass = -1;
        pageNumber = 1;
        cursorY = 0.0;
        offsetY = 0.0;
        autoFeed = true;
        cutPaper = false;
        charSpacing = 0;
        copies2 = -1;
        adText = "";
        accumulated = "";
        fontName = "";
        label = "";
        fontSize = 10.0;
        fontHeight = 10.0;
        charHeight = 10.0;
        scale2 = 8.0;
        currentColumn = 0.0;
        pageHeight = 0.0;
        baseMargin = 0.0;
        pageWidth = 0.0;
        marginLeft = 0.0;
        marginTop = 0.0;
        boxWidth = 0.0;
        bottomMargin = 0.0;
        offsetX = 0.0;
        offsetY2 = 0.0;
        lastHeight = 0.0;
        underline = false;
        bold = false;
        italic = false;
        italic2 = false;
        textColor = 0xFF000000;
        scale = 8.0;
        defaultPageHeight = 0.0;
        dryRun = false;
        pageTotal = 0;
        hasPt = false;
        drawRaw = false;

        // These per-block arrays are sized by lineCount, so lineCount must already be set to 20 at
        // this point.
        rowStates = new int[lineCount];
        placeholderValues = new String[lineCount];
        blockFlags = new int[lineCount];
        listValues = new String[lineCount];
        blockHeights = new double[lineCount];
        listActive = new boolean[lineCount];
        placeholderActive = new boolean[lineCount];
        blocks = new ArgEntry[lineCount];
        charCount = 0;
        bufferCapacity = 8192;
        charBuffer = new char[bufferCapacity];
        detailIndexes = new StringHolder("");
        err = new StringHolder("");

        bufferSize = 8192;
        byteCount = 0;
        buffer = new byte[bufferSize];
        maxRetries = 3;

        tcpSocket = null;
        bluetoothSocket = null;
        outputStream = null;
        inputStream = null;

        btPortSocket = null;
        btOutputStream = null;
        serialPort = null;

        // The constructor arguments replace the defaults set above. isPreview becomes done, which
        // controls whether errors are shown.
        label2 = printerInfo;
        done = isPreview;
        writer = conn;
        formDialog = formDlg;
        jobName = "";

        // Every block slot starts out unset: payload null, flags and row state -1, and empty
        // values.
        for (i = 0; i < lineCount; i++) {
            blocks[i] = new ArgEntry();
            blocks[i].payload = null;
            blockFlags[i] = -1;
            blockHeights[i] = 0;
            listActive[i] = false;
            listValues[i] = "";
            rowStates[i] = -1;
            placeholderActive[i] = false;
            placeholderValues[i] = "";
        }

        // lines and lines2 always have 100 entries, and savePages depends on that size.
        for (i = 0; i < 100; i++) {
            lines[i] = "";
            lines2[i] = "";
        }
    }

    /**
     * Copies the 100 entries of lines2 into lines, entry by entry.
     */
    void savePages() {
        for (int i = 0; i < 100; i++) {
            lines[i] = lines2[i];
        }
    }

    /**
     * Only the first error in a job is shown to the user, and only when done (the preview flag) is
     * set. Later errors are added on new CRLF-separated lines. printDocument clears lastError at
     * its start.
     */
    void appendLog(int code, String info) {
        if (lastError.equals("")) {
            lastError = CUtil.intToString(code) + ":" + info;
            if (done)
                CUtil.showSimpleMessage(lastError, formDialog);
        } else {
            lastError += "\r\n" + CUtil.intToString(code) + ":" + info;
        }
    }

    boolean printDocument(String fileName, String exercise, String docType, String series, String docNumber,
                          StringHolder outputName, boolean directOutput, boolean directFlag,
                          String renderOption, String printerOption) {
        lastError = "";
        // dryRun set means this is the page counting pass, called recursively from below. That
        // pass skips loading the form and reuses the one loaded by the outer call.
        if (!dryRun) {
            debugMode = false;
            hasPt = false;
            pageTotal = 1;
            if (!loadForm(fileName))
                return false;
            // the form needs a first pass to count the pages
            if (hasPt) {
                // The counting pass runs with a large provisional page total. The real total is
                // then taken from the page number that pass reached.
                dryRun = true;
                pageTotal = 99;
                if (!printDocument(fileName, exercise, docType, series, docNumber, outputName,
                        directOutput, directFlag, renderOption, printerOption))
                    return false;
                dryRun = false;
                pageTotal = pageNumber;
            }
        }

        examiner = exercise;
        text = docType;
        serialNumber = series;
        number = docNumber;
        flagV = false;
        bitWidth = 0;
        lastHeight = 0.0;

        // The base directory is the part before the last '/'. A bare file name gives an empty base
        // directory.
        int lastSlash = fileName.lastIndexOf('/');
        if (lastSlash < 0)
            baseDir = "";
        else
            baseDir = CUtil.leftSubstring(fileName, lastSlash);

        // A server connection takes priority over every printer type. After that comes direct
        // output or type -7. Only then is the printer type dispatched.
        if (writer != null)
            return renderForm(fileName, false, false, false, 0.0, true, renderOption);

        if (directOutput || CDadosCarregados.printerType == -7)
            return printForType7(fileName, outputName, directOutput, directFlag);

        int type = CDadosCarregados.printerType;
        if (type == -1 || type == -21)
            return printForType1(0, fileName, printerOption);

        // Image output types. The file name comes from outputName, or from a fixed default for the
        // type, and its placeholders are filled in. The final name is written back to outputName.
        if (type == -11 || type == -12 || type == -13 || type == -14) {
            // image output: build the file name from its placeholders
            copies = 1;
            StringHolder date = new StringHolder("");
            StringHolder time = new StringHolder("");
            CUtil.setCurrentDateAndTime(date, time);
            if (outputName != null)
                bmpPath = outputName.value;
            else if (type == -11)
                bmpPath = "UNDEFINED.BMP";
            else if (type == -12)
                bmpPath = "UNDEFINED.JPG";
            else if (type == -13)
                bmpPath = "UNDEFINED.GIF";
            else if (type == -14)
                bmpPath = "UNDEFINED.PCX";
            bmpPath = bmpPath.replace("[<DATE>]", date.value);
            bmpPath = bmpPath.replace("[<TIME>]", time.value);
            bmpPath = bmpPath.replace("[<EXR>]", examiner);
            // Both [<TIP>] and [<TPD>] take the document type.
            bmpPath = bmpPath.replace("[<TIP>]", text);
            bmpPath = bmpPath.replace("[<TPD>]", text);
            bmpPath = bmpPath.replace("[<SER>]", serialNumber);
            bmpPath = bmpPath.replace("[<NUM>]", number);
            bmpPath = bmpPath.replace("[<PRINTER_TYPE>]", CUtil.intToString(CDadosCarregados.printerType));
            bmpPath = CUtil.normalizeFileName(bmpPath);
            if (outputName != null)
                outputName.value = bmpPath;
            return renderForm(fileName, false, false, false, 0.0, false, "");
        }

        if (type == -3 || type == -4 || type == -5)
            return printForType3(fileName, printerOption);
        if (type == -15 || type == -16 || type == -17)
            return printForType15(fileName);
        if (type == -18)
            return printForType18(fileName, renderOption);
        if (type == -20)
            return printForType20(fileName);
        if (type == -23)
            return printForType23(fileName);
        if (type == -24)
            return printForType24(fileName);
        if (type == -25 || type == -29)
            return printForType25(fileName);
        if (type == -26)
            return printForType26(fileName);
        if (type == -27)
            return printForType27(fileName);
        if (type == -30)
            return printForType30(fileName, printerOption);
        if (type == -31)
            return printForType31(fileName);
        // Unknown printer types print nothing and still report success.
        return true;
    }

    boolean openConnection(StringHolder errMsg) {
        int i, i2, val;

        // if a Bluetooth printer...
        if (CDadosCarregados.fileCounter == 5) {

            BluetoothAdapter btAdapter = CDadosCarregados.bluetoothAdapter;
            if (btAdapter == null) {
                errMsg.value = "Error retrieving Bluetooth Adapter instance!";
                return false;
            }

            if (!btAdapter.isEnabled()) {
                errMsg.value = "Bluetooth Adapter is disabled!";
                return false;
            }

            String mac = CDadosCarregados.emptyText;
            // Dashes are accepted as separators and the address is upper-cased, as
            // checkBluetoothAddress requires.
            mac = mac.replace('-', ':');
            mac = mac.toUpperCase().trim();
            if (!BluetoothAdapter.checkBluetoothAddress(mac)) {
                errMsg.value = "Invalid Bluetooth MAC address!";
                return false;
            }

            BluetoothDevice btDevice = btAdapter.getRemoteDevice(mac);
            if (btDevice == null) {
                errMsg.value = "Error connecting to Bluetooth device!";
                return false;
            }

            BluetoothSocket btSocket = CUtil.connectBluetoothSocket(
                    btAdapter, btDevice, CDadosCarregados.sppUuid, errMsg);
            if (btSocket == null) {
                // The helper's own error text is kept below the general message.
                errMsg.value = "Error connecting to Bluetooth device!\r\n" + errMsg.value;
                return false;
            }

            bluetoothSocket = btSocket;

            try {
                outputStream = bluetoothSocket.getOutputStream();
            } catch (Exception e) {
                closeConnection();
                errMsg.value = "Error retrieving outputstream!\r\n" + e.getMessage();
                return false;
            }

            try {
                inputStream = bluetoothSocket.getInputStream();
            } catch (Exception e) {
                // The output stream is closed before closing the socket, because closeConnection
                // only handles streams when a socket field is set. That is the case here, so this
                // close is a first attempt that ignores failures.
                try {
                    outputStream.close();
                } catch (Exception e2) {
                }
                closeConnection();
                errMsg.value = "Error retrieving inputstream!\r\n" + e.getMessage();
                return false;
            }
        } else {
            // it's an ethernet printer (not Bluetooth)...

            byte[] bytes;
            String ipStr;
            boolean flag;

            ipStr = CDadosCarregados.emptyText;
            val = CUtil.StringToInt(CDadosCarregados.defaultZero);

            flag = true;
            bytes = new byte[4];
            i = ipStr.indexOf('.');
            // A dot at position 0, or no dot at all, is not a literal.
            if (i <= 0)
                flag = false;
            else {
                String s = CUtil.leftSubstring(ipStr, i);
                if (s.equals("") || !CUtil.isDigitsOnly(s, s.length()) ||
                        CUtil.StringToInt(s) < 0 || CUtil.StringToInt(s) > 255)
                    flag = false;
                else
                    bytes[0] = (byte) CUtil.StringToInt(s);

            }

            if (flag) {
                i2 = i + 1;
                i = ipStr.indexOf('.', i2);
                if (i <= 0)
                    flag = false;
                else {
                    String s = CUtil.midSubstring(ipStr, i2, i - i2);
                    if (s.equals("") || !CUtil.isDigitsOnly(s, s.length()) ||
                            CUtil.StringToInt(s) < 0 || CUtil.StringToInt(s) > 255)
                        flag = false;
                    else
                        bytes[1] = (byte) CUtil.StringToInt(s);
                }
            }

            if (flag) {
                i2 = i + 1;
                i = ipStr.indexOf('.', i2);
                if (i <= 0)
                    flag = false;
                else {
                    String s = CUtil.midSubstring(ipStr, i2, i - i2);
                    if (s.equals("") || !CUtil.isDigitsOnly(s, s.length()) ||
                            CUtil.StringToInt(s) < 0 || CUtil.StringToInt(s) > 255)
                        flag = false;
                    else
                        bytes[2] = (byte) CUtil.StringToInt(s);
                }
            }

            if (flag) {
                String s = CUtil.substringFrom(ipStr, i + 1);
                if (s.equals("") || !CUtil.isDigitsOnly(s, s.length()) ||
                        CUtil.StringToInt(s) < 0 || CUtil.StringToInt(s) > 255)
                    flag = false;
                else
                    bytes[3] = (byte) CUtil.StringToInt(s);
            }

            // Connect to remote service
            InetSocketAddress sockaddr = null;
            if (flag) {
                try {
                    sockaddr = new InetSocketAddress(InetAddress.getByAddress(bytes), val);
                } catch (UnknownHostException e) {
                    errMsg.value = "Unable to connect to host!\r\n" + e.getMessage();
                    return false;
                }
            } else {
                try {
                    sockaddr = new InetSocketAddress(InetAddress.getByName(ipStr), val);
                } catch (UnknownHostException e) {
                    errMsg.value = "Unable to connect to host!\r\n" + e.getMessage();
                    return false;
                }
            }

            // Create a socket without a timeout
            tcpSocket = new Socket();

            // Connect with 10 s timeout
            try {
                // Both the connect timeout and the read timeout are 10 s. On failure the
                // unconnected socket is simply dropped.
                tcpSocket.connect(sockaddr, 10 * 1000);
            } catch (Exception ex) {
                tcpSocket = null;
                errMsg.value = "Error connecting the socket!\r\n" + ex.getMessage();
                return false;
            }

            try {
                // Linger for up to 10 s on close, so that queued print data still gets delivered.
                tcpSocket.setSoLinger(true, 10);
                tcpSocket.setSoTimeout(10 * 1000);
            } catch (Exception ex) {
                closeConnection();
                errMsg.value = "Error configuring the socket!\r\n" + ex.getMessage();
                return false;
            }

            try {
                outputStream = tcpSocket.getOutputStream();
            } catch (IOException e) {
                closeConnection();
                errMsg.value = "Error retrieving outputstream!\r\n" + e.getMessage();
                return false;
            }

            try {
                inputStream = tcpSocket.getInputStream();
            } catch (IOException e) {
                try {
                    outputStream.close();
                } catch (IOException e2) {
                }
                closeConnection();
                errMsg.value = "Error retrieving inputstream!\r\n" + e.getMessage();
                return false;
            }
        } // endif Ethernet else Bluetooth
        return true;
    }

    boolean closeConnection() {
        // Nothing to do when neither socket is open. The stream fields are only cleaned up when a
        // socket exists.
        if (tcpSocket == null && bluetoothSocket == null)
            return true;

        if (outputStream != null) {
            try {
                // Flushing before close pushes out any data still buffered in the stream.
                outputStream.flush();
                outputStream.close();
            } catch (Exception e) {
            }
            outputStream = null;
        }

        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (Exception e) {
            }
            inputStream = null;
        }

        if (tcpSocket != null) {
            try {
                // Each shutdown and close step ignores its own failure, so the later steps still
                // run.
                tcpSocket.shutdownInput();
            } catch (Exception e) {
            }
            try {
                tcpSocket.shutdownOutput();
            } catch (Exception e) {
            }
            try {
                tcpSocket.close();
            } catch (Exception e) {
            }
            tcpSocket = null;
        }

        if (bluetoothSocket != null) {
            try {
                bluetoothSocket.close();
            } catch (Exception e) {
            }
            bluetoothSocket = null;
        }

        return true;
    }

    boolean writeText(String data) {
        byte[] bytes = CUtil.stringToCharBytes(data);
        // The length passed is the character count of data, not bytes.length.
        return writeBytes(bytes, 0, data.length());
    }

    boolean writeBytes(byte[] bytes, int offset, int length) {
        try {
            outputStream.write(bytes, offset, length);
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    boolean openPort(StringHolder errMsg) {
        int baudRate = 9600;
        String portName = "";

        // Network and Bluetooth printers (fileCounter 4 or 5) use the socket connection.
        // Everything else uses the port fields below.
        if (CDadosCarregados.fileCounter == 4 || CDadosCarregados.fileCounter == 5)
            return openConnection(errMsg);

        // Any previously open port is closed first, so a retry never leaks a socket or serial
        // handle.
        closePort();

        // if a Bluetooth printer... (just validate mac format)...
        String mac = CDadosCarregados.lastFileName;
        // A name with exactly five colons is treated as a Bluetooth MAC. Anything else is taken as
        // a serial device path.
        if (CUtil.countChar(mac, ':') == 5) {
            if (btPortSocket != null) {
                try {
                    btPortSocket.close();
                } catch (Exception e) {
                }
                btPortSocket = null;
            }

            BluetoothAdapter btAdapter = CDadosCarregados.bluetoothAdapter;
            if (btAdapter == null) {
                errMsg.value = "Error retrieving Bluetooth Adapter instance!";
                return false;
            }

            if (!btAdapter.isEnabled()) {
                errMsg.value = "Bluetooth Adapter is disabled!";
                return false;
            }

            mac = mac.toUpperCase().replace('-', ':');
            mac = mac.toUpperCase().trim();
            if (!BluetoothAdapter.checkBluetoothAddress(mac)) {
                errMsg.value = "Invalid Bluetooth MAC address!";
                return false;
            }

            BluetoothDevice btDevice = btAdapter.getRemoteDevice(mac);
            if (btDevice == null) {
                errMsg.value = "Error connecting to Bluetooth device!";
                return false;
            }

            BluetoothSocket btSocket = null;
            StringHolder errMsg2 = new StringHolder("");
            btSocket = CUtil.connectBluetoothSocket(
                    btAdapter, btDevice, CDadosCarregados.sppUuid, errMsg2);
            if (btSocket == null) {
                errMsg.value = "Error connecting to Bluetooth device!\r\n" + errMsg2.value;
                return false;
            }

            btOutputStream = null;

            try {
                btOutputStream = btSocket.getOutputStream();
            } catch (Exception ex) {
                errMsg.value = "Port not open or not available\r\n" + ex.getMessage();
                try {
                    btSocket.close();
                } catch (Exception e2) {
                }
                return false;
            }

            // The socket is stored only once its output stream exists. On failure it is closed
            // here, so no half-open socket is kept.
            btPortSocket = btSocket;
            return true;
        } else {
            // it's a serial printer...

            switch (CDadosCarregados.pendingCodeE) {
                case 1:
                    baudRate = 1200;
                    break;
                case 2:
                    baudRate = 2400;
                    break;
                case 3:
                    baudRate = 4800;
                    break;
                case 4:
                    baudRate = 9600;
                    break;
                case 5:
                    baudRate = 14400;
                    break;
                case 6:
                    baudRate = 19200;
                    break;
                case 7:
                    baudRate = 38400;
                    break;
                case 8:
                    baudRate = 57600;
                    break;
                case 9:
                    baudRate = 115200;
                    break;
            }

            portName = CDadosCarregados.lastFileName;
            // With no port name set, the port is looked up from the number in defaultZero.
            if (portName.equals(""))
                portName = CUtil.findSerialPortName(CUtil.StringToInt(CDadosCarregados.defaultZero));

            try {
                File port = new File(portName);
                serialPort = new SerialPort(port, baudRate, 0);
            } catch (Exception ex) {
                errMsg.value = "Error opening port!\r\n" + ex.getMessage();
                serialPort = null;
                return false;
            }
        }
        return true;
    }

    /**
     * Returns false as soon as a close fails. The field is then left set and the serial port is
     * not closed.
     */
    boolean closePort() {
        if (CDadosCarregados.fileCounter == 4 || CDadosCarregados.fileCounter == 5)
            return closeConnection();

        if (btPortSocket != null) {
            try {
                btPortSocket.close();
            } catch (Exception ex) {
                return false;
            }

            btPortSocket = null;
        }

        if (serialPort != null) {
            try {
                serialPort.close();
            } catch (Exception ex) {
                return false;
            }

            serialPort = null;
        }
        return true;
    }

    boolean writeToPort(byte[] bytes, int offset, int length, StringHolder errMsg) {
        // A zero or negative length is treated as nothing to write and counts as success.
        if (length <= 0)
            return true;

        // The serial port takes priority when it is open. Otherwise the Bluetooth stream is used.
        if (serialPort != null) {
            try {
                serialPort.getOutputStream().write(bytes, offset, length);
            } catch (Exception ex) {
                errMsg.value = "Error writing to port!\r\n" + ex.getMessage();
                return false;
            }
        } else {
            if (btOutputStream == null) {
                errMsg.value = "Port not open!";
                return false;
            }

            try {
                btOutputStream.write(bytes, offset, length);
            } catch (Exception ex) {
                errMsg.value = "Error writing to port!\r\n" + ex.getMessage();
                return false;
            }
        }

        return true;
    }

    boolean sendJob(int bytesToWrite, int delay) {
        int i, n;

        // Keeps the screen dimmed but awake while the job runs. Failing to get the lock is
        // ignored, and printing goes ahead without it.
        PowerManager.WakeLock wl = null;
        try {
            if (formDialog != null) {
                PowerManager pm = (PowerManager) formDialog.getSystemService(Context.POWER_SERVICE);
                if (pm != null) {
                    PowerManager.WakeLock wl2 = pm.newWakeLock(
                            PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "Print");
                    wl2.acquire();
                    wl = wl2;
                }
            }
        } catch (Exception e) {
        }

        if (CDadosCarregados.fileCounter == 4 || CDadosCarregados.fileCounter == 5) {
            // Makes one first attempt plus maxRetries retries (4 attempts with the default of 3),
            // with 3 s between them. The wake lock is released on every return path, so any new
            // early return must release it too.
            for (i = 0; ; ) {
                StringHolder errMsg = new StringHolder("");
                if (openConnection(errMsg))
                    break;
                if (i >= maxRetries) {
                    if (wl != null)
                        wl.release();
                    appendLog(195, CDadosCarregados.getPrinterMessage(15) + "\r\n" + errMsg.value);
                    return false;
                }
                CUtil.sleepMillis(3000);
                i++;
            }
        } else {
            for (i = 0; ; ) {
                StringHolder errMsg = new StringHolder("");
                if (openPort(errMsg))
                    break;

                if (i >= maxRetries) {
                    if (wl != null)
                        wl.release();
                    appendLog(601, CDadosCarregados.getPrinterMessage(15) + "\r\n" + errMsg);
                    return false;
                }
                CUtil.sleepMillis(3000);
                i++;
            }
        }

        // NUL terminate the buffer, in case it is a string
        buffer[byteCount] = 0;

        // Sends the buffer in chunks of at most bytesToWrite bytes, pausing after each chunk for
        // delay ms, or 10 ms when delay is 0 or less. For example, 5000 bytes with bytesToWrite
        // 2048 go out as 2048, 2048 and 904.
        for (i = 0; i < byteCount; ) {
            n = Math.min(bytesToWrite, byteCount - i);

            if (CDadosCarregados.fileCounter == 4 || CDadosCarregados.fileCounter == 5) {
                if (!writeBytes(buffer, i, n)) {
                    if (wl != null)
                        wl.release();
                    appendLog(198, CDadosCarregados.getPrinterMessage(21));
                    closeConnection();
                    return false;
                }
            } else {
                StringHolder errMsg = new StringHolder("");
                if (!writeToPort(buffer, i, n, errMsg)) {
                    if (wl != null)
                        wl.release();
                    appendLog(602, CDadosCarregados.getPrinterMessage(21) + "\r\n" + errMsg.value);
                    closePort();
                    return false;
                }
            }

            if (delay > 0)
                CUtil.sleepMillis(delay);
            else
                CUtil.sleepMillis(10);

            i += n;
        }

        // Waits errorCountB ms, or 5 s when that is not positive, before closing. Closing straight
        // away could cut off data that is still being sent to the printer.
        if (CDadosCarregados.fileCounter == 4 || CDadosCarregados.fileCounter == 5) {
            if (CDadosCarregados.errorCountB > 0)
                CUtil.sleepMillis(CDadosCarregados.errorCountB);
            else
                CUtil.sleepMillis(5000); // 5 seconds
            closeConnection();
        } else {
            // pause for pending data to actually be sent out before closing the port
            if (CDadosCarregados.errorCountB > 0)
                CUtil.sleepMillis(CDadosCarregados.errorCountB);
            else
                CUtil.sleepMillis(5000); // 5 seconds
            closePort();
        }

        if (wl != null)
            wl.release();

        return true;
    }

    void writeString(String data) {
        byte[] bytes;
        bytes = CUtil.stringToCharBytes(data);
        appendBytes(bytes, bytes.length);
    }

    /**
     * Appends the first length bytes of bytes, growing the buffer first as needed.
     */
    void appendBytes(byte[] bytes, int length) {
        ensureCapacity(length);

        System.arraycopy(bytes, 0, buffer, byteCount, length);
        byteCount += length;
    }

    void appendByte(byte b) {
        ensureCapacity(1);

        buffer[byteCount] = b;
        byteCount++;
    }

    void appendChar(char ch) {
        byte b;

        ensureCapacity(1);

        // Each char becomes exactly one byte in the printer buffer.
        b = CUtil.charToSignedByte(ch);

        buffer[byteCount] = b;
        byteCount++;
    }

    /**
     * Grows the printer buffer so that byteCount + n + 10 fits, doubling until it does. The 10
     * spare bytes are always kept free, and sendJob relies on them when it writes a NUL at
     * buffer[byteCount]. For example, with byteCount 8000, n 300 and size 8192, 8310 does not fit,
     * so the buffer becomes 16384 bytes. Only the first byteCount bytes are copied across.
     */
    void ensureCapacity(int n) {
        byte[] newBuffer;
        int newBufferSize;

        if (byteCount + n + 10 <= bufferSize)
            return;

        newBufferSize = bufferSize;
        do {
            newBufferSize *= 2;
        } while (byteCount + n + 10 > newBufferSize);
        newBuffer = new byte[newBufferSize];

        System.arraycopy(buffer, 0, newBuffer, 0, byteCount);
        buffer = newBuffer;
        bufferSize = newBufferSize;
        System.gc();
    }
}
