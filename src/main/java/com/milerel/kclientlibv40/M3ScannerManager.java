/*
 * Drives a vendor barcode scanner service entirely through ordered broadcasts and receives its
 * replies as a BroadcastReceiver. connect checks the manufacturer, registers the receiver, records
 * the scanner's power-on setting, powers the scanner off and switches its output mode and end
 * char; disconnect restores those settings. Other calls return -912 until connect has set a
 * context. waitForScan and readSymbologies block the calling thread on a lock object that
 * onReceive notifies when a scan or parameter reply arrives; scans arriving while nothing waits go
 * straight to CDadosCarregados.formDialog.
 */
package com.milerel.kclientlibv40;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

public class M3ScannerManager extends BroadcastReceiver {
	private Context context=null;
	
	/**
	 * Read from a system setting in connect and written back by disconnect.
	 */
	private boolean powerOnAtStart=true;
	
	/**
	 * Scanner-side symbology ids walked by setSymbologies and readSymbologies; mapSymbologyIndex
	 * turns each into an internal barcode type.
	 */
	private int symbologies[]=new int[]{1,2,12,4,3,7,0,8,9,10,11,6,5,408,338,340,339};	
	
	public String errorMessage="";
	private boolean scannerOn=false;
		
	/**
	 * True only while waitForScan is waiting, which makes onReceive hand the scan to it instead of
	 * formDialog.
	 */
	private boolean waitingForScan=false;
	private Object scanLock=null;
	private AtomicBoolean scanReceived=null;
	private String scanData="";
	private int scanSymbology=0;
	
	/**
	 * Non-null only while readSymbologies waits for a reply; onReceive writes paramResult under
	 * this lock.
	 */
	private Object paramLock=null;
	private int paramResult=-1;
	
	public int connect(Context context2) {
		// check device manufacturer
		if(!(Build.MANUFACTURER.toUpperCase().startsWith("M3"))) {
			errorMessage="This is not an M3 device!\r\n"+"Detected Device:"+Build.MANUFACTURER;
			return -908;
		}
		// Restores the settings of any earlier connection before reconfiguring.
		disconnect();
		try {
			context=context2;
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.android.server.scannerservice.broadcast");
			context.registerReceiver(this, intentFilter);
			
			// save the power on configuration of the scanner
			powerOnAtStart=android.provider.Settings.System.getInt(context.getContentResolver(), "M3SCANNER_POWER_ON", 1)==1;
			// then turn the scanner off
			Intent iScanDeviceOnOff = new Intent("com.android.server.scannerservice.m3onoff");
			// The scanner is left powered off after connect; setScannerPower or waitForScan switch
			// it on when needed.
			iScanDeviceOnOff.putExtra("scanneronoff",0);
		    context.sendOrderedBroadcast(iScanDeviceOnOff, null);
		    // configure output mode
		    Intent iSetOutputMode = new Intent("com.android.server.scannerservice.settingchange");
		    iSetOutputMode.putExtra("setting","output_mode");
		    // Output mode 2 and end char 6 set here are undone by disconnect, which sends 1 and 0.
		    iSetOutputMode.putExtra("output_mode_value",2);
		    context.sendOrderedBroadcast(iSetOutputMode, null);
		    // configure end char
		    Intent iSetEndChar = new Intent("com.android.server.scannerservice.settingchange");
		    iSetEndChar.putExtra("setting","end_char");
		    iSetEndChar.putExtra("end_char_value",6);
		    context.sendOrderedBroadcast(iSetEndChar, null);

		    scannerOn=false;
		} catch (Exception e) {
			errorMessage="Error creating initializing scanner manager!\r\n"+CUtil.exceptionText(e);
			return -908;
		}
		waitingForScan=false;
		return 0;
	}

	public int disconnect() {
		try {
			if(context!=null) {
			    Intent iSetOutputMode = new Intent("com.android.server.scannerservice.settingchange");
			    iSetOutputMode.putExtra("setting","output_mode");
			    iSetOutputMode.putExtra("output_mode_value",1);
			    context.sendOrderedBroadcast(iSetOutputMode, null);
			    // configure end char
			    Intent iSetEndChar = new Intent("com.android.server.scannerservice.settingchange");
			    iSetEndChar.putExtra("setting","end_char");
			    iSetEndChar.putExtra("end_char_value",0);
			    context.sendOrderedBroadcast(iSetEndChar, null);
				Intent iScanDeviceOnOff = new Intent("com.android.server.scannerservice.m3onoff");
				// Puts power back to what the system setting held at connect time.
				iScanDeviceOnOff.putExtra("scanneronoff",powerOnAtStart?1:0);
			    context.sendOrderedBroadcast(iScanDeviceOnOff, null);
	
			    // Clearing context makes onReceive ignore later broadcasts and makes the other
			    // methods return -912.
			    context=null;
			}
		} catch (Exception e) {
			errorMessage="Error releasing scanner manager API!\r\n"+CUtil.exceptionText(e);
			return -911;
		}
		return 0;
	}

	public int setScannerPower(boolean enable) {
		if(context==null) {
			errorMessage="Not connected to scanner!";
			return -912;
		}
		Intent iScanDeviceOnOff = new Intent("com.android.server.scannerservice.m3onoff");
		iScanDeviceOnOff.putExtra("scanneronoff",enable?1:0);
	    context.sendOrderedBroadcast(iScanDeviceOnOff, null);
	    // waitForScan reads this to decide whether it must power the scanner on and off itself.
	    scannerOn=enable;
		return 0;
	}
	
	int setSymbologies(int[] sTypes, int sTypeCount) {
		if(context==null) {
			errorMessage="Not connected to scanner!";
			return -912;
		}
		// sort symbology list for rapid binary search
		Arrays.sort(sTypes);
		// sTypes is sorted in place first. For each scanner id whose mapped type is positive,
		// sends 1 if that type is in sTypes and 0 otherwise; for example, id 3 maps to type 1, so
		// sTypes {1, 23} enables it, while id 0 (type 13) gets 0.
		for(int symbology : symbologies) {
			int sType = mapSymbologyIndex(symbology);
			if(sType>0) {
			    Intent iSetOutputMode = new Intent("android.intent.action.SCANNER_PARAMETER");
			    iSetOutputMode.putExtra("symbology",symbology);
			    iSetOutputMode.putExtra("value",Arrays.binarySearch(sTypes, sType)>=0?1:0);
			    context.sendOrderedBroadcast(iSetOutputMode, null);
			}
		}
		return 0;
	}
	
	int readSymbologies(IntArrayHolder result, IntHolder resultNr) {
		if(context==null) {
			errorMessage="Not connected to scanner!";
			return -912;
		}
		// Fixed 128-slot buffer; resultNr tells how many leading entries are valid.
		int[] sTypes = new int[128];
		int resultCount=0;
		for(int symbology : symbologies) {
			int sType = mapSymbologyIndex(symbology);
			if(sType>0) {
				// A fresh lock per query; sending value -1 asks the scanner for its current
				// setting rather than changing it.
				paramLock=new Object();
				paramResult=-1;
			    Intent iSetOutputMode = new Intent("android.intent.action.SCANNER_PARAMETER");
			    iSetOutputMode.putExtra("symbology",symbology);
			    iSetOutputMode.putExtra("value",-1);
			    context.sendOrderedBroadcast(iSetOutputMode, null);
				// wait for scanner response
				synchronized (paramLock) {
					try {
						// Waits at most 1000 ms; a missing or interrupted reply leaves paramResult
						// at -1, so that type is not counted.
						paramLock.wait(1000);
					} catch(Exception e) {}
					paramLock=null;
					if(paramResult==1) {
						sTypes[resultCount++]=sType;
					}
				}
			}
		}
		result.values=sTypes;
		resultNr.value=resultCount;
		return 0;
	}
	
	
	int waitForScan(int timeout, boolean usePhysicalButton, StringHolder scanValue, IntHolder symbology) {
		if(context==null) {
			errorMessage="Not connected to scanner!";
			return -912;
		}
		// A scanner that was off is powered on just for this call and powered off again on both
		// the timeout and success paths.
		boolean oldState=scannerOn;
		if(!oldState) {
			Intent iStartScan = new Intent("com.android.server.scannerservice.m3onoff");
			iStartScan.putExtra("scanneronoff",1);
		    context.sendOrderedBroadcast(iStartScan, null);
		}
	    if(usePhysicalButton) {
	    	// push down scanner button
	    	Intent iPushScan = new Intent("android.intent.action.M3SCANNER_BUTTON_DOWN",null);
		    context.sendOrderedBroadcast(iPushScan, null);
	    }
	    waitingForScan=true;
	    scanLock=new Object();
	    scanReceived=new AtomicBoolean(false);
	    synchronized (scanLock) {
	    	try {
	    		// Waits up to timeout ms; scanReceived tells a real notify apart from a timeout or
	    		// an interrupt.
	    		scanLock.wait(timeout);
	    	} catch(Exception e) {}
	    	// On timeout, power and the button are restored as on success, then -903 is returned
	    	// and the holders stay untouched.
	    	if(!scanReceived.get()) {
				if(!oldState) {
					Intent iStopScan = new Intent("com.android.server.scannerservice.m3onoff");
					iStopScan.putExtra("scanneronoff",0);
				    context.sendOrderedBroadcast(iStopScan, null);
				}
				if(usePhysicalButton) {
			    	// release scanner button
			    	Intent iPushUp = new Intent("android.intent.action.M3SCANNER_BUTTON_UP",null);
				    context.sendOrderedBroadcast(iPushUp, null);
			    }
		    	waitingForScan=false;
		    	errorMessage="Timeout waiting for scan!";
		    	return -903;
	    	}
	    }
    	// build output value
	    scanValue.value=scanData;
	    // build symbology value
	    symbology.value=scanSymbology;
		if(!oldState) {
			Intent iStopScan = new Intent("com.android.server.scannerservice.m3onoff");
			iStopScan.putExtra("scanneronoff",0);
		    context.sendOrderedBroadcast(iStopScan, null);
		}
	    if(usePhysicalButton) {
	    	// release scanner button
	    	Intent iPushUp = new Intent("android.intent.action.M3SCANNER_BUTTON_UP",null);
		    context.sendOrderedBroadcast(iPushUp, null);
	    }
    	waitingForScan=false;
	    return 0;
	}
	
    int symbologyFromName(String symbologyName) {
    	// Spaces are removed before the case-insensitive compare, so "Code 128" matches CODE128
    	// and yields 23; EAN-128 and GS1-128 both yield 34, and unknown names yield 0.
    	symbologyName=symbologyName.replace(" ","");
    	if(symbologyName.equalsIgnoreCase("EAN-13"))
    		return 1;
    	if(symbologyName.equalsIgnoreCase("EAN-8"))
    		return 2;
    	if(symbologyName.equalsIgnoreCase("UPC-A"))
    		return 3;
    	if(symbologyName.equalsIgnoreCase("UPC-E"))
    		return 4;
    	if(symbologyName.equalsIgnoreCase("CODE39"))
    		return 13;
    	if(symbologyName.equalsIgnoreCase("Interleaved2of5"))
    		return 15;
    	if(symbologyName.equalsIgnoreCase("Discrete2of5"))
    		return 16;
    	if(symbologyName.equalsIgnoreCase("CODABAR"))
    		return 19;
    	if(symbologyName.equalsIgnoreCase("MSI"))
    		return 21;
    	if(symbologyName.equalsIgnoreCase("CODE128"))
    		return 23;
    	if(symbologyName.equalsIgnoreCase("EAN-128"))
    		return 34;
    	if(symbologyName.equalsIgnoreCase("CODE93"))
    		return 25;
    	if(symbologyName.equalsIgnoreCase("CODE11"))
    		return 26;
    	if(symbologyName.equalsIgnoreCase("GS1-128"))
    		return 34;
    	if(symbologyName.equalsIgnoreCase("Chinese2of5"))
    		return 68;
    	if(symbologyName.equalsIgnoreCase("UPC-E1"))
    		return 108;
    	return 0;
    }
    
  	@Override
	public void onReceive(Context context, Intent intent) {
  		// receive scan event and parameter change reply from scanner
  		if(this.context==null)
  			return;
		// Broadcasts carrying scanner data are scans; those without it are treated as a parameter
		// reply.
		if(intent.getAction().equals("com.android.server.scannerservice.broadcast")) { 
			// if contains scannerdata
			String data = intent.getExtras().getString("m3scannerdata");
			if(data!=null) {
				String symName = intent.getExtras().getString("m3scanner_code_type");
	    		// While waitForScan waits, the data and symbology are stored and its lock
	    		// notified; otherwise the scan is forwarded with dataSource, dataName and the
	    		// symbology as text.
	    		if(waitingForScan) {
	    			scanData=data;
	    			scanSymbology=symbologyFromName(symName);
	    	    	scanReceived.set(true);
	    	    	synchronized (scanLock) {
	    				scanLock.notify();
	    			}
				} else
					CDadosCarregados.formDialog.onBarcodeScanned(dataSource,data,dataName,CUtil.intToString(symbologyFromName(symName)));
			} else {
				// Parameter replies that arrive while no readSymbologies query waits are dropped.
				if(paramLock!=null)
					synchronized (paramLock) {
						paramResult=intent.getExtras().getInt("value",-1);
						paramLock.notify();
					}
						
			}
	    }
    }
  	
  	/**
  	 * Passed unchanged to formDialog.onBarcodeScanned for scans that waitForScan does not claim.
  	 */
  	public String dataSource="";
  	public String dataName="";
	
   	// from symbology index to internal barcode type
   	int mapSymbologyIndex(int i) {
   		// Unknown ids return their negation, so an unlisted positive id yields a negative type,
   		// which callers skip through their sType>0 check.
   		switch (i) {
   		case 0: // CODE39
   			return 13;
   		case 1: // UPC-A
   			return 3;
        case 2: // UPC-E
        	return 4;
        case 3: // EAN-13
        	return 1;
        case 4: // EAN-8
        	return 2;
        case 5: // Discrete2of5
        	return 16;
        case 6: // Interleaved2of5
        	return 15;
        case 7: // CODABAR
        	return 19;
        case 8: // CODE128
        	return 23;
        case 9: // CODE93
        	return 25;
        case 10: // CODE11
        	return 26;
        case 11: // MSI
        	return 21;
        case 12: // UPC-E1
        	return 108;
        case 338:
        	return 37;
        case 339:
        	return 38;
        case 340:
        	return 39;
        case 408: // Chinese2of5
        	return 68;
   		}
   		return -i;
   	}


}
