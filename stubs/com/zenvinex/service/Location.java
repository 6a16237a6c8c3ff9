// Stand-in for the navigation SDK's location data object (com.zenvinex.service.Location): LocationFactory fills
// its getLatitude/getLongitude fields in a data proxy.
package com.zenvinex.service;

public interface Location {
	double getLatitude();

	double getLongitude();
}
