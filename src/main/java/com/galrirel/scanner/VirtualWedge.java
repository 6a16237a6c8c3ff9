/*
 * Enables, disables and queries the wedge device by calling DcsProxy with the name "wedge". The
 * constructor throws unless DataCollectionServiceHolder.service is set, since the DcsProxy calls
 * made here send through it. Failures become ProxyException: code -10 for a RemoteException from
 * the service, and -11 for a JSONException from building or parsing the exchange.
 */
package com.galrirel.scanner;

import android.os.RemoteException;

import org.json.JSONException;

public class VirtualWedge {
	
	private static String tag = "VirtualWedge";
	
	public VirtualWedge() throws ProxyException {
		if(DataCollectionServiceHolder.service == null) {
			Logger.log(tag, "dataCollectionService == null");
			throw new ProxyException(-10, "The dataCollectionService is not connected.");
		}
		Logger.log(tag, "dataCollectionService != null"); 
	}

	public void setEnable(boolean enable) throws ProxyException {
		Logger.log(tag, "Enter setEnable");
		try {
			DcsProxy.setDeviceEnable("wedge", enable);
		} catch (RemoteException e) {
			throw new ProxyException(-10, "Failed on setEnable:" + e.getMessage());
		} catch (JSONException e) {
			throw new ProxyException(-11, "Failed on setEnable: " + e.getMessage());
		}
		Logger.log(tag, "Exit setEnable"); 
	}
	
	
	public boolean isEnabled() throws ProxyException {
		Logger.log(tag, "Enter isEnabled");
		boolean is_enabled = false;
		try {
			is_enabled = DcsProxy.isDeviceEnabled("wedge");
		} catch (RemoteException e) {
			throw new ProxyException(-10, "Failed on isEnabled:" + e.getMessage());
		} catch (JSONException e) {
			throw new ProxyException(-11, "Failed on setEnable: " + e.getMessage());
		}
		Logger.log(tag, "Exit isEnabled"); 
		return is_enabled;
	}
}
