package com.d.navclient;

import com.zenvinex.service.data.NavAppApi;

/**
 * The NavAppApi tag marks this as a concrete NavApp API.
 */
public interface GeoPoint extends NavAppApi
{
	public static interface GeoPointCallback
	{
	}

	public static interface GeoPointListener
	{
	}

	double getLatitude();

	double getLongitude();

}
