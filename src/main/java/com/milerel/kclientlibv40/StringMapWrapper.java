/*
 * Reads string values from a raw, untyped Map by key.
 */
package com.milerel.kclientlibv40;

import java.util.Map;

public class StringMapWrapper {
	
	Map map;
	
	public StringMapWrapper(Map map){
        this.map = map;
	}
	
	/**
	 * Returns null for a missing key, a null value or a value that is not a String, since the
	 * failed cast is caught.
	 */
	String lookup(String key) {
		try{
            return (String)map.get(key);
		}catch(Exception e){}
		return null;
	}

}
