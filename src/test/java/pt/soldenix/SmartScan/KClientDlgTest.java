package pt.soldenix.SmartScan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import com.milerel.kclientlibv40.CDadosCarregados;
import com.milerel.kclientlibv40.CMyFormDlg;
import com.milerel.kclientlibv40.CSincronizarDlg;
import com.milerel.kclientlibv40.CTeclAlNum;
import com.milerel.kclientlibv40.SampleProject;
import com.milerel.shadows.ShadowApplicationId;

/**
 * The start of the app: KClientDlg as the launcher opens it, with the test project SAMPLE
 * (src/test/resources/projects) installed or waiting in ToPDA, and the branded start with the
 * project bundled in the assets.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h640dp-port-mdpi")
public class KClientDlgTest {
	Application app;
	File data;
	ShadowActivity.IntentForResult started;

	@Before
	public void noFormOpen() {
		app = RuntimeEnvironment.getApplication();
		data = app.getFilesDir();
		CDadosCarregados.formDialog = CDadosCarregados.secondFormDialog = null;
		// a device has an id
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f1d0c3b2a496e87");
	}

	@After
	public void genericId() {
		System.clearProperty("app.id");
		// what a project's PRJ_KEYBOARD_PREVENT_AUTOMATIC_DISPLAY set
		CDadosCarregados.usesBluetooth = false;
	}

	KClientDlg start(Intent intent) {
		return Robolectric.buildActivity(KClientDlg.class, intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
	}

	/** Starts, as Android would, the activity that from asked for with a result, after checking its class and request code. */
	<T extends Activity> T next(Activity from, Class<T> type, int requestCode) {
		shadowOf(Looper.getMainLooper()).idle();
		started = shadowOf(from).getNextStartedActivityForResult();
		assertNotNull(started);
		assertEquals(type.getName(), started.intent.getComponent().getClassName());
		assertEquals(requestCode, started.requestCode);
		return Robolectric.buildActivity(type, started.intent).setup().get();
	}

	void waitFor(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	static String texts(View view) {
		if (view instanceof TextView)
			return ((TextView) view).getText() + ";";
		String texts = "";
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts += texts(((ViewGroup) view).getChildAt(i));
		return texts;
	}

	static EditText editText(View view) {
		if (view instanceof EditText)
			return (EditText) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			if (editText(((ViewGroup) view).getChildAt(i)) != null)
				return editText(((ViewGroup) view).getChildAt(i));
		return null;
	}

	static String gridItems(KClientDlg client) {
		ListAdapter grid = ((GridView) client.findViewById(R.id.projectGridView)).getAdapter();
		String items = "";
		for (int i = 0; i < grid.getCount(); i++)
			items += grid.getItem(i) + ";";
		return items;
	}

	@Test
	public void gridShowsTheInstalledProjects() throws Exception {
		SampleProject.install("SAMPLE", new File(data, "SAMPLE"));
		new File(data, "NOPROJECT").mkdirs();
		KClientDlg client = start(new Intent(app, KClientDlg.class));
		assertEquals("SAMPLE;", gridItems(client));
	}

	@Test
	public void syncDialogImportsAProjectAndItsDataFromToPDA() throws Exception {
		KClientDlg client = start(new Intent(app, KClientDlg.class));
		assertEquals("", gridItems(client));
		SampleProject.buildKzp("SAMPLE", new File(data, "ToPDA/SAMPLE.KZP"));
		// a data file beside it: one row added to ITEMS (start char 2, fields separated by \b, end char 3)
		Files.write(new File(data, "ToPDA/SAMPLE.KDF").toPath(), "\u0002A\bITEMS\bD4\bDates\b5\u0003\r\n".getBytes(StandardCharsets.ISO_8859_1));
		client.findViewById(R.id.project_SyncronizeButton).performClick();
		final CSincronizarDlg sync = next(client, CSincronizarDlg.class, 3);
		sync.findViewById(R.id.CSincronizarDlg_ButtonSync).performClick();
		final ListView log = (ListView) sync.findViewById(R.id.CSincronizarDlg_List);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				ListAdapter lines = log.getAdapter();
				// no PC server is set up: the dialog says so, and the import from ToPDA goes on once it is closed
				AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
				// and the data file is imported when the user agrees
				if (error != null && error.isShowing() && (shadowOf(error).getMessage().toString().equals("Error synchronizing with server!")
						|| shadowOf(error).getMessage().toString().equals("Do you wish to import data to this project?")))
					error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
				return lines.getCount() > 0 && lines.getItem(lines.getCount() - 1).equals("Synchronization finished!");
			}
		});
		assertTrue(new File(data, "SAMPLE/SAMPLE.KPR").exists());
		try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + new File(data, "SAMPLE/SAMPLE.KDB"));
				ResultSet row = db.createStatement().executeQuery("Select NAME, QTY From ITEMS Where CODE='D4'")) {
			assertTrue(row.next());
			assertEquals("Dates 5", row.getString(1) + " " + row.getInt(2));
		}
		assertTrue(!new File(data, "ToPDA/SAMPLE.KDF").exists());
		sync.findViewById(R.id.CSincronizarDlg_ButtonExit).performClick();
		shadowOf(client).receiveResult(started.intent, shadowOf(sync).getResultCode(), null);
		assertEquals("SAMPLE;", gridItems(client));
	}

	@Test
	public void tapOnAProjectOpensItsFirstForm() throws Exception {
		SampleProject.install("SAMPLE", new File(data, "SAMPLE"));
		KClientDlg client = start(new Intent(app, KClientDlg.class));
		GridView grid = (GridView) client.findViewById(R.id.projectGridView);
		grid.performItemClick(null, 0, 0);
		CMyFormDlg form = next(client, CMyFormDlg.class, 1);
		assertEquals("Sample", form.getTitle().toString());
		assertTrue(CDadosCarregados.formDialog == form);
	}

	@Test
	public void projectThatPreventsTheSystemKeyboardOpensItsOwnFromAnEditField() throws Exception {
		SampleProject.install("SAMPLE", new File(data, "SAMPLE"));
		try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + new File(data, "SAMPLE/SAMPLE.KPR"))) {
			db.createStatement().executeUpdate("INSERT INTO MFTER (TERPAR, TERVAL) VALUES ('PRJ_KEYBOARD_PREVENT_AUTOMATIC_DISPLAY', '1'), ('KB_BTN_OK', 'Aceitar')");
		}
		KClientDlg client = start(new Intent(app, KClientDlg.class));
		((GridView) client.findViewById(R.id.projectGridView)).performItemClick(null, 0, 0);
		CMyFormDlg form = next(client, CMyFormDlg.class, 1);
		// a click on the text field CTRL(2) opens the alphanumeric keyboard with the project's OK label
		View edit = editText(form.findViewById(android.R.id.content));
		long now = SystemClock.uptimeMillis();
		edit.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		edit.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout()));
		CTeclAlNum keyboard = next(form, CTeclAlNum.class, 18);
		assertEquals("Aceitar", ((TextView) keyboard.findViewById(R.id.CTeclAlNum_btnOK)).getText().toString());
	}

	@Test
	@Config(shadows = ShadowApplicationId.class)
	public void brandedStartImportsAndOpensTheBundledProject() throws Exception {
		System.setProperty("app.id", "pt.soldenix.SmartScan");
		KClientDlg client = start(new Intent(app, KClientDlg.class));
		final CSincronizarDlg sync = next(client, CSincronizarDlg.class, 3);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return sync.isFinishing();
			}
		});
		assertTrue(new File(data, "SmartScan/SmartScan.KPR").exists());
		shadowOf(client).receiveResult(started.intent, shadowOf(sync).getResultCode(), null);
		final CMyFormDlg form = next(client, CMyFormDlg.class, 1);
		assertEquals("SmartScan", form.getTitle().toString());
		assertTrue(texts(form.findViewById(android.R.id.content)).contains("SmartScan: the project bundled with this application;"));
		// the back key closes the form, and with it the app
		form.onBackPressed();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return form.isFinishing();
			}
		});
		shadowOf(client).receiveResult(started.intent, shadowOf(form).getResultCode(), null);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(client.isFinishing());
	}

	@Test
	public void commandLineOutsideTheDataFolderClosesTheActivity() throws Exception {
		SampleProject.install("SAMPLE", new File(data, "SAMPLE"));
		KClientDlg client = start(new Intent(app, KClientDlg.class).putExtra("COMMANDLINE", "SAMPLE/../.."));
		assertTrue(client.isFinishing());
		assertTrue(shadowOf(client).getNextStartedActivity() == null);
	}
}
