// Stand-in for the navigation SDK's client interface (com.zenvinex.service.NavClient, an SDK no registry serves)
// that com.zenvinex.service.data.NavAppClient implements.
package com.zenvinex.service;

public interface NavClient {
	void close();

	Navigation getNavigation();

	Guidance getGuidance();

	Status getStatus();

	Location createLocation(double latitude, double longitude);
}
