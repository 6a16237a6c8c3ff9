/*
 * Builds a Location proxy over a new JSON map, storing latitude and longitude under their getter
 * names so the proxy's getters read them back.
 */
package com.zenvinex.service.data;

import com.zenvinex.service.Location;

public class LocationFactory {
    static Location createLocation(final double latitude,
            final double longitude, final int provider) {
        final DataInvocationHandler invoHandler = new DataInvocationHandler(
                Location.class, provider);

        invoHandler.setField("getLatitude", latitude);
        invoHandler.setField("getLongitude", longitude);

        return (Location) invoHandler.toProxy();
    }

}
