/*
 * Marks the route API as a NavAppApi and gives it the empty RouteCallback type that NavRouter
 * takes.
 */
package com.d.navclient;

import com.zenvinex.service.data.NavAppApi;

public interface NavRoute extends NavAppApi
{
	public static interface RouteCallback
	{
	}
}
