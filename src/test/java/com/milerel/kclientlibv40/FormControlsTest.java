/*
 * Each test opens page 2, finds a control by its id through controls2.findControl, and drives its
 * view with clicks, touches, selections or property changes. It then waits on waitForEvent until
 * VAR(id - 100) holds the expected event code in CDadosCarregados.defaultVarStrings. Some tests
 * first change the control's MFPGD row with sql, before open(), to switch its style or layout.
 * Tests that draw or scale bitmaps use the native graphics mode. Views that load their data after
 * the page opens are polled with waitFor.
 */
package com.milerel.kclientlibv40;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.webkit.WebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;

/**
 * Page 2 of the SAMPLE project (SampleProject): one control of each type, ids 100 + type, each with
 * its data; each control's main event sets the project variable VAR(type) to the event's code.
 */
@RunWith(RobolectricTestRunner.class)
public class FormControlsTest extends DeviceForm {
	/** Opens page 2 as KClientDlg.openProject opens a first page, and waits for its data. */
	@Override
	CMyFormDlg open() {
		// open(2) returns once the form is editing; the title "Controls" is then awaited as the
		// sign that page 2's own definition has been applied.
		final CMyFormDlg form = open(2);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return form.getTitle().toString().equals("Controls");
			}
		});
		return form;
	}

	/** Waits until the event's action has set VAR(n) to the event's code. */
	void waitForEvent(final int n, final String event) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The wait ends as soon as the string matches, so a value left over from an
				// earlier event would pass at once; tests that fire the same code twice clear it
				// first.
				return event.equals(CDadosCarregados.defaultVarStrings[n]);
			}
		});
	}

	@Test
	public void labelShowsItsTextAndClicks() {
		CMyFormDlg form = open();
		TextView label = (TextView) controlView(form, 101);
		assertEquals("Label", label.getText().toString());
		label.performClick();
		waitForEvent(1, "X1");
	}

	@Test
	public void editFieldShowsItsDefaultAndReportsAChange() {
		CMyFormDlg form = open();
		EditText edit = (EditText) controlView(form, 102);
		assertEquals("Edit", edit.getText().toString());
		edit.setText("Changed");
		// setText alone fires the change event X6, and the control's value follows the new text.
		waitForEvent(2, "X6");
		assertEquals("Changed", form.controls2.findControl(102).getValue());
	}

	@Test
	public void readOnlyEditFieldKeepsItsText() {
		sql("UPDATE MFPGD SET PGDMND = 1 WHERE PGDIDJ = 2 AND PGDIDC = 102");
		CMyFormDlg form = open();
		EditText edit = (EditText) controlView(form, 102);
		// Text inserted straight into the editable must be rejected, so the view and the control's
		// value both still read "Edit".
		edit.getText().insert(0, "XXyy");
		assertEquals("Edit", edit.getText().toString());
		assertEquals("Edit", form.controls2.findControl(102).getValue());
	}

	@Test
	public void checkBoxReportsChecked() {
		CMyFormDlg form = open();
		CheckBox check = (CheckBox) controlView(form, 103);
		assertEquals("Check", check.getText().toString());
		check.performClick();
		waitForEvent(3, "X8");
	}

	@Test
	public void switchReportsChecked() {
		// Style 3 turns the check box into a Switch wrapped in a ViewGroup, hence getChildAt(0)
		// below.
		sql("UPDATE MFPGD SET PGDSTP = 3 WHERE PGDIDJ = 2 AND PGDIDC = 103");
		CMyFormDlg form = open();
		Switch toggle = (Switch) ((ViewGroup) controlView(form, 103)).getChildAt(0);
		toggle.performClick();
		waitForEvent(3, "X8");
		// A checked switch reports the value "1".
		assertEquals("1", form.controls2.findControl(103).getValue());
	}

	@Test
	public void switchMovesToTheLeftAScriptSets() {
		sql("UPDATE MFPGD SET PGDSTP = 3 WHERE PGDIDJ = 2 AND PGDIDC = 103");
		CMyFormDlg form = open();
		// property 7 is the left, as a script's set-property command applies it
		form.controls2.applyProperty(form.controls2.findControl(103).index, 7, "30");
		// The expected x goes through the form's own toPixels, so the check holds whatever scale
		// it applies.
		assertEquals(form.toPixels(30, 1), ((AbsoluteLayout.LayoutParams) controlView(form, 103).getLayoutParams()).x);
	}

	@Test
	public void radioGroupShowsItsAnswersAndReportsTheChoice() {
		CMyFormDlg form = open();
		List<RadioButton> buttons = new ArrayList<RadioButton>();
		// The buttons are gathered from nested groups, since they need not be direct children of
		// the control's view.
		collect((ViewGroup) controlView(form, 104), RadioButton.class, buttons);
		assertEquals(3, buttons.size());
		assertEquals("Green", buttons.get(1).getText().toString());
		buttons.get(1).performClick();
		waitForEvent(4, "X6");
		// The value "G" differs from the caption "Green", so the control reports the answer's code
		// rather than its text.
		assertEquals("G", form.controls2.findControl(104).getValue());
	}

	@Test
	public void radioGroupSetToAValueOfNoAnswerReportsNoChoice() {
		CMyFormDlg form = open();
		List<RadioButton> buttons = new ArrayList<RadioButton>();
		collect((ViewGroup) controlView(form, 104), RadioButton.class, buttons);
		buttons.get(1).performClick();
		waitForEvent(4, "X6");
		ControlItem radio = form.controls2.findControl(104);
		// A value that matches no answer clears the choice, and getValue then gives "".
		radio.setValue("");
		assertEquals("", radio.getValue());
	}

	@Test
	public void buttonClicks() {
		CMyFormDlg form = open();
		Button button = (Button) controlView(form, 105);
		assertEquals("Button", button.getText().toString());
		button.performClick();
		waitForEvent(5, "X1");
	}

	@Test
	public void comboListsItsQueryAndReportsTheSelection() {
		CMyFormDlg form = open();
		Spinner combo = (Spinner) controlView(form, 106);
		// the three rows of the query, then the blank "no selection" row
		assertEquals(4, combo.getAdapter().getCount());
		combo.setSelection(1);
		waitForEvent(6, "X6");
		// Selection 1 is the second query row, "Bananas".
		assertEquals("Bananas", form.controls2.findControl(106).getValue());
	}

	@Test
	public void comboTakesTheBlankRowAsNoSelection() {
		CMyFormDlg form = open();
		Spinner combo = (Spinner) controlView(form, 106);
		// VAR(6) is cleared before each selection so that the second wait sees a new X6 rather
		// than the first one.
		CDadosCarregados.defaultVarStrings[6] = "";
		combo.setSelection(1);
		waitForEvent(6, "X6");
		CDadosCarregados.defaultVarStrings[6] = "";
		combo.setSelection(3);
		waitForEvent(6, "X6");
		// Position 3 is the blank row after the three query rows, and it gives an empty value.
		assertEquals("", form.controls2.findControl(106).getValue());
	}

	@Test
	public void drawingReportsATouch() {
		CMyFormDlg form = open();
		View drawing = controlView(form, 107);
		// The down event at (10, 10) in the view's own coordinates is enough to raise X10.
		drawing.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		waitForEvent(7, "X10");
	}

	@Test
	public void choiceListShowsTheTableAndReportsAClick() {
		CMyFormDlg form = open();
		ListView list = (ListView) controlView(form, 108);
		assertEquals(3, list.getAdapter().getCount());
		// The tap lands 2 pixels inside the top of the second shown row, which selects "Bananas".
		tap(list, 5, list.getChildAt(1).getTop() + 2);
		waitForEvent(8, "X1");
		assertEquals("Bananas", form.controls2.findControl(108).getValue());
	}

	@Test
	public void tableShowsTheRowsOfItsTableAndReportsAClick() {
		CMyFormDlg form = open();
		final TableControl table = (TableControl) form.controls2.findControl(109);
		// Table rows load after the page opens, so the test waits until the adapter holds all 3.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return table.rowList.getAdapter() != null && table.rowList.getAdapter().getCount() == 3;
			}
		});
		// getView with no recycled view builds the second record's row; its first cell is the code
		// and its second the name.
		ViewGroup row = (ViewGroup) table.rowList.getAdapter().getView(1, null, table.rowList);
		assertEquals("B2", ((TextView) row.getChildAt(0)).getText().toString());
		assertEquals("Bananas", ((TextView) row.getChildAt(1)).getText().toString());
		View shown = table.rowList.getChildAt(1);
		tap(table.rowList, 5, shown.getTop() + 2);
		waitForEvent(9, "X1");
	}

	@Test
	public void shapeIsDrawnAroundThePage() {
		CMyFormDlg form = open();
		View shape = controlView(form, 110);
		assertEquals(View.VISIBLE, shape.getVisibility());
		assertEquals(238, shape.getLayoutParams().width);
	}

	@Test
	public void imageShowsItsFileAndClicks() {
		CMyFormDlg form = open();
		final ImageItem item = (ImageItem) form.controls2.findControl(111);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return item.imageView.getBackground() != null;
			}
		});
		// SAMPLE.png (16 x 16) drawn on the control's 50 x 50
		assertEquals(50, ((BitmapDrawable) item.imageView.getBackground().getCurrent()).getBitmap().getWidth());
		item.imageView.performClick();
		waitForEvent(11, "X1");
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void imageWithAMissingPressedImageStillShowsItsFile() {
		// touch mode 3 (PGDBDE) with a pressed image (PGDIM2) whose file is not there
		sql("UPDATE MFPGD SET PGDBDE = 3, PGDIM2 = '/missing/PRESSED.png' WHERE PGDIDJ = 2 AND PGDIDC = 111");
		CMyFormDlg form = open();
		final ImageItem item = (ImageItem) form.controls2.findControl(111);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// A StateListDrawable pairs the pressed and normal images, so it is built even
				// though the pressed file is missing.
				return item.imageView.getBackground() instanceof StateListDrawable;
			}
		});
		// getCurrent is the unpressed state's bitmap, still the 50-wide one made from SAMPLE.png.
		assertEquals(50, ((BitmapDrawable) item.imageView.getBackground().getCurrent()).getBitmap().getWidth());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void zoomableImageShowsItsFileFitted() {
		// Style 5 makes the image a ZoomImageView, which keeps the drawable at its own size and
		// scales it with a matrix.
		sql("UPDATE MFPGD SET PGDSTP = 5 WHERE PGDIDJ = 2 AND PGDIDC = 111");
		CMyFormDlg form = open();
		ZoomImageView image = (ZoomImageView) ((ImageItem) form.controls2.findControl(111)).imageView;
		assertEquals(16, image.getDrawable().getIntrinsicWidth());
		// 16 x 16 fitted in 50 x 50
		float[] matrix = new float[9];
		image.getImageMatrix().getValues(matrix);
		// Fitting 16 into 50 gives the scale 50 / 16 = 3.125.
		assertEquals(50 / 16f, matrix[Matrix.MSCALE_X], 0.01);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void chartDrawsTheSeriesOfItsTableAndClicks() {
		CMyFormDlg form = open();
		final com.a.b_2 chart = (com.a.b_2) controlView(form, 112);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The series is added after the data loads, so the test waits for it before
				// reading its values.
				return chart.series.size() == 1;
			}
		});
		com.a.e.t series = (com.a.e.t) chart.series.get(0);
		assertEquals(3, series.size());
		assertEquals(20, series.getY(2).intValue());
		// the bars are the only coloured pixels of the chart
		Bitmap drawn = Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888);
		chart.draw(new Canvas(drawn));
		// Any pixel whose red, green and blue differ is not grey, white or black; more than 100
		// such pixels means the bars were drawn.
		int coloured = 0;
		for (int x = 0; x < drawn.getWidth(); x++)
			for (int y = 0; y < drawn.getHeight(); y++) {
				int c = drawn.getPixel(x, y);
				if (Color.red(c) != Color.green(c) || Color.green(c) != Color.blue(c))
					coloured++;
			}
		assertTrue(coloured > 100);
		chart.performClick();
		waitForEvent(12, "X1");
	}

	@Test
	public void recordGridShowsARowPerRecordAndReportsAClick() {
		CMyFormDlg form = open();
		final RecordGridControl grid = (RecordGridControl) form.controls2.findControl(113);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// loadedCount reaches 3 only when every record's row has been built.
				return grid.loadedCount.get() == 3;
			}
		});
		// Control 120 inside the third row carries that record's name.
		assertEquals("Cherries", grid.getItem(2).findControl(120).getName());
		// the 40 high grid shows the first two 24 high rows
		assertEquals(2, grid.gridView.getChildCount());
		// The rows are added to gridView itself, not to an inner wrapper, so the row's layout
		// receives the click.
		assertSame(grid.gridView, grid.getItem(0).layout.getParent());
		grid.getItem(0).layout.performClick();
		waitForEvent(13, "X1");
	}

	@Test
	public void horizontalRecordGridLaysItsRowsSideBySide() {
		// Layout option 2 makes the record grid lay its rows side by side.
		sql("UPDATE MFPGD SET PGDLOP = 2 WHERE PGDIDJ = 2 AND PGDIDC = 113");
		CMyFormDlg form = open();
		final RecordGridControl grid = (RecordGridControl) form.controls2.findControl(113);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return grid.gridView.getChildCount() == 2;
			}
		});
		// 200 wide cells in the 230 wide grid: the second starts where the first ends
		assertEquals(0, grid.gridView.getChildAt(0).getLeft());
		assertEquals(200, grid.gridView.getChildAt(1).getLeft());
		assertEquals(0, grid.gridView.getChildAt(1).getTop());
	}

	@Test
	public void htmlViewShowsItsPageAndReportsItFinished() throws Exception {
		CMyFormDlg form = open();
		WebView web = (WebView) controlView(form, 114);
		ShadowWebView shadow = shadowOf(web);
		// The last loaded URL is a file URI, and its path is read to check that the page's file
		// holds the expected HTML.
		String url = shadow.getLastLoadedUrl();
		assertTrue(new String(Files.readAllBytes(new File(Uri.parse(url).getPath()).toPath()), StandardCharsets.UTF_8).contains("<p>Sample page</p>"));
		// Robolectric's WebView loads no file: the page finishes as the WebView reports it
		shadow.getWebViewClient().onPageFinished(web, url);
		// onPageFinished raises the control's X23 event.
		waitForEvent(14, "X23");
	}

	/** A tap at (x, y) of the view: down, then up at once. */
	static void tap(View view, float x, float y) {
		// Both events share the same down time; the up event comes 50 ms later at the same point,
		// so the view reads them as one tap.
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/**
	 * The search is depth-first; a matching child is added and not searched further, and other
	 * groups are searched in turn.
	 */
	static <T> void collect(ViewGroup group, Class<T> type, List<T> found) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (type.isInstance(child))
				found.add(type.cast(child));
			else if (child instanceof ViewGroup)
				collect((ViewGroup) child, type, found);
		}
	}
}
