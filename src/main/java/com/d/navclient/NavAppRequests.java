/*
 * Declares two navigation requests, both tagged ONESHOT, which ApiCall defines as getting a new
 * request id on every call.
 */
package com.d.navclient;

import com.zenvinex.service.data.ApiCall;

public interface NavAppRequests
{
	public static interface RequestCallback
	{
	}

	@ApiCall(type = ApiCall.ApiType.ONESHOT)
	void subscribe(GeoPoint.GeoPointListener listener);

	@ApiCall(type = ApiCall.ApiType.ONESHOT)
	void calculateRoute(GeoPoint point, String routeName,
			RequestCallback callback);
}
