/*
 * Connects the app to a barcode scanner service driven only by broadcast intents and a settings
 * content provider. register turns off the service's background scanning for this package and
 * subscribes to its scan broadcasts. The foreground-mode and start/stop methods send commands and
 * track state in static flags that all instances share. Each incoming scan either wakes a thread
 * blocked in scanWithTimeout through waitLock or, when no thread waits, goes to
 * CDadosCarregados.formDialog with its pending values. applySymbologies and readEnabledSymbologies
 * convert between numeric symbology codes and the provider's per-symbology settings.
 */
package com.milerel.kclientlibv40;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

public class ScanReceiver extends BroadcastReceiver
{
	
	/**
	 * Set by register and used by unregister, so register must run before unregister.
	 */
	private Context appContext;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		
		// The filter also subscribes to the engine-state action, but those broadcasts and any
		// other action are ignored here.
		if ("com.adlink.OBTAIN_SCAN_DATA".equals(action)==false)
			return;

		// Reads the field once into a local so that scanWithTimeout clearing waitLock between the
		// null test and the synchronized block cannot leave a null monitor.
		Object lock = waitLock;
		if (lock!=null)
		{
			// Scan receiver currently waiting for a scan
			scanValue = intent.getStringExtra("_ScanValue_");
			// Both values are stored before notify, so the waiting thread sees them once it
			// reacquires the monitor and returns from wait.
			scanSymbology = intent.getStringExtra("_ScanSymbology_");
			
			// notify must be called while holding the lock's monitor, or Java throws
			// IllegalMonitorStateException.
			synchronized(lock)
			{
				lock.notify();
			}
			
			// scanInProgress is left unchanged here; when scanWithTimeout triggered the scan, it
			// calls stopScan itself after waking.
			return;
		}
		
		// No thread is waiting, so the scan goes to the form dialog, with the symbology name
		// turned into its numeric code and then into a string.
		String scdata = intent.getStringExtra("_ScanValue_");
		if (scdata != null)
		{
			String scantype = intent.getStringExtra("_ScanSymbology_");
			CDadosCarregados.formDialog.onBarcodeScanned(CDadosCarregados.pendingSql, scdata, CDadosCarregados.pendingText, CUtil.intToString(symbologyCode(scantype)));
		}

		// Only scanInProgress is cleared; scanStartSent stays set, so startScan still returns
		// early until stopScan resets it.
		scanInProgress = false;
	}

	
	/**
	 * Runs in order: disables background scanning for this package, registers for scan broadcasts,
	 * reads the hardware scan keycode, sets the laser on-time and resets both scan flags.
	 * applySymbologies calls it again, so each step repeats after every symbology change.
	 */
	public void register( Context context )
	{
		appContext = context;

		Intent intent = new Intent();
		intent.setAction("com.adlink.ACTION_BGSCAN_MODE");
		intent.putExtra( "_Command_", "_cmd_disable_" );
		intent.putExtra( "_Scan_Requester_Package_", context.getPackageName());
		context.sendBroadcast(intent);

		
		IntentFilter intfilt = new IntentFilter();
		intfilt.addAction("com.adlink.OBTAIN_SCAN_DATA");
		intfilt.addAction("com.adlink.ENGINE_STATE_CHANGED");

		context.registerReceiver(this, intfilt );


		scanKeycode = CUtil.StringToInt(getSetting("_SYSTEM_Misc_HW_ScanKeycode_", context));
		// 9.9 seconds is also the upper clamp that scanWithTimeout applies to its own laser time.
		putDoubleSetting("_BARCODE1D_Common_LaserOnTime_", 9.9, context);

		scanInProgress = false;
		scanStartSent = false;
	}

	/**
	 * Android throws IllegalArgumentException if this receiver is not registered at the time, for
	 * example when this is called twice without a register between.
	 */
	public void unregister(  )
	{
		appContext.unregisterReceiver(this);
	}


	/**
	 * scanActive is set as soon as the broadcast is sent, with no confirmation from the service;
	 * being static, it is seen by every instance.
	 */
	public void enableForegroundScan( Context context )
	{
	    Intent intent = new Intent();
	    intent.setAction("com.adlink.ACTION_FGSCAN_MODE");
	    intent.putExtra("_Command_", "_cmd_enable_");
	    intent.putExtra("_ScanMode_", 0);
	    intent.putExtra("_Scan_Requester_Package_", context.getPackageName());
	    context.sendBroadcast(intent);        
	    
	    scanActive = true;
	}
	
	public void disableForegroundScan( Context context )
	{
		// A running scan is stopped first, so the scanner does not keep scanning after foreground
		// mode is turned off.
		if (scanInProgress)
			stopScan(context);
		Intent intent = new Intent();
		intent.setAction("com.adlink.ACTION_FGSCAN_MODE");
		intent.putExtra("_Command_", "_cmd_disable_");
		intent.putExtra("_Scan_Requester_Package_", context.getPackageName());
		context.sendBroadcast(intent); 
        
		scanActive = false;
	}
	
	public void startScan( Context context )
	{
		// Two guards apply: a scan still running, or a start already sent and not yet followed by
		// stopScan. Either one skips the broadcast.
		if (scanInProgress)
			return;
		
		if (scanStartSent)
			return;
		
		Intent intent = new Intent();
	    Bundle bundle = new Bundle();
	    bundle.putString("_Command_", "start");
	    bundle.putInt("_ScanMode_",0);
	    intent.setAction("com.adlink.ACTION_SCAN");
	    intent.putExtras(bundle);
	    context.sendBroadcast(intent);
	    scanInProgress = true;
	    scanStartSent = true;
	}
	
	public void stopScan( Context context )
	{
		// scanStartSent is cleared even when no stop broadcast follows. After onReceive has
		// finished a scan (scanInProgress false), this call only resets the flag, which lets
		// startScan send again.
		if (scanStartSent==false)
			return;
		
		scanStartSent = false;
		
		if (!scanInProgress)
			return;

		Intent intent = new Intent();
	    Bundle bundle = new Bundle();
	    bundle.putString("_Command_", "stop");
	    intent.setAction("com.adlink.ACTION_SCAN");
	    intent.putExtras(bundle);
	    context.sendBroadcast(intent);
	    scanInProgress = false;
	}
	
	/**
	 * Non-null only while scanWithTimeout is waiting. onReceive uses it to choose between waking
	 * that thread and calling the form dialog.
	 */
	private Object waitLock = null;
	private String scanValue = "";
	private String scanSymbology = "";
	/**
	 * Set only on timeout and not cleared on success, so it can hold an earlier message.
	 */
	public String errorMessage = "";
	
	// Retcode -903=timeout
	public int scanWithTimeout( int ms, boolean triggerScan, StringHolder value, IntHolder symbology, Context context )
	{
		// Remembers whether foreground mode was on, so it is enabled just for this call and
		// disabled again on both exit paths.
		boolean active = scanActive;
		
		// Resets scanStartSent, so startScan's guards do not swallow the trigger below.
		stopScan(context);
		
		double secs = (double) ms;
		secs = secs/1000.0;
		if (secs < 0.5) secs = 0.5;
		if (secs > 9.9) secs = 9.9;

		// Assigned before the enable and start broadcasts, so a scan that arrives during the wait
		// is routed to this thread rather than to the form dialog.
		waitLock = new Object();
		
		ScanReceiver.putDoubleSetting("_BARCODE1D_Common_LaserOnTime_", secs, context);

		if (active==false)
			enableForegroundScan( context );
		
		if (triggerScan)
			startScan( context );

		// null means no scan has arrived; onReceive replaces it with the broadcast's value.
		scanValue = null;

		synchronized(waitLock)
		{
			try
			{
				// wait releases the monitor while blocked. In Java, ms of 0 waits until notified
				// with no timeout, and a negative ms throws IllegalArgumentException, which is
				// swallowed here and ends in the timeout path.
				waitLock.wait(ms);
			}
			catch (Exception ignore) {}

			// Cleared while still holding the monitor, so later scans take onReceive's form-dialog
			// path.
			waitLock = null;
			
			if (triggerScan)
				stopScan(context);
			
			// Also true when a scan broadcast arrived without the value extra, since onReceive
			// then stores null.
			if (scanValue==null)
			{
				if (active==false)
					disableForegroundScan(context);
				errorMessage = "Timeout waiting for scan!";
				return -903;
			}
		}
		
		// The holders act as out parameters for the caller.
		value.value = scanValue;
		symbology.value = symbologyCode(scanSymbology);
		
		if (active==false)
			disableForegroundScan( context );
		
		return 0;
	}
	
	/**
	 * Static, so the flags describe the one scanner service and are shared by every ScanReceiver
	 * instance.
	 */
	private static boolean scanInProgress = false;
	private static boolean scanStartSent = false;
	public static boolean scanActive = false;
	/**
	 * Loaded from the scanner settings in register.
	 */
	public static int scanKeycode = 0;

	
	/**
	 * Maps the symbology name reported in a scan broadcast to a numeric code, ignoring case;
	 * "ean-13" gives 1. Some names share a code: Code 39 and its full-ASCII form both give 13, and
	 * both ISBT 128 forms give 35. Any unlisted name gives 0, the same value as Italian
	 * Pharmacode.
	 */
	int symbologyCode( String symbology )
	{
		if (symbology.equalsIgnoreCase("Code 39")) return 13;
		if (symbology.equalsIgnoreCase("Codabar")) return 19;
		if (symbology.equalsIgnoreCase("Code 128")) return 23;
		if (symbology.equalsIgnoreCase("Discrete 2/5( 2/5 Industrial)")) return 16;
		if (symbology.equalsIgnoreCase("IATA (2/5 Standard)")) return 101;
		if (symbology.equalsIgnoreCase("ITF")) return 15;
		if (symbology.equalsIgnoreCase("Code 93")) return 25;
		if (symbology.equalsIgnoreCase("UPC-A")) return 3;
		if (symbology.equalsIgnoreCase("UPC-E")) return 4;
		if (symbology.equalsIgnoreCase("EAN-8")) return 2;
		if (symbology.equalsIgnoreCase("EAN-13")) return 1;
		if (symbology.equalsIgnoreCase("Code 11")) return 26;
		if (symbology.equalsIgnoreCase("MSI")) return 21;
		if (symbology.equalsIgnoreCase("UCC/EAN-128")) return 34;
		if (symbology.equalsIgnoreCase("UPC-E1")) return 108;
		if (symbology.equalsIgnoreCase("Code 39 Full ASCII")) return 13;
		if (symbology.equalsIgnoreCase("Trioptic Code 39")) return 71;
		if (symbology.equalsIgnoreCase("Bookland EAN (ISBN)")) return 60;
		if (symbology.equalsIgnoreCase("Coupon Code")) return 102;
		if (symbology.equalsIgnoreCase("ISBT 128")) return 35;
		if (symbology.equalsIgnoreCase("Italian Pharmacode")) return 0;
		if (symbology.equalsIgnoreCase("ISBT 128 Concat.")) return 35;
		if (symbology.equalsIgnoreCase("RSS 14")) return 37;
		if (symbology.equalsIgnoreCase("RSS Limited")) return 38;
		if (symbology.equalsIgnoreCase("RSS Expanded")) return 39;
		if (symbology.equalsIgnoreCase("UPCA +2")) return 7;
		if (symbology.equalsIgnoreCase("UPCE +2")) return 8;
		if (symbology.equalsIgnoreCase("EAN-8 +2")) return 6;
		if (symbology.equalsIgnoreCase("EAN-13 +2")) return 5;
		if (symbology.equalsIgnoreCase("UPCE1 +2")) return 109;
		if (symbology.equalsIgnoreCase("Chinese 2/5")) return 68;
		if (symbology.equalsIgnoreCase("UPCA +5")) return 11;
		if (symbology.equalsIgnoreCase("UPCE +5")) return 12;
		if (symbology.equalsIgnoreCase("EAN-8 +5")) return 10;
		if (symbology.equalsIgnoreCase("EAN-13 +5")) return 9;
		if (symbology.equalsIgnoreCase("UPC-E1 +5")) return 110;
		return 0;
	}
	
	/**
	 * Checks only the first elems entries, so extra slots in a larger array are ignored.
	 */
	boolean containsCode( int[] symbologies, int elems, int symCode)
	{
		for( int i=0; i<elems; i++ )
			if (symbologies[i]==symCode)
				return true;
		return false;
	}
	
	/**
	 * Sets every known scanner flag from the given codes, so any flag whose code is absent is
	 * turned off. Foreground mode and the receiver are taken down first and restored afterwards.
	 * It always returns 0.
	 */
	int applySymbologies( int[] symbologies, int elems, Context ctx )
	{
		boolean active = scanActive;
		
		if (active)
			disableForegroundScan(ctx);
		
		unregister();
		
		int[] codes = new int[elems];

		
		// One EAN-13 flag covers the base code 1 and its +2 and +5 forms, 5 and 9. For example,
		// {5} turns EAN-13 on and sets the supplementals mode to 1; the other three UPC/EAN flags
		// follow the same pattern.
		if ((containsCode(symbologies, elems, 1)==false) &&
			(containsCode(symbologies, elems, 5)==false) &&
			(containsCode(symbologies, elems, 9)==false))
			putBooleanSetting("_BARCODE1D_UPC_EAN_EAN-13_", false, ctx);
		else
			putBooleanSetting("_BARCODE1D_UPC_EAN_EAN-13_", true, ctx);

		if ((containsCode(symbologies, elems, 2)==false) &&
				(containsCode(symbologies, elems, 6)==false) &&
				(containsCode(symbologies, elems, 10)==false))
			putBooleanSetting("_BARCODE1D_UPC_EAN_EAN-8_", false, ctx);
		else
			putBooleanSetting("_BARCODE1D_UPC_EAN_EAN-8_", true, ctx);
		
		if ((containsCode(symbologies, elems, 3)==false) &&
				(containsCode(symbologies, elems, 7)==false) &&
				(containsCode(symbologies, elems, 11)==false))
			putBooleanSetting("_BARCODE1D_UPC_EAN_UPC-A_", false, ctx);
		else
			putBooleanSetting("_BARCODE1D_UPC_EAN_UPC-A_", true, ctx);
		
		if ((containsCode(symbologies, elems, 4)==false) &&
				(containsCode(symbologies, elems, 8)==false) &&
				(containsCode(symbologies, elems, 12)==false))
			putBooleanSetting("_BARCODE1D_UPC_EAN_UPC-E_", false, ctx);
		else
			putBooleanSetting("_BARCODE1D_UPC_EAN_UPC-E_", true, ctx);
		
		// Supplementals: 0=base codes only, 1=supplementals only, 2=both
		if ((containsCode(symbologies, elems, 5)==true) ||
			(containsCode(symbologies, elems, 6)==true) ||
			(containsCode(symbologies, elems, 7)==true) ||
			(containsCode(symbologies, elems, 8)==true) ||
			(containsCode(symbologies, elems, 109)==true) ||
			(containsCode(symbologies, elems, 9)==true) ||
			(containsCode(symbologies, elems, 10)==true) ||
			(containsCode(symbologies, elems, 11)==true) ||
			(containsCode(symbologies, elems, 12)==true) ||
			(containsCode(symbologies, elems, 110)==true)
			)
		{
			// With {1, 5} the mode becomes 2, and with {1} alone it becomes 0.
			if ((containsCode(symbologies, elems, 1)==true) ||
				(containsCode(symbologies, elems, 2)==true) ||
				(containsCode(symbologies, elems, 3)==true) ||
				(containsCode(symbologies, elems, 4)==true) ||
				(containsCode(symbologies, elems, 108)==true))
				// Base code and supplementals both configured
				putIntSetting( "_BARCODE1D_UPC_EAN_Decode_Supplementals_", 2, ctx );
			else
				// Only supplementals chosen
				putIntSetting( "_BARCODE1D_UPC_EAN_Decode_Supplementals_", 1, ctx );
		}
		else if ((containsCode(symbologies, elems, 1)==true) ||
				(containsCode(symbologies, elems, 2)==true) ||
				(containsCode(symbologies, elems, 3)==true) ||
				(containsCode(symbologies, elems, 4)==true) ||
				(containsCode(symbologies, elems, 108)==true))
			// Only base codes chosen
			putIntSetting( "_BARCODE1D_UPC_EAN_Decode_Supplementals_", 0, ctx );
		else
			// Neither base codes nor supplementals chosen
			putIntSetting( "_BARCODE1D_UPC_EAN_Decode_Supplementals_", 2, ctx );
		
		// Code 13 turns Code 39 and its full-ASCII conversion on or off together;
		// readEnabledSymbologies reports 13 only when both are on.
		if (containsCode(symbologies, elems, 13)==true)
		{
			putBooleanSetting("_BARCODE1D_CODE39_Enabled_", true, ctx);
			putBooleanSetting("_BARCODE1D_CODE39_Full_ASCII_Conversion_", true, ctx);
		}
		else
		{
			putBooleanSetting("_BARCODE1D_CODE39_Enabled_", false, ctx);
			putBooleanSetting("_BARCODE1D_CODE39_Full_ASCII_Conversion_", false, ctx);
		}
		
		// Each of these codes maps to exactly one flag, which is true only when that code is in
		// the list.
		putBooleanSetting("_BARCODE1D_I2OF5_Enabled_", containsCode(symbologies, elems, 15), ctx);
		putBooleanSetting("_BARCODE1D_D2OF5_Enabled_", containsCode(symbologies, elems, 16), ctx);
		putBooleanSetting("_BARCODE1D_MATRIX_2OF5_Enabled_", containsCode(symbologies, elems, 17), ctx);
		putBooleanSetting("_BARCODE1D_CODABAR_Enabled_", containsCode(symbologies, elems, 19), ctx);
		putBooleanSetting("_BARCODE1D_MSI_Enabled_", containsCode(symbologies, elems, 21), ctx);
		putBooleanSetting("_BARCODE1D_CODE128_Enabled_", containsCode(symbologies, elems, 23), ctx);
		putBooleanSetting("_BARCODE1D_CODE93_Enabled_", containsCode(symbologies, elems, 25), ctx);
		putBooleanSetting("_BARCODE1D_CODE11_Enabled_", containsCode(symbologies, elems, 26), ctx);
		putBooleanSetting("_BARCODE2D_PDF417_Normal_", containsCode(symbologies, elems, 33), ctx);
		putBooleanSetting("_BARCODE1D_CODE128_UCC_EAN_128_", containsCode(symbologies, elems, 34), ctx);
		putBooleanSetting("_BARCODE1D_CODE128_ISBT_128_", containsCode(symbologies, elems, 35), ctx);
		putBooleanSetting("_BARCODE2D_PDF417_Micro_", containsCode(symbologies, elems, 36), ctx);
		putBooleanSetting("_BARCODE1D_RSS_Enabled_", containsCode(symbologies, elems, 37), ctx);
		putBooleanSetting("_BARCODE1D_RSS_Limited_", containsCode(symbologies, elems, 38), ctx);
		putBooleanSetting("_BARCODE1D_RSS_Expanded_", containsCode(symbologies, elems, 39), ctx);
		putBooleanSetting("_BARCODE2D_DATA_MATRIX_Normal_", containsCode(symbologies, elems, 40), ctx);
		putBooleanSetting("_BARCODE2D_QR_CODE_Normal_", containsCode(symbologies, elems, 41), ctx);
		putBooleanSetting("_BARCODE2D_MAXICODE_Enable_", containsCode(symbologies, elems, 42), ctx);
		
		// Composite CC-A/B codes 43..58 share one setting
		if ((containsCode(symbologies, elems, 43)==false) &&
				(containsCode(symbologies, elems, 44)==false) &&
				(containsCode(symbologies, elems, 45)==false) &&
				(containsCode(symbologies, elems, 46)==false) &&
				(containsCode(symbologies, elems, 47)==false) &&
				(containsCode(symbologies, elems, 48)==false) &&
				(containsCode(symbologies, elems, 49)==false) &&
				(containsCode(symbologies, elems, 50)==false) &&
				(containsCode(symbologies, elems, 51)==false) &&
				(containsCode(symbologies, elems, 52)==false) &&
				(containsCode(symbologies, elems, 53)==false) &&
				(containsCode(symbologies, elems, 54)==false) &&
				(containsCode(symbologies, elems, 55)==false) &&
				(containsCode(symbologies, elems, 56)==false) &&
				(containsCode(symbologies, elems, 57)==false) &&
				(containsCode(symbologies, elems, 58)==false))
			putBooleanSetting("_BARCODE2D_COMPOSITE_CC_A_B_", false, ctx);
		else
			putBooleanSetting("_BARCODE2D_COMPOSITE_CC_A_B_", true, ctx);

		putBooleanSetting("_BARCODE2D_COMPOSITE_CC_C_", containsCode(symbologies, elems, 59), ctx);
		putBooleanSetting("_BARCODE1D_UPC_EAN_Bookland_ISBN_", containsCode(symbologies, elems, 60), ctx);
		putBooleanSetting("_BARCODE1D_POSTAL_US_Postnet_", containsCode(symbologies, elems, 61), ctx);
		putBooleanSetting("_BARCODE1D_POSTAL_US_Planet_", containsCode(symbologies, elems, 62), ctx);
		putBooleanSetting("_BARCODE1D_POSTAL_Australia_", containsCode(symbologies, elems, 65), ctx);
		putBooleanSetting("_BARCODE1D_POSTAL_Japan_", containsCode(symbologies, elems, 66), ctx);
		putBooleanSetting("_BARCODE1D_POSTAL_Netherlands_KIX_", containsCode(symbologies, elems, 67), ctx);
		putBooleanSetting("_BARCODE2D_COMPOSITE_TLC_39_", containsCode(symbologies, elems, 70), ctx);
		
		// Trioptic shares the Code 39 settings group; the full-ASCII flag still follows code 13
		// only.
		if (containsCode(symbologies, elems, 71)==true)
		{
			putBooleanSetting("_BARCODE1D_CODE39_Trioptic_Code_39_", true, ctx);
			if (containsCode(symbologies, elems, 13)==false)
				putBooleanSetting("_BARCODE1D_CODE39_Full_ASCII_Conversion_", false, ctx);
		}
		else
			putBooleanSetting("_BARCODE1D_CODE39_Trioptic_Code_39_", false, ctx);
		
		putBooleanSetting("_BARCODE1D_UPC_EAN_ISSN_EAN_", containsCode(symbologies, elems, 73), ctx);
		putBooleanSetting("_BARCODE2D_AZTEC_Normal_", containsCode(symbologies, elems, 74), ctx);
		putBooleanSetting("_BARCODE1D_UPC_EAN_EAN_UCC_Coupon_Extended_Code_", containsCode(symbologies, elems, 102), ctx);
		putBooleanSetting("_BARCODE1D_POSTAL_UK_", containsCode(symbologies, elems, 106), ctx);
		putBooleanSetting("_BARCODE2D_QR_CODE_Micro_", containsCode(symbologies, elems, 107), ctx);
		

		// UPC-E1 is on when its base code 108 or either supplemental form, 109 or 110, is present;
		// these codes also feed the supplementals mode above.
		if (containsCode(symbologies, elems, 108)==true ||
				containsCode(symbologies, elems, 109)==true ||
				containsCode(symbologies, elems, 110)==true)
			putBooleanSetting("_BARCODE1D_UPC_EAN_UPC-E1_", true, ctx);
		else
			putBooleanSetting("_BARCODE1D_UPC_EAN_UPC-E1_", false, ctx);
		
		// register repeats the background-disable broadcast, resets the scan flags and sets the
		// laser on-time back to 9.9 s. Foreground mode is restored only if it was active on entry.
		register(ctx);
		
		if (active)
			enableForegroundScan(ctx);
		
		return 0;
	}

	/**
	 * Rebuilds the code list from the stored flags, the reverse of applySymbologies. Output is a
	 * 128-slot array of which only the first elems entries are valid; at most 64 are filled. As a
	 * round trip, applying {5} then reading back gives {5, 9}, because EAN-13 plus
	 * supplementals-only mode expands to both supplemental forms.
	 */
	int readEnabledSymbologies( IntArrayHolder fsymbologies, IntHolder elems, Context ctx )
	{
		int[] symbologies = new int[128];
		
		int elemNo = 0;
		
		// 0, 1 and 2 mean base only, supplementals only and both. Any other value, including -1
		// when the setting cannot be read, adds no UPC/EAN codes even for enabled groups. With 2
		// and EAN-13 on, this adds 1, 5 and 9.
		int supplemental = getIntSetting("_BARCODE1D_UPC_EAN_Decode_Supplementals_", ctx);
		
		
		if (getBooleanSetting("_BARCODE1D_UPC_EAN_EAN-13_", ctx))
		{
			if (supplemental==0 || supplemental==2)
				symbologies[elemNo++] = 1;
			if (supplemental==1 || supplemental==2)
			{
				symbologies[elemNo++] = 5;
				symbologies[elemNo++] = 9;
			}
		}

		if (getBooleanSetting("_BARCODE1D_UPC_EAN_EAN-8_", ctx))
		{
			if (supplemental==0 || supplemental==2)
				symbologies[elemNo++] = 2;
			if (supplemental==1 || supplemental==2)
			{
				symbologies[elemNo++] = 6;
				symbologies[elemNo++] = 10;
			}
		}
		
		if (getBooleanSetting("_BARCODE1D_UPC_EAN_UPC-A_", ctx))
		{
			if (supplemental==0 || supplemental==2)
				symbologies[elemNo++] = 3;
			if (supplemental==1 || supplemental==2)
			{
				symbologies[elemNo++] = 7;
				symbologies[elemNo++] = 11;
			}
		}
		
		if (getBooleanSetting("_BARCODE1D_UPC_EAN_UPC-E_", ctx))
		{
			if (supplemental==0 || supplemental==2)
				symbologies[elemNo++] = 4;
			if (supplemental==1 || supplemental==2)
			{
				symbologies[elemNo++] = 8;
				symbologies[elemNo++] = 12;
			}
		}

		if (getBooleanSetting("_BARCODE1D_CODE39_Enabled_", ctx) && getBooleanSetting("_BARCODE1D_CODE39_Full_ASCII_Conversion_", ctx))
			symbologies[elemNo++] = 13;
		
		if (getBooleanSetting("_BARCODE1D_I2OF5_Enabled_", ctx))
			symbologies[elemNo++] = 15;
		if (getBooleanSetting("_BARCODE1D_D2OF5_Enabled_", ctx))
			symbologies[elemNo++] = 16;
		if (getBooleanSetting("_BARCODE1D_MATRIX_2OF5_Enabled_", ctx))
			symbologies[elemNo++] = 17;
		if (getBooleanSetting("_BARCODE1D_CODABAR_Enabled_", ctx))
			symbologies[elemNo++] = 19;
		if (getBooleanSetting("_BARCODE1D_MSI_Enabled_", ctx))
			symbologies[elemNo++] = 21;
		if (getBooleanSetting("_BARCODE1D_CODE128_Enabled_", ctx))
			symbologies[elemNo++] = 23;
		if (getBooleanSetting("_BARCODE1D_CODE93_Enabled_", ctx))
			symbologies[elemNo++] = 25;
		if (getBooleanSetting("_BARCODE1D_CODE11_Enabled_", ctx))
			symbologies[elemNo++] = 26;
		if (getBooleanSetting("_BARCODE2D_PDF417_Normal_", ctx))
			symbologies[elemNo++] = 33;
		if (getBooleanSetting("_BARCODE1D_CODE128_UCC_EAN_128_", ctx))
			symbologies[elemNo++] = 34;
		if (getBooleanSetting("_BARCODE1D_CODE128_ISBT_128_", ctx))
			symbologies[elemNo++] = 35;
		if (getBooleanSetting("_BARCODE2D_PDF417_Micro_", ctx))
			symbologies[elemNo++] = 36;
		if (getBooleanSetting("_BARCODE1D_RSS_Enabled_", ctx))
			symbologies[elemNo++] = 37;
		if (getBooleanSetting("_BARCODE1D_RSS_Limited_", ctx))
			symbologies[elemNo++] = 38;
		if (getBooleanSetting("_BARCODE1D_RSS_Expanded_", ctx))
			symbologies[elemNo++] = 39;
		if (getBooleanSetting("_BARCODE2D_DATA_MATRIX_Normal_", ctx))
			symbologies[elemNo++] = 40;
		if (getBooleanSetting("_BARCODE2D_QR_CODE_Normal_", ctx))
			symbologies[elemNo++] = 41;
		if (getBooleanSetting("_BARCODE2D_MAXICODE_Enable_", ctx))
			symbologies[elemNo++] = 42;
		
		// The single composite flag expands to all sixteen codes, 43 through 58, because
		// applySymbologies folds any of them into this one setting.
		if (getBooleanSetting("_BARCODE2D_COMPOSITE_CC_A_B_", ctx))
		{
			symbologies[elemNo++] = 43;
			symbologies[elemNo++] = 44;
			symbologies[elemNo++] = 45;
			symbologies[elemNo++] = 46;
			symbologies[elemNo++] = 47;
			symbologies[elemNo++] = 48;
			symbologies[elemNo++] = 49;
			symbologies[elemNo++] = 50;
			symbologies[elemNo++] = 51;
			symbologies[elemNo++] = 52;
			symbologies[elemNo++] = 53;
			symbologies[elemNo++] = 54;
			symbologies[elemNo++] = 55;
			symbologies[elemNo++] = 56;
			symbologies[elemNo++] = 57;
			symbologies[elemNo++] = 58;
		}

		if (getBooleanSetting("_BARCODE2D_COMPOSITE_CC_C_", ctx))
			symbologies[elemNo++] = 59;
		if (getBooleanSetting("_BARCODE1D_UPC_EAN_Bookland_ISBN_", ctx))
			symbologies[elemNo++] = 60;
		if (getBooleanSetting("_BARCODE1D_POSTAL_US_Postnet_", ctx))
			symbologies[elemNo++] = 61;
		if (getBooleanSetting("_BARCODE1D_POSTAL_US_Planet_", ctx))
			symbologies[elemNo++] = 62;
		if (getBooleanSetting("_BARCODE1D_POSTAL_Australia_", ctx))
			symbologies[elemNo++] = 65;
		if (getBooleanSetting("_BARCODE1D_POSTAL_Japan_", ctx))
			symbologies[elemNo++] = 66;
		if (getBooleanSetting("_BARCODE1D_POSTAL_Netherlands_KIX_", ctx))
			symbologies[elemNo++] = 67;
		if (getBooleanSetting("_BARCODE2D_COMPOSITE_TLC_39_", ctx))
			symbologies[elemNo++] = 70;

		if (getBooleanSetting("_BARCODE1D_CODE39_Trioptic_Code_39_", ctx))
			symbologies[elemNo++] = 71;
		if (getBooleanSetting("_BARCODE1D_UPC_EAN_ISSN_EAN_", ctx))
			symbologies[elemNo++] = 73;
		if (getBooleanSetting("_BARCODE2D_AZTEC_Normal_", ctx))
			symbologies[elemNo++] = 74;
		if (getBooleanSetting("_BARCODE1D_UPC_EAN_EAN_UCC_Coupon_Extended_Code_", ctx))
			symbologies[elemNo++] = 102;
		if (getBooleanSetting("_BARCODE1D_POSTAL_UK_", ctx))
			symbologies[elemNo++] = 106;
		if (getBooleanSetting("_BARCODE2D_QR_CODE_Micro_", ctx))
			symbologies[elemNo++] = 107;
		
		if (getBooleanSetting("_BARCODE1D_UPC_EAN_UPC-E1_", ctx))
		{
			if (supplemental==0 || supplemental==2)
				symbologies[elemNo++] = 108;
			if (supplemental==1 || supplemental==2)
			{
				symbologies[elemNo++] = 109;
				symbologies[elemNo++] = 110;
			}
		}

		
		fsymbologies.values = symbologies;
		elems.value = elemNo;
		
		return 0;
	}
	
	/**
	 * Each put method inserts an item/value row into the settings provider; how an existing item
	 * is handled depends on the provider.
	 */
	public static void putIntSetting(String setting, int value, Context context) {
		ContentValues values = new ContentValues();
		values.put("item", setting);
		values.put("value", Integer.valueOf(value));
		context.getContentResolver().insert(buildSettingsUri("com.adlink.provider.SETTINGS", false), values);
		
	}
	
	public static void putDoubleSetting(String setting, double value, Context context) {
		ContentValues values = new ContentValues();
		values.put("item", setting);
		values.put("value", Double.valueOf(value));
		context.getContentResolver().insert(buildSettingsUri("com.adlink.provider.SETTINGS", false), values);
		
	}
	
	public static void putBooleanSetting(String setting, boolean value, Context context) {
		ContentValues values = new ContentValues();
		values.put("item", setting);
		values.put("value", Boolean.valueOf(value));
		context.getContentResolver().insert(buildSettingsUri("com.adlink.provider.SETTINGS", false), values);
		
	}
	/* Settings Query */
	public static String getSetting(String setting, Context context) {
		String[] projection = {"value"};
		String result = queryString(buildSettingsUri("com.adlink.provider.SETTINGS", false), projection, String.format("%s='%s'", new Object[]{"item", setting}), context);
		
		return result;
	}
	/**
	 * Returns the first row's value column, or null when the uri is null, the query fails or no
	 * row matches.
	 */
	public static String queryString(Uri uri, String[] projection, String selection, Context context) {
		String result = null;
		if (uri == null)
			return null;
		Cursor cursor = query2(uri, projection, selection, context);
		if (cursor == null)
			return null;
		if (cursor.moveToFirst()) {
			int columnIndex = cursor.getColumnIndex("value");
			result = cursor.getString(columnIndex);
		}
		cursor.close();
		return result;
	}
	
	public static int getIntSetting(String setting, Context context) {
		String[] projection = {"value"};
		int result = queryInt(buildSettingsUri("com.adlink.provider.SETTINGS", false), projection, String.format("%s='%s'", new Object[]{"item", setting}), context);
		return result;
	}
	/**
	 * Returns -1 for a null uri, a failed query or no match, so a stored value of -1 looks the
	 * same as a missing setting.
	 */
	public static int queryInt(Uri uri, String[] projection, String selection, Context context) {
		int result = -1;
		if (uri == null)
			return -1;
		Cursor cursor = query2(uri, projection, selection, context);
		if (cursor == null)
			return -1;
		if (cursor.moveToFirst()) {
			int columnIndex = cursor.getColumnIndex("value");
			result = cursor.getInt(columnIndex);
		}
		cursor.close();
		return result;
	}
	
	/**
	 * null gives false, and "true" or "false" in any case give that value. Any other text is
	 * queried again and parsed as an integer, where non-zero is true: "1" gives true and "0" gives
	 * false.
	 */
	public static boolean getBooleanSetting(String setting, Context context) {
		String[] projection = {"value"};
		String result = queryString(buildSettingsUri("com.adlink.provider.SETTINGS", false), projection, String.format("%s='%s'", new Object[]{"item", setting}), context);
		if (result == null)
			return false;
		if (result.equalsIgnoreCase("false"))
			return false;
		if (result.equalsIgnoreCase("true"))
			return true;
		int int_result = CUtil.StringToInt( queryString(buildSettingsUri("com.adlink.provider.SETTINGS", false), projection, String.format("%s='%s'", new Object[]{"item", setting}), context) );
		if (int_result == 0)
			return false;
		return true;
	}


	/**
	 * Any RuntimeException from the resolver becomes a null cursor, which the query helpers turn
	 * into their default values.
	 */
	private static Cursor query2(Uri uri, String[] projection, String selection, Context context) {
		try {
			return context.getContentResolver().query(uri, projection, selection, (String[])null, (String)null);
		} catch (RuntimeException e) {
			return null;
		}
	}
	public static Uri buildSettingsUri(String authority, boolean isId) {
		return Uri.parse("content://" + authority + "/" + (isId ? "item/#" : "item"));
	}




}
