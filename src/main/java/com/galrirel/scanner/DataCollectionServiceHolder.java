package com.galrirel.scanner;

import android.os.RemoteException;

/**
 * Holds the data collection service that DcsProxy sends its JSON-RPC commands to; it stays null
 * until a connected service is set here, and VirtualWedge refuses to start without it.
 */
class DataCollectionServiceHolder {

	interface CommandService {
		String sendCommand(String commandString) throws RemoteException;
	}

	static CommandService service = null;
}
