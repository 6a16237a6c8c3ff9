package com.milerel.kclientlibv40;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.concurrent.locks.ReentrantLock;

public class ServerConnection 
{
	ReentrantLock ioLock = new ReentrantLock();
	OutputStream outputStream;
    InputStream inputStream;
	
	String errorMessage = "";
	
	boolean connected = false;

	String lastResult;
	int currentRow;
	int rowCount;
	boolean endOfData;
	String[] resultRows;
	
	volatile boolean keepAliveRunning = false;
	
	volatile boolean stopFlag = true;
	
    int bufferSize = 10000;
    byte[] buffer = new byte[bufferSize];
	byte[] headerBuf = new byte[2];
	byte[] answerBuf = new byte[2];
	byte[] idBuf = new byte[13];
	byte[] responseHeader= new byte[10];
	
	int savedTimeout;
	String sessionKey;
	String sessionId;
	String sessionSecret;
	boolean compressed;
	
	String answerCode;
	int receiveLength;
	
	String clientVersion;
	String productCode;
	int licenseCode;
	String password;
	
	char padChar;
	char fillChar;
	
	String fontName;
	int fontSize;
	int copies;
	int fontStyle;
	String deviceName;
	String hostAddress;
	String deviceArgs;
	
	int retries;
	int sleepFactor;
	
	CDadosCarregados.DatabaseType connectionType;
	String databaseName;
	String dbServer;
	String dbUser;
	String dbPasswordText;
	int dbPort;
	String dbInstance;
	int dbFlags;
	String dbExtra;
	boolean useIntegratedAuth;
	boolean useEncryption;
	
    boolean checkInjection = false;
	int mode = 0;
	int port;
	int timeoutSeconds;
	
	Socket socket = null;
	BluetoothSocket bluetoothSocket = null;
	
	public static String defaultText = "";
	
	@Override
	protected void finalize() throws Throwable 
	{
		try 
		{
			if (keepAliveRunning) 
				stopKeepAlive();
		} 
		finally 
		{
			super.finalize();
		}
	}

	// Six random digits (zeros turned into nines) followed by the key characters multiplied by them
	String buildKey(String extra)
	{
		String result = "";
		String date;
		String time;
		
		date = "";
		time = "";
		
		CUtil.setCurrentDateAndTime(new StringHolder(date),new StringHolder(time));
		
		date = CUtil.rightSubstring(CUtil.intToString(CUtil.randomLongInRange(0,1000)),1);
		date = date + CUtil.rightSubstring(CUtil.intToString(CUtil.randomLongInRange(0,1000)),1);
		date = date + CUtil.rightSubstring(CUtil.intToString(CUtil.randomLongInRange(0,1000)),1);
		date = date + CUtil.rightSubstring(CUtil.intToString(CUtil.randomLongInRange(0,1000)),1);
		date = date + CUtil.rightSubstring(CUtil.intToString(CUtil.randomLongInRange(0,1000)),1);
		date = date + CUtil.rightSubstring(CUtil.intToString(CUtil.randomLongInRange(0,1000)),1);

	    date = date.replace('0','9');
	    
	    for (int i = 0; i < extra.length(); i++) 
	        result += CUtil.intToString(date.charAt(i % 6) * extra.charAt(i));
	    
	    return (date + result);
	}

	
    int openSession(
    		StringHolder errorMsg)
	{
		if (isOpen())
		{
			closeJob();
		}
		
		return openDatabaseSession(
				mode,
				port,
				hostAddress,
				deviceName,
				timeoutSeconds,
				retries,
				sleepFactor,
				sessionKey,
				compressed,
				copies,
				fontName,
				fontSize,
				fontStyle,
				deviceArgs,
				productCode,
				licenseCode,
				password,
				clientVersion,
				connectionType,
				databaseName,
				dbServer,
				dbUser,
				dbPasswordText,
				dbPort,
				dbInstance,
				dbFlags,
				dbExtra,
				useIntegratedAuth,
				useEncryption,
				errorMsg);
	}
	
   int openDatabaseSession(
           int mode,
		   int port,
		   String hostAddress,
		   String deviceName,
		   int timeoutSeconds,
		   int retries,
		   int sleepFactor,
		   String sessionKey,
		   boolean compressed,
		   int copies,
		   String fontName,
		   int fontSize,
		   int fontStyle,
		   String deviceArgs,
		   String productCode,
		   int licenseCode,
		   String password,
		   String clientVersion,
		   CDadosCarregados.DatabaseType connectionType,
		   String databaseName,
		   String serverName,
		   String dbUser,
		   String dbPassword,
		   int oleDbPort,
		   String oleDbInstance,
		   int options,
		   String dbExtra,
		   boolean integratedSecurity,
		   boolean encryptLink,
           StringHolder errorMsg)
	{
		int result;
		
		lastResult = "";
		errorMessage = "";

		
		this.mode = mode;
		this.port = port;
		this.hostAddress = hostAddress;
		this.deviceName = deviceName;
		this.timeoutSeconds = timeoutSeconds;
		this.retries = retries;
		this.sleepFactor = sleepFactor;
		this.sessionKey = sessionKey;
		this.compressed = compressed;
		this.productCode = productCode;
		this.licenseCode = licenseCode;
		this.password = password;
		this.clientVersion = clientVersion;
		
		this.savedTimeout = this.timeoutSeconds;
		
		this.copies = copies;
		this.fontName = fontName;
		this.fontSize = fontSize;
		this.fontStyle = fontStyle;
		this.deviceArgs = deviceArgs;
		
		this.connectionType = connectionType;
		this.databaseName = databaseName;
		this.dbServer = serverName;
		this.dbUser = dbUser;
		this.dbPasswordText = dbPassword;
		this.dbPort = oleDbPort;
		this.dbInstance = oleDbInstance;
		this.dbFlags = options;
		this.dbExtra = dbExtra;
		this.useIntegratedAuth = integratedSecurity;
		this.useEncryption = encryptLink;
		
		fillChar = '0';
		padChar = '0';

		switch (this.mode)
		{
		case 3:
			
			result = connectWithRetry(retries,false);
			break;

		case 4:
		
			result = connectWithRetry(retries,true);
			break;
			
		default:
			
			return 1;
		}
		
		if (result != 0)
		{
			errorMsg.value = errorMessage;
			return result;
		}
		
		result = sendOdbcConnection(connectionType,databaseName,serverName,dbUser,dbPassword,oleDbPort,oleDbInstance,options,dbExtra,integratedSecurity,encryptLink);
		if (result != 0)
		{
			resetSession();
			errorMsg.value = errorMessage;
			return result;
		}
		
		connected = true;
		startKeepAlive();
		
		return 0;
	}
	
	int queryServerDateTime(
			int mode,
			int port,
			String hostAddress,
			String deviceName,
			int timeoutSeconds,
			int retries,
			int sleepFactor,
			String sessionKey,
			boolean compressed,
			int copies,
			String fontName,
			int fontSize,
			int fontStyle,
			String deviceArgs,
			int licenseCode,
			String password,
			StringHolder resultText)
	{
		lastResult = "";
		errorMessage = "";
		
		this.mode = mode;
		this.port = port;
		this.hostAddress = hostAddress;
		this.deviceName = deviceName;
		this.timeoutSeconds = timeoutSeconds;
		this.retries = retries;
		this.sleepFactor = sleepFactor;
		this.sessionKey = sessionKey;
		this.compressed = compressed;
		this.productCode = "";
		this.licenseCode = licenseCode;
		this.password = password;
		this.clientVersion = "";
		
		this.compressed = false;
		
		this.savedTimeout = this.timeoutSeconds;
		
		this.copies = copies;
		this.fontName = fontName;
		this.fontSize = fontSize;
		this.fontStyle = fontStyle;
		this.deviceArgs = deviceArgs;
		
		fillChar = '0';
		padChar = '0';
		
		switch (mode)
		{
		case 3:
		    if (!openTransport(false))
			{
		    	return 2;
			}
			break;
			
		case 4:

		    if (!openTransport(true))
			{
		    	return 2;
			}
			break;
			
		default:

			return 1;
		}
		
	    if (!sendCommand("32","DATETIME", 0))
		{
			resetSession();

			return 4;
	    }
	    
	    if (!receivePacket())
	    {
	    	resetSession();

			return 5;
	    }
		
	    if (!answerCode.equals("33"))
	    {
	    	resetSession();
	    	
	    	return 6;
	    }
	    
	    resultText.value = CUtil.decodeUtf8WithBom(buffer,this.receiveLength);
	    
	    resetSession();
	    
	    return 0;
	}
	
	int startApplication(
			int mode,
			int port,
			String hostAddress,
			String deviceName,
			int timeoutSeconds,
			int retries,
			int sleepFactor,
			String sessionKey,
			boolean compressed,
			int copies,
			String fontName,
			int fontSize,
			int fontStyle,
			String deviceArgs,
			int licenseCode,
			String password,
			boolean requestFormsInfo,
			int formsCount,
			String customReference,
			StringHolder formsInfo)
	{
		int result;
		
		int n;
		
		lastResult = "";
		errorMessage = "";
		
		this.mode = mode;
		this.port = port;
		this.hostAddress = hostAddress;
		this.deviceName = deviceName;
		this.timeoutSeconds = timeoutSeconds;
		this.retries = retries;
		this.sleepFactor = sleepFactor;
		this.sessionKey = sessionKey;
		this.compressed = compressed;
		this.productCode = "KC40";
		this.licenseCode = licenseCode;
		this.password = password;
		this.clientVersion = CUtil.buildDeviceId("3.0.0");
		this.clientVersion = ("00000000000000" + this.clientVersion).trim();
		this.clientVersion = CUtil.rightSubstring(this.clientVersion,14);
		
		this.savedTimeout = this.timeoutSeconds;
		
		this.copies = copies;
		this.fontName = fontName;
		this.fontSize = fontSize;
		this.fontStyle = fontStyle;
		this.deviceArgs = deviceArgs;
		
		fillChar = '0';
		padChar = '0';
		
		switch (this.mode)
		{
		case 3:
			
			result = connectWithRetry(retries,false);
			break;

		case 4:
		
			result = connectWithRetry(retries,true);
			break;
			
		default:
			
			return 1;
		}
		
		if (result != 0)
		{
			return result;
		}
		
		n = formsCount;
		
	    if (requestFormsInfo)
	    {
				if (!sendCommand("20","1" + CUtil.padNumber(n, 10) + customReference,1))
				{
					resetSession();
					
					return -1;
				}
	    }
	    else
	    {
	    	if (!sendCommand("20","0" + CUtil.padNumber(n,10) + customReference,1))
	    	{
				resetSession();

				return -1;
	    	}
	    }
	    
	    if (!receivePacket())
	    {
			resetSession();

			return -2;
		}
	    
	    while (answerCode.equals("96"))
	    {
	    	if (!receivePacket())
	    	{
				resetSession();
				
				return -2;
	    	}
	    }

	    if (!answerCode.equals("21"))
	    {
			resetSession();
			
			return -3;
	    }
	    
		String answer = CUtil.decodeUtf8WithBom(buffer,this.receiveLength);

		if (CUtil.leftSubstring(answer,1).equals("0"))
		{
			formsInfo.value = CUtil.substringFrom(answer,1);
			resetSession();

			return -4;
		}
		else
		{
			if (requestFormsInfo)
			{
				formsInfo.value = CUtil.substringFrom(answer,1);
			}
		}

	    sendCommand("90","",1);
	    
	    CUtil.sleepMillis(500);
	    
	    resetSession();
	    
	    return 0;
	}
	
	int sendFieldsCommand(
			int mode,
			int port,
			String hostAddress,
			String deviceName,
			int timeoutSeconds,
			int retries,
			int sleepFactor,
			String sessionKey,
			boolean compressed,
			int copies,
			String fontName,
			int fontSize,
			int fontStyle,
			String deviceArgs,
			int licenseCode,
			String password,
			String fieldsDefinitions,
			String fields,
			String imagesSize,
			String errorMessages,
			StringHolder errorMgs)
	{
		int result;
		
		lastResult = "";
		errorMessage = "";
		
		this.mode = mode;
		this.port = port;
		this.hostAddress = hostAddress;
		this.deviceName = deviceName;
		this.timeoutSeconds = timeoutSeconds;
		this.retries = retries;
		this.sleepFactor = sleepFactor;
		this.sessionKey = sessionKey;
		this.compressed = compressed;
		this.productCode = "KC40";
		this.licenseCode = licenseCode;
		this.password = password;
		this.clientVersion = CUtil.buildDeviceId("3.0.0");
		this.clientVersion = ("00000000000000" + this.clientVersion).trim();
		this.clientVersion = CUtil.rightSubstring(this.clientVersion,14);
		
		this.savedTimeout = this.timeoutSeconds;
		
		this.copies = copies;
		this.fontName = fontName;
		this.fontSize = fontSize;
		this.fontStyle = fontStyle;
		this.deviceArgs = deviceArgs;
		
		fillChar = '0';
		padChar = '0';
		
		switch (this.mode)
		{
		case 3:
			
			result = connectWithRetry(retries,false);
			break;

		case 4:
		
			result = connectWithRetry(retries,true);
			break;
			
		default:
			
			return 1;
		}
		
		if (result != 0)
		{
			return result;
		}
		
		String params = String.valueOf('\b');
		
		if (!sendCommand(
		"28",
		fieldsDefinitions + 
		params + 
		fields + 
		params + 
		imagesSize + 
		params + 
		errorMessages,
		1))
		{
			resetSession();
			
			return -1;
		}
		
	    if (!receivePacket())
	    {
			resetSession();

			return -2;
	    }
	    
	    while (answerCode.equals("96"))
	    {
	    	if (!receivePacket())
	    	{
				resetSession();
				
				return -2;
	    	}
	    }

	    if (!answerCode.equals("29"))
	    {
			resetSession();
			
			return -3;
	    }
	    
		String answer = CUtil.decodeUtf8WithBom(buffer,this.receiveLength);

	    if (!CUtil.fieldAtChar(answer,0,params.charAt(0)).equals("OK"))
	    {
	    	errorMgs.value = CUtil.fieldAtChar(answer,1,params.charAt(0));
	    	resetSession();
	    	
	    	return -4;
	    }
	    
	    errorMgs.value = "";
	    
	    sendCommand("90","",1);
	    
	    CUtil.sleepMillis(500);
	    
	    resetSession();
	    
	    return 0;
	}
	
	int terminateApplication(
			int mode,
			int port,
			String hostAddress,
			String deviceName,
			int timeoutSeconds,
			int retries,
			int sleepFactor,
			String sessionKey,
			boolean compressed,
			int copies,
			String fontName,
			int fontSize,
			int fontStyle,
			String deviceArgs,
			int licenseCode,
			String password,
			String value,
			StringHolder errorMgs)
	{
		int result;
		
		lastResult = "";
		errorMessage = "";
		
		this.mode = mode;
		this.port = port;
		this.hostAddress = hostAddress;
		this.deviceName = deviceName;
		this.timeoutSeconds = timeoutSeconds;
		this.retries = retries;
		this.sleepFactor = sleepFactor;
		this.sessionKey = sessionKey;
		this.compressed = compressed;
		this.productCode = "KC40";
		this.licenseCode = licenseCode;
		this.password = password;
		this.clientVersion = CUtil.buildDeviceId("3.0.0");
		this.clientVersion = ("00000000000000" + this.clientVersion).trim();
		this.clientVersion = CUtil.rightSubstring(this.clientVersion,14);
		
		this.savedTimeout = this.timeoutSeconds;
		
		this.copies = copies;
		this.fontName = fontName;
		this.fontSize = fontSize;
		this.fontStyle = fontStyle;
		this.deviceArgs = deviceArgs;
		
		fillChar = '0';
		padChar = '0';
		
		switch (this.mode)
		{
		case 3:
			
			result = connectWithRetry(retries,false);
			break;

		case 4:
		
			result = connectWithRetry(retries,true);
			break;
			
		default:
			
			return 1;
		}
		
		if (result != 0)
		{
			return result;
		}
		
		if (!sendCommand("24",value,1))
		{
			resetSession();
			
			return -1;
		}
		
	    if (!receivePacket())
	    {
			resetSession();

			return -2;
	    }
	    
	    while (answerCode.equals("96"))
	    {
	    	if (!receivePacket())
	    	{
				resetSession();
				
				return -2;
	    	}
	    }

	    if (!answerCode.equals("25"))
	    {
			resetSession();
			
			return -3;
	    }

	    String answer = CUtil.decodeUtf8WithBom(buffer,this.receiveLength);

	    if (CUtil.leftSubstring(answer,1).equals("0"))
	    {
	    	errorMgs.value = CUtil.substringFrom(answer,1);
	    	resetSession();
	    	
	    	return -4;
	    }
	    
	    errorMgs.value = "";
	    
	    sendCommand("90","",1);
	    
	    CUtil.sleepMillis(500);
	    
	    resetSession();
	    
	    return 0;
	}
	
	int listApplications(
			int mode,
			int port,
			String hostAddress,
			String deviceName,
			int timeoutSeconds,
			int retries,
			int sleepFactor,
			String sessionKey,
			boolean compressed,
			int copies,
			String fontName,
			int fontSize,
			int fontStyle,
			String deviceArgs,
			int licenseCode,
			String password,
			String parameters,
			StringHolder errorMgs)
	{
		int result;
		
		lastResult = "";
		errorMessage = "";
		
		this.mode = mode;
		this.port = port;
		this.hostAddress = hostAddress;
		this.deviceName = deviceName;
		this.timeoutSeconds = timeoutSeconds;
		this.retries = retries;
		this.sleepFactor = sleepFactor;
		this.sessionKey = sessionKey;
		this.compressed = compressed;
		this.productCode = "9263";
		this.licenseCode = licenseCode;
		this.password = password;
		this.clientVersion = CUtil.buildDeviceId("3.0.0");
		this.clientVersion = ("00000000000000" + this.clientVersion).trim();
		this.clientVersion = CUtil.rightSubstring(this.clientVersion,14);
	
		this.savedTimeout = this.timeoutSeconds;
		
		this.copies = copies;
		this.fontName = fontName;
		this.fontSize = fontSize;
		this.fontStyle = fontStyle;
		this.deviceArgs = deviceArgs;
		
		fillChar = '0';
		padChar = '0';
		
		switch (this.mode)
		{
		case 3:
			
			result = connectWithRetry(retries,false);
			break;

		case 4:
		
			result = connectWithRetry(retries,true);
			break;
			
		default:
			
			return 1;
		}
		
		if (result != 0)
		{
			return result;
		}
		
		if (!sendCommand("26",parameters,1))
		{
			resetSession();
			
			return -1;
		}
		
	    if (!receivePacket())
	    {
			resetSession();

			return -2;
	    }
	    
	    while (answerCode.equals("96"))
	    {
	    	if (!receivePacket())
	    	{
				resetSession();
				
				return -2;
	    	}
	    }

	    if (!answerCode.equals("27"))
	    {
			resetSession();
			
			return -3;
	    }

	    String answer = CUtil.decodeUtf8WithBom(buffer,this.receiveLength);

	    if (CUtil.leftSubstring(answer,1).equals("0"))
	    {
	    	errorMgs.value = CUtil.substringFrom(answer,1);
	    	
	    	resetSession();
	    	return -4;
	    }

	    errorMgs.value = CUtil.substringFrom(answer,1);
	    
	    sendCommand("90","",1);
	    
	    CUtil.sleepMillis(500);
	    
	    resetSession();
	    
	    return 0;
	}
	
	boolean connectionReady(
			int mode,
			int port,
			String hostAddress,
			String deviceName,
			int timeoutSeconds,
			int retries,
			int sleepFactor,
			String sessionKey,
			int copies,
			String fontName,
			int fontSize,
			int fontStyle,
			String deviceArgs,
			CDadosCarregados.DatabaseType connectionType,
			String databaseName,
			String serverName,
			String dbUser,
			String dbPassword,
			int oleDbPort,
			String oleDbInstance,
			int options,
			String dbExtra)
	{
		if (this.mode != mode) return false;
		
		if (this.connectionType != connectionType) return false;
		if (!this.dbUser.equals(dbUser)) return false;
		if (!this.dbPasswordText.equals(dbPassword)) return false;
		if (!this.dbServer.equals(serverName)) return false;
		if (connectionType == CDadosCarregados.DatabaseType.OLEDB)
		{
			if (this.dbPort != oleDbPort) return false;
			if (!this.dbInstance.equals(oleDbInstance)) return false;
			if (this.dbFlags != options) return false;
			if (!this.dbExtra.equals(dbExtra)) return false;
		}
		else
		{
			if (!this.databaseName.equals(databaseName)) return false;
		}
		
		if (!this.sessionKey.equals(sessionKey)) return false;
		
		switch (mode)
		{
		case 1:
			
			if (this.port != port) return false;
			if (this.timeoutSeconds != timeoutSeconds) return false;
			if (this.retries != retries) return false;
			if (this.sleepFactor != sleepFactor) return false;
			if (this.copies != copies) return false;
			if (!this.fontName.equals(fontName)) return false;
			if (this.fontSize != fontSize) return false;
			if (this.fontStyle != fontStyle) return false;
			if (!this.deviceArgs.equals(deviceArgs)) return false;
			break;

		case 2:
		
			if (this.port != port) return false;
			if (!this.deviceName.equals(deviceName)) return false;
			if (this.timeoutSeconds != timeoutSeconds) return false;
			if (this.retries != retries) return false;
			if (this.sleepFactor != sleepFactor) return false;
			if (this.copies != copies) return false;
			if (!this.fontName.equals(fontName)) return false;
			if (this.fontSize != fontSize) return false;
			if (this.fontStyle != fontStyle) return false;
			if (!this.deviceArgs.equals(deviceArgs)) return false;
			break;
			
		default:
			
			if (this.port != port) return false;
			if (!this.hostAddress.equals(hostAddress)) return false;
			if (this.timeoutSeconds != timeoutSeconds) return false;
			if (this.retries != retries) return false;
			if (this.sleepFactor != sleepFactor) return false;
			if (!this.deviceArgs.equals(deviceArgs)) return false;
		}
		
		return true;
	}
	
	void ensureBufferSize(int neededSize)
	{
		if (neededSize + 100 > bufferSize)
		{
			bufferSize = neededSize + 100;
		    buffer = new byte[bufferSize];
		}
	}
	
	int openDatabaseConnection(
			int mode,
			int port,
			String hostAddress,
			String deviceName,
			int timeoutSeconds,
			int retries,
			int sleepFactor,
			String sessionKey,
			boolean compressed,
			int copies,
			String fontName,
			int fontSize,
			int fontStyle,
			String deviceArgs,
			String productCode,
			int licenseCode,
			String password,
			String clientVersion,
			StringHolder errorMsg)
	{
		int result;
		
		lastResult = "";
		errorMessage = "";

		this.mode = mode;
		this.port = port;
		this.hostAddress = hostAddress;
		this.deviceName = deviceName;
		this.timeoutSeconds = timeoutSeconds;
		this.retries = retries;
		this.sleepFactor = sleepFactor;
		this.sessionKey = sessionKey;
		this.compressed = compressed;
		this.productCode = productCode;
		this.licenseCode = licenseCode;
		this.password = password;
		this.clientVersion = clientVersion;
		
		this.savedTimeout = this.timeoutSeconds;
		
		this.copies = copies;
		this.fontName = fontName;
		this.fontSize = fontSize;
		this.fontStyle = fontStyle;
		this.deviceArgs = deviceArgs;
		
		fillChar = '0';
		padChar = '0';

		switch (mode)
		{
		case 3:
			
			result = connectWithRetry(retries,false);
			break;

		case 4:
		
			result = connectWithRetry(retries,true);
			break;
			
		default:
			
			return 1;
		}
		
		if (result != 0)
		{
			errorMsg.value = errorMessage;
		}
		
		return result;
	}
	
	// Opens the transport and sends the identification request, retrying with a short pause
	int connectWithRetry(int retries, boolean bluetooth)
	{
		byte[] packet;
		byte[] bytes;
				
	    if (!openTransport(bluetooth))
	    {
	    	if (retries > 0)
	    	{
	            CUtil.sleepMillis(250);
	            return connectWithRetry(retries-1,bluetooth);
	    	}
	    	return 14;
	    }
	
	    String separator = String.valueOf('\b');
	    String cmdData = 
	    		separator +
	    		"2" + 
	    		separator + 
	    		this.productCode + 
	    		separator + 
	    		CUtil.intToString(this.licenseCode) + 
	    		separator + 
	    		this.clientVersion + 
	    		separator + 
	    		this.password + 
	    		separator + 
	    		buildKey(this.sessionKey) + 
	    		separator +
	    		"2" + 
	    		separator + 
	    		CUtil.intToString(this.timeoutSeconds) + 
	    		separator + 
	    		CUtil.intToString(this.retries) + 
	    		separator;
	
		if ( ! this.compressed )
		{
			if (!sendCommand("01",cmdData,0))
			{
				closeConnection();
				if (retries > 0)
				{
		            CUtil.sleepMillis(250);
		            return connectWithRetry(retries-1,bluetooth);
	            }
	            errorMessage = "Unable to send identification!";
	            return 5;
			}
		}
		else
		{
			bytes = CUtil.stringToCharBytes(CUtil.substringFrom(cmdData, 3));
			ByteArrayHolder customKey = new ByteArrayHolder(null);
			IntHolder customSize = new IntHolder(0);
			CUtil.encryptBlock(this.sessionKey,bytes,bytes.length,customKey,customSize,false,true);
			packet = new byte[customSize.value+3];
			packet[0] = 8;
			packet[1] = 51;
			packet[2] = 8;
			System.arraycopy(customKey.bytes, 0, packet, 3, customSize.value);
			this.compressed = false;
			if (!sendPacket("01",packet,packet.length,this.retries))
			{
				closeConnection();
				if (retries > 0)
				{
		            CUtil.sleepMillis(250);
		            return connectWithRetry(retries-1,bluetooth);
	            }
	            errorMessage = "Unable to send identification!";
	            this.compressed = true;
	            return 5;
			}
			this.compressed = true;
		    this.sessionId = this.sessionSecret = this.sessionKey;
		}

	    if (!receivePacket())
	    {
			closeConnection();
			if (retries > 0)
			{
	            CUtil.sleepMillis(250);
	            return connectWithRetry(retries-1,bluetooth);
	        }
	        errorMessage = "Didn't receive answer to identification request!";
	        return 6;
		}

	    if (!answerCode.equals("02"))
	    {
			closeConnection();
			if (retries > 0)
			{
		        CUtil.sleepMillis(250);
		        return connectWithRetry(retries-1,bluetooth);
		    }
		    errorMessage = "Invalid answer received to identification request!";
		    return 7;
	    }

	    String lastResult = CUtil.bytesToCharsPrefix(buffer,this.receiveLength);
	    
	    if (CUtil.leftSubstring(lastResult,2).equals("OK"))
	    {
			if ( this.compressed )
			{
				String serverRandomKey = CUtil.substringFrom(lastResult,2);
			    this.sessionSecret = CUtil.rightSubstring(this.sessionKey,16) + CUtil.rightSubstring(serverRandomKey,16);
			    this.sessionId = CUtil.leftSubstring(this.sessionKey, 16) + CUtil.leftSubstring(serverRandomKey,16);
			}
			return 0;
	    }
	    else
	    {
			closeConnection();
			errorMessage = "Identification process failed!\r\n";
			lastResult = CUtil.leftSubstring(lastResult,5).compareToIgnoreCase("NOTOK") == 0 ? CUtil.substringFrom(lastResult,5) : lastResult;
			errorMessage += lastResult;
			return 8;
	    }
	}

	boolean sendCommand(String command, String data, int charOption)
	{
		boolean result;
		
	    ioLock.lock();
	    
	    byte[] buff;
	    
	    if (charOption == 1) 
			buff = CUtil.toUtf8Bytes(data);
		else
			buff = CUtil.stringToCharBytes(data);
	    
	    if (charOption == 1) 
	    	result = sendPacket(command,buff,buff.length,retries);
	    else
	    	result = sendPacket(command,buff,data.length(),retries);
		
	    ioLock.unlock();
	    
	    if (!result) 
	    	connected = false;

	    return result;
	}

	// Frame: 22, two-char command, length (4 digits, or 5 followed by 9 digits), data, 23
	boolean sendPacket(
			String command,
			byte[] data,
			int len,
			int retries)
	{
		byte[] header;
		
		if (this.compressed && len > 0)
		{
			ByteArrayHolder customKey = new ByteArrayHolder(null);
			IntHolder customSize = new IntHolder(0);
			CUtil.encryptBlock(this.sessionSecret,data,len,customKey,customSize,false,true);
			data = customKey.bytes;
			len = customSize.value;
		}
		
		int esp = 0;
		
		switch (mode)
		{
		case 3:
		case 4:
			break;
			
		default:

			return false;
		}

	    if (len < 10000)
	    {
		    header = new byte[7 + len + 1];
		    header[0] = 22;
		    esp = 1;
		    CUtil.copyStringBytes(command,2,header,esp);
		    esp += 2;
		    CUtil.copyStringBytes(CUtil.padNumber(len,4),4,header,esp);
		    esp += 4;
	    }
	    else
	    {
		    header = new byte[13 + len + 1];
		    header[0] = 22;
		    esp = 1;
		    CUtil.copyStringBytes(command,2,header,esp);
		    esp += 2;
		    header[esp] = 5;
		    esp++;
		    CUtil.copyStringBytes(CUtil.padNumber(len,9),9,header,esp);
		    esp += 9;
	    }
	    
	    if (len > 0)
	    {
	        System.arraycopy(data, 0, header, esp, len);
	    	esp += len;
	    }
	    
	    header[esp] = 23;
	    esp++;

	    return writeBytes(header,esp);
	}

	boolean receivePacket()
	{
		do
		{
		    if (mode != 3 && mode != 4)
		    {
		    	return false;
		    }
		    
		    if (!readUntilByte((byte) 22)) 
		    	return false;
		    
		    if (!readFully(2,answerBuf,0)) 
		    	return false;
		    
		    this.answerCode = CUtil.bytesToCharsPrefix(answerBuf,2);
		    
		    if (answerBuf[0] == 0) 
		    	return false;
		    
		    if (!readFully(1, responseHeader,0)) 
		    	return false;
		    
		    String headerlen;
		    if (responseHeader[0] == 5) 
		    {
		        if (!readFully(9, responseHeader,0)) 
		        	return false;
		        headerlen = CUtil.bytesToCharsPrefix(responseHeader,9);
		    }
		    else
		    {
		        if (!readFully(3,responseHeader,1)) 
		        	return false;
		        headerlen = CUtil.bytesToCharsPrefix(responseHeader, 4);
		    }
		    
		    if (responseHeader[0] == 0) 
		    	return false;
		    
		    this.receiveLength = CUtil.StringToInt(headerlen);
		    
		    if (this.receiveLength > 0)
		    {
				if (!readPayload(this.receiveLength)) 
					return false;
		    }
		    else
		    {
			    this.receiveLength = 0;
			    buffer[0] = 0;
		    }
		    
		    if (!readUntilByte((byte) 23)) 
		    	return false;

		    // "99" asks to wait and "96" is a keep-alive; both are skipped
		    if (this.answerCode.equals("99"))
		    {
		        CUtil.sleepMillis(this.timeoutSeconds * 100);
		        continue;
		    }
		    else
		    {
		        if (this.answerCode.equals("96"))
		        {
		            continue;
		        }
		    }
		    
		    break;
		}
		while (true);

		if (this.compressed)
			decompressReceived();
		
		return true;
	}

	// Grows the buffer only as the announced data actually arrives
	private boolean readPayload(int count)
	{
		int read = 0;
		while (read < count)
		{
			if (read + 100 >= bufferSize)
			{
				bufferSize = Math.min(count + 100, bufferSize * 2);
				buffer = Arrays.copyOf(buffer, bufferSize);
			}
			int chunk = Math.min(count - read, bufferSize - 100 - read);
			if (!readFully(chunk, buffer, read))
				return false;
			read += chunk;
		}
		return true;
	}

	void decompressReceived()
	{
		if (this.receiveLength == 0) 
			return;
		
		ByteArrayHolder customKey = new ByteArrayHolder(null);
		IntHolder customSize = new IntHolder(0);
		
		CUtil.decryptBlock(this.sessionId,buffer,this.receiveLength,customKey,customSize,false,true);
		
		System.arraycopy(customKey.bytes, 0, buffer, 0, customSize.value);
		this.receiveLength = customSize.value;
		buffer[receiveLength] = 0;
	}

	boolean openTransport(boolean bluetooth)
	{
		String macAddress;
		BluetoothAdapter adapter;
		boolean isValidIP;
		InetSocketAddress remoteSocket;
		int p;
		int p2;
		String s;
		
		if (!bluetooth)
		{
		    isValidIP = true;
		    byte[] ip = new byte[4];
		    p = this.hostAddress.indexOf('.');
		    if (p > 0)
		    {
		    	s = CUtil.leftSubstring(this.hostAddress,p);
		    	isValidIP = !s.equals("") && CUtil.isDigitsOnly(s,s.length());
				if (isValidIP)
				{
					isValidIP = CUtil.StringToInt(s) >= 0 && CUtil.StringToInt(s) <= 255;
				}
				
				if (isValidIP)
				{
						ip[0] = (byte)(CUtil.StringToInt(s));
				}
				else
				{
					p = 0;
				}
		    }
			else
			{
				p = 0;
				isValidIP = false;
			}
			
			if (isValidIP)
			{
			    p2 = this.hostAddress.indexOf('.',p + 1); 
			    if (p2 > 0)
			    {
			    	s = CUtil.midSubstring(this.hostAddress,p+1,(p2-p-1));
			    	isValidIP = !s.equals("") && CUtil.isDigitsOnly(s,s.length());
					if (isValidIP)
					{
						isValidIP = CUtil.StringToInt(s) >= 0 && CUtil.StringToInt(s) <= 255;
					}
					
					if (isValidIP)
					{
						ip[1] = (byte)(CUtil.StringToInt(s));
					}
					else
					{
						isValidIP = false;
						p = 0;
					}
			    }
				else
				{
					isValidIP = false;
					p = 0;
				}
				
				if (isValidIP)
				{
					p = p2;
				    p2 = this.hostAddress.indexOf('.',p2+1);
				    if (p2 > 0)
				    {
				    	s = CUtil.midSubstring(this.hostAddress,p+1,(p2-p-1));
				    	isValidIP = !s.equals("") && CUtil.isDigitsOnly(s,s.length());
						if (isValidIP)
						{
							isValidIP = CUtil.StringToInt(s) >= 0 && CUtil.StringToInt(s) <= 255;
						}
						
						if (isValidIP)
						{
								ip[2] = (byte)(CUtil.StringToInt(s));
						}
						else
						{
							isValidIP = false;
							p = 0;
						}
				    }
					else
					{
						isValidIP = false;
						p = 0;
					}
				}

				if (isValidIP)
				{
					p = p2;
			    	s = CUtil.substringFrom(this.hostAddress,p+1);
			    	isValidIP = !s.equals("") && CUtil.isDigitsOnly(s,s.length());
					if (isValidIP)
					{
						isValidIP = CUtil.StringToInt(s) >= 0 && CUtil.StringToInt(s) <= 255;
					}
					
					if (isValidIP)
					{
						ip[3] = (byte)(CUtil.StringToInt(s));
					}
					else
					{
						isValidIP = false;
					}
				}
				
				if (isValidIP)
				{
					try 
					{
						remoteSocket = new InetSocketAddress(InetAddress.getByAddress(ip), this.port);
					} 
					catch (UnknownHostException e) 
					{
						errorMessage = "Unable to connect to host!\r\n" + e.getMessage();
					    return false;
					}
				}
				else
				{
					try 
					{
						remoteSocket = new InetSocketAddress(InetAddress.getByName(this.hostAddress), this.port);
					} 
					catch (UnknownHostException e) 
					{
						errorMessage = "Unable to connect to host!\r\n" + e.getMessage();
					    return false;
					}
				}
			}
			else
			{
				try 
				{
					remoteSocket = new InetSocketAddress(InetAddress.getByName(this.hostAddress), this.port);
				} 
				catch (UnknownHostException e) 
				{
					errorMessage = "Unable to connect to host!\r\n" + e.getMessage();
				    return false;
				}
			}
				
			socket = new Socket();
			
			try 
			{
				socket.connect(remoteSocket,1000*this.timeoutSeconds);
			} 
			catch (IOException e) 
			{
				errorMessage = "Unable to connect to host!\r\n" + e.getMessage();
			    socket = null;
			    return false;
			} 
			
			try
			{
				socket.setSoLinger(true, this.timeoutSeconds);
				socket.setSoTimeout(1000*this.timeoutSeconds); 
			}
			catch (SocketException e)
			{
			    errorMessage = "Unable to set socket timeout!\r\n" + e.getMessage();
				closeConnection();
			    return false;
			}
			
			try 
			{
				outputStream = socket.getOutputStream();
			} 
			catch (IOException e) 
			{
			    errorMessage = "Unable to retrieve socket Output Stream!\r\n" + e.getMessage();
				closeConnection();
			    return false;
			}

			try 
			{
				inputStream = socket.getInputStream();
			} 
			catch (IOException e) 
			{
				try 
				{
					outputStream.close();
				} 
				catch (IOException e1) {}
			    
				errorMessage = "Unable to retrieve socket Input Stream!\r\n" + e.getMessage();
				closeConnection();
			    return false;
			}
		}
		else
		{
			adapter = CDadosCarregados.bluetoothAdapter;
			if (adapter == null)
			{
			    errorMessage = "Error retrieving Bluetooth Adapter instance!";
			    return false;
			}
			
			if (!adapter.isEnabled())
			{
			    errorMessage = "Bluetooth Adapter is disabled!";
			    return false;
			}
		
			macAddress = this.hostAddress.toUpperCase().replace('-', ':').toUpperCase().trim();
			
			if (!BluetoothAdapter.checkBluetoothAddress(macAddress))
			{
			    errorMessage = "Invalid Bluetooth MAC address!";
			    return false;
			}

			BluetoothDevice remoteDevice = adapter.getRemoteDevice(macAddress);
			
			if (remoteDevice == null)
			{
			    errorMessage = "Error connecting to Bluetooth device!";
			    return false;
			}
		
			StringHolder errorMsg = new StringHolder("");
			BluetoothSocket result = CUtil.connectBluetoothSocket(adapter,remoteDevice,CDadosCarregados.sppUuid,errorMsg);
			
			if (result == null)
			{
			    errorMessage = "Error connecting to Bluetooth device!\r\n" + errorMsg.value;
			    return false;
			}
		    
			this.bluetoothSocket = result;
			
			try 
			{
				this.outputStream = this.bluetoothSocket.getOutputStream();
			} 
			catch (IOException e) 
			{
			    errorMessage = "Unable to retrieve socket Output Stream!\r\n" + e.getMessage();
				closeConnection();
			    return false;
			}
			
			try 
			{
				this.inputStream = this.bluetoothSocket.getInputStream();
			} 
			catch (IOException e) 
			{
				try 
				{
					this.outputStream.close();
				} 
				catch (IOException e1) {}
			    
				errorMessage = "Unable to retrieve socket Input Stream!\r\n" + e.getMessage();
				closeConnection();
			    return false;
			}
		}
		
		return true;
	}

	boolean writeBytes(byte[] bytes, int count)
	{
		try 
		{
			outputStream.write(bytes,0,count);
		} 
		catch (Exception e) 
		{
			errorMessage = "Error writing to socket!\r\n" + e.getMessage();			
			return false;
		}
		
		return true;
	}

	boolean readUntilByte(byte requested)
	{
		byte[] c = new byte[1];
		
		do
		{
			if (readOne(c)) 
			{
				if (c[0] == requested)
				{
					return true;
				} 
			}
			else
			{
				return false;
			}
		} while (true);
	}

	boolean readFully(int count, byte[] dest, int destPos)
	{
		int read = 0;

		try
		{
			read = inputStream.read(dest,destPos + 0,count);
		}
		catch (Exception e)
		{

		}
		
		if (read < 0)
		{
			read = 0;
		}
		
		while (read < count)
		{
			int tempRead = 0;

			try
			{
				tempRead = inputStream.read(dest,read + destPos,count - read);
			}
			catch (Exception e)
			{

			}
			
			if (tempRead < 0)
			{
				tempRead = 0;
			}
			
			// stop as soon as a read brings no new bytes
			if (read != read + tempRead)
			{
				read += tempRead;
			}
			else
			{
				break;
			}
		}
		
		return (read == count);
	}

	boolean readOne(byte[] dest)
	{
		int tempRead;
		try 
		{
			tempRead = inputStream.read(dest,0,1);
			if (tempRead == 1) 
			{
				return true;
			}
		} 
		catch (IOException e) 
		{
			
		}

		return false;
	}

	int sendOdbcConnection(
			CDadosCarregados.DatabaseType connectionType,
			String databaseName,
			String dbServer,
			String dbUser,
			String dbPasswordText,
			int dbPort,
			String dbInstance,
			int dbFlags,
			String dbExtra,
			boolean useIntegratedAuth,
			boolean useEncryption)
	{
	    String integrated = useIntegratedAuth ? "1" : "0";
	    String encrypted = useEncryption ? "1" : "0";
	    String separator = String.valueOf('\b');
	    String cmdData;
	    
	    if (connectionType == CDadosCarregados.DatabaseType.OLEDB)
	    {
	    	cmdData = 
	    			CUtil.intToString(CDadosCarregados.DatabaseType.OLEDB.ordinal()) +
	    			separator + 
	    			CUtil.intToString(dbPort) +
	    			separator + 
	    			dbInstance +
	    			separator + 
	    			CUtil.intToString(dbFlags) +
	    			separator + 
	    			dbServer +
	    			separator + 
	    			dbUser +
	    			separator + 
	    			CUtil.encryptText(dbPasswordText,defaultText,true) +
	    			separator + 
	    			CUtil.encryptText(dbExtra,defaultText,true) +
	    			separator + 
	    			integrated +
	    			separator + 
	    			encrypted;
	    }
	    else
	    {
	    	cmdData = 
	    			CUtil.intToString(CDadosCarregados.DatabaseType.ODBC.ordinal()) +
	    			separator + 
	    			databaseName +
	    			separator + 
	    			dbServer +
	    			separator + 
	    			dbUser +
	    			separator + 
	    			CUtil.encryptText(dbPasswordText,defaultText,true) +
	    			separator + 
	    			integrated +
	    			separator + 
	    			encrypted;
	    }
	
	    if (!sendCommand("19",cmdData,1))
	    {
			resetSession();
			
			errorMessage = "Error sending ODBC connection request!";
			
			return 51;
	    }
	    
	    if (!receivePacket())
	    {
			resetSession();
	    
			errorMessage = "Error receiving ODBC connection request answer or timeout occurred!";
			
			return 52;
	    }
	    
	    if (!answerCode.equals("12"))
	    {
			errorMessage = "Invalid answer received to ODBC connection request!";
			
			return 53;
	    }

	    String result = CUtil.decodeUtf8WithBom(buffer, this.receiveLength);
	    
	    if (result.equals("OK"))
	    {
	    	return 0;
	    }
	
	    if (CUtil.leftSubstring(result,5).equals("NOTOK"))
	    {
			errorMessage = CUtil.substringFrom(result, 5);
			
			return 54;
	    }
	    
		return 55;
	}

	
	void resetSession()
	{
		stopKeepAlive();
		
		if (this.mode == 3 || this.mode == 4)
		{
			closeConnection();
		}
		
		connected = false;
	}
	
	boolean closeConnection()
	{
		if (this.socket == null && this.bluetoothSocket == null) 
			return true;
		
	    try 
	    {
			this.outputStream.close();
		} 
	    catch (Exception e) 
	    {
			
		}
	    
	    try 
	    {
			this.inputStream.close();
		} 
	    catch (Exception e) 
	    {
			
		}
	    
	    try 
	    {
	    	socket.shutdownInput();
		} 
	    catch (Exception e) 
	    {
			
		}
	    
	    try 
	    {
	    	socket.shutdownOutput();
		} 
	    catch (Exception e) 
	    {
			
		}
	    
	    if (socket != null)
	    {
	    	try
	    	{
	    		socket.close();
	    	}
		    catch (Exception e) 
		    {
				
			}
	    
	    	socket = null;
	    }
	    
	    if (bluetoothSocket != null)
	    {
	    	try
	    	{
	    		bluetoothSocket.close();
	    	}
		    catch (Exception e) 
		    {
				
			}
	    
	    	bluetoothSocket = null;
	    }
	    
	    return true;
	}

	int executeQuery(String SQL)
	{
		int i;
		
	    if (!stopKeepAlive())
	    {
			resetSession();

			int result = openSession(new StringHolder(""));
			if (result != 0) 
			{
			    return result;
			}
	    }
	
	    this.lastResult = "";
	    this.errorMessage = "";
	    this.currentRow = -1;
	    this.rowCount = -1;
	    this.endOfData = true;
	    
	    if (checkInjection)
	    {
		    // a ';' preceded by an even number of quotes lies outside a string literal
		    int p = SQL.indexOf(';');
		    String s = SQL;
		    
		    while (p >= 0)
		    {
		        int n = CUtil.countChar(CUtil.leftSubstring(s,p),'\'');
		        if (n % 2 == 0)
		        {
		            errorMessage = "Unauthorized SQL Injection detected!";
		            return 2;
		        }
		        s = CUtil.substringFrom(s,p + 1);
		        p = s.indexOf('\'');
		        if (p >= 0)
		        {
			    	s = CUtil.substringFrom(s,p + 1);
		            p = s.indexOf(';');
		        }
		    }
	    }
	    
	    if (!sendCommand("13",SQL,1))
	    {
			resetSession();
	
			int result = openSession(new StringHolder(""));
			if (result != 0)
			{
			    return result;
			}
			
			if (!sendCommand("13",SQL,1))
			{
				resetSession();
		    
				return -1;
			}
	    }

	    if (!receivePacket())
	    {
			resetSession();
	    
			return -2;
	    }
	
	    if (!answerCode.equals("15"))
	    {
	    	reconnect();
	    	
	        return -3;
	    }
	
	    this.lastResult = CUtil.decodeUtf8WithBom(buffer, this.receiveLength);
	
	    if (CUtil.leftSubstring(this.lastResult,5).equals("NOTOK"))
	    {
			this.errorMessage = CUtil.substringFrom(this.lastResult, 5);
			
			reconnect();
			
			return 1;
	    }
	
	    if (!CUtil.leftSubstring(this.lastResult, 2).equals("OK"))
	    {
	    	reconnect();
	    	
	    	return -4;
	    }
	    
	    this.rowCount = CUtil.StringToInt(CUtil.substringFrom(this.lastResult,2));
	    this.endOfData = this.rowCount <= 0;
	    this.resultRows = new String[this.rowCount];

	    i = 0;
	
	    if (!receivePacket())
	    {
			resetSession();
	    
			return -5;
	    }
	
	    int c = 0;
	    
	    do
	    {
			if (!this.answerCode.equals("14") && !this.answerCode.equals("17"))
			{
				reconnect();
	    
				return -6;
			}
			else
			{
	       	    if (this.answerCode.equals("17"))
	    	    {
	       	    	moveToFirstRow(); 
	       	    	
	        	    reconnect();
	    
	    	        return 0;
	    	    }			
	    	}
		    if (i < this.rowCount + 1)
		    {
		        if (i == 0)
		    	    this.lastResult = CUtil.decodeUtf8WithBom(buffer, this.receiveLength);
		        else
		    	    this.resultRows[i-1] = CUtil.decodeUtf8WithBom(buffer, this.receiveLength);
		    }
	
		    c++;
		    if (c > 500)
		    {
		    	c = 0;
		    }
		    
		    i++;
	    }
	    while (  receivePacket() );
	    
	    resetSession();
	    return -5;
	}
	
	boolean moveToFirstRow()
	{
	    if (rowCount <= 0) 
	    {
	    	currentRow = -1;
	    	endOfData = true;
	    	return false;
	    }
	    
	    endOfData = false;
	    currentRow = 0;
	    return true;
	}

	boolean moveToNextRow()
	{
	    if (rowCount <= 0) 
	    {
	    	currentRow = -1;
	    	endOfData = true;
	    	return false;

	    }
	    
	    if (currentRow < rowCount - 1)
	    {
	    	currentRow++;
	    	endOfData = false;
	    	return true;
	    }

	    endOfData = true;
	    return false;
	}

	boolean isRowValid()
	{
		return currentRow >= 0;
	}

	boolean isEndOfData()
	{
		return endOfData;
	}

	int getRowCount()
	{
		return rowCount;
	}

	String getColumn(int columnIndex)
	{
	    if (!isRowValid())
	    {
	    	return "";
	    }

	    return CUtil.fieldAtChar(resultRows[currentRow], columnIndex, '\u0005');
	}
	
	int closeJob()
	{
		if (!connected)
		{
			return 0;
		}

		stopKeepAlive();

		if (!sendCommand("16","",1))
	    {
			resetSession();
	    
			return -1;
	    }
	
		if (!sendCommand("90","",1))
		{
			resetSession();
		    
			return -2;
		}
	    
	    CUtil.sleepMillis(500);
	    
		resetSession();
		
		return 0;
	}
	
	boolean startKeepAlive()
	{
		stopFlag = false;
		
		keepAliveRunning = true;
		
		ServerConnection owner;
		
		owner = this;
		
	    Thread t = new Thread(new Runnable()
	    {
	    	@Override
	    	public void run()
	    	{
	    		keepAliveLoop(owner);
	    	}
	    });
	    
	    t.start();
		
	    try 
	    { 
	    	t.setPriority(t.getPriority() + 1); 
		} 
	    catch (IllegalArgumentException e) 
	    {
				
	    }
	    
	    return true;
	}
	
	void keepAliveLoop(ServerConnection owner)
	{
		boolean retorno = false;

	    for (int i = 0; i < 1000; i++)
	    {
	    	if (owner.stopFlag)
	    	{
	    		owner.keepAliveRunning = false;
	    		return;
	    	}

	    	CUtil.sleepMillis(owner.timeoutSeconds * 1000 / 4000);
	    }

	    do
	    {
	    	if (!owner.pingServer())
		    {
	    		owner.resetSession();
	    		break;
		    }

		    for (int i = 0; i < 10; i++)
		    {
		    	if (owner.stopFlag)
		    	{
		    		retorno = true;
		    		break;
		    	}

		    	CUtil.sleepMillis(owner.timeoutSeconds * 1000 / 40);
		    }
	    }
	    while (!retorno);
	    
	    owner.keepAliveRunning = false;
	}
	
	String getErrorMessage()
	{
		return errorMessage;
	}

	int getResultCount()
	{
	    int n = CUtil.countChar(lastResult,'\u0005');
	    
	    if (n == 0) 
	    {
	        if (lastResult.equals(""))
	        	return 0;
	        else
	        	return 1;
	    }
	    else
	    {
	        return n + 1;
	    }
	}

	boolean pingServer()
	{
		return sendCommand("96","",1);
	}
	
	boolean isOpen()
	{
		return connected;
	}

	boolean reconnect()
	{
		return startKeepAlive();
	}

	boolean stopKeepAlive()
	{
		stopFlag = true;

		for (int i = 0; i < 4000; i++)
		{
			CUtil.sleepMillis((timeoutSeconds * 1000) / 3000);
		    
		    if (!keepAliveRunning)
		    {
		    	return true;
		    }
		}
		
		return false;
	}

	
	String[] getRows()
	{
		return resultRows;
	}
	
	int sendReset()
	{
	    if (!sendCommand("62","0",1))
		{
			resetSession();
	    
			return -1;
	    }
	
		if (!sendCommand("90","",1))
		{
			resetSession();
		    
			return -2;
		}
	    
	    CUtil.sleepMillis(500);
	    
		resetSession();
		
		return 0;
	}
	
	int startJob(String propName, StringHolder errorMsg)
	{
	    String params = String.valueOf('\b');
	    if (!sendCommand("62","1" + params + propName,1))
	    {
			resetSession();
	
			errorMsg.value = "Error sending HDC connection request!";
			
			return 51;
	    }
	
	    if (!receivePacket())
	    {
			resetSession();
	
			errorMsg.value = "Error receiving HDC connection request answer or timeout occurred!";
			
			return 52;
	    }
	
	    if (!answerCode.equals("63"))
	    {
			errorMsg.value = "Invalid answer received to HDC connection request!";
			
			return 53;
	    }
	
	    errorMessage = CUtil.decodeUtf8WithBom(buffer, this.receiveLength);
	    
	    if (errorMessage.equals("OK"))
	    {
	    	return 0;
	    }
	    
		errorMsg.value = CUtil.fieldAtChar(errorMessage,1,params.charAt(0));
	
	    return 54;
	}

	int endJob(StringHolder errorMsg)
	{
	    String params = String.valueOf('\b');
	    if (!sendCommand("62","2",1))
	    {
			resetSession();
	
			errorMsg.value = "Error sending HDC FinishDocument request!";
			
			return 61;
	    }
	
	    if (!receivePacket())
	    {
			resetSession();
	
			errorMsg.value = "Error receiving HDC FinishDocument request answer or timeout occurred!";
			
			return 62;
	    }
	
	    if (!answerCode.equals("63"))
	    {
			errorMsg.value = "Invalid answer received to HDC FinishDocument request!";
			
			return 63;
	    }
	
	    errorMessage = CUtil.decodeUtf8WithBom(buffer, this.receiveLength);

	    if (CUtil.fieldAtChar(errorMessage,0,params.charAt(0)).equals("OK"))
	    {
	    	return 0;
	    }

	    errorMsg.value = CUtil.fieldAtChar(errorMessage,1,params.charAt(0));

	    return 64;
	}

	
	int getPageArea(
			IntHolder fontWidth,
			IntHolder fontHeight,
			IntHolder paperWidth,
			IntHolder paperHeight,
			StringHolder errorMsg)
	{
	    String params = String.valueOf('\b');
	    if (!sendCommand("62","3",1))
	    {
			resetSession();
	
			errorMsg.value = "Error sending HDC GetDeviceCaps request!";
			
			return 71;
	    }
	
	    if (!receivePacket())
	    {
			resetSession();
	
			errorMsg.value = "Error receiving HDC GetDeviceCaps request answer or timeout occurred!";
			
			return 72;
	    }
	
	    if (!answerCode.equals("63"))
	    {
			errorMsg.value = "Invalid answer received to HDC GetDeviceCaps request!";
			
			return 73;
	    }
	
	    errorMessage = CUtil.decodeUtf8WithBom(buffer, this.receiveLength);

	    if (CUtil.fieldAtChar(errorMessage,0,params.charAt(0)).equals("OK"))
	    {
	    	fontWidth.value = CUtil.StringToInt(CUtil.fieldAtChar(errorMessage,1,params.charAt(0)));
	    	fontHeight.value = CUtil.StringToInt(CUtil.fieldAtChar(errorMessage,2,params.charAt(0)));
	    	paperWidth.value = CUtil.StringToInt(CUtil.fieldAtChar(errorMessage,3,params.charAt(0)));
	    	paperHeight.value = CUtil.StringToInt(CUtil.fieldAtChar(errorMessage,4,params.charAt(0)));
	    
	    	return 0;
	    }

		errorMsg.value = CUtil.fieldAtChar(errorMessage,1,params.charAt(0));

	    return 74;
	}
	
	int endPage(StringHolder errorMsg)
	{
	    String params = String.valueOf('\b');
	    if (!sendCommand("62","4",1))
	    {
			resetSession();
	
			errorMsg.value = "Error sending HDC NewPage request!";
			
			return 81;
	    }
	
	    if (!receivePacket())
	    {
			resetSession();
	
			errorMsg.value = "Error receiving HDC NewPage request answer or timeout occurred!";
			
			return 82;
	    }
	
	    if (!answerCode.equals("63"))
	    {
			errorMsg.value = "Invalid answer received to HDC NewPage request!";
			
			return 83;
	    }
	
	    errorMessage = CUtil.decodeUtf8WithBom(buffer, this.receiveLength);

	    if (CUtil.fieldAtChar(errorMessage,0,params.charAt(0)).equals("OK"))
	    {
	    	return 0;
	    }

	    errorMsg.value = CUtil.fieldAtChar(errorMessage,1,params.charAt(0));

	    return 84;
	}
	
	int setFont(
			double fontSize, 
			boolean bold,
			boolean italic,
			boolean underline,
			String fontName,
			StringHolder errorMsg)
	{
	    String params = String.valueOf('\b');
	    if (!sendCommand("62",
	    		"5" + 
	    		params + 
	    		CUtil.DoubleToString(fontSize,12,3) + 
	    		params + 
	    		CUtil.booleanToFlag(bold) + 
	    		params + 
	    		CUtil.booleanToFlag(italic) + 
	    		params + 
	    		CUtil.booleanToFlag(underline) + 
	    		params + 
	    		fontName,
	    		1))
	    {
			resetSession();
	
			errorMsg.value = "Error sending HDC SetFont request!";
			
			return 91;
	    }
	
	    if (!receivePacket())
	    {
			resetSession();
	
			errorMsg.value = "Error receiving HDC SetFont request answer or timeout occurred!";
			
			return 92;
	    }
	
	    if (!answerCode.equals("63"))
	    {
			errorMsg.value = "Invalid answer received to HDC SetFont request!";
			
			return 93;
	    }

	    errorMessage = CUtil.decodeUtf8WithBom(buffer, this.receiveLength);
	    
	    if (CUtil.fieldAtChar(errorMessage,0,params.charAt(0)).equals("OK"))
	    {
	    	return 0;
	    }

	    errorMsg.value = CUtil.fieldAtChar(errorMessage,1,params.charAt(0));

	    return 94;
	}
	
	int setTextColor(
			String fontName,
			StringHolder errorMsg)
	{
	    String params = String.valueOf('\b');
	    if (!sendCommand("62","6" + params + fontName,1))
	    {
			resetSession();
	
			errorMsg.value = "Error sending HDC SetFont request!";
			
			return 101;
	    }
	
	    if (!receivePacket())
	    {
			resetSession();
	
			errorMsg.value = "Error receiving HDC SetFont request answer or timeout occurred!";
			
			return 102;
	    }
	
	    if (!answerCode.equals("63"))
	    {
			errorMsg.value = "Invalid answer received to HDC SetFont request!";
			
			return 103;
	    }

	    errorMessage = CUtil.decodeUtf8WithBom(buffer, this.receiveLength);
	    
	    if (CUtil.fieldAtChar(errorMessage,0,params.charAt(0)).equals("OK"))
	    {
	    	return 0;
	    }

	    errorMsg.value = CUtil.fieldAtChar(errorMessage,1,params.charAt(0));

	    return 104;
	}
	
	int drawRectangle(
			Bounds rect,			
			StringHolder errorMsg)
	{
	    String params = String.valueOf('\b');
	    if (!sendCommand("62",
	    		"7" + 
	    		params + 
	    		CUtil.intToString(rect.getLeft()) + 
	    		params + 
	    		CUtil.intToString(rect.getTop()) + 
	    		params + 
	    		CUtil.intToString(rect.getRight()) + 
	    		params + 
	    		CUtil.intToString(rect.getBottom()),
	    		1))
	    {
			resetSession();
	
			errorMsg.value = "Error sending HDC FramRect request!";
			
			return 101;
	    }
	
	    if (!receivePacket())
	    {
			resetSession();
	
			errorMsg.value = "Error receiving HDC FramRect request answer or timeout occurred!";
			
			return 102;
	    }
	
	    if (!answerCode.equals("63"))
	    {
			errorMsg.value = "Invalid answer received to HDC FramRect request!";
			
			return 103;
	    }

	    errorMessage = CUtil.decodeUtf8WithBom(buffer, this.receiveLength);
	    
	    if (CUtil.fieldAtChar(errorMessage,0,params.charAt(0)).equals("OK"))
	    {
	    	return 0;
	    }

	    errorMsg.value = CUtil.fieldAtChar(errorMessage,1,params.charAt(0));

	    return 104;
	}

	int drawEllipse(
			Bounds rect,			
			StringHolder errorMsg)
	{
	    String params = String.valueOf('\b');
	    if (!sendCommand("62",
	    		"8" + 
	    		params + 
	    		CUtil.intToString(rect.getLeft()) + 
	    		params + 
	    		CUtil.intToString(rect.getTop()) + 
	    		params + 
	    		CUtil.intToString(rect.getRight()) + 
	    		params + 
	    		CUtil.intToString(rect.getBottom()),
	    		1))
	    {
			resetSession();
	
			errorMsg.value = "Error sending HDC Ellipse request!";
			
			return 101;
	    }
	
	    if (!receivePacket())
	    {
			resetSession();
	
			errorMsg.value = "Error receiving HDC Ellipse request answer or timeout occurred!";
			
			return 102;
	    }
	
	    if (!answerCode.equals("63"))
	    {
			errorMsg.value = "Invalid answer received to HDC Ellipse request!";
			
			return 103;
	    }

	    errorMessage = CUtil.decodeUtf8WithBom(buffer, this.receiveLength);
	    
	    if (CUtil.fieldAtChar(errorMessage,0,params.charAt(0)).equals("OK"))
	    {
	    	return 0;
	    }

	    errorMsg.value = CUtil.fieldAtChar(errorMessage,1,params.charAt(0));

	    return 104;
	}
	
	int drawLine(
			int x1,
			int y1,
			int x2,
			int y2,			
			int draw,
			StringHolder errorMsg)
	{
	    String params = String.valueOf('\b');
	    if (!sendCommand("62",
	    		"9" + 
	    		params + 
	    		CUtil.intToString(x1) + 
	    		params + 
	    		CUtil.intToString(y1) + 
	    		params + 
	    		CUtil.intToString(x2) + 
	    		params + 
	    		CUtil.intToString(y2) + 
	    		params +
	    		CUtil.intToString(draw),
	    		1))
	    {
			resetSession();
	
			errorMsg.value = "Error sending HDC DrawLine request!";
			
			return 101;
	    }
	
	    if (!receivePacket())
	    {
			resetSession();
	
			errorMsg.value = "Error receiving HDC DrawLine request answer or timeout occurred!";
			
			return 102;
	    }
	
	    if (!answerCode.equals("63"))
	    {
			errorMsg.value = "Invalid answer received to HDC DrawLine request!";
			
			return 103;
	    }

	    errorMessage = CUtil.decodeUtf8WithBom(buffer, this.receiveLength);
	    
	    if (CUtil.fieldAtChar(errorMessage,0,params.charAt(0)).equals("OK"))
	    {
	    	return 0;
	    }

	    errorMsg.value = CUtil.fieldAtChar(errorMessage,1,params.charAt(0));

	    return 104;
	}

	int measureText(
			String text,
			int rect,
			IntHolder h,
			StringHolder errorMsg)
	{
	    String params = String.valueOf('\b');
	    if (!sendCommand("62",
	    		"10" + 
	    		params + 
	    		text + 
	    		params + 
	    		CUtil.intToString(rect),
	    		1))
	    {
			resetSession();
	
			errorMsg.value = "Error sending HDC GetTextHeight request!";
			
			return 101;
	    }
	
	    if (!receivePacket())
	    {
			resetSession();
	
			errorMsg.value = "Error receiving HDC GetTextHeight request answer or timeout occurred!";
			
			return 102;
	    }
	
	    if (!answerCode.equals("63"))
	    {
			errorMsg.value = "Invalid answer received to HDC GetTextHeight request!";
			
			return 103;
	    }

	    errorMessage = CUtil.decodeUtf8WithBom(buffer, this.receiveLength);
	    
	    if (CUtil.fieldAtChar(errorMessage,0,params.charAt(0)).equals("OK"))
	    {
	    	h.value = CUtil.StringToInt(CUtil.fieldAtChar(errorMessage,1,params.charAt(0)));
	    	
	    	return 0;
	    }

	    errorMsg.value = CUtil.fieldAtChar(errorMessage,1,params.charAt(0));

	    return 104;
	}

	int measureRemote(
			String text,
			int rect,
			IntHolder h,
			StringHolder errorMsg)
	{
	    String params = String.valueOf('\b');
	    if (!sendCommand("62",
	    		"13" + 
	    		params + 
	    		text + 
	    		params + 
	    		CUtil.intToString(rect),
	    		1))
	    {
			resetSession();
	
			errorMsg.value = "Error sending HDC GetTextWidth request!";
			
			return 101;
	    }
	
	    if (!receivePacket())
	    {
			resetSession();
	
			errorMsg.value = "Error receiving HDC GetTextWidth request answer or timeout occurred!";
			
			return 102;
	    }
	
	    if (!answerCode.equals("63"))
	    {
			errorMsg.value = "Invalid answer received to HDC GetTextWidth request!";
			
			return 103;
	    }

	    errorMessage = CUtil.decodeUtf8WithBom(buffer, this.receiveLength);
	    
	    if (CUtil.fieldAtChar(errorMessage,0,params.charAt(0)).equals("OK"))
	    {
	    	h.value = CUtil.StringToInt(CUtil.fieldAtChar(errorMessage,1,params.charAt(0)));
	    	
	    	return 0;
	    }

	    errorMsg.value = CUtil.fieldAtChar(errorMessage,1,params.charAt(0));

	    return 104;
	}
	int drawText(
			String text,
			Bounds rect,
			long format,
			StringHolder errorMsg)
	{
	    String params = String.valueOf('\b');
	    if (!sendCommand("62",
	    		"11" + 
	    		params + 
	    		text + 
	    		params + 
	    		CUtil.intToString(rect.getLeft()) + 
	    		params + 
	    		CUtil.intToString(rect.getTop()) + 
	    		params + 
	    		CUtil.intToString(rect.getRight()) + 
	    		params + 
	    		CUtil.intToString(rect.getBottom()) + 
	    		params + 
	    		CUtil.intToString(format),
	    		1))
	    {
			resetSession();
	
			errorMsg.value = "Error sending HDC DrawText request!";
			
			return 101;
	    }
	
	    if (!receivePacket())
	    {
			resetSession();
	
			errorMsg.value = "Error receiving HDC DrawText request answer or timeout occurred!";
			
			return 102;
	    }
	
	    if (!answerCode.equals("63"))
	    {
			errorMsg.value = "Invalid answer received to HDC DrawText request!";
			
			return 103;
	    }

	    errorMessage = CUtil.decodeUtf8WithBom(buffer, this.receiveLength);
	    
	    if (CUtil.fieldAtChar(errorMessage,0,params.charAt(0)).equals("OK"))
	    {
	    	return 0;
	    }

	    errorMsg.value = CUtil.fieldAtChar(errorMessage,1,params.charAt(0));

	    return 104;
	}
	
	int drawImage(
			String fileName,
			int top,
			int left,
			int width,
			int height,
			StringHolder errorMsg)
	{
	    String params = String.valueOf('\b');
	    int retries = this.retries;
	    
	    int sendResult = -1;
	    
	    errorMsg.value = "";
	    
	    // a negative result from sendImageFile means the upload may be retried
	    while ( retries >= 0 )
	    {
		    if (!sendCommand("62",
		    		"12" + 
		    		params + 
		    		fileName + 
		    		params + 
		    		CUtil.intToString(CUtil.fileLength(fileName)) + 
		    		params + 
		    		CUtil.intToString(top) + 
		    		params + 
		    		CUtil.intToString(left) + 
		    		params + 
		    		CUtil.intToString(width) + 
		    		params + 
		    		CUtil.intToString(height),
		    		1))
		    {
				resetSession();
		
				errorMsg.value = "Error sending HDC DrawImage request!";
				
				return 101;
		    }
	
		    sendResult = sendImageFile(fileName,errorMsg);
		    
		    retries--;
		    
		    if (sendResult < 0)
		    {
		    }
		    else
		    {
			    if (sendResult > 0)
			    {
					resetSession();
			
					errorMsg.value = "Error sending HDC DrawImage request!\r\n" + errorMsg.value;
					
					return 102;
			    }
			    else
			    {
			    	break;
			    }
		    }
	    }
	    
	    if (sendResult != 0)
		{
			resetSession();
	
			errorMsg.value = "Error sending HDC DrawImage request!\r\n" + errorMsg.value;
			
			return 103;
	    }
	    
	    errorMsg.value = "";
	
	    if (!receivePacket())
	    {
			resetSession();
	
			errorMsg.value = "Error receiving HDC DrawImage request answer or timeout occurred!";
			
			return 104;
	    }
	
	    if (!answerCode.equals("63"))
	    {
			errorMsg.value = "Invalid answer received to HDC DrawImage request!";
			
			return 105;
	    }

	    errorMessage = CUtil.decodeUtf8WithBom(buffer, this.receiveLength);
	    
	    if (CUtil.fieldAtChar(errorMessage,0,params.charAt(0)).equals("OK"))
	    {
	    	return 0;
	    }

	    errorMsg.value = CUtil.fieldAtChar(errorMessage,1,params.charAt(0));

	    return 106;
	}
	
	int sendImageFile(
			String fileName,
			StringHolder errorMsg)
	{
	    FileInputStream f;
	    
		startKeepAlive();
		
		errorMsg.value = CUtil.compressFile(2,fileName,fileName + ".LZM");
		if (!errorMsg.value.equals(""))
		{
			stopKeepAlive();
			sendCommand("97","Error compressing file! " + errorMsg.value,1);
			new File(fileName + ".LZM").delete();
			return 211;
		}
	    
		stopKeepAlive();
		
		CUtil.fileLength(fileName + ".LZM");
		
		try 
		{
			f = new FileInputStream(fileName + ".LZM");
		}
		catch (Exception e)
		{
			errorMsg.value = "Error opening image file to send to server!\r\n" + e.toString();
			new File(fileName + ".LZM").delete();
			return 201;
		}
		
	    byte[] data = new byte[1000];
	    int packets = 0;
	    int n;
	    try 
	    {
	    	n = f.read(data,0,data.length);
		    while (n > 0)
		    {
				if (!sendPacket("04",data,n,retries))
				{
					sendCommand("97","Error sending data to server!",1);
					f.close();
					errorMsg.value = "Error sending image file to server!";
					new File(fileName + ".LZM").delete();
					return 204;
				}
		
		        packets++;
		        
			    n = f.read(data,0,data.length);
		        
		        CUtil.sleepMillis(sleepFactor * 10);
		    }
	        
		    f.close();
	    } 
	    catch (Exception e) 
	    {
			errorMsg.value = "Error reading image file to send to server!\r\n" + e.toString();
			try 
			{
				f.close();
			} 
			catch (Exception e1) 
			{
				
			}
			new File(fileName + ".LZM").delete();
			return 211;
		}
	    
	    new File(fileName + ".LZM").delete();

	    if (!sendCommand("05",CUtil.intToString(packets),1))
	    {
			sendCommand("97","Error sending data to server!",1);
			errorMsg.value = "Error sending image file to server!";
			return 205;
	    }
	    
	    if (!receivePacket())
	    {
			sendCommand("97","Error receiving answer from server!",1);
			errorMsg.value = "Error sending image file to server!";
			return 206;
	    }

	    if (answerCode.equals("37"))
	    {
		    errorMsg.value = "Error sending image file to server!\r\n" + 
		    		CUtil.decodeUtf8WithBom(buffer, this.receiveLength);
			sendCommand("97","Server replied with an error!",1);
			return 207;
	    }
	    
	    if (!answerCode.equals("06"))
	    {
			sendCommand("97","Error receiving confirmation from server!",1);
			errorMsg.value = "Error sending image file to server!\r\nDidn't receive confirmation!";
			return 208;
	    }
	    
	    String s = CUtil.decodeUtf8WithBom(buffer, this.receiveLength);
	    s = CUtil.leftSubstring(s,this.receiveLength);
	    if (s.equals("OK"))
	    {
	    	return 0;
	    }
	    
	    sendCommand("97","Server replied with an error!",1);
	    errorMsg.value = "Error sending image file to server!";
	    return -1;
	}
}
