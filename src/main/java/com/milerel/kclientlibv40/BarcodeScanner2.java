/*
 * Drives a hardware barcode scanner through the device.sdk ScanManager and delivers decoded labels
 * through Android "device.common.USERMSG" broadcasts. connect saves the scanner's result type,
 * trigger mode and trigger enable, switches them to its own settings and registers this object as
 * the receiver; disconnect puts them back. Each decode arrives in onReceive, which either wakes a
 * blocked scan call through scanLock and scanReceived or, when no scan is waiting, pushes the
 * label to the form dialog. Public results use the library's symbology codes, which toSymbolCode
 * maps from scanner indices.
 */
package com.milerel.kclientlibv40;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import device.common.DecodeResult;
import device.sdk.ScanManager;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

// ------------------------------------------------------------------
// Barcode scanner driven through the device.sdk ScanManager API
// ------------------------------------------------------------------

public class BarcodeScanner2 extends BroadcastReceiver
{
public String headerPrefix;
public String footerSuffix;
public String errorMessage;
private ScanManager scanManager;
private DecodeResult decodeResult;
/**
 * The three saved values hold constructor defaults until connect reads the real ones, and
 * disconnect writes them back to the scanner.
 */
private int savedResultType;
private int savedTriggerMode;
private int savedTriggerEnable;
/**
 * Volatile because onReceive runs on the broadcast thread and reads it to decide whether a label
 * goes to a blocked scan call or to the form.
 */
private volatile boolean scanPending;								// true while synchronously waiting for scan
/**
 * scan creates a new lock and flag on each call, so onReceive always signals the waiter of the
 * current scan.
 */
private Object scanLock;
private AtomicBoolean scanReceived;
private Context context = null;

	public BarcodeScanner2()
	{
		this.headerPrefix = "";
		this.footerSuffix = "";
		this.errorMessage = "";
		this.savedResultType = 2;
		this.savedTriggerMode = 0;
		this.savedTriggerEnable = 1;
		this.scanPending = false;
		this.scanLock = null;
		this.scanReceived = null;
	}
	
	public int connect(Context context)
	{
		// Called first so that a second connect unregisters the receiver and restores the saved
		// settings before taking them again.
		this.disconnect();

		try
		{
			this.context = context;

			this.scanManager = new ScanManager();
			this.decodeResult = new DecodeResult();			// one-time allocation

			this.scanManager.aDecodeAPIInit();
			int moduleType = this.scanManager.aDecodeGetModuleType();
			// Both failure results tear the API down again and leave scanManager null, so later
			// calls return -912 as if never connected.
			if (moduleType == 0)
			{
				this.decodeResult = null;
				this.scanManager.aDecodeAPIDeinit();
				this.scanManager = null;
				throw new Exception("No scanner module found!");
			}
			if (moduleType == -1)
			{
				this.decodeResult = null;
				this.scanManager.aDecodeAPIDeinit();
				this.scanManager = null;
				throw new Exception("Unknown scanner module!");
			}

			// Each setting is read before it is overwritten, so disconnect can restore the state
			// other apps left on the scanner.
			this.savedResultType = this.scanManager.aDecodeGetResultType();
			this.scanManager.aDecodeSetResultType(0);		// USERMSG intents

			this.savedTriggerMode = this.scanManager.aDecodeGetTriggerMode();
			this.scanManager.aDecodeSetTriggerMode(0);

			this.savedTriggerEnable = this.scanManager.aDecodeGetTriggerEnable();
			this.scanManager.aDecodeSetTriggerEnable(0);	// initially disabled

			IntentFilter filter = new IntentFilter();
			filter.addAction("device.common.USERMSG");
			context.registerReceiver(this, filter);
		}
		catch(Exception e)
		{
			this.errorMessage = "Error initializing scanner manager!\r\n" + CUtil.exceptionText(e);
			return -908;
		}

		this.scanPending = false;		
		return 0;
	}
	
	public int disconnect()
	{
		if (this.scanManager != null)
		{
			try
			{
				// Restores the settings in the reverse order that connect changed them, then
				// releases the API.
				this.context.unregisterReceiver(this);
				this.scanManager.aDecodeSetTriggerEnable(this.savedTriggerEnable);
				this.scanManager.aDecodeSetTriggerMode(this.savedTriggerMode);
				this.scanManager.aDecodeSetResultType(this.savedResultType);
					
				this.decodeResult = null;
				this.scanManager.aDecodeAPIDeinit();
				this.scanManager = null;
			}
			catch(Exception e)
			{
				this.errorMessage = "Error releasing scanner manager API!\r\n" + CUtil.exceptionText(e);
				return -911;
			}
		}
		
		return 0;
	}
	
	public int setTriggerEnabled(boolean enabled)
	{
		if (this.scanManager == null)
		{
			this.errorMessage = "Not connected to scanner!";
			return -912;
		}
		
		this.scanManager.aDecodeSetTriggerEnable(enabled ? 1 : 0);
		return 0;
	}

	int setEnabledSymbologies(int[] validSymbols, int count)
	{
		int i;
		int n;
		
		if (this.scanManager == null)
		{
			this.errorMessage = "Not connected to scanner!";
			return -912;
		}

		// Sorts the caller's array in place, because binarySearch needs sorted input. Example:
		// with {13, 19}, index 10 (code 19) and index 16 (code 13) are enabled, and index 11 (code
		// 30) is disabled.
		Arrays.sort(validSymbols);
		// A full pass disables every unlisted symbology before the second pass enables any listed
		// one; indices whose code is 0 or negative are never touched.
		for (i = 0; i < 69; i++)
		{
			n = this.toSymbolCode(i);
			if (n <= 0)
				continue;

			if (Arrays.binarySearch(validSymbols, n) < 0)			// validSymbols[] does NOT contain n
				this.scanManager.aDecodeSymSetEnable(i, 0);	
		}

		for (i = 0; i < 69; i++)
		{
			n = this.toSymbolCode(i);
			if (n <= 0)
				continue;

			if (Arrays.binarySearch(validSymbols, n) >= 0)			// validSymbols[] contains n
				this.scanManager.aDecodeSymSetEnable(i, 1);	
		}
		
		return 0;
	}
			
	int getEnabledSymbols(IntArrayHolder validSymbols, IntHolder count)
	{
		int i;
		int n;
		int k;
		
		k = 0;

		if (this.scanManager == null)
		{
			this.errorMessage = "Not connected to scanner!";
			return -912;
		}

		// Fills from the front; count.value tells the caller how many entries of the array are
		// valid.
		int[] buffer = new int[128];
		for (i = 0; i < 69; i++)
		{
			n = this.toSymbolCode(i);
			if (n <= 0)
				continue;

			if (this.scanManager.aDecodeSymGetEnable(i) != 0)
				buffer[k++] = n;
		}

		validSymbols.values = buffer;
		count.value = k;
		return 0;
	}
		
	int scan(int timeout, boolean trigger, StringHolder lpszBarcode, IntHolder nSymbologyCode)
	{
		int nSaveEnable;
		
		if (this.scanManager==null)
		{
			this.errorMessage = "Not connected to scanner!";
			return -912;
		}

		nSaveEnable = this.scanManager.aDecodeGetTriggerEnable();
		// With a manual trigger the button is enabled only for the length of this call, and the
		// restores below undo only what this call changed.
		if ((nSaveEnable==0) && !trigger)
			this.scanManager.aDecodeSetTriggerEnable(1);
		
		if (trigger)
			this.scanManager.aDecodeSetTriggerOn(1);

		this.scanLock = new Object();
		this.scanReceived = new AtomicBoolean(false);
		this.scanPending = true;

		// The flag is checked while holding the lock, and onReceive must take the same lock to
		// notify, so a label that arrives before wait is not lost. A timeout of 0 waits until
		// notified.
		synchronized(this.scanLock)
		{
			try
			{
				if (!this.scanReceived.get())
					this.scanLock.wait(timeout);
			}
			catch(Exception e)
			{
			}	
			
			// An interrupt lands here too and is reported as a timeout.
			if (!this.scanReceived.get())
			{
				// timeout reached and nothing received
				if ((nSaveEnable==0) && !trigger)
					this.scanManager.aDecodeSetTriggerEnable(0);

				if (trigger)
					this.scanManager.aDecodeSetTriggerOn(0);
				
				this.scanPending = false;

				this.errorMessage = "Timeout waiting for scan!";
				return -903;
			}
		}

		// decodeResult is the object onReceive filled just before it set the flag.
		lpszBarcode.value = this.decodeResult.toString();
		nSymbologyCode.value = this.toSymbolCode(this.decodeResult.symType);

		if ((nSaveEnable==0) && !trigger)
			this.scanManager.aDecodeSetTriggerEnable(0);

		if (trigger)
			this.scanManager.aDecodeSetTriggerOn(0);

		this.scanPending = false;
		return 0;
	}
	
    @Override
    public void onReceive(Context context, Intent intent)
    {
    	if (this.scanManager == null)				// just in case
    		return;
    	
    	// Reuses the one DecodeResult from connect, so its contents are replaced on every
    	// broadcast.
    	this.scanManager.aDecodeGetResult(this.decodeResult.recycle());

		// A result with symType 0 carries no label and is dropped.
		boolean isLabel = (this.decodeResult.symType != 0);
		if (!isLabel)
			return;

		if (this.scanPending)
		{
			this.scanReceived.set(true);
			synchronized(this.scanLock)
			{
				this.scanLock.notify();
			}
		}
		else
		{
			// update the scan form
			CDadosCarregados.formDialog.onBarcodeScanned(this.headerPrefix, this.decodeResult.toString(), this.footerSuffix, CUtil.intToString(this.toSymbolCode(this.decodeResult.symType)));
    	}
    }
    
    /**
     * Indices above 69 fall through to the default and become negative, so every loop skips them
     * as unsupported.
     */
    int toSymbolCode(int i)
    {
    	// maps a scanner symbology index to the library's symbology code,
    	// negative where the symbology is not supported
    	switch(i)
    	{
    	case 0 : return 0;
    	case 1 : return -1;
    	case 2 : return -2;
    	case 3 : return 74;
    	case 4 : return 65;
    	case 5 : return 60;
    	case 6 : return 63;
    	case 7 : return 64;
    	case 8 : return 68;
    	case 9 : return -9;

    	case 10 : return 19;
    	case 11 : return 30;
    	case 12 : return 26;
    	case 13 : return 23;
    	case 14 : return 24;
    	case 15 : return 103;
    	case 16 : return 13;
    	case 17 : return 28;
    	case 18 : return 25;
    	case 19 : return -19;

    	case 20 : return 102;
    	case 21 : return 40;
    	case 22 : return 16;
    	case 23 : return 67;
    	case 24 : return 34;
    	case 25 : return 1;
    	case 26 : return 2;
    	case 27 : return 37;
    	case 28 : return 39;
    	case 29 : return 38;

    	case 30 : return -30;
    	case 31 : return 101;
    	case 32 : return -32;
    	case 33 : return 15;
    	case 34 : return 35;
    	case 35 : return 66;
    	case 36 : return 69;
    	case 37 : return 17;
    	case 38 : return 42;
    	case 39 : return -39;

    	case 40 : return 36;
    	case 41 : return 107;
    	case 42 : return 21;
    	case 43 : return -43;
    	case 44 : return -44;
    	case 45 : return 33;
    	case 46 : return 22;
    	case 47 : return -47;
    	case 48 : return -48;
    	case 49 : return 41;

    	case 50 : return -50;
    	case 51 : return -51;
    	case 52 : return 27;
    	case 53 : return 70;
    	case 54 : return 71;
    	case 55 : return 106;
    	case 56 : return 3;
    	case 57 : return 4;
    	case 58 : return 108;
    	case 59 : return 62;

    	case 60 : return 61;
    	case 61 : return -61;
    	case 62 : return 37;
    	case 63 : return -63;
    	case 64 : return -64;
    	case 65 : return -65;
    	case 66 : return 76;
    	case 67 : return 79;
    	case 68 : return 75;
    	case 69 : return -69;
    	} // end switch
    	
    	return 0-i;		// unknown
    }

}
