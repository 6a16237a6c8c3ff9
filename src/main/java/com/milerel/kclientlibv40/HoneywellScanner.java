/*
 * Wraps a Honeywell DecodeManager for barcode reading and routes every operation to a
 * HoneywellScanner2 instance when the manager cannot be created or never reports ready. connect
 * creates the manager and blocks up to 1.5 s on initLock until the message handler signals
 * readiness. Decoded results arrive at that same handler: while scan is waiting they are passed
 * back through scanLock and scanDone, otherwise they go to the loaded form together with dataKey
 * and dataField. Symbology codes are translated to and from native IDs through CharCodes. Methods
 * return 0 on success, or a negative code with lastError set.
 */
package com.milerel.kclientlibv40;

import android.content.Context;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Message;

import com.honeywell.decodemanager.DecodeManager;
import com.honeywell.decodemanager.SymbologyConfigs;
import com.honeywell.decodemanager.barcode.DecodeResult;
import com.honeywell.decodemanager.barcode.SymbologyConfig;
import com.honeywell.decodemanager.symbologyconfig.SymbologyConfigCodeEan13;
import com.honeywell.decodemanager.symbologyconfig.SymbologyConfigCodeEan8;
import com.honeywell.decodemanager.symbologyconfig.SymbologyConfigCodeUPCA;
import com.honeywell.decodemanager.symbologyconfig.SymbologyConfigCodeUPCE;

import java.util.concurrent.atomic.AtomicBoolean;

public class HoneywellScanner
{
	// Honeywell libs
	private DecodeManager decodeManager=null;
	private String lastError="";
	/**
	 * Read by isScanning. scan sets it to the opposite of its trigger argument for the duration of
	 * the call and restores the earlier value on every return path.
	 */
	private AtomicBoolean continuousMode=new AtomicBoolean(false);
	private String dataKey="";
	private String dataField="";
	/**
	 * True from a successful doDecode in startDecode until stopDecode, so neither call acts twice.
	 */
	private AtomicBoolean decodeActive=new AtomicBoolean(false);
	private ToneGenerator beeper=null;

	// Initialization
	private final Object initLock=new Object();
	/**
	 * Set only by the handler's ready message; connect clears it before creating the manager and
	 * checks it after the wait.
	 */
	private final AtomicBoolean initialized=new AtomicBoolean(false);

	// Trigger
	private volatile boolean waitingForScan=false;
	/**
	 * Replaced on each scan call; the handler notifies whichever instance is current at the time.
	 */
	private Object scanLock=null;
	private AtomicBoolean scanDone=null;
	/**
	 * Written by the handler and read by scan only after scanDone is true.
	 */
	private DecodeResult lastResult=null;

	// Alternative integration
	private HoneywellScanner2 fallbackScanner=null;



	/**
	 * With the fallback active its own message is reported, since the methods routed to it leave
	 * lastError untouched.
	 */
	public String getErrorMessage()
	{
		if (fallbackScanner!=null)
			return fallbackScanner.getErrorMessage();
		else
			return lastError;
	}




	public boolean isScanning()
	{
		return (continuousMode.get() || decodeActive.get());
	}




	public boolean isConnected()
	{
		return (decodeManager!=null || fallbackScanner!=null);
	}




	/**
	 * Returns 0 when the manager is ready; otherwise it returns connectFallback's result, whose
	 * codes come from HoneywellScanner2. Any earlier connection is released first, so connect can
	 * be repeated.
	 */
	public int connect(Context ctx)
	{

		// Release previous connetion
		disconnect();

		// Initialize scanner
		try
		{
			initialized.set(false);	// Set by the message handler
			decodeManager=new DecodeManager(ctx, messageHandler);

			// Wait for initialization
			synchronized(initLock)
			{
				try
				{
					// The wait ends on notify, on timeout or spuriously; the initialized flag, not
					// the wakeup, decides whether the manager is usable.
					initLock.wait(1500);
				}
				catch (Exception e)
				{
				}

				// Failed to initialize?
				if (!initialized.get())
				{
					// Releases the half-built manager before trying the fallback.
					disconnect();
					decodeManager=null;
					lastError="Error initializing sanner!";
					return connectFallback(ctx);
				}
			}

			// Prepare beeper
			beeper=new ToneGenerator(1,100);

		}
		catch (Exception e)
		{
			lastError="Error creating decodeManager object!\r\n" + CUtil.exceptionText(e);
			return connectFallback(ctx);
		}

		return 0;

	}



	/**
	 * The fallback is kept only when its init returns 0, so after a failed fallback isConnected
	 * stays false.
	 */
	public int connectFallback(Context ctx)
	{
	HoneywellScanner2 localFallbackScanner=new HoneywellScanner2();
	int rc;

		rc=localFallbackScanner.init(ctx);
		if (rc==0)
			fallbackScanner=localFallbackScanner;

		return rc;
	}




	/**
	 * Releases the beeper, then the manager, then the fallback. A failure releasing the manager
	 * returns -911 before the fallback is reached.
	 */
	public int disconnect()
	{
	int rc;

		// Release previous beeper
		if (beeper!=null)
		{
			beeper.release();
			beeper=null;
		}

		// Release previous connetion
		if (decodeManager!=null)
		{
			try
			{
				decodeManager.release();
				decodeManager=null;
			}
			catch (Exception e)
			{
				lastError="Error releasing decodeManager resources!\r\n" + CUtil.exceptionText(e);
				return -911;
			}
		}

		if (fallbackScanner!=null)
		{
			rc=fallbackScanner.release();
			lastError=fallbackScanner.getErrorMessage();
			fallbackScanner=null;
			return rc;	// Note error codes are from HoneywellScanner2
		}

		return 0;
	}




	/**
	 * With the fallback active the call and its return code go straight to
	 * HoneywellScanner2.enableScan. Switching continuous mode off cancels a running decode first.
	 * The key and field are stored for the handler to attach to later unsolicited scans.
	 */
	public int setContinuousMode(boolean continuous, String dataKey, String dataField)
	{

		// Fallback scanner in use?
		if (fallbackScanner!=null)
			return fallbackScanner.enableScan(continuous, dataKey, dataField);

		if (decodeManager==null)
		{
			lastError="Not connected to scanner!";
			return -912;
		}

		// Prepare decode settings
		this.dataKey=dataKey;
		this.dataField=dataField;
		if (continuousMode.get() && !continuous)
			stopDecode();
		continuousMode.set(continuous);

		return 0;
	}




	/**
	 * Requests a decode limited to 30000 ms; decodeActive becomes true only if doDecode returns
	 * without throwing, and exceptions are swallowed.
	 */
	public void startDecode()
	{
		if (decodeActive.get())
			return;

		// Activate trigger (if available)
		try
		{
			decodeManager.doDecode(30000);
			decodeActive.set(true);
		}
		catch (Exception e)
		{
		}
	}




	public void stopDecode()
	{
		if (!decodeActive.get())
			return;
		try
		{
			decodeManager.cancelDecode();
		}
		catch (Exception e)
		{
		}
		// Cleared even when cancelDecode throws, so a later startDecode can start again.
		decodeActive.set(false);
	}




	// Enable/disable symbologies
	int enableSymbologies(int[] enablePrm, int enableCount)
	{
	int[] nativeArray;
	int nativeCount;
	int rc;
	SymbologyConfigs config=new SymbologyConfigs();
	SymbologyConfigCodeEan13 configEan13;
	SymbologyConfigCodeEan8 configEan8;
	SymbologyConfigCodeUPCA configUpcA;
	SymbologyConfigCodeUPCE configUpcE;
	boolean needConfig=false;

		// Fallback scanner in use?
		if (fallbackScanner!=null)
			return fallbackScanner.setSymbologiesEnabled(enablePrm, enableCount);

		if (decodeManager==null)
		{
			lastError="Not connected to scanner!";
			return -912;
		}

		// Prepare enableCodes array
		int nativeID;
		// Codes are mapped to native IDs. Unmapped codes (negative result) and repeats are
		// dropped, so nativeCount can be below enableCount. For example, {1, 1, x}, where x maps
		// to a negative value, gives nativeCount 1.
		nativeArray=new int[enableCount];
		nativeCount=0;
		for (int i=0; i<enableCount; i++)
		{

			// Get native code
			nativeID=CharCodes.toNativeSymbology(enablePrm[i]);
			if (nativeID<0)
				continue;

			// Skip duplicated codes
			if (CharCodes.containsValue(nativeArray, nativeCount, nativeID))
				continue;

			nativeArray[nativeCount++]=nativeID;

		}

		// Disable all symbologies
		try
		{
			// Everything is disabled first so that only the requested list ends up enabled; a
			// failure here returns -905 before anything is enabled.
			rc=decodeManager.disableSymbology(100);
			if (rc!=0)
			{
				lastError="Error disabling all symbologies(" + CUtil.intToString(rc) + ")!";
				return -905;
			}
		}
		catch (Exception e)
		{
			lastError="Error disabling all symbologies!\r\n" + e.getMessage();
			return -905;
		}

		// Now enable them
		lastError="";
		for (int i=0; i<nativeCount; i++)
		{
			try
			{
				rc=decodeManager.enableSymbology(nativeArray[i]);
				if (rc!=0)
				{
					lastError=lastError + "Error enabling symbology (" + CUtil.intToString(rc) + ")!\r\n" +
							"Native Symbology ID " + CUtil.intToString(nativeArray[i]) + "\r\n";
				}
			}
			catch (Exception e)
			{
				lastError=lastError + "Error enabling symbology!\r\n" + CUtil.exceptionText(e) + "\r\n" +
						"Native Symbology ID " + CUtil.intToString(nativeArray[i]) + "\r\n";
			}
		}

		// Now configure some of the symbologies
		configEan13=new SymbologyConfigCodeEan13();
		configEan8=new SymbologyConfigCodeEan8();
		configUpcA=new SymbologyConfigCodeUPCA();
		configUpcE=new SymbologyConfigCodeUPCE();
		for (int i=0; i<enableCount; i++)
		{
			try
			{
			boolean matched=true;
				if (enablePrm[i]==1)
				{
					configEan13.enableSymbology(true);
					configEan13.enableCheckTransmit(true);
					config.addSymbologyConfig(configEan13);
				}
				else if (enablePrm[i]==2)
				{
					configEan8.enableSymbology(true);
					configEan8.enableCheckTransmit(true);
					config.addSymbologyConfig(configEan8);
				}
				else if (enablePrm[i]==3)
				{
					configUpcA.enableSymbology(true);
					configUpcA.enableCheckTransmit(true);
					config.addSymbologyConfig(configUpcA);
				}
				else if (enablePrm[i]==4)
				{
					configUpcE.enableSymbology(true);
					configUpcE.enableCheckTransmit(true);
					config.addSymbologyConfig(configUpcE);
				}
				else if (enablePrm[i]==5)
				{
					configEan13.enableAddenda2Digit(true);
					configEan13.enableSymbology(true);
					config.addSymbologyConfig(configEan13);
				}
				else if (enablePrm[i]==6)
				{
					configEan8.enableAddenda2Digit(true);
					configEan8.enableSymbology(true);
					config.addSymbologyConfig(configEan8);
				}
				else if (enablePrm[i]==7)
				{
					configUpcA.enableAddenda2Digit(true);
					configUpcA.enableSymbology(true);
					config.addSymbologyConfig(configUpcA);
				}
				else if (enablePrm[i]==8)
				{
					configUpcE.enableAddenda2Digit(true);
					configUpcE.enableSymbology(true);
					config.addSymbologyConfig(configUpcE);
				}
				else if (enablePrm[i]==9)
				{
					configEan13.enableAddenda5Digit(true);
					configEan13.enableSymbology(true);
					config.addSymbologyConfig(configEan13);
				}
				else if (enablePrm[i]==10)
				{
					configEan8.enableAddenda5Digit(true);
					configEan8.enableSymbology(true);
					config.addSymbologyConfig(configEan8);
				}
				else if (enablePrm[i]==11)
				{
					configUpcA.enableAddenda5Digit(true);
					configUpcA.enableSymbology(true);
					config.addSymbologyConfig(configUpcA);
				}
				else if (enablePrm[i]==12)
				{
					configUpcE.enableAddenda5Digit(true);
					configUpcE.enableSymbology(true);
					config.addSymbologyConfig(configUpcE);
				}
				else
					matched=false;

				// Once a configuration was added, it must be applied
				if (matched)
					needConfig=true;
			}
			catch (Exception e2)
			{
				lastError=lastError + "Error enabling symbology!\r\n" + CUtil.exceptionText(e2) + "\r\n" +
						"Symbology ID " + CUtil.intToString(enablePrm[i]) + "\r\n";
			}
		}

		// Update configurations
		if (needConfig)
		{
			try
			{
				// Applied only when at least one code from 1 to 12 was present.
				rc=decodeManager.setSymbologyConfigs(config);
				if (rc!=0)
				{
					lastError=lastError + "Error enabling symbology (" + CUtil.intToString(rc) + ")!\r\n";
				}
			}
			catch (Exception e2)
			{
				lastError=lastError + "Error enabling symbology!\r\n" + CUtil.exceptionText(e2) + "\r\n";
			}
		}

		// Operation succeeded?
		if (!lastError.equals(""))
			return -905;

		return 0;
	}




	/**
	 * Probes codes 1 to 128, converting each to a native ID and reading only its enable mask.
	 * Unmapped codes, and codes the device answers with rc 10, are skipped. Enabled codes are
	 * stored in ascending order in a 128-slot array whose first decodeCountPrm entries are valid.
	 * Any other nonzero rc or exception returns -905 and leaves the outputs untouched.
	 */
	int getEnabledSymbologies(IntArrayHolder decodePrm, IntHolder decodeCountPrm)
	{
	int i,rc;
	SymbologyConfig symbologyConfig;
	int[] symbologyArray;
	int enabledCount;

		// Fallback scanner in use?
		if (fallbackScanner!=null)
			return fallbackScanner.readSymbologiesEnabled(decodePrm, decodeCountPrm);

		if (decodeManager==null)
		{
			lastError="Not connected to scanner!";
			return -912;
		}

		// Check every symbology code
		enabledCount=0;
		symbologyArray=new int[128];
		for (i=1; i<=128; i++)
		{
			// Convert to native code
			int nativeCode=CharCodes.toNativeSymbology(i);
			if (nativeCode<0)
				continue;
			symbologyConfig=new SymbologyConfig(nativeCode);
			symbologyConfig.Mask=1;	// Read only enable mask
			try
			{
				rc=decodeManager.getSymbologyConfig(symbologyConfig, true);
				if (rc==10)	// Symbology not available
					continue;
				if (rc!=0)
				{
					lastError="Error reading symbology configuration(" + CUtil.intToString(rc) + ")!";
					return -905;
				}
			}
			catch (Exception e)
			{
				lastError="Error reading symbology configuration!\r\n" + CUtil.exceptionText(e);
				return -905;
			}
			// Symbology enabled?
			if ((symbologyConfig.Flags&1)==1)
			{
				symbologyArray[enabledCount]=i;
				enabledCount++;
			}
		}

		// Update outputs
		decodePrm.values=symbologyArray;
		decodeCountPrm.value=enabledCount;

		return 0;
	}




	/**
	 * Blocks until one barcode is decoded or timeout ms pass. With trigger set, the reader is
	 * fired here; without it, the call only waits for a decode started elsewhere. A timeout
	 * cancels the decode and returns -903.
	 */
	int scan(int timeout, boolean trigger, StringHolder code, IntHolder codeID)
	{
	boolean previousMode;

		// Fallback scanner in use?
		if (fallbackScanner!=null)
			return fallbackScanner.scan(timeout, trigger, code, codeID);

		if (decodeManager==null)
		{
			lastError="Not connected to scanner!";
			return -912;
		}

		// Use trigger to capture data
		previousMode=continuousMode.get();
		continuousMode.set(!trigger);

		// Initialize wait mechanism
		// A fresh lock and flag are made for each call; the handler signals through them while
		// waitingForScan is true.
		scanLock=new Object();
		scanDone=new AtomicBoolean(false);
		// Set only after the new lock and flag exist, so the handler never signals through objects
		// from an earlier call.
		waitingForScan=true;

		// Turn on scanner
		if (trigger)
		{
			// Stop any active decode before triggering
			stopDecode();

			// Wait a while
			CUtil.sleepMillis(100);
			try
			{
				decodeManager.doDecode(timeout);
			}
			catch (Exception e)
			{
				continuousMode.set(previousMode);
				waitingForScan=false;
				lastError="Error triggering scan!";
				return -903;
			}
		}

		// Wait for trigger result
		synchronized(scanLock)
		{
			try
			{
				// scanDone is checked before waiting, so a result notified before the wait began
				// is not lost.
				if (!scanDone.get())
					scanLock.wait(timeout);
			}
			catch (Exception e)
			{
			}

			// Check result
			if (!scanDone.get())
			{
				try
				{
					decodeManager.cancelDecode();
				}
				catch (Exception e)
				{
				}
				continuousMode.set(previousMode);
				waitingForScan=false;
				lastError="Timeout waiting for scan!";
				return -903;
			}
		}

		// Scan successful
		code.value=lastResult.barcodeData;
		// The native ID is converted back to the numbering that enableSymbologies accepts.
		codeID.value=CharCodes.fromNativeSymbology(lastResult.codeId);

		// Restore mode
		continuousMode.set(previousMode);
		waitingForScan=false;
		return 0;

	}




	/**
	 * A message carrying a DecodeResult beeps, stores the result, and either wakes a waiting scan
	 * or hands the barcode to the form. The ready message releases connect. 4097 is ignored, and
	 * any other message gets default handling.
	 */
	private Handler messageHandler=new Handler()
	{

		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case 4096:

					// Produce a sound
					try
					{
						beeper.startTone(24);
					}
					catch (Exception e)
					{
					}

					// Result processor
					DecodeResult decodeResult = (DecodeResult)msg.obj;

					// Store result
					lastResult=decodeResult;

					// Input or trigger?
					if (waitingForScan)
					{
						// The flag is set before notify, so scan sees the result even if it wakes
						// only on its timeout.
						scanDone.set(true);
						synchronized(scanLock)
						{
							scanLock.notify();
						}
					}
					else
					{
						// Pass the scanned data on
						CDadosCarregados.formDialog.onBarcodeScanned(dataKey, lastResult.barcodeData, dataField, CUtil.intToString(CharCodes.fromNativeSymbology(lastResult.codeId)));
					}
					break;

				case 4097:
					break;

				case 4098:
					// Scanner ready: release the waiting connect
					if (!initialized.get())
					{
						initialized.set(true);
						synchronized(initLock)
						{
							initLock.notify();
						}
					}
					break;

				default:
					super.handleMessage(msg);
			}
	    }
	};










}
