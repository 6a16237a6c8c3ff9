/*
 * Runs script commands that act on numbered socket slots and on project settings. Each method
 * splits the command's item name into tokens and evaluates them against the command's variables.
 * It then records success or an error code and message through CDadosCarregados.setResult or
 * clearResult. Sockets live in the shared static arrays of CDadosCarregados, indexed by slot
 * number minus one, and socketTypes picks the tcpSockets, udpSockets or btSockets array for each
 * slot. Values read back go to form.SetTarget, while project parameters are stored in the main
 * database and copied into static fields.
 */
package com.milerel.kclientlibv40;
import android.os.Handler;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class ScriptCommands
{
    /**
     * Aliases for CDadosCarregados delimiters: tokenSeparator splits a command's positional
     * arguments, while itemSeparator and pairSeparator split the list and each pair in
     * setDataValues.
     */
    static final String tokenSeparator = CDadosCarregados.startMarker;
    static final String itemSeparator = CDadosCarregados.fieldSeparator;
    static final String pairSeparator = CDadosCarregados.recordSeparator;

    Handler handler;
    /**
     * Receives every value read back by readSocket and readSyncConfiguration through SetTarget.
     */
    CMyFormDlg form;
    ExpressionEvaluator helper;

    boolean busy = false;

    // --- Close a socket connection ---

    boolean closeSocket(ScriptCommand b)
    {
        // The first argument has the form SOCK(expr), and only the text between the parentheses is
        // evaluated; SOCK(3) gives 3, which becomes array index 2 after the decrement, and only
        // slots 1 to 10 pass.
        int id = CUtil.StringToInt(evaluateSimple(CUtil.extractBetween("SOCK(", getItemName(b), ")"), getItemVars(b)));

        if (id < 1 || id > 10) {
            CDadosCarregados.setResult(getItemErrorState(b), -701, "Invalid socket number!", "1.335", b.source);
            return false;
        }

        id--;

        // Shutdown failures on either half are ignored so that close is still attempted; only a
        // failing close reports -705, and the slot is nulled in both cases.
        if (CDadosCarregados.socketTypes[id] == 1) { // TCP
            try {
                CDadosCarregados.tcpSockets[id].shutdownInput();
            } catch (Exception ignore) {}
            try {
                CDadosCarregados.tcpSockets[id].shutdownOutput();
            } catch (Exception ignore) {}
            try {
                CDadosCarregados.tcpSockets[id].close();
            } catch (Exception e) {
                CDadosCarregados.setResult(getItemErrorState(b), -705, "Error closing the socket connection!", "1.336", b.source);
                CDadosCarregados.tcpSockets[id] = null;
                return false;
            }
            // socketTypes keeps its value; the null socket is what makes later writes and reads on
            // this slot fail with -706.
            CDadosCarregados.tcpSockets[id] = null;
        } else if (CDadosCarregados.socketTypes[id] == 2) { // UDP
            try {
                CDadosCarregados.udpSockets[id].close();
            } catch (Exception e) {
                CDadosCarregados.setResult(getItemErrorState(b), -705, "Error closing the socket connection!", "1.1653", b.source);
                CDadosCarregados.udpSockets[id] = null;
                return false;
            }
            CDadosCarregados.udpSockets[id] = null;
        } else if (CDadosCarregados.socketTypes[id] == 3) { // Bluetooth
            try {
                CDadosCarregados.btSockets[id].close();
            } catch (Exception e) {
                CDadosCarregados.setResult(getItemErrorState(b), -705, "Error closing Bluetooth port!\r\n" + e.getMessage(), "1.1765", b.source);
            }
            // The Bluetooth slot is cleared even when close throws.
            CDadosCarregados.btSockets[id] = null;
        }

        CDadosCarregados.clearResult(getItemErrorState(b));
        return true;
    }

    // --- Write text to a socket ---

    boolean writeSocket(ScriptCommand b)
    {
        // Tokens: socket id, escape flag, text, two unused tokens, target host, target port

        String s;
        // Positional tokens are consumed strictly in order, so the two discarded GetNextToken
        // calls below are needed to reach the host and port tokens.
        CMyToken st = new CMyToken(getItemName(b), tokenSeparator);
        int id = CUtil.StringToInt(evaluateSimple(CUtil.extractBetween("SOCK(", st.GetNextToken(), ")"), getItemVars(b)));
        // Only an evaluated value of exactly "1" turns escaping on; escapes in the text are then
        // converted by CUtil.unescapeControlChars before sending.
        boolean escape = evaluateSimple(st.GetNextToken(), getItemVars(b)).equals("1");
        String text = evaluateText(st.GetNextToken(), getItemVars(b));
        s = st.GetNextToken();
        s = st.GetNextToken();
        String ip = evaluateText(st.GetNextToken(), getItemVars(b));
        int port = CUtil.StringToInt(evaluateSimple(st.GetNextToken(), getItemVars(b)));

        if (id < 1 || id > 10) {
            CDadosCarregados.setResult(getItemErrorState(b), -701, "Invalid socket number!", "1.337", b.source);
            return false;
        }

        id--;

        // Any type code other than 1, 2 or 3 is reset to 0 in the shared array, which the next
        // check rejects.
        if (CDadosCarregados.socketTypes[id] != 1    && // TCP
            CDadosCarregados.socketTypes[id] != 2    && // UDP
            CDadosCarregados.socketTypes[id] != 3) {    // Bluetooth
            CDadosCarregados.socketTypes[id] = 0;
        }

        // A slot passes only if its type is known and the matching array holds a socket for it.
        if (CDadosCarregados.socketTypes[id] == 0 ||
           (CDadosCarregados.socketTypes[id] == 1 && CDadosCarregados.tcpSockets[id] == null) ||
           (CDadosCarregados.socketTypes[id] == 2 && CDadosCarregados.udpSockets[id] == null) ||
           (CDadosCarregados.socketTypes[id] == 3 && CDadosCarregados.btSockets[id] == null)) {
            CDadosCarregados.setResult(getItemErrorState(b), -706, "Invalid socket or socket not connected!", "1.338", b.source);
            return false;
        }

        String errorMsg = "";

        if (escape) {
            text = CUtil.unescapeControlChars(text);
        }

        // Empty text returns true without touching the error state, so whatever result was set
        // before stays in place.
        int length = text.length();
        if (length <= 0) {
            return true;
        }

        // The array is built once, and TCP and UDP send its first length bytes, length being the
        // character count of the text after unescaping.
        byte[] sendMessage = CUtil.stringToCharBytes(text);

        OutputStream out;

        if (CDadosCarregados.socketTypes[id] == 1) { // TCP
            try {
                out = CDadosCarregados.tcpSockets[id].getOutputStream();
            } catch (IOException ioe) {
                CDadosCarregados.setResult(getItemErrorState(b), -707, "Unable to retrieve socket Output Stream!\r\n" + ioe.getMessage(), "1.1649", b.source);
                return false;
            }

            try {
                out.write(sendMessage, 0, length);
            } catch (Exception e) {
                errorMsg = "Error writing to socket!\r\n" + e.getMessage();
                CDadosCarregados.setResult(getItemErrorState(b), -707, errorMsg, "1.339", b.source);
                return false;
            }
            // A failed flush is ignored; the write itself has already succeeded at this point.
            try {
                out.flush();
            } catch (IOException ignore) {}
        } else if (CDadosCarregados.socketTypes[id] == 2) { // UDP
            boolean add_flg = false;

            InetSocketAddress addr = null;

            if (!ip.equals("")) { // use target host for packet address
                byte[] target_ip = new byte[4];
                int pos2, field_ctr = 0;
                int pos = ip.indexOf('.');
                if (pos > 0) {
                    s = CUtil.leftSubstring(ip, pos);
                    if (!s.equals("") && CUtil.isDigitsOnly(s, s.length()) && CUtil.StringToInt(s) >= 0 && CUtil.StringToInt(s) <= 255) {
                        target_ip[field_ctr++] = (byte)CUtil.StringToInt(s);
                        pos2 = ip.indexOf('.', pos + 1);
                        if (pos2 > 0) {
                            s = CUtil.midSubstring(ip, pos + 1, pos2 - pos - 1);
                            pos = pos2;
                            if (!s.equals("") && CUtil.isDigitsOnly(s, s.length()) && CUtil.StringToInt(s) >= 0 && CUtil.StringToInt(s) <= 255) {
                                target_ip[field_ctr++] = (byte)CUtil.StringToInt(s);
                                pos2 = ip.indexOf('.', pos + 1);
                                if (pos2 > 0) {
                                    s = CUtil.midSubstring(ip, pos + 1, pos2 - pos - 1);
                                    pos = pos2;
                                    if (!s.equals("") && CUtil.isDigitsOnly(s, s.length()) && CUtil.StringToInt(s) >= 0 && CUtil.StringToInt(s) <= 255) {
                                        target_ip[field_ctr++] = (byte)CUtil.StringToInt(s);
                                        s = CUtil.substringFrom(ip, pos + 1);
                                        if (!s.equals("") && CUtil.isDigitsOnly(s, s.length()) && CUtil.StringToInt(s) >= 0 && CUtil.StringToInt(s) <= 255) {
                                            target_ip[field_ctr ++] = (byte)CUtil.StringToInt(s);
                                            add_flg = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                if (add_flg) {
                    try {
                        // getByAddress builds the address from the four raw bytes without any
                        // lookup.
                        addr = new InetSocketAddress(InetAddress.getByAddress(target_ip), port);
                    } catch (UnknownHostException e) {
                        CDadosCarregados.setResult(getItemErrorState(b), -702, "Unable to connect to host!\r\n" + e.getMessage(), "1.1654", b.source);
                        return false;
                    }
                } else {
                    try {
                        // Name resolution also handles any address form the manual parse rejected.
                        addr = new InetSocketAddress(InetAddress.getByName(ip), port);
                    } catch (UnknownHostException e) {
                        CDadosCarregados.setResult(getItemErrorState(b), -702, "Unable to connect to host!\r\n" + e.getMessage(), "1.332", b.source);
                        return false;
                    }
                }
            } else { // use default packet address
                try {
                    // Without a host, the datagram goes to the address and port the UDP socket is
                    // connected to; for an unconnected socket these are null and -1, the
                    // constructor throws, and -702 is reported.
                    addr = new InetSocketAddress(CDadosCarregados.udpSockets[id].getInetAddress(), CDadosCarregados.udpSockets[id].getPort());
                } catch (Exception e) {
                    CDadosCarregados.setResult(getItemErrorState(b), -702, "Unable to connect to host!\r\n" + e.getMessage(), "1.1655", b.source);
                    return false;
                }
            }

            DatagramPacket sockPacket;
            try {
                sockPacket = new DatagramPacket(sendMessage, length, addr);
            } catch (Exception e) {
                CDadosCarregados.setResult(getItemErrorState(b), -702, "Unable to create datagram packet!\r\n" + e.getMessage(), "1.1656", b.source);
                return false;
            }
            try {
                // A send failure is only recorded here and turned into the -707 result after the
                // branches.
                CDadosCarregados.udpSockets[id].send(sockPacket);
            } catch (IOException e1) {
                errorMsg = "Error writing to socket!\r\n" + e1.getMessage();
            }
        } else if (CDadosCarregados.socketTypes[id] == 3) { // Bluetooth
            try {
                out = CDadosCarregados.btSockets[id].getOutputStream();
            } catch (Exception e) {
                CDadosCarregados.setResult(getItemErrorState(b), -707, "Port not open or not available\r\n" + e.getMessage(), "1.1762", b.source);
                return false;
            }

            try {
                // The Bluetooth path writes the whole converted array and does not flush.
                out.write(CUtil.stringToCharBytes(text));
            } catch (Exception e) {
                CDadosCarregados.setResult(getItemErrorState(b), -707, "Error writing to port!\r\n" + e.getMessage(), "1.1767", b.source);
                return false;
            }
        }

        // Only the UDP send path sets errorMsg without returning, so this check reports that case.
        if (!errorMsg.equals("")) {
            CDadosCarregados.setResult(getItemErrorState(b), -707, errorMsg, "1.339", b.source);
            return false;
        }

        CDadosCarregados.clearResult(getItemErrorState(b));
        return true;
    }

    // --- Read a socket stream ---

    boolean readSocket(ScriptCommand b)
    {
        // Tokens: socket id, escape flag, maximum time (ms), data target, remote IP target, remote port target

        int max_blocks = 8192;
        String data = "";
        long startTime;

        // The third token is the total wait in milliseconds; the last three tokens are target
        // names passed unevaluated to SetTarget.
        CMyToken st = new CMyToken(getItemName(b), tokenSeparator);
        int id = CUtil.StringToInt(evaluateSimple(CUtil.extractBetween("SOCK(", st.GetNextToken(), ")"), getItemVars(b)));
        boolean escape = evaluateSimple(st.GetNextToken(), getItemVars(b)).equals("1");
        int expire_time = CUtil.StringToInt(evaluateSimple(st.GetNextToken(), getItemVars(b)));
        String var = st.GetNextToken(); // var to display data into
        String ip = st.GetNextToken(); // use IP, if specified, for remote IP address
        String port = st.GetNextToken(); // use port, if specified, for remote port

        if (id < 1 || id > 10) {
            CDadosCarregados.setResult(getItemErrorState(b), -701, "Invalid socket number!", "1.341", b.source);
            return false;
        }

        id--;

        if (CDadosCarregados.socketTypes[id] != 1    && // TCP
            CDadosCarregados.socketTypes[id] != 2    && // UDP
            CDadosCarregados.socketTypes[id] != 3) {    // Bluetooth
            CDadosCarregados.socketTypes[id] = 0;
        }

        if (CDadosCarregados.socketTypes[id] == 0 ||
           (CDadosCarregados.socketTypes[id] == 1 && CDadosCarregados.tcpSockets[id] == null) ||
           (CDadosCarregados.socketTypes[id] == 2 && CDadosCarregados.udpSockets[id] == null) ||
           (CDadosCarregados.socketTypes[id] == 3 && CDadosCarregados.btSockets[id] == null)) {
            CDadosCarregados.setResult(getItemErrorState(b), -706, "Invalid socket or socket not connected!", "1.342", b.source);
            return false;
        }

        InputStream in;

        // One 8192-byte buffer is reused for every read; each chunk is converted and appended to
        // data before the next read overwrites it.
        byte[] receiving_buffer = new byte[max_blocks]; // 8kb

        // All three branches measure the expire_time budget from this point.
        startTime = CUtil.uptimeMillis();

        if (CDadosCarregados.socketTypes[id] == 1) { // TCP
            try {
                in = CDadosCarregados.tcpSockets[id].getInputStream();
            } catch (IOException ioe) {
                CDadosCarregados.setResult(getItemErrorState(b), -707, "Unable to retrieve socket Input Stream!\r\n" + ioe.getMessage(), "1.1650", b.source);
                return false;
            }

            int length = 1;
            int retries = 0;
            // Reading continues while nothing has arrived, while the last read returned bytes, or
            // while fewer than two empty reads have happened in a row, and fresh data resets
            // retries to 0. The loop therefore ends after data followed by two consecutive empty
            // reads, such as one chunk and then two 250 ms timeouts, or at the expire_time check
            // at the bottom.
            while ((data.length() == 0 || length > 0) || (retries < 2)) {
                try { // get time available
                    // The socket timeout is the time left in the budget, at least 1 ms because
                    // setSoTimeout(0) would mean no limit. With expire_time 2000 and 1900 ms gone,
                    // the wait is 100 ms. Once data is present the wait is capped at 250 ms, so
                    // the loop ends soon after the peer goes quiet.
                    long time = expire_time - (CUtil.uptimeMillis() - startTime);
                    if (time <= 0) {
                        time = 1; // 1 ms
                    }
                    if (data.equals("")) {
                        CDadosCarregados.tcpSockets[id].setSoTimeout((int) time);
                    } else {
                        CDadosCarregados.tcpSockets[id].setSoTimeout(Math.min(250, (int) time)); // shorter timeout once data has arrived
                    }
                    length = in.read(receiving_buffer, 0, max_blocks);
                    // End of stream before any data is a lost connection; after data it counts as
                    // an empty read, so the collected text is still returned.
                    if (length == -1) {
                        if (data.length() == 0) {
                            CDadosCarregados.setResult(getItemErrorState(b), -710, "Connection lost!\r\nThe connection was closed by the peer!", "1.1431", b.source);
                            return false;
                        }
                        retries++;
                        length = 0;
                    }
                } catch (SocketTimeoutException e) { // socket time out
                    // A timeout only counts as an empty read and never fails the command by
                    // itself.
                    retries++;
                    length = 0;
                } catch (Exception e) { // read error
                    retries++;
                    // Other read errors fail only on the second consecutive failure, and only if
                    // nothing has been received.
                    if (retries > 1 && data.equals("")) {
                        CDadosCarregados.setResult(getItemErrorState(b), -708, "Connection lost or read error!\r\n" + e.getMessage(), "1.1432", b.source);
                        return false;
                    }
                    length = 0;
                }

                if (length > 0) {
                    if (escape) {
                        data = data + CUtil.bytesToEscapedString(receiving_buffer, length);
                    } else {
                        data = data + CUtil.bytesToCharsPrefix(receiving_buffer, length);
                    }
                    retries = 0;
                }

                // With expire_time 0 or less this check never fires, so only the retry logic ends
                // the loop.
                if (expire_time > 0 && CUtil.uptimeMillis() - startTime > expire_time) { // time out exceeded
                    break;
                }
            }
        } else if (CDadosCarregados.socketTypes[id] == 2) { // UDP
            DatagramPacket sockPacket;
            sockPacket = new DatagramPacket(receiving_buffer, max_blocks);
            int length = 0;

            try {
                // A single datagram is received per call, and a timeout of 0 makes receive wait
                // without limit. Any IOException, including the timeout, is swallowed and yields
                // empty data rather than an error.
                CDadosCarregados.udpSockets[id].setSoTimeout(expire_time); // time out in ms
                CDadosCarregados.udpSockets[id].receive(sockPacket); // blocking call
                length = sockPacket.getLength();
            } catch (IOException ignore) {}

            if (length > 0) {
                if (escape) {
                    data = data + CUtil.bytesToEscapedString(sockPacket.getData(), length);
                } else {
                    data = data + CUtil.bytesToCharsPrefix(sockPacket.getData(), length);
                }

                // The sender's address and port are written only when a datagram arrived and the
                // matching target name was given.
                if (!ip.equals("")) { // set remote IP address in field
                    form.SetTarget(ip, sockPacket.getAddress().getHostAddress(), true, true, getItemVars(b));
                }

                if (!port.equals("")) { // set remote port in field
                    form.SetTarget(port, CUtil.intToString(sockPacket.getPort()), true, false, getItemVars(b));
                }
            } else {
                data = "";
            }
        } else if (CDadosCarregados.socketTypes[id] == 3) { // Bluetooth
            try {
                in = CDadosCarregados.btSockets[id].getInputStream();
            } catch (Exception e) {
                CDadosCarregados.setResult(getItemErrorState(b), -708, "Socket not open or not available\r\n" + e.getMessage(), "1.1763", b.source);
                return false;
            }

            int retries = 0, length = -1;
            // Unlike the TCP loop, these conditions are joined with and, so polling stops at the
            // first empty poll after data has arrived. While nothing has arrived it polls every
            // 100 ms until expire_time runs out, or indefinitely when expire_time is not positive.
            while ((data.length() == 0 || length > 0) && (retries < 2)) {
                try {
                    length = 0;
                    // Checking available() avoids a blocking read, so the time limit comes only
                    // from the elapsed-time check below, not from a socket timeout.
                    if (in.available() > 0) {
                        length = in.read(receiving_buffer, 0, max_blocks);
                    } else {
                        CUtil.sleepMillis(100);
                    }
                } catch (Exception e) {
                    // A first error waits 250 ms and retries, and a second error in a row fails
                    // with -708; data received in between resets the count.
                    retries++;
                    if (retries == 1) {
                        CUtil.sleepMillis(250); // wait once before retrying after a read error
                    } else if (retries > 1) {
                        CDadosCarregados.setResult(getItemErrorState(b), -708, "Error reading from a socket!\r\n" + e.getMessage(), "1.164", b.source);
                        return false;
                    }
                    length = 0;
                }

                if (length > 0) {
                    if (escape) {
                        data = data + CUtil.bytesToEscapedString(receiving_buffer, length);
                    } else {
                        data = data + CUtil.bytesToCharsPrefix(receiving_buffer, length);
                    }
                    retries = 0;
                }

                if (expire_time > 0 && CUtil.uptimeMillis() - startTime > expire_time) {
                    break;
                }
            }
        }

        // Every branch ends here, so after a timeout the target is still set, to an empty string.
        form.SetTarget(var, data, true, true, getItemVars(b));
        CDadosCarregados.clearResult(getItemErrorState(b));
        return true;
    }

    // --- Set a collection of data values ---

    void setDataValues(ScriptCommand b)
    {
        // Collection of (local id, value/expression) pairs

        CMyToken st = new CMyToken(getItemName(b), itemSeparator);
        // Each item is an index and an expression separated by pairSeparator, and the
        // text-evaluated expression is stored at index minus one; 3 paired with an expression
        // giving X sets local message 2. No result state is set or cleared.
        while (st.HasTokens()) {
            String vars = st.GetNextToken();
            CMyToken st2 = new CMyToken(vars, pairSeparator);
            int localIndex = CUtil.StringToInt(st2.GetNextToken());
            vars = evaluateText(st2.GetNextToken(), getItemVars(b));
            CDadosCarregados.setLocalMessage(localIndex - 1, vars); // first item on list has id 1
        }
    }

    // --- Set a project parameter ---

    void setProjectParameter(ScriptCommand b)
    {
        // Tokens: parameter name, text / expression to set

        boolean evaluate = false;

        CMyToken st = new CMyToken(getItemName(b), tokenSeparator);
        String parameter = st.GetNextToken();

        // These four parameters hold numbers and are evaluated with evaluateSimple, while all
        // others go through evaluateText; readSyncConfiguration repeats the same list.
        if (parameter.equalsIgnoreCase("CURRENCY_DECIMAL_PLACES") ||
            parameter.equalsIgnoreCase("PRJ_IDLE_TIME") ||
            parameter.equalsIgnoreCase("PRJ_KEYBOARD_PREVENT_AUTOMATIC_DISPLAY") ||
            parameter.equalsIgnoreCase("PRJ_NAVIGATION_BAR_HIDE")) {
            evaluate = true;
        }

        String value;
        if (evaluate) {
            value = evaluateSimple(st.GetNextToken(), getItemVars(b));
        } else {
            value = evaluateText(st.GetNextToken(), getItemVars(b));
        }

        // Ensure the product code can only be set on the main project

        if (parameter.equalsIgnoreCase("MIS_PRODUCT_CODE") && !getItemPrefix(b).equals("")) {
            // Reached when the command carries a non-empty prefix; nothing has been saved yet, so
            // the table is unchanged.
            CDadosCarregados.setResult(getItemErrorState(b), -1, "Error setting project parameter!\r\nMIS Product Code can only be set in main project!", "1.2343", b.source);
            return;
        }

        // Write the parameter

        SqliteResultSet result = new SqliteResultSet(CDadosCarregados.mainDb);

        // The value is saved to the main database first, and the static fields below change only
        // after a successful save.
        if (!CUtil.saveMainTableValue(result, parameter, value, true)) {
            CDadosCarregados.setResult(getItemErrorState(b), -1, "Error setting project parameter!\r\n" + result.lastError, "1.1791", b.source);
            return;
        }

        if (parameter.equalsIgnoreCase("MIS_PRODUCT_CODE")) {
            // The product code is read back from the table rather than taken from value, and an
            // empty stored value falls back to "KC40".
            CDadosCarregados.deviceModel = CUtil.readMainTableValue(result, "MIS_PRODUCT_CODE", null);
            if (CDadosCarregados.deviceModel.equals("")) {
                CDadosCarregados.deviceModel = "KC40";
            }
        } else {
            // Any parameter whose upper-cased name starts with PUSH_NOTIFICATION triggers a
            // refresh. The other names copy the new value into their CDadosCarregados field:
            // numeric ones via StringToInt, and the last two as true only for 1.
            if (parameter.toUpperCase().startsWith("PUSH_NOTIFICATION")) {
                CDadosCarregados.secondFormDialog.refreshPushNotifications();
            } else if (parameter.equalsIgnoreCase("DECIMAL_SEPARATOR")) {
                CDadosCarregados.decimalSeparator = value;
            } else if (parameter.equalsIgnoreCase("THOUSAND_SEPARATOR")) {
                CDadosCarregados.pendingNameA = value;
            } else if (parameter.equalsIgnoreCase("CURRENCY_SYMBOL")) {
                CDadosCarregados.pendingNameB = value;
            } else if (parameter.equalsIgnoreCase("CURRENCY_DECIMAL_PLACES")) {
                CDadosCarregados.lastIndex = CUtil.StringToInt(value);
            } else if (parameter.equalsIgnoreCase("PRJ_IDLE_TIME")) {
                CDadosCarregados.sessionCount = CUtil.StringToInt(value);
            } else if (parameter.equalsIgnoreCase("PRJ_KEYBOARD_PREVENT_AUTOMATIC_DISPLAY")) {
                CDadosCarregados.usesBluetooth = CUtil.StringToInt(value) == 1;
            } else if (parameter.equalsIgnoreCase("PRJ_NAVIGATION_BAR_HIDE")) {
                CDadosCarregados.usesTls = CUtil.StringToInt(value) == 1;
            }
        }

        CDadosCarregados.clearResult(getItemErrorState(b));
    }

    // --- Read a synchronization configuration ---

    void readSyncConfiguration(ScriptCommand b)
    {
        // Tokens: parameter name, target to set, optional project

        CMyToken st = new CMyToken(getItemName(b), tokenSeparator);
        String key = st.GetNextToken();
        String target = st.GetNextToken();
        // The optional third token has the form PRJ(name), and an absent token leaves project
        // empty.
        String project = CUtil.extractBetween("PRJ(", st.GetNextToken(), ")");

        if (!project.equals("")) {
            // A name equal to CDadosCarregados.serverPort is read as the main project with an
            // empty prefix; any other name gets a trailing dot, so PRJ(sales) passes "sales." to
            // readTableValue.
            if (!project.equals(CDadosCarregados.serverPort)) { // name differs from current project
                project += ".";
            } else { // no prefix means main project
                project = "";
            }
        }

        boolean evaluate = false;

        // These are the same four numeric keys as in setProjectParameter; for them SetTarget gets
        // false as its fourth argument, as readSocket passes for the numeric port.
        if (key.equalsIgnoreCase("CURRENCY_DECIMAL_PLACES") ||
            key.equalsIgnoreCase("PRJ_IDLE_TIME") ||
            key.equalsIgnoreCase("PRJ_KEYBOARD_PREVENT_AUTOMATIC_DISPLAY") ||
            key.equalsIgnoreCase("PRJ_NAVIGATION_BAR_HIDE")) {
            evaluate = true;
        }

        // Read the parameter

        BooleanFlag error = new BooleanFlag(false);
        SqliteResultSet result = new SqliteResultSet(CDadosCarregados.mainDb);
        String value = CUtil.readTableValue(result, key, project, error);

        // readTableValue reports failure through the BooleanFlag rather than the returned string,
        // and on error the target is left unchanged.
        if (error.enabled) {
            CDadosCarregados.setResult(getItemErrorState(b), -1, "Error reading synchronization configuration!\r\n" + result.lastError, "1.1792", b.source);
            return;
        }

        // Set the target value

        form.SetTarget(target, value, true, !evaluate, getItemVars(b));

        CDadosCarregados.clearResult(getItemErrorState(b));
    }
}
