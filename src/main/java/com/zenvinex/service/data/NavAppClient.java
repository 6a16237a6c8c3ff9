/*
 * Implements NavClient by returning its held Navigation, Guidance and Status, releasing the held
 * BitmapResult on close, and creating locations through LocationFactory with the default provider.
 */
package com.zenvinex.service.data;

import com.selvato.json.log.AppLog;
import com.zenvinex.service.Guidance;
import com.zenvinex.service.Location;
import com.zenvinex.service.NavClient;
import com.zenvinex.service.Navigation;
import com.zenvinex.service.Sources;
import com.zenvinex.service.Status;

public class NavAppClient implements NavClient {
    private BitmapResult service;
    private Navigation navigation;
    private Guidance guidance;
    private Status status;

    @Override
    public void close() {
        if (AppLog.debugEnabled) {
            AppLog.debug("NavAppClientImpl", "close");
        }

        // close does nothing to the service when none is held.
        if (null != service) {
            service.release();
        }
    }

    @Override
    public Navigation getNavigation() {
        return navigation;
    }

    @Override
    public Guidance getGuidance() {
        return guidance;
    }

    @Override
    public Status getStatus() {
        return status;
    }

    @Override
    public Location createLocation(final double latitude,
            final double longitude) {
        // The default provider is passed on to LocationFactory, which uses it as the handler's API
        // level.
        return LocationFactory.createLocation(latitude, longitude,
                Sources.Provider.DEFAULT);
    }

}
