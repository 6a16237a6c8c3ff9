/*
 * Reads text from a device on a serial port, a Bluetooth serial socket or a TCP socket, and passes
 * each message to the form dialog's onBarcodeScanned. A connect method stores its settings and
 * starts one reader thread in readLoop; when deferred it opens nothing, and the reader's first
 * read opens the link through the same method with deferred false. readData picks the reader for
 * connectionType; each reader reopens a null handle and drops the handle on a read error, so a
 * lost link is retried. Messages are delivered only while listening, and disconnect asks the
 * reader to stop and closes every handle.
 */
package com.milerel.kclientlibv40;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import android_serialport_api.SerialPort;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * Holds the link handles, the stored settings and the flags shared between the caller's thread and
 * the reader thread.
 */
public class BarcodeScanner3
{
	/**
	 * Returns 0 on success, or a negative code with lastError set: -602 when the port cannot be
	 * opened after all tries, -915 when no reader thread exists. The remaining settings are stored
	 * for the reader's reconnects.
	 */
	public int connectSerial(String device, int speed, int dataBits, int parity, String flowControl, boolean details, String terminator, boolean deferred, int tries)
	{
		// A reconnect made by readSerial runs on the reader thread and must not clear a stop that
		// disconnect has raised; any other caller starts from an unstopped state.
		if (Thread.currentThread() != readerThread) stopRequested = false;

		// Deferred mode only records the settings and starts the reader; the port is first opened
		// when readSerial finds serialPort null, and connected is reported true before that
		// happens.
		if (deferred)
		{
			connectionType = ConnectionType.SERIAL;
			this.terminator = terminator;

			serialPath = device;
			baudRate = speed;
			this.dataBits = dataBits;
			this.parity = parity;
			this.flowControl = flowControl;
			rtsCts = details;

			// Only one reader per instance: a reconnect made from the reader thread finds the
			// field set and starts nothing new.
			if (readerThread == null)
			{
				readerThread = new Thread(new Runnable() { public void run() { readLoop(); } });
				if (readerThread != null) readerThread.start();
			}

			if (readerThread != null) connected = true; 
			else { lastError = "Error creating scanner thread!"; return -915; }
			return 0;
		}
		
		try
		{
			serialPort = new SerialPort(new File(device), speed, 0);
		}
		catch (Exception e)
		{
			// tries is the total number of attempts with no pause between them: tries 3 opens up
			// to three times, and tries 1 or less fails on the first error with -602.
			if (tries > 1) return connectSerial(device, speed, dataBits, parity, flowControl, details, terminator, deferred, tries - 1);
			lastError = "Error opening port " + device + "!\r\n" + CUtil.exceptionText(e);
			return -602;
		}

		// Settings and the connection type are stored only after the port opened, so a failed
		// non-deferred call leaves the earlier settings in place.
		this.terminator = terminator;
		connectionType = ConnectionType.SERIAL;

		serialPath = device;
		baudRate = speed;
		this.dataBits = dataBits;
		this.parity = parity;
		this.flowControl = flowControl;
		rtsCts = details;

		if (readerThread == null)
		{
			readerThread = new Thread(new Runnable() { public void run() { readLoop(); } });
			if (readerThread != null) readerThread.start();
		}

		if (readerThread != null) connected = true; 
		else { lastError = "Error creating scanner thread!"; return -915; }
		return 0;
	}

	/**
	 * Returns 0, -702 when the adapter is missing, -703 when the adapter is off, the address is
	 * invalid or no socket opens, and -915 without a reader thread. Deferred mode leaves all of
	 * these checks to readBluetooth.
	 */
	public int connectBluetooth(String mac, String terminator, boolean deferred, int tries)
	{
		if (Thread.currentThread() != readerThread) stopRequested = false;

		if (deferred)
		{
			connectionType = ConnectionType.BLUETOOTH;
			this.terminator = terminator;

			btAddress = mac;

			if (readerThread == null)
			{
				readerThread = new Thread(new Runnable() { public void run() { readLoop(); } });
				if (readerThread != null) readerThread.start();
			}

			if (readerThread != null) connected = true; 
			else { lastError = "Error creating scanner thread!"; return -915; }
			return 0;
		}
		
		// Normalizes the address so that 'aa-bb-cc-dd-ee-ff' becomes 'AA:BB:CC:DD:EE:FF', the
		// upper-case colon form that checkBluetoothAddress accepts.
		mac = mac.replace('-', ':').toUpperCase().trim();

		// Adapter, disabled and address failures return at once without using the remaining tries.
		BluetoothAdapter adapter = CDadosCarregados.bluetoothAdapter;
		if (adapter == null) { lastError = "Error retrieving Bluetooth Adapter instance!"; return -702; }
		if (!adapter.isEnabled()) { lastError = "Bluetooth Adapter is disabled!"; return -703; }
		if (!BluetoothAdapter.checkBluetoothAddress(mac)) { lastError = "Invalid Bluetooth MAC address!"; return -703; }
		
		BluetoothDevice device = adapter.getRemoteDevice(mac);
		
		if (device == null)
		{
			// Retries pass the already normalized address and one fewer try, so tries 2 gives two
			// attempts.
			if (tries > 1) return connectBluetooth(mac, terminator, deferred, tries - 1);
			lastError = "Error connecting to Bluetooth device!";
			return -703;
		}
		
		StringHolder errorReason = new StringHolder("");
		// When no socket results, the reason text left in errorReason is appended to lastError.
		BluetoothSocket sok = CUtil.connectBluetoothSocket(adapter, device, CDadosCarregados.sppUuid, errorReason);
		if (sok == null)
		{
			if (tries > 1) return connectBluetooth(mac, terminator, deferred, tries - 1);
			lastError = "Error connecting to Bluetooth device!\r\n" + errorReason.value;
			return -703;
		}
		
		// The socket is stored only on success, so a null bluetoothSocket is what makes
		// readBluetooth reconnect.
		bluetoothSocket = sok;

		this.terminator = terminator;
		connectionType = ConnectionType.BLUETOOTH;

		btAddress = mac;

		if (readerThread == null)
		{
			readerThread = new Thread(new Runnable() { public void run() { readLoop(); } });
			if (readerThread != null) readerThread.start();
		}

		if (readerThread != null) connected = true; 
		else { lastError = "Error creating scanner thread!"; return -915; }
		return 0;
	}

	/**
	 * Unlike the other connect methods this makes a single attempt. Returns 0, -702 when the host
	 * cannot be resolved, -703 when the connection fails, -915 without a reader thread.
	 */
	public int connectSocket(String host, int port, String terminator, boolean deferred)
	{
		if (Thread.currentThread() != readerThread) stopRequested = false;

		if (deferred)
		{
			connectionType = ConnectionType.SOCKET;
			this.terminator = terminator;

			this.host = host;
			this.port = port;

			if (readerThread == null)
			{
				readerThread = new Thread(new Runnable() { public void run() { readLoop(); } });
				if (readerThread != null) readerThread.start();
			}

			if (readerThread != null) connected = true; 
			else { lastError = "Error creating scanner thread!"; return -915; }
			return 0;
		}

		int octet0, octet1, octet2, octet3;

		byte[] destination = new byte[4];
		
		octet0 = 0;
		octet1 = 0;
		octet2 = 0;
		octet3 = 0;
		boolean ok = true;

		// Use the host as a literal dotted IPv4 address when it parses as one, else resolve it by name
		int pos = host.indexOf('.');
		// A position of 0 means a leading dot and -1 means no dot at all; both rule out a literal
		// address.
		if (pos <= 0) ok = false;
		String s = "";
		if (ok)
		{
			s = CUtil.leftSubstring(host, pos);
			if ((s.length() == 0) || !CUtil.isDigitsOnly(s, s.length())) ok = false;
		}
		if (ok)
		{
			octet0 = CUtil.StringToInt(s);
			if ((octet0 < 0) || (octet0 > 255)) ok = false;
		}
		
		if (ok)
		{
			// The search starts after a dot at a positive position, so endpos is either -1 or past
			// pos, and the test only catches a missing dot.
			int endpos = host.indexOf('.', pos + 1);
			if (endpos <= 0) ok = false;
			if (ok)
			{
				s = CUtil.midSubstring(host, pos + 1, endpos - pos - 1);
				if ((s.length() == 0) || !CUtil.isDigitsOnly(s, s.length())) ok = false;
			}
			if (ok)
			{
				octet1 = CUtil.StringToInt(s);
				if ((octet1 < 0) || (octet1 > 255)) ok = false;
			}

			if (ok)
			{
				pos = endpos;
				endpos = host.indexOf('.', pos + 1);
				if (endpos <= 0) ok = false;
				if (ok)
				{
					s = CUtil.midSubstring(host, pos + 1, endpos - pos - 1);
					if ((s.length() == 0) || !CUtil.isDigitsOnly(s, s.length())) ok = false;
				}
				if (ok)
				{
					octet2 = CUtil.StringToInt(s);
					if ((octet2 < 0) || (octet2 > 255)) ok = false;
				}

				if (ok)
				{
					s = CUtil.substringFrom(host, endpos + 1);
					if ((s.length() == 0) || !CUtil.isDigitsOnly(s, s.length())) ok = false;
				}
				if (ok)
				{
					octet3 = CUtil.StringToInt(s);
					if ((octet3 < 0) || (octet3 > 255)) ok = false;
				}
			}
		}
		if (ok)
		{
			// The casts keep the low eight bits, so 200 is stored as -56 and getByAddress reads
			// the same bits back as 200.
			destination[0] = (byte)octet0;
			destination[1] = (byte)octet1;
			destination[2] = (byte)octet2;
			destination[3] = (byte)octet3;
		}

		InetSocketAddress address;
		
		if (ok)
		{
			// With a four-byte array getByAddress builds the address without any name lookup.
			try { address = new InetSocketAddress(InetAddress.getByAddress(destination), port); }
			catch (UnknownHostException e)
			{
				lastError = "Unable to connect to host!\r\n" + e.getMessage();
				return -702;
			}
		}
		else
		{
			// Resolving a name can involve a DNS query, which blocks the calling thread, the
			// reader thread when this is a reconnect.
			try { address = new InetSocketAddress(InetAddress.getByName(host), port); }
			catch (UnknownHostException e)
			{
				lastError = "Unable to connect to host!\r\n" + e.getMessage();
				return -702;
			}
		}
		
		Socket sok = new Socket();
		// connect without a timeout argument waits until the connection is made or the system
		// gives up.
		try { sok.connect(address); }
		catch (Exception e)
		{
			lastError = "Error connecting the socket!\r\n" + e.getMessage();
			return -703;
		}
		// The handle is stored only after a successful connect, which is what readSocket tests to
		// decide on a reconnect.
		socket = sok;

		this.terminator = terminator;
		connectionType = ConnectionType.SOCKET;

		this.host = host;
		this.port = port;

		if (readerThread == null)
		{
			readerThread = new Thread(new Runnable() { public void run() { readLoop(); } });
			if (readerThread != null) readerThread.start();
		}

		if (readerThread != null) connected = true; 
		else { lastError = "Error creating scanner thread!"; return -915; }
		return 0;
	}

	/**
	 * Returns 0, or -705 when closing the TCP or Bluetooth socket threw; serial close errors are
	 * ignored.
	 */
	public int disconnect()
	{
		// The stop flag is raised before the handles close, so a reader woken by a closed stream
		// sees it and leaves instead of reconnecting.
		stopRequested = true;

		int result = 0;

		if (socket != null)
		{
			try { socket.shutdownInput(); } catch (Exception e) {}
			try { socket.shutdownOutput(); } catch (Exception e) {}
			try { socket.close(); } catch (Exception e) { result = -705; } 
			socket = null;
		}
		
		// A local copy is taken because the reader thread may set the field to null at the same
		// time after a read error.
		BluetoothSocket sok = bluetoothSocket;
		if (sok != null)
		{
			try { sok.close(); } catch (Exception e) { result = -705; }
			bluetoothSocket = null;				
		}

		SerialPort port = serialPort;
		if (port != null)
		{
			try { port.close(); }
			catch (Exception e) {}
			serialPort = null;
		}
		
		if (readerThread != null)
		{
			// Waits at most six seconds; the reference is cleared even if the thread has not
			// ended, so a later connect starts a new reader.
			try { readerThread.join(6000); } catch (Exception e) {}
			readerThread = null;
		}

		connected = false;
		listening = false;
		return result;
	}

	/**
	 * Fails with -912 unless a connect call succeeded; the tag is passed with every delivered
	 * message. A deferred connect counts as connected before its link is open.
	 */
	public int startListening(String tag)
	{
		if (!connected) { lastError = "Not connected!"; return -912; }
		this.tag = tag;
		listening = true;
		return 0;
	}

	/**
	 * Keeps the link and the reader running; messages read meanwhile are still split and then
	 * dropped.
	 */
	public int stopListening()
	{
		if (!connected) { lastError = "Not connected!"; return -912; }
		listening = false;
		return 0;
	}
	
	/**
	 * Text of the most recent failure; successful calls leave it unchanged.
	 */
	public String lastError = "";
	
	/**
	 * Volatile because the reader thread reads listening and stopRequested while other threads
	 * change them.
	 */
	volatile boolean listening = false;
	boolean connected = false;
	volatile boolean stopRequested = false;
	String tag = "";
	/**
	 * The thread running readLoop; null until the first connect and again after disconnect.
	 */
	Thread readerThread = null;
	
	SerialPort serialPort = null;
	BluetoothSocket bluetoothSocket = null;
	Socket socket = null;

	// Reads until stopped, splitting the data on the terminator and delivering each piece while listening
	void readLoop()
	{
		String
			msg,
			s;
		int pos;
		
		while (true)
		{
			if (stopRequested) break;

			// A fresh message starts only after an empty-terminator delivery or a stop; with a
			// terminator, a trailing partial piece stays in msg across reads.
			msg = "";
			
			while (true)
			{
				if (stopRequested) break;
				s = readData();
				// Checked again after the blocking read so data arriving during shutdown is not
				// delivered.
				if (stopRequested) break;
				msg += s;
				if (!msg.equals(""))
				{
					// With no terminator each non-empty chunk returned by readData is one message,
					// however the device split it.
					if (terminator.equals(""))
					{
						if (listening) deliverData(msg);
						break;
					}
					else
					{
					    // Every complete piece is cut off in turn and the remainder kept: with
					    // terminator '\r', reads '123\r45' and '6\r' deliver '123' and then '456';
					    // two terminators in a row deliver an empty string.
					    pos = msg.indexOf(terminator);
					    while (pos >= 0)
					    {
					    	// Pieces are consumed whether or not anyone is listening, so text read
					    	// before startListening is never delivered later.
					    	if (listening) deliverData(CUtil.leftSubstring(msg, pos));
					    	msg = CUtil.substringFrom(msg, pos + terminator.length());
					    	pos = msg.indexOf(terminator);
					    }
					}
				}
			}
		}		
	}
	
	/**
	 * Called on the reader thread, so onBarcodeScanned runs there and not on the thread that
	 * connected.
	 */
	void deliverData(String msg)
	{
		CDadosCarregados.formDialog.onBarcodeScanned(tag, msg, "", "");
	}

	String readData()
	{
		if (stopRequested) return "";
		
		// Dispatches on the type set by the last connect call; UNDEFINED yields an empty string.
		if (connectionType == ConnectionType.SERIAL) return readSerial();
		else if (connectionType == ConnectionType.BLUETOOTH) return readBluetooth();
		else if (connectionType == ConnectionType.SOCKET) return readSocket();
		
		return "";
	}

	/**
	 * Returns one burst of text, or an empty string after a stop, a failed reopen or a read error.
	 * Bytes keep being gathered until a 100 ms pause with none available, so a code sent in
	 * several small packets comes back as one string.
	 */
	String readSerial()
	{
	    String result = "";
	    byte[] additional = new byte[64];
	    int count = 0;

	    // A null port means the link was never opened or was dropped after an error; reopening
	    // uses one try and on failure sleeps a second, so the reader retries about once a second.
	    if (serialPort == null) connectSerial(serialPath, baudRate, dataBits, parity, flowControl, rtsCts, terminator, false, 1);
		if (serialPort == null) { CUtil.sleepMillis(1000); return ""; }

	    while (true)
	    {
	        if (stopRequested) return "";

			// Blocks until input arrives; -1 means the stream ended and is handled like an error
			// by closing and nulling the port.
			try { count = serialPort.getInputStream().read(additional, 0, additional.length); }
			catch (Exception e)
			{
				if (serialPort != null)
				{
					try { serialPort.close(); } catch (Exception e1) {}
					serialPort = null;
				}
		        break;
			}

			if (count < 0)
			{
				if (serialPort != null)
				{
					try { serialPort.close(); } catch (Exception e) {}
					serialPort = null;
				}
				break;
			}

	        if (count > 0)
	        {
	            // Only the first count bytes of the buffer hold new data, hence count is passed
	            // along.
	            result += CUtil.bytesToCharsPrefix(additional, count);

				try
				{
					// After the first chunk one 100 ms wait is allowed when nothing is pending; a
					// second empty check ends the message.
					count = serialPort.getInputStream().available();
					if (count <= 0) { CUtil.sleepMillis(100); count = serialPort.getInputStream().available(); }
					if (count > 0) count = serialPort.getInputStream().read(additional, 0, additional.length);
	  	        }
	  	        catch (Exception e)
				{
					if (serialPort != null)
					{
						try { serialPort.close(); } catch (Exception e1) {}
						serialPort = null;
					}
					// Text gathered before the error is still returned; the null port makes the
					// next call reopen.
					return result;
				}

				while (count > 0)
				{
		            result += CUtil.bytesToCharsPrefix(additional, count);

					try
					{
						count = serialPort.getInputStream().available();
						if (count <= 0) { CUtil.sleepMillis(100); count = serialPort.getInputStream().available(); }
						if (count > 0) count = serialPort.getInputStream().read(additional, 0, additional.length);
	  	  	        }
	  	  	        catch (Exception e)
					{
						if (serialPort != null)
						{
							try { serialPort.close(); } catch (Exception e1) {}
							serialPort = null;
						}
						return result;
					}
				}

				return result;
	        }
	    }

	    return "";
	}

	/**
	 * Same gathering as readSerial over the Bluetooth socket's input stream, reconnecting through
	 * connectBluetooth with one try when the socket is null.
	 */
	String readBluetooth()
	{
	    String result = "";
	    byte[] additional = new byte[64];
	    int count = 0;

	    if (bluetoothSocket == null) connectBluetooth(btAddress, terminator, false, 1);
		if (bluetoothSocket == null) { CUtil.sleepMillis(1000); return ""; }
		
	    while (true)
	    {
	        if (stopRequested) return "";

			try { count = bluetoothSocket.getInputStream().read(additional, 0, additional.length); }
			catch (Exception e)
			{
				if (bluetoothSocket != null)
				{
					try { bluetoothSocket.close(); } catch (Exception e1) {}
					bluetoothSocket = null;
				}
		        break;
			}

			if (count < 0)
			{
				if (bluetoothSocket != null)
				{
					try { bluetoothSocket.close(); } catch (Exception e) {}
					bluetoothSocket = null;
				}
				break;
			}

	        if (count > 0)
	        {
	            result += CUtil.bytesToCharsPrefix(additional, count);

				try
				{
					count = bluetoothSocket.getInputStream().available();
					if (count <= 0) { CUtil.sleepMillis(100); count = bluetoothSocket.getInputStream().available(); }
					if (count > 0) count = bluetoothSocket.getInputStream().read(additional, 0, additional.length);
	  	        }
	  	        catch (Exception e)
				{
					if (bluetoothSocket != null)
					{
						try { bluetoothSocket.close(); } catch (Exception e1) {}
						bluetoothSocket = null;
					}
					return result;
				}

				while (count > 0)
				{
		            result += CUtil.bytesToCharsPrefix(additional, count);

					try
					{
						count = bluetoothSocket.getInputStream().available();
						if (count <= 0) { CUtil.sleepMillis(100); count = bluetoothSocket.getInputStream().available(); }
						if (count > 0) count = bluetoothSocket.getInputStream().read(additional, 0, additional.length);
	  	  	        }
	  	  	        catch (Exception e)
					{
						if (bluetoothSocket != null)
						{
							try { bluetoothSocket.close(); } catch (Exception e1) {}
							bluetoothSocket = null;
						}
						return result;
					}
				}

				return result;
	        }
	    }

	    return "";
	}

	/**
	 * Same result as readSerial over the TCP socket, but pauses are detected with read timeouts
	 * instead of available().
	 */
	String readSocket()
	{
		String result = "";

		if (socket == null) connectSocket(host, port, terminator, false);
		if (socket == null) { CUtil.sleepMillis(1000); return ""; }

		// Starts non-zero only so the variable is defined; each pass overwrites it.
		int count = 1;
	    byte[] additional = new byte[64];

	    while (true)
	    {
	        if (stopRequested) break;

	        try
	        {
	        	// A 3-second timeout wakes the blocking read regularly so stopRequested is checked
	        	// even while the device is silent; a timeout counts as zero bytes and the loop
	        	// reads again.
	        	socket.setSoTimeout(3000);
				count = socket.getInputStream().read(additional, 0, additional.length);
	        }
	        catch (SocketTimeoutException e) { count = 0; }
			catch (Exception e)
			{
				// Any other error, and likewise end of stream, closes the socket and returns
				// empty; the next call reconnects.
				if (socket != null)
				{
					try { socket.shutdownInput(); } catch (Exception e1) {}
					try { socket.shutdownOutput(); } catch (Exception e1) {}
					try { socket.close(); } catch (Exception e1) {} 
					socket = null;
					return "";
				}
			}

			if (count < 0)
			{
				if (socket != null)
				{
					try { socket.shutdownInput(); } catch (Exception e) {}
					try { socket.shutdownOutput(); } catch (Exception e) {}
					try { socket.close(); } catch (Exception e) {} 
					socket = null;
					return "";
				}
			}

	        if (count > 0)
	        {
	            result += CUtil.bytesToCharsPrefix(additional, count);

				try
				{
					// After the first chunk the timeout drops to 100 ms, and gathering ends at the
					// first read that waits that long; the setting stays at 100 ms until the next
					// call sets 3 seconds again.
					socket.setSoTimeout(100);
					count = socket.getInputStream().read(additional, 0, additional.length);
				}
				catch (SocketTimeoutException e) { count = 0; }
				catch (Exception e)
				{
					count = 0;
					if (socket != null)
					{
						try { socket.shutdownInput(); } catch (Exception e1) {}
						try { socket.shutdownOutput(); } catch (Exception e1) {}
						try { socket.close(); } catch (Exception e1) {} 
						socket = null;
						return result;
					}
				}
	        
				while (count > 0)
				{
		            result += CUtil.bytesToCharsPrefix(additional, count);

					try
					{
						count = socket.getInputStream().read(additional, 0, additional.length);
					}
					catch (SocketTimeoutException e) { count = 0; }
					catch (Exception e)
					{
						count = 0;
						if (socket != null)
						{
							try { socket.shutdownInput(); } catch (Exception e1) {}
							try { socket.shutdownOutput(); } catch (Exception e1) {}
							try { socket.close(); } catch (Exception e1) {} 
							socket = null;
							return result;
						}
					}
				}

				return result;
	        }
	    }

	    return result;
	}

	/**
	 * Separator that ends each message; an empty string makes each read chunk a message of its
	 * own.
	 */
	String terminator = "";
	
	/**
	 * UNDEFINED until a connect method runs; selects the reader used by readData.
	 */
	public enum ConnectionType { UNDEFINED, SERIAL, BLUETOOTH, SOCKET };
	ConnectionType connectionType = ConnectionType.UNDEFINED;
	
	/**
	 * Kept so the reader thread can reconnect to the same host and port.
	 */
	String host = "";
	int port = 0;
	
	/**
	 * Address as given to the last connect call; after a non-deferred connect it holds the
	 * normalized form.
	 */
	String btAddress = "";
	
	/**
	 * Serial settings kept for the reconnects made by readSerial.
	 */
	String serialPath;
	int baudRate;
	int dataBits;
	int parity;
	String flowControl;
	boolean rtsCts;
	
    /**
     * Finalization runs disconnect so the handles are closed, then always calls the superclass
     * finalizer.
     */
    @Override
	protected void finalize() throws Throwable
    {
        try { disconnect(); } finally { super.finalize(); }
    }

}
