/*
 * Links a Newland device's scanner broadcasts to the library. open registers this receiver for
 * scanner result intents and broadcasts a configuration with power off; close unregisters and
 * broadcasts another configuration. scan powers the scanner on unless setPower already did, can
 * send a trigger, then blocks on a per-call lock until onReceive stores a barcode and notifies it,
 * or the timeout passes. Barcodes that arrive while no scan waits go to the form dialog with
 * ticketCode and ticketSource. Failures return negative codes and set errorMessage.
 */
package com.milerel.kclientlibv40;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import java.util.concurrent.atomic.AtomicBoolean;

public class NewlandScanner extends BroadcastReceiver
{
	// variables
	private Context context = null;
	/**
	 * Last state set by setPower; scan only powers the scanner on and off around its own wait when
	 * this is false.
	 */
	private boolean scanPowerOn = false;
	public String ticketCode = "";
	public String ticketSource = "";
	public String errorMessage = "";
	/**
	 * Tells onReceive whether a barcode completes a waiting scan or is forwarded to the form
	 * dialog.
	 */
	private boolean scanning = false;
	private Object waitLock = null;
	private AtomicBoolean scanReceived = null;
	private String scannedBarcode = "";
	
	// open - connect to the scanner
	public int open(Context ctx)
	{
		if (!Build.MANUFACTURER.toUpperCase().startsWith("NEWLAND"))
			{ errorMessage = "This is not a Newland device!\r\nDetected Device:" + Build.MANUFACTURER; return -908; }
		// Closing first keeps a repeated open from registering this receiver twice.
		close();
		try
		{
			context = ctx;
		    // register the broadcast receiver
			IntentFilter filter = new IntentFilter();
			filter.addAction("nlscan.action.SCANNER_RESULT");
			context.registerReceiver(this, filter);
		    // set the default scan mode and switch the power off
			Intent intent = new Intent("ACTION_BAR_SCANCFG");
			intent.putExtra("EXTRA_SCAN_MODE", 3);
			intent.putExtra("EXTRA_SCAN_POWER", 0);
			context.sendBroadcast(intent);
		}	
		catch (Exception e)
			{ errorMessage = "Error initializing scanner!\r\n" + CUtil.exceptionText(e); return -908; }
		scanning = false;
		return 0;
	}

	// close - release a scanner connection
	public int close()
	{
		try
		{
			// A null context means not opened, so close does nothing and still returns 0.
			if (context != null)
			{
				context.unregisterReceiver(this);
				Intent intentStop = new Intent("ACTION_BAR_SCANCFG");
				intentStop.putExtra("EXTRA_SCAN_MODE", 1);
				intentStop.putExtra("EXTRA_SCAN_POWER", 1);
			    context.sendBroadcast(intentStop);
				context = null;
			}			
		}	
		catch (Exception e)
			{ errorMessage = "Error releasing scanner manager API!\r\n" + CUtil.exceptionText(e); return -911; }
		return 0;
	}	
		
	// setPower - set the power state of the scanner
	public int setPower(boolean enabled)
	{
		if (context == null)
			{ errorMessage = "Not connected to scanner!"; return -912; }
		Intent intent = new Intent("ACTION_BAR_SCANCFG");
		intent.putExtra("EXTRA_SCAN_POWER", enabled ? 1 : 0);
		intent.putExtra("EXTRA_SCAN_MODE", 3);
		intent.putExtra("EXTRA_TRIG_MODE", 0);
		context.sendBroadcast(intent);
		scanPowerOn = enabled;
		return 0;
	}
	
	// scan - wait for a barcode read
	int scan(int timeoutMillis, boolean manualTrigger, StringHolder barcodeField, IntHolder resultField)
	{
		if (context == null)
			{ errorMessage = "Not connected to scanner!"; return -912; }
		boolean powerOn = scanPowerOn;
		if (!powerOn)
		{
			Intent intent = new Intent("ACTION_BAR_SCANCFG");
			intent.putExtra("EXTRA_SCAN_POWER", 1);
			intent.putExtra("EXTRA_SCAN_MODE", 3);
			intent.putExtra("EXTRA_TRIG_MODE", 0);
			context.sendBroadcast(intent);									
		}
		// A fresh lock and flag for each call; onReceive reads these fields, so they must be set
		// before the trigger is sent.
		waitLock = new Object();
		scanReceived = new AtomicBoolean(false);
		scanning = true;
		if (manualTrigger)
		{
			if (!powerOn)
				CUtil.sleepMillis(200); // wait 200 ms before sending the trigger
			Intent intent = new Intent("nlscan.action.SCANNER_TRIG");
			// The trigger timeout is whole seconds clamped to 1..9: 2500 ms gives 2, 500 gives 1,
			// 15000 gives 9; the wait below still uses the full timeoutMillis.
			int seconds = timeoutMillis / 1000;
			if (seconds < 1)
				seconds = 1;
			else if (seconds > 9)
				seconds = 9;
			intent.putExtra("SCAN_TIMEOUT", seconds);
			context.sendBroadcast(intent);
		}
		// wait for the scan result
		synchronized(waitLock)
		{
			try
			{
				// Checking the flag under the lock catches a barcode that arrived before the wait
				// began, whose notify would otherwise find no waiter; an interrupt is ignored and
				// falls through to the timeout check.
				if (!scanReceived.get())
					waitLock.wait(timeoutMillis); // wait for scan event
			}
			catch (Exception e) { }
			if (!scanReceived.get())
			{
				// Power is switched back off only when this call switched it on.
				if (!powerOn)
				{
					Intent intent = new Intent("ACTION_BAR_SCANCFG");
					intent.putExtra("EXTRA_SCAN_POWER", 0);
					intent.putExtra("EXTRA_SCAN_MODE", 3);
					context.sendBroadcast(intent);
				}
				scanning = false;
				errorMessage = "Timeout waiting for scan!";
				return -903;
			}
		}
				
		// onReceive stores scannedBarcode before setting the flag, so the value read here belongs
		// to this scan.
		barcodeField.value = scannedBarcode;
		resultField.value = 0;
		if (!powerOn)
		{
			Intent intent = new Intent("ACTION_BAR_SCANCFG");
			intent.putExtra("EXTRA_SCAN_POWER", 0);
			intent.putExtra("EXTRA_SCAN_MODE", 3);
			context.sendBroadcast(intent);
		}
		scanning = false;
		return 0;
	}
		
	// onReceive - callback called when a barcode is received
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (this.context == null)
			return;
		// Only results whose state is "ok" and whose first barcode is non-empty are used.
		String state = intent.getStringExtra("SCAN_STATE");
		if (!state.equals("ok"))
			return;
		String barcode = intent.getStringExtra("SCAN_BARCODE1");
		if (barcode != null && barcode.length() > 0)
		{
			if (scanning)
			{
				scannedBarcode = barcode;
				scanReceived.set(true);
				synchronized(waitLock)
				{
					waitLock.notify(); // release scanner thread
				}				
			}
			else
				CDadosCarregados.formDialog.onBarcodeScanned(ticketCode, barcode, ticketSource, "0");
		}
	}
	
	// unsupportedRead - treat an unsupported call
	int unsupportedRead(int[] parameterList, int valueCount)
	{
		// Returns -912 when not opened, otherwise -917 with an unsupported-function message.
		if (context == null)
			{ errorMessage = "Not connected to scanner!"; return -912; }
		errorMessage = "Function not supported by this API!";
		return -917;
	}
	
	// unsupportedConfig - treat an unsupported call
	int unsupportedConfig(IntArrayHolder parameterList, IntHolder resultField)
	{
		if (context == null)
			{ errorMessage = "Not connected to scanner!"; return -912; }
		errorMessage = "Function not supported by this API!";
		return -917;
	}
}
