// Stand-in for the navigation SDK's location sources (com.zenvinex.service.Sources): Provider.DEFAULT is the
// provider code NavAppClient.createLocation passes on.
package com.zenvinex.service;

public interface Sources {
	interface Provider {
		int DEFAULT = 0;
	}
}
