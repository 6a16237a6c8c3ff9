package com.milerel.kclientlibv40;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;

import android_serialport_api.SerialPort;
import com.StarMicronics.jasura.JAPrinter;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.datamatrix.DataMatrixWriter;
import com.google.zxing.datamatrix.encoder.SymbolShapeHint;
import com.google.zxing.pdf417.PDF417Writer;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.EnumMap;

// Renders forms and sends the result to a Bluetooth, network or serial printer,
// keeping the printer data in a growable byte buffer.
public class PdfFormRenderer {
    // PdfDocument and page metadata used when rendering to a PDF file
    PdfDocument.PageInfo pageInfo;
    PdfDocument.Page page;
    CMyFormDlg formDialog = null;
    ServerConnection writer = null;
    PdfDocument pdfDocument = null;
    String pendingText = "";
    boolean debugMode;
    boolean printing;
    String dataFolder;
    boolean done;
    // Form file currently being read
    TextFileReader charSource;
    String baseDir;
    int lineCount;
    String lines[];
    String fieldLabels[];
    HPDFDOC doc;
    String exercise;
    String docType;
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
    /**
     * Increases with each barcode so temporary image files do not overwrite each other.
     */
    int tempFileIndex;
    String bmpPath;
    int copies;
    StringBuilder headerBuffer;
    StringBuilder lineBuffer;
    StringBuilder detailBuf;
    StringBuilder listBuffer;
    /**
     * While true, text tags append to accumulated instead of drawing.
     */
    boolean capturing;
    boolean inHeader;
    boolean suppressed;
    double ratio;
    String currentText;
    String fontFamily;
    int lastRow;
    int layoutPass;
    int pageNumber;
    /**
     * Vertical print position in form units since the last page break.
     */
    double cursorY;
    /**
     * This is the vertical offset advanced by each rendered flow-block record and reset by PF.
     */
    double offsetY;
    boolean autoFeed;
    boolean cutPaper;
    int charSpacing;
    /**
     * Copies left to print. A negative value means not yet set, so the NI line may set it.
     */
    int copies2;
    String adText;
    /**
     * Text collected between AP and /AP while capturing is true.
     */
    String accumulated;
    String fontName;
    String label;
    double fontSize;
    double fontHeight;
    double charHeight;
    /**
     * scale2 converts layout units to printer dots by multiplication. Bitmap sizes are divided by
     * it to get units.
     */
    double scale2;
    /**
     * This is the line position on the current page. It rises by one per line break and restarts
     * at 1 on a new page.
     */
    double currentColumn;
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
    /**
     * Used by tops of -2 to step below the previous item, and by BR with no argument.
     */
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
    /**
     * Stack of open detail block indexes, nested by PD and /PD.
     */
    StringHolder detailIndexes;
    StringHolder listIndexes;
    int bufferSize;
    // Output bytes and their count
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
            String folder,
            boolean isPreview,
            ServerConnection conn,
            CMyFormDlg formDlg) {

        int i;

        debugMode = false;
        printing = false;
        dataFolder = "";
        done = true;
        charSource = null;
        baseDir = "";
        lineCount = 20;
        lines = new String[100];
        fieldLabels = new String[100];

        doc = null;
        exercise = "";
        docType = "";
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
        listIndexes = new StringHolder("");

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
        dataFolder = folder;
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

        // lines and fieldLabels always have 100 entries, and savePages depends on that size.
        for (i = 0; i < 100; i++) {
            lines[i] = "";
            fieldLabels[i] = "";
        }
    }

    /**
     * Copies the 100 entries of fieldLabels into lines, entry by entry.
     */
    void savePages() {
        for (int i = 0; i < 100; i++) {
            lines[i] = fieldLabels[i];
        }
    }

    /**
     * Only the first error in a job is shown to the user, and only when done (the preview flag) is
     * set. Later errors are added on new CRLF-separated lines. printDocument clears pendingText at
     * its start.
     */
    void appendLog(int code, String info) {
        if (pendingText.equals("")) {
            pendingText = CUtil.intToString(code) + ":" + info;
            if (done)
                CUtil.showSimpleMessage(pendingText, formDialog);
        } else {
            pendingText += "\r\n" + CUtil.intToString(code) + ":" + info;
        }
    }

    boolean printDocument(String fileName, String exercise, String docType, String series, String docNumber,
                          StringHolder outputName, boolean directOutput, boolean directFlag,
                          String renderOption, String printerOption) {
        pendingText = "";
        // dryRun set means this is the page counting pass, called recursively from below. That
        // pass skips loading the form and reuses the one loaded by the outer call.
        if (!dryRun) {
            debugMode = false;
            hasPt = false;
            pageTotal = 1;
            if (!parseFormTags(fileName))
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

        this.exercise = exercise;
        this.docType = docType;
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
            return renderPage(fileName, false, false, false, 0.0, true, renderOption);

        if (directOutput || CDadosCarregados.printerType == -7)
            return generatePdf(fileName, outputName, directOutput, directFlag);

        int type = CDadosCarregados.printerType;
        if (type == -1 || type == -21)
            return render(0, fileName, printerOption);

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
            bmpPath = bmpPath.replace("[<EXR>]", this.exercise);
            // Both [<TIP>] and [<TPD>] take the document type.
            bmpPath = bmpPath.replace("[<TIP>]", this.docType);
            bmpPath = bmpPath.replace("[<TPD>]", this.docType);
            bmpPath = bmpPath.replace("[<SER>]", serialNumber);
            bmpPath = bmpPath.replace("[<NUM>]", number);
            bmpPath = bmpPath.replace("[<PRINTER_TYPE>]", CUtil.intToString(CDadosCarregados.printerType));
            bmpPath = CUtil.toForwardSlashes(bmpPath);
            if (outputName != null)
                outputName.value = bmpPath;
            return renderPage(fileName, false, false, false, 0.0, false, "");
        }

        if (type == -3 || type == -4 || type == -5)
            return printLabel(fileName, printerOption);
        if (type == -15 || type == -16 || type == -17)
            return printZebra(fileName);
        if (type == -18)
            return printNative(fileName, renderOption);
        if (type == -20)
            return printZebraPcx(fileName);
        if (type == -23)
            return printPcl(fileName);
        if (type == -24)
            return printEscBitmap(fileName);
        if (type == -25 || type == -29)
            return saveEscBitmap(fileName);
        if (type == -26)
            return printPages(fileName);
        if (type == -27)
            return printEscPages(fileName);
        if (type == -30)
            return printFile(fileName, printerOption);
        if (type == -31)
            return printEscBitmap2(fileName);
        // Unknown printer types print nothing and still report success.
        return true;
    }

    boolean openConnection(StringHolder errMsg) {
        int i, i2, val;

        // if a Bluetooth printer...
        if (CDadosCarregados.printerPortType == 5) {

            BluetoothAdapter btAdapter = CDadosCarregados.bluetoothAdapter;
            if (btAdapter == null) {
                errMsg.value = "Error retrieving Bluetooth Adapter instance!";
                return false;
            }

            if (!btAdapter.isEnabled()) {
                errMsg.value = "Bluetooth Adapter is disabled!";
                return false;
            }

            String mac = CDadosCarregados.printerAddress;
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

            ipStr = CDadosCarregados.printerAddress;
            val = CUtil.StringToInt(CDadosCarregados.printerPort);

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

        // Network and Bluetooth printers (printerPortType 4 or 5) use the socket connection.
        // Everything else uses the port fields below.
        if (CDadosCarregados.printerPortType == 4 || CDadosCarregados.printerPortType == 5)
            return openConnection(errMsg);

        // Any previously open port is closed first, so a retry never leaks a socket or serial
        // handle.
        closePort();

        // if a Bluetooth printer... (just validate mac format)...
        String mac = CDadosCarregados.printerPortName;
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

            switch (CDadosCarregados.printerBaudRateCode) {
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

            portName = CDadosCarregados.printerPortName;
            // With no port name set, the port is looked up from the number in printerPort.
            if (portName.equals(""))
                portName = CUtil.findSerialPortName(CUtil.StringToInt(CDadosCarregados.printerPort));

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
        if (CDadosCarregados.printerPortType == 4 || CDadosCarregados.printerPortType == 5)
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

        if (CDadosCarregados.printerPortType == 4 || CDadosCarregados.printerPortType == 5) {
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
                    appendLog(601, CDadosCarregados.getPrinterMessage(15) + "\r\n" + errMsg.value);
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

            if (CDadosCarregados.printerPortType == 4 || CDadosCarregados.printerPortType == 5) {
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

        // Waits printerWaitMillis ms, or 5 s when that is not positive, before closing. Closing straight
        // away could cut off data that is still being sent to the printer.
        if (CDadosCarregados.printerPortType == 4 || CDadosCarregados.printerPortType == 5) {
            if (CDadosCarregados.printerWaitMillis > 0)
                CUtil.sleepMillis(CDadosCarregados.printerWaitMillis);
            else
                CUtil.sleepMillis(5000); // 5 seconds
            closeConnection();
        } else {
            // pause for pending data to actually be sent out before closing the port
            if (CDadosCarregados.printerWaitMillis > 0)
                CUtil.sleepMillis(CDadosCarregados.printerWaitMillis);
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
        b = CUtil.charToByte(ch);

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

	// Replaces every occurrence of search with replacement in the raw output buffer.
	void replaceInBuffer(String search, String replacement) {
		if (search.equals("")) {
			return;
		}
		byte[] searchBytes = CUtil.stringToCharBytes(search);
		int searchLength = search.length();
		byte[] replaceBytes = CUtil.stringToCharBytes(replacement);
		int replaceLength = replacement.length();
		int delta = replaceLength - searchLength;
		if (delta > 0) {
			ensureCapacity(delta);
		}
		int pos = CUtil.indexOfBytes(buffer, byteCount, searchBytes, searchLength);
		while (pos >= 0) {
			byte[] tmp = new byte[bufferSize];
			if (pos > 0) {
				System.arraycopy(buffer, 0, tmp, 0, pos);
			}
			System.arraycopy(replaceBytes, 0, tmp, pos, replaceLength);
			if (byteCount - pos - searchLength > 0) {
				System.arraycopy(buffer, pos + searchLength, tmp, pos + replaceLength, byteCount - pos - searchLength);
			}
			buffer = tmp;
			byteCount += delta;
			if (delta > 0) {
				ensureCapacity(delta);
			}
			pos = CUtil.indexOfBytes(buffer, byteCount, searchBytes, searchLength);
		}
	}

	String scaleToText(String value) {
		double raw = CUtil.StringToDouble(value);
		return CUtil.DoubleToString(raw * scale2, 12, 3);
	}

	boolean parseFormTags(String fileName) {
		TextFileReader reader = new TextFileReader(500);
		reader.keyEnabled = debugMode;
		if (reader.keyEnabled) {
			reader.keyString = "xpto";
		}
		boolean bomOk = reader.openWithBom(fileName);
		if (!bomOk) {
			appendLog(697, CDadosCarregados.buildPrinterMessage(0, fileName, 1, ""));
			return false;
		}
		charSource = reader;
		capturing = false;
		inHeader = false;
		suppressed = false;
		ratio = 0.0;
		currentText = "";
		fontFamily = "";
		StringHolder tagName = new StringHolder("");
		StringHolder attrName = new StringHolder("");
		String[] attrs = new String[60];
		IntHolder attrCount = new IntHolder(0);
		while (parseTag(tagName, attrs, attrCount, attrName)) {
			if (tagName.value.equalsIgnoreCase("EF")) {
				break;
			}
			if (tagName.value.equalsIgnoreCase("FC")) {
				if (attrCount.value != 1) {
					appendLog(787, CDadosCarregados.buildPrinterMessage(5, "FC", -1, ""));
					reader.close2();
					return false;
				}
				if (CUtil.StringToInt(attrs[0]) != 0) {
					printing = true;
				}
			}
			if (tagName.value.equalsIgnoreCase("PT")) {
				hasPt = true;
			}
			if (tagName.value.equalsIgnoreCase("PF")) {
				if (attrCount.value != 1) {
					appendLog(698, CDadosCarregados.buildPrinterMessage(5, "PF", -1, ""));
					reader.close2();
					return false;
				}
				suppressed = true;
				lineBuffer = new StringBuilder();
				ratio = CUtil.StringToDouble(attrs[0]);
			}
			if (tagName.value.equalsIgnoreCase("/PF")) {
				if (attrCount.value != 0) {
					appendLog(699, CDadosCarregados.buildPrinterMessage(5, "/PF", -1, ""));
					reader.close2();
					return false;
				}
				suppressed = false;
				fontFamily = lineBuffer.toString();
				lineBuffer = null;
				if (fontFamily.equals("")) {
					break;
				}
				// Strip the trailing closing tag text up to and including its '<'
				while (!fontFamily.endsWith("<")) {
					String current = fontFamily;
					fontFamily = CUtil.leftSubstring(current, current.length() - 1);
				}
				String current = fontFamily;
				fontFamily = CUtil.leftSubstring(current, current.length() - 1);
				break;
			}
		}
		reader.close2();
		return true;
	}

	String fitTextLeft(String text, double width) {
		String result = text;
		double measured = 0.0;
		double desired = width;
		if (width < 0.0) {
			desired = 0.0;
		}
		if (CDadosCarregados.printerType == -1 || CDadosCarregados.printerType == -2 || CDadosCarregados.printerType == -6
				|| CDadosCarregados.printerType == -22 || CDadosCarregados.printerType == -9
				|| CDadosCarregados.printerType == -21 || CDadosCarregados.printerType == -5) {
			measured = result.length();
		} else if (CDadosCarregados.printerType == -3) {
			return fitTextRight(result, desired);
		} else if (CDadosCarregados.printerType == -4) {
			return result;
		} else if (CDadosCarregados.printerType == -30) {
			return fitTextRight(result, desired);
		}
		if (measured > desired) {
			while (measured > desired) {
				result = CUtil.leftSubstring(result, result.length() - 1);
				if (CDadosCarregados.printerType == -1 || CDadosCarregados.printerType == -2 || CDadosCarregados.printerType == -6
						|| CDadosCarregados.printerType == -22 || CDadosCarregados.printerType == -9
						|| CDadosCarregados.printerType == -21 || CDadosCarregados.printerType == -5) {
					measured = result.length();
				}
			}
		} else if (measured < desired) {
			while (measured < desired) {
				result = " " + result;
				if (CDadosCarregados.printerType == -1 || CDadosCarregados.printerType == -2 || CDadosCarregados.printerType == -6
						|| CDadosCarregados.printerType == -22 || CDadosCarregados.printerType == -9
						|| CDadosCarregados.printerType == -21 || CDadosCarregados.printerType == -5) {
					measured = result.length();
				}
			}
			if (CDadosCarregados.printerType != -1 && CDadosCarregados.printerType != -2 && CDadosCarregados.printerType != -6
					&& CDadosCarregados.printerType != -22 && CDadosCarregados.printerType != -9
					&& CDadosCarregados.printerType != -21 && CDadosCarregados.printerType != -5) {
				String current = result;
				result = CUtil.rightSubstring(current, current.length() - 1);
			}
		}
		return result;
	}

	String fitTextRight(String text, double width) {
		String result = text;
		double measured = 0.0;
		double desired = width;
		if (width < 0.0) {
			desired = 0.0;
		}
		if (CDadosCarregados.printerType == -1 || CDadosCarregados.printerType == -2 || CDadosCarregados.printerType == -6
				|| CDadosCarregados.printerType == -22 || CDadosCarregados.printerType == -9
				|| CDadosCarregados.printerType == -21 || CDadosCarregados.printerType == -5) {
			measured = result.length();
		} else if (CDadosCarregados.printerType == -3) {
			measured = measureTextHeight(result);
		} else if (CDadosCarregados.printerType == -4) {
			return result;
		} else if (CDadosCarregados.printerType == -30) {
			measured = measureWidth2(result);
		}
		if (measured > desired) {
			while (measured > desired) {
				result = CUtil.leftSubstring(result, result.length() - 1);
				if (CDadosCarregados.printerType == -1 || CDadosCarregados.printerType == -2 || CDadosCarregados.printerType == -6
						|| CDadosCarregados.printerType == -22 || CDadosCarregados.printerType == -9
						|| CDadosCarregados.printerType == -21 || CDadosCarregados.printerType == -5) {
					measured = result.length();
				} else if (CDadosCarregados.printerType == -3) {
					measured = measureTextHeight(result);
				} else if (CDadosCarregados.printerType == -30) {
					measured = measureWidth2(result);
				}
			}
			return result;
		} else if (measured < desired && (CDadosCarregados.printerType == -1 || CDadosCarregados.printerType == -2)) {
			while (measured < desired) {
				result = result + " ";
				measured = result.length();
			}
			return result;
		}
		return result;
	}

	String fitTextCenter(String text, double width) {
		String result = text;
		double measured = 0.0;
		double desired = width;
		if (width < 0.0) {
			desired = 0.0;
		}
		if (CDadosCarregados.printerType == -1 || CDadosCarregados.printerType == -2 || CDadosCarregados.printerType == -6
				|| CDadosCarregados.printerType == -22 || CDadosCarregados.printerType == -9
				|| CDadosCarregados.printerType == -21 || CDadosCarregados.printerType == -5) {
			measured = result.length();
		} else if (CDadosCarregados.printerType == -3) {
			return fitTextRight(result, desired);
		} else if (CDadosCarregados.printerType == -4) {
			return result;
		} else if (CDadosCarregados.printerType == -30) {
			return fitTextRight(result, desired);
		}
		if (measured > desired) {
			while (measured > desired) {
				result = CUtil.leftSubstring(result, result.length() - 1);
				if (CDadosCarregados.printerType == -1 || CDadosCarregados.printerType == -2 || CDadosCarregados.printerType == -6
						|| CDadosCarregados.printerType == -22 || CDadosCarregados.printerType == -9
						|| CDadosCarregados.printerType == -21 || CDadosCarregados.printerType == -5) {
					measured = result.length();
				}
			}
		} else if (measured < desired) {
			while (measured < desired) {
				result = " " + result + " ";
				if (CDadosCarregados.printerType == -1 || CDadosCarregados.printerType == -2 || CDadosCarregados.printerType == -6
						|| CDadosCarregados.printerType == -22 || CDadosCarregados.printerType == -9
						|| CDadosCarregados.printerType == -21 || CDadosCarregados.printerType == -5) {
					measured = result.length();
				}
			}
			if (measured > desired) {
				String current = result;
				result = CUtil.leftSubstring(current, current.length() - 1);
				measured = !(CDadosCarregados.printerType == -1 || CDadosCarregados.printerType == -2 || CDadosCarregados.printerType == -6
						|| CDadosCarregados.printerType == -22 || CDadosCarregados.printerType == -9
						|| CDadosCarregados.printerType == -21 || CDadosCarregados.printerType == -5) ? measured : result.length();
				if (measured > desired) {
					result = CUtil.substringFrom(result, 1);
				}
			}
		}
		return result;
	}

	String normalizeNewlines(String text) {
		return text.replace("\r\n", "\r").replace('\n', '\r');
	}

	// Takes the next line of at most maxLength characters from input, breaking at CR or spaces.
	String wrapLine(StringHolder input, int maxLength) {
		if (input.value.equals("")) {
			return "";
		}
		String line = "";
		int pos = input.value.indexOf(13);
		if (pos >= 0 && CUtil.leftSubstring(input.value, pos).length() <= maxLength) {
			line = CUtil.leftSubstring(input.value, pos);
			String current = input.value;
			input.value = CUtil.substringFrom(current, pos + 1);
			return line;
		}
		pos = input.value.indexOf(32);
		if (pos < 0) {
			line = CUtil.leftSubstring(input.value, maxLength);
			input.value = "";
			return line;
		}
		line = CUtil.leftSubstring(input.value, pos);
		String rest = input.value;
		input.value = CUtil.substringFrom(rest, pos + 1);
		if (line.length() > maxLength) {
			return CUtil.leftSubstring(line, maxLength);
		}
		while (true) {
			pos = input.value.indexOf(32);
			String candidate = ((pos < 0) ? line + " " + input.value : line + " " + CUtil.leftSubstring(input.value, pos));
			double candidateLength = candidate.length();
			if (candidateLength > maxLength) {
				return line;
			}
			if (pos < 0) {
				line = line + " " + input.value;
				input.value = "";
				return line;
			}
			line = line + " " + CUtil.leftSubstring(input.value, pos);
			String current2 = input.value;
			input.value = CUtil.substringFrom(current2, pos + 1);
		}
	}

	String applyCharMap(String input) {
		String result = input;
		for (int i = 0; i < lineIndex; i++) {
			result = result.replace((char) bitmapRows[0][i], (char) bitmapRows[1][i]);
		}
		return result;
	}

	boolean hasAnyValueA() {
		for (int i = 0; i < lineCount; i++) {
			if (listActive[i]) {
				return true;
			}
		}
		return false;
	}

	boolean hasAnyValueB() {
		for (int i = 0; i < lineCount; i++) {
			if (placeholderActive[i]) {
				return true;
			}
		}
		return false;
	}

	// Evaluates a +, -, *, / expression strictly left to right, without operator precedence.
	String evaluateExpression(ArgEntry context, String expression) {
		double lastValue = 0.0;
		double result = 0.0;
		int pos = 0;
		String op = "";
		boolean first = true;
		while (pos != -1) {
			String operand;
			String operator;
			if (pos == 0) {
				pos = -1;
			}
			int start = pos + 1;
			int nextPlus = expression.indexOf(43, start);
			int nextMinus = expression.indexOf(45, start);
			int nextStar = expression.indexOf(42, start);
			int nextSlash = expression.indexOf(47, start);
			if (nextPlus == -1) {
				nextPlus = 100000;
			}
			if (nextMinus == -1) {
				nextMinus = 100000;
			}
			if (nextStar == -1) {
				nextStar = 100000;
			}
			if (nextSlash == -1) {
				nextSlash = 100000;
			}
			if (nextPlus < nextMinus && nextPlus < nextStar && nextPlus < nextSlash) {
				operator = "+";
				pos = nextPlus;
			} else if (nextMinus < nextStar && nextMinus < nextSlash) {
				operator = "-";
				pos = nextMinus;
			} else if (nextStar < nextSlash) {
				operator = "*";
				pos = nextStar;
			} else {
				pos = nextSlash;
				operator = "/";
			}
			if (pos == 100000) {
				pos = -1;
			}
			operand = pos != -1 ? CUtil.midSubstring(expression, start, pos - start) : CUtil.midSubstring(expression, start, expression.length());
			double operandValue;
			if (first) {
				first = false;
				op = operator;
				if (CUtil.leftSubstring(operand, 4).equalsIgnoreCase("[RC]")) {
					operandValue = context.width;
				} else if (operand.startsWith("[")) {
					String inner = CUtil.leftSubstring(operand, operand.length() - 1);
					String token = CUtil.rightSubstring(inner, inner.length() - 1);
					if (CUtil.leftSubstring(token, 2).equalsIgnoreCase("MM")) {
						int index = CUtil.StringToInt(CUtil.substringFrom(token, 2));
						operandValue = index >= 0 && index < 100 ? CUtil.StringToDouble(lines[index]) : 1.0;
					} else if (CUtil.leftSubstring(token, 3).equalsIgnoreCase("<MM")) {
						int index = CUtil.StringToInt(CUtil.extractBetween("<MM", token, ">", false));
						operandValue = index >= 0 && index < 100 ? CUtil.StringToDouble(lines[index]) : 1.0;
					} else if (CUtil.leftSubstring(token, 5).equalsIgnoreCase("<RVAR")) {
						int index = CUtil.leftSubstring(token, 6).equalsIgnoreCase("<RVAR(")
								? CUtil.StringToInt(CUtil.extractBetween("<RVAR(", token, ")>", false))
								: CUtil.StringToInt(CUtil.extractBetween("<RVAR", token, ">", false));
						operandValue = index >= 0 && index < 100 ? CUtil.StringToDouble(lines[index]) : 1.0;
					} else {
						operandValue = CUtil.StringToDouble(token);
					}
				} else {
					String formatSpec = "";
					if (operand.indexOf(46) > 0) {
						formatSpec = CUtil.fieldAtChar(operand, 1, '.');
						operand = CUtil.fieldAtChar(operand, 0, '.');
					}
					String cell = context != null
							? CUtil.getCell(context, CUtil.StringToInt(operand))
							: (CUtil.StringToInt(operand) >= 0 && CUtil.StringToInt(operand) <= 9 ? lines[CUtil.StringToInt(operand)] : "1");
					if (!formatSpec.equals("")) {
						cell = CUtil.fieldAtChar(cell, CUtil.StringToInt(formatSpec), '\u0007');
					}
					operandValue = CUtil.StringToDouble(cell);
				}
				result = operandValue;
				lastValue = result;
				continue;
			}
			if (CUtil.leftSubstring(operand, 4).equalsIgnoreCase("[RC]")) {
				operandValue = context.width;
			} else if (operand.startsWith("[")) {
				String inner = CUtil.leftSubstring(operand, operand.length() - 1);
				String token = CUtil.rightSubstring(inner, inner.length() - 1);
				if (CUtil.leftSubstring(token, 2).equalsIgnoreCase("MM")) {
					int index = CUtil.StringToInt(CUtil.substringFrom(token, 2));
					operandValue = index >= 0 && index < 100 ? CUtil.StringToDouble(lines[index]) : 1.0;
				} else if (CUtil.leftSubstring(token, 3).equalsIgnoreCase("<MM")) {
					int index = CUtil.StringToInt(CUtil.extractBetween("<MM", token, ">", false));
					operandValue = index >= 0 && index < 100 ? CUtil.StringToDouble(lines[index]) : 1.0;
				} else if (CUtil.leftSubstring(token, 5).equalsIgnoreCase("<RVAR")) {
					int index = CUtil.leftSubstring(token, 6).equalsIgnoreCase("<RVAR(")
							? CUtil.StringToInt(CUtil.extractBetween("<RVAR(", token, ")>", false))
							: CUtil.StringToInt(CUtil.extractBetween("<RVAR", token, ">", false));
					operandValue = index >= 0 && index < 100 ? CUtil.StringToDouble(lines[index]) : 1.0;
				} else {
					operandValue = CUtil.StringToDouble(token);
				}
			} else {
				String formatSpec = "";
				if (operand.indexOf(46) > 0) {
					formatSpec = CUtil.fieldAtChar(operand, 1, '.');
					operand = CUtil.fieldAtChar(operand, 0, '.');
				}
				String cell = context != null
						? CUtil.getCell(context, CUtil.StringToInt(operand))
						: (CUtil.StringToInt(operand) >= 0 && CUtil.StringToInt(operand) <= 9 ? lines[CUtil.StringToInt(operand)] : "1");
				if (!formatSpec.equals("")) {
					cell = CUtil.fieldAtChar(cell, CUtil.StringToInt(formatSpec), '\u0007');
				}
				operandValue = CUtil.StringToDouble(cell);
			}
			if (op.equals("+")) {
				result += operandValue;
			} else if (op.equals("-")) {
				result -= operandValue;
			} else if (op.equals("*")) {
				result *= operandValue;
			} else if (op.equals("/")) {
				result /= operandValue;
			} else {
				result = lastValue;
			}
			op = operator;
			lastValue = result;
		}
		return CUtil.DoubleToString(lastValue, 12, 5);
	}

	String formatValueRef(String rowSpec, String column, String mode, String formatSpec) {
		String baseColumn;
		String kind;
		String value;
		String subField;

		baseColumn = column;
		kind = CUtil.leftSubstring(column, 1);
		if (kind.equalsIgnoreCase("D") || kind.equalsIgnoreCase("H") || kind.equalsIgnoreCase("M") || kind.equalsIgnoreCase("Y") || kind.equalsIgnoreCase("A")) {
			baseColumn = CUtil.substringFrom(column, 1);
		}
		int rowIndex = CUtil.StringToInt(rowSpec);
		if (mode.equalsIgnoreCase("C")) {
			subField = "";
		} else if (baseColumn.indexOf(46) > 0) {
			subField = CUtil.fieldAtChar(baseColumn, 1, '.');
			baseColumn = CUtil.fieldAtChar(baseColumn, 0, '.');
		} else {
			subField = "";
		}
		int colIndex = CUtil.StringToInt(baseColumn);
		if (rowIndex == 0) {
			value = (colIndex >= 0 && colIndex < 100) ? lines[colIndex] : "";
		} else {
			rowIndex--;
			int idx = ensureCapacity2(rowIndex);
			value = mode.equalsIgnoreCase("C") ? evaluateExpression(blocks[idx], baseColumn) : CUtil.getCell(blocks[idx], colIndex);
		}
		if (!subField.equals("")) {
			value = CUtil.fieldAtChar(value, CUtil.StringToInt(subField), '\u0007');
		}
		int digits = CUtil.StringToInt(formatSpec);
		if (digits >= 0) {
			value = CUtil.DoubleToString(CUtil.roundToDecimals(CUtil.StringToDouble(value), digits), 12, digits);
			value = padDecimals(value, digits);
			value = value.replace(".", decimalSeparator);
			value = addThousandsSeparators(value);
		}
		if (kind.equalsIgnoreCase("D")) {
			if (!value.equals("")) {
				value = CUtil.formatDateByPattern(value, dateFormat);
			}
		} else if (kind.equalsIgnoreCase("H")) {
			if (!value.equals("")) {
				value = CUtil.formatDateTimeByPattern(value, timeFormat);
			}
		} else if (kind.equalsIgnoreCase("M")) {
			value = CUtil.leftSubstring(value, 4) + "-" + CUtil.midSubstring(value, 4, 2);
		} else if (kind.equalsIgnoreCase("Y")) {
			value = CUtil.leftSubstring(value, 4);
		} else if (kind.equalsIgnoreCase("A")) {
			value = CUtil.midSubstring(value, 0, 1) + CUtil.midSubstring(value, 10, 1) + CUtil.midSubstring(value, 20, 1) + CUtil.midSubstring(value, 30, 1);
		}
		return value;
	}

	String addThousandsSeparators(String input) {
		if (groupSeparator.equals("")) {
			return input;
		}
		int pos = input.indexOf(decimalSeparator);
		String left;
		String right;
		if (pos < 0) {
			left = input;
			right = "";
		} else {
			left = CUtil.leftSubstring(input, pos);
			right = CUtil.substringFrom(input, pos);
		}
		String grouped = "";
		while (!left.equals("")) {
			if (left.length() > 3) {
				grouped = groupSeparator + CUtil.rightSubstring(left, 3) + grouped;
				left = CUtil.leftSubstring(left, left.length() - 3);
			} else {
				grouped = left + grouped;
				left = "";
			}
		}
		if (CUtil.leftSubstring(grouped, groupSeparator.length() + 1).equals("-" + groupSeparator)) {
			grouped = grouped.replace("-" + groupSeparator, "-");
		}
		return grouped + right;
	}

	String padDecimals(String input, int digits) {
		if (digits == 0) {
			return input;
		}
		String result = input;
		int pos = result.indexOf(46);
		if (pos < 0) {
			result = result + ".";
		} else {
			digits -= result.length() - pos - 1;
		}
		for (int i = 0; i < digits; i++) {
			result = result + "0";
		}
		return result;
	}

	// Grows the per-row arrays so that index (capped at 99) is valid; returns the capped index.
	int ensureCapacity2(int index) {
		if (index < 0) {
			return 0;
		}
		int target = index > 99 ? 99 : index;
		if (target >= lineCount) {
			ArgEntry[] newBlocks = new ArgEntry[target + 1];
			int[] newFlags = new int[target + 1];
			double[] newHeights = new double[target + 1];
			boolean[] newActive = new boolean[target + 1];
			String[] newValues = new String[target + 1];
			int[] newStates = new int[target + 1];
			boolean[] newPlaceholders = new boolean[target + 1];
			String[] newPlaceholderValues = new String[target + 1];
			for (int i = 0; i < lineCount; i++) {
				newBlocks[i] = new ArgEntry();
				newBlocks[i].width = blocks[i].width;
				newBlocks[i].height = blocks[i].height;
				newBlocks[i].scale = blocks[i].scale;
				newBlocks[i].payload = blocks[i].payload;
				newBlocks[i].visible = blocks[i].visible;
				newBlocks[i].enabled = blocks[i].enabled;
				newFlags[i] = blockFlags[i];
				newHeights[i] = blockHeights[i];
				newActive[i] = listActive[i];
				newValues[i] = listValues[i];
				newStates[i] = rowStates[i];
				newPlaceholders[i] = placeholderActive[i];
				newPlaceholderValues[i] = placeholderValues[i];
			}
			for (int i = lineCount; i < newBlocks.length; i++) {
				newBlocks[i] = new ArgEntry();
				newBlocks[i].payload = null;
				newFlags[i] = -1;
				newHeights[i] = 0.0;
				newActive[i] = false;
				newValues[i] = "";
				newStates[i] = -1;
				newPlaceholders[i] = false;
				newPlaceholderValues[i] = "";
			}
			blocks = newBlocks;
			blockFlags = newFlags;
			blockHeights = newHeights;
			listActive = newActive;
			listValues = newValues;
			rowStates = newStates;
			placeholderActive = newPlaceholders;
			placeholderValues = newPlaceholderValues;
			lineCount = newBlocks.length;
			System.gc();
			return target;
		}
		return target;
	}

    /**
     * Evaluates IF, IA, IO, EL and /IF into autoFeed. Returns false only when the argument count
     * is wrong, after logging; any other command is left untouched and returns true.
     */
    boolean runConditional(StringHolder cmd, String[] args, IntHolder argc)
    {
        if (cmd.value.equalsIgnoreCase("IF"))
        {
            if (argc.value != 4)
            {
                appendLog(19, CDadosCarregados.buildPrinterMessage(5,"IF",-1,""));
                return false;
            }

            String c2,c7,c9,s;

// convert arg0 to literal or delimited value
            c2=formatValueRef(args[0],args[1],"N","-1");

// fix arg3, if necessary, to remove the delimiters
            s=args[3];
            // Drops the last and then the first character, so "'12'" becomes "12". A value without
            // a leading quote is used unchanged.
            if (s.startsWith("'")) // assume ends with '
            {
                s=CUtil.leftSubstring(s, s.length()-1);
                s=CUtil.rightSubstring(s, s.length()-1);
            }

// substitute [MM/[<MM/[<RVAR, in that order
            c7 = "";

            // Handles "[MMn]": the last character is dropped and the text after "[MM" is read as a
            // register number, so "[MM12]" becomes "12" and then lines[12]; a number outside 0..99
            // gives "". The result goes through the two checks below, so a register that itself
            // holds a "[<MM" or "[<RVAR" reference is substituted again.
            if (CUtil.leftSubstring(s, 3).equalsIgnoreCase("[MM"))
            {
                s=CUtil.leftSubstring(s, s.length()-1);
                int line=CUtil.StringToInt(CUtil.rightSubstring(s, s.length()-3));
                if (line>=0 && line<100)
                    s=lines[line];
                else
                    s="";
            }

            if (CUtil.leftSubstring(s, 4).equalsIgnoreCase("[<MM"))
            {
                s=CUtil.leftSubstring(s, s.length()-2);
                int line=CUtil.StringToInt(CUtil.rightSubstring(s, s.length()-4));
                if (line>=0 && line<100)
                    s=lines[line];
                else
                    s="";
            }

            // "[<RVAR(n)..." loses 7 leading and 3 trailing characters, the form without
            // parentheses 6 and 2, so "[<RVAR(3)>]" and "[<RVAR3>]" both give "3". The value is
            // taken as c7 directly and never resolved further.
            if (CUtil.leftSubstring(s, 6).equalsIgnoreCase("[<RVAR"))
            {
                String t;
                if (CUtil.leftSubstring(s, 7).equalsIgnoreCase("[<RVAR("))
                {
                    t=CUtil.leftSubstring(s, s.length()-3);
                    t=CUtil.rightSubstring(t, t.length()-7);
                }
                else
                {
                    t=CUtil.leftSubstring(s, s.length()-2);
                    t=CUtil.rightSubstring(t, t.length()-6);
                }
                int vsnum=CUtil.StringToInt(t);
                // An out-of-range number leaves c7 as "".
                if (vsnum>=0 && vsnum<100)
                    c7=lines[vsnum];
            }
            else
                c7=s;

            // A to F compare both sides as numbers via StringToDouble, while G and H compare the
            // exact strings, case-sensitively. With an unknown operator IF leaves autoFeed as it
            // was, unlike IA and IO.
            c9 = args[2];
            if (c9.equalsIgnoreCase("A"))
                autoFeed = (CUtil.StringToDouble(c2) > CUtil.StringToDouble(c7));
            else if (c9.equalsIgnoreCase("B"))
                autoFeed = (CUtil.StringToDouble(c2) < CUtil.StringToDouble(c7));
            else if (c9.equalsIgnoreCase("C"))
                autoFeed = (CUtil.StringToDouble(c2) == CUtil.StringToDouble(c7));
            else if (c9.equalsIgnoreCase("D"))
                autoFeed = (CUtil.StringToDouble(c2) >= CUtil.StringToDouble(c7));
            else if (c9.equalsIgnoreCase("E"))
                autoFeed = (CUtil.StringToDouble(c2) <= CUtil.StringToDouble(c7));
            else if (c9.equalsIgnoreCase("F"))
                autoFeed = (CUtil.StringToDouble(c2) != CUtil.StringToDouble(c7));
            else if (c9.equalsIgnoreCase("G"))
                autoFeed = (c2.equals(c7));
            else if (c9.equalsIgnoreCase("H"))
                autoFeed = (!c2.equals(c7));

            return true;
        }

        if (cmd.value.equalsIgnoreCase("IA"))
        {
// Two comparisons joined with AND; an unknown operator counts as true.

            if (argc.value != 8)
            {
                appendLog(20, CDadosCarregados.buildPrinterMessage(5, "IA",-1,""));
                return false;
            }

            String c2,c4,c5,c7,c10,s;

// convert arg0 to literal or delimited value
            c2=formatValueRef(args[0],args[1],"N","-1");

// fix arg3, if necessary, to remove the delimiters
            s=args[3];
            if (s.startsWith("'")) // assume ends with '
            {
                s=CUtil.leftSubstring(s, s.length()-1);
                s=CUtil.rightSubstring(s, s.length()-1);
            }

// substitute [MM/[<MM/[<RVAR, in that order
            c5 = args[2];
            c7 = "";

            if (CUtil.leftSubstring(s, 3).equalsIgnoreCase("[MM"))
            {
                s=CUtil.leftSubstring(s, s.length()-1);
                int line=CUtil.StringToInt(CUtil.rightSubstring(s, s.length()-3));
                if (line>=0 && line<100)
                    s=lines[line];
                else
                    s="";
            }

            // In this first comparison of IA, "[<MM" and "[<RVAR" are matched case-sensitively,
            // whereas IF, IO and the second comparison ignore case.
            if (CUtil.leftSubstring(s, 4).equals("[<MM"))
            {
                s=CUtil.leftSubstring(s, s.length()-2);
                int line=CUtil.StringToInt(CUtil.rightSubstring(s, s.length()-4));
                if (line>=0 && line<100)
                    s=lines[line];
                else
                    s="";
            }

            if (CUtil.leftSubstring(s, 6).equals("[<RVAR"))
            {
                String t;
                if (CUtil.leftSubstring(s, 7).equals("[<RVAR("))
                {
                    t=CUtil.leftSubstring(s, s.length()-3);
                    t=CUtil.rightSubstring(t, t.length()-7);
                }
                else
                {
                    t=CUtil.leftSubstring(s, s.length()-2);
                    t=CUtil.rightSubstring(t, t.length()-6);
                }
                int vsnum=CUtil.StringToInt(t);
                if (vsnum>=0 && vsnum<100)
                    c7=lines[vsnum];
                else
                    c7="";
            }
            else
                c7=s;

            if (c5.equalsIgnoreCase("A"))
                autoFeed = (CUtil.StringToDouble(c2) > CUtil.StringToDouble(c7));
            else if (c5.equalsIgnoreCase("B"))
                autoFeed = (CUtil.StringToDouble(c2) < CUtil.StringToDouble(c7));
            else if (c5.equalsIgnoreCase("C"))
                autoFeed = (CUtil.StringToDouble(c2) == CUtil.StringToDouble(c7));
            else if (c5.equalsIgnoreCase("D"))
                autoFeed = (CUtil.StringToDouble(c2) >= CUtil.StringToDouble(c7));
            else if (c5.equalsIgnoreCase("E"))
                autoFeed = (CUtil.StringToDouble(c2) <= CUtil.StringToDouble(c7));
            else if (c5.equalsIgnoreCase("F"))
                autoFeed = (CUtil.StringToDouble(c2) != CUtil.StringToDouble(c7));
            else if (c5.equalsIgnoreCase("G"))
                autoFeed = (c2.equals(c7));
            else if (c5.equalsIgnoreCase("H"))
                autoFeed = (!c2.equals(c7));
            else
                autoFeed = true;

            c4=formatValueRef(args[4],args[5],"N","-1");

// fix arg7, if necessary, to remove the delimiters
            s=args[7];
            if (s.startsWith("'")) // assume ends with '
            {
                s=CUtil.leftSubstring(s, s.length()-1);
                s=CUtil.rightSubstring(s, s.length()-1);
            }

// substitute [MM/[<MM/[<RVAR, in that order
            c7 = "";

            if (CUtil.leftSubstring(s, 3).equalsIgnoreCase("[MM"))
            {
                s=CUtil.leftSubstring(s, s.length()-1);
                int line=CUtil.StringToInt(CUtil.rightSubstring(s, s.length()-3));
                if (line>=0 && line<100)
                    s=lines[line];
                else
                    s="";
            }

            if (CUtil.leftSubstring(s, 4).equalsIgnoreCase("[<MM"))
            {
                s=CUtil.leftSubstring(s, s.length()-2);
                int line=CUtil.StringToInt(CUtil.rightSubstring(s, s.length()-4));
                if (line>=0 && line<100)
                    s=lines[line];
                else
                    s="";
            }

            if (CUtil.leftSubstring(s, 6).equalsIgnoreCase("[<RVAR"))
            {
                String t;
                if (CUtil.leftSubstring(s, 7).equalsIgnoreCase("[<RVAR("))
                {
                    t=CUtil.leftSubstring(s, s.length()-3);
                    t=CUtil.rightSubstring(t, t.length()-7);
                }
                else
                {
                    t=CUtil.leftSubstring(s, s.length()-2);
                    t=CUtil.rightSubstring(t, t.length()-6);
                }
                int vsnum=CUtil.StringToInt(t);
                if (vsnum>=0 && vsnum<100)
                    c7=lines[vsnum];
            }
            else
                c7=s;

            if (args[6].equalsIgnoreCase("A"))
                c10 = (CUtil.StringToDouble(c4) > CUtil.StringToDouble(c7)) ? "true" : "false";
            else if (args[6].equalsIgnoreCase("B"))
                c10 = (CUtil.StringToDouble(c4) < CUtil.StringToDouble(c7)) ? "true" : "false";
            else if (args[6].equalsIgnoreCase("C"))
                c10 = (CUtil.StringToDouble(c4) == CUtil.StringToDouble(c7)) ? "true" : "false";
            else if (args[6].equalsIgnoreCase("D"))
                c10 = (CUtil.StringToDouble(c4) >= CUtil.StringToDouble(c7)) ? "true" : "false";
            else if (args[6].equalsIgnoreCase("E"))
                c10 = (CUtil.StringToDouble(c4) <= CUtil.StringToDouble(c7)) ? "true" : "false";
            else if (args[6].equalsIgnoreCase("F"))
                c10 = (CUtil.StringToDouble(c4) != CUtil.StringToDouble(c7)) ? "true" : "false";
            else if (args[6].equalsIgnoreCase("G"))
                c10 = (c4.equals(c7)) ? "true" : "false";
            else if (args[6].equalsIgnoreCase("H"))
                c10 = (!c4.equals(c7)) ? "true" : "false";
            else
                c10 = "true";

            // autoFeed still holds the first comparison here; the second one, kept as "true" or
            // "false" in c10, is ANDed into it.
            autoFeed = autoFeed && (c10.equalsIgnoreCase("true") ? true : false);

            return true;
        }

        if (cmd.value.equalsIgnoreCase("IO"))
        {
// Two comparisons joined with OR; an unknown operator counts as true.

            if (argc.value != 8)
            {
                appendLog(21, CDadosCarregados.buildPrinterMessage(5, "IO",-1,""));
                return false;
            }

            String c2,c4,c5,c7,c10,s;

// convert arg0 to literal or delimited value
            c2=formatValueRef(args[0],args[1],"N","-1");

// fix arg3, if necessary, to remove the delimiters
            s=args[3];
            if (s.startsWith("'")) // assume ends with '
            {
                s=CUtil.leftSubstring(s, s.length()-1);
                s=CUtil.rightSubstring(s, s.length()-1);
            }

// substitute [MM/[<MM/[<RVAR, in that order
            c5 = args[2];
            c7 = "";

            if (CUtil.leftSubstring(s, 3).equalsIgnoreCase("[MM"))
            {
                s=CUtil.leftSubstring(s, s.length()-1);
                int line=CUtil.StringToInt(CUtil.rightSubstring(s, s.length()-3));
                if (line>=0 && line<100)
                    s=lines[line];
                else
                    s="";
            }

            if (CUtil.leftSubstring(s, 4).equals("[<MM"))
            {
                s=CUtil.leftSubstring(s, s.length()-2);
                int line=CUtil.StringToInt(CUtil.rightSubstring(s, s.length()-4));
                if (line>=0 && line<100)
                    s=lines[line];
                else
                    s="";
            }

            if (CUtil.leftSubstring(s, 6).equals("[<RVAR"))
            {
                String t;
                if (CUtil.leftSubstring(s, 7).equals("[<RVAR("))
                {
                    t=CUtil.leftSubstring(s, s.length()-3);
                    t=CUtil.rightSubstring(t, t.length()-7);
                }
                else
                {
                    t=CUtil.leftSubstring(s, s.length()-2);
                    t=CUtil.rightSubstring(t, t.length()-6);
                }
                int vsnum=CUtil.StringToInt(t);
                if (vsnum>=0 && vsnum<100)
                    c7=lines[vsnum];
                else
                    c7="";
            }
            else
                c7=s;

            if (c5.equalsIgnoreCase("A"))
                autoFeed = (CUtil.StringToDouble(c2) > CUtil.StringToDouble(c7));
            else if (c5.equalsIgnoreCase("B"))
                autoFeed = (CUtil.StringToDouble(c2) < CUtil.StringToDouble(c7));
            else if (c5.equalsIgnoreCase("C"))
                autoFeed = (CUtil.StringToDouble(c2) == CUtil.StringToDouble(c7));
            else if (c5.equalsIgnoreCase("D"))
                autoFeed = (CUtil.StringToDouble(c2) >= CUtil.StringToDouble(c7));
            else if (c5.equalsIgnoreCase("E"))
                autoFeed = (CUtil.StringToDouble(c2) <= CUtil.StringToDouble(c7));
            else if (c5.equalsIgnoreCase("F"))
                autoFeed = (CUtil.StringToDouble(c2) != CUtil.StringToDouble(c7));
            else if (c5.equalsIgnoreCase("G"))
                autoFeed = (c2.equals(c7));
            else if (c5.equalsIgnoreCase("H"))
                autoFeed = (!c2.equals(c7));
            else
                autoFeed = true;

            c4=formatValueRef(args[4],args[5],"N","-1");

// fix arg7, if necessary, to remove the delimiters
            s=args[7];
            if (s.startsWith("'")) // assume ends with '
            {
                s=CUtil.leftSubstring(s, s.length()-1);
                s=CUtil.rightSubstring(s, s.length()-1);
            }

// substitute [MM/[<MM/[<RVAR, in that order
            c7 = "";

            if (CUtil.leftSubstring(s, 3).equalsIgnoreCase("[MM"))
            {
                s=CUtil.leftSubstring(s, s.length()-1);
                int line=CUtil.StringToInt(CUtil.rightSubstring(s, s.length()-3));
                if (line>=0 && line<100)
                    s=lines[line];
                else
                    s="";
            }

            if (CUtil.leftSubstring(s, 4).equalsIgnoreCase("[<MM"))
            {
                s=CUtil.leftSubstring(s, s.length()-2);
                int line=CUtil.StringToInt(CUtil.rightSubstring(s, s.length()-4));
                if (line>=0 && line<100)
                    s=lines[line];
                else
                    s="";
            }

            if (CUtil.leftSubstring(s, 6).equalsIgnoreCase("[<RVAR"))
            {
                String t;
                if (CUtil.leftSubstring(s, 7).equalsIgnoreCase("[<RVAR("))
                {
                    t=CUtil.leftSubstring(s, s.length()-3);
                    t=CUtil.rightSubstring(t, t.length()-7);
                }
                else
                {
                    t=CUtil.leftSubstring(s, s.length()-2);
                    t=CUtil.rightSubstring(t, t.length()-6);
                }
                int vsnum=CUtil.StringToInt(t);
                if (vsnum>=0 && vsnum<100)
                    c7=lines[vsnum];
            }
            else
                c7=s;

            // The first comparison is already in autoFeed. An unknown second operator sets the
            // flag to true whatever the first comparison gave.
            c10 = args[6];
            if (c10.equalsIgnoreCase("A"))
                autoFeed = autoFeed || (CUtil.StringToDouble(c4) > CUtil.StringToDouble(c7));
            else if (c10.equalsIgnoreCase("B"))
                autoFeed = autoFeed || (CUtil.StringToDouble(c4) < CUtil.StringToDouble(c7));
            else if (c10.equalsIgnoreCase("C"))
                autoFeed = autoFeed || (CUtil.StringToDouble(c4) == CUtil.StringToDouble(c7));
            else if (c10.equalsIgnoreCase("D"))
                autoFeed = autoFeed || (CUtil.StringToDouble(c4) >= CUtil.StringToDouble(c7));
            else if (c10.equalsIgnoreCase("E"))
                autoFeed = autoFeed || (CUtil.StringToDouble(c4) <= CUtil.StringToDouble(c7));
            else if (c10.equalsIgnoreCase("F"))
                autoFeed = autoFeed || (CUtil.StringToDouble(c4) != CUtil.StringToDouble(c7));
            else if (c10.equalsIgnoreCase("G"))
                autoFeed = autoFeed || (c4.equals(c7));
            else if (c10.equalsIgnoreCase("H"))
                autoFeed = autoFeed || (!c4.equals(c7));
            else
                autoFeed = true;

            return true;
        }

        // Only inverts the current flag, so a second EL inverts it back.
        if (cmd.value.equalsIgnoreCase("EL")) // else for IF, IA, IO
        {
            if (argc.value != 0)
            {
                appendLog(1005, CDadosCarregados.buildPrinterMessage(5,"EL",-1,""));
                return false;
            }

            autoFeed = !autoFeed;
            return true;
        }

        // There is one flag and no stack, so an inner /IF ends every enclosing IF, IA or IO and
        // later commands run unconditionally. This branch has no return of its own and reaches the
        // shared return true below.
        if (cmd.value.equalsIgnoreCase("/IF")) // endif, also used for IA and IO
        {
            if (argc.value != 0)
            {
                appendLog(22, CDadosCarregados.buildPrinterMessage(5,"/IF",-1,""));
                return false;
            }

            autoFeed = true;
        }

        return true;
    }

    /**
     * Runs one script command; s2 carries the query text used by SQ. Each command returns false
     * only after logging an error, and unknown commands return true with no effect.
     */
    boolean runCommand(StringHolder cmd, String[] args, IntHolder argc, StringHolder s2)
    {
        if (cmd.value.equalsIgnoreCase("SQ")) // run a query into a block
        {
// Requires N1 (block number), with optional N2

            StringHolder s1 = new StringHolder("");

            if (argc.value != 1 && argc.value != 2)
            {
                appendLog(43, CDadosCarregados.buildPrinterMessage(5,"SQ",-1,""));
                return false;
            }

// make sure blocks is big enough to hold desired block index (0 based)

            int blockid=ensureCapacity2(CUtil.StringToInt(args[0])-1);

            // The query is expanded in a separate holder, so the caller's s2 keeps its unexpanded
            // text.
            s1.value = s2.value;

            int row;
            // The optional second argument defaults to 0 and is passed to loadConfigByTable as
            // text.
            if (argc.value == 2)
                row=CUtil.StringToInt(args[1]);
            else
                row=0;

            if (!expandMergeTags(s1))
            {
                appendLog(44, CDadosCarregados.getPrinterMessage(7)); // error
                return false;
            }

            String err=renderCell(blocks[blockid],row,s1.value); // non-empty=error
            if (!err.equals(""))
            {
                appendLog(46, CDadosCarregados.getPrinterMessage(8)+"\r\n"+s1.value+"\r\n"+err); // error
                return false;
            }

            // After a successful query the block's cursor is left on its first row.
            CUtil.moveFirst(blocks[blockid]);
            return true;
        }

        if (cmd.value.equalsIgnoreCase("DM")) // date mask
        {
// Requires S1

            if (argc.value != 1)
            {
                appendLog(35, CDadosCarregados.buildPrinterMessage(5,"DM",-1,""));
                return false;
            }

            dateFormat = args[0];
            return true;
        }

        if (cmd.value.equalsIgnoreCase("HM")) // time mask
        {
// Requires S1

            if (argc.value != 1)
            {
                appendLog(36, CDadosCarregados.buildPrinterMessage(5,"HM",-1,""));
                return false;
            }

            timeFormat = args[0];
            return true;
        }

        if (cmd.value.equalsIgnoreCase("DS")) // decimal separator
        {
// Requires S1

            if (argc.value != 1)
            {
                appendLog(37, CDadosCarregados.buildPrinterMessage(5,"DS",-1,""));
                return false;
            }

            decimalSeparator = args[0];
            return true;
        }

        if (cmd.value.equalsIgnoreCase("TS")) // thousands separator
        {
// Requires S1

            if (argc.value != 1)
            {
                // Log code 37 is shared by DS, TS and NL, so only the message text tells them
                // apart.
                appendLog(37, CDadosCarregados.buildPrinterMessage(5,"TS",-1,""));
                return false;
            }

            groupSeparator = args[0];
            return true;
        }

        if (cmd.value.equalsIgnoreCase("NL")) // new line characters
        {
// Requires N1 and N2: character codes of the line break; a zero code is skipped.

            if (argc.value != 2)
            {
                appendLog(37, CDadosCarregados.buildPrinterMessage(5,"NL",-1,""));
                return false;
            }

// set eol string
            char n1 = (char)CUtil.StringToInt(args[0]);
            char n2 = (char)CUtil.StringToInt(args[1]);
            if (n1>0)
                if (n2>0) lineBreak = String.valueOf(n1)+String.valueOf(n2);
                else lineBreak = String.valueOf(n1);
            else
                if (n2>0) lineBreak = String.valueOf(n2);
                else lineBreak = "";
            return true;
        }

        if (cmd.value.equalsIgnoreCase("MM")) // register copy command
        {
// Requires N1, N2 and N3, optionally N4 and N5

            if (argc.value != 3 && argc.value != 5)
            {
                appendLog(42, CDadosCarregados.buildPrinterMessage(5,"MM",-1,""));
                return false;
            }

// copy a register or a block cell into a register

            int m=CUtil.StringToInt(args[0]);
            // A target register outside 0..99 makes MM do nothing, though it still reports
            // success.
            if (m>=0 && m<100)
            {
                // The target is cleared before the source is read, so copying a register onto
                // itself (MM 5 0 5) empties it, and an out-of-range source register leaves it
                // empty.
                lines[m]="";

                int n1 = CUtil.StringToInt(args[1]); // 0 for register, else block number
                int n3 = CUtil.StringToInt(args[2]); // source register or column
                if (n1 == 0)
                {
                    if (n3>=0 && n3<100)
                        lines[m]=lines[n3];
                }
                else
                {
                    // A non-zero n1 is a 1-based block number; n3 is then a column of that block's
                    // current row.
                    int blockid=ensureCapacity2(n1-1);
                    lines[m]=CUtil.getCell(blocks[blockid],n3);
                }

// keep only a field of the value, split by the given separator character

                if (argc.value == 5)
                {
                    // args 3 and 4 give a field position and the character code of the separator
                    // that lines[m] is split on.
                    int n4 = CUtil.StringToInt(args[3]);
                    char n5 = (char)CUtil.StringToInt(args[4]);
                    lines[m]= CUtil.fieldAtString(lines[m],n4,String.valueOf(n5));
                }

            }

            return true;
        }

        if (cmd.value.equalsIgnoreCase("SP")) // sleep
        {
// Requires N1

            if (argc.value != 1)
            {
                appendLog(61, CDadosCarregados.buildPrinterMessage(5,"SP",-1,""));
                return false;
            }

            // Blocks the calling thread for the given number of milliseconds.
            CUtil.sleepMillis(CUtil.StringToInt(args[0]));

            return true;
        }

        if (cmd.value.equalsIgnoreCase("CR"))
        {
// Requires N1 and N2

            if (argc.value != 2)
            {
                appendLog(34, CDadosCarregados.buildPrinterMessage(5,"CR",-1,""));
                return false;
            }

            // Each CR fills the next column of both rows and then advances lineIndex, so pairs are
            // stored in the order the CR commands arrive.
            bitmapRows[0][lineIndex]=CUtil.StringToInt(args[0]);
            bitmapRows[1][lineIndex]=CUtil.StringToInt(args[1]);
            lineIndex++;
            return true;
        }

        if (cmd.value.equalsIgnoreCase("PI")) // set job name prefix
        {
// Requires S1

            if (argc.value != 1)
            {
                appendLog(936, CDadosCarregados.buildPrinterMessage(5,"PI",-1,""));
                return false;
            }

            // An empty name stays empty and a name equal to serverPort is cleared; any other name
            // gets a trailing "." so it can serve as a prefix, e.g. "INV" becomes "INV.".
            jobName = args[0];
            if (!jobName.equals(""))
                if (jobName.equals(CDadosCarregados.serverPort))
                    jobName="";
                else
                    jobName = jobName+".";
        }

        return true;
    }

    /**
     * Runs the query into the given block and returns "" on success or an error message otherwise.
     */
    String renderCell(ArgEntry ae, int row, String query)
    {
// if the block was used before, release its previous result

        if (ae.payload != null)
        {
            if (!ae.visible)
                ((SqliteResultSet)ae.payload).freeResults();
            ae.payload = null;
        }

        DatabaseConnection rs = new DatabaseConnection();

        // The job name prefix and the row, as text, select the session configuration; failure
        // returns printer message 18.
        if (!rs.loadConfigByTable(jobName, CUtil.intToString(row),
                "",
                true))
        {
            return CDadosCarregados.getPrinterMessage(18);
        }

        if (!rs.execute(query))
            return rs.errorMessage;

    // store the block.

        ae.visible = !rs.local;

        // A query with no rows leaves payload null and width 0.
        if (rs.getRowCount()>0)
            ae.payload = rs.getCursor();

        // width is set to the row count and height to the column count; readers of a block must
        // use them that way round.
        ae.width = rs.getRowCount();
        ae.height = rs.getColumnCount();
        ae.scale = -1;

        rs.localQuery = null; // the block keeps the cursor, so close must not free it
        rs.close();
        return "";
    }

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
                        mergeValue = exercise;
                    } else if (tag.equalsIgnoreCase("<TIP>")) {
                        mergeValue = docType;
                    } else if (tag.equalsIgnoreCase("<TPD>")) {
                        mergeValue = docType;
                    } else if (tag.equalsIgnoreCase("<SER>")) {
                        mergeValue = serialNumber;
                    } else if (tag.equalsIgnoreCase("<NUM>")) {
                        mergeValue = number;
                    } else if (tag.equalsIgnoreCase("<PRINTER_TYPE>")) {
                        mergeValue = CUtil.intToString(CDadosCarregados.printerType);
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
            state.errorState = new CommandContext();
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
            resolved = new ExpressionEvaluator(formDialog).evaluateString(
                    input, state, 1, 1, null, true, false, "", null, 0, lines, 100);
        }
        return replaceMergeTags(resolved);
    }

    /**
     * Fixed tags match exactly and case-sensitively. String.replace throws on a null replacement,
     * so exercise, docType, serialNumber, number and every lines entry reached in the loop must be
     * non-null.
     */
    String replaceMergeTags(String input) {
        String s = input.replace("[<EXR>]", exercise)
                .replace("[<TIP>]", docType)
                .replace("[<TPD>]", docType)
                .replace("[<SER>]", serialNumber)
                .replace("[<NUM>]", number)
                .replace("[<PRINTER_TYPE>]", CUtil.intToString(CDadosCarregados.printerType));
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
                if (CDadosCarregados.printerPortType != 4 && CDadosCarregados.printerPortType != 5) {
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
                    // the send. Each chunk is followed by a pause of printerWaitMillis ms, or 250 ms
                    // when that is zero or negative.
                    String piece = CUtil.midSubstring(adText, chunkPos * 100, 100);
                    // After the last chunk there is one more pause before closing, so the device
                    // can finish receiving.
                    if (piece.equals("")) {
                        if (CDadosCarregados.printerPortType != 4 && CDadosCarregados.printerPortType != 5) {
                            if (port == 0) {
                                if (CDadosCarregados.printerWaitMillis <= 0) {
                                    CUtil.sleepMillis(250);
                                } else {
                                    CUtil.sleepMillis(CDadosCarregados.printerWaitMillis);
                                }
                                closePort();
                            }
                            break;
                        }
                        if (CDadosCarregados.printerWaitMillis <= 0) {
                            CUtil.sleepMillis(250);
                        } else {
                            CUtil.sleepMillis(CDadosCarregados.printerWaitMillis);
                        }
                        closeConnection();
                        break;
                    }
                    if (CDadosCarregados.printerPortType != 4 && CDadosCarregados.printerPortType != 5) {
                        if (port == 0) {
                            StringHolder phrase = new StringHolder("");
                            if (!writeToPort(CUtil.stringToCharBytes(piece), 0, piece.length(), phrase)) {
                                appendLog(603, CDadosCarregados.getPrinterMessage(21) + "\r\n" + phrase.value);
                                reader.close2();
                                closePort();
                                return false;
                            }
                            if (CDadosCarregados.printerWaitMillis <= 0) {
                                CUtil.sleepMillis(250);
                            } else {
                                CUtil.sleepMillis(CDadosCarregados.printerWaitMillis);
                            }
                        }
                    } else {
                        if (!writeText(piece)) {
                            appendLog(213, CDadosCarregados.getPrinterMessage(21));
                            closeConnection();
                            reader.close2();
                            return false;
                        }
                        if (CDadosCarregados.printerWaitMillis <= 0) {
                            CUtil.sleepMillis(250);
                        } else {
                            CUtil.sleepMillis(CDadosCarregados.printerWaitMillis);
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

    /**
     * This is the size of the argument array that each tag is parsed into.
     */
    static final int MAX_PARAMS = 60;

    boolean beginPage() {
        boolean moreTags;
        StringHolder tag = new StringHolder("");
        String[] params = new String[MAX_PARAMS];
        IntHolder argCount = new IntHolder(0);
        // While header tags run, lastRow is 0, so readNextChar replays the page-header text.
        lastRow = 0;
        for (int i = 0; i < charSpacing; i++) {
            adText = adText + " " + lineBreak;
        }
        if (marginTop > 0.0d) {
            // The top margin is emitted as whole blank lines, one per unit.
            for (int i2 = 0; i2 < marginTop; i2++) {
                adText = adText + " " + lineBreak;
            }
        }
        if (marginLeft > 0.0d) {
            adText = adText + CUtil.padRight(" ", (int) marginLeft);
        }
        // processTag returns false once parseTag finds no more tags. This loop runs the
        // page-header tags.
        moreTags = processTag(tag, params, argCount);
        while (moreTags) {
        	moreTags = processTag(tag, params, argCount);
        }
        // Back in the body pass, advanceLine may count down to ratio and pad to the page
        // bottom. Each block still flagged (blockFlags >= 0) is then drawn again on the new page.
        lastRow = -1;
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
        // With ratio 0 there is no countdown page, so nothing is padded.
        if (ratio == 0.0d) {
            return true;
        }
        // While footer tags run, layoutPass is 0. advanceLine then uses the full printable height,
        // and EP skips padding, so a footer cannot trigger another page break from inside itself.
        layoutPass = 0;
        offsetY = 0.0d;
        moreTags = processTag(tag, params, argCount);
        while (moreTags) {
        	moreTags = processTag(tag, params, argCount);
        }
        layoutPass = -1;
        // Padding fills with breaks until the line count reaches pageHeight - marginTop.
        while (currentColumn < pageHeight - marginTop) {
            adText = adText + lineBreak;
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
        while (!blocks[blockIndex].enabled) {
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
            // In countdown mode the page ends at ratio lines. Otherwise it ends at pageHeight
            // - marginTop - bottomMargin, truncated. For example, pageHeight 66, marginTop 3 and
            // bottomMargin 3 give 60, so the advance from line 60 starts a new page.
            if (!cutPaper && (limit = ratio) != 0.0d && layoutPass < 0) {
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
                    adText = adText + lineBreak;
                    if (marginLeft > 0.0d) {
                        adText = adText + CUtil.padRight(" ", (int) marginLeft);
                    }
                }
                if (!cutPaper && layoutPass < 0 && !padToPageBottom()) {
                    return false;
                }
                // A new page restarts at line 1. The advance at the end of this method then moves
                // past it, after beginPage has added its own lines.
                currentColumn = 1.0d;
                pageNumber++;
                adText = adText + lineBreak;
                for (int i = 0; i < ((int) marginTop); i++) {
                    adText = adText + " " + lineBreak;
                }
                if (marginLeft > 0.0d) {
                    adText = adText + CUtil.padRight(" ", (int) marginLeft);
                }
                if (!beginPage()) {
                    return false;
                }
            }
        }
        currentColumn += 1.0d;
        adText = adText + lineBreak;
        if (marginLeft > 0.0d) {
            adText = adText + CUtil.padRight(" ", (int) marginLeft);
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
        if (tag.value.equalsIgnoreCase("/IF") || tag.value.equalsIgnoreCase("EL")) {
            return runConditional(tag, args, argCount);
        }
        // With autoFeed off, every tag other than /IF and EL is read and ignored, including PH,
        // PD, LP and PF.
        if (!autoFeed) {
            return true;
        }
        // Output tags only run outside suppressed sections and list recording
        if (!suppressed && !hasAnyValueA()) {
            if (tag.value.equalsIgnoreCase("IF") || tag.value.equalsIgnoreCase("IA") || tag.value.equalsIgnoreCase("IO")) {
                return runConditional(tag, args, argCount);
            }
            if (tag.value.equalsIgnoreCase("SQ") || tag.value.equalsIgnoreCase("DM") || tag.value.equalsIgnoreCase("HM") || tag.value.equalsIgnoreCase("DS") || tag.value.equalsIgnoreCase("TS") || tag.value.equalsIgnoreCase("NL") || tag.value.equalsIgnoreCase("MM") || tag.value.equalsIgnoreCase("SP") || tag.value.equalsIgnoreCase("CR") || tag.value.equalsIgnoreCase("PI")) {
                return runCommand(tag, args, argCount, value);
            }
            if (tag.value.equalsIgnoreCase("PP")) {
                // PP takes six positional values with no count check: width, height, left margin,
                // top margin, box width and bottom margin. It falls through to the final return.
                pageWidth = CUtil.StringToDouble(args[0]);
                pageHeight = CUtil.StringToDouble(args[1]);
                marginLeft = CUtil.StringToDouble(args[2]);
                marginTop = CUtil.StringToDouble(args[3]);
                boxWidth = CUtil.StringToDouble(args[4]);
                bottomMargin = CUtil.StringToDouble(args[5]);
            }
            if (tag.value.equalsIgnoreCase("EP")) {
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
                    adText = adText + lineBreak;
                    if (marginLeft > 0.0d) {
                        adText = adText + CUtil.padRight(" ", (int) marginLeft);
                    }
                }
            }
            if (tag.value.equalsIgnoreCase("CT")) {
                if (argCount.value != 4) {
                    appendLog(226, CDadosCarregados.buildPrinterMessage(5, "CT", -1, ""));
                    return false;
                }
                value.value = applyCharMap(value.value);
                // While capturing, the raw text is collected unfitted and no line is advanced. /AP
                // fits the whole collected text once.
                if (capturing) {
                    accumulated += value.value;
                    return true;
                }
                // "R" selects fitTextLeft, "C" selects fitTextCenter, and any other value selects
                // fitTextRight. The same mapping applies to every aligned tag below.
                if (args[0].equalsIgnoreCase("R")) {
                    value.value = fitTextLeft(value.value, CUtil.StringToDouble(args[3]));
                } else if (args[0].equalsIgnoreCase("C")) {
                    value.value = fitTextCenter(value.value, CUtil.StringToDouble(args[3]));
                } else {
                    value.value = fitTextRight(value.value, CUtil.StringToDouble(args[3]));
                }
                // A position value of exactly -2 moves to a new line before the text is written.
                // Any other value writes on the current line.
                if (CUtil.StringToDouble(args[2]) == -2.0d && !advanceLine()) {
                    return false;
                }
                adText = adText + value.value;
                return true;
            }
            if (tag.value.equalsIgnoreCase("CA")) {
                if (argCount.value != 8) {
                    appendLog(227, CDadosCarregados.buildPrinterMessage(5, "CA", -1, ""));
                    return false;
                }
                value.value = formatValueRef(args[0], args[1], args[2], args[7]);
                value.value = applyCharMap(value.value);
                if (capturing) {
                    accumulated += value.value;
                    return true;
                }
                if (args[3].equalsIgnoreCase("R")) {
                    value.value = fitTextLeft(value.value, CUtil.StringToDouble(args[6]));
                } else if (args[3].equalsIgnoreCase("C")) {
                    value.value = fitTextCenter(value.value, CUtil.StringToDouble(args[6]));
                } else {
                    value.value = fitTextRight(value.value, CUtil.StringToDouble(args[6]));
                }
                if (CUtil.StringToDouble(args[5]) == -2.0d && !advanceLine()) {
                    return false;
                }
                adText = adText + value.value;
                return true;
            }
            if (tag.value.equalsIgnoreCase("CM")) {
                if (argCount.value != 9) {
                    appendLog(228, CDadosCarregados.buildPrinterMessage(5, "CM", -1, ""));
                    return false;
                }
                value.value = formatValueRef(args[0], args[1], args[2], args[7]);
                // A negative args[8] prints every wrapped line. A value of zero or more caps the
                // count: with 2, text that wraps into 4 lines prints 2 and drops the rest.
                int maxLines = CUtil.StringToInt(args[8]);
                double spaceFlag = CUtil.StringToDouble(args[5]);
                value.value = applyCharMap(value.value);
                if (capturing) {
                    accumulated += value.value;
                    return true;
                }
                if (maxLines < 0) {
                    value.value = normalizeNewlines(value.value);
                    String line = wrapLine(value, CUtil.StringToInt(args[6]));
                    boolean isFirst = true;
                    // The loop ends only once both the returned line and value.value are empty.
                    while (line != "" || value.value != "") {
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
                        adText = adText + boxedLine;
                        line = wrapLine(value, CUtil.StringToInt(args[6]));
                        if (isFirst) {
                            isFirst = false;
                        }
                    }
                    return true;
                }
                value.value = normalizeNewlines(value.value);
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
                    adText = adText + line;
                    line = wrapLine(value, CUtil.StringToInt(args[6]));
                    lines++;
                    isFirst = false;
                }
                return true;
            }
            if (tag.value.equalsIgnoreCase("DN")) {
                if (argCount.value != 5) {
                    appendLog(229, CDadosCarregados.buildPrinterMessage(5, "DN", -1, ""));
                    return false;
                }
                // DN prints only when args[0] matches copies2. Otherwise the tag is skipped
                // without error.
                if (copies2 != CUtil.StringToInt(args[0])) {
                    return true;
                }
                value.value = applyCharMap(value.value);
                if (capturing) {
                    accumulated += value.value;
                    return true;
                }
                if (args[1].equalsIgnoreCase("R")) {
                    value.value = fitTextLeft(value.value, CUtil.StringToDouble(args[4]));
                } else if (args[1].equalsIgnoreCase("C")) {
                    value.value = fitTextCenter(value.value, CUtil.StringToDouble(args[4]));
                } else {
                    value.value = fitTextRight(value.value, CUtil.StringToDouble(args[4]));
                }
                if (CUtil.StringToDouble(args[3]) == -2.0d && !advanceLine()) {
                    return false;
                }
                adText = adText + value.value;
                return true;
            }
            if (tag.value.equalsIgnoreCase("AP")) {
                if (argCount.value != 0) {
                    appendLog(243, CDadosCarregados.buildPrinterMessage(5, "AP", -1, ""));
                    return false;
                }
                accumulated = "";
                capturing = true;
                return true;
            }
            if (tag.value.equalsIgnoreCase("/AP")) {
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
                adText = adText + captured;
                return true;
            }
            if (tag.value.equalsIgnoreCase("BR")) {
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
            if (tag.value.equalsIgnoreCase("DA")) {
                if (argCount.value != 4) {
                    appendLog(246, CDadosCarregados.buildPrinterMessage(5, "DA", -1, ""));
                    return false;
                }
                StringHolder date = new StringHolder("");
                CUtil.setCurrentDateAndTime(date, new StringHolder(""));
                date.value = CUtil.formatDateByPattern(date.value, dateFormat);
                if (capturing) {
                    accumulated += date.value;
                    return true;
                }
                if (args[0].equalsIgnoreCase("R")) {
                    date.value = fitTextLeft(date.value, CUtil.StringToDouble(args[3]));
                } else if (args[0].equalsIgnoreCase("C")) {
                    date.value = fitTextCenter(date.value, CUtil.StringToDouble(args[3]));
                } else {
                    date.value = fitTextRight(date.value, CUtil.StringToDouble(args[3]));
                }
                if (CUtil.StringToDouble(args[2]) == -2.0d && !advanceLine()) {
                    return false;
                }
                adText = adText + date.value;
                return true;
            }
            if (tag.value.equalsIgnoreCase("HA")) {
                if (argCount.value != 4) {
                    appendLog(247, CDadosCarregados.buildPrinterMessage(5, "HA", -1, ""));
                    return false;
                }
                StringHolder date = new StringHolder("");
                StringHolder time = new StringHolder("");
                CUtil.setCurrentDateAndTime(date, time);
                time.value = CUtil.formatDateTimeByPattern(time.value, timeFormat);
                if (capturing) {
                    accumulated += time.value;
                    return true;
                }
                if (args[0].equalsIgnoreCase("R")) {
                    time.value = fitTextLeft(time.value, CUtil.StringToDouble(args[3]));
                } else if (args[0].equalsIgnoreCase("C")) {
                    time.value = fitTextCenter(time.value, CUtil.StringToDouble(args[3]));
                } else {
                    time.value = fitTextRight(time.value, CUtil.StringToDouble(args[3]));
                }
                if (CUtil.StringToDouble(args[2]) == -2.0d && !advanceLine()) {
                    return false;
                }
                adText = adText + time.value;
                return true;
            }
            if (tag.value.equalsIgnoreCase("PN")) {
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
                adText = adText + value2;
                return true;
            }
            if (tag.value.equalsIgnoreCase("PT")) {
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
                adText = adText + value3;
                return true;
            }
            if (tag.value.equalsIgnoreCase("CO")) {
                if (argCount.value != 1) {
                    appendLog(250, CDadosCarregados.buildPrinterMessage(5, "CO", -1, ""));
                    return false;
                }
                // charSpacing is the number of blank lines beginPage emits at the top of each
                // page.
                charSpacing = CUtil.StringToInt(args[0]);
                return true;
            }
            if (tag.value.equalsIgnoreCase("TP")) {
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
                        adText = adText + lineBreak;
                        if (marginLeft > 0.0d) {
                            adText = adText + CUtil.padRight(" ", (int) marginLeft);
                        }
                    }
                }
                // Otherwise this advances until currentColumn equals pageHeight - minPos exactly,
                // passing a page break if needed. With pageHeight 66 and minPos 5 it stops at line
                // 61. A line the page can't reach (below its last line, or above the first line
                // after the header) ends the advance at the top of a new page.
                while (true) {
                    double d7 = currentColumn;
                    double d8 = pageHeight;
                    double d9 = minPos;
                    int page = pageNumber;
                    if (d7 == d8 - d9) {
                        return true;
                    }
                    if (!advanceLine()) {
                        return false;
                    }
                    if (pageNumber != page && (d7 < d8 - d9 || currentColumn > d8 - d9)) {
                        return true;
                    }
                }
            }
        }
        // PH and PD are handled outside the suppression check, so header and detail markers are
        // tracked even in suppressed sections.
        if (tag.value.equalsIgnoreCase("PH")) {
            inHeader = true;
            headerBuffer = new StringBuilder();
            return true;
        }
        if (tag.value.equalsIgnoreCase("/PH")) {
            inHeader = false;
            currentText = headerBuffer.toString();
            headerBuffer = null;
            if (currentText.equals("")) {
                return true;
            }
            // The buffer ends with the closing tag's text. Everything from the last '<' onward is
            // dropped, so "abc</PH" becomes "abc".
            while (!currentText.endsWith("<")) {
                String substring = currentText;
                currentText = CUtil.leftSubstring(substring, substring.length() - 1);
            }
            String substring2 = currentText;
            currentText = CUtil.leftSubstring(substring2, substring2.length() - 1);
            return true;
        }
        if (tag.value.equalsIgnoreCase("PD")) {
            if (argCount.value != 1) {
                appendLog(721, CDadosCarregados.buildPrinterMessage(5, "PD", -1, ""));
                return false;
            }
            // Template indexes are 1-based and stored 0-based.
            int pdfDocIndex = ensureCapacity2(CUtil.StringToInt(args[0]) - 1);
            // Only the outermost PD creates the buffer. Nested PD tags share it, and their indexes
            // are stacked in detailIndexes.
            if (!hasAnyValueB()) {
                detailBuf = new StringBuilder();
            }
            placeholderActive[pdfDocIndex] = true;
            placeholderValues[pdfDocIndex] = "";
            StringHolder indexHolder = detailIndexes;
            CUtil.appendField(indexHolder, CUtil.intToString(pdfDocIndex));
            return true;
        }
        if (tag.value.equalsIgnoreCase("/PD")) {
            StringHolder listIndex = new StringHolder("0");
            // /PD closes the most recently opened PD index.
            CUtil.popLastField(detailIndexes, listIndex);
            int pdfDocIndex2 = CUtil.StringToInt(listIndex.value);
            placeholderActive[pdfDocIndex2] = false;
            // When hasAnyValueB still reports true, the shared buffer is kept. This index
            // then keeps the empty value set at PD.
            if (!hasAnyValueB()) {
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
        if (tag.value.equalsIgnoreCase("PF")) {
            // PF fills lines up to ratio. After it, cutPaper turns off the countdown and
            // bottom padding in later page breaks.
            while (currentColumn < ratio) {
                if (!advanceLine()) {
                    return false;
                }
            }
            cutPaper = true;
            offsetY = 0.0d;
            return true;
        }
        if (tag.value.equalsIgnoreCase("/PF")) {
            return true;
        }
        if (tag.value.equalsIgnoreCase("LP")) {
            if (argCount.value != 2) {
                appendLog(252, CDadosCarregados.buildPrinterMessage(5, "LP", -1, ""));
                return false;
            }
            // The block height set here is what renderFlowBlock adds to offsetY per record.
            int heightIndex = ensureCapacity2(CUtil.StringToInt(args[0]) - 1);
            blockHeights[heightIndex] = CUtil.StringToDouble(args[1]);
            if (!hasAnyValueA()) {
                listBuffer = new StringBuilder();
            }
            listActive[heightIndex] = true;
            listValues[heightIndex] = "";
            StringHolder indexHolder2 = listIndexes;
            CUtil.appendField(indexHolder2, CUtil.intToString(heightIndex));
            return true;
        }
        if (tag.value.equalsIgnoreCase("/LP")) {
            StringHolder listIndex2 = new StringHolder("0");
            CUtil.popLastField(listIndexes, listIndex2);
            int blockIndex = CUtil.StringToInt(listIndex2.value);
            listActive[blockIndex] = false;
            if (!hasAnyValueA()) {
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
            if (!hasAnyValueA()) {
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

   // Devolve o comprimento de um caracter conforme o tipo de letra e o tamanho

   double getCharWidth(char c) {
      // Font 0 width depends only on the size, not the character. Sizes 0 and 2, and any size not
      // listed, including fractions such as 1.25, give 8.
      if (fontName.equals("0")) {
         double w = 8.0;

         if (fontSize == 1) w = 16.0;
         if (fontSize == 2) w = 8.0;
         if (fontSize == 3) w = 16.0;
         if (fontSize == 4) w = 32.0;
         if (fontSize == 5) w = 16.0;
         if (fontSize == 6) w = 32.0;

         return w;
      } else if (fontName.equals("1")) {
         switch (c) {
            case ' ':
            case 'c':
            case 'o':
            case 'p':
            case 'q':
               return 15.0;
            case '!':
            case '*':
            case '/':
            case 'L':
            case 'a':
            case 'g':
            case 'n':
            case 'z':
               return 17.0;
            case '"':
            case ')':
            case '0':
            case '9':
            case '<':
            case '?':
            case 'd':
               return 19.0;
            case '#':
            case '$':
            case '6':
            case '8':
            case '=':
            case 'J':
               return 21.0;
            case '%':
            case '&':
            case '2':
            case '5':
            case 'H':
            case 'O':
            case 'S':
            case 'V':
            case 'w':
               return 23.0;
            case '\'':
            case ',':
            case '.':
               return 10.0;
            case '(':
            case 'e':
            case '|':
            case '\u009b':
               return 14.0;
            case '+':
            case '>':
            case 'G':
            case 'u':
            case 'y':
               return 18.0;
            case '-':
            case '3':
            case '4':
            case 'C':
            case 'F':
            case 'Y':
               return 20.0;
            case '1':
            case 'I':
            case '[':
            case 'b':
            case 'h':
            case 'k':
            case 's':
            case 'v':
            case 'x':
               return 16.0;
            case '7':
            case '@':
            case 'E':
               return 22.0;
            case ':':
            case 'j':
               return 8.0;
            case ';':
            case '{':
            case '}':
            case '~':
               return 13.0;
            case 'A':
            case 'B':
            case 'N':
            case 'P':
            case 'Q':
            case 'R':
            case '\\':
            case 'm':
               return 26.0;
            case 'D':
            case 'U':
            case 'X':
            case 'Z':
               return 25.0;
            case 'M':
            case 'T':
            case 'W':
               return 28.0;
            case ']':
            case 'f':
            case 't':
               return 12.0;
            case '^':
               return 27.0;
            case '`':
               return 29.0;
            case 'i':
               return 9.0;
            case 'l':
            case 'r':
               return 11.0;
            default:
               return 24.0;
         }
      } else if (fontName.equals("2")) {
         // Fonts 2, 6 and 7 have a fixed width for every character.
         return 20.0;
      } else if (fontName.equals("4")) {
         // Sizes 0 and 1 use the narrower table. Every other size uses the wider one.
         if (fontSize == 0 || fontSize == 1) {
            switch (c) {
               case ' ':
               case '/':
               case 'I':
               case '[':
               case '\\':
               case ']':
               case '|':
                  return 12.0;
               case '!':
               case 'f':
               case 't':
                  return 13.0;
               case '"':
               case 'r':
                  return 15.0;
               case '%':
                  return 37.0;
               case '&':
               case 'A':
               case 'E':
               case 'K':
               case 'P':
               case 'Y':
                  return 28.0;
               case '\'':
                  return 8.0;
               case '(':
               case ')':
               case '-':
               case '`':
               case '{':
               case '}':
                  return 14.0;
               case '*':
                  return 17.0;
               case '+':
               case '<':
               case '=':
               case '>':
               case 'Z':
               case '~':
                  return 25.0;
               case ',':
               case '.':
               case ':':
               case ';':
                  return 11.0;
               case '?':
               case 'a':
               case 'b':
               case 'g':
               case 'o':
               case 'p':
               case 'q':
                  return 24.0;
               case '@':
                  return 43.0;
               case 'B':
               case 'U':
                  return 29.0;
               case 'C':
               case 'D':
               case 'H':
               case 'R':
               case 'w':
                  return 30.0;
               case 'F':
               case 'T':
                  return 26.0;
               case 'G':
               case 'O':
               case 'Q':
                  return 32.0;
               case 'J':
               case '^':
               case 'd':
               case 's':
               case 'v':
               case 'x':
               case 'y':
                  return 21.0;
               case 'M':
               case 'm':
                  return 35.0;
               case 'N':
                  return 31.0;
               case 'S':
               case 'V':
               case 'X':
                  return 27.0;
               case 'W':
                  return 39.0;
               case 'c':
               case 'k':
                  return 22.0;
               case 'i':
               case 'j':
               case 'l':
                  return 10.0;
               case 'z':
                  return 20.0;
               default:
                  return 23.0;
            }
         } else {
            switch (c) {
               case '6':
               case '5':
               case '4':
               case '3':
               case '2':
               case '1':
               case '0':
               case '9':
               case '8':
               case '7':
                  return 51.0;
               case '<':
               case '=':
               case '+':
               case '>':
                  return 54.0;
               case '`':
                  return 31.0;
               case '\'':
                  return 22.0;
               case '\u009b':
                  return 40.0;
               case '?':
                  return 56.0;
               case '"':
                  return 44.0;
               case '!':
                  return 31.0;
               case ' ':
                  return 26.0;
               case '(':
               case ')':
                  return 31.0;
               case '-':
               case ':':
               case ';':
                  return 31.0;
               case '*':
                  return 36.0;
               case ',':
               case '.':
               case '/':
                  return 26.0;
               case '|':
                  return 26.0;
               case '%':
                  return 82.0;
               case '$':
                  return 40.0;
               default:
                  return 51.0;
            }

         }
      } else if (fontName.equals("5")) {
         // As with font 4, only sizes 0 and 1 use the first table.
         if (fontSize == 0 || fontSize == 1) {
            switch (c) {
               case ' ':
                  return 6.0;
               case '!':
               case '(':
               case ')':
               case ':':
               case ';':
               case '[':
               case ']':
               case '`':
               case 'f':
               case 't':
                  return 8.0;
               case '"':
               case '$':
               case '0':
               case '1':
               case '2':
               case '3':
               case '4':
               case '5':
               case '6':
               case '7':
               case '8':
               case '9':
               case '?':
               case 'J':
               case '_':
               case 'a':
               case 'g':
               case 'v':
               case 'x':
               case 'y':
                  return 12.0;
               case '#':
               case '*':
               case 'b':
               case 'o':
                  return 13.0;
               case '%':
               case 'G':
               case 'H':
               case 'K':
               case 'O':
               case 'Q':
                  return 19.0;
               case '&':
               case 'm':
                  return 21.0;
               case '\'':
               case '/':
               case '\\':
               case 'i':
               case 'j':
               case 'l':
                  return 7.0;
               case '+':
               case '<':
               case '=':
               case '>':
               case 'S':
               case 'd':
               case 'h':
               case 'n':
               case 'p':
               case 'q':
               case 'u':
               case '\u009b':
                  return 14.0;
               case ',':
               case '.':
               case 'I':
               case '^':
               case 's':
               case '{':
               case '}':
                  return 10.0;
               case '@':
                  return 23.0;
               case 'A':
               case 'C':
               case 'D':
               case 'N':
               case 'R':
               case 'U':
               case 'V':
               case 'X':
               case 'Y':
               case 'w':
                  return 18.0;
               case 'E':
               case 'Z':
                  return 17.0;
               case 'F':
               case 'P':
               case 'k':
                  return 15.0;
               case 'M':
               case 'W':
                  return 24.0;
               case 'c':
               case 'e':
               case 'r':
               case 'z':
                  return 11.0;
               case '|':
                  return 5.0;
               case '~':
                  return 20.0;
               default:
                  return 16.0;
            }
         } else {
            switch (c) {
               case ' ':
               case '/':
               case ':':
               case ';':
               case '\\':
               case 'i':
               case 'j':
                  return 12.0;
               case '!':
               case '(':
               case ')':
               case '-':
               case '[':
               case ']':
               case '`':
               case 'f':
                  return 14.0;
               case '"':
               case 'J':
                  return 17.0;
               case '%':
                  return 35.0;
               case '&':
               case 'm':
                  return 33.0;
               case '\'':
                  return 10.0;
               case '+':
               case '<':
               case '=':
               case '>':
                  return 24.0;
               case ',':
               case '.':
               case 'l':
                  return 11.0;
               case '?':
               case 'e':
                  return 19.0;
               case '@':
                  return 39.0;
               case 'A':
               case 'D':
               case 'G':
               case 'K':
               case 'N':
               case 'O':
               case 'Q':
               case 'U':
               case 'V':
               case 'X':
               case 'Y':
               case 'w':
                  return 30.0;
               case 'B':
               case 'C':
               case 'R':
                  return 28.0;
               case 'E':
               case 'L':
               case 'Z':
                  return 26.0;
               case 'F':
               case 'P':
               case 'S':
                  return 23.0;
               case 'H':
                  return 31.0;
               case 'I':
               case 'r':
                  return 15.0;
               case 'M':
                  return 37.0;
               case 'T':
                  return 25.0;
               case 'W':
                  return 40.0;
               case '^':
               case 'a':
               case 'g':
               case '{':
               case '}':
                  return 20.0;
               case 'b':
               case 'd':
               case 'h':
               case 'n':
               case 'p':
               case 'q':
               case 'u':
               case '~':
                  return 22.0;
               case 'c':
               case 'z':
                  return 18.0;
               case 's':
                  return 16.0;
               case 't':
                  return 13.0;
               case '|':
                  return 8.0;
               default:
                  return 21.0;
            }
         }
      } else if (fontName.equals("6")) {
         return 28.0;
      } else if (fontName.equals("7")) {
         return 12.0;
      }

      // An unknown font name, including the "D" font set in -4 mode, gets a width equal to scale2.
      return scale2;
   }

   // Devolve a altura de uma linha de texto para o tipo de letra atual, na escala da etiqueta

   double computeLabelLength() {
      double ret = 0.0;

      // In -4 mode every font gives -1. printLabel uses a fixed charHeight of 2.25 instead.
      if (CDadosCarregados.printerType == -4)
         return -1.0;

      // Font 0 sizes 1 to 6 replace the first value. Any other size keeps 9 for size 0 and 450
      // otherwise, and 8 is then added. Size 3 at scale 8 gives (18+8)/8 = 3.25.
      if (fontName.equals("0")) {
         ret = fontSize == 0 ? 9.0 : 450.0;

         if (fontSize == 1) ret = 9.0;
         if (fontSize == 2) ret = 18.0;
         if (fontSize == 3) ret = 18.0;
         if (fontSize == 4) ret = 18.0;
         if (fontSize == 5) ret = 36.0;
         if (fontSize == 6) ret = 36.0;

         ret += 8;
      } else if (fontName.equals("1")) {
         ret = 48.0;
      } else if (fontName.equals("2")) {
         ret = fontSize == 0 ? 12.0 : 450.0;

         if (fontSize == 1)
            ret = 24.0;
      } else if (fontName.equals("4")) {
         ret = fontSize == 0 ? 47.0 : 450.0;

         if (fontSize == 1) ret = 94.0;

         if (fontSize == 2) ret = 45.0;
         if (fontSize == 3) ret = 90.0;
         if (fontSize == 4) ret = 180.0;
         if (fontSize == 5) ret = 270.0;
         if (fontSize == 6) ret = 360.0;
         if (fontSize == 7) ret = 450.0;
      } else if (fontName.equals("5")) {
         ret = fontSize == 0 ? 28.0 : 450.0;

         if (fontSize == 1) ret = 52.0;
         if (fontSize == 2) ret = 46.0;
         if (fontSize == 3) ret = 92.0;
      } else if (fontName.equals("6")) {
         ret = 27.0;
      } else if (fontName.equals("7")) {
         ret = fontSize == 0 ? 24.0 : 450.0;

         if (fontSize == 1)
            ret = 48.0;
      } else {
         // For an unknown font this gives a result of 1 whenever scale2 is nonzero.
         ret = scale2;
      }

      return ret / scale2;
   }

   // Comanda a impressão de uma etiqueta

   boolean printLabel(String filename, String  filenamePrn) {
      String[] cmd;
      TextFileReader rd;
      StringHolder line = new StringHolder("");
      IntHolder argctr = new IntHolder(0);

      cmd = new String[60];
      rd = new TextFileReader(500);
      rd.keyEnabled = debugMode;

      // The reader key is set only when debugMode is on.
      if (rd.keyEnabled)
         rd.keyString = "xpto";

      // All per-label state is reset here because each copy re-enters this method.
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
      tempFileIndex = 0;
      lastHeight = 0.0;
      lastRow = -1;
      layoutPass = -1;
      lineIndex = 0;
      dateFormat = "YYYY-MM-DD";
      timeFormat = "HH:MM";
      decimalSeparator = ".";
      groupSeparator = "";
      byteCount = 0;

      // Mode -4 uses the "D" font and fixed sizes, and ends the label with ^XZ. The other mode
      // ends with PRINT.
      if (CDadosCarregados.printerType == -4) {
         fontName = "D";
         fontSize = 1.25;
         charHeight = 2.25;
      } else {
         fontName = "0";
         fontSize = 3.0;
         // charHeight is divided by whatever scale2 holds at this point, because PR is read later.
         charHeight = computeLabelLength();
      }

      if (!rd.openWithBom(filename)) {
         appendLog(180, CDadosCarregados.buildPrinterMessage(0, filename, 1, ""));
         return false;
      }

      charSource = rd;

      if (!processCommand(line, cmd, argctr)) {
         appendLog(181, CDadosCarregados.getPrinterMessage(4));
         rd.close2();
         return false;
      }

      // The optional header commands must come in the order NI, PR, PP. Each one reads the next
      // command only when it matched, so one out of order is taken as a body command.
      if (line.value.equalsIgnoreCase("NI")) {
         if (argctr.value != 1) {
            appendLog(182, CDadosCarregados.buildPrinterMessage(5, "NI", -1, ""));
            rd.close2();
            return false;
         }

         // NI sets the copy count only while copies2 is negative. The recursive calls below reuse
         // the value they already decremented, so NI is not reread. A caller must set copies2
         // negative before the first call, or the file's NI count is ignored.
         if (copies2 < 0)
            copies2 = CUtil.StringToInt(cmd[0]);

         if (!processCommand(line, cmd, argctr)) {
            appendLog(183, CDadosCarregados.getPrinterMessage(4));
            rd.close2();
            return false;
         }
      }

      // The default scale is 8 unless PR gives one. PR's integer value is stored as a double.
      scale2 = 8.0;

      if (line.value.equalsIgnoreCase("PR")) {
         if (argctr.value != 1) {
            appendLog(184, CDadosCarregados.buildPrinterMessage(5, "PR", -1, ""));
            rd.close2();
            return false;
         }

         scale2 = CUtil.StringToInt(cmd[0]);

         if (!processCommand(line, cmd, argctr)) {
            appendLog(185, CDadosCarregados.getPrinterMessage(4));
            rd.close2();
            return false;
         }
      }

      savePages();

      offsetX = 0.0;
      offsetY2 = 0.0;

      if (line.value.equalsIgnoreCase("PP")) {
         // PP needs six values: page width, page height, left margin, top margin, box width and
         // bottom margin. A page height of 0 means the length is taken from the printed content.
         if (argctr.value != 6) {
            appendLog(186, CDadosCarregados.buildPrinterMessage(5, "PP", -1, ""));
            rd.close2();
            return false;
         }

         if (!cmd[1].equals("0")) {
            String paperHeight = cmd[1];
         }

         pageWidth = CUtil.StringToDouble(cmd[0]);
         pageHeight = CUtil.StringToDouble(cmd[1]);
         marginLeft = CUtil.StringToDouble(cmd[2]);
         marginTop = CUtil.StringToDouble(cmd[3]);
         boxWidth = CUtil.StringToDouble(cmd[4]);
         bottomMargin = CUtil.StringToDouble(cmd[5]);
         baseMargin = pageHeight;
         // Marks where the paper header goes, since its length isn't known until EF is reached.
         writeString("[PAPEL]");

         // In -3 mode the vertical offset starts at the top margin.
         if (CDadosCarregados.printerType == -3)
            offsetY = marginTop;

         if (CDadosCarregados.printerType == -4)
            updateFont();

         if (!processCommand(line, cmd, argctr)) {
            appendLog(187, CDadosCarregados.getPrinterMessage(4));
            rd.close2();
            return false;
         }
      }

      // Commands are read until EF. Both branches read the same way, and only the logged code
      // shows whether autoFeed was on.
      while (!line.value.equalsIgnoreCase("EF")) {
         if (!autoFeed) {
            if (!processCommand(line, cmd, argctr)) {
               appendLog(192, CDadosCarregados.getPrinterMessage(10));
               rd.close2();
               return false;
            }
         } else {
            if (!processCommand(line, cmd, argctr)) {
               appendLog(194, CDadosCarregados.getPrinterMessage(10));
               rd.close2();
               return false;
            }
         }
      }

      if (CDadosCarregados.printerType == -4) {
         writeString("^XZ");
      } else {
         writeString("PRINT" + auxText + commandSuffix);
      }

      // The header is filled in only now, because with a page height of 0 the label length depends
      // on the final cursorY. In -4 mode, with marginTop 2, cursorY 30, charHeight 2.25 and scale
      // 8, the length is (2+30+2.25)*8+1 = 275. In the other mode, with cursorY 30, charHeight
      // 3.25 and scale 8, it is (30+3.25+1)*8 = 274.000.
      replaceInBuffer("[PAPEL]",
         (CDadosCarregados.printerType == -4) ?
            (pageHeight == 0.0) ?
               "^XA^MNN^MUD^PON^LL" + CUtil.DoubleToString((marginTop + cursorY + charHeight) * scale2 + 1.0, 12, 0) + "^LH" + CUtil.DoubleToString(marginLeft * scale2, 12, 0) + "," + CUtil.DoubleToString(marginTop * scale2, 12, 0) :
               "^XA^MNN^MUD^PON^LL" + CUtil.DoubleToString(pageHeight * scale2, 12, 0) + "^LH" + CUtil.DoubleToString(marginLeft * scale2, 12, 0) + "," + CUtil.DoubleToString(marginTop * scale2, 12, 0) :
               (pageHeight == 0.0) ?
                  "! " + CUtil.DoubleToString(marginLeft * scale2, 12, 3 ) + " 200 200 " + CUtil.DoubleToString((cursorY + charHeight + 1.0) * scale2, 12, 3) + " 1" + auxText + commandSuffix :
                  "! " + CUtil.DoubleToString(marginLeft * scale2, 12, 3) + " 200 200 " + CUtil.DoubleToString(pageHeight * scale2, 12, 3) + " 1" + auxText + commandSuffix);

      rd.close2();

      // A dry run returns here, before anything is written and before copies2 is decremented. It
      // never repeats for further copies.
      if (dryRun)
         return true;

      FileOutputStream stream;

      if (!filenamePrn.equals("")) {
         try {
            stream = new FileOutputStream(filenamePrn);
         } catch (Exception excep) {
            appendLog(715, "Unable to open output file!");
            rd.close2();
            return false;
         }

         CUtil.stringToCharBytes(adText);

         try {
            // Only the first byteCount bytes of buffer are written.
            stream.write(buffer, 0, byteCount);
         } catch (Exception excep) {
            appendLog(716, "Unable to write to output file!");

            // A failed close is ignored, since the write error is already logged.
            try {
               stream.close();
            } catch (Exception excep2) {
            }

            rd.close2();
            return false;
         }

         try {
            stream.close();
         } catch (Exception excep) {
         }
      } else {
         // Without an output file nothing is written here. The result rests on sendJob,
         // which gets printerWaitMillis when it is positive and 10 otherwise.
         if (!sendJob(
            512,
            CDadosCarregados.printerWaitMillis > 0 ?
               CDadosCarregados.printerWaitMillis :
               10)) {
            return false;
         }
      }

      // Each pass prints one copy, then calls itself for the next, re-reading the whole file. With
      // NI 3 and copies2 at -1 the count goes 3, 2, 1, 0, so three labels are printed. It ends at
      // 0, so reset it before printing again.
      copies2--;

      if (copies2 > 0) {
         if (!printLabel(filename, filenamePrn))
            return false;
      }

      return true;
   }

   boolean processSection(int row) {
      String[] cmd;
      StringHolder line;
      IntHolder argctr;
      boolean rc;

      line = new StringHolder("");
      cmd = new String[60];
      argctr = new IntHolder(0);
      // rowStates is 0 while this row's commands run and -1 afterwards. processCommand returning
      // false ends the section rather than signalling an error, so this returns true on every
      // path.
      rowStates[row] = 0;
      rc = processCommand(line, cmd, argctr);

      while (rc) {
         if (!autoFeed)
            rc = processCommand(line, cmd, argctr);
         else
            rc = processCommand(line, cmd, argctr);
      }

      rowStates[row] = -1;
      return true;
   }

   boolean processAllSegments() {
      String[] cmd;
      StringHolder line;
      IntHolder argctr;
      boolean rc;

      line = new StringHolder("");
      cmd = new String[60];
      argctr = new IntHolder(0);
      // lastRow is 0 during the first pass and -1 after it. Then only rows whose blockFlags are 0
      // or more get their own section.
      lastRow = 0;
      rc = processCommand(line, cmd, argctr);

      while (rc) {
         if (!autoFeed)
            rc = processCommand(line, cmd, argctr);
         else
            rc = processCommand(line, cmd, argctr);
      }

      lastRow = -1;

      for (int row = 0; row < lineCount; row++) {
         if (blockFlags[row] >= 0) {
            if (!processSection(row))
               return false;
         }
      }

      return true;
   }

   boolean runCountPass() {
      String[] cmd;
      StringHolder line;
      IntHolder argctr;
      boolean rc;

      // With a repeat count of 0 the counting pass is skipped entirely.
      if (ratio == 0.0)
         return true;

      line = new StringHolder("");
      cmd = new String[60];
      argctr = new IntHolder(0);
      // layoutPass is 0 only during this pass. offsetY restarts at 0 so the pass measures from the
      // top.
      layoutPass = 0;
      offsetY = 0.0;
      rc = processCommand(line, cmd, argctr);

      while (rc) {
         if (!autoFeed)
            rc = processCommand(line, cmd, argctr);
         else
            rc = processCommand(line, cmd, argctr);
      }

      layoutPass = -1;
      return true;
   }

   boolean readSegment(int row) {
      String[] cmd;
      StringHolder line;
      IntHolder argctr;
      boolean rc;

      line = new StringHolder("");
      cmd = new String[60];
      argctr = new IntHolder(0);
      // blockFlags is 0 while the row is being read and -1 afterwards.
      blockFlags[row] = 0;

      // Repeats until the block reports enabled. Each pass runs the block's commands, moves down
      // by its height, and steps the block forward.
      while (!blocks[row].enabled) {
         rc = processCommand(line, cmd, argctr);

         while (rc) {
            if (!autoFeed)
               rc = processCommand(line, cmd, argctr);
            else
               rc = processCommand(line, cmd, argctr);
         }

         offsetY += blockHeights[row];
         blockFlags[row] = 0;
         CUtil.moveNext(blocks[row]);
      }

      // The loop adds one block height per pass, and this takes one away. Three passes of height 5
      // leave offsetY 10 higher, and a block that is enabled on entry leaves it 5 lower.
      offsetY -= blockHeights[row];
      blockFlags[row] = -1;
      return true;
   }

    // Starts a new page when the requested height no longer fits on the current one
    boolean beginPage(double yLocation, double pageHeight2)
    {
        // A non-positive page height means pages are never broken, so every request fits.
        if (this.pageHeight <= 0.0D)
            return true;
        double usableHeight;
        // With cut paper, with no ratio, or when layoutPass is non-negative, the usable height
        // is the page height minus both margins. Otherwise ratio is used in its place.
        if (cutPaper || ratio == 0.0D || layoutPass >= 0)
            usableHeight = pageHeight - marginTop - bottomMargin;
        else
            usableHeight = ratio;
        // The 0.1 tolerance stops rounding in the summed heights from forcing a break when content
        // exactly fills the page.
        usableHeight += 0.10000000000000001D;
        // The yLocation codes match printText. -1 tests at the current cursor line, -2 tests one
        // lastHeight further down, and any other value is an absolute y shifted by offsetY.
        if (yLocation == -1.0D)
        {
            if (usableHeight >= cursorY + pageHeight2)
                return true;
        } else
        if (yLocation == -2D)
        {
            if (usableHeight >= cursorY + pageHeight2 + lastHeight)
                return true;
        } else
        if (usableHeight >= yLocation + offsetY + pageHeight2)
            return true;
        // The caller's style and font are saved here and written back after runCountPass and
        // processAllSegments have run. If either of them fails, false is returned and nothing is
        // restored.
        boolean bold1 = bold;
        boolean italic1 = italic;
        boolean underline1 = underline;
        boolean italic21 = italic2;
        String fontName2 = fontName;
        double fontSize2 = fontSize;
        int color = textColor;
        // runCountPass runs only on continuous paper in the final pass (layoutPass < 0).
        if (!cutPaper && layoutPass < 0 && !runCountPass())
            return false;
        String paperCommand;
        // In mode -4 the label is closed with ^XZ and a new one is opened whose ^LH home already
        // includes both margins, so offsetY is 0. The other dialect keeps offsetY at marginTop.
        // Sizes are multiplied by scale2: pageHeight 100 with scale2 8 gives ^LL800.
        if (CDadosCarregados.printerType == -4)
        {
            writeString("^XZ");
            offsetY = 0.0D;
            paperCommand = "^XA^MNN^MUD^PON^LL" + CUtil.DoubleToString(pageHeight * scale2, 12, 0) + "^LH" + CUtil.DoubleToString(marginLeft * scale2, 12, 0) + "," + CUtil.DoubleToString(marginTop * scale2, 12, 0);
        } else
        {
            writeString("PRINT" + auxText + commandSuffix);
            offsetY = marginTop;
            paperCommand = "! " + CUtil.DoubleToString(marginLeft * scale2, 12, 3) + " 200 200 " + CUtil.DoubleToString(pageHeight * scale2, 12, 3) + " 1" + auxText + commandSuffix;
        }
        // The pending marker is filled before the new [PAPEL] is written, so the new marker is
        // left for a later call.
        replaceInBuffer("[PAPEL]", paperCommand);
        writeString("[PAPEL]");
        cursorY = 0.0D;
        pageNumber++;
        if (!processAllSegments())
            return false;
        if (this.bold != bold1)
            this.bold = bold1;
        if (this.italic != italic1)
            this.italic = italic1;
        if (this.underline != underline1)
        {
            this.underline = underline1;
            // Only mode -3 sends a printer-side underline switch, so only there is the restored
            // state written out again.
            if (CDadosCarregados.printerType == -3)
            {
                if (underline1)
                    writeString("UNDERLINE ON" + auxText + commandSuffix);
                else
                    writeString("UNDERLINE OFF" + auxText + commandSuffix);
            }
        }
        if (this.italic2 != italic21)
            this.italic2 = italic21;
        // A restored font must also be measured again. Mode -4 reissues ^CF and recomputes
        // charHeight in updateFont; the other modes take charHeight from computeLabelLength.
        if (!fontName.equals(fontName2) || fontSize != fontSize2)
        {
            fontName = fontName2;
            fontSize = fontSize2;
            if (CDadosCarregados.printerType == -4)
            {
                updateFont();
            } else
            {
                charHeight = computeLabelLength();
            }
        }
        if (this.textColor != color)
            this.textColor = color;
        return true;
    }

    /**
     * Returns one barcode command, or "" for an unknown barcodeType. x, y and height are
     * multiplied by scale2 and truncated to int, while moduleWidth is sent as given. flag and
     * boxWidth never change the result.
     */
    String buildBarcode(String data, int barcodeType, int x, int y, int boxWidth, int height, boolean flag, int moduleWidth,
            double ratio, int rotation, boolean checkDigit, int level)
    {
        String code = data;
        String orientation = "B";
        double ratio1 = 2D;
        String result;
        if (CDadosCarregados.printerType == -4)
        {
            if (rotation == 90)
                orientation = "R";
            else
            if (rotation == 180)
                orientation = "I";
            else
            if (rotation != 270)
                orientation = "N";
            String origin = "^FO" + CUtil.intToString((int)((double)x * scale2)) + "," + CUtil.intToString((int)((double)y * scale2));
            // The ratio is clamped to 2..3 and then truncated, so both 1.5 and 2.5 are sent as 2.
            if (!(ratio < 2D))
            {
                if (ratio > 3D)
                    ratio1 = 3D;
                else
                    ratio1 = ratio;
            }
            String command;
            if (barcodeType == 1)
                command = origin + "^BY" + CUtil.intToString(moduleWidth) + "," + CUtil.intToString((int)ratio1) + "," + CUtil.intToString((int)((double)height * scale2)) + "^BC" + orientation + "," + CUtil.intToString((int)((double)height * scale2)) + ",N,N," + (checkDigit ? "Y" : "N") + ",A";
            else
            if (barcodeType == 2)
            {
                code = copyText(barcodeType, data);
                command = origin + "^BY" + CUtil.intToString(moduleWidth) + "," + CUtil.intToString((int)ratio1) + "," + CUtil.intToString((int)((double)height * scale2)) + "^B3" + orientation + "," + (checkDigit ? "Y" : "N") + "," + CUtil.intToString((int)((double)height * scale2)) + ",N,N";
            } else
            if (barcodeType == 3)
            {
                code = copyText(barcodeType, data);
                command = origin + "^BY" + CUtil.intToString(moduleWidth) + "," + CUtil.intToString((int)ratio1) + "," + CUtil.intToString((int)((double)height * scale2)) + "^BA" + orientation + "," + CUtil.intToString((int)((double)height * scale2)) + ",N,N," + (checkDigit ? "Y" : "N");
            } else
            if (barcodeType == 4)
                command = origin + "^BY" + CUtil.intToString(moduleWidth) + "," + CUtil.intToString((int)ratio1) + "," + CUtil.intToString((int)((double)height * scale2)) + "^B2" + orientation + "," + CUtil.intToString((int)((double)height * scale2)) + ",N,N," + (checkDigit ? "Y" : "N");
            else
            if (barcodeType == 5)
                command = origin + "^BY" + CUtil.intToString(moduleWidth) + "," + CUtil.intToString((int)ratio1) + "," + CUtil.intToString((int)((double)height * scale2)) + "^BK" + orientation + "," + (checkDigit ? "Y" : "N") + "," + CUtil.intToString((int)((double)height * scale2)) + ",N,N";
            else
            if (barcodeType == 6)
            {
                // A negative level falls back to 4 and anything above 8 is capped at 8.
                int securityLevel = level < 0 ? 4 : level > 8 ? 8 : level;
                command = origin + "^BY" + CUtil.intToString(moduleWidth) + "," + CUtil.intToString((int)ratio1) + "," + CUtil.intToString((int)((double)height * scale2)) + "^B7" + orientation + ",," + CUtil.intToString(securityLevel) + ",,,";
            } else
            if (barcodeType == 7)
                command = origin + "^BY" + CUtil.intToString(moduleWidth) + "," + CUtil.intToString((int)ratio1) + "," + CUtil.intToString((int)((double)height * scale2)) + "^BX" + orientation + "," + CUtil.intToString(moduleWidth) + ",200,,,,";
            else
            if (barcodeType == 8)
            {
                // Levels 0 to 3 pick L, M, Q and H; any other level keeps M. The letter and "A,"
                // lead the field data, so level 2 with data X gives QA,X.
                String correction = "M";
                if (level == 0)
                    correction = "L";
                else
                if (level == 1)
                    correction = "M";
                else
                if (level == 2)
                    correction = "Q";
                else
                if (level == 3)
                    correction = "H";
                command = origin + "^BQ,2," + CUtil.intToString(moduleWidth);
                code = correction + "A," + data;
            } else
            if (barcodeType == 9)
            {
                code = copyText(barcodeType, data);
                command = origin + "^BY" + CUtil.intToString(moduleWidth) + "," + CUtil.intToString((int)ratio1) + "," + CUtil.intToString((int)((double)height * scale2)) + "^BE" + orientation + "," + CUtil.intToString((int)((double)height * scale2)) + ",N,N";
            } else
            {
                return "";
            }
            result = command + "^FD" + code + "^FS";
        } else
        {
            if (barcodeType == 1 || barcodeType == 2 || barcodeType == 3 || barcodeType == 4 || barcodeType == 5 || barcodeType == 9)
            {
                String typeName = "128";
                if (barcodeType == 2)
                {
                    if (checkDigit)
                        typeName = "F39C";
                    else
                        typeName = "F39";
                } else
                if (barcodeType == 3)
                    typeName = "93";
                else
                if (barcodeType == 4)
                    typeName = "I2OF5";
                else
                if (barcodeType == 5)
                {
                    if (checkDigit)
                        typeName = "CODABAR16";
                    else
                        typeName = "CODABAR";
                    // Codabar needs A–D start and stop characters. A missing start gets A and a
                    // missing stop gets B, so 123 becomes A123B. The stop test runs on code, after
                    // the start has been added.
                    if (!data.startsWith("A") && !data.startsWith("B") && !data.startsWith("C") && !data.startsWith("D"))
                        code = "A" + data;
                    if (!code.endsWith("A") && !code.endsWith("B") && !code.endsWith("C") && !code.endsWith("D"))
                        code += "B";
                } else
                if (barcodeType == 9)
                    typeName = "EAN13";
                String ratioText = "3";
                // Exact ratios 1.5 to 3.5 map to codes 0 to 4. Other values in 2..3 send ratio×10
                // truncated (2.2 gives 22), and anything else sends 3.
                if (ratio == 1.5D)
                    ratioText = "0";
                else
                if (ratio == 2D)
                    ratioText = "1";
                else
                if (ratio == 2.5D)
                    ratioText = "2";
                else
                if (ratio == 3D)
                    ratioText = "3";
                else
                if (ratio == 3.5D)
                    ratioText = "4";
                else
                if (ratio >= 2D && ratio <= 3D)
                    ratioText = CUtil.intToString((int)(ratio * 10D));
                result = "B " + typeName + " " + CUtil.intToString(moduleWidth) + " " + ratioText + " " + CUtil.intToString((int)((double)height * scale2)) + " " + CUtil.intToString((int)((double)x * scale2)) + " " + CUtil.intToString((int)((double)y * scale2)) + " " + code;
                char prefix = '\0';
                // Both 90 and 270 select the V-prefixed vertical form; 180 prints like 0.
                if (rotation == 90)
                    prefix = 'V';
                else
                if (rotation == 270)
                    prefix = 'V';
                if (prefix != 0)
                    result = prefix + result;
            } else
            if (barcodeType == 6)
            {
                int securityLevel = level < 0 ? 4 : level > 8 ? 8 : level;
                String pdfCommand = "B PDF-417 " + CUtil.intToString((int)((double)x * scale2)) + " " + CUtil.intToString((int)((double)y * scale2)) + " " + CUtil.intToString(moduleWidth) + " " + CUtil.intToString(moduleWidth) + " 3" + " " + CUtil.intToString(securityLevel) + " " + auxText + commandSuffix + data + auxText + commandSuffix + "ENDPDF";
                char prefix = '\0';
                if (rotation == 90)
                    prefix = 'V';
                else
                if (rotation == 270)
                    prefix = 'V';
                result = pdfCommand;
                if (prefix != 0)
                    result = prefix + pdfCommand;
            } else
            if (barcodeType == 8)
            {
                String correction = "M";
                if (level == 0)
                    correction = "L";
                else
                if (level == 1)
                    correction = "M";
                else
                if (level == 2)
                    correction = "Q";
                else
                if (level == 3)
                    correction = "H";
                String qrCommand = "B QR " + CUtil.intToString((int)((double)x * scale2)) + " " + CUtil.intToString((int)((double)y * scale2)) + " 2 " + CUtil.intToString(moduleWidth) + " " + auxText + commandSuffix + correction + "A," + data + auxText + commandSuffix + "ENDQR";
                char prefix = '\0';
                if (rotation == 90)
                    prefix = 'V';
                else
                if (rotation == 270)
                    prefix = 'V';
                result = qrCommand;
                if (prefix != 0)
                    result = prefix + qrCommand;
            } else
            {
                result = "";
            }
            // The line ending is added only to a non-empty command, so an unknown type returns
            // exactly "".
            if (!result.equals(""))
                result = result + auxText + commandSuffix;
        }
        return result;
    }

    /**
     * Returns a character-by-character copy of text; barcodeType does not alter it.
     */
    String copyText(int barcodeType, String text)
    {
        int length = text.length();
        String copy = "";
        for (int index = 0; index < length; index++)
        {
            text.charAt(index);
            copy = copy + text.charAt(index);
        }

        return copy;
    }

    /**
     * Snaps fontSize to a size the chosen font supports, sends ^CF, and updates charHeight.
     * Unknown font names use step 5 and height factor 1.8.
     */
    void updateFont()
    {
        double scaledSize = fontSize * scale2;
        double step = 13D;
        double heightFactor = 1.8D;
        if (fontName.equalsIgnoreCase("A"))
            step = 5D;
        else
        if (fontName.equalsIgnoreCase("B"))
        {
            step = 17D;
            heightFactor = 0.647D;
        } else
        if (fontName.equalsIgnoreCase("C") || fontName.equalsIgnoreCase("D"))
        {
            step = 10D;
        } else
        if (fontName.equalsIgnoreCase("E"))
        {
            step = 15D;
            heightFactor = 1.86667D;
        } else
        if (fontName.equalsIgnoreCase("F"))
        {
            heightFactor = 2D;
        } else
        if (fontName.equalsIgnoreCase("G"))
        {
            step = 40D;
            heightFactor = 1.5D;
        } else
        if (fontName.equalsIgnoreCase("H"))
        {
            heightFactor = 1.615D;
        } else
        {
            step = 5D;
        }
        // The scaled size is rounded down to a multiple of the font's step. For example, font B
        // with fontSize 10 and scale2 8 gives 80, which becomes 68, so fontSize becomes 8.5.
        double size = Math.floor(scaledSize / step) * step;
        // A size below one step would be 0, so it is raised to the smallest step.
        if (size == 0.0D)
            size = step;
        // charHeight is in page units with 10% added for line spacing; font B at 68 gives
        // 0.647×8.5×1.1 ≈ 6.05. fontSize is rewritten to the size actually sent, so later width
        // estimates match it.
        charHeight = heightFactor * size / scale2 * 1.1D;
        fontSize = size / scale2;
        writeString("^CF" + fontName + ",," + CUtil.DoubleToString(size, 12, 0));
    }

    /**
     * Cuts s to the number of characters estimated to fit in maxWidth page units. The character
     * width is the scaled size plus a per-font gap, or a fixed cell when fontSize is 0. Unknown
     * fonts count 1.0 per character.
     */
    String truncateToWidth(String s, double maxWidth)
    {
        double charWidth = 1.0D;
        if (fontName.equalsIgnoreCase("A"))
        {
            if (fontSize == 0.0D)
                charWidth = 6D / (float)scale2;
            else
                charWidth = (fontSize * scale2 + 1.0D) / (float)scale2;
        } else
        if (fontName.equalsIgnoreCase("B"))
        {
            if (fontSize == 0.0D)
                charWidth = 9D / (float)scale2;
            else
                charWidth = (fontSize * scale2 + 2D) / (float)scale2;
        } else
        if (fontName.equalsIgnoreCase("C"))
        {
            if (fontSize != 0.0D)
            {
                charWidth = (fontSize * scale2 + 2D) / (float)scale2;
            } else
            {
                charWidth = 12D / (float)scale2;
            }
        } else
        if (!fontName.equalsIgnoreCase("D"))
        {
            if (fontName.equalsIgnoreCase("E"))
            {
                if (fontSize == 0.0D)
                    charWidth = 20D / (float)scale2;
                else
                    charWidth = (fontSize * scale2 + 5D) / (float)scale2;
            } else
            if (fontName.equalsIgnoreCase("F"))
            {
                if (fontSize == 0.0D)
                    charWidth = 16D / (float)scale2;
                else
                    charWidth = (fontSize * scale2 + 3D) / (float)scale2;
            } else
            if (fontName.equalsIgnoreCase("G"))
            {
                if (fontSize == 0.0D)
                    charWidth = 48D / (float)scale2;
                else
                    charWidth = (fontSize * scale2 + 8D) / (float)scale2;
            } else
            if (fontName.equalsIgnoreCase("H"))
            {
                if (fontSize != 0.0D)
                    charWidth = (fontSize * scale2 + 6D) / (float)scale2;
                else
                    charWidth = 19D / (float)scale2;
            }
        } else
        if (fontSize != 0.0D)
        {
            charWidth = (fontSize * scale2 + 2D) / (float)scale2;
        } else
        {
            charWidth = 12D / (float)scale2;
        }
        // One character is held back as a margin. Font A with fontSize 10 and scale2 8 measures
        // 10.125 per character, so maxWidth 100 allows 9 − 1 = 8.
        int maxChars = (int)Math.floor(maxWidth / charWidth) - 1;
        if (s.length() > maxChars)
            s = CUtil.leftSubstring(s, maxChars);
        return s;
    }

    /**
     * yText ≥ 0 is an absolute y, -1 reuses the current line, and any other negative value moves
     * down by the previous line's height. The method always returns true.
     */
    boolean printText(String text, String alignment, String xText, String yText, String widthText)
    {
        boolean flag = false;
        // Mode -4 truncates by width in page units. The other modes fit the text to widthText
        // parsed as an int.
        if (CDadosCarregados.printerType == -4)
            text = truncateToWidth(text, CUtil.StringToDouble(widthText));
        else
        if (alignment.equalsIgnoreCase("R"))
            text = fitTextLeft(text, (double)CUtil.StringToInt(widthText));
        else
        if (alignment.equalsIgnoreCase("C"))
            text = fitTextCenter(text, (double)CUtil.StringToInt(widthText));
        else
            text = fitTextRight(text, (double)CUtil.StringToInt(widthText));
        int y = CUtil.StringToInt(yText);
        // The break test uses this line's charHeight plus one unit. yText is parsed as a double
        // here but as an int for placement.
        beginPage(CUtil.StringToDouble(yText), charHeight + 1.0D);
        // CENTER and RIGHT take the right edge (x + width + marginLeft, scaled) as their anchor.
        if (CDadosCarregados.printerType == -3)
            if (alignment.equalsIgnoreCase("C"))
                writeString("CENTER " + CUtil.DoubleToString((CUtil.StringToDouble(xText) + CUtil.StringToDouble(widthText) + marginLeft) * scale2, 12, 0) + auxText + commandSuffix);
            else
            if (alignment.equalsIgnoreCase("R"))
                writeString("RIGHT " + CUtil.DoubleToString((CUtil.StringToDouble(xText) + CUtil.StringToDouble(widthText) + marginLeft) * scale2, 12, 0) + auxText + commandSuffix);
        if (y >= 0)
        {
            if (CDadosCarregados.printerType == -4)
            {
                String xScaled = scaleToText(xText);
                writeString("^FO" + xScaled + "," + CUtil.DoubleToString(((double)y + offsetY) * scale2, 12, 0) + "^FB" + scaleToText(widthText) + ",1,0," + alignment + "^FD" + text + "^FS");
            } else
            {
                String font = fontName;
                String size = CUtil.DoubleToString(fontSize, 12, 0);
                String xScaled = scaleToText(xText);
                String yScaled = scaleToText(CUtil.DoubleToString((double)y + offsetY, 12, 3));
                writeString("TEXT " + font + " " + size + " " + xScaled + " " + yScaled + " " + text + auxText + commandSuffix);
            }
            // cursorY holds the absolute line, so the -1 and -2 codes on the next call are
            // relative to it.
            cursorY = (double)y + offsetY;
        } else
        if (y == -1)
        {
            if (CDadosCarregados.printerType == -4)
            {
                writeString("^FO" + scaleToText(xText) + "," + CUtil.DoubleToString(cursorY * scale2, 12, 0) + "^FB" + scaleToText(widthText) + ",1,0," + alignment + "^FD" + text + "^FS");
            } else
            {
                writeString("TEXT " + fontName + " " + CUtil.DoubleToString(fontSize, 12, 0) + " " + scaleToText(xText) + " " + scaleToText(CUtil.DoubleToString(cursorY, 12, 3)) + " " + text + auxText + commandSuffix);
            }
        } else
        {
            cursorY += lastHeight;
            if (CDadosCarregados.printerType == -4)
            {
                writeString("^FO" + scaleToText(xText) + "," + CUtil.DoubleToString(cursorY * scale2, 12, 0) + "^FB" + scaleToText(widthText) + ",1,0," + alignment + "^FD" + text + "^FS");
            } else
            {
                writeString("TEXT " + fontName + " " + CUtil.DoubleToString(fontSize, 12, 0) + " " + scaleToText(xText) + " " + scaleToText(CUtil.DoubleToString(cursorY, 12, 3)) + " " + text + auxText + commandSuffix);
            }
        }
        // Resets the justification set above, so later lines print left-aligned.
        if (CDadosCarregados.printerType == -3 && (alignment.equalsIgnoreCase("C") || alignment.equalsIgnoreCase("R")))
            writeString("LEFT" + auxText + commandSuffix);
        // The next -2 line advances by this font's height.
        lastHeight = charHeight;
        flag = true;
        return flag;
    }

    // Removes from the holder and returns the next line of text that fits in maxWidth
    String takeWrappedLine(StringHolder line, int maxWidth)
    {
        if (line.value.equals(""))
            return "";
        // A '\r' ends the line only when the text before it fits. Otherwise the '\r' stays inside
        // a word and the normal word wrap applies.
        int crIndex = line.value.indexOf('\r');
        if (crIndex >= 0)
        {
            double lineWidth = CDadosCarregados.printerType == -3 ? measureTextHeight(CUtil.leftSubstring(line.value, crIndex)) : CUtil.leftSubstring(line.value, crIndex).length();
            if (lineWidth <= (double)maxWidth)
            {
                String part = CUtil.leftSubstring(line.value, crIndex);
                line.value = CUtil.substringFrom(line.value, crIndex + 1);
                return part;
            }
        }
        int spaceIndex = line.value.indexOf(' ');
        // Text with no space is fitted as one piece and whatever does not fit is dropped.
        if (spaceIndex < 0)
        {
            String part = fitTextRight(line.value, (double)maxWidth);
            line.value = "";
            return part;
        }
        String result = CUtil.leftSubstring(line.value, spaceIndex);
        line.value = CUtil.substringFrom(line.value, spaceIndex + 1);
        double firstWidth = CDadosCarregados.printerType == -3 ? measureTextHeight(result) : result.length();
        double limit = maxWidth;
        // A first word wider than the limit has already been removed from the holder, so its
        // cut-off tail is lost.
        if (firstWidth > limit)
            return fitTextRight(result, limit);
        do
        {
            int nextSpace = line.value.indexOf(' ');
            double candidateWidth;
            if (CDadosCarregados.printerType == -3)
            {
                if (nextSpace < 0)
                {
                    candidateWidth = measureTextHeight(result + " " + line.value);
                } else
                {
                    candidateWidth = measureTextHeight(result + " " + CUtil.leftSubstring(line.value, nextSpace));
                }
            } else
            if (nextSpace < 0)
                candidateWidth = (result + " " + line.value).length();
            else
                candidateWidth = (result + " " + CUtil.leftSubstring(line.value, nextSpace)).length();
            if (candidateWidth > limit)
                return result;
            // With no space left, the last word fits and the whole remainder is returned, leaving
            // the holder empty.
            if (nextSpace < 0)
                break;
            result = result + " " + CUtil.leftSubstring(line.value, nextSpace);
            line.value = CUtil.substringFrom(line.value, nextSpace + 1);
        } while (true);
        result = result + " " + line.value;
        line.value = "";
        return result;
    }

	/**
	Processes a single command. Printer type -4 receives ZPL commands,
	the other printer types receive line-printer commands.
	@param firstTag Command name.
	@param tags Command parameters. Each may be modified by the processing.
	@param tagCount Number of parameters.
	@return Whether successful.
	*/
	boolean processCommand(StringHolder firstTag, String[] tags, IntHolder tagCount)
	{
		StringHolder determined = new StringHolder("");
		// First of all, parse the command and get the determined value.
		if (!parseTag(firstTag, tags, tagCount, determined))
		{
			return false;
		}
		// /IF and EL skip the autoFeed and suppression checks and always reach runConditional at
		// the end. They are still handled while other commands are ignored.
		if (!firstTag.value.equalsIgnoreCase("/IF") && !firstTag.value.equalsIgnoreCase("EL"))
		{
			// With autoFeed off, every other command is accepted and does nothing.
			if (!autoFeed)
			{
				return true;
			}
			// Drawing and text commands run only when not suppressed and hasAnyValueA() is false.
			// Otherwise control drops to the block markers below, which are handled in either
			// state.
			if (!suppressed && !hasAnyValueA())
			{
				if (firstTag.value.equalsIgnoreCase("IF") || firstTag.value.equalsIgnoreCase("IA") || firstTag.value.equalsIgnoreCase("IO"))
				{
					return runConditional(firstTag, tags, tagCount);
				}
				if (firstTag.value.equalsIgnoreCase("SQ") || firstTag.value.equalsIgnoreCase("DM") || firstTag.value.equalsIgnoreCase("HM")
						|| firstTag.value.equalsIgnoreCase("DS") || firstTag.value.equalsIgnoreCase("TS") || firstTag.value.equalsIgnoreCase("NL")
						|| firstTag.value.equalsIgnoreCase("MM") || firstTag.value.equalsIgnoreCase("SP") || firstTag.value.equalsIgnoreCase("CR")
						|| firstTag.value.equalsIgnoreCase("PI"))
				{
					return runCommand(firstTag, tags, tagCount, determined);
				}
				if (firstTag.value.equalsIgnoreCase("MD"))
				{		// Modifier
					if (tagCount.value != 1)
					{
						appendLog(90, CDadosCarregados.buildPrinterMessage(5, "MD", -1, ""));
						return false;
					}
					if (CDadosCarregados.printerType == -4)
					{
						// Printer types other than -4 accept MD and produce nothing. The value is
						// offset by 30 after a reset, so tag "5" writes "^MD-60^MD35".
						writeString("^MD-60^MD" + CUtil.intToString(CUtil.StringToInt(tags[0]) + 30));
					}
					return true;
				}
				if (firstTag.value.equalsIgnoreCase("EP"))
				{		// End page
					if (tagCount.value != 0)
					{
						appendLog(667, CDadosCarregados.buildPrinterMessage(5, "EP", -1, ""));
						return false;
					}
					// Without a footer, the count pass runs first while layoutPass is negative. If
					// it fails, the page end is aborted.
					if (!cutPaper && layoutPass < 0 && !runCountPass())
					{
						return false;
					}
					String paperCommand;
					if (CDadosCarregados.printerType == -4)
					{
						writeString("^XZ");
						offsetY = 0.0;
						// A pageHeight of 0 means the page length follows the content. With
						// marginTop 2, cursorY 50, charHeight 3 and scale2 8, the label length is
						// (2 + 50 + 3) * 8 + 1 = 441 dots.
						paperCommand = pageHeight == 0.0
								? "^XA^MNN^MUD^PON^LL" + CUtil.DoubleToString((marginTop + cursorY + charHeight) * scale2 + 1.0, 12, 0)
								+ "^LH" + CUtil.DoubleToString(marginLeft * scale2, 12, 0) + ","
								+ CUtil.DoubleToString(marginTop * scale2, 12, 0)
								: "^XA^MNN^MUD^PON^LL" + CUtil.DoubleToString(pageHeight * scale2, 12, 0) + "^LH"
								+ CUtil.DoubleToString(marginLeft * scale2, 12, 0) + ","
								+ CUtil.DoubleToString(marginTop * scale2, 12, 0);
					}
					else
					{
						writeString("PRINT" + auxText + commandSuffix);
						// ZPL pages restart at offset 0 because ^LH already applies the top
						// margin. Line-printer pages carry the top margin in offsetY.
						offsetY = marginTop;
						paperCommand = pageHeight == 0.0
								? "! " + CUtil.DoubleToString(marginLeft * scale2, 12, 3) + " 200 200 "
								+ CUtil.DoubleToString((cursorY + charHeight + 1.0) * scale2, 12, 3) + " 1" + auxText + commandSuffix
								: "! " + CUtil.DoubleToString(marginLeft * scale2, 12, 3) + " 200 200 "
								+ CUtil.DoubleToString(pageHeight * scale2, 12, 3) + " 1" + auxText + commandSuffix;
					}
					// The paper command is not written directly. It is stored as the value of the
					// "[PAPEL]" placeholder, and the token is written in its place.
					replaceInBuffer("[PAPEL]", paperCommand);
					writeString("[PAPEL]");
					// The cursor and page number change before processAllSegments, so the segments
					// run for the new page start at the top and see the new number.
					cursorY = 0.0;
					pageNumber++;
					// Run the specified command for the page
					if (!processAllSegments())
					{
						return false;
					}
					return true;
				}
				if (firstTag.value.equalsIgnoreCase("UN"))
				{		// Underline
					if (tagCount.value != 1)
					{
						appendLog(131, CDadosCarregados.buildPrinterMessage(5, "UN", -1, ""));
						return false;
					}
					// The stored flag comes from the numeric value, while the command text
					// compares exactly against "Y" and "1", case-sensitive. Only printer type -3
					// receives an underline command.
					underline = (CUtil.StringToInt(tags[0]) != 0);
					if (CDadosCarregados.printerType == -3)
					{
						if (tags[0].equals("Y") || tags[0].equals("1"))
						{
							writeString("UNDERLINE ON" + auxText + commandSuffix);
						}
						else
						{
							writeString("UNDERLINE OFF" + auxText + commandSuffix);
						}
					}
					return true;
				}
				if (firstTag.value.equalsIgnoreCase("FN"))
				{		// Font name
					if (tagCount.value != 1)
					{
						appendLog(132, CDadosCarregados.buildPrinterMessage(5, "FN", -1, ""));
						return false;
					}
					fontName = tags[0];
					// ZPL printers refresh the font through updateFont. The others only recompute
					// charHeight, which drives line advances, memo limits and content-sized page
					// lengths.
					if (CDadosCarregados.printerType == -4)
					{
						updateFont();
					}
					else
					{
						charHeight = computeLabelLength();
					}
					return true;
				}
				if (firstTag.value.equalsIgnoreCase("FS"))
				{		// Font size
					if (tagCount.value != 1)
					{
						appendLog(133, CDadosCarregados.buildPrinterMessage(5, "FS", -1, ""));
						return false;
					}
					fontSize = CUtil.StringToDouble(tags[0]);
					if (CDadosCarregados.printerType == -4)
					{
						updateFont();
					}
					else
					{
						charHeight = computeLabelLength();
					}
					return true;
				}
				if (firstTag.value.equalsIgnoreCase("IM"))
				{		// Image
					if (tagCount.value != 5)
					{
						appendLog(134, CDadosCarregados.buildPrinterMessage(5, "IM", -1, ""));
						return false;
					}
					String fileName = CUtil.toForwardSlashes(determined.value);
					// The prefix comparison ignores case. The name after the eight-character
					// prefix is what the printer is asked for.
					if (!CUtil.leftSubstring(fileName, 8).equalsIgnoreCase("[LOADED]"))
					{		// This is the name of an external file
						// Add the base folder onto the front of the file name
						if (!fileName.startsWith("/"))
						{
							// Relative names resolve against baseDir.
							fileName = baseDir + "/" + fileName;
						}
						String mode = tags[4];
						// Modes 2 and 3 skip silently when the name is empty or the file is
						// absent. Modes 0 and 1 log error 810 and fail instead.
						if (mode.equals("2") || mode.equals("3"))
						{
							if (determined.value.length() == 0)
							{
								return true;
							}
							if (!CUtil.fileExists(fileName))
							{
								return true;
							}
						}
						Bitmap bitmap;
						try
						{
							if (!CUtil.fileExists(fileName))
							{
								throw new Exception("Image file not found!");
							}
							bitmap = BitmapFactory.decodeStream(new FileInputStream(fileName));
							if (bitmap == null)
							{
								throw new Exception("Error loading image file!");
							}
						}
						catch (Exception ex)
						{
							appendLog(810, "Error opening image file for printing!\r\n" + ex.getMessage());
							return false;
						}
						double y = CUtil.StringToDouble(tags[1]);
						int width = CUtil.StringToInt(tags[2]);
						int height = CUtil.StringToInt(tags[3]);
						// Modes 1 and 3 fit the image into width by height. With both zero there
						// is nothing to fit to, so the image is placed unscaled.
						if ((mode.equals("1") || mode.equals("3")) && width == 0 && height == 0)
						{		// Disable scaling
							mode = "0";
						}
						if (mode.equals("1") || mode.equals("3"))
						{		// Scale the image to fit the size
							DoubleHolder scaledWidth = new DoubleHolder(width);
							DoubleHolder scaledHeight = new DoubleHolder(height);
							computeScaleFactors(bitmap.getWidth() / scale2, bitmap.getHeight() / scale2, scaledWidth.value, scaledHeight.value, scaledWidth, scaledHeight);
							width = (int) scaledWidth.value;
							height = (int) scaledHeight.value;
						}
						// A zero dimension takes the size of the image
						if (width == 0)
						{
							width = (int) (bitmap.getWidth() / scale2);
						}
						if (height == 0)
						{
							height = (int) (bitmap.getHeight() / scale2);
						}
						// The image is scaled only when the target differs from its own size in
						// layout units. The target in pixels is the unit size times scale2, so 50
						// units at scale2 8 become 400 pixels.
						if (width != bitmap.getWidth() / scale2 || height != bitmap.getHeight() / scale2)
						{
							bitmap = Bitmap.createScaledBitmap(bitmap, (int) (width * scale2), (int) (height * scale2), true);
						}
						double imageHeight = height;
						if (!beginPage(y, imageHeight))
						{
							return false;
						}
						// A y of 0 or more is absolute, measured from offsetY. A y of -1 draws on
						// the current line at cursorY. Any other negative y first moves cursorY
						// down by lastHeight. IB, CX, LN and CF follow the same convention.
						double top;
						if (y >= 0.0)
						{
							top = y + offsetY;
						}
						else if (y == -1.0)
						{
							top = cursorY;
						}
						else
						{
							cursorY = cursorY + lastHeight;
							top = cursorY;
						}
						lastHeight = imageHeight;
						int pixelWidth = bitmap.getWidth();
						int pixelHeight = bitmap.getHeight();
						// Each row is padded to whole bytes, so 203 pixels give 26 bytes per row.
						// The header totals must match what the packing loop emits.
						double bytesPerRow = Math.ceil(pixelWidth / 8.0);
						if (CDadosCarregados.printerType == -4)
						{
							String leftText = scaleToText(tags[0]);
							String topText = scaleToText(CUtil.DoubleToString(top, 12, 3));
							// ZPL ^GF takes the compression type (B for binary), the binary byte
							// count, the graphic field count and the bytes per row. For binary
							// data both counts are rows times bytes per row, so 100 rows of 26
							// bytes give 2600.
							double totalBytes = pixelHeight * bytesPerRow;
							writeString("^FO" + leftText + "," + topText + "^GFB," + CUtil.DoubleToString(totalBytes, 12, 0) + ","
									+ CUtil.DoubleToString(totalBytes, 12, 0) + "," + CUtil.DoubleToString(bytesPerRow, 12, 0) + ",");
						}
						else
						{
							writeString("CG " + CUtil.DoubleToString(bytesPerRow, 12, 0) + " " + CUtil.intToString(pixelHeight) + " " + scaleToText(tags[0]) + " "
									+ scaleToText(CUtil.DoubleToString(top, 12, 3)) + " ");
						}
						// Pack the bitmap into one bit per pixel, eight pixels per byte
						int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
						bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
						// The leftmost pixel of each group of eight goes in the most significant
						// bit.
						int[] masks = {128, 64, 32, 16, 8, 4, 2, 1};
						int pixPos = 0;
						for (int row = 0; row < pixelHeight; row++)
						{
							int bit = 0;
							int packed = 0;
							for (int column = 0; column < pixelWidth; column++)
							{
								if (CUtil.IsDarkPixel(pixels[pixPos]))
								{
									packed |= masks[bit];
								}
								pixPos++;
								if (++bit >= 8)
								{
									appendChar((char) packed);
									bit = 0;
									packed = 0;
								}
							}
							// A partial last byte in a row is still sent, zero-filled on the
							// right, so every row is exactly bytesPerRow bytes as the header
							// states. pixPos is not reset per row because the pixel array is read
							// with a stride of exactly the bitmap width.
							if (bit != 0)
							{
								appendChar((char) packed);
							}
						}
						// With a negative y the cursor also moves below the image. For y below -1
						// this adds to the lastHeight advance made before drawing.
						if (CUtil.StringToDouble(tags[1]) < 0.0)
						{
							cursorY = cursorY + pixelHeight / scale2;
						}
					}
					else
					{		// Image already loaded in the printer
						double y = CUtil.StringToDouble(tags[1]);
						CUtil.StringToInt(tags[2]);
						double height = CUtil.StringToInt(tags[3]);
						if (!beginPage(y, height))
						{
							return false;
						}
						double top;
						if (y >= 0.0)
						{
							top = y + offsetY;
						}
						else if (y == -1.0)
						{
							top = cursorY;
						}
						else
						{
							cursorY = cursorY + lastHeight;
							top = cursorY;
						}
						lastHeight = height;
						if (CDadosCarregados.printerType == -4)
						{
							writeString("^FO" + scaleToText(tags[0]) + "," + scaleToText(CUtil.DoubleToString(top, 12, 3)) + "^XG" + CUtil.substringFrom(fileName, 8)
									+ ",1,1");
						}
						else
						{
							writeString("PCX " + scaleToText(tags[0]) + " " + scaleToText(CUtil.DoubleToString(top, 12, 3)) + " !<" + CUtil.substringFrom(fileName, 8));
						}
					}
					// Line-printer graphic and image commands end with auxText and commandSuffix.
					// The ZPL forms are written without them.
					if (CDadosCarregados.printerType != -4)
					{
						writeString(auxText + commandSuffix);
					}
					return true;
				}
				if (firstTag.value.equalsIgnoreCase("IB"))
				{		// Barcode image
					if (tagCount.value != 14)
					{
						appendLog(686, CDadosCarregados.buildPrinterMessage(5, "IB", -1, ""));
						return false;
					}
					// Empty barcode data prints nothing and returns before any page check or
					// cursor movement.
					String data = applyCharMap(formatValueRef(tags[0], tags[1], "N", "-1"));
					if (data.equals(""))
					{
						return true;
					}
					int barcodeType = CUtil.StringToInt(tags[2]);
					int left = CUtil.StringToInt(tags[3]);
					double y = CUtil.StringToDouble(tags[4]);
					double width = CUtil.StringToDouble(tags[5]);
					double height = CUtil.StringToDouble(tags[6]);
					boolean styleFlag;
					// These flags are true only for exactly "1" or "Y".
					if (!tags[7].equals("1") && !tags[7].equals("Y"))
					{
						styleFlag = false;
					}
					else
					{
						styleFlag = true;
					}
					int styleValue = CUtil.StringToInt(tags[8]);
					double sizeFactor = CUtil.StringToDouble(tags[9]);
					int rotation = CUtil.StringToInt(tags[10]);
					boolean extraFlag;
					if (!tags[11].equals("1") && !tags[11].equals("Y"))
					{
						extraFlag = false;
					}
					else
					{
						extraFlag = true;
					}
					int extraValue = CUtil.StringToInt(tags[12]);
					int useNativeBarcode = !tags[13].equals("1") && !tags[13].equals("Y") ? 0 : 1;
					if (!beginPage(y, height))
					{
						return false;
					}
					double top;
					if (y >= 0.0)
					{
						top = y + offsetY;
					}
					else if (y == -1.0)
					{
						top = cursorY;
					}
					else
					{
						cursorY = cursorY + lastHeight;
						top = cursorY;
					}
					lastHeight = height;
					// The native command is tried first. An empty result falls back to drawing the
					// barcode into a bitmap.
					if (useNativeBarcode != 0)
					{		// Use the printer's own barcode command when one is available
						String nativeCommand = buildBarcode(data, barcodeType, left, (int) top, (int) width, (int) height, styleFlag, styleValue, sizeFactor, rotation, extraFlag, extraValue);
						if (!nativeCommand.equals(""))
						{
							writeString(nativeCommand);
							return true;
						}
					}
					// Ensure the folder for temporary bitmap files is present
					new File(CUtil.toPathWithSeparator(dataFolder, false) + "KPrinter_Temp").mkdirs();
					String tempFile = CUtil.toForwardSlashes(CUtil.toPathWithSeparator(dataFolder, false) + "KPrinter_Temp\\KPrinter_TempFile_" + CUtil.intToString(tempFileIndex)
							+ ".bmp");
					tempFileIndex++;
					// The bitmap is rotated only by 90, 180 or 270. Any other rotation draws it
					// unrotated.
					int imageRotation = rotation != 90 && rotation != 180 && rotation != 270 ? 0 : rotation;
					// Draw the barcode into the temporary file
					String barcodeError = renderBarcode(tempFile, data, barcodeType, (int) (width * scale2), (int) (scale2 * height), styleFlag, styleValue, sizeFactor, imageRotation, extraValue, extraFlag, 1);
					if (!barcodeError.equals(""))
					{
						appendLog(687, CDadosCarregados.getPrinterMessage(23) + "\r\n" + barcodeError);
						return false;
					}
					Bitmap bitmap;
					try
					{
						bitmap = BitmapFactory.decodeStream(new FileInputStream(tempFile));
					}
					catch (Exception ex)
					{
						appendLog(605, "Error opening image file for printing!\r\n" + ex.getMessage());
						return false;
					}
					double imageY = CUtil.StringToDouble(tags[4]);
					int imageWidth = (int) (bitmap.getWidth() / scale2);
					int imageHeight = (int) (bitmap.getHeight() / scale2);
					// Resizing to whole layout units trims stray pixels: a 403-pixel-wide render
					// at scale2 8 gives imageWidth 50 and is scaled to 400 pixels. When either
					// side is under one unit, the bitmap is kept as rendered.
					if (imageWidth != 0 && imageHeight != 0)
					{
						bitmap = Bitmap.createScaledBitmap(bitmap, (int) (imageWidth * scale2), (int) (imageHeight * scale2), true);
					}
					else
					{
						bitmap.getWidth();
						imageHeight = (int) (bitmap.getHeight() / scale2);
					}
					double barcodeHeight = imageHeight;
					// The page check is repeated with the height of the rendered image, which can
					// differ from the requested one.
					if (!beginPage(imageY, barcodeHeight))
					{
						return false;
					}
					double imageTop;
					if (imageY >= 0.0)
					{
						imageTop = imageY + offsetY;
					}
					else if (imageY == -1.0)
					{
						imageTop = cursorY;
					}
					else
					{
						cursorY = cursorY + lastHeight;
						imageTop = cursorY;
					}
					lastHeight = barcodeHeight;
					int pixelWidth = bitmap.getWidth();
					int pixelHeight = bitmap.getHeight();
					double bytesPerRow = Math.ceil(pixelWidth / 8.0);
					if (CDadosCarregados.printerType == -4)
					{
						String leftText = scaleToText(tags[3]);
						String topText = scaleToText(CUtil.DoubleToString(imageTop, 12, 3));
						double totalBytes = pixelHeight * bytesPerRow;
						writeString("^FO" + leftText + "," + topText + "^GFB," + CUtil.DoubleToString(totalBytes, 12, 0) + ","
								+ CUtil.DoubleToString(totalBytes, 12, 0) + "," + CUtil.DoubleToString(bytesPerRow, 12, 0) + ",");
					}
					else
					{
						writeString("CG " + CUtil.DoubleToString(bytesPerRow, 12, 0) + " " + CUtil.intToString(pixelHeight) + " " + scaleToText(tags[3]) + " "
								+ scaleToText(CUtil.DoubleToString(imageTop, 12, 3)) + " ");
					}
					// Pack the bitmap into one bit per pixel, eight pixels per byte
					int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
					bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
					int[] masks = {128, 64, 32, 16, 8, 4, 2, 1};
					int pixPos = 0;
					for (int row = 0; row < pixelHeight; row++)
					{
						int bit = 0;
						int packed = 0;
						for (int column = 0; column < pixelWidth; column++)
						{
							if (CUtil.IsDarkPixel(pixels[pixPos]))
							{
								packed |= masks[bit];
							}
							pixPos++;
							if (++bit >= 8)
							{
								appendChar((char) packed);
								bit = 0;
								packed = 0;
							}
						}
						if (bit != 0)
						{
							appendChar((char) packed);
						}
					}
					if (CUtil.StringToDouble(tags[4]) < 0.0)
					{
						cursorY = cursorY + pixelHeight / scale2;
					}
					if (CDadosCarregados.printerType != -4)
					{
						writeString(auxText + commandSuffix);
					}
					return true;
				}
				if (firstTag.value.equalsIgnoreCase("CX"))
				{		// Outline box
					if (tagCount.value != 5)
					{
						appendLog(145, CDadosCarregados.buildPrinterMessage(5, "CX", -1, ""));
						return false;
					}
					double x1 = CUtil.StringToDouble(tags[0]);
					double y1 = CUtil.StringToDouble(tags[1]);
					double x2 = CUtil.StringToDouble(tags[2]);
					double y2 = CUtil.StringToDouble(tags[3]);
					// For an absolute y1, y2 is the bottom edge. For a negative y1, y2 is the box
					// height below top.
					if (y1 >= 0.0)
					{
						if (!beginPage(y1, y2 - y1))
						{
							return false;
						}
					}
					else if (!beginPage(y1, y2))
					{
						return false;
					}
					double top;
					double bottom;
					if (y1 >= 0.0)
					{
						top = y1 + offsetY;
						bottom = y2 + offsetY;
						cursorY = top;
					}
					else
					{
						if (y1 == -1.0)
						{
							top = cursorY;
						}
						else
						{
							cursorY = cursorY + lastHeight;
							top = cursorY;
						}
						bottom = y2 + top;
					}
					double boxHeight = lastHeight = bottom - top;
					String thickness;
					// A zero thickness draws one dot. ZPL takes the thickness as given, while line
					// printers scale it by scale2.
					if (CUtil.StringToDouble(tags[4]) == 0.0)
					{
						thickness = "1";
					}
					else if (CDadosCarregados.printerType == -4)
					{
						thickness = tags[4];
					}
					else
					{
						thickness = CUtil.DoubleToString(scale2 * CUtil.StringToDouble(tags[4]), 12, 0);
					}
					if (CDadosCarregados.printerType == -4)
					{
						// ^GB takes width, height and border thickness from the ^FO origin at the
						// top-left corner. For example, x1 10 and x2 60 give a width of 50 units
						// before scaleToText.
						writeString("^FO" + scaleToText(tags[0]) + "," + scaleToText(CUtil.DoubleToString(top, 12, 0)) + "^GB"
								+ scaleToText(CUtil.DoubleToString(x2 - x1, 12, 2)) + "," + scaleToText(CUtil.DoubleToString(boxHeight, 12, 2))
								+ "," + thickness + "^FS");
					}
					else
					{
						writeString("BOX " + scaleToText(tags[0]) + " " + scaleToText(CUtil.DoubleToString(top, 12, 3)) + " " + scaleToText(tags[2]) + " "
								+ scaleToText(CUtil.DoubleToString(bottom, 12, 3)) + " " + thickness + auxText + commandSuffix);
					}
					return true;
				}
				if (firstTag.value.equalsIgnoreCase("LN"))
				{		// Line
					if (tagCount.value != 5)
					{
						appendLog(146, CDadosCarregados.buildPrinterMessage(5, "LN", -1, ""));
						return false;
					}
					double x1 = CUtil.StringToDouble(tags[0]);
					double y1 = CUtil.StringToDouble(tags[1]);
					double x2 = CUtil.StringToDouble(tags[2]);
					double y2 = CUtil.StringToDouble(tags[3]);
					double top;
					double bottom;
					if (y1 >= 0.0)
					{
						// The page check gets the higher end first, so the height passed is never
						// negative.
						if (y1 < y2)
						{
							if (!beginPage(y1, y2 - y1))
							{
								return false;
							}
						}
						else if (!beginPage(y2, y1 - y2))
						{
							return false;
						}
						top = y1 + offsetY;
						bottom = y2 + offsetY;
						// An absolute line leaves the cursor at its upper end.
						cursorY = Math.min(top, bottom);
					}
					else
					{
						if (y1 == -1.0)
						{
							if (!beginPage(y1, y2))
							{
								return false;
							}
							top = cursorY;
						}
						else
						{
							if (!beginPage(y1, y2))
							{
								return false;
							}
							cursorY = cursorY + lastHeight;
							top = cursorY;
						}
						// For a negative y1, y2 is a vertical offset from the current line and may
						// be negative for a rising line.
						bottom = y2 + top;
					}
					lastHeight = Math.abs(bottom - top);
					int direction = x2 < x1 ? -1 : x2 == x1 ? 0 : 1;
					// A leading "-" on the thickness keeps the line inside the specified area
					boolean alignInside = CUtil.leftSubstring(tags[4], 1).equals("-");
					double thickness;
					// A zero thickness is one dot and is not scaled. Other values are in layout
					// units with the sign removed.
					if (CUtil.StringToDouble(tags[4]) == 0.0)
					{
						thickness = 1.0;
					}
					else
					{
						thickness = Math.abs(CUtil.StringToDouble(tags[4])) * scale2;
					}
					double startX = CUtil.StringToDouble(tags[0]) * scale2;
					double startY = scale2 * top;
					double endX = CUtil.StringToDouble(tags[2]) * scale2;
					double endY = bottom * scale2;
					if (alignInside)
					{
						if (startX == endX)
						{
							// With a leading "-" a vertical line is shifted so its stroke ends on
							// the next whole unit after x instead of starting at x. For x 10,
							// thickness -0.5 and scale2 8 the stroke is 4 dots, ceil(4 / 8) is 1,
							// and startX becomes (10 + 1) * 8 - 4 = 84, so the stroke covers dots
							// 84 to 88 rather than 80 to 84.
							startX = (CUtil.StringToDouble(tags[0]) + Math.ceil(thickness / scale2)) * scale2 - thickness;
							endX = startX;
						}
						else if (startY == endY)
						{
							// The same shift applies to a horizontal line, measured down from top.
							// Sloped lines are left where they are.
							startY = (Math.ceil(thickness / scale2) + top) * scale2 - thickness;
							endY = startY;
						}
					}
					if (CDadosCarregados.printerType == -4)
					{
						// ^GD draws from the top-left of its bounding box. A rising line starts at
						// endY and is right-leaning (R); a falling one starts at startY and is
						// left-leaning (L).
						if (bottom < top)
						{
							writeString("^FO" + CUtil.DoubleToString(startX, 12, 3) + "," + CUtil.DoubleToString(endY, 12, 0) + "^GD"
									+ CUtil.DoubleToString(endX - startX, 12, 2) + ","
									+ CUtil.DoubleToString(startY - endY, 12, 0) + "," + CUtil.DoubleToString(thickness, 12, 0)
									+ ",B,R^FS");
						}
						else
						{
							writeString("^FO" + CUtil.DoubleToString(startX, 12, 3) + "," + CUtil.DoubleToString(startY, 12, 0) + "^GD"
									+ CUtil.DoubleToString(endX - startX, 12, 2) + ","
									+ CUtil.DoubleToString(endY - startY, 12, 0) + "," + CUtil.DoubleToString(thickness, 12, 0)
									+ ",B,L^FS");
						}
					}
					else
					{
						writeString("L " + CUtil.DoubleToString(startX, 12, 3) + " " + CUtil.DoubleToString(startY, 12, 3) + " "
								+ CUtil.DoubleToString(endX, 12, 3) + " " + CUtil.DoubleToString(endY, 12, 3) + " "
								+ CUtil.DoubleToString(thickness, 12, 0) + auxText + commandSuffix);
					}
					return true;
				}
				if (firstTag.value.equalsIgnoreCase("CF"))
				{		// Circle
					if (tagCount.value != 4)
					{
						appendLog(210, CDadosCarregados.buildPrinterMessage(5, "CF", -1, ""));
						return false;
					}
					double y = CUtil.StringToDouble(tags[1]);
					if (!beginPage(y, CUtil.StringToDouble(tags[2])))
					{
						return false;
					}
					if (y >= 0.0)
					{
						y += offsetY;
						cursorY = y;
					}
					else if (y == -1.0)
					{
						y = cursorY;
					}
					else if (y < -1.0)
					{
						cursorY = cursorY + lastHeight;
						y = cursorY;
					}
					lastHeight = CUtil.StringToDouble(tags[2]);
					String thickness = CUtil.StringToDouble(tags[3]) == 0.0 ? "1"
							: CUtil.DoubleToString(CUtil.StringToDouble(tags[3]) * scale2, 12, 0);
					double radius = CUtil.StringToDouble(tags[2]);
					// The coordinate refers to the top left of the square bounding the circle
					double left = CUtil.StringToDouble(tags[0]) - radius;
					double circleTop = y - radius;
					// Only ZPL printers receive a circle. Other types accept CF and print nothing.
					if (CDadosCarregados.printerType == -4)
					{
						writeString("^FO" + scaleToText(CUtil.DoubleToString(left, 12, 0)) + "," + scaleToText(CUtil.DoubleToString(circleTop, 12, 0)) + "^GC"
								+ CUtil.DoubleToString(radius * scale2 * 2.0, 12, 0) + "," + thickness + ",B^FS");
					}
					return true;
				}
				if (firstTag.value.equalsIgnoreCase("CT"))
				{		// Constant text
					if (tagCount.value != 4)
					{
						appendLog(151, CDadosCarregados.buildPrinterMessage(5, "CT", -1, ""));
						return false;
					}
					determined.value = applyCharMap(determined.value);
					// Between AP and /AP, text is appended to accumulated instead of printed, and
					// its position arguments are ignored. CA, CM, DN, DA, HA, PN and PT do the
					// same.
					if (capturing)
					{
						accumulated = accumulated + determined.value;
						return true;
					}
					return printText(determined.value, tags[0], tags[1], tags[2], tags[3]);
				}
				if (firstTag.value.equalsIgnoreCase("CA"))
				{		// Text
					if (tagCount.value != 8)
					{
						appendLog(152, CDadosCarregados.buildPrinterMessage(5, "CA", -1, ""));
						return false;
					}
					String value = formatValueRef(tags[0], tags[1], tags[2], tags[7]);
					if (capturing)
					{
						accumulated = accumulated + value;
						return true;
					}
					return printText(value, tags[3], tags[4], tags[5], tags[6]);
				}
				if (firstTag.value.equalsIgnoreCase("CM"))
				{		// Text memo
					if (tagCount.value != 9)
					{
						appendLog(153, CDadosCarregados.buildPrinterMessage(5, "CM", -1, ""));
						return false;
					}
					StringHolder memo = new StringHolder(formatValueRef(tags[0], tags[1], tags[2], tags[7]));
					double maxHeight = CUtil.StringToDouble(tags[8]);
					memo.value = applyCharMap(memo.value);
					if (capturing)
					{
						accumulated = accumulated + memo.value;
						return true;
					}
					// A negative maxHeight prints the whole memo. Each line after the first
					// changes a -1 position to -2 in the caller's tags array and moves offsetY
					// down by lastHeight. offsetY is not put back, so later absolute positions are
					// shifted by the same amount.
					if (!(maxHeight >= 0.0))
					{
						memo.value = normalizeNewlines(memo.value);
						String lineText = takeWrappedLine(memo, (int) CUtil.StringToDouble(tags[6]));
						boolean firstLine = true;
						// The loop also continues on an empty line while text remains, so blank
						// lines between breaks are kept.
						while (!lineText.equals("") || !memo.value.equals(""))
						{
							if (firstLine)
							{
								firstLine = false;
							}
							else
							{
								if (tags[5].equals("-1"))
								{
									tags[5] = "-2";
								}
								offsetY = offsetY + lastHeight;
							}
							if (!printText(lineText, tags[3], tags[4], tags[5], tags[6]))
							{
								return false;
							}
							lineText = takeWrappedLine(memo, (int) CUtil.StringToDouble(tags[6]));
						}
						return true;
					}
					// With maxHeight of 0 or more, lines are printed only while cursorY +
					// charHeight stays below the starting cursorY plus maxHeight, and the rest of
					// the memo is dropped. With cursorY 40, maxHeight 10 and charHeight 3, a line
					// starting at 47 is the last one, since 50 is not below 50.
					double maxY = cursorY + maxHeight;
					memo.value = normalizeNewlines(memo.value);
					String lineText = takeWrappedLine(memo, (int) CUtil.StringToDouble(tags[6]));
					String alignment = tags[5];
					// Even when no line fits or the memo is empty, printText runs once with empty
					// text.
					if (lineText.equals("") || cursorY + charHeight >= maxY)
					{
						return printText("", tags[3], tags[4], tags[5], tags[6]);
					}
					while (!lineText.equals("") && cursorY + charHeight < maxY)
					{
						if (!lineText.equals("") && !printText(lineText, tags[3], tags[4], alignment, tags[6]))
						{
							return false;
						}
						lineText = takeWrappedLine(memo, (int) CUtil.StringToDouble(tags[6]));
						// Lines after the first use position -2.
						alignment = "-2";
					}
					return true;
				}
				if (firstTag.value.equalsIgnoreCase("BC"))
				{		// Barcode
					if (tagCount.value != 9)
					{
						appendLog(154, CDadosCarregados.buildPrinterMessage(5, "BC", -1, ""));
						return false;
					}
					String barCode = formatValueRef(tags[0], tags[1], "N", "-1");
					double y = CUtil.StringToDouble(tags[4]);
					// BC writes only the line-printer B command, for every printer type, and
					// neither checks the page nor updates lastHeight. For a y below -1 the cursor
					// moves down by tags[7] plus one, not by lastHeight.
					if (y >= 0.0)
					{
						cursorY = y + offsetY;
					}
					else if (y != -1.0)
					{
						cursorY = cursorY + CUtil.StringToDouble(tags[7]) + 1.0;
					}
					// With tags[8] exactly "Y", the barcode is wrapped in BT and BT OFF commands
					// using the current font name and size.
					if (tags[8].equals("Y"))
					{
						writeString("BT " + fontName + " " + CUtil.DoubleToString(fontSize, 12, 0) + " 1" + auxText + commandSuffix);
					}
					writeString("B " + tags[2] + " " + tags[5] + " " + tags[6] + " " + tags[7] + " " + scaleToText(tags[3]) + " "
							+ scaleToText(CUtil.DoubleToString(cursorY, 12, 2)) + " " + barCode + auxText + commandSuffix);
					if (tags[8].equals("Y"))
					{
						writeString("BT OFF" + auxText + commandSuffix);
					}
					return true;
				}
				if (firstTag.value.equalsIgnoreCase("DN"))
				{		// Text for one copy only
					if (tagCount.value != 5)
					{
						appendLog(155, CDadosCarregados.buildPrinterMessage(5, "DN", -1, ""));
						return false;
					}
					// The text is printed only on the copy whose number equals tags[0]. Other
					// copies skip it silently.
					if (copies2 != CUtil.StringToInt(tags[0]))
					{
						return true;
					}
					determined.value = applyCharMap(determined.value);
					if (capturing)
					{
						accumulated = accumulated + determined.value;
						return true;
					}
					return printText(determined.value, tags[1], tags[2], tags[3], tags[4]);
				}
				if (firstTag.value.equalsIgnoreCase("AP"))
				{		// Start accumulating text
					if (tagCount.value != 0)
					{
						appendLog(169, CDadosCarregados.buildPrinterMessage(5, "AP", -1, ""));
						return false;
					}
					accumulated = "";
					capturing = true;
					return true;
				}
				if (firstTag.value.equalsIgnoreCase("/AP"))
				{		// Print the accumulated text
					if (tagCount.value != 4)
					{
						appendLog(170, CDadosCarregados.buildPrinterMessage(5, "/AP", -1, ""));
						return false;
					}
					capturing = false;
					return printText(accumulated, tags[0], tags[1], tags[2], tags[3]);
				}
				if (firstTag.value.equalsIgnoreCase("BR"))
				{		// Line break
					if (tagCount.value != 0 && tagCount.value != 1)
					{
						appendLog(171, CDadosCarregados.buildPrinterMessage(5, "BR", -1, ""));
						return false;
					}
					if (capturing)
					{
						accumulated = accumulated + "\r\n";
						return true;
					}
					double brHeight;
					// Without an argument the break advances by lastHeight. Afterwards lastHeight
					// is reset to charHeight, so a second bare BR advances by one character
					// height.
					if (tagCount.value == 0)
					{
						brHeight = lastHeight;
					}
					else
					{
						brHeight = CUtil.StringToDouble(tags[0]);
					}
					// Check for page overflow
					if (pageHeight - bottomMargin < cursorY + brHeight + 1.0 && pageHeight != 0.0)
					{
						String paperCommand;
						if (CDadosCarregados.printerType == -4)
						{
							writeString("^XZ");
							offsetY = 0.0;
							paperCommand = "^XA^MNN^MUD^PON^LL" + CUtil.DoubleToString(pageHeight * scale2, 12, 0) + "^LH"
									+ CUtil.DoubleToString(marginLeft * scale2, 12, 0) + ","
									+ CUtil.DoubleToString(marginTop * scale2, 12, 0);
						}
						else
						{
							writeString("PRINT" + auxText + commandSuffix);
							offsetY = marginTop;
							paperCommand = "! " + CUtil.DoubleToString(marginLeft * scale2, 12, 3) + " 200 200 "
									+ CUtil.DoubleToString(pageHeight * scale2, 12, 3) + " 1" + auxText + commandSuffix;
						}
						replaceInBuffer("[PAPEL]", paperCommand);
						writeString("[PAPEL]");
						cursorY = 0.0;
						pageNumber++;
						// Run the specified command for the page
						if (!processAllSegments())
						{
							return false;
						}
					}
					cursorY = cursorY + brHeight;
					lastHeight = charHeight;
					return true;
				}
				if (firstTag.value.equalsIgnoreCase("DA"))
				{		// Date
					if (tagCount.value != 4)
					{
						appendLog(172, CDadosCarregados.buildPrinterMessage(5, "DA", -1, ""));
						return false;
					}
					StringHolder date = new StringHolder("");
					CUtil.setCurrentDateAndTime(date, new StringHolder(""));
					date.value = CUtil.formatDateByPattern(date.value, dateFormat);
					if (capturing)
					{
						accumulated = accumulated + date.value;
						return true;
					}
					return printText(date.value, tags[0], tags[1], tags[2], tags[3]);
				}
				if (firstTag.value.equalsIgnoreCase("HA"))
				{		// Time
					if (tagCount.value != 4)
					{
						appendLog(173, CDadosCarregados.buildPrinterMessage(5, "HA", -1, ""));
						return false;
					}
					StringHolder date = new StringHolder("");
					StringHolder time = new StringHolder("");
					CUtil.setCurrentDateAndTime(date, time);
					time.value = CUtil.formatDateTimeByPattern(time.value, timeFormat);
					if (capturing)
					{
						accumulated = accumulated + time.value;
						return true;
					}
					return printText(time.value, tags[0], tags[1], tags[2], tags[3]);
				}
				if (firstTag.value.equalsIgnoreCase("PN"))
				{		// Page number
					if (tagCount.value != 4)
					{
						appendLog(174, CDadosCarregados.buildPrinterMessage(5, "PN", -1, ""));
						return false;
					}
					String pageText = CUtil.intToString(pageNumber);
					if (capturing)
					{
						accumulated = accumulated + pageText;
						return true;
					}
					return printText(pageText, tags[0], tags[1], tags[2], tags[3]);
				}
				if (firstTag.value.equalsIgnoreCase("PT"))
				{		// Page total
					if (tagCount.value != 4)
					{
						appendLog(879, CDadosCarregados.buildPrinterMessage(5, "PT", -1, ""));
						return false;
					}
					String totalText = CUtil.intToString(pageTotal);
					if (capturing)
					{
						accumulated = accumulated + totalText;
						return true;
					}
					return printText(totalText, tags[0], tags[1], tags[2], tags[3]);
				}
				if (firstTag.value.equalsIgnoreCase("TP"))
				{		// Top of page
					if (tagCount.value != 0)
					{
						appendLog(176, CDadosCarregados.buildPrinterMessage(5, "TP", -1, ""));
						return false;
					}
					// TP ends the page like EP but never runs the count pass. Instead of
					// returning, it falls through to the final return true.
					String paperCommand;
					if (CDadosCarregados.printerType == -4)
					{
						writeString("^XZ");
						offsetY = 0.0;
						paperCommand = pageHeight == 0.0
								? "^XA^MNN^MUD^PON^LL" + CUtil.DoubleToString((marginTop + cursorY + charHeight) * scale2 + 1.0, 12, 0)
								+ "^LH" + CUtil.DoubleToString(marginLeft * scale2, 12, 0) + ","
								+ CUtil.DoubleToString(marginTop * scale2, 12, 0)
								: "^XA^MNN^MUD^PON^LL" + CUtil.DoubleToString(pageHeight * scale2, 12, 0) + "^LH"
								+ CUtil.DoubleToString(marginLeft * scale2, 12, 0) + ","
								+ CUtil.DoubleToString(marginTop * scale2, 12, 0);
					}
					else
					{
						writeString("PRINT" + auxText + commandSuffix);
						offsetY = marginTop;
						paperCommand = pageHeight == 0.0
								? "! " + CUtil.DoubleToString(marginLeft * scale2, 12, 3) + " 200 200 "
								+ CUtil.DoubleToString((cursorY + charHeight + 1.0) * scale2, 12, 3) + " 1" + auxText + commandSuffix
								: "! " + CUtil.DoubleToString(marginLeft * scale2, 12, 3) + " 200 200 "
								+ CUtil.DoubleToString(pageHeight * scale2, 12, 3) + " 1" + auxText + commandSuffix;
					}
					replaceInBuffer("[PAPEL]", paperCommand);
					writeString("[PAPEL]");
					cursorY = 0.0;
					pageNumber++;
					// Run the specified command for the page
					if (!processAllSegments())
					{
						return false;
					}
				}
			}
			// The block markers below are handled even while drawing commands are suppressed,
			// which keeps the index stacks matched.
			if (firstTag.value.equalsIgnoreCase("PH"))
			{		// Start of page header
				inHeader = true;
				headerBuffer = new StringBuilder();
				return true;
			}
			if (firstTag.value.equalsIgnoreCase("/PH"))
			{		// End of page header
				inHeader = false;
				currentText = headerBuffer.toString();
				headerBuffer = null;
				if (currentText.equals(""))
				{
					return true;
				}
				// Cut the text back to before the last "<"
				while (!currentText.endsWith("<"))
				{
					currentText = CUtil.leftSubstring(currentText, currentText.length() - 1);
				}
				currentText = CUtil.leftSubstring(currentText, currentText.length() - 1);
				return true;
			}
			if (firstTag.value.equalsIgnoreCase("PF"))
			{		// Page footer
				// A footer makes EP skip the count pass. offsetY restarts at 0.
				cutPaper = true;
				offsetY = 0.0;
				return true;
			}
			if (firstTag.value.equalsIgnoreCase("/PF"))
			{
				return true;
			}
			if (firstTag.value.equalsIgnoreCase("PD"))
			{		// Start of detail block
				if (tagCount.value != 1)
				{
					appendLog(720, CDadosCarregados.buildPrinterMessage(5, "PD", -1, ""));
					return false;
				}
				// The block number is one-based in the command and zero-based in the arrays,
				// through ensureCapacity2.
				int index = ensureCapacity2(CUtil.StringToInt(tags[0]) - 1);
				// A new detail buffer starts only when hasAnyValueB() is false. Otherwise the open
				// buffer is shared.
				if (!hasAnyValueB())
				{
					detailBuf = new StringBuilder();
				}
				placeholderActive[index] = true;
				placeholderValues[index] = "";
				// The index goes on the detailIndexes stack so /PD closes the most recent PD. PD
				// and /PD must nest.
				CUtil.appendField(detailIndexes, CUtil.intToString(index));
				return true;
			}
			if (firstTag.value.equalsIgnoreCase("/PD"))
			{		// End of detail block
				StringHolder indexText = new StringHolder("0");
				CUtil.popLastField(detailIndexes, indexText);
				int index = CUtil.StringToInt(indexText.value);
				// The active flag is cleared before hasAnyValueB() is checked. When that returns
				// false, the shared buffer becomes this block's text and is released.
				placeholderActive[index] = false;
				if (!hasAnyValueB())
				{
					if (detailBuf == null)
					{
						placeholderValues[index] = "";
					}
					else
					{
						placeholderValues[index] = detailBuf.toString();
					}
					detailBuf = null;
				}
				// Nested blocks whose text stayed empty end here.
				if (placeholderValues[index].equals(""))
				{
					return true;
				}
				// Cut the text back to before the last "<"
				while (!placeholderValues[index].endsWith("<"))
				{
					placeholderValues[index] = CUtil.leftSubstring(placeholderValues[index], placeholderValues[index].length() - 1);
				}
				placeholderValues[index] = CUtil.leftSubstring(placeholderValues[index], placeholderValues[index].length() - 1);
				return true;
			}
			if (firstTag.value.equalsIgnoreCase("LP"))
			{		// Start of list block
				if (tagCount.value != 2)
				{
					appendLog(177, CDadosCarregados.buildPrinterMessage(5, "LP", -1, ""));
					return false;
				}
				int index = ensureCapacity2(CUtil.StringToInt(tags[0]) - 1);
				// blockHeights keeps the second argument for this list block.
				blockHeights[index] = CUtil.StringToDouble(tags[1]);
				if (!hasAnyValueA())
				{
					listBuffer = new StringBuilder();
				}
				listActive[index] = true;
				listValues[index] = "";
				// List indexes are stacked on listIndexes, as detail indexes are on detailIndexes.
				CUtil.appendField(listIndexes, CUtil.intToString(index));
				return true;
			}
			if (firstTag.value.equalsIgnoreCase("/LP"))
			{		// End of list block
				StringHolder indexText = new StringHolder("0");
				CUtil.popLastField(listIndexes, indexText);
				int index = CUtil.StringToInt(indexText.value);
				listActive[index] = false;
				if (!hasAnyValueA())
				{
					if (listBuffer == null)
					{
						listValues[index] = "";
					}
					else
					{
						listValues[index] = listBuffer.toString();
					}
					listBuffer = null;
				}
				if (listValues[index].equals(""))
				{
					return true;
				}
				// Cut the text back to before the last "<"
				while (!listValues[index].endsWith("<") && !listValues[index].equals(""))
				{
					listValues[index] = CUtil.leftSubstring(listValues[index], listValues[index].length() - 1);
				}
				listValues[index] = CUtil.leftSubstring(listValues[index], listValues[index].length() - 1);
				if (!hasAnyValueA())
				{
					// The list block is processed right away only when hasAnyValueA() is false.
					return readSegment(index);
				}
				return true;
			}
			return true;
		}
		// This is reached only for /IF and EL.
		return runConditional(firstTag, tags, tagCount);
	}

	/**
	 * Lays out one row's commands. rowStates[rowIndex] stays 0 while the row runs and becomes -1
	 * once it is finished.
	 */
	boolean flowBlock(int rowIndex, DrawingSurface ds, boolean writerOnly, boolean isPrinting)
	{
		StringHolder dw = new StringHolder("");
		String[] cmdcode = new String[60];
		IntHolder pc = new IntHolder(0);
		
		rowStates[rowIndex] = 0;
		boolean morecmd = applyCommand(dw, cmdcode, pc, ds, writerOnly, isPrinting, false);

		while (morecmd)
		{
			if (autoFeed)
			{
				morecmd = applyCommand(dw, cmdcode, pc, ds, writerOnly, isPrinting, false);
			}
			else
			{
				morecmd = applyCommand(dw, cmdcode, pc, ds, writerOnly, isPrinting, false);
			}
		}

		rowStates[rowIndex] = -1;
		return true;
	}	

	/**
	 * Re-runs the page header after a page break, then every block whose blockFlags entry is not
	 * negative. lastRow is 0 during the header pass and -1 afterwards.
	 */
	boolean layoutAll(DrawingSurface ds, boolean writerOnly, boolean isPrinting)
	{
		StringHolder dw = new StringHolder("");
		String[] cmdcode = new String[60];
		IntHolder pc = new IntHolder(0);
		
		lastRow = 0;
		boolean morecmd = applyCommand(dw, cmdcode, pc, ds, writerOnly, isPrinting, false);

		while (morecmd)
		{
			if (autoFeed)
			{
				morecmd = applyCommand(dw, cmdcode, pc, ds, writerOnly, isPrinting, false);
			}
			else
			{
				morecmd = applyCommand(dw, cmdcode, pc, ds, writerOnly, isPrinting, false);
			}
		}

		lastRow = -1;
		for (int i = 0; i < lineCount; i++)
		{
			// Negative flags mark blocks that are already complete, so they are not repeated on
			// the new page.
			if (blockFlags[i] < 0) continue;

			if (!flowBlock(i, ds, writerOnly, isPrinting))
			{
				return false;
			}
		}

		return true;
	}	

	/**
	 * Lays out the trailer into the space reserved at the page bottom. With ratio 0 there
	 * is no trailer.
	 */
	boolean layoutTrailer(DrawingSurface ds, boolean writerOnly, boolean isPrinting)
	{
		if (ratio == 0) return true;

		StringHolder dw = new StringHolder("");
		String[] cmdcode = new String[60];
		IntHolder pc = new IntHolder(0);
		
		// With layoutPass at 0, ensureRoom measures against the full page and does not call back
		// into this method. That stops the trailer from recursing while it is drawn.
		layoutPass = 0;
		offsetY = 0;
		boolean morecmd = applyCommand(dw, cmdcode, pc, ds, writerOnly, isPrinting, false);

		while (morecmd)
		{
			if (autoFeed)
			{
				morecmd = applyCommand(dw, cmdcode, pc, ds, writerOnly, isPrinting, false);
			}
			else
			{
				morecmd = applyCommand(dw, cmdcode, pc, ds, writerOnly, isPrinting, false);
			}
		}

		layoutPass = -1;
		return true;
	}	

	/**
	 * Repeats the block until blocks[idx].enabled becomes true. Each pass checks room for one
	 * block height, then moves offsetY down by that height.
	 */
	boolean flowOverflowBlock(int idx, DrawingSurface ds, boolean writerOnly, boolean isPrinting)
	{
		StringHolder dw = new StringHolder("");
		String[] cmdcode = new String[60];
		IntHolder pc = new IntHolder(0);
		
		blockFlags[idx] = 0;
		while (!blocks[idx].enabled)
		{
			if (blockHeights[idx] > 0)
			{
				// The -2 sentinel makes ensureRoom test cursorY plus this height plus lastHeight.
				ensureRoom(-2, blockHeights[idx], ds, writerOnly, isPrinting);
			}

			boolean morecmd = applyCommand(dw, cmdcode, pc, ds, writerOnly, isPrinting, false);
	
			while (morecmd)
			{
				if (autoFeed)
				{
					morecmd = applyCommand(dw, cmdcode, pc, ds, writerOnly, isPrinting, false);
				}
				else
				{
					morecmd = applyCommand(dw, cmdcode, pc, ds, writerOnly, isPrinting, false);
				}
			}
	
			offsetY += blockHeights[idx];
			blockFlags[idx] = 0;
			CUtil.moveNext(blocks[idx]);
		}

		// The loop adds one block height more than the last drawn copy occupies, so that height is
		// taken back here.
		offsetY -= blockHeights[idx];
		blockFlags[idx] = -1;
		return true;
	}	

	/**
	 * Ends the current page. The PDF path finishes the page directly; otherwise the canvas bitmap
	 * is saved as a numbered image. With startNew set, a blank page follows.
	 */
	boolean flushPage(DrawingSurface ds, boolean writerOnly, boolean isPrinting, boolean startNew)
	{
		if (!(writerOnly || dryRun))
		{
			if (pdfDocument != null)
			{
				// PDF output: finish the current page and optionally start the next one
				if (Build.VERSION.SDK_INT >= 19)
				{
					pdfDocument.finishPage(page);
					if (startNew)
					{
						page = pdfDocument.startPage(pageInfo);
						ds.canvas = page.getCanvas();
						ds.canvas.translate((float)(marginLeft * scale), (float)(marginTop * scale));
					}
				}
				return true;
			}

			int doctype = CDadosCarregados.imageFormatBmp;
			if (CDadosCarregados.printerType == -11) doctype = CDadosCarregados.imageFormatBmp;
			else if (CDadosCarregados.printerType == -12) doctype = CDadosCarregados.imageFormatJpeg;
			else if (CDadosCarregados.printerType == -13) doctype = CDadosCarregados.imageFormatGif;
			else if (CDadosCarregados.printerType == -14) doctype = CDadosCarregados.imageFormatPcx;
			else if (CDadosCarregados.printerType == -6) doctype = CDadosCarregados.imageFormatBmp;
			else if (CDadosCarregados.printerType == -7) doctype = CDadosCarregados.imageFormatPng;
			else if (CDadosCarregados.printerType == -3 || CDadosCarregados.printerType == -15) doctype = CDadosCarregados.imageFormatPcx;
			else if (CDadosCarregados.printerType == -4 || CDadosCarregados.printerType == -17) doctype = CDadosCarregados.imageFormatBmp;
			else if (CDadosCarregados.printerType == -5 || CDadosCarregados.printerType == -17) doctype = CDadosCarregados.imageFormatPcx;
			else if (CDadosCarregados.printerType == -1) doctype = CDadosCarregados.imageFormatBmp;
			else if (CDadosCarregados.printerType == -20) doctype = CDadosCarregados.imageFormatPcx;
			else if (CDadosCarregados.printerType == -22) doctype = CDadosCarregados.imageFormatBmp;
			else if (CDadosCarregados.printerType == -23) doctype = CDadosCarregados.imageFormatPcx;
			else if (CDadosCarregados.printerType == -24) doctype = CDadosCarregados.imageFormatBmp;
			else if (CDadosCarregados.printerType == -25) doctype = CDadosCarregados.imageFormatBmp;
			else if (CDadosCarregados.printerType == -26) doctype = CDadosCarregados.imageFormatBmp;
			else if (CDadosCarregados.printerType == -27) doctype = CDadosCarregados.imageFormatBmp;
			else if (CDadosCarregados.printerType == -29) doctype = CDadosCarregados.imageFormatBmp;
			else if (CDadosCarregados.printerType == -31) doctype = CDadosCarregados.imageFormatBmp;
			else doctype = CDadosCarregados.imageFormatBmp;

			// A preview is made when printing was asked for this call or when the renderer is not
			// in printing mode.
			boolean previewDocument = ((isPrinting) || (!printing));
			if (doctype == CDadosCarregados.imageFormatJpeg || doctype == CDadosCarregados.imageFormatGif || doctype == CDadosCarregados.imageFormatPcx || doctype == CDadosCarregados.imageFormatPng)
			{
			}

			// Image file name gets the zero-padded page counter before the extension
			String thisImgPath = bmpPath;
			// The counter goes before the extension. For example, out.png with copies 2 becomes
			// out_002.png.
			int extpos = thisImgPath.lastIndexOf('.');
			if (extpos < 0)
			{			
				thisImgPath = CUtil.toForwardSlashes(thisImgPath + "_" + CUtil.padNumber(copies, 3));
			}
			else
			{
				thisImgPath = CUtil.toForwardSlashes(CUtil.leftSubstring(thisImgPath, extpos) + "_" + CUtil.padNumber(copies, 3) + CUtil.substringFrom(thisImgPath, extpos));
			}

			if (CDadosCarregados.printerType == -6)
			{
				// With this code the output width is capped at 72 * scale.
				if (pageWidth > 72 * scale) pageWidth = 72 * scale;
			}

			String imgError = "";
			Bitmap outBmp;
			Bitmap imgBmp = null;
			double imgHeight = pageHeight > 0 ? pageHeight : defaultPageHeight;
			// The printable height in pixels. For example, height 100, marginTop 5, bottomMargin 5
			// and scale 2 give 180.
			int baseY = (int)((imgHeight - marginTop - bottomMargin) * scale);
			int docType = CDadosCarregados.printerType;

			try
			{
				outBmp = ds.bitmap;
				// When any margin is set, the drawn bitmap is copied onto a larger white bitmap at
				// the left and top margin offset.
				if (marginLeft > 0 || marginTop > 0 || boxWidth > 0 || bottomMargin > 0)
				{
					imgBmp = Bitmap.createBitmap((int)(pageWidth * scale), (int)(baseY + marginTop * scale + bottomMargin * scale), Bitmap.Config.ARGB_8888);
					imgBmp.eraseColor(Color.WHITE);
					int[] imgpix = new int[ds.bitmap.getWidth() * ds.bitmap.getHeight()];
					ds.bitmap.getPixels(imgpix, 0, ds.bitmap.getWidth(), 0, 0, ds.bitmap.getWidth(), ds.bitmap.getHeight());
					imgBmp.setPixels(imgpix, 0, ds.bitmap.getWidth(), (int)(marginLeft * scale), (int)(marginTop * scale), ds.bitmap.getWidth(), ds.bitmap.getHeight());
					imgpix = null;
					outBmp = imgBmp;
				}

				// Rotate to Landscape
				if (CDadosCarregados.printerType == -23 && pageWidth > 0 && pageHeight > 0)
				{
					if (pageWidth > pageHeight)
					{
						try
						{
							Bitmap tBmp;
							Matrix m = new Matrix();
							m.postRotate(90);
							tBmp = Bitmap.createBitmap(outBmp, 0, 0, outBmp.getWidth(), outBmp.getHeight(), m, true);
							outBmp = tBmp;
							tBmp = null;
						}
						catch (Exception ex)
						{
							imgError = ex.getMessage();
						}
						catch (OutOfMemoryError ex)
						{
							imgError = ex.getMessage();
						}
						if (!imgError.equals(""))
						{
							appendLog(862, "Error rotating image to landscape!\r\n" + imgError);
							return false;
						}
					}
				}

				if (CDadosCarregados.printerType == -29 || CDadosCarregados.printerType == -31)
				{
					CUtil.saveBitmapByFormat(outBmp, doctype, previewDocument, thisImgPath, true);
				}
				else
				{
					CUtil.saveBitmapByFormat(outBmp, doctype, previewDocument, thisImgPath, false);
				}
			}
			catch (Exception ex)
			{
				appendLog(696, "Error creating image from memory!\r\n" + ex.getMessage());
				return false;
			}
			catch (OutOfMemoryError ex)
			{
				appendLog(846, "Error creating image from memory!\r\nOut of memory!\r\n" + ex.getMessage());
			}
			// The canvas is cleared only when another page will be drawn on it.
			if (startNew)
			{
				ds.canvas.drawColor(Color.WHITE);
			}

			// The file counter advances only on the image path.
			copies++;
		}
		return true;
	}

	/**
	 * Returns true when the line fits on the current page; otherwise it breaks the page first. The
	 * first argument is either a row offset added to offsetY, or -1 (test from cursorY) or -2
	 * (test from cursorY plus lastHeight).
	 */
	boolean ensureRoom(double offsetOfCurrentLine, double heightOfCurrentLine, DrawingSurface ds, boolean writerOnly, boolean isPrinting)
	{
		boolean bold;
		boolean italic;
		boolean underline;
		boolean italic2;
		int textColor;
		String fontName;
		double fontSize;

		// A page height of zero or less means the output is never paginated.
		if (pageHeight <= 0) return true;

		double bottomEdge = pageHeight - marginTop - bottomMargin;
		// Outside the trailer pass, content must stop above the trailer's reserved area.
		if (!cutPaper && ratio != 0 && layoutPass < 0)
		{
			bottomEdge = ratio;
		}
		// Small tolerance so a line ending exactly at the edge still fits despite rounding.
		bottomEdge += 0.1;

		if (offsetOfCurrentLine == -1)
		{
			if (bottomEdge >= cursorY + heightOfCurrentLine) return true;
		}
		else if (offsetOfCurrentLine == -2)
		{
			if (bottomEdge >= cursorY + heightOfCurrentLine + lastHeight) return true;
		}
		else
		{
			if (bottomEdge >= offsetOfCurrentLine + offsetY + heightOfCurrentLine) return true;
		}

		// The style is saved because laying out the header on the new page can change it. It is
		// restored afterwards.
		bold = this.bold;
		italic = this.italic;
		underline = this.underline;
		italic2 = this.italic2;
		fontName = this.fontName;
		fontSize = this.fontSize;
		textColor = this.textColor;
		
		if (!cutPaper && layoutPass < 0)
		{
			if (!layoutTrailer(ds, writerOnly, isPrinting)) return false; // Finish the trailer before breaking the page
		}

		StringHolder dwh = new StringHolder("");
		boolean isKServer = (writer != null);
		// A dry run skips all output but still resets the cursors and lays out the header, so the
		// page count stays the same.
		if (dryRun) isKServer = false;
		
		if (!dryRun)
		{
			if (isKServer)
			{
				if (writer.endPage(dwh) != 0)
				{
					appendLog(728, dwh.value);
					return false;
				}
			}
			else
			{
				if (!flushPage(ds, writerOnly, isPrinting, true)) return false;
			}
		}

		offsetY = 0;
		cursorY = 0;
		pageNumber++;
	
		if (!layoutAll(ds, writerOnly, isPrinting)) return false;
		
		// Restore the text style that was active before the page break
		if (this.bold != bold || this.italic != italic || this.underline != underline || this.italic2 != italic2 || !this.fontName.equals(fontName) || this.fontSize != fontSize)
		{
			this.bold = bold;
			this.italic = italic;
			this.underline = underline;
			this.italic2 = italic2;
			this.fontName = fontName;
			this.fontSize = fontSize;

			if (isKServer)
			{
				if (writer.setFont(this.fontSize, this.bold, this.italic, this.underline, this.fontName, dwh) != 0)
				{
					appendLog(788, dwh.value);
					return false;
				}
			}
			else
			{
				ds.paint.setFakeBoldText(this.bold);
				ds.paint.setUnderlineText(this.underline);
				ds.paint.setStrikeThruText(this.italic2);
				Typeface tf = CUtil.createTypeface(this.fontName, Typeface.NORMAL);
				ds.paint.setTypeface(tf);
			}
		}

		if (this.textColor != textColor)
		{
			this.textColor = textColor;
			if (isKServer)
			{
				// Colour is sent as three 3-digit channels. For example, red 255, green 0, blue 10
				// gives 255000010.
				if (writer.setTextColor(CUtil.padNumber(Color.red(this.textColor), 3) + CUtil.padNumber(Color.green(this.textColor), 3) + CUtil.padNumber(Color.blue(this.textColor), 3), dwh) != 0)
				{
					appendLog(789, dwh.value);
					return false;
				}
			}
			else
			{
				ds.paint.setColor(this.textColor);
			}
		}

		return true;
	}

	/**
	 * The result is in layout units because the pixel width is divided by scale. If remote
	 * measuring fails, the width is 0.
	 */
	double measureWidth(boolean writerOnly, DrawingSurface ds, String text1)
	{
		if (writerOnly)
		{
			IntHolder measure_IntHolder = new IntHolder(0);
			StringHolder measure_StringHolder = new StringHolder("");
			if (writer.measureRemote(text1, 1056, measure_IntHolder, measure_StringHolder) != 0) return 0;
			return measure_IntHolder.value / scale;
		}
		else
		{
			return ds.paint.measureText(text1) / scale;
		}
	}

	/**
	 * Removes and returns the next line from text. A line up to a carriage return is used only if
	 * it fits. Otherwise words are added while they fit. A single word wider than maxWidth is
	 * returned whole.
	 */
	String takeNextLine(boolean writerOnly, DrawingSurface ds, StringHolder text, double maxWidth)
	{
		if (text.value.equals("")) return "";

		int crpos = text.value.indexOf((char)13);
		if (crpos >= 0)
		{
			double width = measureWidth(writerOnly, ds, CUtil.leftSubstring(text.value, crpos));
			if (width <= maxWidth)
			{
				String retval = CUtil.leftSubstring(text.value, crpos);
				text.value = CUtil.substringFrom(text.value, crpos + 1);
				return retval;
			}
		}

		int spacePos = text.value.indexOf((char)32);
		if (spacePos < 0)
		{
			String retval = text.value;
			text.value = "";
			return retval;
		}

		String retval = CUtil.leftSubstring(text.value, spacePos);
		text.value = CUtil.substringFrom(text.value, spacePos + 1);

		double width = measureWidth(writerOnly, ds, retval);
		if (width > maxWidth) return retval;

		while (true)
		{
			int spacePos2 = text.value.indexOf((char)32);
			if (spacePos2 < 0)
			{
				width = measureWidth(writerOnly, ds, retval + " " + text.value);
			}
			else
			{
				width = measureWidth(writerOnly, ds, retval + " " + CUtil.leftSubstring(text.value, spacePos2));
			}
			if (width > maxWidth) break;

			if (spacePos2 < 0)
			{
				retval = retval + " " + text.value;
				text.value = "";
				break;
			}
			else
			{
				retval += " " + CUtil.leftSubstring(text.value, spacePos2);
				text.value = CUtil.substringFrom(text.value, spacePos2 + 1);
			}
		}

		return retval;
	}

	/**
	 * The height comes from a fixed sample string, not from text, so every line with the same
	 * paint gets the same height.
	 */
	double measureTextHeight(DrawingSurface ds, String text)
	{
		Rect bounds = new Rect();
		ds.paint.getTextBounds("XI1|", 0, 4, bounds);
		return bounds.height();
	}

	/**
	 * Processes one tag of the template: parses it, then draws it through the printer writer
	 * or on the page canvas, keeping room on the page and moving the cursor by the height drawn.
	 */
	boolean applyCommand(StringHolder tagName, String[] argList, IntHolder argCount, DrawingSurface drawing, boolean scaled, boolean layoutMode, boolean deferredClose)
	{
		StringHolder tagText = new StringHolder("");
		StringHolder errorText = new StringHolder("");
		if (!parseTag(tagName, argList, argCount, tagText))
		{
			return false;
		}
		// /IF and EL are routed before the autoFeed test so they are still seen while a false
		// branch is being skipped; every other tag waits for that test.
		if (tagName.value.equalsIgnoreCase("/IF") || tagName.value.equalsIgnoreCase("EL"))
		{
			return runConditional(tagName, argList, argCount);
		}
		// While the current condition is false, every remaining tag is skipped but reported as
		// success, so skipping never aborts the template.
		if (!this.autoFeed)
		{
			return true;
		}
		// While a close is deferred, only NI, PR and PP may run; any other tag logs an error and
		// stops processing.
		if (deferredClose && !tagName.value.equalsIgnoreCase("NI") && !tagName.value.equalsIgnoreCase("PR") && !tagName.value.equalsIgnoreCase("PP"))
		{
			appendLog(572, "Only \"NI\" or \"PR\" can be executed before the \"PP\"!");
			return false;
		}
		// With dryRun set the canvas branch is taken even when a writer exists, so heights come
		// from drawing.paint; the separate dryRun checks then keep anything from being drawn.
		boolean toWriter = this.writer != null;
		if (this.dryRun)
		{
			toWriter = false;
		}
		// Drawing and formatting tags run only outside suppressed sections and while no LP block
		// is open. Otherwise control falls through to the block tags below, and anything else
		// returns true without drawing. IF, IA and IO are in this group too, so they are not
		// evaluated inside a suppressed section or an open list block, while /IF and EL still are.
		if (!this.suppressed && !hasAnyValueA())
		{
			if (tagName.value.equalsIgnoreCase("IF") || tagName.value.equalsIgnoreCase("IA") || tagName.value.equalsIgnoreCase("IO"))
			{
				return runConditional(tagName, argList, argCount);
			}
			if (tagName.value.equalsIgnoreCase("SQ") || tagName.value.equalsIgnoreCase("DM") || tagName.value.equalsIgnoreCase("HM") || tagName.value.equalsIgnoreCase("DS") || tagName.value.equalsIgnoreCase("TS") || tagName.value.equalsIgnoreCase("NL") || tagName.value.equalsIgnoreCase("MM") || tagName.value.equalsIgnoreCase("SP") || tagName.value.equalsIgnoreCase("CR") || tagName.value.equalsIgnoreCase("PI"))
			{
				return runCommand(tagName, argList, argCount, tagText);
			}
			if (tagName.value.equalsIgnoreCase("EP"))
			{
				if (argCount.value != 0)
				{
					appendLog(670, CDadosCarregados.buildPrinterMessage(5, "EP", -1, ""));
					return false;
				}
				// The trailer check runs only before a footer has started and while layoutPass is
				// negative.
				if (!this.cutPaper && this.layoutPass < 0 && !layoutTrailer(drawing, scaled, layoutMode))
				{
					return false;
				}
				if (toWriter)
				{
					if (this.writer.endPage(errorText) != 0)
					{
						appendLog(729, errorText.value);
						return false;
					}
				}
				else if (!flushPage(drawing, scaled, layoutMode, true))
				{
					return false;
				}
				// The position is reset and the page counted before layoutAll runs, so whatever it
				// lays out starts at the top of the new page with the new number.
				this.offsetY = 0.0;
				this.cursorY = 0.0;
				this.pageNumber++;
				if (!layoutAll(drawing, scaled, layoutMode))
				{
					return false;
				}
				return true;
			}
			if (tagName.value.equalsIgnoreCase("BD"))
			{
				if (argCount.value != 1)
				{
					appendLog(573, CDadosCarregados.buildPrinterMessage(5, "BD", -1, ""));
					return false;
				}
				// Any non-zero number turns the style on; 0 or text that parses as 0 turns it off.
				this.bold = CUtil.StringToInt(argList[0]) != 0;
				if (toWriter)
				{
					if (this.writer.setFont(this.fontSize, this.bold, this.italic, this.underline, this.fontName, errorText) != 0)
					{
						appendLog(730, errorText.value);
						return false;
					}
				}
				else
				{
					// On the canvas, bold is simulated with fake bold text rather than a bold
					// typeface.
					drawing.paint.setFakeBoldText(this.bold);
				}
				return true;
			}
			if (tagName.value.equalsIgnoreCase("IT"))
			{
				if (argCount.value != 1)
				{
					appendLog(574, CDadosCarregados.buildPrinterMessage(5, "IT", -1, ""));
					return false;
				}
				this.italic = CUtil.StringToInt(argList[0]) != 0;
				if (toWriter && this.writer.setFont(this.fontSize, this.bold, this.italic, this.underline, this.fontName, errorText) != 0)
				{
					appendLog(731, errorText.value);
					return false;
				}
				return true;
			}
			if (tagName.value.equalsIgnoreCase("UN"))
			{
				if (argCount.value != 1)
				{
					appendLog(575, CDadosCarregados.buildPrinterMessage(5, "UN", -1, ""));
					return false;
				}
				this.underline = CUtil.StringToInt(argList[0]) != 0;
				if (toWriter)
				{
					if (this.writer.setFont(this.fontSize, this.bold, this.italic, this.underline, this.fontName, errorText) != 0)
					{
						appendLog(732, errorText.value);
						return false;
					}
				}
				else
				{
					drawing.paint.setUnderlineText(this.underline);
				}
				return true;
			}
			if (tagName.value.equalsIgnoreCase("ST"))
			{
				if (argCount.value != 1)
				{
					appendLog(576, CDadosCarregados.buildPrinterMessage(5, "ST", -1, ""));
					return false;
				}
				this.italic2 = CUtil.StringToInt(argList[0]) != 0;
				if (toWriter)
				{
					if (this.writer.setFont(this.fontSize, this.bold, this.italic, this.underline, this.fontName, errorText) != 0)
					{
						appendLog(733, errorText.value);
						return false;
					}
				}
				else
				{
					drawing.paint.setStrikeThruText(this.italic2);
				}
				return true;
			}
			if (tagName.value.equalsIgnoreCase("FN"))
			{
				if (argCount.value != 1)
				{
					appendLog(577, CDadosCarregados.buildPrinterMessage(5, "FN", -1, ""));
					return false;
				}
				this.fontName = argList[0];
				if (toWriter)
				{
					if (this.writer.setFont(this.fontSize, this.bold, this.italic, this.underline, this.fontName, errorText) != 0)
					{
						appendLog(734, errorText.value);
						return false;
					}
				}
				else
				{
					Typeface typeface = CUtil.createTypeface(this.fontName, 0);
					drawing.paint.setTypeface(typeface);
				}
				return true;
			}
			if (tagName.value.equalsIgnoreCase("FS"))
			{
				if (argCount.value != 1)
				{
					appendLog(578, CDadosCarregados.buildPrinterMessage(5, "FS", -1, ""));
					return false;
				}
				// The point size is truncated before conversion, so "10.5" is treated as 10, and
				// the result is never negative.
				this.fontSize = Math.abs(CUtil.pointsToPixels((int)CUtil.StringToDouble(argList[0]), (int)CUtil.inchesToMillimeters(this.scale)));
				if (toWriter)
				{
					if (this.writer.setFont(this.fontSize, this.bold, this.italic, this.underline, this.fontName, errorText) != 0)
					{
						appendLog(735, errorText.value);
						return false;
					}
				}
				else
				{
					drawing.paint.setTextSize((float)this.fontSize);
				}
				return true;
			}
			if (tagName.value.equalsIgnoreCase("FC"))
			{
				if (argCount.value != 1)
				{
					appendLog(579, CDadosCarregados.buildPrinterMessage(5, "FC", -1, ""));
					return false;
				}
				// The argument holds three 3-digit channels, so "255000128" gives red 255, green
				// 0, blue 128; the writer receives the raw string.
				this.textColor = Color.rgb(CUtil.StringToInt(CUtil.leftSubstring(argList[0], 3)), CUtil.StringToInt(CUtil.midSubstring(argList[0], 3, 3)), CUtil.StringToInt(CUtil.midSubstring(argList[0], 6, 3)));
				if (toWriter)
				{
					if (this.writer.setTextColor(argList[0], errorText) != 0)
					{
						appendLog(736, errorText.value);
						return false;
					}
				}
				else
				{
					drawing.paint.setColor(this.textColor);
				}
				this.printing = true;
				return true;
			}
			if (tagName.value.equalsIgnoreCase("IM"))
			{
				if (argCount.value != 5)
				{
					appendLog(580, CDadosCarregados.buildPrinterMessage(5, "IM", -1, ""));
					return false;
				}
				double top = CUtil.StringToDouble(argList[1]);
				double imageWidth = CUtil.StringToDouble(argList[2]);
				double imageHeight = CUtil.StringToDouble(argList[3]);
				String fitMode = argList[4];
				String path = CUtil.toForwardSlashes(tagText.value);
				String imagePath = !path.startsWith("/") ? this.baseDir + "/" + path : path;
				// Fit modes 2 and 3 silently skip an empty path or a missing file; modes 0 and 1
				// go on and try to load it.
				if (fitMode.equals("2") || fitMode.equals("3"))
				{
					if (tagText.value.length() == 0)
					{
						return true;
					}
					if (!CUtil.fileExists(imagePath))
					{
						return true;
					}
				}
				int imageNaturalHeight;
				int imageNaturalWidth;
				Bitmap bitmap;
				try
				{
					BitmapFactory.Options options = new BitmapFactory.Options();
					// Reading bounds only gives the natural size without allocating pixels; the
					// full decode happens only when the image will really be drawn on the canvas.
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(imagePath, options);
					imageNaturalHeight = options.outHeight;
					imageNaturalWidth = options.outWidth;
					if (!toWriter && !scaled && !this.dryRun)
					{
						options.inMutable = true;
						options.inJustDecodeBounds = false;
						bitmap = BitmapFactory.decodeFile(imagePath, options);
						if (bitmap == null)
						{
							throw new Exception("Error loading image file!");
						}
					}
					else
					{
						bitmap = null;
					}
				}
				catch (Exception exImage)
				{
					appendLog(581, "Unable to load image file!\r\n" + exImage.getMessage());
					return false;
				}
				// Fit modes 1 and 3 with no box size fall back to mode 0, the natural size.
				if ((fitMode.equals("1") || fitMode.equals("3")) && imageWidth == 0.0 && imageHeight == 0.0)
				{
					fitMode = "0";
				}
				// Box size in pixels, e.g. 50 points at scale 4 is 200 pixels.
				double pixelWidth = imageWidth * this.scale;
				double pixelHeight = imageHeight * this.scale;
				if (fitMode.equals("1") || fitMode.equals("3"))
				{
					DoubleHolder fitWidth = new DoubleHolder(pixelWidth);
					DoubleHolder fitHeight = new DoubleHolder(pixelHeight);
					computeScaleFactors(imageNaturalWidth, imageNaturalHeight, pixelWidth, pixelHeight, fitWidth, fitHeight);
					pixelWidth = fitWidth.value;
					pixelHeight = fitHeight.value;
				}
				// A zero dimension uses the natural pixel size as is, so a 300-pixel-high image at
				// scale 4 takes 75 points of height.
				double drawWidth = pixelWidth == 0.0 ? imageNaturalWidth : pixelWidth;
				double drawHeight = pixelHeight == 0.0 ? imageNaturalHeight : pixelHeight;
				// Room is checked in points before the cursor moves, so a page break that
				// ensureRoom may trigger happens before the position is computed.
				if (!ensureRoom(top, drawHeight / this.scale, drawing, scaled, layoutMode))
				{
					return false;
				}
				double imageTop;
				// For top, a value of 0 or more is relative to offsetY and moves the cursor there;
				// -1 draws at the cursor; -2 first steps down by lastHeight. Any other negative is
				// used unchanged, without touching the cursor.
				if (top >= 0.0)
				{
					imageTop = top + this.offsetY;
					this.cursorY = imageTop;
				}
				else if (top == -1.0)
				{
					imageTop = this.cursorY;
				}
				else if (top == -2.0)
				{
					this.cursorY += this.lastHeight;
					imageTop = this.cursorY;
				}
				else
				{
					imageTop = top;
				}
				if (toWriter)
				{
					if (!scaled && !this.dryRun)
					{
						// The x argument is read as an integer here while top keeps its fraction.
						int imageTopPixels = (int)(this.offsetY2 + imageTop * this.scale);
						if (this.writer.drawImage(imagePath, (int)(this.offsetX + CUtil.StringToInt(argList[0]) * this.scale), imageTopPixels, (int)drawWidth, (int)drawHeight, errorText) != 0)
						{
							appendLog(737, errorText.value);
							return false;
						}
					}
				}
				else if (!scaled && !this.dryRun)
				{
					drawing.canvas.drawBitmap(bitmap, new Rect(0, 0, imageNaturalWidth, imageNaturalHeight), new Rect((int)(this.offsetX + CUtil.StringToInt(argList[0]) * this.scale), (int)(this.offsetY2 + this.scale * imageTop), (int)(this.offsetX + CUtil.StringToInt(argList[0]) * this.scale + drawWidth), (int)(this.offsetY2 + imageTop * this.scale + drawHeight)), drawing.paint);
				}
				// lastHeight is kept in points, like cursorY.
				this.lastHeight = drawHeight / this.scale;
				this.printing = true;
				return true;
			}
			if (tagName.value.equalsIgnoreCase("IB"))
			{
				if (argCount.value != 14)
				{
					appendLog(689, CDadosCarregados.buildPrinterMessage(5, "IB", -1, ""));
					return false;
				}
				String barcodeText = applyCharMap(formatValueRef(argList[0], argList[1], "N", "-1"));
				// An empty barcode value draws nothing and leaves the cursor and lastHeight
				// unchanged.
				if (barcodeText.equals(""))
				{
					return true;
				}
				String tempDir = CUtil.toPathWithSeparator(this.dataFolder, false) + "KPrinter_Temp";
				new File(tempDir).mkdirs();
				// Each barcode gets its own temporary file name because the index increases per
				// barcode, e.g. KPrinter_TempFile_0.bmp, then _1.bmp.
				String imageFile = CUtil.toForwardSlashes(CUtil.toPathWithSeparator(this.dataFolder, false) + "KPrinter_Temp\\KPrinter_TempFile_" + CUtil.intToString(this.tempFileIndex) + ".bmp");
				this.tempFileIndex++;
				int barcodeType = CUtil.StringToInt(argList[2]);
				CUtil.StringToInt(argList[3]);
				double top = CUtil.StringToInt(argList[4]);
				double drawWidth = CUtil.StringToDouble(argList[5]);
				double drawHeight = CUtil.StringToDouble(argList[6]);
				boolean fixedSize = argList[7].equals("1") || argList[7].equals("Y");
				int sizeMode = CUtil.StringToInt(argList[8]);
				double modulePixels = CUtil.StringToDouble(argList[9]);
				int rotation = CUtil.StringToInt(argList[10]);
				boolean humanReadable = argList[11].equals("1") || argList[11].equals("Y");
				int moduleTotal = CUtil.StringToInt(argList[12]);
				if (!argList[13].equals("1"))
				{
					argList[13].equals("Y");
				}
				// A fixed size with size mode 0 or 1 is promoted to mode 2.
				if (sizeMode <= 1 && fixedSize)
				{
					sizeMode = 2;
				}
				// Only right-angle rotations are kept; anything else, such as 45, becomes 0.
				if (rotation != 90 && rotation != 180 && rotation != 270)
				{
					rotation = 0;
				}
				// Width and height are handed to the renderer in pixels, e.g. 40 points at scale 4
				// is 160.
				String error = renderBarcode(imageFile, barcodeText, barcodeType, (int)(drawWidth * this.scale), (int)(drawHeight * this.scale), fixedSize, sizeMode, modulePixels, rotation, moduleTotal, humanReadable, 1);
				if (!error.equals(""))
				{
					appendLog(690, CDadosCarregados.getPrinterMessage(23) + "\r\n" + error);
					return false;
				}
				Bitmap bitmap;
				try
				{
					bitmap = BitmapFactory.decodeStream(new FileInputStream(imageFile));
				}
				catch (Exception exImage)
				{
					appendLog(691, "Unable to load image file!\r\n" + exImage.getMessage());
					return false;
				}
				// Width and height are truncated to whole points here, e.g. 12.7 becomes 12.
				int heightPoints = (int)drawHeight;
				int widthPoints = (int)drawWidth;
				double fixedHeight = heightPoints;
				double rowHeight;
				// Row height is the fixed height when a fixed size with a non-zero height is
				// requested; otherwise it is the rendered bitmap height converted back to points.
				if (fixedHeight != 0.0 && fixedSize)
				{
					rowHeight = fixedHeight;
				}
				else
				{
					rowHeight = (double)bitmap.getHeight() / this.scale;
				}
				if (!ensureRoom(top, rowHeight, drawing, scaled, layoutMode))
				{
					return false;
				}
				double imageTop;
				if (top >= 0.0)
				{
					imageTop = top + this.offsetY;
					this.cursorY = imageTop;
				}
				else if (top == -1.0)
				{
					imageTop = this.cursorY;
				}
				else if (top == -2.0)
				{
					this.cursorY += this.lastHeight;
					imageTop = this.cursorY;
				}
				else
				{
					imageTop = top;
				}
				int pixelWidth;
				if (widthPoints != 0 && fixedSize)
				{
					pixelWidth = (int)((double)widthPoints * this.scale);
				}
				else
				{
					pixelWidth = bitmap.getWidth();
				}
				int pixelHeight;
				if (heightPoints != 0 && fixedSize)
				{
					pixelHeight = (int)(fixedHeight * this.scale);
				}
				else
				{
					pixelHeight = bitmap.getHeight();
				}
				if (toWriter)
				{
					if (!scaled && !this.dryRun)
					{
						// The barcode x position comes from argument 3, and argument 4 is its top.
						if (this.writer.drawImage(imageFile, (int)(this.offsetX + CUtil.StringToInt(argList[3]) * this.scale), (int)(this.offsetY2 + imageTop * this.scale), pixelWidth, pixelHeight, errorText) != 0)
						{
							appendLog(737, errorText.value);
							return false;
						}
					}
				}
				else if (!scaled && !this.dryRun)
				{
					drawing.canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new Rect((int)(this.offsetX + CUtil.StringToInt(argList[3]) * this.scale), (int)(this.offsetY2 + this.scale * imageTop), (int)(this.offsetX + CUtil.StringToInt(argList[3]) * this.scale + (double)bitmap.getWidth()), (int)(this.offsetY2 + imageTop * this.scale + (double)bitmap.getHeight())), drawing.paint);
				}
				this.lastHeight = (double)pixelHeight / this.scale;
				return true;
			}
			if (tagName.value.equalsIgnoreCase("CX"))
			{
				if (argCount.value != 5)
				{
					appendLog(583, CDadosCarregados.buildPrinterMessage(5, "CX", -1, ""));
					return false;
				}
				double startY = CUtil.StringToDouble(argList[1]);
				double endY = CUtil.StringToDouble(argList[3]);
				if (startY >= 0.0)
				{
					// With an absolute start, argument 3 is an absolute bottom, so the room needed
					// is the difference. With a relative start it is a height, e.g. start -1 and
					// 20 gives a box from the cursor to 20 points below it.
					if (!ensureRoom(startY, endY - startY, drawing, scaled, layoutMode))
					{
						return false;
					}
				}
				else if (!ensureRoom(startY, endY, drawing, scaled, layoutMode))
				{
					return false;
				}
				double boxTop;
				if (startY >= 0.0)
				{
					boxTop = startY + this.offsetY;
					endY += this.offsetY;
					this.cursorY = boxTop;
				}
				else if (startY == -1.0)
				{
					boxTop = this.cursorY;
					endY = boxTop + endY;
				}
				else if (startY < -1.0)
				{
					this.cursorY += this.lastHeight;
					boxTop = this.cursorY;
					endY = boxTop + endY;
				}
				else
				{
					boxTop = startY;
				}
				// The double-precision rectangle goes to the writer; the truncated integer copy is
				// for the canvas.
				Bounds outerRect = new Bounds(this.offsetX + CUtil.StringToInt(argList[0]) * this.scale, this.offsetY2 + this.scale * boxTop, this.offsetX + CUtil.StringToInt(argList[2]) * this.scale, this.offsetY2 + this.scale * endY);
				Rect rough = new Rect((int)(this.offsetX + CUtil.StringToInt(argList[0]) * this.scale), (int)(this.offsetY2 + this.scale * boxTop), (int)(this.offsetX + CUtil.StringToInt(argList[2]) * this.scale), (int)(this.offsetY2 + this.scale * endY));
				if (!scaled && !this.dryRun)
				{
					if (toWriter)
					{
						if (this.writer.drawRectangle(outerRect, errorText) != 0)
						{
							appendLog(739, errorText.value);
							return false;
						}
					}
					else
					{
						// Anti-aliasing is turned off so one-pixel outlines stay sharp, and the
						// shared paint goes back to FILL_AND_STROKE with anti-aliasing on, which
						// later drawing expects.
						drawing.paint.setAntiAlias(false);
						drawing.paint.setStyle(Paint.Style.STROKE);
						drawing.canvas.drawRect(rough, drawing.paint);
						drawing.paint.setStyle(Paint.Style.FILL_AND_STROKE);
						drawing.paint.setAntiAlias(true);
					}
				}
				// border thickness in pixels, drawn as nested one-pixel rectangles
				int lineCount;
				if (CUtil.StringToInt(argList[4]) == 0)
				{
					lineCount = 1;
				}
				else
				{
					// For example, a thickness of 2 points at scale 4 gives 8 nested rectangles;
					// the loop stops early once the rectangle collapses.
					lineCount = (int)(CUtil.StringToInt(argList[4]) * this.scale);
				}
				for (int line = 1; line < lineCount; line++)
				{
					outerRect.shrink(1, 1, 1, 1);
					if (outerRect.getHeight() <= 0 || outerRect.getWidth() <= 0)
					{
						break;
					}
					if (!scaled && !this.dryRun)
					{
						rough.set(outerRect.getX(), outerRect.getY(), outerRect.getRight(), outerRect.getBottom());
						if (toWriter)
						{
							if (this.writer.drawRectangle(outerRect, errorText) != 0)
							{
								appendLog(740, errorText.value);
								return false;
							}
						}
						else
						{
							drawing.paint.setAntiAlias(false);
							drawing.paint.setStyle(Paint.Style.STROKE);
							drawing.canvas.drawRect(rough, drawing.paint);
							drawing.paint.setStyle(Paint.Style.FILL_AND_STROKE);
							drawing.paint.setAntiAlias(true);
						}
					}
				}
				// The height is in points; for absolute boxes both ends already include offsetY.
				this.lastHeight = endY - boxTop;
				return true;
			}
			if (tagName.value.equalsIgnoreCase("CF"))
			{
				if (argCount.value != 4)
				{
					appendLog(584, CDadosCarregados.buildPrinterMessage(5, "CF", -1, ""));
					return false;
				}
				double top = CUtil.StringToDouble(argList[1]);
				// Room is reserved for the radius read as an integer, e.g. 7.5 reserves 7.
				if (!ensureRoom(top, CUtil.StringToInt(argList[2]), drawing, scaled, layoutMode))
				{
					return false;
				}
				double centerY;
				if (top >= 0.0)
				{
					centerY = top + this.offsetY;
					this.cursorY = centerY;
				}
				else if (top == -1.0)
				{
					centerY = this.cursorY;
				}
				else if (top < -1.0)
				{
					this.cursorY += this.lastHeight;
					centerY = this.cursorY;
				}
				else
				{
					centerY = top;
				}
				double radius = CUtil.StringToDouble(argList[2]);
				Bounds circle = new Bounds(this.offsetX + (CUtil.StringToDouble(argList[0]) - radius) * this.scale, this.offsetY2 + (centerY - radius) * this.scale, this.offsetX + (CUtil.StringToDouble(argList[0]) + radius) * this.scale, this.offsetY2 + (centerY + radius) * this.scale);
				RectF circleF = new RectF(circle.getX(), circle.getY(), circle.getRight(), circle.getBottom());
				if (!scaled && !this.dryRun)
				{
					if (toWriter)
					{
						if (this.writer.drawEllipse(circle, errorText) != 0)
						{
							appendLog(741, errorText.value);
							return false;
						}
					}
					else
					{
						drawing.paint.setStyle(Paint.Style.STROKE);
						drawing.canvas.drawOval(circleF, drawing.paint);
						drawing.paint.setStyle(Paint.Style.FILL_AND_STROKE);
					}
				}
				// The zero test uses the integer value, so "0.5" gives a single ring; "1.5" at
				// scale 4 gives 6 rings, each one pixel inside the last.
				int circles = CUtil.StringToInt(argList[3]) == 0 ? 1 : (int)(CUtil.StringToDouble(argList[3]) * this.scale);
				for (int ring = 1; ring < circles; ring++)
				{
					circle.shrink(1, 1, 1, 1);
					if (circle.getHeight() <= 0 || circle.getWidth() <= 0)
					{
						break;
					}
					if (!scaled && !this.dryRun)
					{
						circleF.set(circle.getX(), circle.getY(), circle.getRight(), circle.getBottom());
						if (toWriter)
						{
							if (this.writer.drawEllipse(circle, errorText) != 0)
							{
								appendLog(741, errorText.value);
								return false;
							}
						}
						else
						{
							drawing.paint.setStyle(Paint.Style.STROKE);
							drawing.canvas.drawOval(circleF, drawing.paint);
							drawing.paint.setStyle(Paint.Style.FILL_AND_STROKE);
						}
					}
				}
				// lastHeight is the full diameter, so a following -2 tag starts one diameter below
				// the centre line.
				this.lastHeight = radius * 2.0;
				return true;
			}
			if (tagName.value.equalsIgnoreCase("LN"))
			{
				if (argCount.value != 5)
				{
					appendLog(585, CDadosCarregados.buildPrinterMessage(5, "LN", -1, ""));
					return false;
				}
				double y1 = CUtil.StringToDouble(argList[1]);
				double y2 = CUtil.StringToDouble(argList[3]);
				// a negative thickness keeps the line inside the given coordinates
				boolean inside = CUtil.leftSubstring(argList[4], 1).equals("-");
				// Thickness is converted to pixels; zero means one pixel. For example, -0.5 at
				// scale 4 gives 2 pixels with the inside flag set.
				double thickness = CUtil.StringToDouble(argList[4]) == 0.0 ? 1.0 : Math.abs(CUtil.StringToDouble(argList[4])) * this.scale;
				double lineTop;
				if (y1 >= 0.0)
				{
					// When y1 is absolute, room is checked from the smaller y for the span between
					// the two, so lines drawn upward reserve the same space.
					if (y1 < y2)
					{
						if (!ensureRoom(y1, y2 - y1, drawing, scaled, layoutMode))
						{
							return false;
						}
					}
					else if (!ensureRoom(y2, y1 - y2, drawing, scaled, layoutMode))
					{
						return false;
					}
					lineTop = y1 + this.offsetY;
					y2 += this.offsetY;
					this.cursorY = lineTop;
				}
				else if (y1 == -1.0)
				{
					if (!ensureRoom(y1, y2, drawing, scaled, layoutMode))
					{
						return false;
					}
					lineTop = this.cursorY;
					y2 = lineTop + y2;
				}
				else if (y1 < -1.0)
				{
					if (!ensureRoom(y1, y2, drawing, scaled, layoutMode))
					{
						return false;
					}
					this.cursorY += this.lastHeight;
					lineTop = this.cursorY;
					y2 = lineTop + y2;
				}
				else
				{
					lineTop = y1;
				}
				if (!scaled && !this.dryRun)
				{
					// x and y here are page-relative pixels; offsetX and offsetY2 are added only
					// when the line is drawn.
					int xStart = (int)(CUtil.StringToDouble(argList[0]) * this.scale);
					int yStart = (int)(this.scale * lineTop);
					int xEnd = (int)(CUtil.StringToDouble(argList[2]) * this.scale);
					int yEnd = (int)(y2 * this.scale);
					if (inside)
					{
						if (xStart == xEnd)
						{
							// This moves a vertical line so its width ends on the next whole point
							// after x1. With x1 = 10, scale 4 and 2 pixels, ceil(0.5) = 1 gives 11
							// * 4 - 2 = 42, whereas the plain position is 40.
							xStart = (int)((CUtil.StringToDouble(argList[0]) + Math.ceil(thickness / this.scale)) * this.scale) - (int)thickness;
							xEnd = xStart;
						}
						else if (yStart == yEnd)
						{
							yStart = (int)((Math.ceil(thickness / this.scale) + lineTop) * this.scale) - (int)thickness;
							yEnd = yStart;
						}
					}
					if (toWriter)
					{
						if (this.writer.drawLine((int)(xStart + this.offsetX), (int)(yStart + this.offsetY2), (int)(this.offsetX + xEnd), (int)(this.offsetY2 + yEnd), (int)thickness, errorText) != 0)
						{
							appendLog(742, errorText.value);
							return false;
						}
					}
					else
					{
						// Canvas strokes are centred on the path. Shifting a horizontal or
						// vertical line by half its width makes the stroke start at the computed
						// coordinate, e.g. 4 pixels at y = 40 is drawn at 42 and covers 40 to 44.
						if (xStart == xEnd)
						{
							xStart += (int)Math.floor(thickness / 2.0);
							xEnd = xStart;
						}
						else if (yStart == yEnd)
						{
							yStart += (int)Math.floor(thickness / 2.0);
							yEnd = yStart;
						}
						drawing.paint.setAntiAlias(false);
						drawing.paint.setStyle(Paint.Style.STROKE);
						// A butt cap keeps the stroke from running half a width past each end. Cap
						// and width are restored afterwards because the paint is shared with later
						// tags.
						Paint.Cap savedCap = drawing.paint.getStrokeCap();
						drawing.paint.setStrokeCap(Paint.Cap.BUTT);
						float savedWidth = drawing.paint.getStrokeWidth();
						drawing.paint.setStrokeWidth((int)thickness);
						drawing.canvas.drawLine((float)(xStart + this.offsetX), (float)(yStart + this.offsetY2), (float)(this.offsetX + xEnd), (float)(this.offsetY2 + yEnd), drawing.paint);
						drawing.paint.setStrokeWidth(savedWidth);
						drawing.paint.setStrokeCap(savedCap);
						drawing.paint.setStyle(Paint.Style.FILL_AND_STROKE);
						drawing.paint.setAntiAlias(true);
					}
				}
				this.lastHeight = y2 - lineTop;
				return true;
			}
			if (tagName.value.equalsIgnoreCase("CT"))
			{
				if (argCount.value != 4)
				{
					appendLog(586, CDadosCarregados.buildPrinterMessage(5, "CT", -1, ""));
					return false;
				}
				// Characters are mapped before capture, so text gathered for /AP is already
				// mapped.
				tagText.value = applyCharMap(tagText.value);
				if (this.capturing)
				{
					this.accumulated = this.accumulated + tagText.value;
					return true;
				}
				double top = CUtil.StringToDouble(argList[2]);
				Bounds box = new Bounds();
				double textHeight;
				if (toWriter)
				{
					IntHolder measured = new IntHolder(0);
					if (this.writer.measureText(tagText.value, 1056, measured, errorText) != 0)
					{
						appendLog(743, errorText.value);
						return false;
					}
					textHeight = (double)measured.value / this.scale;
				}
				else
				{
					textHeight = (double)measureTextHeight(drawing, tagText.value) / this.scale;
				}
				// Rows advance by 1.4 times the measured text height, e.g. 10 points of text uses
				// 14 points.
				double lineHeight = textHeight * 1.4;
				if (!ensureRoom(top, lineHeight, drawing, scaled, layoutMode))
				{
					return false;
				}
				double textTop;
				// For text tags, any negative top other than -1 steps below the previous item,
				// unlike IM and IB where only -2 does.
				if (top >= 0.0)
				{
					textTop = top + this.offsetY;
					this.cursorY = textTop;
				}
				else if (top == -1.0)
				{
					textTop = this.cursorY;
				}
				else
				{
					this.cursorY += this.lastHeight;
					textTop = this.cursorY;
				}
				// alignment flags: bit 1 = right, bit 0 = center
				int alignment;
				if (argList[0].equalsIgnoreCase("R"))
				{
					alignment = 34;
				}
				else if (argList[0].equalsIgnoreCase("C"))
				{
					alignment = 33;
				}
				else
				{
					alignment = 32;
				}
				box.setBounds(this.offsetX + CUtil.StringToDouble(argList[1]) * this.scale, this.offsetY2 + this.scale * textTop, this.offsetX + (CUtil.StringToDouble(argList[1]) + CUtil.StringToDouble(argList[3])) * this.scale, this.offsetY2 + (textTop + textHeight) * this.scale);
				if (!scaled && !this.dryRun)
				{
					if (toWriter)
					{
						if (this.writer.drawText(tagText.value, box, alignment, errorText) != 0)
						{
							appendLog(744, errorText.value);
							return false;
						}
					}
					else
					{
						// The canvas does not wrap: text is cut to what fits the box width, while
						// the writer receives the full string. The baseline sits one text height
						// below the box top.
						int fitting = drawing.paint.breakText(tagText.value, true, box.getWidth(), null);
						tagText.value = CUtil.leftSubstring(tagText.value, fitting);
						if ((alignment & 2) != 0)
						{
							drawing.paint.setTextAlign(Paint.Align.RIGHT);
							drawing.canvas.drawText(tagText.value, box.getRight(), (float)((double)box.getY() + textHeight * this.scale), drawing.paint);
						}
						else if ((alignment & 1) != 0)
						{
							drawing.paint.setTextAlign(Paint.Align.CENTER);
							drawing.canvas.drawText(tagText.value, box.getX() + box.getWidth() / 2, (float)((double)box.getY() + textHeight * this.scale), drawing.paint);
						}
						else
						{
							drawing.paint.setTextAlign(Paint.Align.LEFT);
							drawing.canvas.drawText(tagText.value, box.getX(), (float)((double)box.getY() + textHeight * this.scale), drawing.paint);
						}
					}
				}
				this.lastHeight = lineHeight;
				return true;
			}
			if (tagName.value.equalsIgnoreCase("CA"))
			{
				if (argCount.value != 8)
				{
					appendLog(587, CDadosCarregados.buildPrinterMessage(5, "CA", -1, ""));
					return false;
				}
				String value = applyCharMap(formatValueRef(argList[0], argList[1], argList[2], argList[7]));
				if (this.capturing)
				{
					this.accumulated = this.accumulated + value;
					return true;
				}
				double top = CUtil.StringToDouble(argList[5]);
				Bounds box = new Bounds();
				double textHeight;
				if (toWriter)
				{
					IntHolder measured = new IntHolder(0);
					if (this.writer.measureText(value, 1056, measured, errorText) != 0)
					{
						appendLog(745, errorText.value);
						return false;
					}
					textHeight = (double)measured.value / this.scale;
				}
				else
				{
					textHeight = (double)measureTextHeight(drawing, value) / this.scale;
				}
				double lineHeight = textHeight * 1.4;
				if (!ensureRoom(top, lineHeight, drawing, scaled, layoutMode))
				{
					return false;
				}
				double textTop;
				if (top >= 0.0)
				{
					textTop = top + this.offsetY;
					this.cursorY = textTop;
				}
				else if (top == -1.0)
				{
					textTop = this.cursorY;
				}
				else
				{
					this.cursorY += this.lastHeight;
					textTop = this.cursorY;
				}
				int alignment;
				if (argList[3].equalsIgnoreCase("R"))
				{
					alignment = 34;
				}
				else if (argList[3].equalsIgnoreCase("C"))
				{
					alignment = 33;
				}
				else
				{
					alignment = 32;
				}
				box.setBounds(this.offsetX + CUtil.StringToDouble(argList[4]) * this.scale, this.offsetY2 + this.scale * textTop, this.offsetX + (CUtil.StringToDouble(argList[4]) + CUtil.StringToDouble(argList[6])) * this.scale, this.offsetY2 + (textTop + textHeight) * this.scale);
				if (!scaled && !this.dryRun)
				{
					if (toWriter)
					{
						if (this.writer.drawText(value, box, alignment, errorText) != 0)
						{
							appendLog(746, errorText.value);
							return false;
						}
					}
					else
					{
						value = CUtil.leftSubstring(value, drawing.paint.breakText(value, true, box.getWidth(), null));
						if ((alignment & 2) != 0)
						{
							drawing.paint.setTextAlign(Paint.Align.RIGHT);
							drawing.canvas.drawText(value, box.getRight(), (float)((double)box.getY() + textHeight * this.scale), drawing.paint);
						}
						else if ((alignment & 1) != 0)
						{
							drawing.paint.setTextAlign(Paint.Align.CENTER);
							drawing.canvas.drawText(value, box.getX() + box.getWidth() / 2, (float)((double)box.getY() + textHeight * this.scale), drawing.paint);
						}
						else
						{
							drawing.paint.setTextAlign(Paint.Align.LEFT);
							drawing.canvas.drawText(value, box.getX(), (float)((double)box.getY() + textHeight * this.scale), drawing.paint);
						}
					}
				}
				// An empty value still goes through the room check and may move the cursor, but
				// leaves lastHeight as it was, so a following -2 tag steps by the earlier item's
				// height.
				if (!value.equals(""))
				{
					this.lastHeight = lineHeight;
				}
				return true;
			}
			if (tagName.value.equalsIgnoreCase("CM"))
			{
				if (argCount.value != 9)
				{
					appendLog(588, CDadosCarregados.buildPrinterMessage(5, "CM", -1, ""));
					return false;
				}
				String value = formatValueRef(argList[0], argList[1], argList[2], argList[7]);
				double boxHeight = CUtil.StringToDouble(argList[8]);
				String remainingText = applyCharMap(value);
				if (this.capturing)
				{
					this.accumulated = this.accumulated + remainingText;
					return true;
				}
				// Written as !(>= 0) so every height that is not a non-negative number takes the
				// wrapping path, where each wrapped line becomes its own output line.
				if (!(boxHeight >= 0.0))
				{
					// no fixed height: one output line per wrapped line of text
					StringHolder remaining = new StringHolder(normalizeNewlines(remainingText));
					String lineText = takeNextLine(toWriter, drawing, remaining, CUtil.StringToDouble(argList[6]));
					boolean firstLine = true;
					// The loop continues while either the current line or the remainder is
					// non-empty, so an empty line with text still after it still takes a row.
					while (!lineText.equals("") || !remaining.value.equals(""))
					{
						double lineTop = CUtil.StringToDouble(argList[5]);
						// From the second line on, -1 becomes -2 so each line goes below the
						// previous one. offsetY also grows by the last line height, so absolute
						// tops step down too; that increase is not undone, and later absolute tags
						// are pushed down by the wrapped lines.
						if (!firstLine)
						{
							if (lineTop == -1.0)
							{
								lineTop = -2.0;
							}
							this.offsetY += this.lastHeight;
						}
						firstLine = false;
						Bounds box = new Bounds();
						double textHeight;
						if (toWriter)
						{
							IntHolder measured = new IntHolder(0);
							if (this.writer.measureText(lineText, 1056, measured, errorText) != 0)
							{
								appendLog(1007, errorText.value);
								return false;
							}
							textHeight = (double)measured.value / this.scale;
						}
						else
						{
							textHeight = (double)measureTextHeight(drawing, lineText) / this.scale;
						}
						double lineHeight = textHeight * 1.4;
						if (!ensureRoom(lineTop, lineHeight, drawing, scaled, layoutMode))
						{
							return false;
						}
						double textTop;
						if (lineTop >= 0.0)
						{
							textTop = lineTop + this.offsetY;
							this.cursorY = textTop;
						}
						else if (lineTop == -1.0)
						{
							textTop = this.cursorY;
						}
						else
						{
							this.cursorY += this.lastHeight;
							textTop = this.cursorY;
						}
						int alignment;
						if (argList[3].equalsIgnoreCase("R"))
						{
							alignment = 34;
						}
						else if (argList[3].equalsIgnoreCase("C"))
						{
							alignment = 33;
						}
						else
						{
							alignment = 32;
						}
						box.setBounds(this.offsetX + CUtil.StringToDouble(argList[4]) * this.scale, this.offsetY2 + this.scale * textTop, this.offsetX + (CUtil.StringToDouble(argList[4]) + CUtil.StringToDouble(argList[6])) * this.scale, this.offsetY2 + (textTop + textHeight) * this.scale);
						if (!scaled && !this.dryRun)
						{
							if (toWriter)
							{
								if (this.writer.drawText(lineText, box, alignment, errorText) != 0)
								{
									appendLog(1006, errorText.value);
									return false;
								}
							}
							else
							{
								String fitted = CUtil.leftSubstring(lineText, drawing.paint.breakText(lineText, true, box.getWidth(), null));
								if ((alignment & 2) != 0)
								{
									drawing.paint.setTextAlign(Paint.Align.RIGHT);
									drawing.canvas.drawText(fitted, box.getRight(), (float)((double)box.getY() + textHeight * this.scale), drawing.paint);
								}
								else if ((alignment & 1) != 0)
								{
									drawing.paint.setTextAlign(Paint.Align.CENTER);
									drawing.canvas.drawText(fitted, box.getX() + box.getWidth() / 2, (float)((double)box.getY() + textHeight * this.scale), drawing.paint);
								}
								else
								{
									drawing.paint.setTextAlign(Paint.Align.LEFT);
									drawing.canvas.drawText(fitted, box.getX(), (float)((double)box.getY() + textHeight * this.scale), drawing.paint);
								}
							}
						}
						this.lastHeight = lineHeight;
						lineText = takeNextLine(toWriter, drawing, remaining, CUtil.StringToDouble(argList[6]));
					}
					return true;
				}
				double top = CUtil.StringToDouble(argList[5]);
				if (!ensureRoom(top, boxHeight, drawing, scaled, layoutMode))
				{
					return false;
				}
				double boxTop;
				if (top >= 0.0)
				{
					boxTop = top + this.offsetY;
					this.cursorY = boxTop;
				}
				else if (top == -1.0)
				{
					boxTop = this.cursorY;
				}
				else
				{
					this.cursorY += this.lastHeight;
					boxTop = this.cursorY;
				}
				// Fixed-height boxes use a different high flag from the single-line tags; the low
				// two bits keep the same right and center meaning tested below.
				int alignment;
				if (argList[3].equalsIgnoreCase("R"))
				{
					alignment = 18;
				}
				else if (argList[3].equalsIgnoreCase("C"))
				{
					alignment = 17;
				}
				else
				{
					alignment = 16;
				}
				Bounds box = new Bounds();
				box.setBounds(this.offsetX + CUtil.StringToDouble(argList[4]) * this.scale, this.offsetY2 + this.scale * boxTop, this.offsetX + (CUtil.StringToDouble(argList[4]) + CUtil.StringToDouble(argList[6])) * this.scale, this.offsetY2 + boxTop * this.scale + boxHeight * this.scale);
				if (!scaled && !this.dryRun)
				{
					if (!toWriter)
					{
						double yOffset = 0.0;
						while (!remainingText.equals(""))
						{
							int fitting = drawing.paint.breakText(remainingText, true, box.getWidth(), null);
							// A break is taken at CRLF first, then a lone CR, then LF, and only if
							// it falls inside the fitting width. Testing CRLF first consumes both
							// characters, so no empty line is left behind. For example, "AB\r\nCD"
							// in a wide box gives "AB" and then "CD".
							int breakAt = remainingText.indexOf("\r\n");
							String oneLine;
							if (breakAt >= 0 && breakAt < fitting)
							{
								oneLine = CUtil.leftSubstring(remainingText, breakAt);
								remainingText = CUtil.substringFrom(remainingText, breakAt + 2);
							}
							else
							{
								int carriageReturn = remainingText.indexOf("\r");
								if (carriageReturn >= 0 && carriageReturn < fitting)
								{
									oneLine = CUtil.leftSubstring(remainingText, carriageReturn);
									remainingText = CUtil.substringFrom(remainingText, carriageReturn + 1);
								}
								else
								{
									int lineFeed = remainingText.indexOf("\n");
									if (lineFeed >= 0 && lineFeed < fitting)
									{
										oneLine = CUtil.leftSubstring(remainingText, lineFeed);
										remainingText = CUtil.substringFrom(remainingText, lineFeed + 1);
									}
									else
									{
										oneLine = CUtil.leftSubstring(remainingText, fitting);
										remainingText = CUtil.substringFrom(remainingText, fitting);
									}
								}
							}
							double textHeight = (double)measureTextHeight(drawing, oneLine) / this.scale;
							double nextOffset = yOffset + textHeight * 1.4;
							// Drawing stops at the first line whose 1.4 line height would pass the
							// box height; the rest of the text is not drawn.
							if (nextOffset > boxHeight)
							{
								break;
							}
							if ((alignment & 2) != 0)
							{
								drawing.paint.setTextAlign(Paint.Align.RIGHT);
								drawing.canvas.drawText(oneLine, box.getRight(), (float)((double)box.getY() + (yOffset + textHeight) * this.scale), drawing.paint);
							}
							else if ((alignment & 1) != 0)
							{
								drawing.paint.setTextAlign(Paint.Align.CENTER);
								drawing.canvas.drawText(oneLine, box.getX() + box.getWidth() / 2, (float)((double)box.getY() + (yOffset + textHeight) * this.scale), drawing.paint);
							}
							else
							{
								drawing.paint.setTextAlign(Paint.Align.LEFT);
								drawing.canvas.drawText(oneLine, box.getX(), (float)((double)box.getY() + (yOffset + textHeight) * this.scale), drawing.paint);
							}
							yOffset = nextOffset;
						}
					}
					else if (this.writer.drawText(remainingText, box, alignment, errorText) != 0)
					{
						appendLog(748, errorText.value);
						return false;
					}
				}
				// lastHeight is the full box height however many lines fit, so a following -2 tag
				// starts below the whole box.
				this.lastHeight = boxHeight;
				return true;
			}
			if (tagName.value.equalsIgnoreCase("DN"))
			{
				if (argCount.value != 5)
				{
					appendLog(589, CDadosCarregados.buildPrinterMessage(5, "DN", -1, ""));
					return false;
				}
				// This is drawn only on the copy whose number matches argument 0; other copies
				// skip it without error.
				if (this.copies2 != CUtil.StringToInt(argList[0]))
				{
					return true;
				}
				tagText.value = applyCharMap(tagText.value);
				if (this.capturing)
				{
					this.accumulated = this.accumulated + tagText.value;
					return true;
				}
				double top = CUtil.StringToDouble(argList[3]);
				Bounds box = new Bounds();
				double textHeight;
				if (toWriter)
				{
					IntHolder measured = new IntHolder(0);
					if (this.writer.measureText(tagText.value, 1056, measured, errorText) != 0)
					{
						appendLog(749, errorText.value);
						return false;
					}
					textHeight = (double)measured.value / this.scale;
				}
				else
				{
					textHeight = (double)measureTextHeight(drawing, tagText.value) / this.scale;
				}
				double lineHeight = textHeight * 1.4;
				if (!ensureRoom(top, lineHeight, drawing, scaled, layoutMode))
				{
					return false;
				}
				double textTop;
				if (top >= 0.0)
				{
					textTop = top + this.offsetY;
					this.cursorY = textTop;
				}
				else if (top == -1.0)
				{
					textTop = this.cursorY;
				}
				else
				{
					this.cursorY += this.lastHeight;
					textTop = this.cursorY;
				}
				int alignment;
				if (argList[1].equalsIgnoreCase("R"))
				{
					alignment = 34;
				}
				else if (argList[1].equalsIgnoreCase("C"))
				{
					alignment = 33;
				}
				else
				{
					alignment = 32;
				}
				box.setBounds(this.offsetX + CUtil.StringToDouble(argList[2]) * this.scale, this.offsetY2 + this.scale * textTop, this.offsetX + CUtil.StringToInt(argList[2]) * this.scale + CUtil.StringToInt(argList[4]) * this.scale, this.offsetY2 + (textTop + textHeight) * this.scale);
				if (!scaled && !this.dryRun)
				{
					if (toWriter)
					{
						if (this.writer.drawText(tagText.value, box, alignment, errorText) != 0)
						{
							appendLog(750, errorText.value);
							return false;
						}
					}
					else
					{
						int fitting = drawing.paint.breakText(tagText.value, true, box.getWidth(), null);
						tagText.value = CUtil.leftSubstring(tagText.value, fitting);
						if ((alignment & 2) != 0)
						{
							drawing.paint.setTextAlign(Paint.Align.RIGHT);
							drawing.canvas.drawText(tagText.value, box.getRight(), (float)((double)box.getY() + textHeight * this.scale), drawing.paint);
						}
						else if ((alignment & 1) != 0)
						{
							drawing.paint.setTextAlign(Paint.Align.CENTER);
							drawing.canvas.drawText(tagText.value, box.getX() + box.getWidth() / 2, (float)((double)box.getY() + textHeight * this.scale), drawing.paint);
						}
						else
						{
							drawing.paint.setTextAlign(Paint.Align.LEFT);
							drawing.canvas.drawText(tagText.value, box.getX(), (float)((double)box.getY() + textHeight * this.scale), drawing.paint);
						}
					}
				}
				this.lastHeight = lineHeight;
				return true;
			}
			if (tagName.value.equalsIgnoreCase("AP"))
			{
				if (argCount.value != 0)
				{
					appendLog(590, CDadosCarregados.buildPrinterMessage(5, "AP", -1, ""));
					return false;
				}
				// Starting a capture discards any earlier captured text; until /AP, text tags
				// append instead of drawing.
				this.accumulated = "";
				this.capturing = true;
				return true;
			}
			if (tagName.value.equalsIgnoreCase("/AP"))
			{
				if (argCount.value != 4)
				{
					appendLog(591, CDadosCarregados.buildPrinterMessage(5, "/AP", -1, ""));
					return false;
				}
				// Capture ends before measuring, so the accumulated text, including any "\r\n"
				// added by BR, is laid out as one item.
				this.capturing = false;
				double top = CUtil.StringToDouble(argList[2]);
				Bounds box = new Bounds();
				double textHeight;
				if (toWriter)
				{
					IntHolder measured = new IntHolder(0);
					if (this.writer.measureText(this.accumulated, 1056, measured, errorText) != 0)
					{
						appendLog(753, errorText.value);
						return false;
					}
					textHeight = (double)measured.value / this.scale;
				}
				else
				{
					textHeight = (double)measureTextHeight(drawing, this.accumulated) / this.scale;
				}
				String value = this.accumulated;
				double lineHeight = textHeight * 1.4;
				if (!ensureRoom(top, lineHeight, drawing, scaled, layoutMode))
				{
					return false;
				}
				double textTop;
				if (top >= 0.0)
				{
					textTop = top + this.offsetY;
					this.cursorY = textTop;
				}
				else if (top == -1.0)
				{
					textTop = this.cursorY;
				}
				else
				{
					this.cursorY += this.lastHeight;
					textTop = this.cursorY;
				}
				int alignment = argList[0].equalsIgnoreCase("R") ? 34 : argList[0].equalsIgnoreCase("C") ? 33 : 32;
				box.setBounds(this.offsetX + CUtil.StringToDouble(argList[1]) * this.scale, this.scale * textTop + this.offsetY2, this.offsetX + (CUtil.StringToDouble(argList[1]) + CUtil.StringToDouble(argList[3])) * this.scale, this.offsetY2 + (textTop + textHeight) * this.scale);
				if (!scaled && !this.dryRun)
				{
					if (toWriter)
					{
						if (this.writer.drawText(value, box, alignment, errorText) != 0)
						{
							appendLog(754, errorText.value);
							return false;
						}
					}
					else
					{
						value = CUtil.leftSubstring(value, drawing.paint.breakText(value, true, box.getWidth(), null));
						if ((alignment & 2) != 0)
						{
							drawing.paint.setTextAlign(Paint.Align.RIGHT);
							drawing.canvas.drawText(value, box.getRight(), (float)((double)box.getY() + textHeight * this.scale), drawing.paint);
						}
						else if ((alignment & 1) != 0)
						{
							drawing.paint.setTextAlign(Paint.Align.CENTER);
							drawing.canvas.drawText(value, box.getX() + box.getWidth() / 2, (float)((double)box.getY() + textHeight * this.scale), drawing.paint);
						}
						else
						{
							drawing.paint.setTextAlign(Paint.Align.LEFT);
							drawing.canvas.drawText(value, box.getX(), (float)((double)box.getY() + textHeight * this.scale), drawing.paint);
						}
					}
				}
				this.lastHeight = lineHeight;
				return true;
			}
			if (tagName.value.equalsIgnoreCase("BR"))
			{
				if (argCount.value != 0 && argCount.value != 1)
				{
					appendLog(592, CDadosCarregados.buildPrinterMessage(5, "BR", -1, ""));
					return false;
				}
				// Inside a capture, a break becomes a CRLF in the captured text and does not move
				// the cursor.
				if (this.capturing)
				{
					this.accumulated = this.accumulated + "\r\n";
					return true;
				}
				// With no argument the cursor advances by the previous item's height; with one, by
				// that many points.
				double linefeed = argCount.value == 0 ? this.lastHeight : CUtil.StringToDouble(argList[0]);
				if (!ensureRoom(this.cursorY, linefeed, drawing, scaled, layoutMode))
				{
					return false;
				}
				this.cursorY += linefeed;
				if (toWriter)
				{
					IntHolder measured = new IntHolder(0);
					if (this.writer.measureText("X", 1056, measured, errorText) != 0)
					{
						appendLog(755, errorText.value);
						return false;
					}
					this.lastHeight = measured.value;
					this.lastHeight /= this.scale;
				}
				else
				{
					// After a break, lastHeight becomes one text line, so a following -2 tag steps
					// by a line rather than by the item before the break.
					this.lastHeight = measureTextHeight(drawing, "X") * 1.4 / this.scale;
				}
				return true;
			}
			if (tagName.value.equalsIgnoreCase("DA"))
			{
				if (argCount.value != 4)
				{
					appendLog(593, CDadosCarregados.buildPrinterMessage(5, "DA", -1, ""));
					return false;
				}
				StringHolder date = new StringHolder("");
				// The clock is read for each tag, so two DA tags in one job can show different
				// dates.
				CUtil.setCurrentDateAndTime(date, new StringHolder(""));
				date.value = CUtil.formatDateByPattern(date.value, this.dateFormat);
				if (this.capturing)
				{
					this.accumulated = this.accumulated + date.value;
					return true;
				}
				double top = CUtil.StringToDouble(argList[2]);
				Bounds box = new Bounds();
				double textHeight;
				if (toWriter)
				{
					IntHolder measured = new IntHolder(0);
					if (this.writer.measureText(date.value, 1056, measured, errorText) != 0)
					{
						appendLog(756, errorText.value);
						return false;
					}
					textHeight = (double)measured.value / this.scale;
				}
				else
				{
					textHeight = (double)measureTextHeight(drawing, date.value) / this.scale;
				}
				double lineHeight = textHeight * 1.4;
				if (!ensureRoom(top, lineHeight, drawing, scaled, layoutMode))
				{
					return false;
				}
				double textTop;
				if (top >= 0.0)
				{
					textTop = top + this.offsetY;
					this.cursorY = textTop;
				}
				else if (top == -1.0)
				{
					textTop = this.cursorY;
				}
				else
				{
					this.cursorY += this.lastHeight;
					textTop = this.cursorY;
				}
				int alignment = argList[0].equalsIgnoreCase("R") ? 34 : argList[0].equalsIgnoreCase("C") ? 33 : 32;
				box.setBounds(this.offsetX + CUtil.StringToDouble(argList[1]) * this.scale, this.scale * textTop + this.offsetY2, this.offsetX + (CUtil.StringToDouble(argList[1]) + CUtil.StringToDouble(argList[3])) * this.scale, this.offsetY2 + (textTop + textHeight) * this.scale);
				if (!scaled && !this.dryRun)
				{
					if (toWriter)
					{
						if (this.writer.drawText(date.value, box, alignment, errorText) != 0)
						{
							appendLog(757, errorText.value);
							return false;
						}
					}
					else
					{
						int fitting = drawing.paint.breakText(date.value, true, box.getWidth(), null);
						date.value = CUtil.leftSubstring(date.value, fitting);
						if ((alignment & 2) != 0)
						{
							drawing.paint.setTextAlign(Paint.Align.RIGHT);
							drawing.canvas.drawText(date.value, box.getRight(), (float)((double)box.getY() + textHeight * this.scale), drawing.paint);
						}
						else if ((alignment & 1) != 0)
						{
							drawing.paint.setTextAlign(Paint.Align.CENTER);
							drawing.canvas.drawText(date.value, box.getX() + box.getWidth() / 2, (float)((double)box.getY() + textHeight * this.scale), drawing.paint);
						}
						else
						{
							drawing.paint.setTextAlign(Paint.Align.LEFT);
							drawing.canvas.drawText(date.value, box.getX(), (float)((double)box.getY() + textHeight * this.scale), drawing.paint);
						}
					}
				}
				this.lastHeight = lineHeight;
				return true;
			}
			if (tagName.value.equalsIgnoreCase("HA"))
			{
				if (argCount.value != 4)
				{
					appendLog(594, CDadosCarregados.buildPrinterMessage(5, "HA", -1, ""));
					return false;
				}
				StringHolder date = new StringHolder("");
				StringHolder time = new StringHolder("");
				CUtil.setCurrentDateAndTime(date, time);
				time.value = CUtil.formatDateTimeByPattern(time.value, this.timeFormat);
				if (this.capturing)
				{
					this.accumulated = this.accumulated + time.value;
					return true;
				}
				double top = CUtil.StringToDouble(argList[2]);
				Bounds box = new Bounds();
				double textHeight;
				if (toWriter)
				{
					IntHolder measured = new IntHolder(0);
					if (this.writer.measureText(time.value, 1056, measured, errorText) != 0)
					{
						appendLog(758, errorText.value);
						return false;
					}
					textHeight = (double)measured.value / this.scale;
				}
				else
				{
					textHeight = (double)measureTextHeight(drawing, time.value) / this.scale;
				}
				double lineHeight = textHeight * 1.4;
				if (!ensureRoom(top, lineHeight, drawing, scaled, layoutMode))
				{
					return false;
				}
				double textTop;
				if (top >= 0.0)
				{
					textTop = top + this.offsetY;
					this.cursorY = textTop;
				}
				else if (top == -1.0)
				{
					textTop = this.cursorY;
				}
				else
				{
					this.cursorY += this.lastHeight;
					textTop = this.cursorY;
				}
				int alignment = argList[0].equalsIgnoreCase("R") ? 34 : argList[0].equalsIgnoreCase("C") ? 33 : 32;
				box.setBounds(this.offsetX + CUtil.StringToDouble(argList[1]) * this.scale, this.scale * textTop + this.offsetY2, this.offsetX + (CUtil.StringToDouble(argList[1]) + CUtil.StringToDouble(argList[3])) * this.scale, this.offsetY2 + (textTop + textHeight) * this.scale);
				if (!scaled && !this.dryRun)
				{
					if (toWriter)
					{
						if (this.writer.drawText(time.value, box, alignment, errorText) != 0)
						{
							appendLog(759, errorText.value);
							return false;
						}
					}
					else
					{
						int fitting = drawing.paint.breakText(time.value, true, box.getWidth(), null);
						time.value = CUtil.leftSubstring(time.value, fitting);
						if ((alignment & 2) != 0)
						{
							drawing.paint.setTextAlign(Paint.Align.RIGHT);
							drawing.canvas.drawText(time.value, box.getRight(), (float)((double)box.getY() + textHeight * this.scale), drawing.paint);
						}
						else if ((alignment & 1) != 0)
						{
							drawing.paint.setTextAlign(Paint.Align.CENTER);
							drawing.canvas.drawText(time.value, box.getX() + box.getWidth() / 2, (float)((double)box.getY() + textHeight * this.scale), drawing.paint);
						}
						else
						{
							drawing.paint.setTextAlign(Paint.Align.LEFT);
							drawing.canvas.drawText(time.value, box.getX(), (float)((double)box.getY() + textHeight * this.scale), drawing.paint);
						}
					}
				}
				this.lastHeight = lineHeight;
				return true;
			}
			if (tagName.value.equalsIgnoreCase("PN"))
			{
				if (argCount.value != 4)
				{
					appendLog(595, CDadosCarregados.buildPrinterMessage(5, "PN", -1, ""));
					return false;
				}
				// The page number is the one current when the tag runs; EP increases it.
				String curPage = CUtil.intToString(this.pageNumber);
				if (this.capturing)
				{
					this.accumulated = this.accumulated + curPage;
					return true;
				}
				double top = CUtil.StringToDouble(argList[2]);
				Bounds box = new Bounds();
				double textHeight;
				if (toWriter)
				{
					IntHolder measured = new IntHolder(0);
					if (this.writer.measureText(curPage, 1056, measured, errorText) != 0)
					{
						appendLog(760, errorText.value);
						return false;
					}
					textHeight = (double)measured.value / this.scale;
				}
				else
				{
					textHeight = (double)measureTextHeight(drawing, curPage) / this.scale;
				}
				double lineHeight = textHeight * 1.4;
				if (!ensureRoom(top, lineHeight, drawing, scaled, layoutMode))
				{
					return false;
				}
				double textTop;
				if (top >= 0.0)
				{
					textTop = top + this.offsetY;
					this.cursorY = textTop;
				}
				else if (top == -1.0)
				{
					textTop = this.cursorY;
				}
				else
				{
					this.cursorY += this.lastHeight;
					textTop = this.cursorY;
				}
				int alignment = argList[0].equalsIgnoreCase("R") ? 34 : argList[0].equalsIgnoreCase("C") ? 33 : 32;
				box.setBounds(this.offsetX + CUtil.StringToDouble(argList[1]) * this.scale, this.scale * textTop + this.offsetY2, this.offsetX + (CUtil.StringToDouble(argList[1]) + CUtil.StringToDouble(argList[3])) * this.scale, this.offsetY2 + (textTop + textHeight) * this.scale);
				if (!scaled && !this.dryRun)
				{
					if (toWriter)
					{
						if (this.writer.drawText(curPage, box, alignment, errorText) != 0)
						{
							appendLog(761, errorText.value);
							return false;
						}
					}
					else
					{
						String fitted = CUtil.leftSubstring(curPage, drawing.paint.breakText(curPage, true, box.getWidth(), null));
						if ((alignment & 2) != 0)
						{
							drawing.paint.setTextAlign(Paint.Align.RIGHT);
							drawing.canvas.drawText(fitted, box.getRight(), (float)((double)box.getY() + textHeight * this.scale), drawing.paint);
						}
						else if ((alignment & 1) != 0)
						{
							drawing.paint.setTextAlign(Paint.Align.CENTER);
							drawing.canvas.drawText(fitted, box.getX() + box.getWidth() / 2, (float)((double)box.getY() + textHeight * this.scale), drawing.paint);
						}
						else
						{
							drawing.paint.setTextAlign(Paint.Align.LEFT);
							drawing.canvas.drawText(fitted, box.getX(), (float)((double)box.getY() + textHeight * this.scale), drawing.paint);
						}
					}
				}
				this.lastHeight = lineHeight;
				return true;
			}
			if (tagName.value.equalsIgnoreCase("PT"))
			{
				if (argCount.value != 4)
				{
					appendLog(880, CDadosCarregados.buildPrinterMessage(5, "PT", -1, ""));
					return false;
				}
				String totalPages = CUtil.intToString(this.pageTotal);
				if (this.capturing)
				{
					this.accumulated = this.accumulated + totalPages;
					return true;
				}
				double top = CUtil.StringToDouble(argList[2]);
				Bounds box = new Bounds();
				double textHeight;
				if (toWriter)
				{
					IntHolder measured = new IntHolder(0);
					if (this.writer.measureText(totalPages, 1056, measured, errorText) != 0)
					{
						appendLog(760, errorText.value);
						return false;
					}
					textHeight = (double)measured.value / this.scale;
				}
				else
				{
					textHeight = (double)measureTextHeight(drawing, totalPages) / this.scale;
				}
				double lineHeight = textHeight * 1.4;
				if (!ensureRoom(top, lineHeight, drawing, scaled, layoutMode))
				{
					return false;
				}
				double textTop;
				if (top >= 0.0)
				{
					textTop = top + this.offsetY;
					this.cursorY = textTop;
				}
				else if (top == -1.0)
				{
					textTop = this.cursorY;
				}
				else
				{
					this.cursorY += this.lastHeight;
					textTop = this.cursorY;
				}
				int alignment = argList[0].equalsIgnoreCase("R") ? 34 : argList[0].equalsIgnoreCase("C") ? 33 : 32;
				box.setBounds(this.offsetX + CUtil.StringToDouble(argList[1]) * this.scale, this.scale * textTop + this.offsetY2, this.offsetX + (CUtil.StringToDouble(argList[1]) + CUtil.StringToDouble(argList[3])) * this.scale, this.offsetY2 + (textTop + textHeight) * this.scale);
				if (!scaled && !this.dryRun)
				{
					if (toWriter)
					{
						if (this.writer.drawText(totalPages, box, alignment, errorText) != 0)
						{
							appendLog(761, errorText.value);
							return false;
						}
					}
					else
					{
						String fitted = CUtil.leftSubstring(totalPages, drawing.paint.breakText(totalPages, true, box.getWidth(), null));
						if ((alignment & 2) != 0)
						{
							drawing.paint.setTextAlign(Paint.Align.RIGHT);
							drawing.canvas.drawText(fitted, box.getRight(), (float)((double)box.getY() + textHeight * this.scale), drawing.paint);
						}
						else if ((alignment & 1) != 0)
						{
							drawing.paint.setTextAlign(Paint.Align.CENTER);
							drawing.canvas.drawText(fitted, box.getX() + box.getWidth() / 2, (float)((double)box.getY() + textHeight * this.scale), drawing.paint);
						}
						else
						{
							drawing.paint.setTextAlign(Paint.Align.LEFT);
							drawing.canvas.drawText(fitted, box.getX(), (float)((double)box.getY() + textHeight * this.scale), drawing.paint);
						}
					}
				}
				this.lastHeight = lineHeight;
				return true;
			}
			if (tagName.value.equalsIgnoreCase("TP"))
			{
				if (argCount.value != 0)
				{
					appendLog(596, CDadosCarregados.buildPrinterMessage(5, "TP", -1, ""));
					return false;
				}
				// Accepts only an empty argument list and draws nothing.
				return true;
			}
		}
		if (tagName.value.equalsIgnoreCase("PH"))
		{
			this.inHeader = true;
			this.headerBuffer = new StringBuilder();
			return true;
		}
		if (tagName.value.equalsIgnoreCase("/PH"))
		{
			this.inHeader = false;
			this.currentText = this.headerBuffer.toString();
			this.headerBuffer = null;
			if (this.currentText.equals(""))
			{
				return true;
			}
			// drop the closing tag that was captured along with the header
			while (!this.currentText.endsWith("<"))
			{
				this.currentText = CUtil.leftSubstring(this.currentText, this.currentText.length() - 1);
			}
			this.currentText = CUtil.leftSubstring(this.currentText, this.currentText.length() - 1);
			return true;
		}
		if (tagName.value.equalsIgnoreCase("PF"))
		{
			// Starting a footer zeroes offsetY, so footer tops are measured from the page origin;
			// it also makes a later EP skip the trailer check.
			this.cutPaper = true;
			this.offsetY = 0.0;
			return true;
		}
		if (tagName.value.equalsIgnoreCase("/PF"))
		{
			return true;
		}
		if (tagName.value.equalsIgnoreCase("PD"))
		{
			if (argCount.value != 1)
			{
				appendLog(724, CDadosCarregados.buildPrinterMessage(5, "PD", -1, ""));
				return false;
			}
			// Block numbers in the template start at 1 and slots at 0, so "PD 1" uses slot 0.
			int slot = ensureCapacity2(CUtil.StringToInt(argList[0]) - 1);
			// Only the outermost open block creates the buffer. Nested blocks share it, so at
			// close the whole text lands in the outermost slot, and inner slots keep the empty
			// value set here.
			if (!hasAnyValueB())
			{
				this.detailBuf = new StringBuilder();
			}
			this.placeholderActive[slot] = true;
			this.placeholderValues[slot] = "";
			// detailIndexes is a stack of open slots; /PD pops the newest, so blocks must close in
			// reverse order of opening.
			CUtil.appendField(this.detailIndexes, CUtil.intToString(slot));
			return true;
		}
		if (tagName.value.equalsIgnoreCase("/PD"))
		{
			// With nothing left on the stack, the "0" default makes the close act on slot 0.
			StringHolder lastIdx = new StringHolder("0");
			CUtil.popLastField(this.detailIndexes, lastIdx);
			int slot = CUtil.StringToInt(lastIdx.value);
			this.placeholderActive[slot] = false;
			if (!hasAnyValueB())
			{
				if (this.detailBuf == null)
				{
					this.placeholderValues[slot] = "";
				}
				else
				{
					this.placeholderValues[slot] = this.detailBuf.toString();
				}
				this.detailBuf = null;
			}
			if (this.placeholderValues[slot].equals(""))
			{
				return true;
			}
			// Trims back to the last '<' and then drops it, which removes the closing tag captured
			// with the block, e.g. "abc</PD>" becomes "abc".
			while (!this.placeholderValues[slot].endsWith("<"))
			{
				this.placeholderValues[slot] = CUtil.leftSubstring(this.placeholderValues[slot], this.placeholderValues[slot].length() - 1);
			}
			this.placeholderValues[slot] = CUtil.leftSubstring(this.placeholderValues[slot], this.placeholderValues[slot].length() - 1);
			return true;
		}
		if (tagName.value.equalsIgnoreCase("LP"))
		{
			if (argCount.value != 2)
			{
				appendLog(597, CDadosCarregados.buildPrinterMessage(5, "LP", -1, ""));
				return false;
			}
			// The height given here is kept per slot in blockHeights, beside the captured text.
			int slot = ensureCapacity2(CUtil.StringToInt(argList[0]) - 1);
			this.blockHeights[slot] = CUtil.StringToDouble(argList[1]);
			if (!hasAnyValueA())
			{
				this.listBuffer = new StringBuilder();
			}
			this.listActive[slot] = true;
			this.listValues[slot] = "";
			CUtil.appendField(this.listIndexes, CUtil.intToString(slot));
			return true;
		}
		if (tagName.value.equalsIgnoreCase("/LP"))
		{
			StringHolder lastIdx = new StringHolder("0");
			CUtil.popLastField(this.listIndexes, lastIdx);
			int slot = CUtil.StringToInt(lastIdx.value);
			this.listActive[slot] = false;
			if (!hasAnyValueA())
			{
				if (this.listBuffer == null)
				{
					this.listValues[slot] = "";
				}
				else
				{
					this.listValues[slot] = this.listBuffer.toString();
				}
				this.listBuffer = null;
			}
			if (this.listValues[slot].equals(""))
			{
				return true;
			}
			// Unlike the /PH and /PD trims, this loop also stops at an empty string, so a value
			// without '<' ends empty instead of looping.
			while (!this.listValues[slot].endsWith("<") && !this.listValues[slot].equals(""))
			{
				this.listValues[slot] = CUtil.leftSubstring(this.listValues[slot], this.listValues[slot].length() - 1);
			}
			this.listValues[slot] = CUtil.leftSubstring(this.listValues[slot], this.listValues[slot].length() - 1);
			// The overflow block is flowed only after the outermost list block closes, once its
			// captured text is complete.
			if (!hasAnyValueA())
			{
				return flowOverflowBlock(slot, drawing, scaled, layoutMode);
			}
			return true;
		}
		return true;
	}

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
        if (CDadosCarregados.printerType == -23) {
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
        else if (CDadosCarregados.printerType == -27) {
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

        File def = new File(CUtil.toPathWithSeparator(dataFolder, false) + "KPrinter_Temp");
        def.mkdirs();

        // Render to PCX
        // -------------
        bmpPath = CUtil.toForwardSlashes(CUtil.toPathWithSeparator(dataFolder, false) + "KPrinter_Temp\\KPrinter_ZEBRA.PCX");
        // copies is reset to 1 before rendering. The loop sends files 1 to copies - 1, so if
        // rendering leaves copies at 1, nothing is sent.
        copies = 1;
        if (!this.renderPage(fPrn, false, true, true, 8D, false, ""))
            return false;

        if (this.dryRun)
            return true;

        for (int i = 1; i < copies; i++) {
            byteCount = 0;
            pcxPath = CUtil.toForwardSlashes(CUtil.toPathWithSeparator(dataFolder, false) + "KPrinter_Temp\\KPrinter_ZEBRA_" + CUtil.padNumber(i, 3) + ".PCX");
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
            if (!sendJob(512, CDadosCarregados.printerWaitMillis))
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

        File def = new File(CUtil.toPathWithSeparator(this.dataFolder, false) + "KPrinter_Temp");
        def.mkdirs();

        // Render at 150 dpi
        // -----------------
        bmpPath = CUtil.toForwardSlashes(CUtil.toPathWithSeparator(this.dataFolder, false) + "KPrinter_Temp\\KPrinter_PCL.PCX");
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
            pcxPath = CUtil.toForwardSlashes(CUtil.toPathWithSeparator(this.dataFolder, false) + "KPrinter_Temp\\KPrinter_PCL_" + CUtil.padNumber(i, 3) + ".PCX");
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

            if (!sendJob(512, CDadosCarregados.printerWaitMillis))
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

        File def = new File(CUtil.toPathWithSeparator(this.dataFolder, false) + "KPrinter_Temp");
        def.mkdirs();

        // Render the form to a PCX or BMP image
        // -------------------------------------
        if (CDadosCarregados.printerType == -3 || CDadosCarregados.printerType == -15 || CDadosCarregados.printerType == -5 || CDadosCarregados.printerType == -17)
            this.bmpPath = CUtil.toForwardSlashes(CUtil.toPathWithSeparator(this.dataFolder, false) + "KPrinter_Temp\\KPrinter_ZEBRA.PCX");
        else
            this.bmpPath = CUtil.toForwardSlashes(CUtil.toPathWithSeparator(this.dataFolder, false) + "KPrinter_Temp\\KPrinter_ZEBRA.BMP");

        ok = true;
        this.copies = 1;
        if (!this.renderPage(fPrn, false, true, true, 8D, false, ""))
            return false;

        if (this.dryRun)
            return true;

        for (int i = 1; i < copies; i++) {
            byteCount = 0;
            if (CDadosCarregados.printerType == -3 || CDadosCarregados.printerType == -15 || CDadosCarregados.printerType == -5 || CDadosCarregados.printerType == -17) {
                pcxPath = CUtil.toForwardSlashes(CUtil.toPathWithSeparator(this.dataFolder, false) + "KPrinter_Temp\\KPrinter_ZEBRA_" + CUtil.padNumber(i, 3) + ".PCX");
                if (CDadosCarregados.printerType == -3 || CDadosCarregados.printerType == -15) {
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
                pcxPath = CUtil.toForwardSlashes(CUtil.toPathWithSeparator(this.dataFolder, false) + "KPrinter_Temp\\KPrinter_ZEBRA_" + CUtil.padNumber(i, 3) + ".BMP");
                // ^LL sets the label length in dots. printBmp adds the image between ^XA and ^XZ,
                // and no file data is appended afterwards for BMP.
                writeString("^XA^MNN^MUD^PON^LL" + CUtil.DoubleToString(this.pageHeight * this.scale, 12, 0));
                if (!this.printBmp(pcxPath))
                    return false;
                writeString("^XZ");
            }

            // Append the PCX image data
            if (CDadosCarregados.printerType == -3 || CDadosCarregados.printerType == -15 || CDadosCarregados.printerType == -5 || CDadosCarregados.printerType == -17) {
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
                if (CDadosCarregados.printerType == -3 || CDadosCarregados.printerType == -15) writeString("PRINT" + this.auxText + this.commandSuffix);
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
            if (!sendJob(512, CDadosCarregados.printerWaitMillis))
                return false;
        }

        this.copies2--;
        if (this.copies2 > 0)
            return printZebra(fPrn);
        return ok;
    }

  boolean printBmp(final String inputFile) {
    boolean result = false;
    int invert, rowStride, n, dataOffset, sizeHeader, i;
    double px0, py0, pxi, py;
    byte[] pb1;
    String s;
    ByteHolder temp4 = new ByteHolder((byte)0);
    StringHolder sh1 = new StringHolder("");
    StringHolder sh2 = new StringHolder("");
    StringHolder sh3 = new StringHolder("");
    TextFileReader tfr = new TextFileReader(1000);
    if (!tfr.openPlain(inputFile)) {
      appendLog(819, "Error opening temporary image file for printing!");
      return result;
    }
    do {
      if (tfr.readString(2, sh1) != 2) {
        appendLog(135, "Invalid BMP file format!");
        break;
      }
      if ((!sh1.value.equals("BM"))) {
        appendLog(136, "Invalid BMP file format!");
        break;
      }
      if (tfr.readString(8, sh1) != 8) {
        appendLog(137, "Invalid BMP file format!");
        break;
      }
      if (tfr.readString(4, sh2) != 4) {
        appendLog(138, "Invalid BMP file format!");
        break;
      }
      dataOffset = (int)readLittleEndian(sh2.value, 4);
      if (tfr.readString(4, sh2) != 4) {
        appendLog(139, "Invalid BMP file format!");
        break;
      }
      sizeHeader = (int)readLittleEndian(sh2.value, 4);
      if (tfr.readString(4, sh2) != 4) {
        appendLog(140, "Invalid BMP file format!");
        break;
      }
      int biWidth = (int)readLittleEndian(sh2.value, 4);
      if (tfr.readString(4, sh2) != 4) {
        appendLog(141, "Invalid BMP file format!");
        break;
      }
      int biHeight = (int)readLittleEndian(sh2.value, 4);
      if (tfr.readString(2, sh1) != 2) {
        appendLog(142, "Invalid BMP file format!");
        break;
      }
      if (tfr.readString(2, sh1) != 2) {
        appendLog(143, "Invalid BMP file format!");
        break;
      }
      if (!sh1.value.equals(new StringBuilder().append('\u0001').append('\000').toString())) {
        appendLog(143, "Invalid BMP file format!");
        break;
      }
      if (tfr.readString(sizeHeader - 16, sh2) != sizeHeader - 16) {
        appendLog(144, "Invalid BMP file format!");
        break;
      }
      if (tfr.readString(1, sh3) != 1) {
        appendLog(143, "Invalid BMP file format!");
        break;
      }
      if (sh3.value.charAt(0) == '\000') {
        invert = 1;
      }
      else {
        invert = 0;
      }
      if (tfr.readString((dataOffset - 14 - sizeHeader - 1), sh3) != ((dataOffset - 14 - sizeHeader - 1))) {
        appendLog(144, "Invalid BMP file format!");
        break;
      }
      px0 = (double)biWidth;
      py0 = (double)biHeight;
      pxi = Math.ceil(px0 / 8.0);
      py = py0 * pxi;
      // BMP rows are padded to a multiple of 4 bytes
      rowStride = (int)Math.ceil(pxi / 4.0) * 4;
      pb1 = new byte[9];
      pb1[0] = (byte)0xFF;
      pb1[1] = (byte)0xFE;
      pb1[2] = (byte)0xFC;
      pb1[3] = (byte)0xF8;
      pb1[4] = (byte)0xF0;
      pb1[5] = (byte)0xE0;
      pb1[6] = (byte)0xC0;
      pb1[7] = (byte)0x80;
      pb1[8] = 0;
      s = "^GFB," + CUtil.DoubleToString(py, 12, 0) + ',' + CUtil.DoubleToString(py, 12, 0) + ',' + CUtil.DoubleToString(pxi, 12, 0) + ',';
      writeString(s);
      ensureCapacity((int)py);
      int endOffset = (int)(byteCount + py);
      // BMP rows are stored bottom-up: start with the last row and move up one row each time
      int rowOffset = byteCount = (int)(endOffset - pxi);
      n = 0;
      i = n;
      while (tfr.readByte(temp4)) {
        if (n < pxi - 1) {
          if (invert != 0) {
            temp4.value = (byte) (~CUtil.byteToInt(temp4.value));
          }
          appendByte(temp4.value);
        }
        else if (n == pxi - 1) {
          if (invert != 0) {
            temp4.value = (byte) (~CUtil.byteToInt(temp4.value));
          }
          temp4.value = (byte) (CUtil.byteToInt(temp4.value) & CUtil.byteToInt(pb1[(int)pxi * 8 - biWidth]));
          appendByte(temp4.value);
        }
        i++;
        n++;
        if (i >= rowStride) {
          i = 0;
          n = 0;
          rowOffset = (int)(rowOffset - pxi);
          byteCount = rowOffset;
        }
      }
      byteCount = endOffset;
      result = true;
    }
    while (false);
    tfr.close2();
    return result;
  }

  long readLittleEndian(final String k0data, final int k0n) {
    long result = 0L;
    int i;
    long mult2;
    long value;
    i = 0;
    while (i < k0n) {
      value = k0data.charAt(i);
      mult2 = 0L;
      while (mult2 < i) {
        value *= 256L;
        mult2++;
      }
      result += value;
      i++;
    }
    return result;
  }

  String renderBarcode(final String outputFile, final String k0data, int symbolId1, int width, int height, boolean fitWidth, int thickness, double blackFactor, int angle, int saveMethod, boolean kalipsoServer, int fileFormat) {
    Bitmap bitmapTop = null;
    boolean scaleImage = false;
    boolean resizeImage = false;
    boolean cropImage = false;
    String result = "";
    int w, h;
    int imageWidth = 0;
    int imageHeight = 0;
    if (angle == 90 || angle == 270) {
      w = height;
      h = width;
    }
    else {
      w = width;
      h = height;
    }
    BitmapHolder bitmapHolder1 = new BitmapHolder(bitmapTop);
    // Symbol numbers as in the printers' own barcode commands (buildBarcode): 2 Code 39, 3 Code 93,
    // 4 Interleaved 2 of 5, 5 Codabar.
    do {
      if (symbolId1 == 1 || symbolId1 == 11) {
        GenericBarcodeRenderer genericBarcodeRenderer = new GenericBarcodeRenderer();
        genericBarcodeRenderer.setup(k0data, thickness, h, null, bitmapHolder1, fileFormat, 0, 0, 0, h, symbolId1 == 11, '\u001d');
        imageWidth = genericBarcodeRenderer.getWidth();
        genericBarcodeRenderer.release();
        imageHeight = h;
        cropImage = true;
        scaleImage = true;
        break;
      }
      if (symbolId1 == 3) {
        Code39Encoder code39_1 = new Code39Encoder();
        code39_1.setup(k0data, thickness, h, null, bitmapHolder1, fileFormat, 0, 0, 0, h, -1, 3.0);
        imageWidth = code39_1.getWidth();
        code39_1.release();
        imageHeight = h;
        cropImage = true;
        scaleImage = true;
        break;
      }
      if (symbolId1 == 4) {
        Itf2of5Renderer itf2of5Renderer1 = new Itf2of5Renderer();
        itf2of5Renderer1.setup(k0data, thickness, h, null, bitmapHolder1, fileFormat, 0, 0, 0, h, -1, blackFactor);
        imageWidth = itf2of5Renderer1.getWidth();
        itf2of5Renderer1.release();
        imageHeight = h;
        cropImage = true;
        scaleImage = true;
        break;
      }
      if (symbolId1 == 5) {
        CodabarRenderer codabarRenderer1 = new CodabarRenderer();
        codabarRenderer1.setup(k0data, thickness, h, null, bitmapHolder1, fileFormat, 0, 0, 0, h, -1, blackFactor);
        imageWidth = codabarRenderer1.getWidth();
        codabarRenderer1.release();
        imageHeight = h;
        cropImage = true;
        scaleImage = true;
        break;
      }
      if (symbolId1 == 2) {
        Code93Encoder code93_1 = new Code93Encoder();
        code93_1.setup(k0data, thickness, h, null, bitmapHolder1, fileFormat, 0, 0, 0, h, -1, blackFactor);
        imageWidth = code93_1.getWidth();
        code93_1.release();
        imageHeight = h;
        cropImage = true;
        scaleImage = true;
        break;
      }
      if (symbolId1 == 9) {
        String temp01 = CUtil.leftSubstring(k0data, 12);
        Ean13Drawer ean13Drawer1 = new Ean13Drawer();
        ean13Drawer1.setup(temp01, thickness, h, 0, null, bitmapHolder1, fileFormat, 0, 0, 0, h, -1, blackFactor);
        imageWidth = ean13Drawer1.getWidth();
        ean13Drawer1.drawSymbol();
        imageHeight = h;
        cropImage = true;
        scaleImage = true;
        break;
      }
      if (symbolId1 == 8) {
        BarcodeFormat barcodeFormat = BarcodeFormat.QR_CODE;
        QRCodeWriter qRCodeWriter = new QRCodeWriter();
        try {
          BitMatrix tempBitMatrix = qRCodeWriter.encode(k0data, barcodeFormat, 0, 0, null);
          tempBitMatrix = qRCodeWriter.encode(k0data, barcodeFormat, tempBitMatrix.getWidth() * thickness, tempBitMatrix.getHeight() * thickness, null);
          int tempWidth = tempBitMatrix.getWidth();
          int tempHeight = tempBitMatrix.getHeight();
          int[] pixels = new int[tempWidth * tempHeight];
          for (int a = 0; a < tempHeight; a++) {
            int offset = a * tempWidth;
            for (int b = 0; b < tempWidth; b++) {
              pixels[offset + b] = tempBitMatrix.get(b, a) ? Color.BLACK : Color.WHITE;
            }
          }

          Bitmap remap = Bitmap.createBitmap(tempWidth, tempHeight, Bitmap.Config.ARGB_8888);
          remap.setPixels(pixels, 0, tempWidth, 0, 0, tempWidth, tempHeight);

          // Resize the bitmap and place it in the canvas

          int finalWidth = tempWidth + 0;
          int finalHeight = tempHeight + 0;
          imageWidth = finalWidth;
          imageHeight = finalHeight;
          bitmapHolder1.bitmap = Bitmap.createBitmap(finalWidth, finalHeight, Bitmap.Config.ARGB_8888);
          bitmapHolder1.bitmap.eraseColor(Color.WHITE);
          Canvas resizeCanvas = new Canvas(bitmapHolder1.bitmap);
          resizeCanvas.drawBitmap(remap, new Rect(0, 0, tempWidth, tempHeight), new Rect(0, 0, finalWidth, finalHeight), null);
        } catch (Exception ignored) {}
        cropImage = false;
        scaleImage = false;
        resizeImage = true;
        break;
      }
      if (symbolId1 == 6) {
        BarcodeFormat barcodeFormat = BarcodeFormat.PDF_417;
        PDF417Writer pdf417Writer = new PDF417Writer();
        try {
          BitMatrix tempBitMatrix = pdf417Writer.encode(k0data, barcodeFormat, 0, 0, null);
          tempBitMatrix = pdf417Writer.encode(k0data, barcodeFormat, tempBitMatrix.getWidth() * thickness, tempBitMatrix.getHeight() * thickness, null);
          int tempWidth = tempBitMatrix.getWidth();
          int tempHeight = tempBitMatrix.getHeight();
          int[] pixels = new int[tempWidth * tempHeight];
          for (int a = 0; a < tempHeight; a++) {
            int offset = a * tempWidth;
            for (int b = 0; b < tempWidth; b++) {
              pixels[offset + b] = tempBitMatrix.get(b, a) ? Color.BLACK : Color.WHITE;
            }
          }

          Bitmap remap = Bitmap.createBitmap(tempWidth, tempHeight, Bitmap.Config.ARGB_8888);
          remap.setPixels(pixels, 0, tempWidth, 0, 0, tempWidth, tempHeight);

          // Resize the bitmap and place it in the canvas

          int finalWidth = tempWidth + 0;
          int finalHeight = tempHeight + 0;
          imageWidth = finalWidth;
          imageHeight = finalHeight;
          bitmapHolder1.bitmap = Bitmap.createBitmap(finalWidth, finalHeight, Bitmap.Config.ARGB_8888);
          bitmapHolder1.bitmap.eraseColor(Color.WHITE);
          Canvas resizeCanvas = new Canvas(bitmapHolder1.bitmap);
          resizeCanvas.drawBitmap(remap, new Rect(0, 0, tempWidth, tempHeight), new Rect(0, 0, finalWidth, finalHeight), null);
        } catch (Exception ignored) {}

        cropImage = false;
        scaleImage = true;
        resizeImage = false;
        break;
      }
      if (symbolId1 == 7 || symbolId1 == 10) {
        BarcodeFormat barcodeFormat = BarcodeFormat.DATA_MATRIX;
        DataMatrixWriter dataMatrixWriter = new DataMatrixWriter();
        try {
          EnumMap<EncodeHintType, SymbolShapeHint> hints = new EnumMap<EncodeHintType, SymbolShapeHint>(EncodeHintType.class);
          if (symbolId1 == 10) {
            hints.put(EncodeHintType.DATA_MATRIX_SHAPE, SymbolShapeHint.FORCE_RECTANGLE);
          }
          else {
            hints.put(EncodeHintType.DATA_MATRIX_SHAPE, SymbolShapeHint.FORCE_SQUARE);
          }
          BitMatrix tempBitMatrix = dataMatrixWriter.encode(k0data, barcodeFormat, 0, 0, hints);
          int tempWidth = tempBitMatrix.getWidth();
          int tempHeight = tempBitMatrix.getHeight();

          int[] pixels = new int[tempWidth * tempHeight];
          for (int a = 0; a < tempHeight; a++) {
            int offset = a * tempWidth;
            for (int b = 0; b < tempWidth; b++) {
              pixels[offset + b] = tempBitMatrix.get(b, a) ? Color.BLACK : Color.WHITE;
            }
          }

          Bitmap remap = Bitmap.createBitmap(tempWidth, tempHeight, Bitmap.Config.ARGB_8888);
          remap.setPixels(pixels, 0, tempWidth, 0, 0, tempWidth, tempHeight);

          // Resize the bitmap and place it in the canvas

          int finalWidth = tempWidth * thickness + 0;
          int finalHeight = tempHeight * thickness + 0;
          imageWidth = finalWidth;
          imageHeight = finalHeight;
          bitmapHolder1.bitmap = Bitmap.createBitmap(finalWidth, finalHeight, Bitmap.Config.ARGB_8888);
          bitmapHolder1.bitmap.eraseColor(Color.WHITE);
          Canvas resizeCanvas = new Canvas(bitmapHolder1.bitmap);
          resizeCanvas.drawBitmap(remap, new Rect(0, 0, tempWidth, tempHeight), new Rect(0, 0, finalWidth, finalHeight), null);
        } catch (Exception ignored) {}

        cropImage = false;
        scaleImage = false;
        resizeImage = true;
        break;
      }
      return "Invalid barcode type or barcode type not supported in current printer engine!";
    }
    while (false);
    if (bitmapHolder1.bitmap == null) {
      result = "Image was not generated!";
    }
    else {
      do {
        if (cropImage) {
          if (!fitWidth || w <= 0) {
            break;
          }
          bitmapHolder1.bitmap = Bitmap.createScaledBitmap(bitmapHolder1.bitmap, w, h, false);
          break;
        }
        if (resizeImage) {
          if ((w <= 0) || (h <= 0)) {
            break;
          }
          // Keep the aspect ratio while fitting into the requested box
          double d1 = (double)w / (double)imageWidth;
          double d2 = (double)h / (double)imageHeight;
          if (d1 < d2) {
            d2 = d1;
          }
          bitmapHolder1.bitmap = Bitmap.createScaledBitmap(bitmapHolder1.bitmap, (int)(imageWidth * d2), (int)(imageHeight * d2), false);
          break;
        }
        if (!scaleImage) {
          break;
        }
        bitmapHolder1.bitmap = Bitmap.createScaledBitmap(bitmapHolder1.bitmap, !fitWidth ? imageWidth : w, h, false);
        break;
      }
      while (false);
      if (angle != 0) {
        Matrix matrix1 = new Matrix();
        matrix1.postRotate((float)angle);
        bitmapHolder1.bitmap = Bitmap.createBitmap(bitmapHolder1.bitmap, 0, 0, bitmapHolder1.bitmap.getWidth(), bitmapHolder1.bitmap.getHeight(), matrix1, false);
      }
      do {
        if (fileFormat == 1) {
          try {
            CUtil.saveBitmapAsBmp(bitmapHolder1.bitmap, outputFile, true, false);
          } catch (Exception e) {
            result = "Unable to save destination file image or conversion error!\r\n" + e.getMessage();
          } catch (OutOfMemoryError ee) {
            result = "Unable to save destination file image or conversion error!\r\n" + "Out of memory!\r\n" + ee.getMessage();
          }
          break;
        }
        if (fileFormat == 4) {
          try {
            CUtil.saveBitmapAsPcx(bitmapHolder1.bitmap, outputFile);
          } catch (Exception e) {
            result = "Unable to save destination file image or conversion error!\r\n" + e.getMessage();
          } catch (OutOfMemoryError ee) {
            result = "Unable to save destination file image or conversion error!\r\n" + "Out of memory!\r\n" + ee.getMessage();
          }
          break;
        }
        if (fileFormat == 3) {
            try {
            result = "Unable to save destination file image or conversion error!\r\n" + "Unsupported file format GIF on Android!";
          }
          catch (Exception e) {
            result = "Unable to save destination file image or conversion error!\r\n" + e.getMessage();
          } catch (OutOfMemoryError ee) {
            result = "Unable to save destination file image or conversion error!\r\n" + "Out of memory!\r\n" + ee.getMessage();
          }
          break;
        }
        if (fileFormat == 5) {
            try {
              File file = new File(outputFile);
              file.createNewFile();
              FileOutputStream stream = new FileOutputStream(file);
              bitmapHolder1.bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
              stream.flush();
              stream.close();
            }
            catch (Exception e) {
              result = "Unable to save destination file image or conversion error!\r\n" + e.getMessage();
            } catch (OutOfMemoryError ee) {
              result = "Unable to save destination file image or conversion error!\r\n" + "Out of memory!\r\n" + ee.getMessage();
            }
          break;
        }
        if (fileFormat == 2) {
            try {
              File file = new File(outputFile);
              file.createNewFile();
              FileOutputStream stream = new FileOutputStream(file);
              bitmapHolder1.bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
              stream.flush();
              stream.close();
            }
            catch (Exception e) {
              result = "Unable to save destination file image or conversion error!\r\n" + e.getMessage();
            } catch (OutOfMemoryError ee) {
              result = "Unable to save destination file image or conversion error!\r\n" + "Out of memory!\r\n" + ee.getMessage();
            }
          break;
        }
      }
      while (false);
    }
    return result;
  }

  boolean printNative(final String formName, final String pdfTempFile) {
    if (Build.VERSION.SDK_INT < 19) {
      appendLog(987, "Native printing not supported on this Android version!");
      return false;
    }
    try {
      PrintManager printManager = (PrintManager) this.formDialog.getSystemService("print");
      if (printManager == null) {
        appendLog(985, "Error accessing PrintManager service!");
        return false;
      }
      pdfDocument = new PdfDocument();
      // 2.834645669291339 = PDF points per millimetre (72 / 25.4)
      if (!renderPage(formName, false, false, false, 2.834645669291339, false, "") ) {
        pdfDocument = null;
        return false;
      }
      if (!dryRun) {
        String jobName = CUtil.toForwardSlashes(formName);
        int i = jobName.lastIndexOf('/');
        if (i >= 0) {
          jobName = CUtil.substringFrom(jobName, i + 1);
        }
        jobName = CUtil.substringBefore(jobName, ".");
        jobName = jobName + " Document";
        PrintDocumentAdapter printAdapt = new PdfPrintAdapter(this.formDialog, this.pdfDocument, jobName);
        printManager.print(jobName, printAdapt, null);
      }
      pdfDocument = null;
      return true;
    }
    catch (Exception e) {
      appendLog(986, "Error executing print job!\r\n" + CUtil.exceptionText(e));
      pdfDocument = null;
      return false;
    }
  }

  boolean saveAsPdf(final String formName, final StringHolder pdfFile, final boolean closeStdin, final boolean closeStdout) {
    if (Build.VERSION.SDK_INT < 19) {
      appendLog(984, "Native PDF not supported on this Android version!");
      return false;
    }
    try {
      pdfDocument = new PdfDocument();
      if (!renderPage(formName, false, false, false, 2.834645669291339, false, "") ) {
        pdfDocument = null;
        return false;
      }
      if (!dryRun) {
        String outputFormName;
        StringHolder currDate = new StringHolder("");
        StringHolder currTime = new StringHolder("");
        CUtil.setCurrentDateAndTime(currDate, currTime);
        outputFormName = (pdfFile != null ? pdfFile.value : "UNDEFINED").replace("[<DATE>]", currDate.value)
                .replace("[<TIME>]", currTime.value).replace("[<EXR>]", this.exercise);
        outputFormName = outputFormName.replace("[<TIP>]", this.docType).replace("[<TPD>]", this.docType)
                .replace("[<SER>]", this.serialNumber).replace("[<NUM>]", this.number)
                .replace("[<PRINTER_TYPE>]", CUtil.intToString(CDadosCarregados.printerType));
        outputFormName = CUtil.toForwardSlashes(outputFormName);
        if (pdfFile != null) {
          pdfFile.value = outputFormName;
        }
        FileOutputStream outputStream = new FileOutputStream(outputFormName, false);
        pdfDocument.writeTo(outputStream);
        outputStream.close();
      }
      else {
          try {
            pdfDocument.finishPage(page);
          }
          catch (Exception ee) {}
      }
      pdfDocument.close();
      pdfDocument = null;
      return true;
    }
    catch (Exception e) {
      appendLog(983, "Error creating PDF file!\r\n" + CUtil.exceptionText(e));
      pdfDocument = null;
      return false;
    }
  }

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
        tempFileIndex = 0;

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
        // exercise, text, serialNumber and number must be non-null here, because String.replace
        // rejects a null replacement.
        outputName2 = outputName2.replace("[<DATE>]", date.value);
        outputName2 = outputName2.replace("[<TIME>]", time.value);
        outputName2 = outputName2.replace("[<EXR>]", exercise);
        outputName2 = outputName2.replace("[<TIP>]", docType);
        outputName2 = outputName2.replace("[<TPD>]", docType);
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

	/**
	 * Returns false on a wrong parameter count or a failed page, and true otherwise. "/IF" and
	 * "EL" always go to runConditional, even when autoFeed is off. Drawing commands run only while
	 * suppressed is false and hasAnyValueA() is false. Otherwise they fall through to the block
	 * tags below and are accepted without output.
	 */
	boolean dispatchCommand(StringHolder tag, String[] params, IntHolder paramCount) {
		StringHolder outText = new StringHolder("");
		if(parseTag(tag, params, paramCount, outText) == false) return false;

		if(tag.value.equalsIgnoreCase("/IF") || tag.value.equalsIgnoreCase("EL")) {
			return runConditional(tag, params, paramCount);
		}

		// With autoFeed off, every other command, including the block tags, is accepted and
		// ignored.
		if(autoFeed == false) return true;

		if(suppressed == false && hasAnyValueA() == false) {
			if(tag.value.equalsIgnoreCase("IF") || tag.value.equalsIgnoreCase("IA") || tag.value.equalsIgnoreCase("IO")) {
				return runConditional(tag, params, paramCount);
			}
			if(tag.value.equalsIgnoreCase("SQ") || tag.value.equalsIgnoreCase("DM") || tag.value.equalsIgnoreCase("HM")
					|| tag.value.equalsIgnoreCase("DS") || tag.value.equalsIgnoreCase("TS")
					|| tag.value.equalsIgnoreCase("NL") || tag.value.equalsIgnoreCase("MM")
					|| tag.value.equalsIgnoreCase("SP") || tag.value.equalsIgnoreCase("CR")
					|| tag.value.equalsIgnoreCase("PI")) {
				return runCommand(tag, params, paramCount, outText);
			}
			else if(tag.value.equalsIgnoreCase("EP")) {
				if(paramCount.value != 0) {
					appendLog(1004, CDadosCarregados.buildPrinterMessage(5, "EP", -1, ""));
					return false;
				}
				// Keep the text attributes so that whatever layoutAll leaves behind does not carry
				// into the content after the page break.
				boolean origBold = bold;
				boolean origItalic = italic;
				boolean origUnder = underline;
				boolean origExtraStyle = italic2;
				String origFontName = fontName;
				double origFontSize = fontSize;
				int origFontColor = textColor;
				if(createPage()==false) { appendLog(669, "ERROR: cannot create pdf page!"); return false;}
				// Positions on the new page start again at the top margin.
				offsetY = 0;
				cursorY = 0;
				pageNumber ++;
				if(layoutAll() == false) return false;

				// restore the text attributes that were active before the new page
				if(bold != origBold) { bold = origBold; applyFont(); }
				if(italic != origItalic) { italic = origItalic; applyFont(); }
				if(underline != origUnder) { underline = origUnder; }
				if(italic2 != origExtraStyle) { italic2 = origExtraStyle; }
				if(fontName.equals(origFontName) == false || fontSize != origFontSize) { fontName = origFontName; fontSize = origFontSize; applyFont(); }
				if(textColor != origFontColor) { textColor = origFontColor; doc.SetForeColor(Color.red(textColor), Color.green(textColor), Color.blue(textColor)); }
				return true;
			}
			else if(tag.value.equalsIgnoreCase("BD")) {
				if(paramCount.value != 1) {
					appendLog(324, CDadosCarregados.buildPrinterMessage(5, "BD", -1, ""));
					return false;
				}
				bold = CUtil.StringToInt(params[0]) != 0; applyFont();
				return true;
			}
			else if(tag.value.equalsIgnoreCase("IT")) {
				if(paramCount.value != 1) {
					appendLog(325, CDadosCarregados.buildPrinterMessage(5, "IT", -1, ""));
					return false;
				}
				italic = CUtil.StringToInt(params[0]) != 0; applyFont();
				return true;
			}
			else if(tag.value.equalsIgnoreCase("FN")) {
				if(paramCount.value != 1) {
					appendLog(328, CDadosCarregados.buildPrinterMessage(5, "FN", -1, ""));
					return false;
				}
				fontName = params[0];
				applyFont();
				return true;
			}
			else if(tag.value.equalsIgnoreCase("FS")) {
				if(paramCount.value != 1) {
					appendLog(329, CDadosCarregados.buildPrinterMessage(5, "FS", -1, ""));
					return false;
				}
				fontSize = CUtil.StringToDouble(params[0]);
				applyFont();
				return true;
			}
			else if(tag.value.equalsIgnoreCase("FC")) {
				if(paramCount.value != 1) {
					appendLog(330, CDadosCarregados.buildPrinterMessage(5, "FC", -1, ""));
					return false;
				}
				// color given as RRRGGGBBB
				textColor = Color.rgb(CUtil.StringToInt(CUtil.leftSubstring(params[0], 3)), CUtil.StringToInt(CUtil.midSubstring(params[0], 3, 3)), CUtil.StringToInt(CUtil.midSubstring(params[0], 6, 3)));
				doc.SetForeColor(Color.red(textColor), Color.green(textColor), Color.blue(textColor));
				return true;
			}
			else if(tag.value.equalsIgnoreCase("IM")) {
				if(paramCount.value != 5) {
					appendLog(331, CDadosCarregados.buildPrinterMessage(5, "IM", -1, ""));
					return false;
				}
				double y = CUtil.StringToDouble(params[1]);
				// The first item after drawRaw is pulled back to the old offsetY,
				// whatever its own y is. Later items keep their spacing from it. For example, with
				// offsetY 50 and y 20, offsetY becomes 30 and the item lands at 50. A following y
				// of 25 lands at 55.
				if(drawRaw) { offsetY -= y; drawRaw = false; }
				DoubleHolder widthToUse = new DoubleHolder(CUtil.StringToDouble(params[2]));
				DoubleHolder heightToUse = new DoubleHolder(CUtil.StringToDouble(params[3]));
				String type = params[4];
				String filenameIM = CUtil.toForwardSlashes(outText.value);
				// Relative image paths are resolved against baseDir.
				if(filenameIM.startsWith("/") == false) filenameIM = baseDir + "/" + filenameIM;
				// Types 2 and 3 make the image optional. An empty name or a missing file skips it
				// and leaves lastHeight unchanged. For other types an unreadable file still sets
				// lastHeight from the requested height.
				if(type.equals("2") || type.equals("3")) {
					if(outText.value.length() == 0) return true;
					if(CUtil.fileExists(filenameIM) == false) return true;
				}

				Bitmap img = null;
				try {
					img = BitmapFactory.decodeStream(new FileInputStream(filenameIM));
				}
				catch(Exception | Error e) {}

				if(img != null) {
					// The decoded image is re-saved to one fixed temp file, which DrawImage then
					// reads. Every IM overwrites it.
					String tmpFn = baseDir + "/K_PRINT_TEMP.JPG";
					try {
						CUtil.saveBitmapByFormat(img, CDadosCarregados.imageFormatJpeg, false, tmpFn, false);
					}
					catch(Exception e) {}

					// Fitting types with no requested size fall back to type 0, so the bitmap's
					// own pixel size is used.
					if((type.equals("1") || type.equals("3")) && widthToUse.value == 0 && heightToUse.value == 0) {
						type = "0";
					}
					widthToUse.value *= scale; heightToUse.value *= scale;
					if(type.equals("1") || type.equals("3")) {
						computeScaleFactors(img.getWidth(), img.getHeight(), widthToUse.value, heightToUse.value, widthToUse, heightToUse);
					}
					// A zero size here is taken from the bitmap in output units and is not
					// multiplied by scale.
					if(widthToUse.value == 0) widthToUse.value = img.getWidth();
					if(heightToUse.value == 0) heightToUse.value = img.getHeight();

					// The height goes back to layout units for the page-space check. A false
					// result aborts the command.
					if(ensureSpace(y, heightToUse.value/scale, false)==false) return false;

					// y >= 0 is relative to offsetY, -1 reuses the current line, and -2 moves
					// below the last item.
					if(y >= 0) { y += offsetY; cursorY = y; }
					else if(y == -1) { y = cursorY; }
					else if(y == -2) { cursorY += lastHeight; y = cursorY; }

					try {
						// The image height is subtracted after the flip so that y names the
						// image's top edge.
						doc.DrawImage(tmpFn, (CUtil.StringToDouble(params[0]) + marginLeft)*scale, (pageHeight - (y + marginTop))*scale - heightToUse.value, widthToUse.value, heightToUse.value);
					}
					catch(Exception e) {}
				}

				lastHeight = heightToUse.value/scale;
				return true;
			}
			else if(tag.value.equalsIgnoreCase("IB")) { // draw bar code
				if(paramCount.value != 14) {
					appendLog(693, CDadosCarregados.buildPrinterMessage(5, "IB", -1, ""));
					return false;
				}
				// An empty bar code value draws nothing and still succeeds.
				String barcodeToUse = applyCharMap(formatValueRef(params[0], params[1], "N", "-1"));
				if(barcodeToUse.equals("")) return true;
				new File(CUtil.toPathWithSeparator(dataFolder, false) + "KPrinter_Temp").mkdirs();
				// Each bar code gets its own numbered file, so images within one job do not
				// overwrite each other.
				String filenameIB = CUtil.toForwardSlashes(CUtil.toPathWithSeparator(dataFolder, false) + "KPrinter_Temp\\KPrinter_TempFile_" + CUtil.intToString(tempFileIndex) + ".jpg");
				tempFileIndex ++;
				int lastBarcodeType = CUtil.StringToInt(params[2]);
				double horizontalBar = CUtil.StringToDouble(params[3]);
				double verticalBar = CUtil.StringToDouble(params[4]);
				double width = CUtil.StringToDouble(params[5]);
				double height = CUtil.StringToDouble(params[6]);
				boolean showText = (params[7].equals("1") || params[7].equalsIgnoreCase("Y"));
				int code128Factor = CUtil.StringToInt(params[8]);
				double wideRatio = CUtil.StringToDouble(params[9]);
				int degrees = CUtil.StringToInt(params[10]);
				boolean checksum = (params[11].equals("1") || params[11].equalsIgnoreCase("Y"));
				int minQuietZone = CUtil.StringToInt(params[12]);
				boolean interpretFNC = (params[13].equals("1") || params[13].equalsIgnoreCase("Y"));

				if(drawRaw) { offsetY -= verticalBar; drawRaw = false; }
				ensureSpace(verticalBar, height, false);

				if(verticalBar >= 0) { verticalBar += offsetY; cursorY = verticalBar; }
				else if(verticalBar == -1) { verticalBar = cursorY; }
				else if(verticalBar == -2) { cursorY += lastHeight; verticalBar = cursorY; }

				int code128NarrowBarWidth = code128Factor;
				// Narrow bar widths of 0 or 1 become 2.
				if(code128NarrowBarWidth <= 1) code128NarrowBarWidth = 2;
				// Any rotation other than 90, 180 or 270 is treated as 0.
				if(degrees != 90 && degrees != 180 && degrees != 270) degrees = 0;
				// the bar code image is rendered at 4 pixels per unit
				double w = width*4, h = height*4;
				w *= this.scale; h *= this.scale;

				String errorMsg = renderBarcode(filenameIB, barcodeToUse, lastBarcodeType, (int)w, (int)h, showText, code128NarrowBarWidth, wideRatio, degrees, minQuietZone, checksum, 2);
				// A non-empty message from the renderer aborts the command and is logged.
				if(errorMsg.equals("") == false) { appendLog(694, CDadosCarregados.getPrinterMessage(23)+"\r\n"+errorMsg); return false; }

				Bitmap theImg = null;
				String imagePathToUse = filenameIB;
				try {
					theImg = BitmapFactory.decodeStream(new FileInputStream(imagePathToUse));
				}
				catch(Exception | Error e) {}

				if(theImg != null) {
					// Dividing pixels by 4 undoes the render density. A 240 px image is drawn 60
					// wide, that is width*scale, and lastHeight returns to the requested layout
					// height.
					doc.DrawImage(imagePathToUse, (horizontalBar + marginLeft)*this.scale, (pageHeight - ((verticalBar + marginTop) + (double)theImg.getHeight()/4/this.scale))*this.scale, (double)theImg.getWidth()/4, (double)theImg.getHeight()/4);
					lastHeight = (double)theImg.getHeight()/4/this.scale;
				}
			}
			else if(tag.value.equalsIgnoreCase("CX")) {
				if(paramCount.value != 5) {
					appendLog(333, CDadosCarregados.buildPrinterMessage(5, "CX", -1, ""));
					return false;
				}
				double yy1 = CUtil.StringToDouble(params[1]);
				double yy2 = CUtil.StringToDouble(params[3]);

				// Boxes and lines reset the offset against their upper edge.
				if(drawRaw) { offsetY -= Math.min(yy1, yy2); drawRaw = false; }
				// When yy1 is absolute, yy2 is the bottom coordinate. When yy1 is negative, yy2 is
				// a height below the new top. For example, with yy1 -1 and yy2 10 the box runs
				// from cursorY to cursorY+10.
				if(yy1 >= 0) ensureSpace(yy1, yy2-yy1, false);
				else ensureSpace(yy1, yy2, false);

				if(yy1 >= 0) { yy1 += offsetY; yy2 += offsetY; cursorY = yy1; }
				else if(yy1 == -1) { yy1 = cursorY; yy2 = yy1 + yy2; }
				else if(yy1 < -1) { cursorY += lastHeight; yy1 = cursorY; yy2 = yy1 + yy2; }

				// The width is x2 - x1, and the flipped yy2 gives the bottom edge.
				doc.DrawRectangle(CUtil.StringToInt(params[4])*scale, (CUtil.StringToInt(params[0]) + marginLeft)*scale, (pageHeight - (marginTop + yy2))*scale, (double)(CUtil.StringToInt(params[2]) - CUtil.StringToInt(params[0]))*scale, (yy2 - yy1)*scale);

				lastHeight = yy2 - yy1;
				return true;
			}
			else if(tag.value.equalsIgnoreCase("CF")) {
				if(paramCount.value != 4) {
					appendLog(335, CDadosCarregados.buildPrinterMessage(5, "CF", -1, ""));
					return false;
				}
				double yy = CUtil.StringToDouble(params[1]);

				// Subtracting the radius puts the circle's top edge at the old offset. For
				// example, with offsetY 40, yy 15 and radius 5, offsetY becomes 30 and the centre
				// lands at 45.
				if(drawRaw) { offsetY -= yy - CUtil.StringToDouble(params[2]); drawRaw = false; }
				ensureSpace(yy, CUtil.StringToDouble(params[2]), false);

				if(yy >= 0) { yy = offsetY + yy; cursorY = yy; }
				else if(yy == -1) { yy = cursorY; }
				else if(yy < -1) { cursorY += lastHeight; yy = cursorY; }

				doc.DrawCircle(CUtil.StringToInt(params[3])*scale, (CUtil.StringToInt(params[0]) + marginLeft)*scale, (pageHeight - (yy + marginTop))*scale, CUtil.StringToDouble(params[2])*scale);

				lastHeight = CUtil.StringToInt(params[2]);
				return true;
			}
			else if(tag.value.equalsIgnoreCase("LN")) {
				if(paramCount.value != 5) {
					appendLog(337, CDadosCarregados.buildPrinterMessage(5, "LN", -1, ""));
					return false;
				}
				double yy1 = CUtil.StringToDouble(params[1]);
				double yy2 = CUtil.StringToDouble(params[3]);

				if(drawRaw) { offsetY -= Math.min(yy1, yy2); drawRaw = false; }
				// The space check starts at the smaller y of an absolute line. For relative lines
				// yy2 is taken as an offset below the start.
				if(yy1 > 0) {
					if(yy1 <= yy2) ensureSpace(yy1, yy2-yy1, false);
					else ensureSpace(yy2, yy1-yy2, false);
				}
				else ensureSpace(yy1, yy2, false);

				if(yy1 >= 0) { yy1 += offsetY; yy2 += offsetY; cursorY = yy1; }
				else if(yy1 == -1) { yy1 = cursorY; yy2 = yy1 + yy2; }
				else if(yy1 < -1) { cursorY += lastHeight; yy1 = cursorY; yy2 = yy1 + yy2; }

				// a zero thickness draws the thinnest line, but keeps a small offset for positioning
				double lineWidth;
				double thick;
				if(CUtil.StringToDouble(params[4]) == 0) { thick = 0.002f; lineWidth = 0; }
				else { thick = Math.abs(CUtil.StringToDouble(params[4]))*scale; lineWidth = thick; }
				// A leading minus marks a dashed line. The absolute value is still used as the
				// thickness.
				boolean isDashed = CUtil.leftSubstring(params[4], 1).equals("-");
				double x1 = (CUtil.StringToDouble(params[0]) + marginLeft)*scale, y1 = (pageHeight - (marginTop + yy1))*scale, x2 = (CUtil.StringToDouble(params[2]) + marginLeft)*scale, y2 = (pageHeight - (marginTop + yy2))*scale;

				// A dashed vertical line moves right, and a horizontal one moves down, by
				// ceil(thick/scale) layout units. It is then pulled back by thick. For example,
				// thick 0.5 at scale 1 gives a net shift of 0.5.
				if(isDashed) {
					if(x1 == x2) { x2 = (CUtil.StringToDouble(params[0]) + Math.ceil(thick/scale) + marginLeft)*scale - thick; x1 = x2; }
					else if(y1 == y2) { y1 = (pageHeight - (yy1 + Math.ceil(thick/scale) + marginTop))*scale + thick; y2 = y1; }
				}
				// Straight lines move by half their thickness, so the stroke lies to the right of
				// or below the given coordinate instead of centred on it.
				if(x1 == x2) { x1 += thick/2; x2 = x1; }
				else if(y1 == y2) { y2 = y1 - thick/2; y1 = y2; }

				doc.DrawLine(lineWidth, x1, y1, x2, y2);

				lastHeight = yy2 - yy1;
				return true;
			}
			else if(tag.value.equalsIgnoreCase("CT")) {
				if(paramCount.value != 4) {
					appendLog(339, CDadosCarregados.buildPrinterMessage(5, "CT", -1, ""));
					return false;
				}
				// While an AP block is open, text is only appended to accumulated. Alignment and
				// position are applied once, at /AP.
				if(capturing==true) {
					accumulated += outText.value;
					return true;
				}

				// Any alignment other than R or C takes the truncateToWidth branch.
				if(params[0].equalsIgnoreCase("R")) { outText.value = padToWidth(outText.value, CUtil.StringToInt(params[3])); }
				else if(params[0].equalsIgnoreCase("C")) { outText.value = centerToWidth(outText.value, CUtil.StringToInt(params[3])); }
				else outText.value = truncateToWidth(outText.value, CUtil.StringToInt(params[3]));

				double yy = CUtil.StringToDouble(params[2]);

				if(drawRaw) { offsetY -= yy; drawRaw = false; }
				// One text line is fontSize*1.15 in layout units, rounded to three decimals. For
				// example, fontSize 10 at scale 2 gives 5.75.
				double thisSize = CUtil.roundToDecimals(fontSize*1.15/scale, 3);
				ensureSpace(yy, thisSize, false);

				// -1 keeps the current line, other negative values move below the last item
				if(yy >= 0) { cursorY = yy + offsetY; }
				else if(yy != -1) { cursorY += lastHeight; }
				// The line height is subtracted so that cursorY marks the top of the text line.
				drawText((CUtil.StringToInt(params[1]) + marginLeft)*scale, (pageHeight - (cursorY + marginTop) - thisSize)*scale, outText.value);
				lastHeight = thisSize;
				return true;
			}
			else if(tag.value.equalsIgnoreCase("CA"))  {
				if(paramCount.value != 8) {
					appendLog(341, CDadosCarregados.buildPrinterMessage(5, "CA", -1, ""));
					return false;
				}

				String valueText = formatValueRef(params[0], params[1], params[2], params[7]);

				// Captured values are appended before fitting, so params[3] and params[6] have no
				// effect while capturing.
				if(capturing==true) {
					accumulated += valueText;
				}
				else {
					String fittedText;
					if(params[3].equalsIgnoreCase("R")) { fittedText = padToWidth(valueText, CUtil.StringToInt(params[6])); }
					else if(params[3].equalsIgnoreCase("C")) { fittedText = centerToWidth(valueText, CUtil.StringToInt(params[6])); }
					else fittedText = truncateToWidth(valueText, CUtil.StringToInt(params[6]));

					double yy = CUtil.StringToDouble(params[5]);

					if(drawRaw) { offsetY -= yy; drawRaw = false; }
					double thisSize = CUtil.roundToDecimals(fontSize*1.15/scale, 3);
					ensureSpace(yy, thisSize, false);

					if(yy >= 0) { cursorY = yy + offsetY; }
					else if(yy != -1) { cursorY += lastHeight; }
					drawText((CUtil.StringToInt(params[4]) + marginLeft)*scale, (pageHeight - (cursorY + marginTop) - thisSize)*scale, fittedText);
					lastHeight = thisSize;
				}
				return true;
			}
			else if(tag.value.equalsIgnoreCase("CM"))  {
				if(paramCount.value != 9) {
					appendLog(786, CDadosCarregados.buildPrinterMessage(5, "CM", -1, ""));
					return false;
				}

				String valueText = formatValueRef(params[0], params[1], params[2], params[7]);

				if(capturing==true) {
					accumulated += valueText;
				}
				else {
					double yy = CUtil.StringToDouble(params[5]);

					if(drawRaw) { offsetY -= yy; drawRaw = false; }
					double requestedHeightMM = CUtil.StringToDouble(params[8]);

					// Any height that is not >= 0, including NaN, selects line-by-line output.
					if(!(requestedHeightMM >= 0)) {
						// no box height: print the text line by line
						StringHolder remainingMM = new StringHolder(normalizeNewlines(valueText));

						String remainingLine = wrapNextLine(remainingMM, CUtil.StringToInt(params[6]));
						boolean isFirstMultiline = true;
						// The loop runs while either the current line or the rest is non-empty.
						// Empty lines inside the text therefore still advance.
						while(remainingLine.equals("") == false || remainingMM.value.equals("") == false) {
							double lineY = CUtil.StringToInt(params[5]);
							if(isFirstMultiline == true) isFirstMultiline = false;
							else {
								// After the first line, -1 becomes -2 so each line goes below the
								// previous one. offsetY also grows by one line each time and stays
								// raised afterwards, so later absolute positions are pushed down
								// as well.
								if(lineY == -1) lineY = -2;
								offsetY += lastHeight;
							}
							if(drawRaw) { offsetY -= lineY; drawRaw = false; }
							String lineText;
							if(params[3].equalsIgnoreCase("R")) { lineText = padToWidth(remainingLine, CUtil.StringToInt(params[6])); }
							else if(params[3].equalsIgnoreCase("C")) { lineText = centerToWidth(remainingLine, CUtil.StringToInt(params[6])); }
							else lineText = truncateToWidth(remainingLine, CUtil.StringToInt(params[6]));

							double thisSize = CUtil.roundToDecimals(fontSize*1.15/scale, 3);
							ensureSpace(lineY, thisSize, false);

							if(lineY >= 0) { cursorY = lineY + offsetY; }
							else if(lineY != -1) { cursorY += lastHeight; }
							drawText((CUtil.StringToInt(params[4]) + marginLeft)*scale, (pageHeight - (cursorY + marginTop) - thisSize)*scale, lineText);
							lastHeight = thisSize;

							remainingLine = wrapNextLine(remainingMM, CUtil.StringToInt(params[6]));
						}
						return true;
					}

					ensureSpace(yy, requestedHeightMM, false);

					if(yy >= 0) { cursorY = yy + offsetY; }
					else if(yy != -1) { cursorY += lastHeight; }

					// The box spans params[6] wide and requestedHeightMM down from cursorY.
					drawTextBox((CUtil.StringToInt(params[4]) + marginLeft)*scale, (pageHeight - (cursorY + marginTop))*scale, (CUtil.StringToInt(params[4]) + CUtil.StringToInt(params[6]) + marginLeft)*scale, (pageHeight - (cursorY + marginTop) - requestedHeightMM)*scale, params[3], valueText);
					lastHeight = requestedHeightMM;
				}
				return true;
			}
			else if(tag.value.equalsIgnoreCase("DN"))  {
				if(paramCount.value != 5) {
					appendLog(345, CDadosCarregados.buildPrinterMessage(5, "DN", -1, ""));
					return false;
				}
				if(copies2 != CUtil.StringToInt(params[0])) return true; // only printed on the matching copy
				if(capturing==true) {
					accumulated += outText.value;
					return true;
				}

				if(params[1].equalsIgnoreCase("R")) { outText.value = padToWidth(outText.value, CUtil.StringToInt(params[4])); }
				else if(params[1].equalsIgnoreCase("C")) { outText.value = centerToWidth(outText.value, CUtil.StringToInt(params[4])); }
				else outText.value = truncateToWidth(outText.value, CUtil.StringToInt(params[4]));

				double yy = CUtil.StringToDouble(params[3]);

				if(drawRaw) { offsetY -= yy; drawRaw = false; }
				double thisSize = CUtil.roundToDecimals(fontSize*1.15/scale, 3);
				ensureSpace(yy, thisSize, false);

				if(yy >= 0) { cursorY = yy + offsetY; }
				else if(yy != -1) { cursorY += lastHeight; }
				drawText((CUtil.StringToInt(params[2]) + marginLeft)*scale, (pageHeight - (cursorY + marginTop) - thisSize)*scale, outText.value);
				lastHeight = thisSize;
				return true;
			}
			else if(tag.value.equalsIgnoreCase("AP"))  {
				if(paramCount.value != 0) {
					appendLog(360, CDadosCarregados.buildPrinterMessage(5, "AP", -1, ""));
					return false;
				}
				// A second AP before /AP discards text captured so far.
				accumulated = "";
				capturing = true;
				return true;
			}
			else if(tag.value.equalsIgnoreCase("/AP"))  {
				if(paramCount.value != 4) {
					appendLog(361, CDadosCarregados.buildPrinterMessage(5, "/AP", -1, ""));
					return false;
				}
				// The captured text is drawn as one fitted line at the position given here.
				capturing = false;

				if(params[0].equalsIgnoreCase("R")) { accumulated = padToWidth(accumulated, CUtil.StringToInt(params[3])); }
				else if(params[0].equalsIgnoreCase("C")) { accumulated = centerToWidth(accumulated, CUtil.StringToInt(params[3])); }
				else accumulated = truncateToWidth(accumulated, CUtil.StringToInt(params[3]));

				double yy = CUtil.StringToDouble(params[2]);

				if(drawRaw) { offsetY -= yy; drawRaw = false; }
				double thisSize = CUtil.roundToDecimals(fontSize*1.15/scale, 3);
				String textToDraw = accumulated;
				ensureSpace(yy, thisSize, false);

				if(yy >= 0) { cursorY = yy + offsetY; }
				else if(yy != -1) { cursorY += lastHeight; }
				drawText((CUtil.StringToInt(params[1]) + marginLeft)*scale, (pageHeight - (cursorY + marginTop) - thisSize)*scale, textToDraw);
				lastHeight = thisSize;
				return true;
			}
			else if(tag.value.equalsIgnoreCase("BR"))  {
				if(paramCount.value != 0 && paramCount.value != 1) {
					appendLog(363, CDadosCarregados.buildPrinterMessage(5, "BR", -1, ""));
					return false;
				}
				if(capturing==true) {
					// While capturing, a break becomes CRLF in the text instead of moving the
					// cursor.
					accumulated += "\r\n";
					return true;
				}
				// Without a parameter the cursor advances by the last item's height. lastHeight is
				// then reset to one text line, so a following -2 moves exactly one line.
				double heightToUse = paramCount.value == 0 ? lastHeight : CUtil.StringToDouble(params[0]);
				ensureSpace(cursorY, heightToUse, false);
				cursorY += heightToUse;
				lastHeight = CUtil.roundToDecimals(fontSize*1.15/scale, 3);
				return true;
			}
			else if(tag.value.equalsIgnoreCase("DA"))  {
				if(paramCount.value != 4) {
					appendLog(365, CDadosCarregados.buildPrinterMessage(5, "DA", -1, ""));
					return false;
				}
				StringHolder dateValue = new StringHolder("");
				CUtil.setCurrentDateAndTime(dateValue, null); // get today's date
				dateValue.value = CUtil.formatDateByPattern(dateValue.value, dateFormat);

				if(capturing==true) {
					accumulated += dateValue.value;
					return true;
				}

				if(params[0].equalsIgnoreCase("R")) { dateValue.value = padToWidth(dateValue.value, CUtil.StringToInt(params[3])); }
				else if(params[0].equalsIgnoreCase("C")) { dateValue.value = centerToWidth(dateValue.value, CUtil.StringToInt(params[3])); }
				else dateValue.value = truncateToWidth(dateValue.value, CUtil.StringToInt(params[3]));

				double yy = CUtil.StringToDouble(params[2]);

				if(drawRaw) { offsetY -= yy; drawRaw = false; }
				double thisSize = CUtil.roundToDecimals(fontSize*1.15/scale, 3);
				ensureSpace(yy, thisSize, false);

				if(yy >= 0) { cursorY = yy + offsetY; }
				else if(yy != -1) { cursorY += lastHeight; }
				drawText((CUtil.StringToInt(params[1]) + marginLeft)*scale, (pageHeight - (cursorY + marginTop) - thisSize)*scale, dateValue.value);
				lastHeight = thisSize;
				return true;
			}
			else if(tag.value.equalsIgnoreCase("HA"))  {
				if(paramCount.value != 4) {
					appendLog(367, CDadosCarregados.buildPrinterMessage(5, "HA", -1, ""));
					return false;
				}
				StringHolder timeValue = new StringHolder("");
				CUtil.setCurrentDateAndTime(null, timeValue); // get the current time
				timeValue.value = CUtil.formatDateTimeByPattern(timeValue.value, timeFormat);

				if(capturing==true) {
					accumulated += timeValue.value;
					return true;
				}

				if(params[0].equalsIgnoreCase("R")) { timeValue.value = padToWidth(timeValue.value, CUtil.StringToInt(params[3])); }
				else if(params[0].equalsIgnoreCase("C")) { timeValue.value = centerToWidth(timeValue.value, CUtil.StringToInt(params[3])); }
				else timeValue.value = truncateToWidth(timeValue.value, CUtil.StringToInt(params[3]));

				double yy = CUtil.StringToDouble(params[2]);

				if(drawRaw) { offsetY -= yy; drawRaw = false; }
				double thisSize = CUtil.roundToDecimals(fontSize*1.15/scale, 3);
				ensureSpace(yy, thisSize, false);

				if(yy >= 0) { cursorY = yy + offsetY; }
				else if(yy != -1) { cursorY += lastHeight; }
				drawText((CUtil.StringToInt(params[1]) + marginLeft)*scale, (pageHeight - (cursorY + marginTop) - thisSize)*scale, timeValue.value);
				lastHeight = thisSize;
				return true;
			}
			else if(tag.value.equalsIgnoreCase("PN"))  {
				if(paramCount.value != 4) {
					appendLog(369, CDadosCarregados.buildPrinterMessage(5, "PN", -1, ""));
					return false;
				}
				String numberText = CUtil.intToString(pageNumber);

				if(capturing==true) {
					accumulated += numberText;
					return true;
				}

				String fittedText;
				if(params[0].equalsIgnoreCase("R")) { fittedText = padToWidth(numberText, CUtil.StringToInt(params[3])); }
				else if(params[0].equalsIgnoreCase("C")) { fittedText = centerToWidth(numberText, CUtil.StringToInt(params[3])); }
				else fittedText = truncateToWidth(numberText, CUtil.StringToInt(params[3]));

				double yy = CUtil.StringToDouble(params[2]);

				if(drawRaw) { offsetY -= yy; drawRaw = false; }
				double thisSize = CUtil.roundToDecimals(fontSize*1.15/scale, 3);
				ensureSpace(yy, thisSize, false);

				if(yy >= 0) { cursorY = yy + offsetY; }
				else if(yy != -1) { cursorY += lastHeight; }
				drawText((CUtil.StringToInt(params[1]) + marginLeft)*scale, (pageHeight - (cursorY + marginTop) - thisSize)*scale, fittedText);
				lastHeight = thisSize;
				return true;
			}
			else if(tag.value.equalsIgnoreCase("PT"))  {
				if(paramCount.value != 4) {
					appendLog(882, CDadosCarregados.buildPrinterMessage(5, "PT", -1, ""));
					return false;
				}
				String numberText = CUtil.intToString(pageTotal);

				if(capturing==true) {
					accumulated += numberText;
					return true;
				}

				String fittedText;
				if(params[0].equalsIgnoreCase("R")) { fittedText = padToWidth(numberText, CUtil.StringToInt(params[3])); }
				else if(params[0].equalsIgnoreCase("C")) { fittedText = centerToWidth(numberText, CUtil.StringToInt(params[3])); }
				else fittedText = truncateToWidth(numberText, CUtil.StringToInt(params[3]));

				double yy = CUtil.StringToDouble(params[2]);

				if(drawRaw) { offsetY -= yy; drawRaw = false; }
				double thisSize = CUtil.roundToDecimals(fontSize*1.15/scale, 3);
				ensureSpace(yy, thisSize, false);

				if(yy >= 0) { cursorY = yy + offsetY; }
				else if(yy != -1) { cursorY += lastHeight; }
				drawText((CUtil.StringToInt(params[1]) + marginLeft)*scale, (pageHeight - (cursorY + marginTop) - thisSize)*scale, fittedText);
				lastHeight = thisSize;
				return true;
			}
			else if(tag.value.equalsIgnoreCase("TP"))  {
				if(paramCount.value != 0) {
					appendLog(372, CDadosCarregados.buildPrinterMessage(5, "TP", -1, ""));
					return false;
				}
				// TP is accepted with no effect.
				return true;
			}
		}

		// header, footer and section blocks are tracked even while output is suppressed
		if(tag.value.equalsIgnoreCase("PH"))  {
			// headerBuffer collects the header text until /PH.
			inHeader = true;
			headerBuffer = new StringBuilder();
			return true;
		}
		else if(tag.value.equalsIgnoreCase("/PH"))  {
			inHeader = false;
			currentText = headerBuffer.toString();
			headerBuffer = null;
			// Everything from the last '<' on is cut off, which removes the closing tag text from
			// the stored header. For example, "ABC<" becomes "ABC".
			if(currentText.equals("")) return true;
			while(CUtil.rightSubstring(currentText, 1).equals("<") == false) currentText = CUtil.leftSubstring(currentText, currentText.length()-1);
			currentText = CUtil.leftSubstring(currentText, currentText.length()-1);
			return true;
		}
		else if(tag.value.equalsIgnoreCase("PF"))  {
			cutPaper = true;
			// Footer positions are measured from the top margin again, without any offset
			// accumulated on the page.
			offsetY = 0;
			return true;
		}
		else if(tag.value.equalsIgnoreCase("/PF"))  {
			return true;
		}
		else if(tag.value.equalsIgnoreCase("PD"))  {
			if(paramCount.value != 1) {
				appendLog(722, CDadosCarregados.buildPrinterMessage(5, "PD", -1, ""));
				return false;
			}
			// Field numbers are 1-based in the command and 0-based in the arrays.
			int thisField = ensureCapacity2(CUtil.StringToInt(params[0])-1);
			// A fresh detailBuf is started only while hasAnyValueB() is false, before this field
			// is marked active. Nested PD blocks share the outer buffer.
			if(hasAnyValueB()==false) detailBuf = new StringBuilder();
			placeholderActive[thisField] = true;
			placeholderValues[thisField] = "";
			CUtil.appendField(detailIndexes, CUtil.intToString(thisField));
			return true;
		}
		else if(tag.value.equalsIgnoreCase("/PD")) {
			StringHolder lastField = new StringHolder("0");
			// detailIndexes works as a stack, so /PD closes the most recently opened PD. An empty
			// stack yields field 0.
			CUtil.popLastField(detailIndexes, lastField);
			int thisField = CUtil.StringToInt(lastField.value);
			placeholderActive[thisField] = false;
			// Only when hasAnyValueB() is false after deactivation is the buffer copied and
			// released.
			if(hasAnyValueB() == false) {
				if(detailBuf == null) placeholderValues[thisField] = "";
				else placeholderValues[thisField] = detailBuf.toString();
				detailBuf = null;
			}
			if(placeholderValues[thisField].equals("")) return true;
			// drop the trailing closing tag
			while(placeholderValues[thisField].endsWith("<") == false) { placeholderValues[thisField] = CUtil.leftSubstring(placeholderValues[thisField], placeholderValues[thisField].length()-1); }
			placeholderValues[thisField] = CUtil.leftSubstring(placeholderValues[thisField], placeholderValues[thisField].length()-1);
			return true;
		}
		else if(tag.value.equalsIgnoreCase("LP"))  {
			if(paramCount.value != 2) {
				appendLog(373, CDadosCarregados.buildPrinterMessage(5, "LP", -1, ""));
				return false;
			}
			int thisField = ensureCapacity2(CUtil.StringToInt(params[0])-1);
			// The block height is stored per field for drawSection.
			blockHeights[thisField] = CUtil.StringToDouble(params[1]);
			if(hasAnyValueA()==false) listBuffer = new StringBuilder();
			listActive[thisField] = true;
			listValues[thisField] = "";
			CUtil.appendField(listIndexes, CUtil.intToString(thisField));
			return true;
		}
		else if(tag.value.equalsIgnoreCase("/LP"))  {
			StringHolder lastField = new StringHolder("0");
			CUtil.popLastField(listIndexes, lastField);
			int thisField = CUtil.StringToInt(lastField.value);
			listActive[thisField] = false;
			// Only when hasAnyValueA() is false after deactivation is the buffer copied and
			// released.
			if(hasAnyValueA() == false) {
				if(listBuffer == null) listValues[thisField] = "";
				else listValues[thisField] = listBuffer.toString();
				listBuffer = null;
			}
			if(listValues[thisField].equals("")) return true;
			// Trimming stops at an empty string as well as at '<'.
			while(listValues[thisField].endsWith("<") == false && listValues[thisField].equals("") == false) { listValues[thisField] = CUtil.leftSubstring(listValues[thisField], listValues[thisField].length()-1); }
			listValues[thisField] = CUtil.leftSubstring(listValues[thisField], listValues[thisField].length()-1);
			// The section is drawn when an LP block closes while hasAnyValueA() is false.
			// Otherwise its text is only stored.
			if(hasAnyValueA()==false) return drawSection(thisField);
			else return true;
		}

		return true;
	}

    boolean createPage() {
        return doc.NewPDFPage(pageWidth * scale, pageHeight * scale, fontSize);
    }

    float measureWidth(String str) {
        return (float) (doc.GetTextWidth(str) / scale);
    }

    /**
     * Takes one output line off the front of workingText and leaves the rest there, returning ""
     * once the text is used up. A carriage return ends the line only if the text before it fits
     * wrapWidth; otherwise words are packed greedily up to wrapWidth.
     */
    String wrapNextLine(StringHolder workingText, float wrapWidth) {
        String accumulated;
        if (workingText.value.equals("")) {
            return "";
        }
        int newlinePos = workingText.value.indexOf('\r');
        if (newlinePos >= 0 && measureWidth(CUtil.leftSubstring(workingText.value, newlinePos)) <= wrapWidth) {
            accumulated = CUtil.leftSubstring(workingText.value, newlinePos);
            workingText.value = CUtil.substringFrom(workingText.value, newlinePos + 1);
            return accumulated;
        }
        int spacePos = workingText.value.indexOf(' ');
        // With no space left, the whole remainder is truncated to fit and the cut-off characters
        // are dropped, not carried to the next line.
        if (spacePos < 0) {
            String result = truncateToWidth(workingText.value, wrapWidth);
            workingText.value = "";
            return result;
        }
        accumulated = CUtil.leftSubstring(workingText.value, spacePos);
        workingText.value = CUtil.substringFrom(workingText.value, spacePos + 1);
        // A first word wider than wrapWidth is truncated, and its cut-off tail is lost.
        if (measureWidth(accumulated) > wrapWidth) {
            return truncateToWidth(accumulated, wrapWidth);
        }
        while (true) {
            spacePos = workingText.value.indexOf(' ');
            String candidate;
            if (spacePos < 0) {
                candidate = accumulated + " " + workingText.value;
            } else {
                candidate = accumulated + " " + CUtil.leftSubstring(workingText.value, spacePos);
            }
            if (measureWidth(candidate) > wrapWidth) {
                return accumulated;
            }
            if (spacePos < 0) {
                accumulated = accumulated + " " + workingText.value;
                workingText.value = "";
                return accumulated;
            }
            accumulated = accumulated + " " + CUtil.leftSubstring(workingText.value, spacePos);
            workingText.value = CUtil.substringFrom(workingText.value, spacePos + 1);
        }
    }

    /**
     * Right-aligns by prepending spaces. The result is never wider than targetWidth, a negative
     * target counts as zero, too-wide text loses characters from the right, and empty input stays
     * empty.
     */
    String padToWidth(String str, float targetWidth) {
        if (str.length() <= 0) {
            return str;
        }
        float minWidth = targetWidth < 0.0F ? 0.0F : targetWidth;
        double width = doc.GetTextWidth(str) / scale;
        if (width > minWidth) {
            while (width > minWidth) {
                str = CUtil.leftSubstring(str, str.length() - 1);
                width = doc.GetTextWidth(str) / scale;
            }
        } else if (width < minWidth) {
            while (width < minWidth) {
                str = " " + str;
                width = doc.GetTextWidth(str) / scale;
            }
            // The loop stops on the space that reached or passed the target, so dropping that one
            // leading space brings the width back below it.
            str = CUtil.rightSubstring(str, str.length() - 1);
        }
        return str;
    }

    String truncateToWidth(String str, float targetWidth) {
        float minWidth = targetWidth < 0.0F ? 0.0F : targetWidth;
        double width = doc.GetTextWidth(str) / scale;
        if (width > minWidth) {
            while (width > minWidth) {
                str = CUtil.leftSubstring(str, str.length() - 1);
                width = doc.GetTextWidth(str) / scale;
            }
        }
        return str;
    }

    /**
     * Same rules as padToWidth, but spaces go on both sides; the last pair is removed again, one
     * from each end, so the result stays under targetWidth.
     */
    String centerToWidth(String str, float targetWidth) {
        if (str.length() <= 0) {
            return str;
        }
        float minWidth = targetWidth < 0.0F ? 0.0F : targetWidth;
        double width = doc.GetTextWidth(str) / scale;
        if (width > minWidth) {
            while (width > minWidth) {
                str = CUtil.leftSubstring(str, str.length() - 1);
                width = doc.GetTextWidth(str) / scale;
            }
        } else if (width < minWidth) {
            while (width < minWidth) {
                str = " " + str + " ";
                width = doc.GetTextWidth(str) / scale;
            }
            str = CUtil.rightSubstring(str, str.length() - 1);
            str = CUtil.leftSubstring(str, str.length() - 1);
        }
        return str;
    }

    // Runs the page-start pass, then the row pass of every block currently being drawn
    boolean layoutAll() {
        StringHolder lineBuf = new StringHolder("");
        String[] tagParts = new String[60];
        IntHolder tagCount = new IntHolder(0);

        lastRow = 0;
        while (dispatchCommand(lineBuf, tagParts, tagCount)) {
        }

        lastRow = -1;
        for (int i = 0; i < lineCount; i++) {
            // Only blocks whose flag is 0, that is, inside drawSection, get their section pass
            // repeated on the new page.
            if (blockFlags[i] >= 0 && !layoutSection(i)) {
                return false;
            }
        }
        return true;
    }

    boolean layoutSection(int sectionIndex) {
        StringHolder lineBuf = new StringHolder("");
        String[] tagParts = new String[60];
        IntHolder tagCount = new IntHolder(0);

        rowStates[sectionIndex] = 0;
        while (dispatchCommand(lineBuf, tagParts, tagCount)) {
        }
        rowStates[sectionIndex] = -1;
        return true;
    }

    /**
     * Runs the footer pass from offsetY 0. When ratio is 0 no footer is reserved and
     * nothing is dispatched.
     */
    boolean layoutPasses() {
        if (ratio == 0.0) {
            return true;
        }
        StringHolder lineBuf = new StringHolder("");
        String[] tagParts = new String[60];
        IntHolder tagCount = new IntHolder(0);

        layoutPass = 0;
        offsetY = 0.0;
        while (dispatchCommand(lineBuf, tagParts, tagCount)) {
        }
        layoutPass = -1;
        return true;
    }

    /**
     * Runs the command stream once per row until the block is finished. Before each row of
     * positive height it checks the fit below cursorY plus lastHeight, which may start a new page.
     * The flag stays 0 meanwhile so a page break repeats this block's section pass.
     */
    boolean drawSection(int sectionIndex) {
        StringHolder lineBuf = new StringHolder("");
        String[] tagParts = new String[60];
        IntHolder tagCount = new IntHolder(0);

        blockFlags[sectionIndex] = 0;
        drawRaw = false;

        while (!blocks[sectionIndex].enabled) {
            if (blockHeights[sectionIndex] > 0.0) {
                ensureSpace(-2.0, blockHeights[sectionIndex], currentText.equals(""));
            }
            while (dispatchCommand(lineBuf, tagParts, tagCount)) {
            }
            offsetY += blockHeights[sectionIndex];
            blockFlags[sectionIndex] = 0;
            CUtil.moveNext(blocks[sectionIndex]);
        }

        drawRaw = false;
        // Undoes the advance of the final row, so offsetY ends at the start of the last row drawn.
        offsetY -= blockHeights[sectionIndex];
        blockFlags[sectionIndex] = -1;
        return true;
    }

    boolean ensureSpace(double marker, double amount, boolean isText) {
        // marker = -1: check against cursorY
        // marker = -2: check against cursorY plus lastHeight
        // otherwise: check relative to offsetY plus marker
        if (pageHeight <= 0.0) {
            // A pageHeight of zero or less means there is no page limit, so every request fits.
            return true;
        }

        double availableHeight;
        // The full printable height is the limit when paper is cut, no footer is reserved, or the
        // footer itself is being drawn; otherwise ratio is the limit.
        if (cutPaper || ratio == 0.0 || layoutPass >= 0) {
            availableHeight = pageHeight - marginTop - bottomMargin;
        } else {
            availableHeight = ratio;
        }

        // The 0.1 tolerance stops rounding from forcing a break. With a limit of 200, cursorY 190
        // and amount 10, 200.1 >= 200 and the content fits.
        double available = availableHeight + 0.1;

        boolean hasRoom;
        if (marker == -1.0) {
            hasRoom = available >= cursorY + amount;
        } else if (marker == -2.0) {
            hasRoom = available >= cursorY + amount + lastHeight;
        } else {
            hasRoom = available >= marker + offsetY + amount;
        }

        if (hasRoom) {
            return true;
        }

        // Save text state before starting a new page
        boolean savedBold = bold;
        boolean savedItalic = italic;
        boolean savedUnderline = underline;
        boolean savedStrikethrough = italic2;
        String savedFontName = fontName;
        double savedFontSize = fontSize;
        int savedTextColor = textColor;

        // The footer goes on the old page first, except when cutting paper or when already inside
        // the footer pass, where it would recurse.
        if (!cutPaper && layoutPass < 0 && !layoutPasses()) {
            return false;
        }

        if (!createPage()) {
            appendLog(700, "ERROR: cannot create pdf page!");
            return false;
        }

        offsetY = 0.0;
        cursorY = 0.0;
        pageNumber++;
        drawRaw = isText;

        // These passes dispatch commands that may change the style, so the saved state is restored
        // below and the interrupted content keeps its font and colour.
        if (!layoutAll()) {
            return false;
        }

        if (bold != savedBold) {
            bold = savedBold;
        }
        if (italic != savedItalic) {
            italic = savedItalic;
        }
        if (underline != savedUnderline) {
            underline = savedUnderline;
        }
        if (italic2 != savedStrikethrough) {
            italic2 = savedStrikethrough;
        }
        if (!fontName.equals(savedFontName) || fontSize != savedFontSize) {
            fontName = savedFontName;
            fontSize = savedFontSize;
            applyFont();
        }
        if (textColor != savedTextColor) {
            textColor = savedTextColor;
            doc.SetForeColor(Color.red(textColor), Color.green(textColor), Color.blue(textColor));
        }
        return true;
    }

    void drawText(double x, double y, String text) {
        byte[] encoded = CUtil.toLatin1Bytes(text);
        byte[] nullTerm = new byte[encoded.length + 1];
        System.arraycopy(encoded, 0, nullTerm, 0, encoded.length);
        nullTerm[encoded.length] = 0;
        // The text goes both as a string and as NUL-terminated Latin-1 bytes. y is lowered by 15%
        // of the font size, e.g. 1.5 for a 10-point font.
        doc.DrawText(text, nullTerm, x, y + fontSize * 0.15);
    }

    void drawTextBox(double x, double y, double width, double height, String alignment, String text) {
        byte[] encoded = CUtil.toLatin1Bytes(text);
        byte[] nullTerm = new byte[encoded.length + 1];
        System.arraycopy(encoded, 0, nullTerm, 0, encoded.length);
        nullTerm[encoded.length] = 0;
        doc.DrawText2(text, nullTerm, x, y + fontSize * 0.15, width, height + fontSize * 0.15, alignment);
    }

    // ===== ESC/POS bitmap printing =====

    boolean printEscBitmap(String pdfPath) {
        new File(CUtil.toPathWithSeparator(dataFolder, false) + "KPrinter_Temp").mkdirs();
        bmpPath = CUtil.toForwardSlashes(CUtil.toPathWithSeparator(dataFolder, false) + "KPrinter_Temp\\KPrinter_ESC.BMP");
        // copies is reset before rendering. The loop below sends files numbered 001 up to copies -
        // 1, so nothing is sent unless renderPage raises copies.
        copies = 1;

        if (!renderPage(pdfPath, false, true, true, 8.0, false, "")) {
            return false;
        }
        if (dryRun) {
            return true;
        }

        String esc = String.valueOf((char) 27);

        for (int i = 1; i < copies; i++) {
            byteCount = 0;
            String copyPath = CUtil.toForwardSlashes(CUtil.toPathWithSeparator(dataFolder, false) + "KPrinter_Temp\\KPrinter_ESC_" + CUtil.padNumber(i, 3) + ".BMP");

            // ESC 3 24: set line spacing
            writeString(esc + "3" + String.valueOf((char) 24) + "\r\r");

            if (!sendBmpRaster(copyPath, 0.0)) {
                return false;
            }

            // ESC @: reset printer
            writeString(esc + "@");
            if (!sendJob(512, CDadosCarregados.printerWaitMillis)) {
                return false;
            }
        }

        // Repeat for the remaining copies
        copies2--;
        // Each remaining copy renders and sends the whole job again by recursion, one level per
        // copy.
        if (copies2 > 0) {
            return printEscBitmap(pdfPath);
        }
        return true;
    }

    boolean sendBmpRaster(String bmpFilePath, double xOffset) {
        TextFileReader reader = new TextFileReader(1000);
        if (!reader.openPlain(bmpFilePath)) {
            appendLog(823, "Error opening temporary image file for printing!");
            return false;
        }

        ByteHolder byteVal = new ByteHolder((byte) 0);
        StringHolder strVal = new StringHolder("");
        StringHolder strVal2 = new StringHolder("");
        StringHolder strVal3 = new StringHolder("");
        StringHolder strVal4 = new StringHolder("");
        StringHolder strVal5 = new StringHolder("");

        if (reader.readString(2, strVal) != 2) {              // bfType
            appendLog(824, "Invalid BMP file format!");
            reader.close2();
            return false;
        }
        if (!strVal.value.equals("BM")) {
            appendLog(825, "Invalid BMP file format!");
            reader.close2();
            return false;
        }
        if (reader.readString(8, strVal) != 8) {             // bfSize and reserved fields
            appendLog(826, "Invalid BMP file format!");
            reader.close2();
            return false;
        }
        if (reader.readString(4, strVal2) != 4) {             // bfOffBits
            appendLog(827, "Invalid BMP file format!");
            reader.close2();
            return false;
        }
        if (reader.readString(4, strVal3) != 4) {             // biSize
            appendLog(828, "Invalid BMP file format!");
            reader.close2();
            return false;
        }
        if (reader.readString(4, strVal4) != 4) {             // biWidth
            appendLog(829, "Invalid BMP file format!");
            reader.close2();
            return false;
        }
        if (reader.readString(4, strVal5) != 4) {             // biHeight
            appendLog(830, "Invalid BMP file format!");
            reader.close2();
            return false;
        }
        if (reader.readString(2, strVal) != 2) {             // biPlanes
            appendLog(831, "Invalid BMP file format!");
            reader.close2();
            return false;
        }
        // biBitCount must be 1
        if (reader.readString(2, strVal) != 2
                || !strVal.value.equals(String.valueOf((char) 1) + String.valueOf((char) 0))) {
            appendLog(832, "Invalid BMP file format!");
            reader.close2();
            return false;
        }

        // Skip the rest of the info header
        int headerSize = (int) readLittleEndian(strVal3.value, 4);
        // Example: a 40-byte info header leaves 40 - 16 = 24 bytes to skip.
        int extraBytes = headerSize - 4 - 4 - 4 - 2 - 2;
        if (reader.readString(extraBytes, strVal) != extraBytes) {
            appendLog(833, "Invalid BMP file format!");
            reader.close2();
            return false;
        }

        // First byte of palette entry 0: zero means bit value 0 is black
        if (reader.readString(1, strVal) != 1) {
            appendLog(834, "Invalid BMP file format!");
            reader.close2();
            return false;
        }
        // When palette entry 0 starts with zero, the clear bits are the ones turned into dots.
        boolean isInverted = strVal.value.charAt(0) == 0;

        // Skip to pixel data
        int dataOffset = (int) readLittleEndian(strVal2.value, 4);
        // The palette byte already read is subtracted. Example: offset 62 with a 40-byte header
        // gives 62 - 14 - 40 - 1 = 7 bytes.
        int skipBytes = dataOffset - 14 - headerSize - 1;
        if (reader.readString(skipBytes, strVal) != skipBytes) {
            appendLog(835, "Invalid BMP file format!");
            reader.close2();
            return false;
        }

        int width = (int) readLittleEndian(strVal4.value, 4);
        int height = (int) readLittleEndian(strVal5.value, 4);

        // Each BMP row is padded to a multiple of 4 bytes
        int bytesPerRow = (int) (Math.ceil(Math.ceil(width / 8.0) / 4.0) * 4.0);
        // Each band covers 24 scanlines, the height of one ESC * 33 image line. bandBytes is 3
        // bytes per column plus 12, e.g. 1164 for width 384.
        int totalBandRows = (int) Math.ceil(height / 24.0);
        int bandBytes = width * 3 + 12;
        short columnCount = (short) width;
        ensureCapacity(totalBandRows * bandBytes + bandBytes);

        int[] plane0 = new int[width];
        int[] plane1 = new int[width];
        int[] plane2 = new int[width];

        int[][] planes = new int[][]{plane0, plane1, plane2};

        String esc = String.valueOf((char) 27);
        // This adjustment, the one per band and the one after the loop sum to zero over n bands:
        // (n - 1) - 2n + (n + 1).
        byteCount += (totalBandRows - 1) * bandBytes;

        // A height that is not a multiple of 24 starts the first band partway up. Example: height
        // 50 leaves 2 rows, so filling starts at plane 2 with bit value 4.
        int currentPlaneRow = height % 24;
        int planeIndex;
        int bitMask;
        if (currentPlaneRow > 0) {
            planeIndex = 2 - currentPlaneRow / 8;
            bitMask = 1 << currentPlaneRow % 8;
        } else {
            bitMask = 1;
            planeIndex = 2;
        }

        int currentScanline = 0;
        while (currentScanline < height) {
            Arrays.fill(plane0, 0);
            Arrays.fill(plane1, 0);
            Arrays.fill(plane2, 0);

            // Scanlines fill each column from bit 0 of plane 2 upward, moving on to plane 1 and
            // then plane 0.
            do {
                int bytesRead = 0;
                int col = 0;

                for (int x = 0; x < width; x += 8) {
                    reader.readByte(byteVal);
                    bytesRead++;
                    int bitVal = 128;

                    // The most significant bit is the leftmost pixel; bits past the width in the
                    // last byte are ignored.
                    for (int bit = 0; bit < 8 && x + bit < width; bit++) {
                        if (isInverted) {
                            if ((bitVal & CUtil.byteToInt(byteVal.value)) == 0) {
                                planes[planeIndex][col] |= bitMask;
                            }
                        } else if ((bitVal & CUtil.byteToInt(byteVal.value)) != 0) {
                            planes[planeIndex][col] |= bitMask;
                        }
                        bitVal >>= 1;
                        col++;
                    }
                }

                // Row padding bytes are read and discarded.
                while (bytesRead < bytesPerRow) {
                    reader.readByte(byteVal);
                    bytesRead++;
                }

                if (bitMask == 128) {
                    planeIndex--;
                    bitMask = 1;
                } else {
                    bitMask <<= 1;
                }
            } while (planeIndex >= 0 && (2 - planeIndex) * 8 + currentScanline <= height);

            // ESC $: horizontal position; ESC * '!': bit image, followed by column count low/high
            writeString(esc + "$" + encodeShort((int) xOffset)
                    + esc + "*!" + String.valueOf((char) (columnCount % 256))
                    + String.valueOf((char) (columnCount / 256)));

            // The column count before this went low byte first, e.g. 128 then 1 for width 384.
            // Each column then gets three bytes, plane 0 first.
            for (int i = 0; i < columnCount; i++) {
                appendChar((char) plane0[i]);
                appendChar((char) plane1[i]);
                appendChar((char) plane2[i]);
            }

            // ESC J 0: print the band
            writeString(esc + "J" + String.valueOf((char) 0));
            byteCount -= bandBytes * 2;

            // Every band after the first starts again at the lowest dot.
            planeIndex = 2;
            currentScanline += 24;
            bitMask = 1;
        }

        byteCount += (totalBandRows + 1) * bandBytes;
        reader.close2();
        return true;
    }

    /**
     * Same rendering and copy loop as printEscBitmap, but each page bitmap is also copied to
     * test.bmp in the public Downloads folder and sent through printBitmapFile between two ESC @
     * resets.
     */
    boolean saveEscBitmap(String pdfPath) {
        new File(CUtil.toPathWithSeparator(dataFolder, false) + "KPrinter_Temp").mkdirs();
        bmpPath = CUtil.toForwardSlashes(CUtil.toPathWithSeparator(dataFolder, false) + "KPrinter_Temp\\KPrinter_ESC.BMP");
        copies = 1;
        if (!renderPage(pdfPath, false, true, true, 8.0, false, "")) {
            return false;
        }
        if (dryRun) {
            return true;
        }
        String esc = String.valueOf((char) 27);
        for (int i = 1; i < copies; i++) {
            byteCount = 0;
            String bmpFile = CUtil.toForwardSlashes(CUtil.toPathWithSeparator(dataFolder, false) + "KPrinter_Temp\\KPrinter_ESC_" + CUtil.padNumber(i, 3) + ".BMP");
            CUtil.copyFile(bmpFile, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/test.bmp", false, null, null);
            writeString(esc + "@");
            if (!printBitmapFile(bmpFile)) {
                return false;
            }
            writeString(esc + "@");
            if (!sendJob(512, CDadosCarregados.printerWaitMillis)) {
                return false;
            }
        }
        copies2--;
        if (copies2 > 0) {
            return saveEscBitmap(pdfPath);
        }
        return true;
    }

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
        int lineLimit = CDadosCarregados.printerMaxImageBytes;

        //convert the image to a printable format
        if (CDadosCarregados.printerType == -29) {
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
                        if (invertColors) gB.value = (byte) ~CUtil.byteToInt(gB.value);
                    } else if (j == lineBytes - 1.0) {
                        //mask bits that are not used in final column
                        if (invertColors) gB.value = (byte) ~CUtil.byteToInt(gB.value);
                        // Clears the bits beyond the image width in the last data byte, which
                        // inversion would otherwise set. Example: width 100 gives index 104 - 100
                        // = 4, mask 0xF0.
                        gB.value = (byte) (CUtil.byteToInt(gB.value) & CUtil.byteToInt(arrBitmasks[widthBytes * 8 - bitmapWidth]));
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
                        if (invertColors) gB.value = (byte) ~CUtil.byteToInt(gB.value);
                    } else if (j == lineBytes - 1.0) {
                        //mask bits that are not used in final column
                        if (invertColors) gB.value = (byte) ~CUtil.byteToInt(gB.value);
                        gB.value = (byte) (CUtil.byteToInt(gB.value) & CUtil.byteToInt(arrBitmasks[widthBytes * 8 - bitmapWidth]));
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
        new File(CUtil.toPathWithSeparator(dataFolder, false) + "KPrinter_Temp").mkdirs();
        bmpPath = CUtil.toForwardSlashes(CUtil.toPathWithSeparator(dataFolder, false) + "KPrinter_Temp\\KPrinter_ASURA.BMP");
        // copies is reset before rendering. The loop below prints files numbered 1 to copies - 1,
        // so if it is still 1 afterwards nothing is printed.
        copies = 1;

        if (!renderPage(filename, false, true, false, 8.0, false, "")) return false;
        if (dryRun) return true;

        JAPrinter printer;
        try {
            printer = new JAPrinter();
            printer.claim();
            printer.setGreyLevel(16);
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
            String fileTo = CUtil.toForwardSlashes(CUtil.toPathWithSeparator(dataFolder, false) + "KPrinter_Temp\\KPrinter_ASURA_" + CUtil.padNumber(i, 3) + ".BMP");
            try {
                // The status is checked before each file and again after it is sent, and any
                // failure ends the whole job.
                if (printer.getStatus().byte5Bit3) {
                    appendLog(867, "Error printing!\r\nNo paper detected!");
                    try {
                        // printer.release() runs on every exit after connecting. Its own exceptions are
                        // ignored so the first logged error stands.
                        printer.release();
                    } catch (Exception ignored) {
                    }
                    return false;
                }
                if (printer.getStatus().byte2Bit3) {
                    appendLog(868, "Error printing!\r\nPrinter is offline!");
                    try {
                        printer.release();
                    } catch (Exception ignored) {
                    }
                    return false;
                }
                Bitmap bmp = BitmapFactory.decodeFile(fileTo);

                //print to the printer, in slices of at most 3000 lines
                if (bmp.getHeight() <= 3000) printer.printGraphic(bmp);
                else {
                    int y = 0;
                    while (y < bmp.getHeight()) {
                        // Tall images go out in slices of at most 3000 lines. Example: 7000 lines
                        // go out as 3000, 3000 and 1000.
                        int bmpHeight = Math.min(3000, bmp.getHeight() - y);
                        printer.printGraphic(Bitmap.createBitmap(bmp, 0, y, bmp.getWidth(), bmpHeight));
                        y += bmpHeight;
                    }
                }

                printer.cutPaper(true);
                CUtil.sleepMillis(250);

                if (printer.getStatus().byte5Bit3) {
                    appendLog(869, "Error printing!\r\nNo paper detected!");
                    try {
                        printer.release();
                    } catch (Exception ignored) {
                    }
                    return false;
                }
            } catch (Exception ex) {
                appendLog(864, "Error sending data to printer!\r\n" + ex.getMessage());
                try {
                    printer.release();
                } catch (Exception ignored) {
                }
                return false;
            }
        }

        try {
            printer.release();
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
        new File(CUtil.toPathWithSeparator(dataFolder, false) + "KPrinter_Temp").mkdirs();
        bmpPath = CUtil.toForwardSlashes(CUtil.toPathWithSeparator(dataFolder, false) + "KPrinter_Temp\\KPrinter_ESC.BMP");
        copies = 1;
        if (!renderPage(filename, false, true, true, 8.0, false, "")) return false;
        if (dryRun) return true;

        String PRN = String.valueOf((char) 27);
        for (int i = 1; i < copies; i++) {
            String fileTo = CUtil.toForwardSlashes(CUtil.toPathWithSeparator(dataFolder, false) + "KPrinter_Temp\\KPrinter_ESC_" + CUtil.padNumber(i, 3) + ".BMP");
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
            if (!sendJob(512, CDadosCarregados.printerWaitMillis)) return false;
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
        int padBytes = (int) Math.ceil(lineBytes / 4.0) * 4 - maxPrintBytes;     //BMP rows are padded to a multiple of 4 bytes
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
                if (invertColors) gB.value = (byte) ~CUtil.byteToInt(gB.value);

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
            if (!eof) reader.readString(padBytes, dW1);       //skip the row padding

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
        new File(CUtil.toPathWithSeparator(dataFolder, false) + "KPrinter_Temp").mkdirs();
        bmpPath = CUtil.toForwardSlashes(CUtil.toPathWithSeparator(dataFolder, false) + "KPrinter_Temp\\KPrinter_ESC.BMP");
        copies = 1;

        if (!renderPage(filename, false, true, true, 8.0, false, "")) return false;
        if (dryRun) return true;

        for (int i = 1; i < copies; i++) {
            String fileTo = CUtil.toForwardSlashes(CUtil.toPathWithSeparator(dataFolder, false) + "KPrinter_Temp\\KPrinter_ESC_" + CUtil.padNumber(i, 3) + ".BMP");

            // Each file starts a new job at the start of the buffer.
            byteCount = 0;

            //write the bitmap file
            if (!printBitmap(fileTo)) return false;
            if (!sendJob(512, CDadosCarregados.printerWaitMillis)) return false;
        }

        --copies2;
        if (copies2 > 0) return printEscBitmap2(filename);
        else return true;
    }

    // Sends a 1-bit BMP file to the printer as run-length encoded raster blocks (ESC v),
    // at most 255 rows per block.
    boolean printBitmap(String bitmapFileName) {
        TextFileReader TXTInput = new TextFileReader(1000);
        if ( ! TXTInput.openPlain(bitmapFileName) ) {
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
        if ( TXTInput.readString(2, sTemp) != 2 ) {
            appendLog(992, "Invalid BMP file format!");
            TXTInput.close2();
            return false;
        }
        if ( !sTemp.value.equals( "BM" )) {
            appendLog(993, "Invalid BMP file format!");
            TXTInput.close2();
            return false;
        }
        // File size and reserved bytes are skipped
        if ( TXTInput.readString(8, sTemp) != 8 ) {
            appendLog(994, "Invalid BMP file format!");
            TXTInput.close2();
            return false;
        }
        // Offset of the bitmap data
        if ( TXTInput.readString(4, sDataOffset) != 4 ) {
            appendLog(995, "Invalid BMP file format!");
            TXTInput.close2();
            return false;
        }
        // Size of the info header
        if ( TXTInput.readString(4, sHeaderSize) != 4 ) {
            appendLog(996, "Invalid BMP file format!");
            TXTInput.close2();
            return false;
        }
        // Width of the image in pixels
        if ( TXTInput.readString(4, sImageWidth) != 4 ) {
            appendLog(997, "Invalid BMP file format!");
            TXTInput.close2();
            return false;
        }
        // Height of the image in pixels
        if ( TXTInput.readString(4, sImageHeight) != 4 ) {
            appendLog(998, "Invalid BMP file format!");
            TXTInput.close2();
            return false;
        }
        // Number of planes
        if ( TXTInput.readString(2, sTemp) != 2 ) {
            appendLog(999, "Invalid BMP file format!");
            TXTInput.close2();
            return false;
        }
        // Bits per pixel (must be 1)
        if ( TXTInput.readString(2, sTemp) != 2) {
            appendLog(1000, "Invalid BMP file format!");
            TXTInput.close2();
            return false;
        }
        if ( !sTemp.value.equals(String.valueOf( '\u0001' ) + String.valueOf( '\0' ))) {
            appendLog(1000, "Invalid BMP file format!");
            TXTInput.close2();
            return false;
        }
        // Skip the rest of the info header
        int iHeaderSize = (int) readLittleEndian(sHeaderSize.value, 4);
        int iByteRow = iHeaderSize - 16;
        if ( TXTInput.readString(iByteRow, sTemp) != iByteRow) {
            appendLog(1001, "Invalid BMP file format!");
            TXTInput.close2();
            return false;
        }
        if ( TXTInput.readString(1, sTemp) != 1) {
            appendLog(1002, "Invalid BMP file format!");
            TXTInput.close2();
            return false;
        }
        // A first palette colour of 0 means the pixel data must be inverted
        boolean invert = sTemp.value.charAt(0) == '\0';
        // Skip the rest of the colour table
        iByteRow = (int) readLittleEndian(sDataOffset.value, 4) - 14 - iHeaderSize - 1;
        if ( TXTInput.readString(iByteRow, sTemp) != iByteRow ) {
            appendLog(1003, "Invalid BMP file format!");
            TXTInput.close2();
            return false;
        }
        int iImageWidth = (int) readLittleEndian(sImageWidth.value, 4);
        int iRowsLeft = (int) readLittleEndian(sImageHeight.value, 4);
        double dImageWidth = iImageWidth;
        double dWidth2 = Math.ceil( dImageWidth / 8.0 );
        int iBytesPerRow = (int) dWidth2;
        // BMP rows are padded to a multiple of 4 bytes
        int iPadBytes = (int) Math.ceil( dWidth2 / 4.0 ) * 4 - iBytesPerRow;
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
                        bTemp2.value = (byte) ~CUtil.byteToInt(bTemp2.value);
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
                // Skip the row padding
                if ( !endOfFile ) TXTInput.readString(iPadBytes, sTemp);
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
        TXTInput.close2();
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
        TextFileReader reader = new TextFileReader(500);

        reader.keyEnabled = debugMode;
        if (reader.keyEnabled)
            reader.keyString = "xpto";
        // Reset all rendering state variables to their initial values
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
        tempFileIndex = 0;
        lastHeight = 0.0;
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

        if (!reader.openWithBom(inputPath)) {
            appendLog(938, CDadosCarregados.buildPrinterMessage(0, inputPath, 1, ""));
            reader.close2();
            return false;
        }
        charSource = reader;

        // Reset printer before processing form content
        writeString(String.valueOf('\u001b') + "@");
        if (!processCommand2(command, commandParameters, parameterCount)) {
            appendLog(939, CDadosCarregados.getPrinterMessage(4));
            reader.close2();
            return false;
        }

        // Optional NI command: number of copies
        if (command.value.equalsIgnoreCase("NI")) {
            if (parameterCount.value != 1) {
                appendLog(940, CDadosCarregados.buildPrinterMessage(5, "NI", -1, ""));
                reader.close2();
                return false;
            }
            if (copies2 < 0)
                copies2 = CUtil.StringToInt(commandParameters[0]);
            if (!processCommand2(command, commandParameters, parameterCount)) {
                appendLog(941, CDadosCarregados.getPrinterMessage(4));
                reader.close2();
                return false;
            }
        }

        // Optional PR command: printer resolution
        scale2 = 8.0;
        if (command.value.equalsIgnoreCase("PR")) {
            if (parameterCount.value != 1) {
                appendLog(942, CDadosCarregados.buildPrinterMessage(5, "PR", -1, ""));
                reader.close2();
                return false;
            }

            scale2 = CUtil.StringToInt(commandParameters[0]);
            if (!processCommand2(command, commandParameters, parameterCount)) {
                appendLog(943, CDadosCarregados.getPrinterMessage(4));
                reader.close2();
                return false;
            }
        }

        savePages();

        offsetX = 0.0;
        offsetY2 = 0.0;

        // Optional PP command: page size and margins
        if (command.value.equalsIgnoreCase("PP")) {
            if (parameterCount.value != 6) {
                appendLog(944, CDadosCarregados.buildPrinterMessage(5, "PP", -1, ""));
                reader.close2();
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
                appendLog(945, CDadosCarregados.getPrinterMessage(4));
                reader.close2();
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
                    appendLog(946, CDadosCarregados.getPrinterMessage(10));
                    reader.close2();
                    return false;
                }
                continue;
            }
            if (!processCommand2(command, commandParameters, parameterCount)) {
                appendLog(947, CDadosCarregados.getPrinterMessage(10));
                reader.close2();
                return false;
            }
        }
        writeString("\n");
        reader.close2();
        if ( dryRun )
            return true;
        if ( !outputPath.equals("")) {
            FileOutputStream bFS;
            try {
                bFS = new FileOutputStream(outputPath);
            }
            catch (Exception ex) {
                appendLog(953, "Unable to open output file!");
                reader.close2();
                return false;
            }
            CUtil.stringToCharBytes(adText);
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
                reader.close2();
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
            if ( CDadosCarregados.printerWaitMillis > 0 )
                iTemp = CDadosCarregados.printerWaitMillis;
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

    /**
     * Handles one tag. It returns false after logging a wrong field count or a failed step, and
     * true when the tag was handled or ignored. Tag names are matched case-insensitively.
     */
    boolean processCommand2(StringHolder tagName, String[] fields, IntHolder fieldCount)
    {
        StringHolder bodyText = new StringHolder("");
        if (!parseTag(tagName, fields, fieldCount, bodyText)) {
            return false;
        }

        // /IF or EL tags are always processed to manage IF-ELSE logic.
        if (tagName.value.equalsIgnoreCase("/IF") || tagName.value.equalsIgnoreCase("EL")) {
            return runConditional(tagName, fields, fieldCount);
        }

        // When disabled, all other tags are simply ignored.
        if (!autoFeed) {
            return true;
        }

        String escChar = String.valueOf((char) 27);

        // Output tags are only handled outside suppressed sections and lists
        if (!suppressed && !hasAnyValueA()) {
            if (tagName.value.equalsIgnoreCase("IF") || tagName.value.equalsIgnoreCase("IA") || tagName.value.equalsIgnoreCase("IO"))
                return runConditional(tagName, fields, fieldCount);
            else if (tagName.value.equalsIgnoreCase("SQ") || tagName.value.equalsIgnoreCase("DM") ||
                    tagName.value.equalsIgnoreCase("HM") || tagName.value.equalsIgnoreCase("DS") ||
                    tagName.value.equalsIgnoreCase("TS") || tagName.value.equalsIgnoreCase("NL") ||
                    tagName.value.equalsIgnoreCase("MM") || tagName.value.equalsIgnoreCase("SP") ||
                    tagName.value.equalsIgnoreCase("CR") || tagName.value.equalsIgnoreCase("PI"))
                return runCommand(tagName, fields, fieldCount, bodyText);
            else if (tagName.value.equalsIgnoreCase("EP")) {
                if (fieldCount.value != 0) {
                    appendLog(956, CDadosCarregados.buildPrinterMessage(5, "EP", -1, ""));
                    return false;
                } else {
                    // Before PF has been seen (cutPaper false) and while layoutPass is negative, the
                    // page layout is built before the page ends. TP skips this step.
                    if (!cutPaper) {
                        if (layoutPass < 0) {
                            if (!layoutPage()) {
                                return false;
                            }
                        }
                    }
                    writeString("\n");
                    // A new page restarts the vertical cursor at 0, and page numbering for PN
                    // continues from the increment.
                    this.cursorY = 0.0D;
                    this.pageNumber += 1;
                    if (!layoutRows()) {
                        return false;
                    }
                    return true;
                }
            } else if (tagName.value.equalsIgnoreCase("BD")) {
                if (fieldCount.value != 1) {
                    appendLog(957, CDadosCarregados.buildPrinterMessage(5, "BD", -1, ""));
                    return false;
                } else {
                    // Any non-zero integer turns bold on. writeFontSettings re-emits the whole
                    // font state after every change.
                    this.bold = (CUtil.StringToInt(fields[0]) != 0);
                    this.writeFontSettings();
                    return true;
                }
            } else if (tagName.value.equalsIgnoreCase("UN")) {
                if (fieldCount.value != 1) {
                    appendLog(958, CDadosCarregados.buildPrinterMessage(5, "UN", -1, ""));
                    return false;
                } else {
                    this.underline = (CUtil.StringToInt(fields[0]) != 0);
                    this.writeFontSettings();
                    return true;
                }
            } else if (tagName.value.equalsIgnoreCase("FN")) {
                if (fieldCount.value != 1) {
                    appendLog(959, CDadosCarregados.buildPrinterMessage(5, "FN", -1, ""));
                    return false;
                }
                this.fontName = fields[0];
                this.writeFontSettings();
                return true;
            } else if (tagName.value.equalsIgnoreCase("FS")) {
                if (fieldCount.value != 1) {
                    appendLog(960, CDadosCarregados.buildPrinterMessage(5, "FS", -1, ""));
                    return false;
                }

                this.fontSize = CUtil.StringToDouble(fields[0]);
                writeFontSettings();
                return true;
            } else if (tagName.value.equalsIgnoreCase("IM")) {

                if (fieldCount.value != 5) {
                    appendLog(961, CDadosCarregados.buildPrinterMessage(5, "IM", -1, ""));
                    return false;
                }

                String imageFile = CUtil.toForwardSlashes(bodyText.value);
                // Relative image paths are resolved against baseDir.
                if (!imageFile.startsWith("/"))
                    imageFile = baseDir + "/" + imageFile;

                String attr = fields[4];
                // Attributes 2 and 3 mark the image as optional: an empty name or a missing file
                // prints nothing and still succeeds.
                if (attr.equals("2") || attr.equals("3")) {
                    if (bodyText.value.length() == 0) {
                        return true;
                    }
                    if (!CUtil.fileExists(imageFile)) return true;
                }

                Bitmap img;
                try (FileInputStream imgStream = new FileInputStream(imageFile)) {
                    img = BitmapFactory.decodeStream(imgStream);
                    if (img == null) throw new Exception("Error loading image file!");
                } catch (Exception e) {
                    appendLog(810, "Error opening image file for printing!\r\n" + e.getMessage());
                    return false;
                }

                double posY = CUtil.StringToDouble(fields[1]);
                int width = CUtil.StringToInt(fields[2]);
                int height = CUtil.StringToInt(fields[3]);
                // Attributes 1 and 3 fit the image into the requested box. With no box given (0 by
                // 0), they behave like attribute 0.
                if ((attr.equals("1") || attr.equals("3")) && (width == 0 && height == 0))
                    attr = "0";
                boolean scaleImg;
                if (attr.equals("1") || attr.equals("3")) {
                    DoubleHolder finalWidth = new DoubleHolder((double) width);
                    DoubleHolder finalHeight = new DoubleHolder((double) height);
                    computeScaleFactors((double) img.getWidth() / scale2, (double) img.getHeight() / scale2, finalWidth.value, finalHeight.value, finalWidth, finalHeight);
                    width = (int) finalWidth.value;
                    height = (int) finalHeight.value;
                }
                // A zero width or height means the natural size on that axis, which is pixels
                // divided by scale2. For example, a 400 px image at scale2 = 8 is 50 units.
                if (width == 0) width = (int) ((double) img.getWidth() / scale2);
                if (height == 0) height = (int) ((double) img.getHeight() / scale2);
                // The bitmap is rescaled only when the requested size in units differs from its
                // natural size.
                if (((double) width == (double) img.getWidth() / scale2) && ((double) height == (double) img.getHeight() / scale2)) {
                    scaleImg = false;
                } else scaleImg = true;
                if (scaleImg)
                    img = Bitmap.createScaledBitmap(img, (int) ((double) width * scale2),
                            (int) ((double) height * scale2), true);

                // A non-negative Y feeds forward from cursorY to that row; the feed never moves
                // backward. -1 prints on the current row, and any other negative value starts a
                // new line first.
                if (posY >= 0.0) {
                    double diffY;
                    diffY = Math.floor(posY - cursorY);
                    if (diffY < 0.0) diffY = 0.0;
                    if (diffY > 0.0) {
                        double accum = diffY;
                        // Feed in steps of at most 255 dots through ESC 3 line spacing
                        while (accum > 0.0) {
                            // Each step is limited so that step * scale2 fits in the one-byte ESC
                            // 3 argument. With scale2 = 8, the step is floor(255 / 8) = 31 units
                            // (248 dots), so a gap of 40 units feeds 31 and then 9.
                            diffY = Math.min(Math.floor(255.0 / scale2), accum);
                            writeString(escChar + "3"
                                    + this.encodeShort((int) (diffY * scale2))
                                    + "\n");
                            accum -= diffY;
                            cursorY += diffY;
                        }
                        // ESC 2 restores the default line spacing, so later plain newlines are not
                        // fed by the last step size.
                        writeString(escChar + "2");
                    }
                } else if (posY != -1) {
                    writeString("\n");
                }
                lastHeight = height;

                int bmpWidth = img.getWidth();
                int bmpHeight = img.getHeight();
                Math.ceil((double) bmpWidth / 8.0D);

                if (bmpWidth != 0 && bmpHeight != 0 && img != null) {
                    // imageFile is repointed to a re-encoded copy of the possibly scaled bitmap. A
                    // zero-sized bitmap keeps the original path, and a failed save is ignored.
                    imageFile = baseDir + "/K_PRINT_TEMP.BMP";
                    try {
                        CUtil.saveBitmapByFormat(img, CDadosCarregados.imageFormatBmp, true, imageFile, false);
                    } catch (Exception e) {
                    }
                }
                // Sets a 24-dot line spacing while the raster is sent. ESC 2 afterwards restores
                // the default. The X position is converted to dots, including marginLeft.
                writeString(escChar + "3" + String.valueOf((char) 24));
                boolean ok = sendBmpRaster(imageFile, this.scale2 * (CUtil.StringToDouble(fields[0]) + this.marginLeft));
                writeString(escChar + "2");
                return ok;

            } else if (tagName.value.equalsIgnoreCase("IB")) {
                if (fieldCount.value != 14) {
                    appendLog(962, CDadosCarregados.buildPrinterMessage(5, "IB", -1, ""));
                    return false;
                }

                String barSource = this.formatValueRef(fields[0], fields[1], "N", "-1");
                barSource = this.applyCharMap(barSource);
                // An empty value after the char map prints no barcode and is not an error.
                if (barSource.equals("")) {
                    return true;
                }

                int bcType = CUtil.StringToInt(fields[2]);
                int bcX = CUtil.StringToInt(fields[3]);
                double bcY = CUtil.StringToDouble(fields[4]);
                double bcWidth = CUtil.StringToDouble(fields[5]);
                double bcHeight = CUtil.StringToDouble(fields[6]);
                boolean isText = ((fields[7]).equals("1") || (fields[7]).equals("Y"));
                int barFactor1 = CUtil.StringToInt(fields[8]);
                double barFactor2 = CUtil.StringToDouble(fields[9]);
                int barAngle = CUtil.StringToInt(fields[10]);
                boolean checkDigit = ((fields[11]).equals("1") || (fields[11]).equals("Y"));
                int barOffset = CUtil.StringToInt(fields[12]);
                boolean opt = ((fields[13]).equals("1") || (fields[13]).equals("Y"));

                // Y codes: a value of 0 or more is absolute plus offsetY; -1 stays on the current
                // row; any other negative first advances cursorY by the height of the previous
                // element.
                double posY;
                if (bcY >= 0)
                    posY = bcY + this.offsetY;
                else if (bcY == -1)
                    posY = this.cursorY;
                else {
                    cursorY += lastHeight;
                    posY = cursorY;
                }
                // Recorded so that a following element with a negative Y (other than -1) can
                // advance past this barcode.
                lastHeight = bcHeight;

                // When opt is set, the printer's native barcode command from buildBarcode is tried
                // first. It takes positions in form units and adds marginLeft itself. The image
                // path below is used only when it yields nothing.
                if (opt) {
                    String buf = this.buildBarcode(barSource, bcType, bcX,
                            (int) posY, (int) bcWidth, (int) bcHeight, isText,
                            barFactor1, (int) barFactor2, barAngle,
                            checkDigit, barOffset);
                    if (buf != "") {
                        writeString(buf);
                        return true;
                    }
                }

                // Render the barcode to a temporary image file
                try {
                    File x = new File(CUtil.toPathWithSeparator(dataFolder, false)
                            + "KPrinter_Temp");
                    x.mkdirs();
                } catch (Exception e) {
                }
                // tempFileIndex increases for every barcode, so each rendered barcode gets its own
                // file within the run.
                String bcTempFile = CUtil.toForwardSlashes(CUtil.toPathWithSeparator(dataFolder, false)
                        + "KPrinter_Temp\\KPrinter_TempFile_" + CUtil.intToString(tempFileIndex) + ".bmp");
                ++tempFileIndex;
                // Any angle other than 90, 180 or 270 is rendered unrotated.
                if (barAngle != 90 && barAngle != 180 && barAngle != 270)
                    barAngle = 0;
                String rc = renderBarcode(bcTempFile, barSource, bcType, (int) (scale2 * bcWidth),
                        (int) (scale2 * bcHeight), isText, barFactor1, barFactor2, barAngle,
                        barOffset, checkDigit, 1);
                // renderBarcode returns the empty string on success. Anything else is error text
                // and is logged.
                if (!rc.equals("")) {
                    appendLog(963, CDadosCarregados.getPrinterMessage(23) + "\r\n" + rc);
                    return false;
                }
                writeString(escChar + "3" + String.valueOf((char) 24));
                boolean ok = sendBmpRaster(bcTempFile, this.scale2 * (bcX + this.marginLeft));
                writeString(escChar + "2");
                return ok;

            } else {
                String fullstop = "";
                if (tagName.value.equalsIgnoreCase("LN")) {
                    if (fieldCount.value != 5) {
                        appendLog(1008, CDadosCarregados.buildPrinterMessage(5, "LN", -1, ""));
                        return false;
                    }

                    double lineX1 = CUtil.StringToDouble(fields[0]);
                    double lineY1 = CUtil.StringToDouble(fields[1]);
                    double lineX2 = CUtil.StringToDouble(fields[2]);
                    double lineY2 = CUtil.StringToDouble(fields[3]);

                    double startY;
                    double endY;
                    if (lineY1 >= 0.0) {
                        startY = lineY1 + this.offsetY;
                        endY = lineY2 + this.offsetY;
                    } else {
                        if (lineY1 == -1.0)
                            startY = this.cursorY;
                        else {
                            cursorY += lastHeight;
                            startY = cursorY;
                        }
                        // With a negative Y1, Y2 is an offset from the start row. So a horizontal
                        // line here needs Y2 = 0. Y1 = 30, Y2 = 30 is horizontal only when Y1 is
                        // non-negative.
                        endY = lineY2 + startY;
                    }
                    // Only horizontal lines can be printed
                    if (startY == endY) {
                        // After this, lineX2 is the left end and lineX1 the right. One dash is
                        // drawn per unit, and a fraction rounds up. For example, X from 5 to 17
                        // gives 12 dashes starting at 5, and a width of 12.5 gives 13.
                        if (!(lineX2 < lineX1)) {
                            double swap = lineX1;
                            lineX1 = lineX2;
                            lineX2 = swap;
                        }
                        double lineSize = lineX1 - lineX2;
                        for (int lineDash = 0; lineDash < lineSize; ++lineDash)
                            fullstop = fullstop + "-";
                        return this.writeCell(fullstop, "L", CUtil.DoubleToString(lineX2, 12, 0),
                                fields[1], CUtil.DoubleToString(lineSize, 12, 0));
                    } else {
                        return true;
                    }
                }

                if (tagName.value.equalsIgnoreCase("CT")) {
                    if (fieldCount.value != 4) {
                        appendLog(964, CDadosCarregados.buildPrinterMessage(5, "CT", -1, ""));
                        return false;
                    }
                    bodyText.value = applyCharMap(bodyText.value);
                    // CM appends its full value here without wrapping.
                    if (capturing) {
                        accumulated = accumulated + bodyText.value;
                        return true;
                    }
                    return writeCell(bodyText.value, fields[0], fields[1], fields[2], fields[3]);
                }

                if (tagName.value.equalsIgnoreCase("CA")) {
                    if (fieldCount.value != 8) {
                        appendLog(965, CDadosCarregados.buildPrinterMessage(5, "CA", -1, ""));
                        return false;
                    }
                    String textValue = this.formatValueRef(fields[0], fields[1], fields[2], fields[7]);
                    textValue = this.applyCharMap(textValue);
                    if (capturing) {
                        accumulated = accumulated + textValue;
                        return true;
                    }
                    return writeCell(textValue, fields[3], fields[4], fields[5], fields[6]);
                }

                if (tagName.value.equalsIgnoreCase("CM")) {
                    if (fieldCount.value != 9) {
                        appendLog(966, CDadosCarregados.buildPrinterMessage(5, "CM", -1, ""));
                        return false;
                    }
                    StringHolder textVal = new StringHolder(this.formatValueRef(fields[0], fields[1], fields[2], fields[7]));
                    double posY = CUtil.StringToDouble(fields[8]);

                    textVal.value = this.applyCharMap(textVal.value);
                    if (capturing) {
                        accumulated = accumulated + textVal.value;
                        return true;
                    }
                    // A non-negative Y here is a bottom limit relative to cursorY. Lines are
                    // written only while cursorY + charHeight stays below it, and any text left
                    // over is dropped.
                    if (posY >= 0.0) {
                        posY += this.cursorY;
                        textVal.value = this.normalizeNewlines(textVal.value);
                        // fields[6] is both the wrap width for nextLine, truncated to int, and the
                        // cell width passed to writeCell.
                        String cellText = this.nextLine(textVal, (int) CUtil.StringToDouble(fields[6]));
                        String cellH = fields[5];
                        if (!cellText.equals("")) {
                            if (cursorY + charHeight < posY) {
                                while ((!cellText.equals(""))
                                        && (cursorY + charHeight < posY)) {
                                    if ((!cellText.equals(""))
                                            && (!writeCell(cellText, fields[3],
                                            fields[4], cellH,
                                            fields[6])))
                                        return false;
                                    cellText = nextLine(textVal, (int) CUtil.StringToDouble(fields[6]));
                                    // Continuation lines use Y "-2" instead of the tag's own Y.
                                    cellH = "-2";
                                }
                                return true;
                            } else {
                                // When not even one line fits, or the value is empty, an empty
                                // cell is still written with the tag's position and width.
                                return this.writeCell("", fields[3],
                                        fields[4], fields[5], fields[6]);
                            }
                        } else {
                            return this.writeCell("", fields[3],
                                    fields[4], fields[5], fields[6]);
                        }
                    } else {
                        textVal.value = this.normalizeNewlines(textVal.value);
                        String textLine = this.nextLine(textVal, (int) CUtil.StringToDouble(fields[6]));
                        boolean first = true;
                        // Keeps looping while either the current line or the remaining text is
                        // non-empty, so blank lines in the middle of the value are still printed
                        // as empty cells.
                        while ((!textLine.equals("")) || (!textVal.value.equals(""))) {
                            if (first) {
                                first = false;
                            } else {
                                // After the first line, a Y of -1 becomes -2, the code LN and IB
                                // use for "below the previous element". This writes into
                                // fields[5], so the change lasts for the remaining lines.
                                if (fields[5].equals("-1")) {
                                    fields[5] = "-2";
                                }
                                // offsetY is not restored after the tag, so absolute Y positions
                                // of later elements are shifted down by every continuation line.
                                // Only PF resets it.
                                this.offsetY += computeLineHeight();
                            }
                            if (!this.writeCell(textLine, fields[3],
                                    fields[4], fields[5], fields[6]))
                                return false;
                            textLine = this.nextLine(textVal, (int) CUtil.StringToDouble(fields[6]));
                        }
                        return true;
                    }
                }

                if (tagName.value.equalsIgnoreCase("DN")) {
                    if (fieldCount.value != 5) {
                        appendLog(967, CDadosCarregados.buildPrinterMessage(5, "DN", -1, ""));
                        return false;
                    }
                    // Printed only on the copy whose copies2 equals the first field. On any other
                    // copy the tag succeeds and writes nothing.
                    if (copies2 != CUtil.StringToInt(fields[0])) {
                        return true;
                    }
                    bodyText.value = applyCharMap(bodyText.value);
                    if (capturing) {
                        accumulated = accumulated + bodyText.value;
                        return true;
                    }
                    return writeCell(bodyText.value, fields[1], fields[2], fields[3], fields[4]);
                }

                if (tagName.value.equalsIgnoreCase("AP")) {
                    if (fieldCount.value != 0) {
                        appendLog(971, CDadosCarregados.buildPrinterMessage(5, "AP", -1, ""));
                        return false;
                    }
                    // Starts an accumulation: until /AP, text tags append their value to
                    // accumulated instead of writing a cell. /AP then writes everything as one
                    // cell.
                    accumulated = "";
                    capturing = true;
                    return true;
                }

                if (tagName.value.equalsIgnoreCase("/AP")) {
                    if (fieldCount.value != 4) {
                        appendLog(972, CDadosCarregados.buildPrinterMessage(5, "/AP", -1, ""));
                        return false;
                    }
                    capturing = false;
                    return writeCell(accumulated, fields[0], fields[1], fields[2], fields[3]);
                }

                if (tagName.value.equalsIgnoreCase("BR")) {
                    if (fieldCount.value != 0 && fieldCount.value != 1) {
                        appendLog(973, CDadosCarregados.buildPrinterMessage(5, "BR", -1, ""));
                        return false;
                    }

                    // The count is truncated, so "2.7" feeds 2 units. Without a field, exactly one
                    // newline is written.
                    int repeat = 1;
                    if (fieldCount.value == 1)
                        repeat = (int) CUtil.StringToDouble(fields[0]);

                    if (capturing) {
                        for (int i = 0; i < repeat; ++i)
                            accumulated = accumulated + "\n";
                        return true;
                    }

                    if (fieldCount.value == 0) {
                        writeString("\n");
                    } else {
                        double accum = repeat;

                        // A count of zero or less feeds nothing.
                        if (accum < 0.0) accum = 0.0;
                        if (accum > 0.0) {
                            double diffY;
                            while (accum > 0.0) {
                                diffY = Math.min(Math.floor(255.0 / scale2), accum);
                                writeString(escChar + "3"
                                        + this.encodeShort((int) (diffY * scale2))
                                        + "\n");
                                accum -= diffY;
                                cursorY += diffY;
                            }
                            writeString(escChar + "2");
                        }
                    }

                    return true;
                }

                if (tagName.value.equalsIgnoreCase("DA")) {
                    if (fieldCount.value != 4) {
                        appendLog(974, CDadosCarregados.buildPrinterMessage(5, "DA", -1, ""));
                        return false;
                    }

                    StringHolder datePart = new StringHolder("");
                    StringHolder junk = new StringHolder("");
                    CUtil.setCurrentDateAndTime(datePart, junk);
                    datePart.value = CUtil.formatDateByPattern(datePart.value, dateFormat);
                    if (capturing) {
                        accumulated = accumulated + datePart.value;
                        return true;
                    }
                    return writeCell(datePart.value, fields[0], fields[1], fields[2], fields[3]);
                }

                if (tagName.value.equalsIgnoreCase("HA")) {
                    if (fieldCount.value != 4) {
                        appendLog(975, CDadosCarregados.buildPrinterMessage(5, "HA", -1, ""));
                        return false;
                    }

                    StringHolder dummyDate = new StringHolder("");
                    StringHolder timePart = new StringHolder("");
                    CUtil.setCurrentDateAndTime(dummyDate, timePart);
                    timePart.value = CUtil.formatDateTimeByPattern(timePart.value, timeFormat);
                    if (capturing) {
                        accumulated = accumulated + timePart.value;
                        return true;
                    }
                    return writeCell(timePart.value, fields[0], fields[1], fields[2], fields[3]);
                }

                if (tagName.value.equalsIgnoreCase("PN")) {
                    if (fieldCount.value != 4) {
                        appendLog(976, CDadosCarregados.buildPrinterMessage(5, "PN", -1, ""));
                        return false;
                    }
                    String pageStr = CUtil.intToString(pageNumber);
                    if (capturing) {
                        accumulated = accumulated + pageStr;
                        return true;
                    }
                    return writeCell(pageStr, fields[0], fields[1], fields[2], fields[3]);
                }

                if (tagName.value.equalsIgnoreCase("PT")) {
                    if (fieldCount.value != 4) {
                        appendLog(977, CDadosCarregados.buildPrinterMessage(5, "PT", -1, ""));
                        return false;
                    }
                    String totalStr = CUtil.intToString(pageTotal);
                    if (capturing) {
                        accumulated = accumulated + totalStr;
                        return true;
                    }
                    return writeCell(totalStr, fields[0], fields[1], fields[2], fields[3]);
                }

                if (tagName.value.equalsIgnoreCase("NC")) {
                    if (fieldCount.value != 0) {
                        appendLog(978, CDadosCarregados.buildPrinterMessage(5, "NC", -1, ""));
                        return false;
                    }
                    writeString(bodyText.value);
                    return true;
                }

                if (tagName.value.equalsIgnoreCase("TP")) {
                    if (fieldCount.value != 0) {
                        appendLog(980, CDadosCarregados.buildPrinterMessage(5, "TP", -1, ""));
                        return false;
                    }
                    writeString("\n");
                    this.cursorY = 0.0D;
                    this.pageNumber += 1;
                    if (!layoutRows()) {
                        return false;
                    } else {
                        return true;
                    }
                }
            }
        }

        if (tagName.value.equalsIgnoreCase("PH")) {
            inHeader = true;
            headerBuffer = new StringBuilder();
            return true;
        }

        // headerBuffer is dropped here. currentText keeps the header content for later use.
        if (tagName.value.equalsIgnoreCase("/PH")) {
            inHeader = false;
            currentText = headerBuffer.toString();
            headerBuffer = null;
            if (currentText.equals(""))
                return true;
            // The header buffer ends with the start of the /PH tag itself, so this trims back to
            // and including the last "<". For example "Title</P" becomes "Title".
            while (!currentText.endsWith("<")) {
                int pos = currentText.length() - 1;
                currentText = CUtil.leftSubstring(currentText, pos);
            }
            int pos = currentText.length() - 1;
            currentText = CUtil.leftSubstring(currentText, pos);
            return true;
        }

        // After PF, EP no longer builds the page layout before ending a page. Absolute offsets
        // restart at 0.
        if (tagName.value.equalsIgnoreCase("PF")) {
            cutPaper = true;
            offsetY = 0.0D;
            return true;
        }

        if (tagName.value.equalsIgnoreCase("/PF")) {
            return true;
        }

        if (tagName.value.equalsIgnoreCase("PD")) {
            if (fieldCount.value != 1) {
                appendLog(981, CDadosCarregados.buildPrinterMessage(5, "PD", -1, ""));
                return false;
            }

            // The block number is 1-based and the arrays are 0-based, so "1" uses index 0. The
            // index is pushed onto detailIndexes so the matching /PD pops it.
            int idx = ensureCapacity2(CUtil.StringToInt(fields[0]) - 1);
            // All nested detail blocks share one buffer, which is created only when the outermost
            // block opens.
            if (!hasAnyValueB())
                detailBuf = new StringBuilder();
            placeholderActive[idx] = true;
            placeholderValues[idx] = "";
            CUtil.appendField(detailIndexes, CUtil.intToString(idx));
            return true;
        }

        if (tagName.value.equalsIgnoreCase("/PD")) {
            StringHolder idxStr = new StringHolder("0");
            CUtil.popLastField(detailIndexes, idxStr);
            int idx = CUtil.StringToInt(idxStr.value);
            placeholderActive[idx] = false;
            if (!hasAnyValueB()) {
                if (detailBuf == null)
                    placeholderValues[idx] = "";
                else
                    placeholderValues[idx] = detailBuf.toString();
                detailBuf = null;
            }
            // A nested detail block leaves its text as the empty string set by PD, because only
            // the outermost closing tag captures the shared buffer. So inner blocks return here,
            // and only the outermost one is trimmed.
            if (placeholderValues[idx].equals(""))
                return true;
            // The buffer still holds the start of this closing tag, so characters are dropped back
            // to the last "<" and then that "<" goes too. For example "abc<" or "abc</P" both
            // become "abc".
            while (!placeholderValues[idx].endsWith("<")) {
                int pos = placeholderValues[idx].length() - 1;
                placeholderValues[idx] = CUtil.leftSubstring(placeholderValues[idx], pos);
            }
            int pos = placeholderValues[idx].length() - 1;
            placeholderValues[idx] = CUtil.leftSubstring(placeholderValues[idx], pos);
            return true;
        }

        if (tagName.value.equalsIgnoreCase("LP")) {
            if (fieldCount.value != 2) {
                appendLog(177, CDadosCarregados.buildPrinterMessage(5, "LP", -1, ""));
                return false;
            }
            // Same 1-based numbering as PD. The second field is stored as the block height for
            // this list index.
            int idx = ensureCapacity2(CUtil.StringToInt(fields[0]) - 1);
            blockHeights[idx] = CUtil.StringToDouble(fields[1]);
            if (!hasAnyValueA()) listBuffer = new StringBuilder();
            listActive[idx] = true;
            listValues[idx] = "";
            CUtil.appendField(listIndexes, CUtil.intToString(idx));
            return true;
        }

        if (tagName.value.equalsIgnoreCase("/LP")) {
            StringHolder idxStr = new StringHolder("0");
            CUtil.popLastField(listIndexes, idxStr);
            int idx = CUtil.StringToInt(idxStr.value);
            listActive[idx] = false;

            if (!hasAnyValueA()) {
                if (listBuffer == null)
                    listValues[idx] = "";
                else
                    listValues[idx] = listBuffer.toString();
                listBuffer = null;
            }
            if (listValues[idx].equals(""))
                return true;
            // Unlike the PH and PD trims, this loop also stops on an empty string.
            while ((!listValues[idx].endsWith("<")) &&
                    (!listValues[idx].equals(""))) {
                int pos = listValues[idx].length() - 1;
                listValues[idx] = CUtil.leftSubstring(listValues[idx], pos);
            }
            int pos = listValues[idx].length() - 1;
            listValues[idx] = CUtil.leftSubstring(listValues[idx], pos);
            // Only the outermost list is rendered, through fillRow. Nested lists only record their
            // text and fall through to return true.
            if (!hasAnyValueA()) {
                return fillRow(idx);
            }
        }

        return true;
    }

	/*
	*******************************************************************************
	layoutRows
	*******************************************************************************
	*/
	boolean layoutRows()
	{
		StringHolder line = new StringHolder("");
		String [] arg = new String [60];
		IntHolder cmd = new IntHolder(0);
		boolean b;
		int x;

		lastRow = 0;
		b = processCommand2(line, arg, cmd);

	for(;;)
	{
		if (!b) break;
		if (!autoFeed)
			b = processCommand2(line, arg, cmd);
		else
			b = processCommand2(line, arg, cmd);
	}

		lastRow = -1;
		x = 0;

	for(;;)
	{
		if (x >= lineCount) break;
		// Only rows whose flag is not negative are laid out. The first failing cell stops the
		// whole layout.
		if (blockFlags[x] >= 0)
		{
			b = layoutCell(x);
			if (!b) return false;
		}
		x++;
	}

		return true;
	}

	/*
	*******************************************************************************
	layoutPage
	*******************************************************************************
	*/
	boolean layoutPage()
	{
		// A zero ratio skips page layout and still counts as success.
		if (ratio == 0) return true;

		StringHolder line = new StringHolder("");
		String [] arg = new String [60];
		IntHolder cmd = new IntHolder(0);
		boolean b;

		layoutPass = 0;
		offsetY = 0;
		b = processCommand2(line, arg, cmd);

	for(;;)
	{
		if (!b) break;
		if (!autoFeed)
			b = processCommand2(line, arg, cmd);
		else
			b = processCommand2(line, arg, cmd);
	}

		layoutPass = -1;
		return true;
	}

	/*
	*******************************************************************************
	fillRow()
	*******************************************************************************
	*/
	boolean fillRow(int rowIndex)
	{
		StringHolder line = new StringHolder("");
		String [] arg = new String [60];
		IntHolder cmd = new IntHolder(0);
		boolean b;

		blockFlags[rowIndex] = 0;

	for(;;)
	{
		if (blocks[rowIndex].enabled) break;
		b = processCommand2(line, arg, cmd);

	for(;;)
	{
		if (!b) break;
		if (!autoFeed)
			b = processCommand2(line, arg, cmd);
		else
			b = processCommand2(line, arg, cmd);
	}

		// Adds one block height per record. After the final subtraction, three records of height
		// 10 leave offsetY up by 20.
		offsetY += blockHeights[rowIndex];
		blockFlags[rowIndex] = 0;
		CUtil.moveNext(blocks[rowIndex]);
	}

		offsetY -= blockHeights[rowIndex];
		// -1 marks this row as finished.
		blockFlags[rowIndex] = -1;
		return true;
	}

	/*
	*******************************************************************************
	layoutCell
	*******************************************************************************
	*/
	boolean layoutCell(int rowIndex)
	{
		StringHolder line = new StringHolder("");
		String [] arg = new String [60];
		IntHolder cmd = new IntHolder(0);
		boolean b;

		rowStates[rowIndex] = 0;
		b = processCommand2(line, arg, cmd);

	for(;;)
	{
		if (!b) break;
		if (!autoFeed)
			b = processCommand2(line, arg, cmd);
		else
			b = processCommand2(line, arg, cmd);
	}

		rowStates[rowIndex] = -1;
		return true;
	}

	/*
	*******************************************************************************
	writeFontSettings
	*******************************************************************************
	*/
	void writeFontSettings()
	{
		byte b = (byte)0;
		String escape;
		String prefix;

		if (fontName.startsWith("1") || fontName.startsWith("b") ||
			fontName.startsWith("B"))
		{
			b = (byte)1;  // font B
		}
		else if (fontName.startsWith("2"))
		{
			b = (byte)2;
		}
		else if (fontName.startsWith("3"))
		{
			b = (byte)3;
		}

		// ESC ! print-mode bits: the low bits pick the font, 0x08 is bold, 0x80 is underline and
		// 0x30 is double width and height.
		if (bold)
			b = (byte) (b | 0x08);
		if (underline)
			b = (byte) (b | 0x80);

		// Sizes outside 1 to 8 fall back to 1, not to the nearest limit, and the field itself is
		// overwritten.
		if (fontSize < 1)
			fontSize = 1.;
		else if (fontSize > 8)
			fontSize = 1.;
		fontSize = Math.floor(fontSize);

		if (fontSize == 2)
			b = (byte) (b | 0x30);    // double height + double width

		escape = String.valueOf('\u001b');
		prefix = String.valueOf('\u001d');

		// select print mode
		writeString(escape + "!" + String.valueOf((char)b));

		// Sizes above 2 use GS !, where the high nibble is the width multiplier and the low nibble
		// the height, each stored as the multiplier minus one.
		if (fontSize > 2)
		{
			if (fontSize == 3)
				b = (byte)0x22;   // triple width + triple height
			else if (fontSize == 4)
				b = (byte)0x33;  // quad width + quad height
			else if (fontSize == 5)
				b = (byte)0x44;  // 5 + 5
			else if (fontSize == 6)
				b = (byte)0x55;  // 6 + 6
			else if (fontSize == 7)
				b = (byte)0x66;  // 7 + 7
			else if (fontSize == 8)
				b = (byte)0x77;  // 8 + 8

			writeString(prefix + "!" + String.valueOf((char)b));
		}

	}

	/*
	*******************************************************************************
	computeLineHeight
	*******************************************************************************
	*/
	double computeLineHeight()
	{
		double x;   // character height at scale 1.0

		if (fontName.startsWith("1") || fontName.startsWith("b") ||
			fontName.startsWith("B"))
		{
			x = 17.; // font B
		}
		else if (fontName.startsWith("2"))
		{
			x = 24.;
		}
		else if (fontName.startsWith("3"))
		{
			x = 17.;
		}
		else
		{
			x = 24.;  // default
		}

		if (fontSize < 1)
			fontSize = 1.;
		else if (fontSize > 8)
			fontSize = 1.;
		fontSize = Math.floor(fontSize);

		if (fontSize == 2)
			x *= 2;
		else if (fontSize == 3)
			x *= 2;
		else if (fontSize == 4)
			x *= 3;
		else if (fontSize == 5)
			x *= 4;
		else if (fontSize == 6)
			x *= 5;
		else if (fontSize == 7)
			x *= 6;
		else if (fontSize == 8)
			x *= 7;

		// Converts dots to layout units and adds one unit of line gap. Font A, size 2, scale2 = 8:
		// 24 * 2 / 8 + 1 = 7.
		x = x / scale2;  // 1 CHAR height at specified scale + gap between lines
		x++;
		return x;
	}

	/*
	*******************************************************************************
	writeCell
	*******************************************************************************
	*/
	boolean writeCell(String text, String align, String spaceLeft,
		String advance, String width)
	{
		String s = "";
		String escape;

		double dx = 0.;
		if (align.equalsIgnoreCase("R"))
		{
			s = fitTextRight(text, CUtil.StringToInt(width));
			dx = CUtil.StringToDouble(width) - measureWidth2(s);
			dx = dx * scale2;
			double total = CUtil.StringToDouble(spaceLeft) *
				scale2;
			// A positive alignment offset is dropped when a negative spaceLeft would still leave
			// the sum below zero.
			if (dx > 0 && total + dx < 0)
			{
				dx = 0;
			}
		}
		else if (align.equalsIgnoreCase("C"))
		{
			s = fitTextCenter(text, CUtil.StringToInt(width));
			dx = CUtil.StringToDouble(width) - measureWidth2(s);
			dx = dx * scale2;
			double total = CUtil.StringToDouble(spaceLeft) *
				scale2;
			if (dx > 0 && total + dx < 0)
			{
				dx = 0;
			}
			// Centering uses half the leftover width.
			dx /= 2.;
		}
		else   // default is "L"
		{
			s = fitTextLeft(text, CUtil.StringToInt(width));
			// note: don't fiddle with spaceLeft, just let max text clip at right
			dx = 0.;
		}

		escape = String.valueOf('\u001b');

		if (CUtil.StringToInt(advance) >= 0)
		{
			// advance to absolute Y specified
			double y = Math.floor(CUtil.StringToDouble(advance) +
				offsetY - cursorY);
			// The position is kept in cursorY and never moves backward; a target above the current
			// position gives no feed.
			if (y < 0.)
			{
				y = 0.;
			}
			if (y > 0.)
			{
				// Each ESC 3 line-spacing value is a single byte, so the feed is cut into slices
				// of at most 255 dots. With scale2 = 2, a slice is floor(127.5) = 127 units, sent
				// as 254 dots.
				while (y > 0.)
				{
					double slice;
					slice = Math.floor(255.0 / scale2);
					slice = Math.min(slice, y);
					int z = (int) (slice * scale2);
					writeString(escape + "3" + encodeShort(z) + "\n");
					y -= slice;
					cursorY += slice;
				}

				// ESC 3 stays in force after the feeds, so the default spacing must be put back
				// before any later plain newline.
				writeString(escape + "2");  // restore default line spacing
			}
		}
		else if (CUtil.StringToInt(advance) != -1)
		{
			writeString("\n");
		}

		// ESC $ sets the absolute horizontal position in dots: (spaceLeft + marginLeft) * scale2,
		// plus the alignment offset.
		int x4 = (int) ((CUtil.StringToDouble(spaceLeft) + marginLeft) *
			scale2 + dx);
		writeString(escape + "$" + encodeShort(x4));

		writeString(s);
		return true;
	}

	/*
	*******************************************************************************
	nextLine
	*******************************************************************************
	*/
	String nextLine(StringHolder lineText, int widthInChars)
	{
		double width;
		int index;
		String result = "";

		if (lineText.value.equals(""))
		{
			return result;
		}
		// A carriage return ends the line only when the text before it fits; otherwise wrapping
		// falls back to spaces.
		index = lineText.value.indexOf(0x0D);
		if (index >= 0)
		{
			width = measureWidth2(CUtil.leftSubstring(lineText.value, index));

			if (width <= widthInChars)
			{
				result = CUtil.leftSubstring(lineText.value, index);
				lineText.value = CUtil.substringFrom(lineText.value, index + 1);
				return result;
			}
		}
		index = lineText.value.indexOf(0x20);
		if (index < 0)
		{
			result = fitTextLeft(lineText.value, widthInChars);
			lineText.value = "";
			return result;
		}

		result = CUtil.leftSubstring(lineText.value, index);
		lineText.value = CUtil.substringFrom(lineText.value, index + 1);
		width = measureWidth2(result);
		// A first word that is too wide is cut to fit, and the rest of that word is lost because
		// lineText has already moved past it.
		if (width > widthInChars)
		{
			result = fitTextLeft(result, widthInChars);
			return result;
		}

		// Adds words while the joined line still fits and removes each one from lineText as it is
		// taken.
		for(;;)
		{
			index = lineText.value.indexOf(0x20);
			if (index >= 0)
			{
				width = measureWidth2(result + " " +
					CUtil.leftSubstring(lineText.value, index));
			}
			else
			{
				width = measureWidth2(result + " " + lineText.value);
			}
			if (width > widthInChars)
			{
				return result;
			}

			if (index >= 0)
			{
				result = result + " " + CUtil.leftSubstring(lineText.value, index);
				lineText.value = CUtil.substringFrom(lineText.value, index + 1);
			}
			else
			{
				result += " " + lineText.value;
				lineText.value = "";
				return result;
			}
		}
   }

	/*
	*******************************************************************************
	measureWidth2
	*******************************************************************************
	*/
	double measureWidth2(String text)
	{
		double width;

		if (fontName.startsWith("1") || fontName.startsWith("b") ||
			fontName.startsWith("B"))
		{
			// Font B
			width = (double)text.length() * 9. / scale2;
		}
		else
		{
			// Font A
			width = (double)text.length() * 12. / scale2;
		}
		width = width * fontSize;
		return width;
	}

	/*
	*******************************************************************************
	buildBarcode
	*******************************************************************************
	*/
	String buildBarcode(String text, int type, int x, int y, int widthScale,
		int dotWidth, boolean printBarcodeFlag, int barWidth,
		float printBarcodeScale, int height, boolean enableCheckDigit, int hri)
	{
		String escape;
		String prefix;
		String header;
		String result;
		int dotScale;
		int wideScale;

		escape = String.valueOf('\u001b');
		prefix = String.valueOf('\u001d');

		// GS h height, GS w width, GS k type length data

		dotScale = (int) ((double)dotWidth * scale2);
		// A negative height becomes 1 and anything above 255 becomes 255, so it fits the single GS
		// h byte.
		if (dotScale < 0)
			dotScale = 1;
		else if (dotScale > 255)
			dotScale = 255;

		wideScale = barWidth;
		if (wideScale < 1)
			wideScale = 1;
		else if (wideScale > 255)
			wideScale = 255;

		// horizontal position = scale2 * (x + marginLeft)
		x = (int) (((double)x + marginLeft) * scale2);
		// The position is sent at once, while the barcode bytes are returned for the caller to
		// write.
		writeString(escape + "$" + encodeShort(x));

		header = prefix + "h" + String.valueOf((char)dotScale);
		header += prefix + "w" + String.valueOf((char)wideScale);

		// The GS k length is one byte, so the data is cut to 255 characters.
		if (text.length() > 255)
		{
			text = CUtil.leftSubstring(text, 255);
		}
		x = text.length();   // data length byte

		if (type == 1)
		{
			result = header + prefix + "k";
			result += String.valueOf('I');
			result += String.valueOf((char)x);
			result += text;
		}
		else if (type == 2)
		{
			result = header + prefix + "k";
			result += String.valueOf('E');
			result += String.valueOf((char)x);
			result += text;
		}
		else if (type == 3)
		{
			result = header + prefix + "k";
			result += String.valueOf('H');
			result += String.valueOf((char)x);
			result += text;
		}
		else if (type == 4)
		{
			result = header + prefix + "k";
			result += String.valueOf('F');
			result += String.valueOf((char)x);
			result += text;
		}
		else if (type == 5)
		{
			result = header + prefix + "k";
			result += String.valueOf('G');
			result += String.valueOf((char)x);
			result += text;
		}
		else if (type == 6)
		{
			// Types 6, 7, 8, 10 and any unknown type produce no barcode bytes.
			return "";
		}
		else if (type == 7)
		{
			return "";
		}
		else if (type == 8)
		{
			return "";
		}
		else if (type == 9)
		{
			result = header + prefix + "k";
			result += String.valueOf('C');
			result += String.valueOf((char)x);
			result += text;
		}
		else if (type == 10)
		{
			return "";
		}
		else
			return "";

		return result;
	}

	/*
	*******************************************************************************
	encodeShort
	*******************************************************************************
	*/
	String encodeShort(int v)
	{
		// Splits v into the two-byte little-endian form the printer expects, low byte first: 300
		// gives bytes 44 and 1. Only 0 to 65535 maps onto two bytes.
		int xl = v % 256;
		int xh = v / 256;
		return String.valueOf((char)xl) + String.valueOf((char)xh);
	}
}
