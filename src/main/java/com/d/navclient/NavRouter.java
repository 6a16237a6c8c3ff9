/*
 * Declares a single one-shot call that requests a route to a point and answers through a
 * RouteCallback.
 */
package com.d.navclient;

import com.zenvinex.service.data.ApiCall;

public interface NavRouter
{
	@ApiCall(type = ApiCall.ApiType.ONESHOT)
	void calculateRoute(GeoPoint point, NavRoute.RouteCallback callback);
}
