package com.zenvinex.service.data;

/**
 * Tag interface to identify the sub interfaces that represent concrete NavApp
 * APIs, e.g. GeoPoint.
 *
 */
public interface NavAppApi
{
	// Tag interface
}
