// Stand-in for the navigation app's client, the NavAppClient implementation that
// com.d.navclient.NavAppClient.NavAppClientFactory loads by this name (no registry serves it).
// The navigation app is not installed, so the client cannot be made, unless the system property
// navapp.places names a text file of places, one a line: a name, a tab, its latitude, a tab, its
// longitude. A search answers the places whose name contains the query; the place named HERE is the
// device's current location; a route is planned to the destination it is given.
package com.d.a.a;

import android.content.Context;

import com.d.navclient.GeoPoint;
import com.d.navclient.NavAppClient;
import com.d.navclient.NavAppListener;
import com.d.navclient.NavAppRequests;
import com.d.navclient.NavAppSearch;
import com.d.navclient.NavRoute;
import com.d.navclient.NavRouter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class f implements NavAppClient {
	private final List<String> names = new ArrayList<String>();
	private final List<GeoPoint> points = new ArrayList<GeoPoint>();
	private GeoPoint destination = null;

	public f(Context context, NavAppListener listener) throws IOException {
		String path = System.getProperty("navapp.places");
		if (path == null)
			throw new IllegalStateException("The navigation app is not installed");
		for (String line : Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8)) {
			String[] fields = line.split("\t");
			if (fields.length == 3) {
				names.add(fields[0]);
				points.add(createPoint(Double.parseDouble(fields[1]), Double.parseDouble(fields[2])));
			}
		}
	}

	public NavAppSearch getSearch() {
		return new NavAppSearch() {
			public void searchPlaces(String query, int resultNumber, GeoPoint.GeoPointCallback callback) {
				List<GeoPoint> found = new ArrayList<GeoPoint>();
				for (int i = 0; i < names.size() && found.size() < resultNumber; i++)
					if (!names.get(i).equals("HERE") && names.get(i).toLowerCase().contains(query.trim().toLowerCase()))
						found.add(points.get(i));
				callback.onPlaces(found);
			}
		};
	}

	public NavAppRequests getRequests() {
		return new NavAppRequests() {
			public void subscribe(GeoPoint.GeoPointListener listener) {
				int here = names.indexOf("HERE");
				if (here >= 0)
					listener.onLocation(points.get(here));
			}

			public void calculateRoute(GeoPoint point, String routeName, RequestCallback callback) {
				destination = point;
			}
		};
	}

	public NavRouter getRouter() {
		return new NavRouter() {
			public void calculateRoute(GeoPoint point, NavRoute.RouteCallback callback) {
				destination = point;
			}
		};
	}

	public void disconnect() {
	}

	public GeoPoint createPoint(final double latitude, final double longitude) {
		return new GeoPoint() {
			public double getLatitude() {
				return latitude;
			}

			public double getLongitude() {
				return longitude;
			}
		};
	}
}
