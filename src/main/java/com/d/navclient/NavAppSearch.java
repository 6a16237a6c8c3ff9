package com.d.navclient;

import com.zenvinex.service.data.ApiCall;

/**
 * API for searching places.
 */
public interface NavAppSearch
{
	/**
	 * Searches for places; the result is delivered to the callback.
	 *
	 * @param callback
	 *            The callback for results
	 */
	@ApiCall(type = ApiCall.ApiType.ONESHOT)
	void searchPlaces(String query, int resultNumber,
			GeoPoint.GeoPointCallback callback);
}
