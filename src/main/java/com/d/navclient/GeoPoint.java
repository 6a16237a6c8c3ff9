package com.d.navclient;

import com.zenvinex.service.data.NavAppApi;

/**
 * The NavAppApi tag marks this as a concrete NavApp API.
 */
public interface GeoPoint extends NavAppApi
{
	/**
	 * Receives the places a search found, at most the number asked for.
	 */
	public static interface GeoPointCallback
	{
		default void onPlaces(java.util.List<GeoPoint> places)
		{
		}
	}

	/**
	 * Receives the current location of the device.
	 */
	public static interface GeoPointListener
	{
		default void onLocation(GeoPoint point)
		{
		}
	}

	double getLatitude();

	double getLongitude();

}
