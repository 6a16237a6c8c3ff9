/*
 * Turns scanner and wedge operations into JSON-RPC 2.0 request strings, sends each through
 * DataCollectionServiceHolder.service.sendCommand, and turns the reply string back into a value or
 * a JSONException. Caller names such as "Internal" and "wedge" are first mapped to service device
 * names, then wrapped with a method such as device.setEnabled, device.listDevices,
 * scanner.setTrigger or scanner.iscp. Raw parameter access uses scanner.iscp: getBooleanValue and
 * setBooleanValue build a short byte frame, sendReadCommand and sendWriteCommand carry it as a
 * JSON array of 0–255 integers, and the reply is decoded back to bytes or checked as a status
 * frame. Apart from the log tag no state is kept, but each sending method needs the service
 * reference set beforehand.
 */
package com.galrirel.scanner;

import android.os.RemoteException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DcsProxy {
    
	private static String tag = "DcsProxy";
	
	/**
	 * Sends device.setEnabled for the mapped device and succeeds only if the reply's result is a
	 * boolean equal to state. A mismatch, an error object, or a reply with neither key throws
	 * JSONException. For example, state=true with reply {"result":false} throws "Set state = true,
	 * returned state = false".
	 */
	static void setDeviceEnable(String name, boolean state) throws RemoteException, JSONException {
		Logger.log(tag, "Enter setDeviceEnable");
		String dcsDeviceName = getDcsDeviceName(name);
		
		//Make the params json object
		JSONObject paramsObj = new JSONObject();
		paramsObj.put("device", dcsDeviceName);
		paramsObj.put("state", state);
		
		//Make the cmd json object
		JSONObject commandObj = new JSONObject();
		commandObj.put("id", 2);
		commandObj.put("jsonrpc", "2.0");
		commandObj.put("method", "device.setEnabled");
		commandObj.put("params", paramsObj);
		String commandString = commandObj.toString();
		Logger.log(tag, "cmdString = "+commandString); 
		String resultString = DataCollectionServiceHolder.service.sendCommand(commandString);
		Logger.log(tag, "resultString = "+resultString); 
		JSONObject resultObj = new JSONObject(resultString);
		Logger.log(tag, "resultObj = "+resultObj.toString());
		
		if(resultObj.has("result")) {
			Logger.log(tag, "got result object");
			boolean resultState = resultObj.getBoolean("result");
			if(resultState != state) {
				Logger.log(tag, "set state do not match result state");
				throw new JSONException("Failed on setDeviceEnable. Set state = "+state+", returned state = "+resultState+".");
			}
		} else if(resultObj.has("error")){
			Logger.log(tag, "get the error property");
			JSONObject errorObj = resultObj.getJSONObject("error");
			int errorCode = errorObj.getInt("code");
			String description = errorObj.getString("message");
			throw new JSONException(description + " Result error code: " + errorCode);
		} else {
			throw new JSONException("Failed on setDeviceEnable. No result returned.");
		}
		Logger.log(tag, "Exit setDeviceEnable");
	}

	/**
	 * Requests the whole device list with device.listDevices and returns the state of the first
	 * entry whose device field equals the mapped name. getString yields each entry's JSON text,
	 * which is parsed again as an object. Returns false when no entry matches. A reply without
	 * result, including an error reply, throws.
	 */
	static boolean isDeviceEnabled(String name) throws RemoteException, JSONException {
		Logger.log(tag, "Enter isDeviceEnabled");
		String dcsDeviceName = getDcsDeviceName(name);
		Logger.log(tag, "dcsDeviceName = "+dcsDeviceName); 
		
		//Make the cmd json object
		JSONObject commandObj = new JSONObject();
		commandObj.put("id", 1);
		commandObj.put("jsonrpc", "2.0");
		commandObj.put("method", "device.listDevices");
		String commandString = commandObj.toString();
		Logger.log(tag, "cmdString = "+commandString); 
		String resultString = DataCollectionServiceHolder.service.sendCommand(commandString);
		Logger.log(tag, "resultString = "+resultString); 
		JSONObject resultObj = new JSONObject(resultString);
		
		if(resultObj.has("result")) {
			Logger.log(tag, "got result object");
			JSONArray resultArray = resultObj.getJSONArray("result");
			Logger.log(tag, "resultArray = "+resultArray.toString()); 
			int len = resultArray.length();
			Logger.log(tag, "len = "+len); 
			for(int i = 0 ; i < len; i++) {
				Logger.log(tag, "i = "+i); 
				String itemStr = resultArray.getString(i);
				Logger.log(tag, "itemStr = "+itemStr); 
				JSONObject itemObj = new JSONObject(itemStr);
				Logger.log(tag, "itemObj = "+itemObj.toString()); 
				String deviceName = itemObj.getString("device");
				if(deviceName.equals(dcsDeviceName)) {
					Logger.log(tag, "found requested device name"); 
					boolean state = itemObj.getBoolean("state");
					Logger.log(tag, "state = "+state); 
					return state;
				}
			}
		} else {
			Logger.log(tag, "No result object was found.");
			throw new JSONException("Failed on isDeviceEnabled. No result value returned.");
		}
		Logger.log(tag, "Exit isDeviceEnabled");
		return false;
	}
	
	/**
	 * Sends scanner.setTrigger with device and state. Any reply containing result counts as
	 * success whatever its value. An error object, a reply with neither key, or a null reply
	 * string throws JSONException.
	 */
	static void setTrigger(String name, boolean state) throws RemoteException, JSONException {
		Logger.log(tag, "Enter setTrigger");
		String dcsDeviceName = getDcsDeviceName(name);
		
		//Make the params json object
		JSONObject paramsObj = new JSONObject();
		paramsObj.put("device", dcsDeviceName);
		paramsObj.put("state", state);
		
		//Make the cmd json object
		JSONObject commandObj = new JSONObject();
		commandObj.put("id", 2);
		commandObj.put("jsonrpc", "2.0");
		commandObj.put("method", "scanner.setTrigger");
		commandObj.put("params", paramsObj);
		String commandString = commandObj.toString();
		Logger.log(tag, "cmdString = "+commandString);
		String resultString = DataCollectionServiceHolder.service.sendCommand(commandString);
		Logger.log(tag, "resultString = "+resultString); 
		
		//Get the result json object
		if(resultString == null) {
			throw new JSONException("No result returned");
		}
		JSONObject resultObj = new JSONObject(resultString);
		Logger.log(tag, "resultObj = "+resultObj.toString());
		
		if(resultObj.has("result")) {
			//No Problem
		} else if(resultObj.has("error")) {
			Logger.log(tag, "get the error property");
			JSONObject errorObj = resultObj.getJSONObject("error");
			int errorCode = errorObj.getInt("code");
			String description = errorObj.getString("message");
			throw new JSONException(description + " Result error code: " + errorCode);
		} else {
			throw new JSONException("No result returned");
		}
		Logger.log(tag, "Exit setTrigger");
	}
	
	/**
	 * Reads one boolean parameter by sending frame {0x40, fid, pid}. A reply of four or more bytes
	 * carries the value in byte 3, and only 1 gives true. A shorter reply is a failure. With at
	 * least two bytes, byte 1 is the error code: a reply {x, 0x82} throws with the FID description
	 * and code 130.
	 */
	static boolean getBooleanValue (String name, byte fid, byte pid) throws RemoteException, JSONException  {
		Logger.log(tag, "Enter getBooleanValue");
		byte[] data = {(byte) 0x40, fid , pid}; //get boolean value
		byte[] replyValue = sendReadCommand(name, data);Logger.log(tag, "replyValue.length = "+replyValue.length);
		if(replyValue.length < 4) {
			Logger.log(tag, "replyValue.length < 4, throw exception");
			if(replyValue.length >= 2) {
				// The scanner's error codes (0x81..0x83) are unsigned bytes
				String errorString = DcsProxy.getErrorDescription(replyValue[1] & 0xff);
				throw new JSONException(errorString + ". Result error code: "+(replyValue[1] & 0xff));
			} else {
				throw new JSONException("Failed on sendReadCommand, replyValue.length < 4 ");
			}
			
		} else {
			Logger.log(tag, "get state status");
			byte state = replyValue[3];
			boolean result = false;
			if(state == 1) {
				Logger.log(tag, "replyValue[3] == 1");
				result = true;
			} 
			Logger.log(tag, "Exit getBooleanValue");
			return result;
		}	
	}
	
	/**
	 * Writes frame {0x41, fid, pid, 1 or 0}. sendWriteCommand's status check throws if the reply
	 * reports failure.
	 */
	static void setBooleanValue (String name, byte fid, byte pid, boolean state) throws RemoteException, JSONException {
		byte value = (byte)(state?1:0);
		byte[] data = {(byte) 0x41, fid , pid, value }; //Set boolean value
		sendWriteCommand(name, data);
	}

	/**
	 * Sends the frame as scanner.iscp with id 1 and returns the reply's result array as bytes.
	 * Interpreting those bytes is left to the caller.
	 */
	public static byte[] sendReadCommand(String name, byte[] data) throws RemoteException,
			JSONException {
		Logger.log(tag, "Enter sendReadCommand");
		String commandString = formatIscpCommand(name, 1, toJSONArray(data));
		Logger.log(tag, "commandString = "+commandString); 
		String resultString = DataCollectionServiceHolder.service.sendCommand(commandString);
		Logger.log(tag, "resultString = "+resultString); 
		byte[] result = getReplyByteArray(resultString);
		Logger.log(tag, "Exit sendReadCommand");
		return result;
	}

	/**
	 * Uses id 2 both in the request and as the id checkResultStatus expects, so the two values
	 * must stay equal.
	 */
	public static void sendWriteCommand(String name, byte[] data) throws RemoteException,
			JSONException {
		Logger.log(tag, "Enter sendWriteCommand");
		String commandString = formatIscpCommand(name, 2, toJSONArray(data));
		Logger.log(tag, "commandString = "+commandString); 
		String resultString = DataCollectionServiceHolder.service.sendCommand(commandString);
		Logger.log(tag, "resultString = "+resultString); 
		DcsProxy.checkResultStatus(2, resultString);
		Logger.log(tag, "Exit sendWriteCommand");
	}

	/**
	 * Maps the two case-sensitive caller names to service device names. Any other name, such as
	 * "internal", returns null, and a null name throws NullPointerException.
	 */
	private static String getDcsDeviceName(String name) {
		Logger.log(tag, "Enter getDcsDeviceName");
		String dcsDeviceName = null;
		if(name.equals("Internal")) {
			Logger.log(tag, "is Internal"); 
			dcsDeviceName = "dcs.scanner.imager";
		} else if(name.equals("wedge")) {
			Logger.log(tag, "is wedge");
			dcsDeviceName = "dcs.wedge";
		}
		Logger.log(tag, "Exit getDcsDeviceName");
		return dcsDeviceName;
	}

	private static String formatIscpCommand(String name, int commandID,
			JSONArray dataBlockArray) throws JSONException {
		Logger.log(tag, "Enter formatIscpCommand");
		Logger.log(tag, "deviceName = "+name); 
		String dcsDeviceName = getDcsDeviceName(name);
		Logger.log(tag, "dcsDeviceName = "+dcsDeviceName); 
		//Make the params json object
		JSONObject paramsObj = new JSONObject();
		paramsObj.put("device", dcsDeviceName);
		paramsObj.put("iscp", dataBlockArray);
		Logger.log(tag, "paramsObj = "+paramsObj.toString()); 
		
		//Make the cmd json object
		JSONObject commandObj = new JSONObject();
		// Becomes the JSON-RPC id: 1 for reads, 2 for writes.
		commandObj.put("id", commandID);
		commandObj.put("jsonrpc", "2.0");
		commandObj.put("method", "scanner.iscp");
		commandObj.put("params", paramsObj);
		String commandString = commandObj.toString();
		Logger.log(tag, "cmdString = "+commandString); 
		Logger.log(tag, "Exit formatIscpCommand");
		return commandString;
	}

	/**
	 * Narrows each integer in result to a byte, so 0–255 wraps into the signed range. For example,
	 * 130 becomes -126 and is restored with &0xff. An error object, or a reply with neither key,
	 * throws.
	 */
	private static byte[] getReplyByteArray(String str) throws JSONException {
		Logger.log(tag, "Enter getReplyByteArray");
		JSONObject resultObj = new JSONObject(str);
		if(resultObj.has("result")) {
			JSONArray resultArray = resultObj.getJSONArray("result");
			Logger.log(tag, "resultArray =  " + resultArray.toString());
			byte[] replyBytes = new byte[resultArray.length()];
			for (int index = 0; index < resultArray.length(); index++) {
				replyBytes[index] = (byte) resultArray.getInt(index);
				Logger.log(tag, "replyBytes[i]  =  " +(int) (replyBytes[index]&0xff));
			}
			Logger.log(tag, "Exit getReplyByteArray");
			return replyBytes;
		} else if(resultObj.has("error")) {
			Logger.log(tag, "no success result, got error data"); 
			JSONObject errorObj = resultObj.getJSONObject("error");
			int errorCode = errorObj.getInt("code");
			String description = errorObj.getString("message");
			throw new JSONException(description + ". Result error code: " + errorCode);
		} else {
			throw new JSONException("No result returned.");
		}
	}

	/**
	 * Validates a write reply. The id must equal expectedId, otherwise the -1 text is thrown. The
	 * result array must start with frame type 0x51, otherwise the -2 text is thrown, followed by a
	 * zero status. For example, {"id":2,"result":[81,0]} passes, while [81,3] throws with code 3.
	 */
	private static void checkResultStatus(int expectedId, String message) throws JSONException {
		Logger.log(tag, "Enter checkResultStatus"); 
		JSONObject resultObj = new JSONObject(message);
		int retID = resultObj.getInt("id");
		if (retID == expectedId) {
			//Check whether there is error in request for the ID
			if(resultObj.has("result")) {
				Logger.log(tag, "got the result property");
				JSONArray resultArray = resultObj.getJSONArray("result");
				Logger.log(tag, "resultArray = "+resultArray.toString());
				int retType = resultArray.getInt(0);
				Logger.log(tag, "retType = "+retType);
				// Check whether request is valid
				if (retType == 0x51) {
					int resultCode = resultArray.getInt(1);
					if (resultCode != 0) {
						throw new JSONException("Failed on setting. Result error code: " + resultCode);
					} else // No Problem
					{
						Logger.log(tag, "Exit checkResultStatus");
						return;
					}
				} else {
					throw new JSONException(getErrorDescription(-2));
				}
			} else if(resultObj.has("error")){
				Logger.log(tag, "get the error property");
				JSONObject errorObj = resultObj.getJSONObject("error");
				int errorCode = errorObj.getInt("code");
				String description = errorObj.getString("message");
				throw new JSONException(description + ". Result error code: " + errorCode);
			} else {
				throw new JSONException("No result returned.");
			}
		} else {
			throw new JSONException(getErrorDescription(-1));
		}
	}
	
	/**
	 * Widens each byte with &0xff so the service receives unsigned values: (byte)0x82 goes out as
	 * 130, not -126.
	 */
	private static JSONArray toJSONArray(byte[] bytes) {
		Logger.log(tag, "Enter getJSONArray"); 
		JSONArray jsonArray = new JSONArray();
		for (int index = 0; index < bytes.length; index++) {
			byte value = bytes[index];
			Logger.log(tag, "value = "+(int)value); 
			jsonArray.put(value&0xff);
		}
		Logger.log(tag, "Exit getJSONArray");
		return jsonArray;
	}
	
	/**
	 * Maps codes in three ranges: small negative codes raised in this package, JSON-RPC 2.0
	 * standard codes from -32600 to -32700, and scanner status bytes 0x1, 0x2 and 0x81–0x83. Any
	 * other code gets the generic message.
	 */
	static String getErrorDescription(int code) {
		String description;
		switch (code) {
		case -1:
			description = "Wrong request Id returned.";
			break;
		case -2:
			description = "Wrong frame type returned.";
			break;
		case -3:
			description = "Invalid scanner name.";
			break;
		case -4:
			description = "Multiple simultaneous instances of this class are not supported.";
			break;
		case -5:
			description = "Invalid parameter value.";
			break;
			
		case -32600:
			description = "Invalid Request.";
			break;
		case -32601:
			description = "Method not found.";
			break;
		case -32602:
			description = "Invalid params.";
			break;
		case -32603:
			description = "Internal error.";
			break;
		case -32700:
			description = "Parse error.";
			break;
			
		case 0x1:
			description = "The type of frame received is unknown to the scanner.";
			break;
		case 0x2:
			description = "The type of frame received is invalid.";
			break;
		case 0x81:
			description = "One or more GID's requested by the host are invalid.";
			break;
		case 0x82:
			description = "One or more FID's requested by the host are invalid.";
			break;
		case 0x83:
			description = "One or more parameters requested by the host are invalid.";
			break;
			
		default:
			description = "Failed on set/get request.";
			break;
		}
		return description;
	}
}
