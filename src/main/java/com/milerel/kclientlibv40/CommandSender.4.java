/*
 * Runs script commands that read and write INI entries, split and build delimited protocol
 * messages keyed by application identifiers, and open or connect numbered TCP, UDP and Bluetooth
 * sockets. Each method takes a ScriptCommand, splits its argument string with tokenSeparator into
 * positional arguments, evaluates them against the command's variables, and writes results to
 * named targets through form.SetTarget. Failures set an error code, message and location tag on
 * the command's error state through CDadosCarregados; the INI write and socket commands clear that
 * state on success. The socket commands share the static CDadosCarregados socket arrays and
 * socketTypes, indexed 0-9 after converting the script's 1-10 numbers, so a socket stored here is
 * kept in that shared state after the command returns.
 */
package com.milerel.kclientlibv40;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

public class CommandSender
{
    /**
     * Receives every result through SetTarget and is passed to CUtil.notifyFileWritten after an
     * INI group write.
     */
    CMyFormDlg form;
    ExpressionEvaluator helper;
    Handler handler;
    
    /**
     * The three separators nest: tokenSeparator splits a command into positional arguments,
     * itemSeparator splits a list argument into items, and pairSeparator splits one item into its
     * fields.
     */
    final static String tokenSeparator = CDadosCarregados.startMarker;         // token separator for standard script commands
    final static String itemSeparator = CDadosCarregados.fieldSeparator;       // token separator for item lists
    final static String pairSeparator = CDadosCarregados.recordSeparator;   // pair separator for item lists
    
    // writeIniCommand - Writes INI section/keyword/value entries to an INI file
    // Returns true if data was successfully written
    // Returns false if an error occurred.  The error is reported through the command's error state.
//    ==================================================================================
    boolean writeIniCommand(ScriptCommand cmd)
    {
        // Arguments are read in order: the filename first, then either section, keyword and value,
        // or a single list whose items each hold section, keyword and value. Each write uses a
        // fresh IniFile pointed at the same path, so nothing is carried over between items.
        CMyToken tok = new CMyToken(getItemName(cmd), tokenSeparator);
        // The marker is searched for in the argument string before this method evaluates any part
        // of it.
        int filePos = getItemName(cmd).indexOf(5);   // position of the group marker (char code 5), if any
        // With no marker the single-value branch below runs; with a marker the list branch runs.
        boolean groupForm = filePos < 0;   // true for WRITEINIVALUE form, false for WRITEINIGROUP form
        // The filename is evaluated first and its slashes are converted before it is handed to
        // IniFile, so both branches write to the same normalised path.
        String out = CUtil.toForwardSlashes(evaluateText(tok.GetNextToken(), getItemVars(cmd)));   // filename
        if(groupForm)   // writeIniValue form
        {
            String a = evaluateText(tok.GetNextToken(), getItemVars(cmd));   // section name
            String b = evaluateText(tok.GetNextToken(), getItemVars(cmd));   // ini keyword
            String c = evaluateText(tok.GetNextToken(), getItemVars(cmd));   // ini value
            IniFile iniFile = new IniFile();
            iniFile.setFilePath(out);
            // The output encoding flag is copied from CDadosCarregados.ready, so both branches use
            // the same encoding setting.
            iniFile.unicodeOutput = CDadosCarregados.ready;
            boolean result = iniFile.writeIniValue(a, b, c);
            if(!result)   // write operation error...
            {
                // Both branches report -508; only the location tag differs, so the branch that
                // failed can be told apart.
                CDadosCarregados.setResult(getItemErrorState(cmd), -508, "Error writing to INI file!", "1.169", cmd.location);
                return false;
            }
            // A successful write clears any error left on the command's error state.
            CDadosCarregados.clearResult(getItemErrorState(cmd));
            return true;
        }
        // writeIniGroup form
        {
            // The list is taken unevaluated; section, keyword and value are evaluated one at a
            // time below, so text produced by a variable cannot add or split list items.
            String iniStr = tok.GetNextToken();
            CMyToken iniTok = new CMyToken(iniStr, itemSeparator);
            while(iniTok.HasTokens())   // parse each ini field and write to ini file   -- a is section, b is keyword, c is value
            {
                String iniItem = iniTok.GetNextToken();
                // An empty item ends the loop, so a trailing itemSeparator, or an empty entry in
                // the middle, stops processing of every item after it without an error.
                if(iniItem.equals("")) break;
                // An item such as Sec, pairSeparator, Key, pairSeparator, Val yields a = Sec, b =
                // Key, c = Val after evaluation.
                CMyToken itemTok = new CMyToken(iniItem, pairSeparator);
                String a = evaluateText(itemTok.GetNextToken(), getItemVars(cmd));   // section name
                String b = evaluateText(itemTok.GetNextToken(), getItemVars(cmd));   // ini keyword
                String c = evaluateText(itemTok.GetNextToken(), getItemVars(cmd));   // ini value
                IniFile iniFile = new IniFile();
                iniFile.setFilePath(out);
                iniFile.unicodeOutput = CDadosCarregados.ready;
                // Items are written one at a time; a failure returns at once, and the items
                // already written stay in the file.
                boolean result = iniFile.writeIniValue(a, b, c);
                if(!result)   // write operation error...
                {
                    CDadosCarregados.setResult(getItemErrorState(cmd), -508, "Error writing to INI file!", "1.1484", cmd.location);
                    return false;
                }
            }
	        // The file-written notice is sent once, after all items have been written.
	        CUtil.notifyFileWritten(form, out);
            CDadosCarregados.clearResult(getItemErrorState(cmd));
            return true;
        }
    }

    // readIniCommand - Reads INI values from an INI file
    // Always returns true
//    ==================================================================================
    boolean readIniCommand(ScriptCommand cmd)
    {
        // Uses the same argument layout as writeIniCommand, with a target name placed before the
        // default value, either as positional arguments or in each list item.
        CMyToken tok = new CMyToken(getItemName(cmd), tokenSeparator);
        int filePos = getItemName(cmd).indexOf(5);   // position of the group marker (char code 5), if any
        boolean groupForm = filePos < 0;   // true for readIniValue form, false for readIniGroup form
        String fileName = CUtil.toForwardSlashes(evaluateText(tok.GetNextToken(), getItemVars(cmd)));   // filename
        if(groupForm)   // readIniValue form
        {
            String a = evaluateText(tok.GetNextToken(), getItemVars(cmd));   // section name
            String b = evaluateText(tok.GetNextToken(), getItemVars(cmd));   // ini keyword
            // The target name is kept as written and passed, together with the command's
            // variables, to SetTarget.
            String target = tok.GetNextToken();              // target
            String c = evaluateText(tok.GetNextToken(), getItemVars(cmd));   // default value
            IniFile iniFile = new IniFile();
            iniFile.setFilePath(fileName);
            // No error state is set or cleared in either branch; whatever getIniValue returns for
            // the section, keyword and default c is stored in the target.
            String iniVal = iniFile.getIniValue(a, b, c);
            form.SetTarget(target, iniVal, true, true, getItemVars(cmd));
            return true;
        }
        // readIniGroup form
        {
            String iniStr = tok.GetNextToken();
            CMyToken iniTok = new CMyToken(iniStr, itemSeparator);
            while(iniTok.HasTokens())   // parse each ini field and read the value in from the ini file
            {
                String iniItem = iniTok.GetNextToken();
                // As in the write command, an empty item stops the loop and the remaining items
                // are not read.
                if(iniItem.equals("")) break;
                CMyToken itemTok = new CMyToken(iniItem, pairSeparator);
                String a = evaluateText(itemTok.GetNextToken(), getItemVars(cmd));   // section name
                String b = evaluateText(itemTok.GetNextToken(), getItemVars(cmd));   // ini keyword
                String target = itemTok.GetNextToken();              // target
                String c = evaluateText(itemTok.GetNextToken(), getItemVars(cmd));   // default value
                IniFile iniFile = new IniFile();
                iniFile.setFilePath(fileName);
                String iniVal = iniFile.getIniValue(a, b, c);
                // Each item fills its own target, so one command can copy several INI values into
                // several fields.
                form.SetTarget(target, iniVal, true, true, getItemVars(cmd));
            }
            return true;
        }
    }

    // parseProtocolCommand - Parses delimited protocol data into the target fields
    // Returns true if the data was parsed completely
    // Returns false if an unknown application identifier was found
//    ==================================================================================
    boolean parseProtocolCommand(ScriptCommand cmd)
    {
        // First determine the number of fields specified in the target field list (one more than the number
        // of item separators).  The number of target field names determines how large to make the arrays
        // that store the other field info.
        int numTargets = 1;
        // The separator count runs over the whole argument string, not just the target list, so
        // the arrays are at least as large as the list of field/identifier entries.
        int pos = 0;
        for(;;)
        {
            // The search starts at pos + 1, so a separator at index 0 is not counted.
            pos = getItemName(cmd).indexOf(itemSeparator, pos + 1);
            if(pos == -1) break;
            ++numTargets;
        }

        if(numTargets == 0) return false;

        // Create arrays to store other field info...
        String[] targetIDs = new String[numTargets];        // data identifiers
        String[] targetFields = new String[numTargets];     // Field names

        // Parse the command arguments
        CMyToken tok = new CMyToken(getItemName(cmd), tokenSeparator);
        String protocolData = tok.GetNextToken();              // the protocol data string
        String targetListStr = tok.GetNextToken();             // field names and data identifiers
        String sepStr = tok.GetNextToken();                    // the element separator
        int sepVal = CUtil.StringToInt(evaluateSimple(sepStr, getItemVars(cmd)));
        char elementSeparator;
        if(sepVal > 0 && sepVal < 256) elementSeparator = (char)sepVal;
        else elementSeparator = '\u001d';
        
        // The codec receives the separator in use and supplies the identifier lookup and the
        // per-identifier length rules used in the main loop.
        CharCodec charCodec = new CharCodec(elementSeparator);

        // Each entry is a field name, pairSeparator, then an identifier; an entry Qty,
        // pairSeparator, 30 gives targetFields "Qty" and targetIDs "30".
        CMyToken field = new CMyToken(targetListStr, itemSeparator);
        int k = 0;
        while(field.HasTokens())     // parse target list into field array elements
        {
            String tokStr = field.GetNextToken();
            int pos3 = tokStr.indexOf(pairSeparator);
            targetFields[k] = CUtil.leftSubstring(tokStr, pos3);
            targetIDs[k] = CUtil.substringFrom(tokStr, pos3 + 1);
            // Identifiers that start with a digit are used literally; anything else is evaluated,
            // so an identifier can come from a variable.
            if(!Character.isDigit(targetIDs[k].charAt(0)))
            {
                targetIDs[k] = evaluateText(targetIDs[k], getItemVars(cmd));
            }
            ++k;
        }

        // If needed, strip the C9]C1 or ]C1 marker at the start of the data
        if(CUtil.leftSubstring(protocolData, 5).equals("C9]C1"))                     // C9]C1<elem>?
        {
            protocolData = CUtil.substringFrom(protocolData, 5);
        }
        else if(CUtil.leftSubstring(protocolData, 3).equals("]C1"))                // ]C1<elem>?
        {
            protocolData = CUtil.substringFrom(protocolData, 3);
        }
        // Evaluation happens after prefix stripping so the prefix comparison above sees the text
        // as written.
        protocolData = evaluateText(protocolData, getItemVars(cmd));         // convert inline markers to characters, etc.
        BooleanFlag fixedLength = new BooleanFlag(false);   // Set true for fixed-length application identifiers
        IntHolder xLen = new IntHolder(0);                  // Set to fixed length of data for fixed-length AIs
        IntHolder xMax = new IntHolder(0);                  // Set to maximum length of data for variable-length AIs

        // Main loop to parse the protocol string
        while(!protocolData.equals(""))
        {
            // Leading separators are consumed one by one; if only separators remain, the string
            // becomes empty and the method reports success.
            while(protocolData.charAt(0) == elementSeparator)    // Check for empty elements and strip
            {
                protocolData = CUtil.substringFrom(protocolData, 1);            // Strip the separator
                if(protocolData.equals("")) break;
            }
            if(protocolData.equals(""))    // *** Successful completion ***
            {
                return true;
            }

            // getCodeInfo fills these holders, so they are reset for every element to keep values
            // from the previous element out of this one.
            fixedLength.v = false;
            xMax.value = 0;
            xLen.value = 0;

            // Look for a known application identifier of 2 to 4 characters
            int code = -1;
            // Identifier lengths 2, 3 and 4 are tried in that order and the shortest known prefix
            // wins, leaving pos2 equal to the matched length. For "3103001250" the codec is asked
            // about "31", then "310"; if "310" is known, pos2 is 3.
            int pos2 = 1;   // actual length of code identifier
            while(code == -1 && (++pos2 <= 4))
            {
                code = charCodec.lookupCode(CUtil.leftSubstring(protocolData, pos2));
            }
            // Returning false here leaves in place any targets already set from earlier elements
            // of the same string.
            if(code == -1) return false;   // bad or unknown application identifier

            String codeStr = CUtil.leftSubstring(protocolData, pos2);             // will hold the application identifier
            String dataStr = CUtil.substringFrom(protocolData, pos2);            // will hold the protocol data

            // Get the length information of the data field
            charCodec.getCodeInfo(code, fixedLength, xLen, xMax);

            // Separate and format data for fixed-point types...
            String actCode;
            // The range test compares strings, not numbers. For "3103001250", the digit after
            // "310" gives dp = 3 and the next six characters "001250" give decLoc = 3, so the
            // value is "001.250" and the rest of the string continues as protocolData.
            if(codeStr.compareToIgnoreCase("310") >= 0 &&   // format data elements with fixed-point data
                    codeStr.compareToIgnoreCase("369") <= 0)
            {
                // Extract number of places to the right of the decimal point
                actCode = CUtil.leftSubstring(dataStr,1);
                dataStr = CUtil.substringFrom(dataStr, 1);
                int dp = CUtil.StringToInt(actCode);
                int decLoc = 6 - dp;
                String value = CUtil.leftSubstring(dataStr, decLoc) + "." + CUtil.midSubstring(dataStr, decLoc, dp);
                protocolData = CUtil.substringFrom(dataStr, 6);
                for(int i=0; i<numTargets; i++)
                {
                    // Only the first three characters of each target id are compared, so ids
                    // "3102" and "310" both receive a "310" element.
                    if(CUtil.leftSubstring(targetIDs[i], 3).equalsIgnoreCase(codeStr))
                    {
                        form.SetTarget(targetFields[i], value, true, true, getItemVars(cmd));
                    }
                }

                continue;   // continue with next element...
            }

            // Identifiers from "390" to "393" carry a decimal-place digit followed by
            // variable-length data. For dp = 2 and data "12345" ended by a separator, decLoc = 3
            // and the stored value is "123.45".
            if((codeStr.compareToIgnoreCase("390")) >= 0 && (codeStr.compareToIgnoreCase("393") <= 0))
            {
                // Format data elements with fixed-point data
                // Remove the decimal point digit
                actCode = CUtil.leftSubstring(dataStr, 1);
                dataStr = CUtil.substringFrom(dataStr, 1);

                // A separator within the maximum length ends the data early
                int dp = CUtil.StringToInt(actCode);
                int pos4 = dataStr.indexOf(elementSeparator);
                // Using <= accepts a separator sitting exactly at the maximum length as the end of
                // the element.
                if(pos4 != -1 && pos4 <= xMax.value)   // found a premature data element end
                {
                    actCode = CUtil.leftSubstring(dataStr, pos4);
                    String rest = CUtil.substringFrom(dataStr, pos4);
                    // Only a single separator right at the cut point is removed; any further ones
                    // are dropped by the empty-element loop on the next pass.
                    if(rest.indexOf(elementSeparator) == 0) rest = CUtil.substringFrom(rest, 1);  // removes the separator
                    dataStr = rest;
                }
                else   // use the maximum data length
                {
                    actCode = CUtil.leftSubstring(dataStr, xMax.value);
                    dataStr = CUtil.substringFrom(dataStr, xMax.value);
                }
                int decLoc = actCode.length() - dp;
                actCode = CUtil.leftSubstring(actCode, decLoc) + "." + CUtil.midSubstring(actCode, decLoc, dp);
                protocolData = CUtil.substringFrom(dataStr, 6);
                for(int i=0; i<numTargets; i++)
                {
                    if(CUtil.leftSubstring(targetIDs[i], 3).equalsIgnoreCase(codeStr))
                    {
                        form.SetTarget(targetFields[i], actCode, true, true, getItemVars(cmd));
                    }
                }

                continue;
            }

            // Identifier "703" takes one extra character that becomes part of the id matched
            // against the targets.
            if(codeStr.equalsIgnoreCase("703"))
            {
                // The first data character is appended to the identifier when matching target ids
                actCode = CUtil.leftSubstring(dataStr, 1);
                dataStr = CUtil.substringFrom(dataStr, 1);

                // A separator within the maximum length ends the data early
                String value;
                int pos5 = dataStr.indexOf(elementSeparator);
                // As in the generic variable-length case, a separator within xMax characters ends
                // the value early and is removed.
                if(pos5 != -1 && pos5 <= xMax.value)   // found a premature data element end
                {
                    value = CUtil.leftSubstring(dataStr, pos5);
                    protocolData = CUtil.substringFrom(dataStr, pos5);
                    if(protocolData.indexOf(elementSeparator) == 0) protocolData = CUtil.substringFrom(protocolData, 1);  // removes the separator
                }
                else   // use the maximum data length
                {
                    value = CUtil.leftSubstring(dataStr, xMax.value);
                    protocolData = CUtil.substringFrom(dataStr, xMax.value);
                }
                // A target with id "7031" receives only elements whose extra character is 1, while
                // targets with id "703" or "703y" receive every 703 element; the else ensures a
                // target is set only once per element.
                for(int i=0; i<numTargets; i++)       // *** Special Case ***
                {
                    if(targetIDs[i].equalsIgnoreCase(codeStr + actCode))    // exact match including the extra character?
                    {
                        form.SetTarget(targetFields[i], value, true, true, getItemVars(cmd));
                    }
                    else if(targetIDs[i].equalsIgnoreCase("703") ||
                            targetIDs[i].equalsIgnoreCase("703y"))    // wildcard '703' or '703y' accepts any value
                    {
                        form.SetTarget(targetFields[i], value, true, true, getItemVars(cmd));
                    }
                }

                continue;
            }

            // ******** Separate other data types...
            String value;
            // No separator is looked for here; exactly xLen characters are taken, and a separator
            // after them is removed by the empty-element loop on the next pass.
            if(fixedLength.v)                        // Fixed-length data field?
            {
                value = CUtil.leftSubstring(dataStr, xLen.value);  // Separate out field data
                protocolData = CUtil.substringFrom(dataStr, xLen.value);
            }
            else                                    // Variable-length data field
            {
                // Variable-length data ends at the first separator within xMax characters,
                // otherwise after xMax characters.
                int pos5 = dataStr.indexOf(elementSeparator);
                if(pos5 != -1 && pos5 <= xMax.value)   // found a premature data element end
                {
                    value = CUtil.leftSubstring(dataStr, pos5);
                    String dataLeft = CUtil.substringFrom(dataStr, pos5);
                    if(dataLeft.indexOf(elementSeparator) == 0)   // removes the separator
                        dataLeft = CUtil.substringFrom(dataLeft, 1);
                    protocolData = dataLeft;
                }
                else   // use the maximum data length
                {
                    value = CUtil.leftSubstring(dataStr, xMax.value);
                    protocolData = CUtil.substringFrom(dataStr, xMax.value);
                }
            }

            // Copy the data element into each field whose identifier matches codeStr
            for(int i=0; i<numTargets; i++)
            {
                // The whole id is compared, ignoring case; several targets with the same id all
                // receive the value, and an element with no matching target is parsed and dropped.
                if(targetIDs[i].equalsIgnoreCase(codeStr))
                {
                    form.SetTarget(targetFields[i], value, true, true, getItemVars(cmd));
                }
            }

            // *** End of main loop to parse protocol string ***
        }

        // Reached when the last element used up the string exactly, or when the data was empty
        // after evaluation.
        return true;
    }

    // buildMessageCommand
    //
    // Build protocol message according to user-specified directives.  The resulting data is copied to the
    // editfield specified in the caller's buildField parameter.
    // ==================================================================================
    void buildMessageCommand(ScriptCommand cmd)
    {
        // Arguments are the list of elements to assemble, the name of the field that receives the
        // message, and the element separator code.
        CMyToken tok = new CMyToken(getItemName(cmd), tokenSeparator);
        String fieldList = tok.GetNextToken();
        String buildField = tok.GetNextToken();
        String sepStr = tok.GetNextToken();                    // the element separator
        int sepVal = CUtil.StringToInt(evaluateSimple(sepStr, getItemVars(cmd)));
        char elementSeparator;
        if(sepVal > 0 && sepVal < 256) elementSeparator = (char)sepVal;
        else elementSeparator = '\u001d';
        CharCodec charCodec = new CharCodec(elementSeparator);

        CMyToken tok2 = new CMyToken(fieldList, itemSeparator);
        // One holder is reused for every entry; convertOut sets it for the element it has just
        // converted.
        BooleanFlag usesElemSepr = new BooleanFlag(false);           // set true by convertOut when the element needs a separator
        String entry;
        String sourceData;
        String elemAI;
        String destData;                   // final assembled data string

        destData = "";
        // A separator is written before an element only when the previous non-empty element asked
        // for one, so the message never ends with a separator. With A asking for one and B not,
        // entries A, B, C give A, separator, B, C.
        boolean usedEleSp = false;

        while(tok2.HasTokens())       // The individual fields are separated by itemSeparator's
        {
            entry = tok2.GetNextToken();             // an "elemAI, sourceData, convertMode" triplet
            // Empty entries are skipped with continue, not break, so later entries are still
            // assembled.
            if(entry.equals("")) continue;
            // Fields 0, 1 and 2 of each entry are the element identifier, the source data and the
            // convert mode.
            elemAI = CUtil.fieldAtString(entry, 0, pairSeparator);    // element id is first
            sourceData = CUtil.fieldAtString(entry, 1, pairSeparator);                                        // data is second
            sourceData = evaluateText(sourceData, getItemVars(cmd));

            // We have element ID and data... now convert the data to the desired output format
            int convertMode = CUtil.StringToInt(evaluateSimple(CUtil.fieldAtString(entry, 2, pairSeparator), getItemVars(cmd)));    // 2 is the third item in the pair separated list
            // Conversion runs after the source data is evaluated, so variable values are what get
            // formatted.
            sourceData = charCodec.convertOut(elemAI, sourceData, convertMode, usesElemSepr);

            // A blank result leaves usedEleSp unchanged, so the flag from the last non-empty
            // element decides the separator before the next one.
            if(sourceData.equals("")) continue;      // if blank data, then don't send it

            if(usedEleSp) destData = destData + String.valueOf(elementSeparator);   // previous data item had one
            destData = destData + sourceData;
            usedEleSp = usesElemSepr.v;
        }
        // Copy the result into the target field
        form.SetTarget(buildField, destData, true, true, getItemVars(cmd));
    }

    // openSocketCommand - Opens and initalizes a TCP or UDP socket
    //
    // Arguments: <socket#> <port#> <protocol> <timeout> <targetVarName>
    // ==================================================================================
    void openSocketCommand(ScriptCommand cmd)
    {
        // Listens on localPort and, for TCP, blocks until one client connects or the accept wait
        // expires; the accepted connection, not the listener, is stored.
        CMyToken item = new CMyToken(getItemName(cmd), tokenSeparator);
        // A first argument of "SOCK(3)" yields "3", which is evaluated and later stored at index
        // 2.
        String a = CUtil.extractBetween("SOCK(", item.GetNextToken(), ")");                           // GetNextToken is socket id number (1-10)
        int socketNo = CUtil.StringToInt(evaluateSimple(a, getItemVars(cmd)));
        a = evaluateSimple(item.GetNextToken(), getItemVars(cmd));                 // next token is port
        int localPort = CUtil.StringToInt(a);
        a = evaluateSimple(item.GetNextToken(), getItemVars(cmd));                 // isTCP if 1, isUDP if 2
        int protVal = CUtil.StringToInt(a);
        a = evaluateSimple(item.GetNextToken(), getItemVars(cmd));
        int timeout = CUtil.StringToInt(a);
        String targetName = item.GetNextToken();
        int protocol;       // 1=TCP, 2=UDP
        int timeout_milliseconds;
        // The range check runs on the script's 1-10 number before the shift to a 0-9 array index.
        if(socketNo < 1 || socketNo > 10)
        {
            CDadosCarregados.setResult(getItemErrorState(cmd), -701, "Invalid socket number!", "1.319", cmd.location);
            return;
        }
        --socketNo;                       // Convert back to 0-9 internal value
        // Any protocol value other than 2 selects TCP.
        protocol = protVal == 2 ? 2 : 1;  // default to TCP
        // The type is recorded before the socket is created, so it reflects the request even when
        // creation fails.
        CDadosCarregados.socketTypes[socketNo] = protocol;   // save the socket type
        if (protocol == 1)  // create and init a TCP socket
        {
            ServerSocket serversock;
            Socket sock;
            try
            {
                serversock = new ServerSocket(localPort);
                // The accept wait is given in seconds: a timeout of 5 becomes 5000 ms, and 0
                // leaves accept without a limit.
                timeout_milliseconds = timeout * 1000;
            }
            catch(Exception e)
            {
                CDadosCarregados.tcpSockets[socketNo] = null;
                CDadosCarregados.setResult(getItemErrorState(cmd), -702, "Error creating/binding the socket!\r\n" + e.getMessage(), "1.320", cmd.location);
                return;
            }
            try
            {
                serversock.setSoTimeout(timeout_milliseconds);
            }
            catch(Exception e)
            {
                CDadosCarregados.tcpSockets[socketNo] = null;
                CDadosCarregados.setResult(getItemErrorState(cmd), -704, "Error configuring the socket accept timeouts!\r\n" + e.getMessage(), "1.1646", cmd.location);
                try { serversock.close(); } catch(Exception e2) {}   // close the serversock object too
                return;
            }
            try
            {
                // accept blocks the calling thread until a client connects or the wait expires.
                sock = serversock.accept();
            }
            catch(Exception e)
            {
                CDadosCarregados.tcpSockets[socketNo] = null;
                CDadosCarregados.setResult(getItemErrorState(cmd), -703, "Error accepting the client socket connection!\r\n" + e.getMessage(), "1.326", cmd.location);
                try { serversock.close(); } catch(Exception e2) {}   // close the server socket object
                return;
            }
            // The listener is closed once a client is accepted, so each call serves exactly one
            // connection.
            try { serversock.close(); } catch(Exception e) {}   // close the server socket object
            try
            {
                // Linger makes close wait up to two seconds for unsent data to go out.
                sock.setSoLinger(true, 2);   // linger up to 2 seconds on close
                sock.setSoTimeout(timeout);
            }
            catch(SocketException e)
            {
                CDadosCarregados.tcpSockets[socketNo] = null;
                CDadosCarregados.setResult(getItemErrorState(cmd), -704, "Error configuring the socket timeouts!", "1.322", cmd.location);
                return;
            }
            // The socket is stored only after every setup step has succeeded, so the slot holds
            // either a ready connection or null.
            CDadosCarregados.tcpSockets[socketNo] = sock;

            InetSocketAddress socketAddress = (InetSocketAddress)sock.getRemoteSocketAddress();
            // The client's IP address, as text, is written to the target named in the last
            // argument.
            form.SetTarget(targetName, socketAddress.getAddress().getHostAddress(), true, true, getItemVars(cmd));
        }
        else  // open a UDP socket...
        {
            // The UDP socket is bound to localPort but not connected, so no remote address is
            // fixed here.
            DatagramSocket localUDPSock;
            try
            {
                localUDPSock = new DatagramSocket(localPort);
            }
            catch(Exception e)
            {
                CDadosCarregados.udpSockets[socketNo] = null;
                CDadosCarregados.setResult(getItemErrorState(cmd), -702, "Error creating/binding the socket!\r\n" + e.getMessage(), "1.321", cmd.location);
                return;
            }
            try
            {
                localUDPSock.setSoTimeout(timeout);   // timeout is milliseconds
            }
            catch (SocketException e)
            {
                // The socket is closed before its slot is cleared, so the bound port is released
                // on this failure.
                localUDPSock.close();
                CDadosCarregados.udpSockets[socketNo] = null;
                CDadosCarregados.setResult(getItemErrorState(cmd), -704, "Error configuring the socket timeouts!", "1.1657", cmd.location);
                return;
            }

            // Store the datagram socket object
            CDadosCarregados.udpSockets[socketNo] = localUDPSock;
        }

        // Function completed successfully...
        CDadosCarregados.clearResult(getItemErrorState(cmd));
    }

    // connectSocketCommand - Connects the specified socket to the specified target host
    //
    // Arguments: <socket#> <hostname/IP> <port#> <protocol> <timeout>
    // ==================================================================================
    boolean connectSocketCommand(ScriptCommand cmd)
    {
        // Arguments are the socket number, host (IP address, name or Bluetooth MAC), port,
        // protocol and timeout. Any earlier slot contents are replaced, and the new socket is
        // stored only after it has connected.
        CMyToken item = new CMyToken(getItemName(cmd), tokenSeparator);
        String a = CUtil.extractBetween("SOCK(", item.GetNextToken(), ")");                           // GetNextToken is socket id number (1-10)
        int socketNo = CUtil.StringToInt(evaluateSimple(a, getItemVars(cmd)));

        a = evaluateText(item.GetNextToken(), getItemVars(cmd));                   // next token is the host
        String host = a;
        a = evaluateSimple(item.GetNextToken(), getItemVars(cmd));                 // next token is port
        int port = CUtil.StringToInt(a);
        a = evaluateSimple(item.GetNextToken(), getItemVars(cmd));                 // next token is protocol
        int protocol = CUtil.StringToInt(a);    // connectionType or messageType (1=tcp, 2=udp, 3=bluetooth)
        a = evaluateSimple(item.GetNextToken(), getItemVars(cmd));
        int timeout = CUtil.StringToInt(a);

        // Any protocol value other than 2 or 3 becomes 1, TCP.
        if(protocol != 2 && protocol != 3) protocol = 1;       // default to TCP connection

        // Make sure the socket number is valid...
        if(socketNo < 1 || socketNo > 10)
        {
            CDadosCarregados.setResult(getItemErrorState(cmd), -701, "Invalid socket number!", "1.328", cmd.location);
            return false;
        }
        --socketNo;                       // Convert back to 0-9internal value

        // The type is recorded before any connection attempt, so it holds the requested type even
        // if connecting fails.
        CDadosCarregados.socketTypes[socketNo] = protocol;   // save the socket type

        // Clear out any 1) Previous socket references. 2) Previous connections
        CDadosCarregados.tcpSockets[socketNo] = null;
        CDadosCarregados.udpSockets[socketNo] = null;

        if(CDadosCarregados.btSockets[socketNo] != null)
        {
            try
            {
                CDadosCarregados.btSockets[socketNo].close();
            }
            catch (Exception e)
            {
                // Ignore exceptions on close
            }
            CDadosCarregados.btSockets[socketNo] = null;
        }

        // Create a Bluetooth socket...
        if(protocol == 3)
        {
            // Try retrieving the handle to the Bluetooth adapter...
            BluetoothAdapter btAdapter = CDadosCarregados.bluetoothAdapter;
            // The adapter is taken from shared state; this method does not obtain one itself.
            if(btAdapter == null)
            {
                CDadosCarregados.setResult(getItemErrorState(cmd), -702, "Error retrieving Bluetooth Adapter instance!", "1.1761", cmd.location);
                return false;
            }

            if(!btAdapter.isEnabled())     // Bluetooth not enabled!
            {
                CDadosCarregados.setResult(getItemErrorState(cmd), -703, "Bluetooth Adapter is disabled!", "1.1762", cmd.location);
                return false;
            }

            // Validate the MAC Address...convert hyphen separators to colons. Convert to upper case.  Trim spaces.
            String macAddress = host.replace('-', ':').toUpperCase().trim();
            // "00-11-22-aa-bb-cc " becomes "00:11:22:AA:BB:CC", the colon-separated upper-case
            // form that checkBluetoothAddress accepts.
            if(!BluetoothAdapter.checkBluetoothAddress(macAddress))
            {
                CDadosCarregados.setResult(getItemErrorState(cmd), -703, "Invalid Bluetooth MAC address!", "1.1763", cmd.location);
                return false;
            }

            // Get the Bluetooth device for the given MAC address
            BluetoothDevice btServer = btAdapter.getRemoteDevice(macAddress);
            if(btServer == null)
            {
                CDadosCarregados.setResult(getItemErrorState(cmd), -703, "Error connecting to Bluetooth device!", "1.1764", cmd.location);
                return false;
            }

            // Connect with the Bluetooth device...
            StringHolder errorMessage = new StringHolder("");
            // connectBluetoothSocket reports failure by returning null and filling errorMessage,
            // whose text is appended to the error message.
            BluetoothSocket tmpBTSock = CUtil.connectBluetoothSocket(btAdapter, btServer, CDadosCarregados.sppUuid, errorMessage);
            if(tmpBTSock == null)
            {
                CDadosCarregados.setResult(getItemErrorState(cmd), -703, "Error connecting to Bluetooth device!\r\n" + errorMessage.value, "1.1766", cmd.location);
                return false;
            }

            // Save the Bluetooth socket object...
            CDadosCarregados.btSockets[socketNo] = tmpBTSock;
        }
        else
        {
            // Determine the network socket address...
            InetSocketAddress remoteAddress = null;
            // Resolution is skipped only for UDP with an empty host, and remoteAddress then stays
            // null.
            if(protocol == 1 || !host.equals(""))
            {
                // The host is first parsed as an IP address string in standard dotted format. If this fails,
                // the host is looked up by name.

                // Allocate 4-byte array to hold the numeric IP address
                byte[] targetAddr = new byte[4];

                // We will try to parse the host string as follows: We'll search for a '.' character. If
                // present, a numeric substring up to that point must exist and it's value must be within
                // the range 0-255.
                boolean ipAddrFound = true;   // will become false if the string can't possibly be an IPV4 address in standard dotted form
                int pos5 = host.indexOf('.');
                if(pos5 > 0)
                {
                    a = CUtil.leftSubstring(host, pos5);
                    // isDigitsOnly rejects signs and spaces, so the range test only has to check
                    // for values above 255.
                    if(a.equals("") || !CUtil.isDigitsOnly(a, a.length()) || CUtil.StringToInt(a) < 0 || CUtil.StringToInt(a) > 255)
                        ipAddrFound = false;
                    else
                        targetAddr[0] = (byte)CUtil.StringToInt(a);
                }
                else ipAddrFound = false;   // the first set of digits didn't end with a '.' character. This can't be an IPV4 address

                if(ipAddrFound)   // try locating the second octet...
                {
                    int startPos = pos5 + 1;
                    pos5 = host.indexOf('.', startPos);
                    if(pos5 > 0)
                    {
                        a = CUtil.midSubstring(host, startPos, pos5 - startPos);
                        if(a.equals("") || !CUtil.isDigitsOnly(a, a.length()) || CUtil.StringToInt(a) < 0 || CUtil.StringToInt(a) > 255)
                            ipAddrFound = false;
                        else
                            targetAddr[1] = (byte)CUtil.StringToInt(a);
                    }
                    else ipAddrFound = false;   // the second set of digits didn't end with a '.' character. This can't be an IPV4 address
                }

                if(ipAddrFound)   // try locating the third octet...
                {
                    int startPos = pos5 + 1;
                    pos5 = host.indexOf('.', startPos);
                    if(pos5 > 0)
                    {
                        a = CUtil.midSubstring(host, startPos, pos5 - startPos);
                        if(a.equals("") || !CUtil.isDigitsOnly(a, a.length()) || CUtil.StringToInt(a) < 0 || CUtil.StringToInt(a) > 255)
                            ipAddrFound = false;
                        else
                            targetAddr[2] = (byte)CUtil.StringToInt(a);
                    }
                    else ipAddrFound = false;   // the third set of digits didn't end with a '.' character. This can't be an IPV4 address
                }

                if(ipAddrFound)   // locate the last octet...
                {
                    int startPos = pos5 + 1;
                    // The whole remainder is taken as the last octet, so "1.2.3.4.5" fails here
                    // because "4.5" contains a dot.
                    a = CUtil.substringFrom(host, startPos);
                    if(a.equals("") || !CUtil.isDigitsOnly(a, a.length()) || CUtil.StringToInt(a) < 0 || CUtil.StringToInt(a) > 255)
                        ipAddrFound = false;
                    else
                        targetAddr[3] = (byte)CUtil.StringToInt(a);
                }

                if(ipAddrFound)   // build the address from the parsed IPV4 octets...
                {
                    try
                    {
                        // With a four-byte array getByAddress builds an IPv4 address without a
                        // name lookup.
                        InetAddress tempAddress = InetAddress.getByAddress(targetAddr);
                        remoteAddress = new InetSocketAddress(tempAddress, port);
                    }
                    catch (UnknownHostException e)
                    {
                        CDadosCarregados.setResult(getItemErrorState(cmd), -702, "Unable to connect to host!\r\n" + e.getMessage(), "1.1647", cmd.location);
                        return false;
                    }
                }
                else   // Look the host up by name
                {
                    try
                    {
                        // getByName may perform a DNS lookup, which blocks this thread until it
                        // finishes.
                        InetAddress tempAddress = InetAddress.getByName(host);
                        remoteAddress = new InetSocketAddress(tempAddress, port);
                    }
                    catch (UnknownHostException e)
                    {
                        CDadosCarregados.setResult(getItemErrorState(cmd), -702, "Unable to connect to host!\r\n" + e.getMessage(), "1.1648", cmd.location);
                        return false;
                    }
                }

            }

            // Make the connection...TCP or UDP
            if (protocol == 1)  // connect a TCP socket
            {
                Socket clientSocket = new Socket();
                try
                {
                    // The connect wait is given in seconds: 10 gives a 10000 ms limit, and 0 or
                    // less uses connect with no limit.
                    if(timeout > 0)         // remember that timeout is in seconds
                        clientSocket.connect(remoteAddress, timeout*1000);
                    else
                        clientSocket.connect(remoteAddress);
                }
                catch(Exception e)
                {
                    CDadosCarregados.setResult(getItemErrorState(cmd), -703, "Error connecting the socket!\r\n" + e.getMessage(), "1.333", cmd.location);
                    return false;
                }
                // Linger and read timeout are set only when a positive timeout was given.
                if(timeout > 0)
                {
                    try
                    {
                        clientSocket.setSoLinger(true, 2);   // linger up to 2 seconds on close
                        clientSocket.setSoTimeout(timeout);
                    }
                    catch(SocketException e)
                    {
                        CDadosCarregados.setResult(getItemErrorState(cmd), -704, "Error configuring the socket!\r\n" + e.getMessage(), "1.334", cmd.location);
                        // The connected socket is closed before returning so a half-configured
                        // socket is never left open or stored.
                        try { clientSocket.close(); } catch(Exception e2) {}   // close the client socket object
                        return false;
                    }
                }
                // The slot is filled only after the connect and setup steps have succeeded.
                CDadosCarregados.tcpSockets[socketNo] = clientSocket;
            }
            else  // It's a UDP connection...
            {
                DatagramSocket localUDPSock;
                try
                {
                    // The no-argument constructor binds the socket to any free local port.
                    localUDPSock = new DatagramSocket();
                }
                catch(Exception e)
                {
                    CDadosCarregados.udpSockets[socketNo] = null;
                    CDadosCarregados.setResult(getItemErrorState(cmd), -702, "Error creating/binding the socket!\r\n" + e.getMessage(), "1.330", cmd.location);
                    return false;
                }
                try
                {
                    // Connecting a datagram socket fixes its peer, so it then sends to and
                    // receives from remoteAddress only.
                    localUDPSock.connect(remoteAddress);
                }
                catch(Exception e)
                {
                    CDadosCarregados.setResult(getItemErrorState(cmd), -703, "Error connecting the socket!", "1.1651", cmd.location);
                    return false;
                }
                if(timeout > 0)
                {
                    try
                    {
                        // The timeout is given in seconds: 4 becomes 4000 ms.
                        localUDPSock.setSoTimeout(timeout * 1000);     // timeout is in milliseconds
                    }
                    catch (SocketException e)
                    {
                        CDadosCarregados.setResult(getItemErrorState(cmd), -704, "Error configuring the socket!", "1.1652", cmd.location);
                        localUDPSock.close();
                        return false;
                    }
                }

                // Store the datagram socket object
                CDadosCarregados.udpSockets[socketNo] = localUDPSock;
            }
        }

        // Function completed successfully...
        CDadosCarregados.clearResult(getItemErrorState(cmd));
        // Reached only after a socket of the requested type has been stored and the error state
        // cleared.
        return true;
    }
}
