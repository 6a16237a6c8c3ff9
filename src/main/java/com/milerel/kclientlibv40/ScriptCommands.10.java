/*
 * Runs individual script commands for a form: attaching and detaching SQLite databases, hashing
 * files or text, screen orientation, display and touch queries, Wi-Fi and network details, and
 * file transfers through a sync engine. Each command method splits its item's name into positional
 * tokens with tokenSeparator, then evaluates text and numeric arguments against the item's
 * variables. Tokens that name output variables are kept unevaluated and written back through
 * form.SetTarget. Methods that can fail record a negative code and message with
 * CDadosCarregados.setResult and return at once; on success they call clearResult, so the error
 * state always reflects the latest command.
 */
package com.milerel.kclientlibv40;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.view.Display;
import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import org.apache.http.conn.util.InetAddressUtils;

public class ScriptCommands
{
    /**
     * Splits every command's packed argument string into tokens, so it must match the marker used
     * when CDadosCarregados builds those strings.
     */
    static final String tokenSeparator=CDadosCarregados.startMarker;


    /**
     * Form the commands act on: it receives output variables, supplies the window manager and
     * context, and is handed to each SyncEngine.
     */
    CMyFormDlg form; 
    ExpressionEvaluator helper;
    /**
     * Thread on which UI work is posted; setScreenOrientation waits on it, and SyncEngine
     * instances receive it.
     */
    Handler handler;

    boolean  busy=false;





    /**
     * Tokens are, in order: profile name, alias, file path, password and project. An empty profile
     * name attaches a file directly to the remote database by alias; otherwise the named
     * connection profile is read from the MFODB table in the main database and attached through
     * CDadosCarregados.attachDatabase.
     */
    void connectSqlite(ScriptCommand item)
    {
        CMyToken vars=new CMyToken(getItemName(item),tokenSeparator);
        String dbName, dbAlias, dbPath, dbPwd, projectsTable, sProjectNum;
        SqliteResultSet dbQuery;
        dbName=vars.GetNextToken();
        dbAlias=evaluateText(vars.GetNextToken(),getItemVars(item));
        dbPath=evaluateText(vars.GetNextToken(),getItemVars(item));
        dbPwd=vars.GetNextToken();
        // A token such as "PRJ(5)" yields "5" and a table prefix of "5."; if the number equals
        // CDadosCarregados.serverPort the prefix is empty, and with no PRJ token the item's own
        // prefix is used.
        sProjectNum=CUtil.extractBetween("PRJ(",vars.GetNextToken(), ")");

        if(!sProjectNum.equals(""))
        {
            if(sProjectNum.equals(CDadosCarregados.serverPort))
            {
                projectsTable="";
            }
            else
            {
                projectsTable=sProjectNum+".";
            }
        }
        else
        {
            projectsTable=getItemPrefix(item);
        }

        // Only the direct-attach path decrypts the password, with lastHost as key, and then
        // evaluates it. The profile path instead turns "DBPRF(3)" into the profile id "3", with an
        // empty result falling back to "0".
        if(dbName.equals(""))
        {
            dbPwd=evaluateText(CUtil.decryptText(dbPwd, CDadosCarregados.lastHost, true),getItemVars(item));
        }
        else
        {
            sProjectNum=CUtil.extractBetween("DBPRF(", dbName, ")");
            sProjectNum=evaluateSimple(sProjectNum,getItemVars(item));
            if(sProjectNum.equals(""))
            {
                sProjectNum="0";
            }
        }
        dbPath=CUtil.toForwardSlashes(dbPath);

        // Direct attach needs both an alias and a file path; either one missing ends with code -6
        // before the database is touched.
        if(dbName.equals(""))
        {
            if(dbAlias.equals(""))
            {
                CDadosCarregados.setResult(getItemErrorState(item), -6,"Error connecting to SQLite Database\r\nNo database name specified!",
                    "1.1074", item.errorContext);
                return;
            }
            if(dbPath.equals(""))
            {
                CDadosCarregados.setResult(getItemErrorState(item), -6,"Error connecting to SQLite Database\r\nNo database file specified!",
                    "1.1075", item.errorContext);
                return;
            }
            dbQuery=new SqliteResultSet(CDadosCarregados.remoteDb);

            // Without a password the statement has no KEY clause, e.g. alias X and path a.db give:
            // Attach Database "a.db" As X.
            if(dbPwd.equals(""))
                dbName="Attach Database \"" + dbPath +  "\" As " + dbAlias;
            else
                if(CUtil.leftSubstring(dbPwd,4).equals("MSS:"))
                {
                    String s;
                    // A password starting "MSS:" is checked as an admin password for the file,
                    // using the text after the prefix. A non-empty return is an error message, and
                    // on success the shared CDadosCarregados.databaseKey is attached instead of
                    // the typed password.
                    s=CDadosCarregados.verifyMssAdminPassword(dbPath, CUtil.substringFrom(dbPwd,4));
                    if(!s.equals(""))
                    {
                        CDadosCarregados.setResult(getItemErrorState(item), -109,s, "1.1076",
                            item.errorContext);
                        dbQuery.freeResults();
                        return;
                    }
                    dbName="Attach Database \"" + dbPath + "\" As " + dbAlias + " KEY '" + CDadosCarregados.databaseKey + "'";
                }
                else
                    dbName="Attach Database \"" + dbPath + "\" As " + dbAlias + " KEY '" + dbPwd + "'";

            // The result set is closed on every exit from here on, whether the attach succeeds or
            // fails.
            if(!dbQuery.executeSql(dbName))
            {
                CDadosCarregados.setResult(getItemErrorState(item), -101,"Error connecting to SQLite Database\r\nError attaching database \"" +
                    dbAlias + "\" with file \"" + dbPath + "\"!" + "\r\n" + dbQuery.lastError,
                    "1.1077", item.errorContext);
                dbQuery.freeResults();
                return;
            }
            dbQuery.freeResults();
        }
        else
        {
            dbQuery=new SqliteResultSet(CDadosCarregados.mainDb);
            // With prefix "5." and profile 3 this runs against 5.MFODB with ODBIDP=3; only the
            // first row is used.
            if(!dbQuery.executeSql("Select ODBODB, ODBDBN, ODBPTH, ODBOPW From " + projectsTable + "MFODB Where ODBIDP=" + sProjectNum))
            {
                CDadosCarregados.setResult(getItemErrorState(item), -401,"Error connecting to SQLite Database\r\n" +
                    "Error reading connection profile!" + "\r\n" + dbQuery.lastError,
                    "1.1078", item.errorContext);
                dbQuery.freeResults();
                return;
            }
            dbQuery.moveFirst();
            if(dbQuery.isAtEnd())
            {
                CDadosCarregados.setResult(getItemErrorState(item), -402,"Error connecting to SQLite Database" +
                    "!\r\nThe specified database connection profile was not found!",
                    "1.1079", item.errorContext);
                dbQuery.freeResults();
                return;
            }
            // A non-empty first column marks a profile that is not native SQLite access, so it is
            // refused. The name and file columns must both be non-empty.
            if(!dbQuery.getString(0).equals(""))
            {
                CDadosCarregados.setResult(getItemErrorState(item), -110,"Error connecting to SQLite Database" +
                    "!\r\nThe specified database connection profile is not a SQLite native access!",
                    "1.1080", item.errorContext);
                dbQuery.freeResults();
                return;
            }
            if(dbQuery.getString(1).equals(""))
            {
                CDadosCarregados.setResult(getItemErrorState(item), -110,"Error connecting to SQLite Database" +
                    "!\r\nThe specified database connection profile does not have a database name configured!",
                    "1.1081", item.errorContext);
                dbQuery.freeResults();
                return;
            }
            if(dbQuery.getString(2).equals(""))
            {
                CDadosCarregados.setResult(getItemErrorState(item), -110,"Error connecting to SQLite Database" +
                    "!\r\nThe specified database connection profile does not have a database file configured!",
                    "1.1082", item.errorContext);
                dbQuery.freeResults();
                return;
            }
            // The stored password is decrypted with lastHost before use. attachDatabase returns an
            // empty string on success and error text otherwise, which becomes the -101 message.
            dbPwd=CUtil.decryptText(dbQuery.getString(3), CDadosCarregados.lastHost, true);
            dbPath=CDadosCarregados.attachDatabase(dbQuery.getString(1), dbQuery.getString(2), dbPwd);

            if(!dbPath.equals(""))
            {
                CDadosCarregados.setResult(getItemErrorState(item), -101,"Error connecting to SQLite Database\r\n" + dbPath,"1.1083", item.errorContext);
                dbQuery.freeResults();
                return;
            }

            dbQuery.freeResults();
        }

        // Reached only when every check passed, so the error state is cleared.
        CDadosCarregados.clearResult(getItemErrorState(item));
    }




    /**
     * Mirrors connectSqlite: with no profile name it detaches the alias from the remote database.
     * Otherwise it looks up the profile and detaches by the profile's database name; no path,
     * password or file is needed.
     */
    void disconnectSqlite(ScriptCommand item)
    {
        CMyToken vars=new CMyToken(getItemName(item),tokenSeparator);
        String dbName,dbAlias, dbPath, projectsTable, sProjectNum;
        SqliteResultSet dbQuery;
        dbName=vars.GetNextToken();
        dbAlias=evaluateText(vars.GetNextToken(),getItemVars(item));

        // Same project-prefix rule as connectSqlite: PRJ equal to serverPort gives no prefix,
        // another number gives "n.", and no token gives the item prefix.
        sProjectNum=CUtil.extractBetween("PRJ(",vars.GetNextToken(), ")");
        if(!sProjectNum.equals(""))
        {
            if(sProjectNum.equals(CDadosCarregados.serverPort))
            {
                projectsTable="";
            }
            else
            {
                projectsTable=sProjectNum+".";
            }
        }
        else
        {
            projectsTable=getItemPrefix(item);
        }

        // The direct branch never reads the profile id, so "0" is only a placeholder; the profile
        // branch takes it from DBPRF(...) and also defaults to "0".
        if(dbName.equals(""))
        {
            sProjectNum="0";
        }
        else
        {
            sProjectNum=CUtil.extractBetween("DBPRF(", dbName, ")");
            sProjectNum=evaluateSimple(sProjectNum,getItemVars(item));
            if(sProjectNum.equals(""))
            {
                sProjectNum="0";
            }
        }

        if(dbName.equals(""))
        {
            if(dbAlias.equals(""))
            {
                CDadosCarregados.setResult(getItemErrorState(item), -6,"Error disconnecting from SQLite Database\r\nNo database name specified!",
                        "1.1084", item.errorContext);
                return;
            }
            // The alias is placed straight into the DETACH statement; a failure is reported with
            // code -102 and SQLite's last error.
            dbQuery=new SqliteResultSet(CDadosCarregados.remoteDb);
            if(!dbQuery.executeSql("Detach Database " + dbAlias))
            {
                CDadosCarregados.setResult(getItemErrorState(item), -102,"Error disconnecting from SQLite Database\r\nError detaching database \"" +
                        dbAlias + "\"!" + "\r\n" + dbQuery.lastError,
                        "1.1085", item.errorContext);
                dbQuery.freeResults();
                return;
            }
            dbQuery.freeResults();
        }
        else
        {
            dbQuery=new SqliteResultSet(CDadosCarregados.mainDb);
            if(!dbQuery.executeSql("Select ODBODB, ODBDBN From " + projectsTable + "MFODB Where ODBIDP=" + sProjectNum))
            {
                CDadosCarregados.setResult(getItemErrorState(item), -401,"Error disconnecting from SQLite Database!\r\n" + dbQuery.lastError,
                        "1.1086", item.errorContext);
                dbQuery.freeResults();
                return;
            }
            dbQuery.moveFirst();
            if(dbQuery.isAtEnd())
            {
                CDadosCarregados.setResult(getItemErrorState(item), -402,"Error disconnecting from SQLite Database" +
                        "!\r\nThe specified database connection profile was not found!",
                        "1.1087", item.errorContext);
                dbQuery.freeResults();
                return;
            }
            if(!dbQuery.getString(0).equals(""))
            {
                CDadosCarregados.setResult(getItemErrorState(item), -110,"Error disconnecting from SQLite Database" +
                        "!\r\nThe specified database connection profile is not a SQLite native access!",
                        "1.1088", item.errorContext);
                dbQuery.freeResults();
                return;
            }
            if(dbQuery.getString(1).equals(""))
            {
                CDadosCarregados.setResult(getItemErrorState(item), -110,"Error disconnecting from SQLite Database" +
                        "!\r\nThe specified database connection profile does not have a database name configured!",
                        "1.1089", item.errorContext);
                dbQuery.freeResults();
                return;
            }
            // detachDatabase follows the same convention as attachDatabase: an empty string means
            // success, and any other text is the error message.
            dbPath=CDadosCarregados.detachDatabase(dbQuery.getString(1));
            if(!dbPath.equals(""))
            {
                CDadosCarregados.setResult(getItemErrorState(item), -102,"Error disconnecting from SQLite Database\r\n" + dbPath,
                        "1.1090", item.errorContext);
                dbQuery.freeResults();
                return;
            }
            dbQuery.freeResults();
        }

        CDadosCarregados.clearResult(getItemErrorState(item));
    }






    /**
     * Computes a hex digest of either a file or a literal string and stores it in the target
     * variable. nAction selects the algorithm: 1 CRC32, 2 MD5, 3 SHA-256, 4 HMAC-SHA256 with
     * cipherKey, 5 cipher checksum with cipherKey and cipherKeySize. Any other action yields an
     * empty string.
     */
    void readFileToTarget(ScriptCommand item)
    {
        CMyToken vars=new CMyToken(getItemName(item),tokenSeparator);
        int nValue, nAction, bom;
        int cipherKeySize;
        String filename,targetVar,cipherKey,  s;
        byte[] data;
        // Numeric arguments go through evaluateSimple and StringToInt, while the file name or text
        // and the key go through evaluateText. The target token stays a raw variable name.
        nAction=CUtil.StringToInt(evaluateSimple(vars.GetNextToken(),getItemVars(item)));
        nValue=CUtil.StringToInt(evaluateSimple(vars.GetNextToken(),getItemVars(item)));
        bom=CUtil.StringToInt(evaluateSimple(vars.GetNextToken(),getItemVars(item)));
        filename=evaluateText(vars.GetNextToken(),getItemVars(item));
        targetVar=vars.GetNextToken();

        cipherKey=evaluateText(vars.GetNextToken(),getItemVars(item));
        cipherKeySize=CUtil.StringToInt(evaluateSimple(vars.GetNextToken(),getItemVars(item)));

        // nValue 1 treats the fourth argument as a path; any other value hashes that argument's
        // text itself.
        if(nValue==1)
        {
            //  Hash from file
            filename=filename.replace('\\','/').replace('/','/');
            if(nAction==1)
            {
                s=CUtil.crc32OfFile(filename);
            }
            else
                if(nAction==2)
                {
                    s=CUtil.md5OfFile(filename);
                }
                else
                    if(nAction==3)
                    {
                        s=CUtil.sha256OfFile(filename);
                    }
                    else
                    if(nAction==4)
                    {
                        s=CUtil.hmacSha256OfFile(filename, cipherKey);
                    }
                else
                    if(nAction==5)
                    {
                        s=CUtil.cipherFileChecksumHex(filename, cipherKey, cipherKeySize);
                    }
                else
                    s="";
        }
        else
        {   //  Hash from string
            // With bom 1 the text is prefixed with U+FEFF and encoded little-endian, so "A" hashes
            // as FF FE 41 00. Otherwise CUtil.stringToCharBytes is used.
            if(bom==1)
                data=CUtil.stringToLittleEndianBytes(String.valueOf(((char)0xFEFF))+filename);
            else
                data=CUtil.stringToCharBytes(filename);
            // A null encoding is replaced by an empty array, so the digest of empty input is
            // produced instead of a null dereference.
            if(data==null)
                data=new byte[0];
            if(nAction==1)
            {
                s=CUtil.crc32Hex(data,data.length);
            }
            else
                if(nAction==2)
                {
                    s=CUtil.md5Hex(data,data.length);
                }
                else
                    if(nAction==3)
                    {
                        s=CUtil.sha256Hex(data,data.length);
                    }
                else
                    if(nAction==4)
                    {
                        s=CUtil.hmacSha256Hex(data,data.length, cipherKey);
                    }
            else
                    if(nAction==5)
                    {
                        s=CUtil.cipherChecksumHex(data,data.length, cipherKey, cipherKeySize);
                    }
                else
                    s="";
        }
        // No error state is set or cleared here; an unknown action silently writes an empty
        // string.
        form.SetTarget(targetVar,s,true,true,getItemVars(item));
    }




    /**
     * Orientation must be changed on the handler's thread, so the work is wrapped in a Refreshable
     * and the caller blocks until it has run.
     */
    void setScreenOrientation(final ScriptCommand item)
    {
        Refreshable r=new Refreshable()
        {
            @SuppressWarnings("deprecation")
            @Override
            public void refresh()
            {
                int value;
                Display display;
                String sVar = getItemName(item);
                // The item name itself is the single numeric argument: 2, 3 and 4 select specific
                // orientations, and any other value selects the default.
                value=CUtil.StringToInt(evaluateSimple(sVar,getItemVars(item)));
                try
                {
                    display   = form.getWindowManager().getDefaultDisplay();
                    // Two mappings exist, depending on whether CDadosCarregados.menuState is below
                    // runnableCounter. In this one, 2 gives Android's landscape (0), 3 reverse
                    // portrait (9), 4 reverse landscape (8), and the default is portrait (1).
                    if(CDadosCarregados.menuState<CDadosCarregados.runnableCounter)
                    {
                        if(value==2)
                        {
                            form.setRequestedOrientation(0);
                        }
                        else
                          if(value==3)
                          {
                              form.setRequestedOrientation(9);
                          }
                          else
                            if(value==4)
                            {
                                form.setRequestedOrientation(8);
                            }
                          else
                              form.setRequestedOrientation(1);
                    }
                    else
                    {
                        // The mapping is swapped: 2 gives portrait, 3 reverse landscape, 4 reverse
                        // portrait, and the default is landscape.
                        if(value==2)
                        {
                            form.setRequestedOrientation(1);
                        }
                        else
                          if(value==3)
                          {
                              form.setRequestedOrientation(8);
                          }
                          else
                            if(value==4)
                            {
                                form.setRequestedOrientation(9);
                            }
                          else
                              form.setRequestedOrientation(0);
                    }
                }
                catch(Exception e)
                {
                }
            }
        };
        // Any exception inside refresh is swallowed, so the command never reports failure.
        CUtil.runOnHandlerAndWait(true, handler, r);
    }






    /**
     * Writes the default display's width and height in pixels into the first two target variables.
     * Display.getWidth and getHeight are the deprecated Android calls.
     */
    void getDisplaySize(ScriptCommand item)
    {
        CMyToken vars=new CMyToken(getItemName(item),tokenSeparator);
        Display display ;
        int width;
        int height;
        String widthVar, heightVar, xdpiVar, ydpiVar, densityVar;

        widthVar=vars.GetNextToken();
        heightVar=vars.GetNextToken();
        xdpiVar=vars.GetNextToken();
        ydpiVar=vars.GetNextToken();
        densityVar=vars.GetNextToken();

        display   = form.getWindowManager().getDefaultDisplay();
        width=display.getWidth();
        height=display.getHeight();

        form.SetTarget(widthVar,CUtil.intToString(width),true,false,getItemVars(item));
        form.SetTarget(heightVar,CUtil.intToString(height),true,false,getItemVars(item));
        form.SetTarget(xdpiVar,CUtil.intToString(CDadosCarregados.selectedIndex),true,false,getItemVars(item));
        form.SetTarget(ydpiVar,CUtil.intToString(CDadosCarregados.statusBarHeight),true,false,getItemVars(item));

    }

    /**
     * Converts the last recorded raw touch into form coordinates. The main view's screen origin is
     * subtracted first, then each axis is scaled with screenToForm (1 for x, 2 for y). For
     * example, raw (300,500) with the view at (0,80) becomes (300,420) before scaling.
     */
    void getTouchPosition(ScriptCommand item)
    {
        CMyToken vars=new CMyToken(getItemName(item),tokenSeparator);
        int left, top;
        String xVar, yVar;
        left=0;
        top=0;
        xVar=vars.GetNextToken();
        yVar=vars.GetNextToken();
        // With no touch recorded yet, both outputs are 0.
        if(CDadosCarregados.lastMotionEvent!=null)
        {
            left=(int)CDadosCarregados.lastMotionEvent.getRawX();
            top=(int)CDadosCarregados.lastMotionEvent.getRawY();
            int[] location={0,0};
            form.controls2.mainView.getLocationOnScreen(location);
            left-=location[0];
            top-=location[1];
            left=form.screenToForm(left,1);
            top=form.screenToForm(top,2);
        }
        else
        {
            left=0;
            top=0;
        }
        form.SetTarget(xVar,CUtil.intToString(left),true,false,getItemVars(item));
        form.SetTarget(yVar,CUtil.intToString(top),true,false,getItemVars(item));

    }


    /**
     * Reads the current Wi-Fi RSSI in dBm and maps it to a 0–5 bar level. A missing service or any
     * exception sets code -1 and returns before any target is written.
     */
    @SuppressWarnings("deprecation")
	void getWifiSignal(ScriptCommand item)
    {
        CMyToken vars=new CMyToken(getItemName(item),tokenSeparator);
        String rssiVar, powerVar;
        rssiVar=vars.GetNextToken();
        powerVar=vars.GetNextToken();

        int dBm=0;
        int power=0;
        try
        {
            WifiManager  wifiManager = (WifiManager) form.getApplicationContext().getSystemService(android.content.Context.WIFI_SERVICE);
            if(wifiManager==null)
            {
                CDadosCarregados.setResult(getItemErrorState(item), -1, "Error retrieving Wifi service!",
                    "1.1391", item.errorContext);
                return;
            }
            WifiInfo info =wifiManager.getConnectionInfo();
            dBm=info.getRssi();
        }
        catch(Exception e)
        {
            CDadosCarregados.setResult(getItemErrorState(item), -1, "Error retrieving Wifi service information!\r\n" + CUtil.exceptionText(e),
                "1.1392", item.errorContext);
            return;
        }
        WifiManager.calculateSignalLevel(dBm,6);    //  Get power between 0 and 5
        // Thresholds are open-ended on the low side: -85 gives 1, -81 gives 2, -75 gives 2, -70
        // gives 3, -60 gives 4 and -50 gives 5. Anything below -90, or 0 and above, gives 0.
        if(dBm>=-90)
        {
            if(dBm<-81)
                power=1;
            else
            if(dBm<-71)
                power=2;
            else
            if(dBm<-67)
                power=3;
            else
            if(dBm<-57)
                power=4;
            else
            if(dBm<0)
                power=5;
            else
                power=0;
        }
        else
            power=0;
        form.SetTarget(rssiVar,CUtil.intToString(dBm),true,false,getItemVars(item));
        form.SetTarget(powerVar,CUtil.intToString(power),true,false,getItemVars(item));
        CDadosCarregados.clearResult(getItemErrorState(item));
    }

    /**
     * Builds two parallel delimited lists, one entry per network interface: an IP address and a
     * colon-separated hardware address. It also writes the interface count.
     */
    void getNetworkAddresses(ScriptCommand item)
    {
        CMyToken vars=new CMyToken(getItemName(item),tokenSeparator);
        String macs,names,countVar, delimiter;
        macs=vars.GetNextToken();
        names=vars.GetNextToken();
        countVar=vars.GetNextToken();
        // Escape sequences in the delimiter are unescaped first; an empty delimiter falls back to
        // a carriage return.
        delimiter=CUtil.unescapeControlChars(evaluateText(vars.GetNextToken(),getItemVars(item)));
        if(delimiter.equals(""))
            delimiter="\r";
        String sMac="";
        String sName="";
        String sTmp;
        String sHw;
        int count=0;
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();)
            {
                NetworkInterface intf = en.nextElement();
                sTmp="";
                // Stops at the first IPv4 address; if an interface has none, the last address
                // enumerated (IPv6) is kept, and an interface with no addresses contributes an
                // empty entry.
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();)
                {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    sTmp = inetAddress.getHostAddress().toString();
                    if(InetAddressUtils.isIPv4Address(sTmp))
                        break;

                }
                // A failure reading one interface's hardware address leaves that entry empty
                // instead of aborting the whole list.
                try
                {sHw=CUtil.bytesToHex(intf.getHardwareAddress(),":");}
                catch(Exception ex)
                {sHw="";}
                // The delimiter goes before every entry except the first, so two interfaces with
                // "," give "a,b" and both lists always have count entries.
                if(count>0)
                {
                    sName += delimiter;
                    sMac += delimiter;
                }
                sName += sTmp;
                sMac += sHw;
                count++;
            }
        }
        catch(Exception ex)
        {
            CDadosCarregados.setResult(getItemErrorState(item), -5,"Error retrieving network interfaces list!\r\n" + ex.getMessage(),
                "1.1492", item.errorContext); 
            return;
        }
        // Any failure while enumerating interfaces returns earlier with code -5, so no target is
        // written with a partial list.
        form.SetTarget(macs,sMac,true,true,getItemVars(item));
        form.SetTarget(names,sName,true,true,getItemVars(item));
        form.SetTarget(countVar,CUtil.intToString(count),true,false,getItemVars(item));
        CDadosCarregados.clearResult(getItemErrorState(item));
    }


    /**
     * Uploads a local file to a remote path through a SyncEngine configured from the SYN(...) sync
     * name. Tokens are, in order: sync, source, destination, action, logError, cancel flag and
     * project.
     */
    void copyFile(ScriptCommand item)
    {
        CMyToken vars=new CMyToken(getItemName(item),tokenSeparator);
        String sName, sPathOrig, sPathDest, sUser;
        int action, logError, bCancel;
        SyncEngine engine;
        sName=CUtil.extractBetween("SYN(", vars.GetNextToken(), ")");

        sPathOrig=evaluateText(vars.GetNextToken(),getItemVars(item));
        sPathDest=evaluateText(vars.GetNextToken(),getItemVars(item));
        action=CUtil.StringToInt(evaluateSimple(vars.GetNextToken(),getItemVars(item)));
        logError=CUtil.StringToInt(evaluateSimple(vars.GetNextToken(),getItemVars(item)));
        bCancel=CUtil.StringToInt(evaluateSimple(vars.GetNextToken(),getItemVars(item)));
        // Here the PRJ value becomes a user or table prefix: serverPort gives "", another value
        // gains a trailing ".", and an absent token uses the item prefix.
        sUser=CUtil.extractBetween("PRJ(",vars.GetNextToken(), ")");
        if(!sUser.equals(""))
        {
            if(sUser.equals(CDadosCarregados.serverPort))
            {
                sUser="";
            }
            else
                sUser += ".";
        }
        else
        {
            sUser=getItemPrefix(item);
        }

        if(sPathOrig.equals(""))
        {
            CDadosCarregados.setResult(getItemErrorState(item), -6, "Source file name is empty!",
                "1.792", item.errorContext);
            return;
        }
        // Only the source is converted to forward slashes; the destination keeps its separators.
        sPathOrig=CUtil.toForwardSlashes(sPathOrig);
        File f=new File(sPathOrig);
        // A destination ending in a backslash is treated as a folder, and the source file name is
        // appended, e.g. "C:/a/b.txt" to "srv\" gives "srv\b.txt".
        if(sPathDest.endsWith("\\"))
        {
            sPathDest+=f.getName();
        }
        // The engine gets the sync name and an initial cancelled flag before the transfer; on
        // failure its code and message are reported, with its error location appended after ";".
        engine=new SyncEngine(form,handler);
        engine.syncNumber=sName;
        engine.cancelled=(bCancel==1);
        if(!engine.uploadFile(sPathOrig,sPathDest,action,(logError==1),sUser))
        {
            CDadosCarregados.setResult(getItemErrorState(item), engine.errorCode, engine.errorMessage,
                "1.793" +";" + engine.errorLocation, item.errorContext);
        }
        else
        {
            CDadosCarregados.clearResult(getItemErrorState(item));
        }
    }

    /**
     * Downloads a remote file to a local path, with the same token layout and prefix rules as
     * copyFile.
     */
    void copyFileToFolder(ScriptCommand item)
    {
        CMyToken vars=new CMyToken(getItemName(item),tokenSeparator);
        String sName, sPathOrig, sPathDest, sUser;
        int action, logError, bCancel;
        SyncEngine engine;
        sName=CUtil.extractBetween("SYN(", vars.GetNextToken(), ")");

        sPathOrig=evaluateText(vars.GetNextToken(),getItemVars(item));
        sPathDest=evaluateText(vars.GetNextToken(),getItemVars(item));
        action=CUtil.StringToInt(evaluateSimple(vars.GetNextToken(),getItemVars(item)));
        logError=CUtil.StringToInt(evaluateSimple(vars.GetNextToken(),getItemVars(item)));
        bCancel=CUtil.StringToInt(evaluateSimple(vars.GetNextToken(),getItemVars(item)));
        sUser=CUtil.extractBetween("PRJ(",vars.GetNextToken(), ")");
        if(!sUser.equals(""))
        {
            if(sUser.equals(CDadosCarregados.serverPort))
            {
                sUser="";
            }
            else
                sUser += ".";
        }
        else
        {
            sUser=getItemPrefix(item);
        }

        if(sPathOrig.equals(""))
        {
            CDadosCarregados.setResult(getItemErrorState(item), -6, "Source file name is empty!",
                "1.794", item.errorContext);
            return;
        }
        // The destination is normalised to forward slashes, so a folder is recognised by a
        // trailing "/".
        sPathDest=CUtil.toForwardSlashes(sPathDest);
        // The file name is the part of the source after its last backslash, e.g. "dir\x.txt" into
        // "/sdcard/" gives "/sdcard/x.txt"; a source with no backslash is appended whole.
        if(sPathDest.endsWith("/"))
        {
            int n=sPathOrig.lastIndexOf("\\");
            if(n<0)
                sPathDest+=sPathOrig;
            else
                sPathDest+=CUtil.substringFrom(sPathOrig,n+1);
        }

        engine=new SyncEngine(form,handler);
        engine.syncNumber=sName;
        engine.cancelled=(bCancel==1);
        if(!engine.downloadFile(sPathOrig,sPathDest,action,(logError==1),sUser))
        {
            CDadosCarregados.setResult(getItemErrorState(item), engine.errorCode, engine.errorMessage,
                "1.795" +";" + engine.errorLocation, item.errorContext);
        }
        else
        {
            // After a successful download the file is passed to CUtil.scanMediaFile with the form,
            // before the error state is cleared.
            CUtil.scanMediaFile(form, sPathDest);
            CDadosCarregados.clearResult(getItemErrorState(item));
        }
    }


    /**
     * Lists remote files matching a pattern through a SyncEngine and writes the delimited list and
     * the count into optional target variables.
     */
    void findFiles(ScriptCommand item)
    {
        CMyToken vars=new CMyToken(getItemName(item),tokenSeparator);
        String sName,sPathOrig, fileList, sFileCount, delimiter, sUser;
        int action, logError;
        SyncEngine engine;
        sName=CUtil.extractBetween("SYN(", vars.GetNextToken(), ")");


        sPathOrig=evaluateText(vars.GetNextToken(),getItemVars(item));
        action=CUtil.StringToInt(evaluateSimple(vars.GetNextToken(),getItemVars(item)));
        fileList=vars.GetNextToken();
        sFileCount=vars.GetNextToken();
        delimiter=CUtil.unescapeControlChars(evaluateText(vars.GetNextToken(),getItemVars(item)));
        if(delimiter.equals(""))
        {
            delimiter="\r";
        }

        logError=CUtil.StringToInt(evaluateSimple(vars.GetNextToken(),getItemVars(item)));
        sUser=CUtil.extractBetween("PRJ(",vars.GetNextToken(), ")");
        if(!sUser.equals(""))
        {
            if(sUser.equals(CDadosCarregados.serverPort))
            {
                sUser="";
            }
            else
                sUser += ".";
        }
        else
        {
            sUser=getItemPrefix(item);
        }

        // An empty path lists "*.*", and a path ending in a backslash gets "*.*" appended, e.g.
        // "docs\" becomes "docs\*.*".
        if(sPathOrig.equals(""))
        {
            sPathOrig="*.*";
        }
        else
        {
         if(sPathOrig.endsWith("\\"))
            {
                sPathOrig += "*.*";
            }
        }

        engine=new SyncEngine(form,handler);
        engine.syncNumber=sName;
        engine.cancelled=(logError==1);
        // listFiles fills these holders with the listing text and the number of entries; a false
        // return is reported with the engine's error details.
        StringHolder result = new StringHolder("");
        IntHolder nCount=new IntHolder(0);
        if(!engine.listFiles(sPathOrig,(action==1),result,nCount,
                      sUser))
        {
            CDadosCarregados.setResult(getItemErrorState(item), engine.errorCode, engine.errorMessage,
                            "1.796" +";" + engine.errorLocation, item.errorContext);
            return;
        }
        // Every "*" in the returned listing is replaced by the delimiter, which defaults to a
        // carriage return when empty.
        result.value=result.value.replace("*", delimiter);
        // Either output may be left blank in the command, and a blank target is simply not
        // written.
        if(!fileList.equals(""))
            form.SetTarget(fileList,result.value,true,true,getItemVars(item));
        if(!sFileCount.equals(""))
        {
            form.SetTarget(sFileCount,CUtil.intToString(nCount.value),true,false,getItemVars(item));
        }
        CDadosCarregados.clearResult(getItemErrorState(item));
    }


    /**
     * Asks a SyncEngine whether its configured remote item exists and stores "1" or "0" in the
     * target variable. A failed check reports the engine's error and leaves the target untouched.
     */
    void checkPathExists(ScriptCommand item)
    {
        CMyToken vars=new CMyToken(getItemName(item),tokenSeparator);
        String sName, fileExists, sUser;
        int logError;
        SyncEngine engine;
        sName=CUtil.extractBetween("SYN(", vars.GetNextToken(), ")");

        fileExists=vars.GetNextToken();
        logError=CUtil.StringToInt(evaluateSimple(vars.GetNextToken(),getItemVars(item)));

        sUser=CUtil.extractBetween("PRJ(",vars.GetNextToken(), ")");

        if(!sUser.equals(""))
        {
            if(sUser.equals(CDadosCarregados.serverPort))
            {
                sUser="";
            }
            else
                sUser += ".";
        }
        else
        {
            sUser=getItemPrefix(item);
        }

        engine=new SyncEngine(form,handler);
        engine.syncNumber=sName;
        engine.cancelled=(logError==1);
        BooleanFlag bResult = new BooleanFlag(false);
        if(!engine.checkExists(bResult, sUser))
        {
            CDadosCarregados.setResult(getItemErrorState(item), engine.errorCode, engine.errorMessage,
                "1.1097" +";" + engine.errorLocation, item.errorContext);
            return;
        }
        form.SetTarget(fileExists,(bResult.enabled?"1":"0"),true,false,getItemVars(item));
        CDadosCarregados.clearResult(getItemErrorState(item));
    }



}
