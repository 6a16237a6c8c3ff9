package com.milerel.kclientlibv40;

import android.content.Context;
import android.os.Handler;
import android.text.ClipboardManager;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;
import javax.net.ssl.X509TrustManager;

public class ScriptCommands {

    static final String tokenSeparator = CDadosCarregados.tokenSeparator;

    static final String itemSeparator = CDadosCarregados.valueSeparator;

    ExpressionEvaluator helper;

    CMyFormDlg form;

    Handler handler;

    void copyToClipboard(final ScriptCommand cmd) {
        final String source;
        int sourceType;

        CMyToken tk = new CMyToken(getItemName(cmd), tokenSeparator);

        source = evaluateText(tk.GetNextToken(), getItemVars(cmd));
        sourceType = CUtil.StringToInt(evaluateSimple(tk.GetNextToken(), getItemVars(cmd)));

        CUtil.runOnUiThread(true, handler, new UiTask() {

            @Override
            public void refresh() {
                ClipboardManager clipboard =
                        (ClipboardManager) form.getSystemService(Context.CLIPBOARD_SERVICE);

                if (clipboard != null) {
                    clipboard.setText(source);
                } else {
                    CDadosCarregados.setError(getItemErrorState(cmd),
                            -1, "Error retrieving clipboard manager service!",
                            "1.1101", cmd.lineNumber);
                    return;
                }
            }}
        );
        CDadosCarregados.clearError(getItemErrorState(cmd));
    }

    void pasteFromClipboard(final ScriptCommand cmd) {

        CUtil.runOnUiThread(true, handler, new UiTask() {

            @Override
            public void refresh() {

                String target, value;

                target = getItemName(cmd);

                ClipboardManager clipboard =
                        (ClipboardManager) form.getSystemService(Context.CLIPBOARD_SERVICE);

                if (clipboard == null) {
                    CDadosCarregados.setError(getItemErrorState(cmd),
                            -1, "Error retrieving clipboard manager service!",
                            "1.1108", cmd.lineNumber);
                    return;
                }

                CharSequence text = clipboard.getText();

                value = (text != null ? text.toString() : "");

                form.SetTarget(target, value, true, true, getItemVars(cmd));
            }
        });

        CDadosCarregados.clearError(getItemErrorState(cmd));
    }

    void setTargetValue(ScriptCommand cmd) {
        CMyToken tk = new CMyToken(getItemName(cmd), tokenSeparator);
        String target = tk.GetNextToken();
        String value = evaluateText(tk.GetNextToken(), getItemVars(cmd));

        value = CUtil.unescapeControlChars(value);

        form.SetTarget(target, value, true, true, getItemVars(cmd));
    }

    void updateSynchronizedFlag(ScriptCommand cmd) {
        String version;
        String tableName;
        String where;
        String flag;

        DbQuery query = new DbQuery(CDadosCarregados.remoteDb);

        CMyToken tk = new CMyToken(getItemName(cmd), tokenSeparator);

        version = tk.GetNextToken();

        tableName = tk.GetNextToken();
        tableName = CUtil.extractBetween("TBL(", tableName, ")");

        flag = tk.GetNextToken();
        where = tk.GetNextToken();

        where = CUtil.trimSpaces(where);

        String sql = "Update " + " \"" + tableName + "\" Set M_SYN  = " + "'";
        sql += (flag.equals("1") ? "Y" : "N") + "' ";

        if (!where.equals("")){
            if (version.equals("2.4")){
                sql += " Where ";
                sql += helper.buildSqlCondition(where, null, true, false, "", getItemVars(cmd));
            } else {
                String result = evaluateText(where, getItemVars(cmd));

                if (!result.equals("")){
                    sql += " Where " + result;
                }
            }
        }

        if (!query.executeSql(sql)){
            CDadosCarregados.setError(getItemErrorState(cmd),
                    -103, "Error executing an SQL query!\r\n" + query.lastError,
                    "1.460", cmd.lineNumber);
            query.freeResults();
            return;
        }

        CDadosCarregados.clearError(getItemErrorState(cmd));

        query.freeResults();
    }

    void refreshDisplay(int refreshType) {
        CUtil.refreshForm(form);
    }

    void connectToServer(ScriptCommand cmd) {

        String address;
        int port;
        String username, password;
        int mode;
        int protocol;
        String keyfile, pkeyfile;
        int authMethod;
        String targetForPwChange, newPw;

        FTPSClient ftpsClient = null;

        if (CDadosCarregados.sqlConnection != null) {
            try{
                CDadosCarregados.sqlConnection.b();
            } catch(Exception ea) {
            }
            CDadosCarregados.sqlConnection = null;
        }

        if (CDadosCarregados.sshClient != null) {
            CDadosCarregados.sshClient.Disconnect();
            CDadosCarregados.sshClient.Free();
            CDadosCarregados.sshClient = null;
        }

        CMyToken tk = new CMyToken(getItemName(cmd), tokenSeparator);

        address = evaluateText(tk.GetNextToken(), getItemVars(cmd));

        port = CUtil.StringToInt(evaluateSimple(tk.GetNextToken(), getItemVars(cmd)));

        username = evaluateText(tk.GetNextToken(), getItemVars(cmd));
        password = evaluateText(CUtil.decodeValue(tk.GetNextToken(), CDadosCarregados.itemSeparator, true), getItemVars(cmd));

        mode = CUtil.StringToInt(evaluateSimple(tk.GetNextToken(), getItemVars(cmd)));

        protocol = CUtil.StringToInt(evaluateSimple(tk.GetNextToken(), getItemVars(cmd)));

        keyfile = evaluateText(tk.GetNextToken(), getItemVars(cmd));

        authMethod = CUtil.StringToInt(evaluateSimple(tk.GetNextToken(), getItemVars(cmd)));

        targetForPwChange = tk.GetNextToken();
        newPw = evaluateText(tk.GetNextToken(), getItemVars(cmd));

        try {
            if ((protocol == 2) || (protocol == 3)) {
                ftpsClient = new FTPSClient("SSL", protocol == 3);
                CDadosCarregados.sqlConnection = ftpsClient;

                ftpsClient.a((X509TrustManager) null);
                ftpsClient.d(20000);
                ftpsClient.connect(address, port);
            } else if ((protocol == 4) || (protocol == 5) || (protocol == 6)){
                CDadosCarregados.sshClient = new SSHFTPClient();
                CDadosCarregados.sshClient.Init();

                if (protocol == 5) {
                    pkeyfile = CUtil.resolveLocalPath(keyfile);
                    keyfile = "";
                } else if (protocol == 6) {
                    pkeyfile = "";
                } else {
                    pkeyfile = "";
                    keyfile = "";
                }

                String[] changedPw = {""};

                if (!CDadosCarregados.sshClient.Connect(address, port, username, password, pkeyfile, CUtil.decodeKey(keyfile),
                        (authMethod == 1) ? 1 : 2,
                        changedPw, newPw)){
                    form.SetTarget(targetForPwChange, changedPw[0], true, true, getItemVars(cmd));
                    CDadosCarregados.setError(getItemErrorState(cmd), -1301,
                            CDadosCarregados.sshClient.GetLastErrorMsg(), "1.2235", cmd.lineNumber);

                    CDadosCarregados.sshClient.Free();
                    CDadosCarregados.sshClient = null;

                    return;
                }
                form.SetTarget(targetForPwChange, changedPw[0], true, true, getItemVars(cmd));
                CDadosCarregados.sshState = 2;
                CDadosCarregados.clearError(getItemErrorState(cmd));
                return;

            } else {
                CDadosCarregados.sqlConnection = new FTPClient();
                CDadosCarregados.sqlConnection.d(20000);
                CDadosCarregados.sqlConnection.b(20000);
                CDadosCarregados.sqlConnection.f(20000);

                CDadosCarregados.sqlConnection.connect(address, port);

                CDadosCarregados.sqlConnection.f(20000);
            }

            int reply = CDadosCarregados.sqlConnection.m();
            if (!FTPReply.b(reply)){
                try {
                    CDadosCarregados.sqlConnection.b();
                } catch(Exception e) { }
                CDadosCarregados.sqlConnection = null;
                CDadosCarregados.setError(getItemErrorState(cmd), -1301,
                        "Error connecting to FTP server!\r\nFTP server refused connection.",
                        "1.422", cmd.lineNumber);
                return;
            }

            if (!CDadosCarregados.sqlConnection.d(username, password)){
                CDadosCarregados.setError(getItemErrorState(cmd), -1301,
                        "Error connecting to FTP server!\r\nLogin error.\r\n" + CDadosCarregados.sqlConnection.p(),
                        "1.1663", cmd.lineNumber);

                try{
                    CDadosCarregados.sqlConnection.b();
                } catch(Exception e) { }

                CDadosCarregados.sqlConnection = null;

                return;
            }

            if ((protocol == 2) || (protocol == 3)) {
                ftpsClient.b(0L);

                if (!FTPReply.b(reply)){
                    try {
                        ftpsClient.b();
                    } catch(Exception e) { }
                    CDadosCarregados.sqlConnection = null;
                    CDadosCarregados.setError(getItemErrorState(cmd), -1301,
                            "Error connecting to FTP server!\r\nFTP server refused PBSZ 0 command.",
                            "1.1940", cmd.lineNumber);
                    return;
                }

                ftpsClient.v("P");

                if (!FTPReply.b(reply)){
                    try {
                        ftpsClient.b();
                    } catch(Exception e) { }
                    CDadosCarregados.sqlConnection = null;
                    CDadosCarregados.setError(getItemErrorState(cmd), -1301,
                            "Error connecting to FTP server!\r\nFTP server refused PROT P command.",
                            "1.1941", cmd.lineNumber);
                    return;
                }
            }

            // file type 2 = binary
            if (!CDadosCarregados.sqlConnection.g(2)){
                CDadosCarregados.setError(getItemErrorState(cmd), -1301,
                        "Error connecting to FTP server!\r\nError setting transfer type to binary.\r\n" +
                                CDadosCarregados.sqlConnection.p(), "1.1664", cmd.lineNumber);

                try {
                    CDadosCarregados.sqlConnection.b();
                } catch(Exception e) { }
                CDadosCarregados.sqlConnection = null;
                return;
            }

            if (mode == 2){
                CDadosCarregados.sqlConnection.z();
            } else {
                CDadosCarregados.sqlConnection.y();
            }
        } catch(Exception eb) {
            CDadosCarregados.setError(getItemErrorState(cmd), -1301,
                    "Error connecting to FTP server!\r\n" + eb.getMessage(),
                    "1.421", cmd.lineNumber);

            try {
                CDadosCarregados.sqlConnection.b();
            } catch(Exception eb1) { }
            CDadosCarregados.sqlConnection = null;
            return;
        }

        String dir;

        try {
            dir = CDadosCarregados.sqlConnection.B();
        } catch(Exception eb1) {
            CDadosCarregados.setError(getItemErrorState(cmd), -1301,
                    "Error connecting to FTP server!\r\n" + eb1.getMessage(),
                    "1.1191", cmd.lineNumber);

            try {
                CDadosCarregados.sqlConnection.b();
            } catch(Exception eb2) { }
            CDadosCarregados.sqlConnection = null;
            return;
        }

        if (dir == null){
            CDadosCarregados.sshState = 0;    //path style unknown
        } else if (dir.indexOf('\\', 0) >= 0){
            CDadosCarregados.sshState = 1;    //win
        } else if (dir.indexOf('/', 0) >= 0){
            CDadosCarregados.sshState = 2;    //unix
        } else {
            CDadosCarregados.sshState = 0;    //path style unknown
        }

        CDadosCarregados.clearError(getItemErrorState(cmd));
    }

    void disconnectServer(int connectionType) {
        if (CDadosCarregados.sqlConnection != null){
            try{
                CDadosCarregados.sqlConnection.x();
            } catch (Exception eb1){
            }
            try{
                CDadosCarregados.sqlConnection.b();
            } catch (Exception eb2){
            }
            CDadosCarregados.sqlConnection = null;
        }

        if (CDadosCarregados.sshClient != null) {
            CDadosCarregados.sshClient.Disconnect();
            CDadosCarregados.sshClient.Free();
            CDadosCarregados.sshClient = null;
        }
    }

    void changeRemoteDirectory(ScriptCommand cmd) {
        String directory;

        if ((CDadosCarregados.sqlConnection == null) && (CDadosCarregados.sshClient == null)){
            CDadosCarregados.setError(getItemErrorState(cmd),
                    -1303, "No active connection!", "1.423", cmd.lineNumber);
            return;
        }

        directory = evaluateText(getItemName(cmd), getItemVars(cmd));

        if (CDadosCarregados.sshState == 1) {
            directory = directory.replace('/', '\\');
        } else if (CDadosCarregados.sshState == 2) {
            directory = directory.replace('\\', '/');
        }

        if (CDadosCarregados.sshClient != null){
            if (!CDadosCarregados.sshClient.ChangeDirectory(directory)){
                CDadosCarregados.setError(getItemErrorState(cmd), -1304,
                        CDadosCarregados.sshClient.GetLastErrorMsg(),
                        "1.2236", cmd.lineNumber);
                return;
            }
        } else {
            try{
                if (!CDadosCarregados.sqlConnection.n(directory)){
                    CDadosCarregados.setError(getItemErrorState(cmd),
                            -1304, "Error defining current working directory!\r\n" +
                                    CDadosCarregados.sqlConnection.p(),
                            "1.424", cmd.lineNumber);
                    return;
                }
            } catch(IOException e){
                CDadosCarregados.setError(getItemErrorState(cmd),
                        -1304, "Error defining current working directory!\r\n" + e.getMessage(),
                        "1.1665", cmd.lineNumber);
                return;
            }
        }

        CDadosCarregados.clearError(getItemErrorState(cmd));
    }

    void downloadFile(ScriptCommand cmd){
        String remoteFile, localFile, overwrite;
        int asciiMode;
        boolean isAscii;
        String destinationFile;

        if ((CDadosCarregados.sqlConnection == null) && (CDadosCarregados.sshClient == null)){
            CDadosCarregados.setError(getItemErrorState(cmd),
                    -1303, "No active connection!", "1.425", cmd.lineNumber);
            return;
        }

        FileOutputStream out;

        CMyToken tk = new CMyToken(getItemName(cmd), tokenSeparator);

        remoteFile = evaluateText(tk.GetNextToken(), getItemVars(cmd));

        localFile = evaluateText(tk.GetNextToken(), getItemVars(cmd));

        overwrite = evaluateSimple(tk.GetNextToken(), getItemVars(cmd));

        asciiMode = CUtil.StringToInt(evaluateSimple(tk.GetNextToken(), getItemVars(cmd)));

        isAscii = (asciiMode == 2);

        if (CDadosCarregados.sshState == 1) {
            remoteFile = remoteFile.replace('/', '\\');
        } else if (CDadosCarregados.sshState == 2) {
            remoteFile = remoteFile.replace('\\', '/');
        }

        destinationFile = CUtil.resolveLocalPath(localFile);

        if (!overwrite.equals("1") && (new File(destinationFile)).exists()){
            CDadosCarregados.setError(getItemErrorState(cmd),
                    -1304, "Destination file already exists!",
                    "1.1666", cmd.lineNumber);
            return;
        }

        if (CDadosCarregados.sshClient != null){
            if (!CDadosCarregados.sshClient.GetFile(remoteFile, destinationFile, overwrite.equals("1"))){
                CDadosCarregados.setError(getItemErrorState(cmd), -1304,
                        CDadosCarregados.sshClient.GetLastErrorMsg(),
                        "1.2237", cmd.lineNumber);
                return;
            }
        } else {
            try{
                out = new FileOutputStream(destinationFile);
            } catch(FileNotFoundException be){
                CDadosCarregados.setError(getItemErrorState(cmd),
                        -1304, "Error opening destiation file!\r\n" + be.getMessage(),
                        "1.1667", cmd.lineNumber);
                return;
            }

            try{
                CDadosCarregados.sqlConnection.h(1048576);
            } catch(Exception e){
            }

            try {
                if (isAscii){
                    // file type 0 = ASCII
                    if (!CDadosCarregados.sqlConnection.g(0)){
                        CDadosCarregados.setError(getItemErrorState(cmd), -1301,
                                "Error setting ASCII mode!\r\n" + CDadosCarregados.sqlConnection.p(),
                                "1.2328", cmd.lineNumber);
                        try {
                            out.close();
                        } catch(Exception e){
                        }
                        File file = new File(destinationFile);
                        file.delete();
                        return;
                    }
                }

                if (!CDadosCarregados.sqlConnection.retrieveFile(remoteFile, out)){
                    CDadosCarregados.setError(getItemErrorState(cmd),
                            -1304, "Error retrieving file from FTP server!\r\n" +
                                    CDadosCarregados.sqlConnection.p(),
                            "1.426", cmd.lineNumber);

                    try{
                        out.close();
                    } catch (Exception ea){
                    }
                    File file = new File(destinationFile);
                    file.delete();
                    return;
                }

                if (isAscii){
                    // file type 2 = binary
                    if (!CDadosCarregados.sqlConnection.g(2)){
                        CDadosCarregados.setError(getItemErrorState(cmd), -1301,
                                "Error reverting to BINARY mode!\r\n" + CDadosCarregados.sqlConnection.p(),
                                "1.2329", cmd.lineNumber);
                        return;
                    }
                }
            } catch (Exception e){
                CDadosCarregados.setError(getItemErrorState(cmd),
                        -1304, "Error retrieving file from FTP server!\r\n" + e.getMessage(),
                        "1.1668", cmd.lineNumber);

                try{
                    out.close();
                } catch (Exception ea){
                }
                File file = new File(destinationFile);
                file.delete();
                return;
            }

            try{
                out.flush();
                out.close();
            } catch(Exception e){
                CDadosCarregados.setError(getItemErrorState(cmd),
                        -1304, "Error closing destination file!\r\n" + e.getMessage(),
                        "1.1669", cmd.lineNumber);
                return;
            }
        }

        CUtil.notifyNewFile(this.form, destinationFile);
        CDadosCarregados.clearError(getItemErrorState(cmd));
    }

    void uploadFile(ScriptCommand cmd){
        String remoteFile, localFile, overwrite;
        int asciiMode;
        boolean isAscii;

        if ((CDadosCarregados.sqlConnection == null) && (CDadosCarregados.sshClient == null)){
            CDadosCarregados.setError(getItemErrorState(cmd),
                    -1303, "No active connection!", "1.427", cmd.lineNumber);
            return;
        }

        FileInputStream in;

        CMyToken tk = new CMyToken(getItemName(cmd), tokenSeparator);

        localFile = evaluateText(tk.GetNextToken(), getItemVars(cmd));

        remoteFile = evaluateText(tk.GetNextToken(), getItemVars(cmd));

        overwrite = evaluateSimple(tk.GetNextToken(), getItemVars(cmd));

        asciiMode = CUtil.StringToInt(evaluateSimple(tk.GetNextToken(), getItemVars(cmd)));

        isAscii = (asciiMode == 2);

        if (CDadosCarregados.sshState == 1) {
            remoteFile = remoteFile.replace('/', '\\');
        } else if (CDadosCarregados.sshState == 2) {
            remoteFile = remoteFile.replace('\\', '/');
        }

        String sourceFile = CUtil.resolveLocalPath(localFile);

        if (CDadosCarregados.sshClient != null){
            if (!CDadosCarregados.sshClient.PutFile(sourceFile, remoteFile, overwrite.equals("1"))){
                CDadosCarregados.setError(getItemErrorState(cmd), -1304,
                        CDadosCarregados.sshClient.GetLastErrorMsg(),
                        "1.2238", cmd.lineNumber);
                return;
            }
        } else {
            if (!overwrite.equals("1")){
                CDadosCarregados.clearError(getItemErrorState(cmd));
                try{
                    FTPFile[] files = CDadosCarregados.sqlConnection.s(remoteFile);
                    if ((files != null) && (files.length > 0)){
                        CDadosCarregados.setError(getItemErrorState(cmd),
                                -1304, "File already exists!",
                                "1.428", cmd.lineNumber);
                        return;
                    }
                } catch (Exception ea){
                    CDadosCarregados.setError(getItemErrorState(cmd),
                            -1304, "Error checking if destination file already exists!\r\n" + ea.getMessage(),
                            "1.1670", cmd.lineNumber);
                    return;
                }
            }

            try{
                in = new FileInputStream(sourceFile);
            } catch(Exception be){
                CDadosCarregados.setError(getItemErrorState(cmd),
                        -1304, "Error opening source file!\r\n" + be.getMessage(),
                        "1.1671", cmd.lineNumber);
                return;
            }

            try{
                CDadosCarregados.sqlConnection.h(1048576);
            } catch(Exception e){
            }

            try{
                if (isAscii){
                    // file type 0 = ASCII
                    if (!CDadosCarregados.sqlConnection.g(0)){
                        CDadosCarregados.setError(getItemErrorState(cmd), -1301,
                                "Error setting ASCII mode!\r\n" + CDadosCarregados.sqlConnection.p(),
                                "1.2330", cmd.lineNumber);
                        try{
                            in.close();
                        } catch(Exception e){
                        }
                        return;
                    }
                }

                if (!CDadosCarregados.sqlConnection.a(remoteFile, in)){
                    CDadosCarregados.setError(getItemErrorState(cmd),
                            -1304, "Error sending file to server!\r\n" + CDadosCarregados.sqlConnection.p(),
                            "1.429", cmd.lineNumber);
                    try {
                        in.close();
                    } catch(Exception e){
                    }
                    return;
                }

                if (isAscii){
                    // file type 2 = binary
                    if (!CDadosCarregados.sqlConnection.g(2)){
                        CDadosCarregados.setError(getItemErrorState(cmd), -1301,
                                "Error reverting to BINARY mode!\r\n" + CDadosCarregados.sqlConnection.p(),
                                "1.2331", cmd.lineNumber);
                        try{
                            in.close();
                        } catch(Exception e){
                        }
                        return;
                    }
                }

            } catch(Exception eb){
                CDadosCarregados.setError(getItemErrorState(cmd),
                        -1304, "Error sending file to server!\r\n" + eb.getMessage(),
                        "1.1672", cmd.lineNumber);
                try {
                    in.close();
                } catch(Exception e){
                }
                return;
            }

            try{
                in.close();
            } catch(Exception e){
            }
        }

        CDadosCarregados.clearError(getItemErrorState(cmd));
    }

    boolean checkRemoteFileExists(ScriptCommand cmd) {
        String file, target;

        if ((CDadosCarregados.sqlConnection == null) && (CDadosCarregados.sshClient == null)){
            CDadosCarregados.setError(getItemErrorState(cmd),
                    -1303, "No active connection!", "1.430", cmd.lineNumber);
            return false;
        }

        CMyToken tk = new CMyToken(getItemName(cmd), tokenSeparator);

        file = evaluateText(tk.GetNextToken(), getItemVars(cmd));
        target = tk.GetNextToken();

        if (CDadosCarregados.sshState == 1) {
            file = file.replace('/', '\\');
        } else if (CDadosCarregados.sshState == 2) {
            file = file.replace('\\', '/');
        }

        boolean exists;
        FTPFile[] files;

        if (CDadosCarregados.sshClient != null){
            boolean[] ex = new boolean[1];
            if (!CDadosCarregados.sshClient.FileExists(file, ex)){
                CDadosCarregados.setError(getItemErrorState(cmd), -1304,
                        CDadosCarregados.sshClient.GetLastErrorMsg(),
                        "1.1945", cmd.lineNumber);
                return false;
            }
            exists = ex[0];
        } else {
            try{
                files = CDadosCarregados.sqlConnection.s(file);
            } catch (Exception eb){
                CDadosCarregados.setError(getItemErrorState(cmd), -1304,
                        "Error checking if file exists!\r\n" + eb.getMessage(),
                        "1.432", cmd.lineNumber);
                return false;
            }

            exists = (files != null) && (files.length > 0);
        }
        form.SetTarget(target, exists ? "1" : "0", false, false, getItemVars(cmd));

        CDadosCarregados.clearError(getItemErrorState(cmd));
        return true;
    }

    void createRemoteDirectory(ScriptCommand cmd) {
        String directory;

        if ((CDadosCarregados.sqlConnection == null) && (CDadosCarregados.sshClient == null)) {
            CDadosCarregados.setError(getItemErrorState(cmd),
                    -1303, "No active connection!", "1.447", cmd.lineNumber);
            return;
        }

        directory = evaluateText(getItemName(cmd), getItemVars(cmd));

        if (CDadosCarregados.sshState == 1) {
            directory = directory.replace('/', '\\');
        } else if (CDadosCarregados.sshState == 2) {
            directory = directory.replace('\\', '/');
        }

        if(CDadosCarregados.sshClient != null){
            if (!CDadosCarregados.sshClient.MyCreateDirectory(directory)){
                CDadosCarregados.setError(getItemErrorState(cmd), -1304,
                        CDadosCarregados.sshClient.GetLastErrorMsg(),
                        "1.2239", cmd.lineNumber);
                return;
            }
        } else {
            try {
                if (!CDadosCarregados.sqlConnection.r(directory)){
                    CDadosCarregados.setError(getItemErrorState(cmd), -1304,
                            "Error creating directory in FTP server!\r\n" +
                                    CDadosCarregados.sqlConnection.p(),
                            "1.448", cmd.lineNumber);
                    return;
                }
            } catch (Exception e) {
                CDadosCarregados.setError(getItemErrorState(cmd), -1304,
                        "Error creating directory in FTP server!\r\n" + e.getMessage(),
                        "1.1673", cmd.lineNumber);
                return;
            }
        }

        CDadosCarregados.clearError(getItemErrorState(cmd));
    }

}
