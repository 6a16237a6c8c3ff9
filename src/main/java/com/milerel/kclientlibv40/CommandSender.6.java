package com.milerel.kclientlibv40;

import android.os.Handler;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

public class CommandSender {
    CMyFormDlg form;
    ExpressionEvaluator helper;

    static final String tokenSeparator = CDadosCarregados.tokenSep;
    static final String itemSeparator = CDadosCarregados.itemSep;
    static final String pairSeparator = CDadosCarregados.pairSep;
    Handler handler;

    void sendEmail2(ScriptCommand command) {
        CMyToken Tok = new CMyToken(this.getItemName(command), tokenSeparator);

        String senderName = this.evaluateText(Tok.GetNextToken(), this.getItemVars(command));
        String senderAddress = this.evaluateText(Tok.GetNextToken(), this.getItemVars(command));
        String receiversString = Tok.GetNextToken(); //receivers
        String attachmentsString = Tok.GetNextToken(); //attachments
        String subject = this.evaluateText(Tok.GetNextToken(), this.getItemVars(command));
        String body = this.evaluateText(Tok.GetNextToken(), this.getItemVars(command));
        // The results of these replacements are discarded
        receiversString.replace('\u0004', ',').replace('\u0005', ':');
        attachmentsString.replace('\u0004', ',');

        if (CDadosCarregados.mailSender == null) {
            CDadosCarregados.setResult(this.getItemErrorState(command), -1402,
                    "Not connected!", "1.536", command.lineNumber);
            return;
        }

        MailMessage2 mm = new MailMessage2();
        Writer wr = null;

        try {
            if (!CDadosCarregados.mailSender.g(senderAddress)) {
                CDadosCarregados.setResult(this.getItemErrorState(command), -1402,
                        "Error sending e-mail!\r\n" +
                                "Error setting sender address!\r\n" +
                                CDadosCarregados.mailSender.l(),
                                "1.1689", command.lineNumber);
                return;
            }
            mm.setFrom(senderName, senderAddress);
            CMyToken T = new CMyToken(receiversString, itemSeparator);
            int receiverCount = 0;
            while (T.HasTokens()) {
                String recStr = T.GetNextToken();
                if (recStr.equals("")) {
                    break;
                }

                CMyToken Rec = new CMyToken(recStr, pairSeparator);
                int recipientType = CUtil.StringToInt(this.evaluateSimple(Rec.GetNextToken(), this.getItemVars(command)));
                String recipientName = this.evaluateText(Rec.GetNextToken(), this.getItemVars(command));
                //recipientName is the list of recipient names. Each name is separated by \ r
                String recipientAddress = this.evaluateText(Rec.GetNextToken(), this.getItemVars(command));
                //recipientAddress is the list of recipient addresses. Each address is separated by \ r

                if (recipientAddress.equals("")) {
                    continue;
                }

                String addr = "";
                for (int i = 0; (addr = CUtil.fieldAtChar(recipientAddress, i, (char) 13)).equals("") == false; i++) { //(char) 13 -> \ r

                    if (CDadosCarregados.mailSender.h(addr) == false) {
                        CDadosCarregados.setResult(this.getItemErrorState(command), -1402,
                                "Error sending e-mail!\r\n" +
                                        "Error setting recipient address!\r\n" +
                                        CDadosCarregados.mailSender.l(),
                                        "1.1690", command.lineNumber);
                        return;
                    }

                    String Curr = CUtil.fieldAtChar(recipientName, i, (char) 13);
                    switch (recipientType) {
                        case 2: // carbon copy
                            mm.addCc(Curr, addr);
                            break;
                        default: // to
                            mm.addTo(Curr,addr);
                    }
                    receiverCount++;
                }
            }
            if (receiverCount == 0) {
                CDadosCarregados.setResult(this.getItemErrorState(command), -1404,
                        "No message recipients found!", "1.537", command.lineNumber);

                return;
            }

            mm.setSubject(subject);
            mm.setBody(body);

            T = new CMyToken(attachmentsString, itemSeparator);
            while (T.HasTokens()) {
                String attchFiles = this.evaluateText(T.GetNextToken(), this.getItemVars(command));
                if (attchFiles.equals("")) {
                    break;
                }
                String attchFile = "";
                for (int i = 0; (attchFile = CUtil.toForwardSlashes(CUtil.fieldAtChar(attchFiles, i, (char) 13))).equals("") == false; i++) {
                    mm.addAttachment(attchFile);
                }
            }

            wr = CDadosCarregados.mailSender.q();

            if (wr == null) {
                CDadosCarregados.setResult(this.getItemErrorState(command), -1403,
                        "Error sending e-mail!\r\n" +
                                "Error executing DATA command.\r\n" +
                                CDadosCarregados.mailSender.l(),
                                "1.1691", command.lineNumber);
                return;
            }
            String errorText = mm.writeTo(wr);
            wr.close();
            // Already closed, so a later error does not close it again
            wr = null;
            if (errorText.equals("") == false) {
                CDadosCarregados.setResult(this.getItemErrorState(command), -1403,
                        "Error sending e-mail!\r\n" +
                                "Error executing DATA command.\r\n" +
                                errorText, "1.1692", command.lineNumber);
                CDadosCarregados.mailSender.s();
                return;
            }
            if (CDadosCarregados.mailSender.p() == false) {
                CDadosCarregados.setResult(this.getItemErrorState(command), -1403,
                        "Error sending e-mail!\r\n" +
                                CDadosCarregados.mailSender.l(),
                                "1.538", command.lineNumber);
                return;
            }
        } catch (Exception e) {
            CDadosCarregados.setResult(this.getItemErrorState(command), -1404,
                    "Error sending e-mail!\r\n" +
                            e.getMessage(),
                            "1.1693", command.lineNumber);
            if (wr != null) {
                try {
                    wr.close();
                } catch (Exception e2) {
                }
            }
            return;
        }

        //Success
        CDadosCarregados.clearResult(this.getItemErrorState(command));
    }

    void closeMailSender(int lineNum) {
        if (CDadosCarregados.mailSender != null) {
            try {
                CDadosCarregados.mailSender.r();
            } catch (Exception e) {

            }
            try {
                CDadosCarregados.mailSender.b();
            } catch (Exception e) {

            }
            CDadosCarregados.mailSender = null;
        }
    }

    void connectSmtp2(ScriptCommand command) {
        if (((CDadosCarregados.mailReceiver !=null))) {
            try {
                CDadosCarregados.mailReceiver.m();
            } catch (Exception e) {

            }
            try {
                CDadosCarregados.mailReceiver.b();
            } catch (Exception e) {

            }
            CDadosCarregados.mailReceiver = null;
        }

        CMyToken Tok = new CMyToken(this.getItemName(command), tokenSeparator);

        String mailServer = this.evaluateText(Tok.GetNextToken(), this.getItemVars(command));

        int port = CUtil.StringToInt(this.evaluateSimple(Tok.GetNextToken(), this.getItemVars(command)));

        String userName = this.evaluateText(Tok.GetNextToken(), this.getItemVars(command));

        String password = this.evaluateText(CUtil.decryptText(Tok.GetNextToken(), CDadosCarregados.passwordKey, true),
                this.getItemVars(command));

        boolean secure = this.evaluateSimple(Tok.GetNextToken(), this.getItemVars(command)).equals("1");

        // Evaluated, but the result is not used
        this.evaluateSimple(Tok.GetNextToken(), this.getItemVars(command)).equals("1");

        if (port == 0) {
            if (secure) {
                port = 995;
            } else {
                port = 110;
            }
        }

        if (secure) {
            org.apache.a.b.c.e pr = new org.apache.a.b.c.e(true);
            try {
                pr.d(10000);
                pr.a(mailServer, port);
            } catch (Exception e) {
                try {
                    pr.b();
                } catch (Exception e2) {
                }
                CDadosCarregados.setResult(this.getItemErrorState(command), -1401,
                        "Error connecting to the SMTP server!\r\n" +
                                e.getMessage(), "1.539", command.lineNumber);
                return;
            }
            try {
                if (pr.c(userName, password) == false) {
                    CDadosCarregados.setResult(this.getItemErrorState(command), -1401,
                            "Error connecting to the SMTP server!\r\n" +
                                    "Login error.\r\n" +
                                    pr.l(),
                                    "1.1695", command.lineNumber);
                    pr.b();
                    return;
                }
            } catch (Exception e) {
                try {
                    pr.b();
                } catch (Exception e2) {
                }
                CDadosCarregados.setResult(this.getItemErrorState(command), -1401,
                        "Error connecting to the SMTP server!\r\n" +
                                e.getMessage(), "1.1696", command.lineNumber);
                return;
            }
            CDadosCarregados.mailReceiver = pr;
        } else {
            org.apache.a.b.c.b_2 pr = new org.apache.a.b.c.b_2();
            try {
                pr.d(10000);
                pr.a(mailServer, port);
            } catch (Exception e) {
                try {
                    pr.b();
                } catch (Exception e2) {
                }
                CDadosCarregados.setResult(this.getItemErrorState(command), -1401,
                        "Error connecting to the SMTP server!\r\n" +
                                e.getMessage(), "1.1697", command.lineNumber);
                return;
            }
            try {
                if (pr.c(userName, password) == false) {
                    CDadosCarregados.setResult(this.getItemErrorState(command), -1401,
                            "Error connecting to the SMTP server!\r\n" +
                                    "Login error.\r\n" +
                                    pr.l(),
                                    "1.1698", command.lineNumber);
                    pr.b();
                    return;
                }
            } catch (Exception e) {
                try {
                    pr.b();
                } catch (Exception e2) {
                }
                CDadosCarregados.setResult(this.getItemErrorState(command), -1401,
                        "Error connecting to the SMTP server!\r\n" +
                                e.getMessage(), "1.1699", command.lineNumber);
                return;
            }

            CDadosCarregados.mailReceiver = pr;
        }
        CDadosCarregados.clearResult(this.getItemErrorState(command));
    }

    void disconnectSmtp(int lineNum) {
        if (CDadosCarregados.mailReceiver != null) {
            try {
                CDadosCarregados.mailReceiver.m();
            } catch (Exception e) {

            }
            try {
                CDadosCarregados.mailReceiver.b();
            } catch (Exception e) {

            }
            CDadosCarregados.mailReceiver = null;
        }
    }

    void retrieveMessage(ScriptCommand command) {
        CMyToken Tok = new CMyToken(this.getItemName(command), tokenSeparator);

        String messageNum = evaluateSimple(Tok.GetNextToken(), this.getItemVars(command));
        String uniqueId = this.evaluateText(Tok.GetNextToken(), this.getItemVars(command));
        String sendTo = Tok.GetNextToken(); // sendTo
        String sendCC = Tok.GetNextToken(); // sendCC
        String sendBCC = Tok.GetNextToken(); // sendBCC
        String subject = Tok.GetNextToken(); // subject
        String sender = Tok.GetNextToken(); // sender
        String uniqueVar = Tok.GetNextToken(); // uniqueVar
        String bodyVar = this.evaluateText(Tok.GetNextToken(), this.getItemVars(command));
        bodyVar = CUtil.toForwardSlashes(bodyVar);
        String emlFile = this.evaluateText(Tok.GetNextToken(), this.getItemVars(command));
        emlFile = CUtil.toForwardSlashes(emlFile);

        if (CDadosCarregados.mailReceiver == null) {
            CDadosCarregados.setResult(this.getItemErrorState(command), -1502,
                    "Not connected!", "1.540", command.lineNumber);
            return;
        }

        // Look up the message number by unique id
        if (uniqueId.equals("") == false) {
            org.apache.a.b.c.d uids[] = null;
            try {
                uids = CDadosCarregados.mailReceiver.o();
            } catch (IOException e) {
                CDadosCarregados.setResult(this.getItemErrorState(command), -1503,
                        "Error retrieving messages unique id list!\r\n" +
                                e.getMessage(),
                                "1.1709", command.lineNumber);
                return;
            }

            if (uids == null) {
                CDadosCarregados.setResult(this.getItemErrorState(command), -1503,
                        "Error retrieving messages unique id list!\r\n" +
                                CDadosCarregados.mailReceiver.l(),
                                "1.1710", command.lineNumber);
                return;
            }
            // Find message that matches the id
            messageNum = "";
            for (int i = 0; i < uids.length; i++) {
                if (uids[i].c.equals(uniqueId)) {
                    messageNum = CUtil.intToString(i);
                    break;
                }
            }
            if (messageNum.equals("") == true) {
                CDadosCarregados.setResult(this.getItemErrorState(command), -1503,
                        "Message with Unique ID \"" + uniqueId + "\" not found!",
                        "1.1711", command.lineNumber);
                return;
            }
        }

        Reader rd;
        try {
            rd = CDadosCarregados.mailReceiver.i(CUtil.StringToInt(messageNum));
        } catch (Exception e) {
            CDadosCarregados.setResult(this.getItemErrorState(command), -1503,
                    "Error retrieving message!\r\n" +
                            e.getMessage(),
                            "1.1712", command.lineNumber);
            return;
        }

        if (rd == null) {
            CDadosCarregados.setResult(this.getItemErrorState(command), -1503,
                    "Error retrieving message!\r\n" +
                            CDadosCarregados.mailReceiver.l(),
                            "1.541", command.lineNumber);
            return;
        }

        MailMessage mm = new MailMessage();
        String errorText = mm.readFrom(rd);
        try {
            rd.close();
        } catch (Exception e) {

        }
        if (errorText.equals("") == false) {
            CDadosCarregados.setResult(this.getItemErrorState(command), -1503,
                    "Error parsing message!\r\n" +
                            errorText,
                            "1.1713", command.lineNumber);
            return;
        }

        form.SetTarget(sendTo, mm.getFrom(), true, true, getItemVars(command));
        form.SetTarget(sendCC, mm.getDate(), true, true, getItemVars(command));
        form.SetTarget(sendBCC, mm.getSubject(), true, true, getItemVars(command));
        StringHolder body = new StringHolder("");
        form.SetTarget(subject, mm.getBody((StringHolder) body, bodyVar), true, true, getItemVars(command));
        if (uniqueVar.equals("") == false) {
            if (uniqueId.equals("") == false) {
                form.SetTarget(uniqueVar, uniqueId, true, true, getItemVars(command));
            } else {
                org.apache.a.b.c.d ret = null;
                try {
                    ret = CDadosCarregados.mailReceiver.h(CUtil.StringToInt(messageNum));
                } catch (Exception e) {
                    CDadosCarregados.setResult(this.getItemErrorState(command), -1503,
                            "Error reading message unique identifier!\r\n" +
                                    errorText,
                                    "1.1714", command.lineNumber);
                    return;
                }
                if (ret == null) {
                    CDadosCarregados.setResult(this.getItemErrorState(command), -1503,
                            "Error reading message unique identifier!\r\n" +
                                    errorText,
                                    "1.1715", command.lineNumber);
                    return;
                }
                form.SetTarget(uniqueVar, ret.c, true, true, getItemVars(command));
            }
        }
        form.SetTarget(sender, body.value, true, true, getItemVars(command));

        if (emlFile.equals("") == false) {
            errorText = mm.saveMessageToFile(emlFile);

            if (errorText.equals("") == false) {
                CDadosCarregados.setResult(this.getItemErrorState(command), -1503,
                        errorText,
                        "1.1716", command.lineNumber);
                return;
            }
        }

        CDadosCarregados.clearResult(this.getItemErrorState(command));
    }

    void retrieveMessagePart(ScriptCommand command) {
        CMyToken Tok = new CMyToken(this.getItemName(command), tokenSeparator);

        String messageNum = this.evaluateSimple(Tok.GetNextToken(), this.getItemVars(command));
        String uniqueId = this.evaluateText(Tok.GetNextToken(), this.getItemVars(command));
        String sendTo = Tok.GetNextToken(); // sendTo
        String sendCC = Tok.GetNextToken(); // sendCC
        String sendBCC = Tok.GetNextToken(); // sendBCC
        String subject = Tok.GetNextToken(); // subject
        String uniqueVar = Tok.GetNextToken(); // uniqueVar
        String partNum = this.evaluateSimple(Tok.GetNextToken(), this.getItemVars(command));

        if (CDadosCarregados.mailReceiver == null) {
            CDadosCarregados.setResult(this.getItemErrorState(command), -1502,
                    "Not connected!", "1.1236", command.lineNumber);
            return;
        }

        // Look up the message number by unique id
        if (uniqueId.equals("") == false) {
            org.apache.a.b.c.d uids[] = null;
            try {
                uids = CDadosCarregados.mailReceiver.o();
            } catch (IOException e) {
                CDadosCarregados.setResult(this.getItemErrorState(command), -1503,
                        "Error retrieving messages unique id list!\r\n" +
                                e.getMessage(),
                                "1.1702", command.lineNumber);
                return;
            }

            if (uids == null) {
                CDadosCarregados.setResult(this.getItemErrorState(command), -1503,
                        "Error retrieving messages unique id list!\r\n" +
                                CDadosCarregados.mailReceiver.l(), "1.1703", command.lineNumber);
                return;
            }
            // Locate message that corresponds to unique id
            messageNum = "";
            for (int i = 0; i < uids.length; i++) {
                if (uids[i].c.equals(uniqueId)) {
                    messageNum = CUtil.intToString(i);
                    break;
                }
            }
            if (messageNum.equals("") == true) {
                CDadosCarregados.setResult(this.getItemErrorState(command), -1503,
                        "Message with Unique ID \"" + uniqueId + "\" not found!",
                        "1.1704", command.lineNumber);
                return;
            }
        }

        Reader rd;
        try {
            rd = CDadosCarregados.mailReceiver.a(CUtil.StringToInt(messageNum), CUtil.StringToInt(partNum));
        } catch (Exception e) {
            CDadosCarregados.setResult(this.getItemErrorState(command), -1503,
                    "Error retrieving message!\r\n" +
                            e.getMessage(), "1.1705", command.lineNumber);
            return;
        }

        if (rd == null) {
            CDadosCarregados.setResult(this.getItemErrorState(command), -1503,
                    "Error retrieving message!\r\n" +
                            CDadosCarregados.mailReceiver.l(), "1.1237", command.lineNumber);
            return;
        }

        MailMessage mm = new MailMessage();
        String errorText = mm.readFrom(rd);
        try {
            rd.close();
        } catch (Exception e) {

        }
        if (errorText.equals("") == false) {
            CDadosCarregados.setResult(this.getItemErrorState(command), -1503,
                    "Error parsing message!\r\n" +
                            errorText,
                            "1.1706", command.lineNumber);
            return;
        }

        form.SetTarget(sendTo, mm.getFrom(), true, true, getItemVars(command));
        form.SetTarget(sendCC, mm.getDate(), true, true, getItemVars(command));
        form.SetTarget(sendBCC, mm.getSubject(), true, true, getItemVars(command));
        form.SetTarget(subject, mm.getBody(null, ""), true, true, getItemVars(command));
        if (uniqueVar.equals("") == false) {
            if (uniqueId.equals("") == false) {
                form.SetTarget(uniqueVar, uniqueId, true, true, getItemVars(command));
            } else {
                org.apache.a.b.c.d ret = null;
                try {
                    ret = CDadosCarregados.mailReceiver.h(CUtil.StringToInt(messageNum));
                } catch (Exception e) {
                    CDadosCarregados.setResult(this.getItemErrorState(command), -1503,
                            "Error reading message unique identifier!\r\n" +
                                    errorText, "1.1707", command.lineNumber);
                    return;
                }
                if (ret == null) {
                    CDadosCarregados.setResult(this.getItemErrorState(command), -1503,
                            "Error reading message unique identifier!\r\n" +
                                    errorText, "1.1708", command.lineNumber);
                    return;
                }
                form.SetTarget(uniqueVar, ret.c, true, true, getItemVars(command));
            }
        }

        CDadosCarregados.clearResult(this.getItemErrorState(command));
    }

    void retrieveMailboxStatus(ScriptCommand command) {
        CMyToken Tok = new CMyToken(this.getItemName(command), tokenSeparator);

        String numReceived = Tok.GetNextToken();

        if (CDadosCarregados.mailReceiver == null) {
            CDadosCarregados.setResult(this.getItemErrorState(command), -1502,
                    "Not connected!", "1.542", command.lineNumber);
            return;
        }

        org.apache.a.b.c.d info = null;
        try {
            info = CDadosCarregados.mailReceiver.n();
        } catch (IOException e) {
            CDadosCarregados.setResult(this.getItemErrorState(command), -1503,
                    "Error retrieving mailbox status!\r\n" + e.getMessage(),
                    "1.1700", command.lineNumber);
            return;
        }

        if (info == null) {
            CDadosCarregados.setResult(this.getItemErrorState(command), -1503,
                    "Error retrieving mailbox status!\r\n" +
                            CDadosCarregados.mailReceiver.l(),
                            "1.543", command.lineNumber);
            return;
        }

        form.SetTarget(numReceived, CUtil.intToString(info.a), true, false, getItemVars(command));
        CDadosCarregados.clearResult(this.getItemErrorState(command));
    }

    void listUniqueIds(ScriptCommand command) {
        CMyToken Tok = new CMyToken(this.getItemName(command), tokenSeparator);

        String uniqueVar = Tok.GetNextToken();
        String numReceived = Tok.GetNextToken();
        String separator = CUtil.unescapeControlChars(this.evaluateText(Tok.GetNextToken(), this.getItemVars(command)));
        if (separator.equals("") == true) {
            separator = "\r";
        }

        if (CDadosCarregados.mailReceiver == null) {
            CDadosCarregados.setResult(this.getItemErrorState(command), -1502,
                    "Not connected!", "1.1238", command.lineNumber);
            return;
        }

        org.apache.a.b.c.d uids[] = null;
        try {
            uids = CDadosCarregados.mailReceiver.o();
        } catch (IOException e) {
            CDadosCarregados.setResult(this.getItemErrorState(command), -1503,
                    "Error retrieving messages unique id list!\r\n" +
                            e.getMessage(),
                            "1.1701", command.lineNumber);
            return;
        }

        if (uids == null) {
            CDadosCarregados.setResult(this.getItemErrorState(command), -1503,
                    "Error retrieving messages unique id list!\r\n" +
                            CDadosCarregados.mailReceiver.l(), "1.1239", command.lineNumber);
            return;
        }
        //Construct string
        String uniqueIds = "";
        int numIds = uids.length;
        for (int i = 0; i < numIds; i++) {
            if (i == 0) {
                uniqueIds = uids[i].c;
            } else {
                uniqueIds = uniqueIds + separator + uids[i].c;
            }
        }

        form.SetTarget(uniqueVar, uniqueIds, true, true, getItemVars(command));
        form.SetTarget(numReceived, CUtil.intToString(numIds), true, false, getItemVars(command));
        CDadosCarregados.clearResult(this.getItemErrorState(command));
    }

    void deleteMessage(ScriptCommand command) {
        CMyToken Tok = new CMyToken(this.getItemName(command), tokenSeparator);

        String messageNum = this.evaluateSimple(Tok.GetNextToken(), this.getItemVars(command));
        String uniqueId = this.evaluateText(Tok.GetNextToken(), this.getItemVars(command));

        if (CDadosCarregados.mailReceiver == null) {
            CDadosCarregados.setResult(this.getItemErrorState(command), -1502,
                    "Not connected!", "1.544", command.lineNumber);
            return;
        }

        // Look up the message number by unique id
        if (uniqueId.equals("") == false) {
            org.apache.a.b.c.d uids[] = null;
            try {
                uids = CDadosCarregados.mailReceiver.o();
            } catch (IOException e) {
                CDadosCarregados.setResult(this.getItemErrorState(command), -1503,
                        "Error retrieving messages unique id list!\r\n" + e.getMessage(),
                        "1.1717", command.lineNumber);
                return;
            }

            if (uids == null) {
                CDadosCarregados.setResult(this.getItemErrorState(command), -1503,
                        "Error retrieving messages unique id list!\r\n" +
                                CDadosCarregados.mailReceiver.l(),
                                "1.1718", command.lineNumber);
                return;
            }

            // Find message that matches the id
            messageNum = "";
            for (int i = 0; i < uids.length; i++) {
                if (uids[i].c.equals(uniqueId)) {
                    messageNum = CUtil.intToString(i);
                    break;
                }
            }
            if (messageNum.equals("") == true) {
                CDadosCarregados.setResult(this.getItemErrorState(command), -1503,
                        "Message with Unique ID \"" + uniqueId + "\" not found!",
                        "1.1719", command.lineNumber);
                return;
            }
        }

        try {
            if (CDadosCarregados.mailReceiver.g(CUtil.StringToInt(messageNum)) == false) {
                CDadosCarregados.setResult(this.getItemErrorState(command), -1503,
                        "Error deleting message!\r\n" +
                                CDadosCarregados.mailReceiver.l(), "1.545", command.lineNumber);
                return;
            }
        } catch (Exception e) {
            CDadosCarregados.setResult(this.getItemErrorState(command), -1503,
                    "Error deleting message!\r\n" +
                            e.getMessage(), "1.1720", command.lineNumber);
            return;
        }

        CDadosCarregados.clearResult(this.getItemErrorState(command));
    }

    void parseMessage(ScriptCommand command) {
        CMyToken Tok = new CMyToken(this.getItemName(command), tokenSeparator);

        String emlFile = CUtil.toForwardSlashes(this.evaluateText(Tok.GetNextToken(),
                this.getItemVars(command)));
        String sendTo = Tok.GetNextToken(); // sendTo
        String sendCC = Tok.GetNextToken(); // sendCC
        String sendBCC = Tok.GetNextToken(); // sendBCC
        String subject = Tok.GetNextToken();
        String subjectVar = Tok.GetNextToken();
        String bodyVar = CUtil.toForwardSlashes(this.evaluateText(Tok.GetNextToken(),
                this.getItemVars(command)));

        MailMessage mm = new MailMessage();
        String error = mm.loadMessageFromFile(emlFile);
        if (error.equals("") == false) {
            CDadosCarregados.setResult(this.getItemErrorState(command), -1503, error,
                    "1.599", command.lineNumber);
            return;
        }

        form.SetTarget(sendTo, mm.getFrom(), true, true, getItemVars(command));
        form.SetTarget(sendCC, mm.getDate(), true, true, getItemVars(command));
        form.SetTarget(sendBCC, mm.getSubject(), true, true, getItemVars(command));
        StringHolder body = new StringHolder("");
        form.SetTarget(subject, mm.getBody((StringHolder) body, bodyVar), true, true, getItemVars(command));
        form.SetTarget(subjectVar, body.value, true, true, getItemVars(command));

        CDadosCarregados.clearResult(this.getItemErrorState(command));
    }

}
