package com.milerel.kclientlibv40;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The navigation app's client (its stand-in answers from a file of places): a button starts it and
 * asks for the current location, which reaches the form's targets.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest extends DeviceForm {
	// FormRunner's numbers of initTomTom and getCurrentLocation
	static final int NAV_INIT = 194, NAV_LOCATION = 198;

	@After
	public void forgetPlaces() {
		System.clearProperty("navapp.places");
		CDadosCarregados.navAppClient = null;
	}

	@Test
	public void currentLocationReachesTheTargets() throws Exception {
		File places = tmp.newFile("places.txt");
		Files.write(places.toPath(), "Warehouse\t38.72\t-9.14\nHERE\t41.15\t-8.61\n".getBytes("UTF-8"));
		System.setProperty("navapp.places", places.getPath());
		sql("DELETE FROM MFACT WHERE ACTIDJ = 1 AND ACTIDC = 3");
		sql("INSERT INTO MFACT (ACTIDJ, ACTIDC, ACTEVN, ACTACT, ACTPAR, ACTORD, ACTIDA) VALUES (1, 3, 'X1', " + NAV_INIT + ", '', 1, 94)");
		sql("INSERT INTO MFACT (ACTIDJ, ACTIDC, ACTEVN, ACTACT, ACTPAR, ACTORD, ACTIDA) VALUES (1, 3, 'X1', " + NAV_LOCATION
				+ ", 'CTRL(2)|CTRL(1)|0', 2, 95)");
		CDadosCarregados.gpsDistance = 1.0;
		CMyFormDlg form = open();
		view(form, 3).performClick();
		waitFor(() -> !view(form, 1).getText().toString().equals("Sample project"));
		// as with the GPS commands, the first target takes the longitude
		assertEquals(-8.61, Double.parseDouble(view(form, 2).getText().toString().trim()), 1e-6);
		assertEquals(41.15, Double.parseDouble(view(form, 1).getText().toString().trim()), 1e-6);
	}

	@Test
	public void closingAClientWithoutAServiceReturns() {
		new com.zenvinex.service.data.NavAppClient().close();
	}
}
