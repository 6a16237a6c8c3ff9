package com.milerel.kclientlibv40;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

import java.io.ByteArrayOutputStream;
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
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.locks.ReentrantLock;

public class SyncConnection
{
	public static String sessionKey = "";

	// Logical connection type codes
	static final int LOGICAL_WIFI = 3;
	static final int LOGICAL_BLUETOOTH = 4;

	private static final int SMALL_BUFFER_THRESHOLD = 10000;
	private static final String TEMP_DIRECTORY = "Temp";
	private static final byte PACKET_HEADER = 0x16;
	private static final byte PACKET_FOOTER = 0x17;
	ProjectTransfer listener;
	int connectionType;
	String address;
	int port;
	String userId;
	int timeoutSeconds;
	int retryCount;
	int packetDelay;
	String remoteDirectory;
	String localDirectory;
	String edition;
	int clientVersion;
	String clientName;
	String clientInfo;
	String companyCode;
	int flags;
	String password;
	boolean compressionEnabled;
	int connectTimeout;
	int options;
	int protocolVersion;
	String userName;
	Socket socket;
	BluetoothSocket bluetoothSocket;
	OutputStream output;
	InputStream input;
	String seedKey;
	String compressionKey;
	String sessionToken;
	char padChar;
	char escapeChar;
	public String lastError = "";
	String replyCode;
	String lastServerError = "";
	int receivedLength;
	int maxBufferSize;
	byte[] receiveBuffer;
	byte[] replyCodeBuffer = new byte[2];
	byte[] headerBuffer = new byte[10];
	boolean demoMode;
	boolean busy;
	ReentrantLock sendLock;
	volatile boolean stopRequested;
	volatile boolean running;
	boolean logEnabled;

	public SyncConnection(ProjectTransfer listener, int connectionType, int port, String address, String userId, int timeoutSeconds, int retryCount, int packetDelay,
		int flags, String password, int options, int protocolVersion, String userName, String remoteDirectory, String localDirectory, String edition,
		int clientVersion, String clientName, String companyCode, int reserved, boolean logEnabled, String seedKey, boolean compressionEnabled, String clientInfo)
	{
		this.listener = listener;
		this.connectionType = connectionType;
		this.port = port;
		this.address = address;
		this.userId = userId;
		this.timeoutSeconds = timeoutSeconds;
		this.retryCount = retryCount;
		this.packetDelay = packetDelay;
		this.remoteDirectory = remoteDirectory;
		this.localDirectory = localDirectory;
		this.edition = edition;
		this.clientVersion = clientVersion;
		this.clientName = clientName;
		this.clientInfo = clientInfo;
		this.companyCode = companyCode;
		this.seedKey = seedKey;
		this.compressionEnabled = compressionEnabled;
		connectTimeout = this.timeoutSeconds;
		this.flags = flags;
		this.password = password;
		this.options = options;
		this.protocolVersion = protocolVersion;
		this.userName = userName;
		this.logEnabled = logEnabled;
		if (this.edition.equals("DEMO"))
			demoMode = true;
		else
			demoMode = false;
		padChar = '0';
		escapeChar = '0';
		maxBufferSize = 10000;
		receiveBuffer = new byte[maxBufferSize];
		busy = false;
		sendLock = new ReentrantLock();
		stopRequested = true;
		running = false;

		// Strip trailing slashes from directories
		if (this.remoteDirectory.endsWith("/"))
			this.remoteDirectory = CUtil.leftSubstring(this.remoteDirectory, this.remoteDirectory.length() - 1);
		if (this.localDirectory.endsWith("/"))
			this.localDirectory = CUtil.leftSubstring(this.localDirectory, this.localDirectory.length() - 1);
	}

	String getMessage(int messageId)
	{
		if (messageId >= 60 || messageId < 0)
			return "";

		return CDadosCarregados.localMessages[messageId];
	}

	void reportStatus(int priority, String text, boolean isError)
	{
		if (listener != null)
			listener.setLocalMessage(priority, text);

		if (isError)
			lastError = text;
	}

	void reportPercent(int percent)
	{
		if (listener != null)
			listener.setProgressValue(percent);
	}

	String scrambleText(String text)
	{
		String masked = "";
		String hash = "";

		String currentDate = new String("");
		String currentTime = new String("");
		CUtil.setCurrentDateAndTime(new StringHolder(currentDate), new StringHolder(currentTime));

		// Seed a 6-digit salt from random numbers
		for (int i = 0; i < 6; i++)
		{
			long rand = CUtil.randomLongInRange(0, 1000);
			String digit = CUtil.intToString(rand);
			digit = CUtil.rightSubstring(digit, 1);
			hash += digit;
		}
		hash = hash.replace('0', '9');

		// Multiply each char by a salt digit to mask text
		for (int i = 0; i < text.length(); i++)
		{
			masked += CUtil.intToString(text.charAt(i)*hash.charAt(i%6));
		}

		// Append scrambled text to prefix
		hash += masked;

		return hash;
	}

	int connectByMode()
	{
		if (connectionType == LOGICAL_WIFI)
			return connect(false);
		else if (connectionType == LOGICAL_BLUETOOTH)
			return connect(true);

		// Unsupported connection type
		return 1;
	}

	int connect(boolean bluetooth)
	{
		boolean opened;

		// Open the socket (TCP or Bluetooth), retrying on failure
		if (bluetooth)
		{
			reportStatus(1, getMessage(47), false);
			reportStatus(2, getMessage(19), false);
		}
		else
		{
			reportStatus(1, getMessage(18), false);
			reportStatus(2, getMessage(19) + CUtil.intToString(port), false);
		}

		// Try to open the stream
		opened = openConnection(bluetooth);

		// If unable to connect, retry until limit reached
		int tries = 0;
		while (tries < retryCount && !opened)
		{
			CUtil.sleepMillis(3000);
			opened = openConnection(bluetooth);
			tries++;
		}

		// Check if connected
		if (opened)
		{
			// Connection established, prepare inital hello
			String seperator = String.valueOf('\b');
			String clData = seperator + "2" + seperator + edition + seperator + CUtil.intToString(clientVersion) + seperator + companyCode + seperator + clientName +
						seperator + scrambleText(seedKey) + seperator + "2" + seperator + CUtil.intToString(timeoutSeconds) + seperator + CUtil.intToString(retryCount) +
						seperator + clientInfo;

			// Send hello
			if (bluetooth)
				reportStatus(2, getMessage(20), false);
			else
				reportStatus(2, getMessage(20) + CUtil.intToString(port), false);

			if (!compressionEnabled)
			{
				// Send client data uncompressed and unencrypted
				if (!sendCommand("01", clData))
				{
					// Close connection
					closeConnection();

					reportStatus(2, getMessage(3), true);
					return 5;
				}
			}
			else
			{
				// Send client with compression
				clData = CUtil.substringFrom(clData, 3);

				byte[] cData = CUtil.stringToCharBytes(clData);

				// Client data to send
				ByteArrayHolder dataHolder = new ByteArrayHolder(null);

				// Length of data to send
				IntHolder lenHolder = new IntHolder(0);

				// Encrypt client data with the seed key
				CUtil.encryptBlock(seedKey, cData, cData.length, dataHolder, lenHolder, false, true);

				// Append message header
				byte[] data = new byte[lenHolder.value+3];
				data[0] = '\b';
				data[1] = '3';
				data[2] = '\b';
				System.arraycopy(dataHolder.bytes, 0, data, 3, lenHolder.value);

				compressionEnabled = false;

				// Send packet
				if (!sendPacket("01", data, lenHolder.value+3, retryCount))
				{

					// Close connection
					closeConnection();

					reportStatus(2, getMessage(3), true);
					compressionEnabled = true;
					return 5;
				}

				compressionEnabled = true;

				// Set compression key
				compressionKey = seedKey;
				sessionToken = seedKey;
			}

			// Get welcome reply from server
			if (!receivePacket())
			{
				// Close connection
				closeConnection();

				reportStatus(2, getMessage(4), true);
				return 6;
			}

			// Check reply code
			if (!replyCode.equals("02"))
			{
				// Invalid reply received
				closeConnection();
				reportStatus(2, getMessage(5), true);
				return 7;
			}

			// Server returned "OK" or "NOTOK"
			String data = CUtil.bytesToCharsPrefix(receiveBuffer, receivedLength);
			String okOrNotOk = CUtil.leftSubstring(data, 2);
			if (okOrNotOk.equals("OK"))
			{
				// All is well, remaining data is key
				if (compressionEnabled)
				{
					// Remove "OK" prefix
					data = CUtil.substringFrom(data, 2);

					// Calculate session keys
					compressionKey = CUtil.rightSubstring(seedKey, 16);
					compressionKey += CUtil.rightSubstring(data, 16);
					sessionToken = CUtil.leftSubstring(seedKey, 16);
					sessionToken += CUtil.leftSubstring(data, 16);
				}

				reportStatus(2, getMessage(6), false);
				return 0;
			}
			else
			{
				// Server did not accept client connection
				closeConnection();
				reportStatus(2, getMessage(7), true);
				return 8;
			}
		}
		else
		{
			reportStatus(1, getMessage(21), false);
			if (bluetooth)
				reportStatus(2, getMessage(22) + address, true);
			else
				reportStatus(2, getMessage(22) + address + ":" + CUtil.intToString(port), true);
			return 14;
		}
	}

	void finishSession()
	{
		if (listener != null)
			CUtil.resetIdleTimer(listener.context);

		if (connectionType == LOGICAL_WIFI || connectionType == LOGICAL_BLUETOOTH)
			closeConnection();
	}

	int endCommunication()
	{
		if (listener != null)
			CUtil.resetIdleTimer(listener.context);

		if (!sendCommand("98", ""))
		{
			reportStatus(2, getMessage(32), true);
			return 19;
		}

		// Wait for header packet
		if (!receivePacket())
		{
			reportStatus(2, getMessage(33), true);
			sendLocked("97", "Error receiving end of communication confirmation from server!", 1);
			return 20;
		}

		// Make sure reply was received
		if (!replyCode.equals("98"))
		{
			reportStatus(2, getMessage(33), true);
			sendLocked("97", "Invalid end of communication confirmation received from server!", 1);
			return 20;
		}
		else
		{
			reportStatus(1, getMessage(34), false);
			reportStatus(2, "", false);

			// Pause to allow server to complete cleanup before client closes connection
			CUtil.sleepMillis(500);

			return 0;
		}
	}

	int sendFiles(int lastSync)
	{
		String currentFile = "";

		// Create local temp directory
		File tempDir = new File(CUtil.toForwardSlashes(localDirectory+"\\"+TEMP_DIRECTORY));
		tempDir.mkdir();

		// Send each pending file
		while (true)
		{
			// Display progress message
			reportStatus(1, getMessage(23), false);

			// Find next file to send
			if (lastSync == -1)
			{
				// No files are sent
				currentFile = "";
			}
			else
			{
				// Find first matching file
				currentFile = findFirstMatch(CUtil.toForwardSlashes(localDirectory), "*.*");
			}

			// If no more files to send, end loop
			if (currentFile.equals(""))
				break;

			// Use insert if KDF or TRF_B_A
			String action;
			String currentFileUpper = currentFile.trim().toUpperCase();
			if (currentFileUpper.equals("TRF_B_A.TXT") || CUtil.rightSubstring(currentFileUpper, 3).equalsIgnoreCase("KDF"))
				action = "A";
			else
				action = "R";

			// Display file name
			reportStatus(2, currentFile, false);

			// Compress file before sending
			if (listener != null)
				CUtil.resetIdleTimer(listener.context);

			startKeepAlive();
			String error = CUtil.compressFile(2, localDirectory+"\\"+currentFile, localDirectory+"\\"+TEMP_DIRECTORY+"\\"+currentFile+".LZM");
			if (!error.equals(""))
			{
				// Send error
				stopKeepAlive();
				sendLocked("97", "Error compressing file! "+error, 1);
				reportStatus(2, getMessage(26)+CUtil.toForwardSlashes(currentFile)+"\r\n"+error, true);
				return 16;
			}
			else
			{
				// Compression was successful, send file
				stopKeepAlive();
				if (listener != null)	
					CUtil.resetIdleTimer(listener.context);

				if (!uploadFileData("03", action, currentFile+".LZM", CUtil.toForwardSlashes(localDirectory+"\\"+TEMP_DIRECTORY), retryCount, "", 0, ""))
				{
					reportStatus(2, getMessage(27)+CUtil.toForwardSlashes(currentFile), true);
					return 17;
				}

				// Delete file to prevent re-send next time
				File lfDeleted = new File(CUtil.toForwardSlashes(localDirectory+"\\"+currentFile));
				lfDeleted.delete();

				// Clear status text
				reportStatus(2, "", false);
			}

			// Clear progress bar and status text
			reportStatus(2, "", false);
		}

		// Display progress message
		reportStatus(1, getMessage(24), false);
		reportStatus(2, "", false);

		// Send progress code
		if (!sendCommand("07", CUtil.intToString(lastSync)))
		{
			reportStatus(2, getMessage(25), true);
			return 15;
		}

		return 0;
	}

	int sendFile(String fileName, String targetName, int action, boolean delete)
	{
		// Components
		String directory="";

		// Create local temp directory
		File tempDir = new File(CUtil.toForwardSlashes(localDirectory+"\\"+TEMP_DIRECTORY));
		tempDir.mkdirs();

		// get pathname and filename
		int lastSlash = fileName.lastIndexOf('/');
		if (lastSlash < 0)
		{
			directory = localDirectory + '/';
		}
		else
		{
			directory = CUtil.leftSubstring(fileName, lastSlash+1);
			fileName = CUtil.substringFrom(fileName, lastSlash+1);
		}
		if (targetName.equals(""))
			targetName = fileName;

		// Display progress message
		reportStatus(1, getMessage(23), false);

		// Display file name
		reportStatus(2, fileName, false);

		// Map action code to R/A/C
		String action2;
		if (action == 1)
			action2 = "R";
		else if (action == 2)
			action2 = "A";
		else
			action2 = "C";

		// Compress file before sending
		if (listener != null)
			CUtil.resetIdleTimer(listener.context);

		startKeepAlive();
		String error = CUtil.compressFile(2, directory+fileName, localDirectory+"\\"+TEMP_DIRECTORY+"\\"+fileName+".LZM");
		if (!error.equals(""))
		{
			// Send error
			stopKeepAlive();
			sendLocked("97", "Error compressing file! "+error, 1);
			reportStatus(2, getMessage(26)+fileName+"\r\n"+error, true);
			return 16;
		}
		else
		{
			// Compression was successful, send file
			stopKeepAlive();
			if (listener != null)	
				CUtil.resetIdleTimer(listener.context);

			if (!uploadFileData("35", action2, fileName+".LZM", CUtil.toForwardSlashes(localDirectory+"\\"+TEMP_DIRECTORY), retryCount, targetName+".ZIP", 0, ""))
			{
				reportStatus(2, getMessage(27)+fileName+"\r\n"+lastServerError, true);
				return 17;
			}
			
			if (delete)
			{
				// Delete file to prevent re-send next time
				File lfDeleted = new File(directory+fileName);
				lfDeleted.delete();
			}

			// Clear progress bar and status text
			reportStatus(1, "", false);
			reportStatus(2, "", false);
		}

		return 0;
	}

	boolean uploadFileData(String fn, String action, String filePath, String localDir, int retry, String targetNameZip, int packets, String fnName)
	{
		// Open file
		FileInputStream oFileinfile;
		try
		{
			oFileinfile = new FileInputStream(localDir + "/" + filePath);
		}
		catch (Exception e)
		{
			// Error opening file
			File delFile = new File(localDir + "/" + filePath);
			delFile.delete();
			return false;
		}

		// Determine file size
		int fileSize = (int)CUtil.fileLength(localDir + "/" + filePath);

		// Send file header to server
		if (fn.equals("03"))
		{
			if (!sendLocked(fn, action + CUtil.padNumber(fileSize, 10) + filePath, 1))
			{
				// Error sending file
				sendLocked("97", "Error sending data to server!", 1);
				try
				{
					oFileinfile.close();
				}
				catch (Exception e)
				{}
				File delFile = new File(localDir + "/" + filePath);
				delFile.delete();
				return false;
			}
		}
		else if (fn.equals("22"))
		{
			// Remote function upload
			if (!sendLocked(fn, CUtil.padNumber(packets, 10) + CUtil.padNumber(fileSize, 10) + fnName, 1))
			{
				// Error sending file
				sendLocked("97", "Error sending data to server!", 1);
				try
				{
					oFileinfile.close();
				}
				catch (Exception e)
				{}
				File delFile = new File(localDir + "/" + filePath);
				delFile.delete();
				return false;
			}
		}
		else
		{
			if (!sendLocked(fn, action + CUtil.padNumber(fileSize, 10) + targetNameZip, 1))
			{
				// Error sending file
				sendLocked("97", "Error sending data to server!", 1);
				try
				{
					oFileinfile.close();
				}
				catch (Exception e)
				{}
				File delFile = new File(localDir + "/" + filePath);
				delFile.delete();
				return false;
			}
		}

		// Initial progress
		reportPercent(0);

		// Send file in packets of up to 1000 bytes
		byte[] fileBuffer = new byte[1000];
		int totalPackets = 0;
		int totalSent = 0;
		int CnDados = 0;

		// Read first block
		try
		{
			CnDados = (int)oFileinfile.read(fileBuffer, 0, fileBuffer.length);
		}
		catch (Exception e)
		{
			// Error reading file
			sendLocked("97", "Error reading file! " + CUtil.exceptionText(e), 1);
			try
			{
				oFileinfile.close();
			}
			catch (Exception f)
			{}
			File delFile = new File(localDir + "/" + filePath);
			delFile.delete();
			return false;
		}

		// Loop until end of file reached
		while (CnDados > 0)
		{
			// Reset idle timer
			if (listener != null)
				CUtil.resetIdleTimer(listener.context);

			// Send packet
			if (!sendPacket("04", fileBuffer, CnDados, retryCount))
			{
				// Error sending file
				sendLocked("97", "Error sending data to server!", 1);
				try
				{
					oFileinfile.close();
				}
				catch (Exception e)
				{}
				File delFile = new File(localDir + "/" + filePath);
				delFile.delete();
				reportPercent(-1);
				return false;
			}

			totalSent += CnDados;
			reportPercent((int)(totalSent*100L/fileSize));

			// Increase packet count
			totalPackets += 1;

			// Read next block
			try
			{
				CnDados = (int)oFileinfile.read(fileBuffer, 0, fileBuffer.length);
			}
			catch (Exception e)
			{
				// Error reading file
				sendLocked("97", "Error reading file! " + CUtil.exceptionText(e), 1);
				try
				{
					oFileinfile.close();
				}
				catch (Exception f)
				{}
				File delFile = new File(localDir + "/" + filePath);
				delFile.delete();
				return false;
			}

			// Add delay
			CUtil.sleepMillis(packetDelay * 10);
		}

		// Close temp file
		try
		{
			oFileinfile.close();
		}
		catch (Exception f)
		{}

		// Send file complete confirmation
		if (!sendCommand("05", CUtil.intToString(totalPackets)))
		{
			// Error sending file
			sendLocked("97", "Error sending data to server!", 1);
			File delFile = new File(localDir + "/" + filePath);
			delFile.delete();
			reportPercent(-1);
			return false;
		}

		// Wait for reply packet
		if (!receivePacket())
		{
			// Error receiving file
			sendLocked("97", "Error receiving answer from server!", 1);
			File delFile = new File(localDir + "/" + filePath);
			delFile.delete();
			reportPercent(-1);
			return false;
		}

		// Server error occurred
		if (replyCode.equals("37"))
		{
			// Server error occurred
			lastServerError = CUtil.bytesToCharsPrefix(receiveBuffer, receivedLength);
			sendLocked("97", "Server replied with an error!", 1);
			File delFile = new File(localDir + "/" + filePath);
			delFile.delete();
			reportPercent(-1);
			return false;
		}
		else if (!replyCode.equals("06"))
		{
			// Invalid reply packet received
			sendLocked("97", "Error receiving confirmation from server!", 1);
			File delFile = new File(localDir + "/" + filePath);
			delFile.delete();
			reportPercent(-1);
			return false;
		}

		// If ok, stop communication
		String reply = CUtil.bytesToCharsPrefix(receiveBuffer, receivedLength);
		if (reply.equals("OK"))
		{
			// Delete local temporary file
			File delFile = new File(localDir + "/" + filePath);
			delFile.delete();

			reportPercent(-1);

			return true;
		}
		else
		{
			if (retry > 0)
			{
				// Try again
				reportPercent(-1);
				return uploadFileData(fn, action, filePath, localDir, retry - 1, targetNameZip, packets, fnName);
			}
			else
			{
				// Error sending file
				sendLocked("97", "Server replied with an error!", 1);
				File delFile = new File(localDir + "/" + filePath);
				delFile.delete();
				reportPercent(-1);
				return false;
			}
		}
	}

	int receiveFiles()
	{
		// Display progress message
		reportStatus(1, getMessage(45), false);

		// Display progress message
		reportStatus(2, getMessage(46), false);

		PowerManager powerManager2 = null;
		PowerManager.WakeLock m_wl_ReceiveFiles = null;
		
		if (listener != null) {
			powerManager2 = (PowerManager)listener.context.getSystemService(Context.POWER_SERVICE);
		    if (powerManager2 != null)
		    {
			    m_wl_ReceiveFiles = powerManager2.newWakeLock(PowerManager.ON_AFTER_RELEASE|PowerManager.SCREEN_DIM_WAKE_LOCK, "Sincronize");
			    m_wl_ReceiveFiles.acquire();
		    }
		}
		
		if (!receivePacket())
		{
			reportStatus(2, "", false);
			reportStatus(1, getMessage(29), true);
			if (m_wl_ReceiveFiles != null)
				m_wl_ReceiveFiles.release();
			return 18;
		}

		// Loop to receive all files and complete packet
		while (true)
		{
			// Display progress message
			if (listener != null)
				CUtil.resetIdleTimer(listener.context);
			reportStatus(1, getMessage(28), false);

			// Clear message
			reportStatus(2, "", false);

			if (replyCode.equals("07"))
			{
				reportStatus(1, getMessage(30), false);
				if (m_wl_ReceiveFiles != null)
					m_wl_ReceiveFiles.release();
				return 0;
			}
			else if (replyCode.equals("03"))
			{
				// Receive the file
				String header = CUtil.decodeUtf8WithBom(receiveBuffer, receivedLength);
				String fileSize = CUtil.intToString(CUtil.StringToInt(CUtil.midSubstring(header, 1, 10)));
				String currentFile = CUtil.substringFrom(header , 11);

				// Display file name
				reportStatus(2, CUtil.leftSubstring(currentFile , currentFile.length()-4), false);
				
				// Receive file from server
				int errorOccurred = receiveFile(CUtil.leftSubstring(header, 1), currentFile, CUtil.StringToInt(fileSize), CUtil.toForwardSlashes(remoteDirectory+"\\"+TEMP_DIRECTORY));
				if (errorOccurred == 0)
				{
					// Clear status text
					reportStatus(2, "", false);

					// Get header packet
					if (!receivePacket())
					{
						reportStatus(2, "", false);
						reportStatus(1, getMessage(29), true);
						if (m_wl_ReceiveFiles != null)
							m_wl_ReceiveFiles.release();
						return 18;
					}
				}
				else if (errorOccurred == 1)
				{
					// Receive header packet
					if (!receivePacket())
					{
						reportStatus(2, "", false);
						reportStatus(1, getMessage(29), true);
						if (m_wl_ReceiveFiles != null)
							m_wl_ReceiveFiles.release();
						return 18;
					}

					// Check file header
					if (!(replyCode.equals("03")))
					{
						reportStatus(2, "", false);
						reportStatus(1, getMessage(31), true);
						if (m_wl_ReceiveFiles != null)
							m_wl_ReceiveFiles.release();
						return 18;
					}
				}
				else
				{
					// Invalid file received
					reportStatus(2, "", false);
					reportStatus(1, getMessage(31), true);
					if (m_wl_ReceiveFiles != null)
						m_wl_ReceiveFiles.release();
					return 18;
				}
			}
			else
			{
				// Invalid file received
				reportStatus(2, "", false);
				reportStatus(1, getMessage(31), true);
				if (m_wl_ReceiveFiles != null)
					m_wl_ReceiveFiles.release();
				return 18;
			}
		}
	}

	int receiveFile(String action, String filePath, int fileSize, String localDir)
	{
		// Components
		FileOutputStream outFile;
		String dirname = "";

		// Status returned (0=No error, 1=receive another file, -1=Immediately abort)
		int status = 0;

		String seperatorStr = String.valueOf('\b');

		// Ensure local directory exists
		File localDirFolder = new File(localDir);
		localDirFolder.mkdir();

		// Received file and its decompressed output must stay inside the local directory
		if (!isInsideFolder(localDir, CUtil.toForwardSlashes(localDir+"\\"+filePath))
			|| !isInsideFolder(localDir, CUtil.toForwardSlashes(localDir+"\\"+CUtil.leftSubstring(filePath, filePath.length()-4))))
		{
			sendLocked("97", "Error opening file! Invalid file name: "+filePath, 1);
			return -1;
		}

		try
		{
			outFile = new FileOutputStream(CUtil.toForwardSlashes(localDir+"\\"+filePath));
		}
		catch (Exception e)
		{
			sendLocked("97", "Error opening file! "+CUtil.exceptionText(e), 1);
			return -1;
		}

		reportPercent(0);
		int totalReceived = 0;
		int un = 0;
		while (receivePacket())
		{
			// Check packet reply code
			if (replyCode.equals("05"))
			{															
				// Close file
				try
				{
					outFile.close();
				}
				catch (Exception e)
				{}

				// If number of packets does not match, return NOTOK
				if (un == CUtil.StringToInt(CUtil.bytesToCharsPrefix(receiveBuffer, receivedLength)))
				{
					// Decompress received file
					startKeepAlive();

					dirname = CUtil.leftSubstring(filePath, filePath.length()-4);
					String error = CUtil.decompressFile(2, CUtil.toPathWithSeparator(localDir,false)+filePath, CUtil.toPathWithSeparator(localDir, false)+dirname);

					if (error.equals(""))
					{
						// Decompressed successfully, delete compressed file
						File deleteFile = new File(CUtil.toPathWithSeparator(localDir,false)+filePath);
						deleteFile.delete();

						// Save function file
						stopKeepAlive();

						boolean success = true;
						try
						{
							outFile = new FileOutputStream(CUtil.toPathWithSeparator(localDir, false)+dirname+".FUN");
						}
						catch (Exception e)
						{
							sendLocked("06", "NOTOK"+seperatorStr+"Error opening function file! "+CUtil.exceptionText(e), 1);
							reportPercent(-1);
							return 1;
						}
						try
						{
							outFile.write(CUtil.stringToCharBytes(action));
						}
						catch (Exception e)
						{
							try
							{
								outFile.close();
							}
							catch (Exception f)
							{}
							success = false;
							error = CUtil.exceptionText(e);
						}
						try
						{
							outFile.close();
						}
						catch (Exception e)
						{}

						if (!success)
						{
							// Error writing
							sendLocked("06", "NOTOK"+seperatorStr+"Error writing to function file! "+error, 1);
							reportPercent(-1);
							return 1;
						}
						else
						{
							// File successfully saved!
							sendCommand("06", "OK");
							// Operations completed successfully!
							status = 0;
						}
					}
					else
					{
						// Report decompression error
						stopKeepAlive();
						sendLocked("06", "NOTOK"+seperatorStr+"Error uncompressing file! "+error, 1);
						status = 1;
					}
				}
				else
				{
					sendLocked("06", "NOTOK"+seperatorStr+"Did not receive correct number of data packets!", 1);
					status = 1;
				}

				reportPercent(-1);
				return status;
			}
			else if (replyCode.equals("04"))
			{
				// Write packet to local file
				un += 1;

				// Write to output file
				try
				{
					outFile.write(receiveBuffer, 0, receivedLength);
				}
				catch (Exception e)
				{
					// Close file
					try
					{
						outFile.close();
					}
					catch (Exception f)
					{}

					sendLocked("97", "Error writing to file! "+CUtil.exceptionText(e), 1);
					reportPercent(-1);
					return -1;
				}

				// Update status and progress
				totalReceived += receivedLength;
			}
			else if (replyCode.equals("97"))
			{
				// Close file
				try
				{
					outFile.close();
				}
				catch (Exception e)
				{}

				reportPercent(-1);
				return -1;
			}

			// Update progress
			reportPercent((int)(totalReceived*100L/fileSize));
		}
		
		// Receive failed
		reportPercent(-1);

		// Close file
		try
		{
			outFile.close();
		}
		catch (Exception e)
		{}

		// Operations failed
		return -1;
	}

	int applyReceivedFiles(String tempDirectory, String targetFolder)
	{
		// Components
		String tempFunFile = "";
		FileInputStream inFile;

		if (listener != null)	
			CUtil.resetIdleTimer(listener.context);

		// Buffer for transfering data
		byte buffer[] = new byte[1000];

		// Directory containing temporary files
		String tempFilePath = CUtil.toForwardSlashes(remoteDirectory+"\\"+tempDirectory+"\\");

		// Display message
		reportStatus(1, getMessage(35), false);

		// Loop and process all files
		tempFunFile = findFirstMatch(tempFilePath, "*.FUN");

		// Read action from function file
		String tempFunFile2 = readFileText(tempFilePath + tempFunFile);
		while (!tempFunFile2.equals(""))
		{
			// Display file name
			reportStatus(2, CUtil.leftSubstring(tempFunFile , tempFunFile.length()-4), false);

			if (listener != null)	
				CUtil.resetIdleTimer(listener.context);

			// Target file name
			String targetFile = targetFolder;
			if (targetFile.equals(""))
				targetFile = remoteDirectory + '/' + CUtil.leftSubstring(tempFunFile, tempFunFile.length()-4);

			// Determine action
			String action = tempFunFile2;

			// Insert if target file exists
			if (action.equals("A"))
			{
				boolean exists = CUtil.fileExists(targetFile);
				if (!exists)
					action = "R";
				else
				{
					FileOutputStream outFile;
					try
					{
						outFile = new FileOutputStream(targetFile, true);
					}
					catch (Exception e)
					{
						lastError = "Error opening target file!\r\n"+e.getMessage();
						return 21;
					}

					inFile = null;

					// Open temporary file
					try
					{
						inFile = new FileInputStream(tempFilePath+CUtil.leftSubstring(tempFunFile , tempFunFile.length()-4));
					}
					catch (Exception e2)
					{
						try
						{
							outFile.close();
						}
						catch (Exception f)
						{}

						lastError = "Error opening temporary source file!\r\n"+e2.getMessage();
						return 21;
					}

					int read = 0;
					try
					{
						read = inFile.read(buffer, 0, 2);
					}
					catch (Exception e)
					{
						// Close files
						try
						{
							outFile.close();
						}
						catch (Exception e2)
						{}
						try
						{
							inFile.close();
						}
						catch (Exception e3)
						{}

						lastError = "Error reading temporary source file!\r\n" + e.getMessage();
						return 21;
					}

					while (read > 0)
					{
						boolean ignore = false;

						// Ignore header
						if (exists && read == 2 && CUtil.byteToInt(buffer[0]) == (char)255 && CUtil.byteToInt(buffer[1]) == (char)254)
						{
							ignore = true;
						}

						if (!ignore)
						{
							try
							{
								outFile.write(buffer, 0, read);
							}
							catch (Exception e)
							{
								// Close files
								try
								{
									outFile.close();
								}
								catch (Exception e2)
								{}
								try
								{
									inFile.close();
								}
								catch (Exception e3)
								{}

								lastError = "Error writing to target file!\r\n" + e.getMessage();
								return 21;
							}
						}

						try
						{
							read = inFile.read(buffer, 0, 1000);
						}
						catch (Exception e)
						{
							// Close files
							try
							{
								outFile.close();
							}
							catch (Exception e2)
							{}
							try
							{
								inFile.close();
							}
							catch (Exception e3)
							{}

							lastError = "Error reading temporary source file!\r\n" + e.getMessage();
							return 21;
						}
					}

					try
					{
						outFile.close();
					}
					catch (Exception e3)
					{}

					try
					{
						inFile.close();
					}
					catch (Exception e4)
					{}

					File deleteFile;
					deleteFile = new File(tempFilePath + tempFunFile);
					deleteFile.delete();
					deleteFile = new File(tempFilePath + CUtil.leftSubstring(tempFunFile , tempFunFile.length()-4));
					deleteFile.delete();
				}
			}

			// Replace if file exists
			if (action.equals("R"))
			{
				// Remove existing target and move temporary file
				File outputRPL = new File(targetFile);
				outputRPL.delete();
				File outputRPL2 = new File(tempFilePath + CUtil.leftSubstring(tempFunFile, tempFunFile.length() - 4));
				boolean success = outputRPL2.renameTo(outputRPL);

				if (!success)
				{
					StringHolder error = new StringHolder("");
					boolean error2 = false;
					if (Build.VERSION.SDK_INT < 26)
					{
						error2 = !CUtil.copyFile(tempFilePath + CUtil.leftSubstring(tempFunFile , tempFunFile.length()-4), targetFile, false, error, null);
						if (!error2)
						{
							File tempDelFile = new File(tempFilePath + CUtil.leftSubstring(tempFunFile , tempFunFile.length()-4));
							if (!tempDelFile.delete())
							{
								error2 = true;
								error.value = "Error deleting source file!\r\nTarget file was created.";
							}
						}
					}
					else
					{
						try
						{
							Files.move(Paths.get(tempFilePath + CUtil.leftSubstring(tempFunFile , tempFunFile.length()-4)), Paths.get(targetFile), StandardCopyOption.REPLACE_EXISTING);
						}
						catch (Exception ex)
						{
							error.value = CUtil.exceptionText(ex);
							error2 = true;
						}
					}
		
					if (error2)
					{
						lastError = "Error renaming temporary file to target file!\r\n"+error.value;
						return 21;
					}
				}

				// Delete file
				File delFileF = new File(tempFilePath + tempFunFile);
				boolean deleted = delFileF.delete();

				// If delete unsuccessful, wait 1 second and try again
				if (!deleted)
				{
					// Wait 1 second
					CUtil.sleepMillis(1000);

					// Try delete again
					File delFileF2 = new File(tempFilePath + tempFunFile);
					boolean delete = delFileF2.delete();

					// If delete unsuccessful, return error
					if (!delete)
					{
						lastError = "Error deleting temporary file!";
						return 22;
					}
				}
			}

			// Create unique file if unique file exists
			if (action.equals("C"))
			{
				// Determine file name
				String name;
				String suffix;
				int pos = targetFile.lastIndexOf('.');
				if (pos < 0)
				{
					name = targetFile;
					suffix = "";
				}
				else
				{
					name = CUtil.leftSubstring(targetFile, pos);
					suffix = CUtil.substringFrom(targetFile, pos+1);
				}

				// Keep appending number and checking for existance until unique name found
				boolean exists = CUtil.fileExists(targetFile);

				int num = 0;
				while (exists)
				{
					num += 1;
					exists = CUtil.fileExists(name+"_"+CUtil.intToString(num)+"."+suffix);
				}

				if (num > 0)
					targetFile = name+"_"+CUtil.intToString(num)+"."+suffix;

				// Move temporary file to target
				File outputCNC = new File(targetFile);
				File outputCNC2 = new File(tempFilePath + CUtil.leftSubstring(tempFunFile , tempFunFile.length()-4));
				boolean success = outputCNC2.renameTo(outputCNC);
				if (!success)
				{
					StringHolder error = new StringHolder("");
					boolean error2 = false;
					if (Build.VERSION.SDK_INT < 26)
					{
						error2 = !CUtil.copyFile(tempFilePath + CUtil.leftSubstring(tempFunFile , tempFunFile.length()-4), targetFile, false, error, null);
						if (!error2)
						{
							File tempDelFile = new File(tempFilePath + CUtil.leftSubstring(tempFunFile , tempFunFile.length()-4));
							if (!tempDelFile.delete())
							{
								error2 = true;
								error.value = "Error deleting source file!\r\nTarget file was created.";
							}
						}
					}
					else
					{
						try
						{
							Files.move(Paths.get(tempFilePath + CUtil.leftSubstring(tempFunFile , tempFunFile.length()-4)), Paths.get(targetFile), StandardCopyOption.REPLACE_EXISTING);
						}
						catch (Exception ex)
						{
							error.value = CUtil.exceptionText(ex);
							error2 = true;
						}
					}
		
					if (error2)
					{
						lastError = "Error renaming temporary file to target file!";
						return 21;
					}
				}

				// Delete file
				File delFileFC = new File(tempFilePath + tempFunFile);
				boolean deleted = delFileFC.delete();

				// If delete unsuccessful, wait 1 second and try again
				if (!deleted)
				{
					// Wait 1 second
					CUtil.sleepMillis(1000);

					// Try delete again
					File delFileFC2 = new File(tempFilePath + tempFunFile);
					boolean delete = delFileFC2.delete();

					// If delete unsuccessful, return error
					if (!delete)
					{
						lastError = "Error deleting temporary file!";
						return 22;
					}
				}
			}

			// Get next file
			tempFunFile = findFirstMatch(tempFilePath, "*.FUN");

			tempFunFile2 = readFileText(tempFilePath + tempFunFile);
		}

		// Transfer files complete successfully!
		reportStatus(2, "", false);

		return 0;
	}

	// Check that a path resolves to a location below the given folder
	private static boolean isInsideFolder(String folder, String path)
	{
		try
		{
			String base = new File(folder).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			if (!base.endsWith(File.separator))
				base += File.separator;
			return target.startsWith(base);
		}
		catch (IOException e)
		{
			return false;
		}
	}

	// Find file matching pattern
	String findFirstMatch(String path, String pattern)
	{
		File folder = new File(path);
		File[] listOfFiles = folder.listFiles(); 
		pattern = pattern.replace("?", ".?");
		pattern = pattern.replace("*", ".*?");
		if (listOfFiles != null)
		{
			for (int i = 0; i < listOfFiles.length; i++)
			    if ((listOfFiles[i].getName().equals(".") == false) && (listOfFiles[i].getName().equals("..") == false) && listOfFiles[i].isFile() && listOfFiles[i].getName().matches(pattern))
			    	return listOfFiles[i].getName();
		}

		return "";
	}

	String readFileText(String path)
	{
		// Read the entire contents of the specified file into a string
		FileInputStream inFile = null;
		try
		{
			inFile = new FileInputStream(path);
			String result2 = "";
			byte[] result = new byte[1024];
			int bytesRead;
			for (;;)
			{
				bytesRead = inFile.read(result);
				if (bytesRead > 0)
					result2 += CUtil.bytesToCharsPrefix(result, bytesRead);
				else
					break;
			}
			inFile.close();
			return result2;
		}
		catch (Exception e)
		{
			if (inFile != null)
			{
				try
				{
					inFile.close();
				}
				catch (Exception ef)
				{}
			}
			return "";
		}
	}

	boolean startKeepAlive()
	{
		stopRequested = false;
		running = true;
		final SyncConnection connection = this;
		Thread oThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				runKeepAlive(connection);
			}
		});
		oThread.start();
		try
		{
			int priority = oThread.getPriority();
			oThread.setPriority(priority+1);
		}
		catch (IllegalArgumentException e)
		{}
		return true;
	}

	void runKeepAlive(SyncConnection connection)
	{
		// Wait before the first keep-alive, checking for stop requests
		for (int i = 0; i < 1000; i++)
		{
			if (connection.stopRequested)
			{
				connection.running = false;
				return;
			}

			CUtil.sleepMillis((connection.timeoutSeconds * 1000)/4000);
		}

		boolean stop = false;
		while (!stop)
		{
			if (!connection.sendKeepAlivePing())
			{
				// Abort connection
				connection.finishSession();

				// Thread finished
				break;
			}

			// Wait between pings, checking for stop request
			for (int i = 0; i < 10; i++)
			{
				if (connection.stopRequested)
				{
					stop = true;
					break;
				}

				CUtil.sleepMillis((connection.timeoutSeconds * 1000)/40);
			}
		}

		connection.running = false;
	}

	boolean stopKeepAlive()
	{
		stopRequested = true;

		for (int i = 0; i < 4000; i++)
		{
			CUtil.sleepMillis((timeoutSeconds * 1000)/3000);

			if (!running)
				return true;
		}

		// Thread did not respond
		return false;
	}

	boolean sendKeepAlivePing()
	{
		return sendLocked("96", "", 1);
	}

	boolean sendCommand(String commandCode, String data)
	{
		return sendLocked(commandCode, data, 0);
	}

	boolean sendLocked(String commandCode, String data, int fWcmd)
	{
		sendLock.lock();

		boolean res;
		if (fWcmd == 1)
		{
			byte[] toSendEnc = CUtil.toUtf8Bytes(data);
			res = sendPacket(commandCode, toSendEnc, toSendEnc.length, retryCount);
		}
		else
			res = sendPacket(commandCode, CUtil.stringToCharBytes(data), data.length(), retryCount);

		sendLock.unlock();

		if (!res)
			busy = false;

		return res;
	}

	// Packet format:
	//	[header] [command code] [data length] [encoded data] [footer]
	//		1		2 chars			4 (10)		n bytes		1
	boolean sendPacket(String commandCode, byte[] data, int len, int retries)
	{
		int dataOffset = 4;

		// Encrypt data
		if (compressionEnabled && len > 0)
		{
			// Client data to send
			ByteArrayHolder dataHolder = new ByteArrayHolder(null);

			// Length of data to send
			IntHolder lenHolder = new IntHolder(0);

			CUtil.encryptBlock(compressionKey, data, len, dataHolder, lenHolder, false, true);
			data = dataHolder.bytes;
			len = lenHolder.value;
		}

		// Packet data to send
		byte[] packetData;

		if (connectionType == LOGICAL_WIFI || connectionType == LOGICAL_BLUETOOTH)
		{
			if (len < SMALL_BUFFER_THRESHOLD)
			{
				// Small packet
				packetData = new byte[len+7+1];

				// Set header
				packetData[0] = PACKET_HEADER;

				// Set command code
				CUtil.copyStringBytes(commandCode, 2, packetData, 1);

				// Set data length
				CUtil.copyStringBytes(CUtil.padNumber(len, 4), 4, packetData, 3);
			}
			else
			{
				// Large packet
				packetData = new byte[len+13+1];

				// Set header
				packetData[0] = PACKET_HEADER;

				// Set command code
				CUtil.copyStringBytes(commandCode, 2, packetData, 1);

				// Larger packet
				packetData[3] = 5;

				// Set data length
				CUtil.copyStringBytes(CUtil.padNumber(len, 9), 9, packetData, 4);

				// Copy data to buffer
				dataOffset = 10;
			}

			if (len > 0)
				System.arraycopy(data, 0, packetData, dataOffset+3, len);

			// Set footer
			packetData[dataOffset+3+len] = PACKET_FOOTER;
		}
		else
			// Invalid hwType passed
			return false;

		// Send to server
		return writeBytes(packetData, packetData.length);
	}

	boolean receivePacket()
	{
		// Retry receiving packet until one other than a keep-alive arrives
		while(true)
		{
			// Receive data from server
			if (connectionType != LOGICAL_WIFI && connectionType != LOGICAL_BLUETOOTH)
				return false;

			// Wait for packet header
			if (!waitForByte(PACKET_HEADER))
				return false;

			// Read reply code
			if (!readFully(2, replyCodeBuffer, 0))
				return false;

			// Read reply code
			replyCode = CUtil.bytesToCharsPrefix(replyCodeBuffer, 2);

			// Abort if aborted
			if (replyCodeBuffer[0] == 0x0)
				return false;

			String length;

			// Read 4-byte or 10-byte length indicator
			if (!readFully(1, headerBuffer, 0))
				return false;

			// If 10-byte length indicator, decode remaining 9 bytes
			if (headerBuffer[0] == 0x05)
			{
				// Read large length indicator
				if (!readFully(9, headerBuffer, 0))
					return false;

				length = CUtil.bytesToCharsPrefix(headerBuffer, 9);
			}
			else
			{
				// Read small length indicator
				if (!readFully(3, headerBuffer, 1))
					return false;

				length = CUtil.bytesToCharsPrefix(headerBuffer, 4);
			}

			// Abort if aborted
			if (headerBuffer[0] == 0x0)
				return false;

			// Receive data up to length
			receivedLength = CUtil.StringToInt(length);
			if (receivedLength > 0)
			{
				// Ensure there is enough room in the buffer
				ensureBufferCapacity(receivedLength);

				// Receive data
				if (!readFully(receivedLength, receiveBuffer, 0))
					return false;
			}
			else
			{
				receivedLength = 0;
				receiveBuffer[0] = 0x0;
			}

			// Wait for packet footer
			if (!waitForByte(PACKET_FOOTER))
				return false;


			// Skip keep-alive packets
			if (replyCode.equals("99"))
				CUtil.sleepMillis(1000 * timeoutSeconds/10);
			else if (!replyCode.equals("96"))
				break;
		}

		// Decrypt received data if encryption is enabled
		if (compressionEnabled)
		{
			decompressReceived();
		}

		return true;
	}

	boolean openConnection(boolean bluetooth)
	{
		Socket oNewSocket = null;

		if (bluetooth)
		{
			// Ensure Bluetooth Adapter exists
			BluetoothAdapter bluetoothAdapter = CDadosCarregados.bluetoothAdapter;
			if (bluetoothAdapter == null)
			{
				lastError = "Error retrieving Bluetooth Adapter instance!";
				return false;
			}

			// Ensure Bluetooth Adapter is enabled
			if (!bluetoothAdapter.isEnabled())
			{
				lastError = "Bluetooth Adapter is disabled!";
				return false;
			}

			// Use MAC address to retrieve Bluetooth Device instance
			String mac = address.toUpperCase();
			mac = mac.replace('-', ':');
			mac = mac.toUpperCase();
			mac = mac.trim();
			if (!BluetoothAdapter.checkBluetoothAddress(mac))
			{
				lastError = "Invalid Bluetooth MAC address!";
				return false;
			}
			BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(mac);
			if (bluetoothDevice == null)
			{
				lastError = "Error connecting to Bluetooth device!";
				return false;
			}

			// Open Bluetooth socket
			StringHolder error = new StringHolder("");
			BluetoothSocket bluetoothSocket2 = null;
			bluetoothSocket2 = CUtil.connectBluetoothSocket(bluetoothAdapter, bluetoothDevice, CDadosCarregados.sppUuid, error);
			if (bluetoothSocket2 == null)
			{
				lastError = "Error connecting to Bluetooth device!\r\n" + error.value;
				return false;
			}

			bluetoothSocket = bluetoothSocket2;

			// Create Output Stream from Socket
			try
			{
				output = bluetoothSocket.getOutputStream();
			}
			catch (IOException e1)
			{
				lastError = "Unable to retrieve socket Output Stream!\r\n" + e1.getMessage();
				closeConnection();
				return false;
			}

			// Create Input Stream from Socket
			try
			{
				input = bluetoothSocket.getInputStream();
			}
			catch (IOException e2)
			{
				// Close connection if unable to get Input Stream
				try
				{
					output.close();
				}
				catch (IOException e)
				{}

				lastError = "Unable to retrieve socket Input Stream!\r\n" + e2.getMessage();
				closeConnection();
				return false;
			}
		}
		else
		{
			// Attempt to parse hostname to IP address if possible
			boolean ipAddr = true;
			int firstDot = address.indexOf('.');
			byte[] byteAddr = new byte[4];

			if (firstDot <= 0)
				ipAddr = false;
			else
			{
				// Check first number
				String b1 = CUtil.leftSubstring(address, firstDot);
				if (b1.equals(""))
					ipAddr = false;
				else if (CUtil.isDigitsOnly(b1, b1.length()) == false)
					ipAddr = false;
				else if (CUtil.StringToInt(b1) < 0 || CUtil.StringToInt(b1) > 255)
					ipAddr = false;
				else
					byteAddr[0] = (byte)CUtil.StringToInt(b1);

				int secondDot = address.indexOf('.', firstDot + 1);
				if (ipAddr == false || secondDot <= 0)
					ipAddr = false;
				else
				{
					// Check second number
					String b2 = CUtil.midSubstring(address, firstDot + 1, secondDot - firstDot - 1);
					if (b2.equals(""))
						ipAddr = false;
					else if (CUtil.isDigitsOnly(b2, b2.length()) == false)
						ipAddr = false;
					else if (CUtil.StringToInt(b2) < 0 || CUtil.StringToInt(b2) > 255)
						ipAddr = false;
					else
						byteAddr[1] = (byte)CUtil.StringToInt(b2);

					int thirdDot = address.indexOf('.', secondDot + 1);
					if (ipAddr == false || thirdDot <= 0)
						ipAddr = false;
					else
					{
						// Check third number
						String b3 = CUtil.midSubstring(address, secondDot + 1, thirdDot - secondDot - 1);
						if (b3.equals(""))
							ipAddr = false;
						else if (CUtil.isDigitsOnly(b3, b3.length()) == false)
							ipAddr = false;
						else if (CUtil.StringToInt(b3) < 0 || CUtil.StringToInt(b3) > 255)
							ipAddr = false;
						else
							byteAddr[2] = (byte)CUtil.StringToInt(b3);

						if (ipAddr == false)
							ipAddr = false;
						else
						{
							// Check fourth number
							String b4 = CUtil.substringFrom(address, thirdDot + 1);
							if (b4.equals(""))
								ipAddr = false;
							else if (CUtil.isDigitsOnly(b4, b4.length()) == false)
								ipAddr = false;
							else if (CUtil.StringToInt(b4) < 0 || CUtil.StringToInt(b4) > 255)
								ipAddr = false;
							else
								byteAddr[3] = (byte)CUtil.StringToInt(b4);
						}
					}
				}
			}

			InetSocketAddress socketAddress;

			if (ipAddr)
			{
				try
				{
					socketAddress = new InetSocketAddress(InetAddress.getByAddress(byteAddr), port);
				}
				catch(Exception e2)
				{
					lastError = "Unable to connect to host!\r\n" + e2.getMessage();
					return false;
				}
			}
			else
			{
				try
				{
					socketAddress = new InetSocketAddress(InetAddress.getByName(address), port);
				}
				catch (UnknownHostException e1)
				{
					lastError = "Unable to connect to host!\r\n" + e1.getMessage();
					return false;
				}
			}

			oNewSocket = new Socket();
			try
			{
				oNewSocket.connect(socketAddress, timeoutSeconds * 1000);
			}
			catch(Exception e2)
			{
				lastError = "Unable to connect to host!\r\n" + e2.getMessage();
				socket = null;
				return false;
			}

			// Set linger and read timeout
			socket = oNewSocket;
			try
			{
				socket.setSoLinger(true, timeoutSeconds);
				socket.setSoTimeout(timeoutSeconds * 1000);
			}
			catch (Exception e)
			{
				// Unable to set socket
				lastError = "Unable to set socket timeout!\r\n" + e.getMessage();
				closeConnection();
				return false;
			}

			// Create Output Stream from Socket
			try
			{
				output = socket.getOutputStream();
			}
			catch (Exception e3)
			{
				lastError = "Unable to retrieve socket Output Stream!\r\n" + e3.getMessage();
				closeConnection();
				return false;
			}

			// Create Input Stream from Socket
			try
			{
				input = socket.getInputStream();
			}
			catch (IOException e2)
			{
				// Close connection if unable to get Input Stream
				try
				{
					output.close();
				}
				catch (Exception e)
				{}

				lastError = "Unable to retrieve socket Input Stream!\r\n" + e2.getMessage();
				closeConnection();
				return false;
			}
		}

		return true;
	}

	boolean closeConnection()
	{
		if (socket != null || bluetoothSocket != null)
		{
			try
			{
				output.close();
			}
			catch (Exception e)
			{}
			try
			{
				input.close();
			}
			catch (Exception e)
			{}
			try
			{
				socket.shutdownOutput();
			}
			catch (Exception e)
			{}
			try
			{
				socket.shutdownInput();
			}
			catch (Exception e)
			{}
			
			if (socket != null)
			{
				try
				{
					socket.close();
				}
				catch (Exception e)
				{}
				socket = null;
			}
			
			if (bluetoothSocket != null)
			{
				try
				{
					bluetoothSocket.close();
				}
				catch (Exception e)
				{}
				bluetoothSocket = null;
			}
		}

		return true;
	}

	boolean writeBytes(byte[] dataToWrite, int length)
	{
		try
		{
			output.write(dataToWrite, 0, length);
			return true;
		}
		catch (Exception e)
		{
			lastError = "Error writing to socket!\r\n" + e.getMessage();
			return false;
		}
	}

	boolean waitForByte(byte toMatch)
	{
		// Loops until the indicated byte is found
		byte[] byteOut = new byte[1];
		while (true)
		{
			// Read 1 byte
			if (!readOneByte(byteOut))
				return false;

			// If desired byte found, terminate
			if (byteOut[0] == toMatch)
				return true;
		}
	}

	boolean readFully(int numBytes, byte[] buffer, int offset)
	{
		// Remaining bytes to read
		int toRead = numBytes;

		// Keep track of current position within buffer
		int position = 0;

		// Keep track of number of bytes read
		int read = 0;

		// Loop until exact amount of data received
		try
		{
			read = input.read(buffer, position+offset, numBytes);
		}
		catch (Exception e)
		{}

		if (read < 0)
			read = 0;

		toRead -= read;
		position += read;

		while (toRead > 0)
		{
			read = 0;
			try
			{
				read = input.read(buffer, position+offset, toRead);
			}
			catch (Exception ex)
			{}

			if (read < 0)
				read = 0;

			// No bytes received, stop reading
			if (position == position+read)
			{
				break;
			}

			position += read;
			toRead -= read;
		}

		// Ensure exact amount of data received
		if (position != numBytes)
			return false;

		return true;
	}

	boolean readOneByte(byte[] receivedByte)
	{
		// Read 1 byte from input stream
		try
		{
			if (input.read(receivedByte, 0, 1) == 1)
				return true;
			else
				return false;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	void ensureBufferCapacity(int requestedSize)
	{
		// Get total size needed, with padding for packet header and footer
		requestedSize += 100;

		if (requestedSize > maxBufferSize)
		{
			// Resize buffer
			maxBufferSize = requestedSize;
			receiveBuffer = new byte[maxBufferSize];
		}
	}

	void decompressReceived()
	{
		// Data will be decrypted and/or decompressed
		if (receivedLength == 0)
			return;

		// Decrypted data
		ByteArrayHolder newDataHolder = new ByteArrayHolder(null);

		// Length of decrypted data
		IntHolder newDataLenHolder = new IntHolder(0);

		CUtil.decryptBlock(sessionToken, receiveBuffer, receivedLength, newDataHolder, newDataLenHolder, false, true);

		System.arraycopy(newDataHolder.bytes, 0, receiveBuffer, 0, newDataLenHolder.value);

		receivedLength = newDataLenHolder.value;

		receiveBuffer[receivedLength] = 0x0;
	}

	int synchronize(int recIdInicial)
	{
		// Apply files left over from a previous session
		int connectResult = applyReceivedFiles(TEMP_DIRECTORY, "");

		if (connectResult != 0)
		{
			// Immediately abort, return error code
			return connectResult;
		}

		// Connect
		if (connectionType == LOGICAL_WIFI)
			connectResult = connect(false);
		else if (connectionType == LOGICAL_BLUETOOTH)
			connectResult = connect(true);
		else
			return 1;

		if (listener != null)	
			CUtil.resetIdleTimer(listener.context);

		// Check if connect was successful
		if (connectResult != 0)
		{
			// Abort
			return connectResult;
		}

		// Send files to server
		connectResult = sendFiles(recIdInicial);
		if (connectResult != 0)
		{
			// Immediately abort, return error code
			finishSession();
			return connectResult;
		}

		// Receive files from server
		connectResult = receiveFiles();
		if (connectResult != 0)
		{
			// Immediately abort, return error code
			finishSession();
			return connectResult;
		}

		// End communication
		connectResult = endCommunication();
		if (connectResult != 0)
		{
			// Immediately abort, return error code
			finishSession();
			return connectResult;
		}

		// End session
		finishSession();

		// Apply received files
		connectResult = applyReceivedFiles(TEMP_DIRECTORY, "");
		return connectResult;
	}

	int uploadFile(String fileName, String targetName, int action, boolean delete)
	{
		// Establish connection to server
		int connectResult, error;

		// Connect
		if (connectionType == LOGICAL_WIFI)
			connectResult = connect(false);
		else if (connectionType == LOGICAL_BLUETOOTH)
			connectResult = connect(true);
		else
			return 1;

		if (listener != null)	
			CUtil.resetIdleTimer(listener.context);

		// Check if connect was successful
		if (connectResult != 0)
		{
			// Abort
			return connectResult;
		}

		// Send file to server
		error = sendFile(fileName, targetName, action, delete);
		if (error != 0)
		{
			// Immediately abort, return error code
			finishSession();
			return error;
		}

		// End communication
		connectResult = endCommunication();
		if (connectResult != 0)
		{
			// Immediately abort, return error code
			finishSession();
			return connectResult;
		}

		// End session
		finishSession();

		return 0;
	}

	public int downloadFile(String fileName, String targetName, int action, boolean delete)
	{
		// Establish connection to server
		int connectResult, error;

		// Connect
		if (connectionType == LOGICAL_WIFI)
			connectResult = connect(false);
		else if (connectionType == LOGICAL_BLUETOOTH)
			connectResult = connect(true);
		else
			return 1;

		if (listener != null)	
			CUtil.resetIdleTimer(listener.context);

		// Check if connect was successful
		if (connectResult != 0)
		{
			// Abort
			return connectResult;
		}

		PowerManager powerManager2 = null;
		PowerManager.WakeLock m_wl_ReceiveFiles = null;
		
		if (listener != null) {
			powerManager2 = (PowerManager)listener.context.getSystemService(Context.POWER_SERVICE);
		    if (powerManager2 != null)
		    {
			    m_wl_ReceiveFiles = powerManager2.newWakeLock(PowerManager.ON_AFTER_RELEASE|PowerManager.SCREEN_DIM_WAKE_LOCK, "Sincronize");
			    m_wl_ReceiveFiles.acquire();
		    }
		}
		
		// Display progress message
		reportStatus(1, getMessage(28), false);

		// Send download request
		if (listener != null)	
			CUtil.resetIdleTimer(listener.context);

		String opt = "N";
		if (delete)
			opt = "D";
		if (!sendLocked("36", opt+fileName, 1))
		{
			reportStatus(2, "", false);
			reportStatus(1, getMessage(29), true);
			finishSession();
			if (m_wl_ReceiveFiles != null)
				m_wl_ReceiveFiles.release();
			return 18;
		}

		if (!receivePacket())
		{
			reportStatus(2, "", false);
			reportStatus(1, getMessage(29), true);
			finishSession();
			if (m_wl_ReceiveFiles != null)
				m_wl_ReceiveFiles.release();
			return 18;
		}

		if (replyCode.equals("37"))
		{
			reportStatus(2, "", false);
			reportStatus(1, getMessage(29)+"\r\n"+CUtil.bytesToCharsPrefix(receiveBuffer, receivedLength), true);
			finishSession();
			if (m_wl_ReceiveFiles != null)
				m_wl_ReceiveFiles.release();
			return 18;
		}

		// Loop to receive all files and complete packet
		while (true)
		{
			// Receive all files for single fileName
			if (replyCode.equals("03"))
			{
				// Receive file from server
				String data = CUtil.decodeUtf8WithBom(receiveBuffer, receivedLength);
				CUtil.leftSubstring(data, 1);
				String size = CUtil.midSubstring(data, 1, 10);
				size = CUtil.intToString(CUtil.StringToInt(size));
				String currentFile = CUtil.substringFrom(data , 11);

				// Display file name
				reportStatus(2, CUtil.leftSubstring(currentFile , currentFile .length()-4), false);

				// Delete temp directory
				CUtil.deleteDirectory(CUtil.toForwardSlashes(remoteDirectory+"\\"+TEMP_DIRECTORY+"R"), true);

				// Replace indicator, insert indicator, or compare
				String recAction;
				if (action == 1)
					recAction = "R";
				else if (action == 2)
					recAction = "A";
				else
					recAction = "C";

				// Receive the file
				int status = receiveFile(recAction, currentFile, CUtil.StringToInt(size), remoteDirectory + "/" + TEMP_DIRECTORY + "R");
				if (status == 0)
				{
					// Receive completed successfully
					reportStatus(1, getMessage(30), false);

					// Move file to local destination
					String dest;
					int pos = targetName.lastIndexOf('/');
					if (targetName.equals(""))
						dest = "";
					else if (pos < 0)
						dest = remoteDirectory + "/" + targetName;
					else
						dest = targetName;
					error = applyReceivedFiles(TEMP_DIRECTORY+"R", dest);
					if (error != 0)
					{
						// Immediately abort, return error code
						finishSession();
						if (m_wl_ReceiveFiles != null)
							m_wl_ReceiveFiles.release();
						return error;
					}

					// End communication with server
					connectResult = endCommunication();
					if (connectResult != 0)
					{
						// Immediately abort, return error code
						finishSession();
						if (m_wl_ReceiveFiles != null)
							m_wl_ReceiveFiles.release();
						return connectResult;
					}

					// End session
					finishSession();

					if (m_wl_ReceiveFiles != null)
						m_wl_ReceiveFiles.release();
					return 0;
				}
				else
				{
					if (status == 1)
					{
						// File could not be received in entirety
						if (!receivePacket())
						{
							reportStatus(2, "", false);
							reportStatus(1, getMessage(29), true);
							finishSession();
							if (m_wl_ReceiveFiles != null)
								m_wl_ReceiveFiles.release();
							return 18;
						}

						// Loop through and receive next file
						if (replyCode.equals("03"))
							continue;
					}

					// Invalid file received
					reportStatus(2, "", false);
					reportStatus(1, getMessage(31), true);
					finishSession();
					if (m_wl_ReceiveFiles != null)
						m_wl_ReceiveFiles.release();
					return 21;
				}
			}
			else
			{
				// Invalid file received
				reportStatus(2, "", false);
				reportStatus(1, getMessage(31), true);
				finishSession();
				if (m_wl_ReceiveFiles != null)
					m_wl_ReceiveFiles.release();
				return 18;
			}
		}
	}

	int queryFileInfo(String fileName, boolean useWildcard, StringHolder allFileInfo, IntHolder numberOfFields)
	{
		// Establish connection to server
		int connectResult;

		// Connect
		if (connectionType == LOGICAL_WIFI)
			connectResult = connect(false);
		else if (connectionType == LOGICAL_BLUETOOTH)
			connectResult = connect(true);
		else
			return 1;

		if (listener != null)	
			CUtil.resetIdleTimer(listener.context);

		// Check if connect was successful
		if (connectResult != 0)
		{
			// Abort
			return connectResult;
		}

		// Display progress message
		reportStatus(1, getMessage(28), false);

		// Send request for file info
		if (listener != null)	
			CUtil.resetIdleTimer(listener.context);

		String wildcard = "N";
		if (useWildcard)
			wildcard = "S";
		if (!sendLocked("38", wildcard+fileName, 1))
		{
			reportStatus(2, "", false);
			reportStatus(1, getMessage(38), true);
			finishSession();
			return 18;
		}

		// Get reply from server
		if (!receivePacket())
		{
			reportStatus(2, "", false);
			reportStatus(1, getMessage(40), true);
			finishSession();
			return 19;
		}

		if (replyCode.equals("39"))
		{
			// Get file info
			allFileInfo.value = CUtil.decodeUtf8WithBom(receiveBuffer, receivedLength);
			if (allFileInfo.value.equals(""))
				numberOfFields.value = 0;
			else
				numberOfFields.value = (int)CUtil.countChar(allFileInfo.value, (char)42) + 1;   // chr(42) = '*'

			// End communication with server
			connectResult = endCommunication();
			if (connectResult != 0)
			{
				// Immediately abort, return error code
				finishSession();
				return connectResult;
			}

			// End session
			finishSession();
			return 0;
		}
		else if (replyCode.equals("37"))
		{
			reportStatus(2, "", false);
			reportStatus(1, getMessage(29)+"\r\n"+CUtil.decodeUtf8WithBom(receiveBuffer, receivedLength), true);
			finishSession();
			return 20;
		}
		else
		{
			// Invalid reply
			reportStatus(2, "", false);
			reportStatus(1, getMessage(42), true);
			finishSession();
			return 21;
		}
	}

	int pingServer(BooleanFlag ok)
	{
		int connectResult;

		// Connect
		if (connectionType == LOGICAL_WIFI)
			connectResult = connect(false);
		else if (connectionType == LOGICAL_BLUETOOTH)
			connectResult = connect(true);
		else
			return 1;

		if (listener != null)	
			CUtil.resetIdleTimer(listener.context);

		// Check if connect was successful
		if (connectResult != 0)
		{
			ok.enabled = false;
			return 0;
		}

		// Send PING
		if (!sendCommand("30", "PING"))
		{
			finishSession();
			ok.enabled = false;
			return 0;
		}

		// Get reply from server
		if (!receivePacket())
		{
			finishSession();
			ok.enabled = false;
			return 0;
		}

		ok.enabled = false;
		if (replyCode.equals("31"))
		{
			String reply = CUtil.decodeUtf8WithBom(receiveBuffer, receivedLength);
			if (reply.equals("PING REPLY"))
				ok.enabled = true;
		}

		// End communication with server
		connectResult = endCommunication();

		// End session
		finishSession();
		return 0;
	}

	int getServerInfo(StringHolder serverName, StringHolder serverVersion, StringHolder serverInformation, IntHolder serverLicense)
	{
		int connectResult;

		// Connect
		if (connectionType == LOGICAL_WIFI)
			connectResult = connect(false);
		else if (connectionType == LOGICAL_BLUETOOTH)
			connectResult = connect(true);
		else
			return 1;

		if (listener != null)	
			CUtil.resetIdleTimer(listener.context);

		// Check if connect was successful
		if (connectResult != 0)
		{
			// Abort
			return connectResult;
		}

		// Send request for server info
		if (!sendCommand("30", "GET SERVER INFO"))
		{
			finishSession();
			return 21;
		}

		// Get reply from server
		if (!receivePacket())
		{
			reportStatus(2, getMessage(40), true);
			finishSession();
			return 22;
		}

		if (!replyCode.equals("31"))
		{
			reportStatus(2, getMessage(42), true);
			finishSession();
			return 23;
		}

		// Get server info
		String data = CUtil.decodeUtf8WithBom(receiveBuffer, receivedLength);

		// End communication with server
		connectResult = endCommunication();
		if (connectResult != 0)
		{
			// Immediately abort, return error code
			finishSession();
			return connectResult;
		}

		// End session
		finishSession();

		// Parse info
		int pos = data.indexOf('\b');
		if (pos < 0)
			return 24;

		// Product name
		String name = CUtil.leftSubstring(data, pos);
		data = CUtil.substringFrom(data, pos+1);

		// Check position of delimiter
		pos = data.indexOf('\b');
		if (pos < 0)
			return 24;

		// License number
		String licenseStr = CUtil.leftSubstring(data, pos);
		data = CUtil.substringFrom(data, pos+1);

		// Check position of delimiter
		pos = data.indexOf('\b');
		if (pos < 0)
			return 24;

		// Version
		String version = CUtil.leftSubstring(data, pos);
		data = CUtil.substringFrom(data, pos+1);

		// Check position of delimiter
		pos = data.indexOf('\b');

		// Server information, up to the next delimiter if present
		String information = data;
		if (pos >= 0)
		{
			information = CUtil.leftSubstring(data, pos);
			data = CUtil.substringFrom(data, pos+1);
		}

		serverName.value = name;
		serverVersion.value = version;
		serverInformation.value = information;
		serverLicense.value = CUtil.StringToInt(licenseStr);
		return 0;
	}

	int queryRemoteFile(String filePath, StringHolder keyValues, IntHolder keyValueCount)
	{
		int error;

		// Connect
		if (connectionType == LOGICAL_WIFI)
			error = connect(false);
		else if (connectionType == LOGICAL_BLUETOOTH)
			error = connect(true);
		else
			return 1;

		if (listener != null)	
			CUtil.resetIdleTimer(listener.context);

		// Check if connect was successful
		if (error != 0)
		{
			// Abort
			return error;
		}

		// Request remote file details
		String command = "2" + String.valueOf('\b') + CUtil.encryptText(filePath, sessionKey, true);

		// Send request to server
		if (!sendCommand("60", command))
		{
			finishSession();
			return 21;
		}

		// Receive reply from server
		if (!receivePacket())
		{
			finishSession();
			return 22;
		}
		else if (!replyCode.equals("61"))
		{
			finishSession();
			return 23;
		}

		// Check success result
		command = CUtil.decodeUtf8WithBom(receiveBuffer, receivedLength);
		if (command.startsWith("NOTOK"))
		{
			// Set error
			lastError = CUtil.substringFrom(command, 6);
			error = endCommunication();
			if (error != 0)
			{
				// Immediately abort
				finishSession();
				return -1;
			}

			// End session
			finishSession();
			return -1;
		}

		// Get file information
		keyValues.value = CUtil.fieldAtChar(command, 1, '\b');
		if (keyValues.value.equals(""))
			keyValueCount.value = 0;
		else
			keyValueCount.value = (int)CUtil.countChar(keyValues.value, '\u0002') + 1;

		// End communication
		error = endCommunication();
		if (error != 0)
		{
			// Immediately abort
			finishSession();
			return error;
		}

		// End session
		finishSession();
		return 0;
	}

	int queryRecordFields(String tableName, String keyField, StringHolder field1, StringHolder field2, StringHolder field11, StringHolder field12,
		StringHolder field13, StringHolder field14, StringHolder field15, StringHolder field21, StringHolder field22, StringHolder field23,
		StringHolder field24, StringHolder field25, StringHolder field31, StringHolder field32, StringHolder field33, StringHolder field34,
		StringHolder field35)
	{
		int error;

		// Connect
		if (connectionType == LOGICAL_WIFI)
			error = connect(false);
		else if (connectionType == LOGICAL_BLUETOOTH)
			error = connect(true);
		else
			return 1;

		if (listener != null)	
			CUtil.resetIdleTimer(listener.context);

		// Check if connect was successful
		if (error != 0)
		{
			// Abort
			return error;
		}

		// Request record fields
		String strSep = String.valueOf('\b');
		String command = "3" + strSep + CUtil.encryptText(tableName, sessionKey, true) + strSep + keyField;

		// Send request to server
		if (!sendCommand("60", command))
		{
			finishSession();
			return 21;
		}

		// Receive reply from server
		if (!receivePacket())
		{
			finishSession();
			return 22;
		}
		else if (!replyCode.equals("61"))
		{
			finishSession();
			return 23;
		}

		// Check success result
		command = CUtil.decodeUtf8WithBom(receiveBuffer, receivedLength);
		if (command.startsWith("NOTOK"))
		{
			// Set error
			lastError = CUtil.substringFrom(command, 6);
			error = endCommunication();
			if (error != 0)
			{
				// Immediately abort
				finishSession();
				return -1;
			}

			// End session
			finishSession();
			return -1;
		}

		// Get field map
		String fieldName = CUtil.fieldAtChar(command, 1, '\b');

		// Get first field
		String field = CUtil.fieldAtChar(fieldName, 0, '\u0002');
		int x = 0;
		while (!field.equals(""))
	 	{
			// Get field no
			int fieldNo = CUtil.StringToInt(CUtil.fieldAtChar(field, 0, '\u0003'));

			// Get field data
			String data = CUtil.fieldAtChar(field, 1, '\u0003');

			// Set field data
			switch (fieldNo)
			{
				case 1:
					field1.value = data;
					break;
				case 2:
					field2.value = data;
					break;
				case 11:
					field11.value = data;
					break;
				case 12:
					field12.value = data;
					break;
				case 13:
					field13.value = data;
					break;
				case 14:
					field14.value = data;
					break;
				case 15:
					field15.value = data;
					break;
				case 21:
					field21.value = data;
					break;
				case 22:
					field22.value = data;
					break;
				case 23:
					field23.value = data;
					break;
				case 24:
					field24.value = data;
					break;
				case 25:
					field25.value = data;
					break;
				case 31:
					field31.value = data;
					break;
				case 32:
					field32.value = data;
					break;
				case 33:
					field33.value = data;
					break;
				case 34:
					field34.value = data;
					break;
				case 35:
					field35.value = data;
					break;
			}

			// Get next field
			x += 1;
			field = CUtil.fieldAtChar(fieldName, x, '\u0002');
		}

		// End communication
		error = endCommunication();
		if (error != 0)
		{
			// Immediately abort
			finishSession();
			return error;
		}

		// End session
		finishSession();
		return 0;
	}

	// Update remote record fields. Returns status
	int updateFields(String tableName, String keyField, boolean fieldName1, String fieldData1, boolean fieldName2, String fieldData2, 
		boolean fieldName11, String fieldData11, boolean fieldName12, String fieldData12, boolean fieldName13, String fieldData13,
		boolean fieldName14, String fieldData14, boolean fieldName15, String fieldData15, boolean fieldName21, String fieldData21,
		boolean fieldName22, String fieldData22, boolean fieldName23, String fieldData23, boolean fieldName24, String fieldData24,
		boolean fieldName25, String fieldData25, boolean fieldName31, String fieldData31, boolean fieldName32, String fieldData32,
		boolean fieldName33, String fieldData33, boolean fieldName34, String fieldData34, boolean fieldName35, String fieldData35)
	{
		int error;

		// Connect
		if (connectionType == LOGICAL_WIFI)
			error = connect(false);
		else if (connectionType == LOGICAL_BLUETOOTH)
			error = connect(true);
		else
			return 1;

		if (listener != null)	
			CUtil.resetIdleTimer(listener.context);

		// Check if connect was successful
		if (error != 0)
		{
			// Abort
			return error;
		}

		String strSep = String.valueOf('\b');

		// Initialize data string
		String data = "";

		// Append selected fields
		if (fieldName1)
			data += String.valueOf('\u0002') + "1" + String.valueOf('\u0003') + fieldData1;

		if (fieldName2)
			data += String.valueOf('\u0002') + "2" + String.valueOf('\u0003') + fieldData2;

		if (fieldName11)
			data += String.valueOf('\u0002') + "11" + String.valueOf('\u0003') + fieldData11;

		if (fieldName12)
			data += String.valueOf('\u0002') + "12" + String.valueOf('\u0003') + fieldData12;

		if (fieldName13)
			data += String.valueOf('\u0002') + "13" + String.valueOf('\u0003') + fieldData13;

		if (fieldName14)
			data += String.valueOf('\u0002') + "14" + String.valueOf('\u0003') + fieldData14;

		if (fieldName15)
			data += String.valueOf('\u0002') + "15" + String.valueOf('\u0003') + fieldData15;

		if (fieldName21)
			data += String.valueOf('\u0002') + "21" + String.valueOf('\u0003') + fieldData21;

		if (fieldName22)
			data += String.valueOf('\u0002') + "22" + String.valueOf('\u0003') + fieldData22;

		if (fieldName23)
			data += String.valueOf('\u0002') + "23" + String.valueOf('\u0003') + fieldData23;

		if (fieldName24)
			data += String.valueOf('\u0002') + "24" + String.valueOf('\u0003') + fieldData24;

		if (fieldName25)
			data += String.valueOf('\u0002') + "25" + String.valueOf('\u0003') + fieldData25;

		if (fieldName31)
			data += String.valueOf('\u0002') + "31" + String.valueOf('\u0003') + fieldData31;

		if (fieldName32)
			data += String.valueOf('\u0002') + "32" + String.valueOf('\u0003') + fieldData32;

		if (fieldName33)
			data += String.valueOf('\u0002') + "33" + String.valueOf('\u0003') + fieldData33;

		if (fieldName34)
			data += String.valueOf('\u0002') + "34" + String.valueOf('\u0003') + fieldData34;

		if (fieldName35)
			data += String.valueOf('\u0002') + "35" + String.valueOf('\u0003') + fieldData35;

		// Skip over first delimiter
		data = CUtil.substringFrom(data, 1);

		String command = "4" + strSep + CUtil.encryptText(tableName, sessionKey, true) + strSep + keyField + strSep + data;

		// Send request to server
		if (!sendCommand("60", command))
		{
			finishSession();
			return 21;
		}

		// Receive reply from server
		if (!receivePacket())
		{
			finishSession();
			return 22;
		}
		else if (!replyCode.equals("61"))
		{
			finishSession();
			return 23;
		}

		// Check success result
		command = CUtil.decodeUtf8WithBom(receiveBuffer, receivedLength);
		if (command.startsWith("NOTOK"))
		{
			// Set error
			lastError = CUtil.substringFrom(command, 6);
			error = endCommunication();
			if (error != 0)
			{
				// Immediately abort
				finishSession();
				return -1;
			}

			// End session
			finishSession();
			return -1;
		}

		// End communication
		error = endCommunication();
		if (error != 0)
		{
			// Immediately abort
			finishSession();
			return error;
		}

		// End session
		finishSession();
		return 0;
	}

	int checkStatus(String tableName, String keyField, String errorFieldName, String errorCode, IntHolder logExists)
	{
		int error;

		// Connect
		if (connectionType == LOGICAL_WIFI)
			error = connect(false);
		else if (connectionType == LOGICAL_BLUETOOTH)
			error = connect(true);
		else
			return 1;

		if (listener != null)	
			CUtil.resetIdleTimer(listener.context);

		// Check if connect was successful
		if (error != 0)
		{
			// Abort
			return error;
		}

		// Request status check
		String strSep = String.valueOf('\b');
		String command = "5" + strSep + CUtil.encryptText(tableName, sessionKey, true) + strSep + keyField + strSep + companyCode + strSep + errorFieldName + strSep + errorCode;

		// Send request to server
		if (!sendCommand("60", command))
		{
			finishSession();
			return 21;
		}

		// Receive reply from server
		if (!receivePacket())
		{
			finishSession();
			return 22;
		}
		else if (!replyCode.equals("61"))
		{
			finishSession();
			return 23;
		}

		// Check file exists
		String data = CUtil.decodeUtf8WithBom(receiveBuffer, receivedLength);
		if (data.startsWith("NOTOK"))
			logExists.value = 0;
		else
			logExists.value = 1;

		// End communication
		error = endCommunication();
		if (error != 0)
		{
			// Immediately abort
			finishSession();
			return error;
		}

		// End session
		finishSession();
		return 0;
	}

	int executeRemoteCommand(String command, String fileName, int waitForResponse)
	{
		// Establish connection to server
		int connectResult, error;

		// Connect
		if (connectionType == LOGICAL_WIFI)
			connectResult = connect(false);
		else if (connectionType == LOGICAL_BLUETOOTH)
			connectResult = connect(true);
		else
			return 1;

		if (listener != null)	
			CUtil.resetIdleTimer(listener.context);

		// Check if connect was successful
		if (connectResult != 0)
		{
			// Abort
			return connectResult;
		}

		// Send file to server
		error = uploadLocalFile(command, fileName, waitForResponse);
		if (error != 0)
		{
			// Immediately abort, return error code
			finishSession();
			return error;
		}

		// Wait for reply from server
		if (!receivePacket())
		{
			reportStatus(2, getMessage(40), true);
			finishSession();
			return 18;
		}

		// Check returned code
		if (!replyCode.equals("23"))
		{
			reportStatus(2, getMessage(42), true);
			finishSession();
			return 19;
		}

		// Check response
		String response = CUtil.decodeUtf8WithBom(receiveBuffer, receivedLength);
		if (!CUtil.leftSubstring(response, 1).equals("1"))
		{
			reportStatus(2, CUtil.substringFrom(response, 1), true);
			finishSession();
			return 20;
		}

		// End communication
		connectResult = endCommunication();
		if (connectResult != 0)
		{
			// Immediately abort, return error code
			finishSession();
			return connectResult;
		}

		// End session
		finishSession();

		return 0;
	}

	int uploadLocalFile(String command, String fileName, int waitForResponse)
	{
		// Local temp file
		String fileName2, directory;

		// Create local temp directory
		File tempDir = new File(CUtil.toForwardSlashes(localDirectory+"\\"+TEMP_DIRECTORY+"\\"));
		tempDir.mkdirs();
		tempDir.mkdir();

		fileName = CUtil.toForwardSlashes(fileName);

		// get pathname and filename
		File file = new File(fileName);
		fileName2 = file.getName();
		directory = file.getParent();

		// Display progress message
		reportStatus(1, getMessage(23), false);

		// Display file name
		reportStatus(2, fileName2, false);

		// Compress file before sending
		if (listener != null)	
			CUtil.resetIdleTimer(listener.context);

		startKeepAlive();
		String error = CUtil.compressFile(2, fileName, CUtil.toForwardSlashes(localDirectory+"\\"+TEMP_DIRECTORY+"\\"+fileName2+".LZM"));
		if (!error.equals(""))
		{
			// Send error
			stopKeepAlive();
			sendLocked("97", "Error compressing file! "+error, 1);
			reportStatus(2, getMessage(26)+CUtil.toForwardSlashes(fileName2)+"\r\n"+error, true);
			return 16;
		}
		else
		{
			// Compression was successful, send file
			stopKeepAlive();
			if (listener != null)	
				CUtil.resetIdleTimer(listener.context);

			int packets = waitForResponse;

			// Remote function upload
			if (!uploadFileData("22", "C", fileName2+".LZM", CUtil.toForwardSlashes(localDirectory+"\\"+TEMP_DIRECTORY), retryCount, "", packets, command))
			{
				reportStatus(2, getMessage(27)+fileName+"\r\n"+lastServerError, true);
				return 17;
			}

			// Clear progress bar and status text
			reportStatus(1, "", false);
			reportStatus(2, "", false);
		}

		return 0;
	}

	int requestDataBlock(String dbPath, String dbPwd, int dbLCID,
		String profEntry, String userName, 
		String tableName, String fieldList, String keyValue, 
		int channelCount, boolean getNextBlock, int createLogs, 
		StringHolder data, StringHolder lastserverError, IntHolder datacount, StringHolder timeinfo)
	{
		// Establish connection to server
		int connectResult;

		// Connect
		if (connectionType == LOGICAL_WIFI)
			connectResult = connect(false);
		else if (connectionType == LOGICAL_BLUETOOTH)
			connectResult = connect(true);
		else
			return 1;

		if (listener != null)	
			CUtil.resetIdleTimer(listener.context);

		// Check if connect was successful
		if (connectResult != 0)
		{
			// Abort
			return connectResult;
		}

		// Send request to server
		String strSep = String.valueOf('\b');
		byte[] cmdData = CUtil.toUtf8Bytes(dbPath + strSep + dbPwd + strSep + CUtil.intToString(dbLCID) + strSep + profEntry + strSep + CUtil.encryptText(userName, sessionKey, true) + strSep + 
			tableName + strSep + fieldList + strSep + keyValue + strSep + CUtil.intToString(channelCount) + strSep + CUtil.booleanToFlag(getNextBlock) + strSep + CUtil.intToString(createLogs));
		if (!sendPacket("51", cmdData, cmdData.length, retryCount))
		{
			// Error occurred while sending command to server
			finishSession();
			return 21;
		}

		// Wait for reply from server
		if (!receivePacket())
		{
			reportStatus(2, getMessage(40), true);
			finishSession();
			return 22;
		}

		// Check returned code
		if (!replyCode.equals("52"))
		{
			reportStatus(2, getMessage(42), true);
			finishSession();
			return 23;
		}

		// Get string response from server
		cmdData = receiveBuffer;
		String response = CUtil.decodeUtf8WithBom(cmdData, receivedLength);

		// Check for NOTOK
		if (CUtil.leftSubstring(response, 5).equals("NOTOK"))
		{
			// Server replied with an error, set error and abort
			lastError = CUtil.substringFrom(response, 5);
			connectResult = endCommunication();
			if (connectResult != 0)
			{
				// Immediately abort
				finishSession();

				// Get integer error code and actual details
				int errorCode = CUtil.StringToInt(CUtil.substringBefore(lastError, strSep));
				lastError = CUtil.substringAfter(lastError, strSep);
				return errorCode;
			}

			// End session
			finishSession();

			// Get integer error code and actual details
			int errorCode = CUtil.StringToInt(CUtil.substringBefore(lastError, strSep));
			lastError = CUtil.substringAfter(lastError, strSep);
			return errorCode;
		}

		reportStatus(2, getMessage(44), true);

		// Get block data from server
		int dataLength = 0;
		int toReceive = CUtil.StringToInt(CUtil.substringFrom(response, 2));
		data.value = "";
		ByteArrayOutputStream received = new ByteArrayOutputStream();

		// Get header data packet
		if (!receivePacket())
		{
			reportStatus(2, getMessage(40), true);
			finishSession();
			return 22;
		}

		// Receive data packets
		reportPercent(0);

		while (replyCode.equals("14"))
		{
			received.write(receiveBuffer, 0, receivedLength);

			// Update data length
			dataLength += receivedLength;

			// Update progress value
			reportPercent((int)(dataLength*100L/toReceive));

			// Get next packet
			if (!receivePacket())
			{
				reportStatus(2, getMessage(40), true);
				reportPercent(-1);
				finishSession();
				return 22;
			}
		}

		reportPercent(-1);
		data.value = CUtil.decodeUtf8WithBom(received.toByteArray(), received.size());

		// Receive footer data packet
		if (!replyCode.equals("17"))
		{
			reportStatus(2, getMessage(42), true);
			finishSession();
			return 23;
		}

		// Get original data count
		response = CUtil.decodeUtf8WithBom(receiveBuffer, receivedLength);
		if (response.equals(""))
		{
			datacount.value = 200;
			timeinfo.value = "";
			lastserverError.value = "";
		}
		else
		{
			datacount.value = CUtil.StringToInt(CUtil.fieldAtChar(response, 0, '\b'));
			timeinfo.value = CUtil.fieldAtChar(response, 1, '\b');
			lastserverError.value = CUtil.fieldAtChar(response, 2, '\b');
		}

		// Display completion message
		reportStatus(2, getMessage(41), true);

		// Compare data received to amount expected
		if (dataLength != toReceive)
		{
			reportStatus(2, getMessage(40), true);
			finishSession();
			return 22;
		}

		// End communication
		connectResult = endCommunication();
		if (connectResult != 0)
		{
			// Immediately abort, return error code
			finishSession();
			return connectResult;
		}

		// End session
		finishSession();
		return 0;
	}

	int fetchDataBlock(String dataToFetch, byte[] dataToSend, int length, String tableName, String keyValue, ByteArrayHolder data, IntHolder datalength, boolean connect)
	{
		// Establish connection to server
		int connectResult;

		if (connect)
		{
			// Connect
			if (connectionType == LOGICAL_WIFI)
				connectResult = connect(false);
			else if (connectionType == LOGICAL_BLUETOOTH)
				connectResult = connect(true);
			else
				return 1;

			CUtil.resetIdleTimer(listener.context);

			// Check if connect was successful
			if (connectResult != 0)
			{
				return connectResult;
			}
		}

		// Send name of file to fetch
		String strSep = String.valueOf('\b');
		byte[] cmdData = CUtil.toUtf8Bytes(dataToFetch + strSep + tableName + strSep + keyValue);
		String response;
		if (!sendPacket("53", cmdData, cmdData.length, retryCount))
		{
			// Error occurred while sending command to server
			finishSession();
			return 21;
		}

		// Send data packet containing client data
		if (!sendPacket("54", dataToSend, length, retryCount))
		{
			// Error occurred while sending command to server
			finishSession();
			return 22;
		}

		// Wait for reply from server
		if (!receivePacket())
		{
			reportStatus(2, getMessage(40), true);
			finishSession();
			return 23;
		}

		// Check returned code
		if (!replyCode.equals("52"))
		{
			reportStatus(2, getMessage(42), true);
			finishSession();
			return 24;
		}

		// Get string response from server
		cmdData = receiveBuffer;
		response = CUtil.decodeUtf8WithBom(cmdData, receivedLength);

		// If data is NOTOK, return error
		if (CUtil.leftSubstring(response, 5).equals("NOTOK"))
		{
			// Server replied with an error, set error and abort
			lastError = CUtil.substringFrom(response, 5);
			connectResult = endCommunication();
			if (connectResult != 0)
			{
				// Immediately abort, return error code
				finishSession();

				// Get integer error code and actual details
				int errorCode = CUtil.StringToInt(CUtil.substringBefore(lastError, strSep));
				lastError = CUtil.substringAfter(lastError, strSep);

				return errorCode;
			}

			// End session
			finishSession();

			// Get integer error code and actual details
			int errorCode = CUtil.StringToInt(CUtil.substringBefore(lastError, strSep));
			lastError = CUtil.substringAfter(lastError, strSep);

			return errorCode;
		}

		reportStatus(2, getMessage(44), false);

		// Get block data from server
		int dataLength = 0;
		datalength.value = CUtil.StringToInt(CUtil.substringFrom(response, 2));

		// Allocate buffer
		data.bytes = new byte[datalength.value+1];

		// Get header data packet
		if (!receivePacket())
		{
			reportStatus(2, getMessage(40), true);
			finishSession();
			return 25;
		}

		reportPercent(0);

		// Add data received to array
		while (replyCode.equals("14"))
		{
			// Extract data packet
			System.arraycopy(receiveBuffer, 0, data.bytes, dataLength, receivedLength);

			// Update data length
			dataLength += receivedLength;

			// Update progress value
			reportPercent((int)(dataLength*100L/datalength.value));

			// Get next packet
			if (!receivePacket())
			{
				reportStatus(2, getMessage(40), true);
				finishSession();
				return 26;
			}
		}


		// Receive footer data packet
		if (!replyCode.equals("17"))
		{
			reportStatus(2, getMessage(42), true);
			finishSession();
			return 27;
		}
		reportStatus(2, getMessage(41), false);

		// Compare data received to amount expected
		if (dataLength != datalength.value)
		{
			reportStatus(2, getMessage(40), true);
			finishSession();
			return 28;
		}
		data.bytes[dataLength] = 0x0; // Append null to data received

		// End communication
		connectResult = endCommunication();
		if (connectResult != 0)
		{
			// Immediately abort, return error code
			finishSession();
			return connectResult;
		}

		// End session
		finishSession();
		return 0;
	}
}
