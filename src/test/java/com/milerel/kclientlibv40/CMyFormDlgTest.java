/*
 * Drives the form screen through its real entry point: KClientDlg is built with "SAMPLE" as its
 * command line, and the test captures the page it starts for a result. Each test builds a
 * CMyFormDlg from that captured intent and checks its title, controls, scaled layout, a click
 * action, and the result returned on back. Both dialog statics in CDadosCarregados are reset
 * first, so each test starts with no form registered.
 */
package com.milerel.kclientlibv40;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import pt.soldenix.SmartScan.KClientDlg;

/**
 * The form screen on the test project SAMPLE (src/test/resources/projects/SAMPLE.sql): KClientDlg opens
 * it from its command line and starts its first page, which shows its controls where the design puts
 * them, runs the button's action, and hands its result back to KClientDlg when it closes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h640dp-port-mdpi")
public class CMyFormDlgTest {
	/**
	 * The launcher activity, kept so a test can hand it the page's result.
	 */
	KClientDlg client;
	/**
	 * The start request KClientDlg made for the first page; open() builds the form from its
	 * intent.
	 */
	ShadowActivity.IntentForResult firstPage;

	@Before
	public void openSampleFromKClientDlg() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		SampleProject.install("SAMPLE", new File(app.getFilesDir(), "SAMPLE"));
		// These statics outlive a test, so they are reset; otherwise the assertSame and assertNull
		// checks on formDialog could see a form from an earlier test.
		CDadosCarregados.formDialog = CDadosCarregados.secondFormDialog = null;
		// a device has an id
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f1d0c3b2a496e87");
		// setup() runs the activity through its lifecycle, during which it reads COMMANDLINE and
		// starts the page; the assertions below require that start to use request code 1.
		client = Robolectric.buildActivity(KClientDlg.class, new Intent(app, KClientDlg.class).putExtra("COMMANDLINE", "SAMPLE")).setup().get();
		firstPage = shadowOf(client).getNextStartedActivityForResult();
		assertNotNull(firstPage);
		assertEquals(1, firstPage.requestCode);
	}

	CMyFormDlg open() {
		// Each call builds a fresh CMyFormDlg from the same captured intent.
		return DeviceForm.openForm(firstPage.intent).get();
	}

	/** The place of a control's view on the page, in pixels. */
	AbsoluteLayout.LayoutParams placeOf(CMyFormDlg form, int id) {
		View view = form.controls2.findControl(id).getView();
		// A control's view may sit inside wrapper views, so the loop climbs to the direct child of
		// the page layout, whose LayoutParams hold the placement.
		while (view.getParent() != form.controls2.layout)
			view = (View) view.getParent();
		return (AbsoluteLayout.LayoutParams) view.getLayoutParams();
	}

	@Test
	public void firstPageShowsItsControlsAtTheirPlacesWithTheirTexts() {
		CMyFormDlg form = open();
		assertSame(form, CDadosCarregados.formDialog);
		assertEquals("Sample", form.getTitle().toString());
		assertEquals(4, form.controls2.controlCount);
		assertEquals("Sample project", ((TextView) form.controls2.findControl(1).getView()).getText().toString());
		assertEquals("Press", ((TextView) form.controls2.findControl(3).getView()).getText().toString());
		// the combo lists the rows of ITEMS in SAMPLE.KDB
		Spinner combo = (Spinner) form.controls2.findControl(4).getView();
		assertTrue(combo.getAdapter().getCount() >= 2);
		// design (10, 75) 100 x 30 on 240 x 320, on a screen twice as large
		AbsoluteLayout.LayoutParams button = placeOf(form, 3);
		// Each design value is doubled: x 10→20, y 75→150, width 100→200, height 30→60.
		assertEquals(20, button.x);
		assertEquals(150, button.y);
		assertEquals(200, button.width);
		assertEquals(60, button.height);
		// With the same factor of 2, a y of 80 means the edit field's design y is 40.
		assertEquals(80, placeOf(form, 2).y);
	}

	@Test
	public void buttonClickRunsItsActionOnTheEditField() {
		CMyFormDlg form = open();
		final TextView edit = (TextView) form.controls2.findControl(2).getView();
		assertEquals("", edit.getText().toString());
		form.controls2.findControl(3).getView().performClick();
		// The test polls instead of asserting at once, because the action's write may land only
		// after performClick returns.
		DeviceForm.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return edit.getText().toString().equals("Clicked");
			}
		});
	}

	@Test
	public void backKeyClosesThePageAndKClientDlgTakesItsResult() {
		final CMyFormDlg form = open();
		form.onBackPressed();
		DeviceForm.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return form.isFinishing();
			}
		});
		// 0 is Activity.RESULT_CANCELED, the code a page closed by the back key hands back.
		assertEquals(0, shadowOf(form).getResultCode());
		// Passes the page's result to KClientDlg as the result of the first request; the two
		// assertions after it check that this clears formDialog and makes the launcher's content
		// visible again.
		shadowOf(client).receiveResult(firstPage.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
		assertNull(CDadosCarregados.formDialog);
		assertEquals(View.VISIBLE, client.findViewById(android.R.id.content).getVisibility());
	}
}
