/*
 * Holds the controls of one form page, built from the MFPGD rows for that form and page. A first
 * query counts controls per type so that one typed array per kind and a combined list can be
 * sized. A second query, ordered by PGDFOR, then creates and loads each control in turn. Controls
 * are later looked up by index, tag, or index plus offset, falling back to the rows of grid
 * controls, which hold ControlList instances of their own. loadPageControls must run before the
 * lookup, property, layout and cleanup methods, since they read the counts and arrays it fills.
 */
package com.milerel.kclientlibv40;

import android.annotation.SuppressLint;
import android.os.Build;
import android.text.InputFilter;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;

public class ControlList {
	/**
	 * Per-type counts filled from the grouped count query. controlCount is their sum, and
	 * viewCount counts only the types that get a focusable View (2, 3, 4, 6, 8, 9 and 14).
	 */
	int textCount = 0;
	int editCount = 0;
	int labelCount = 0;
	int comboCount = 0;
	int choiceCount = 0;
	int radioCount = 0;
	int buttonCount = 0;
	int imageCount = 0;
	int tableCount = 0;
	int graphicCount = 0;
	int shapeCount = 0;
	int chartCount = 0;
	int gridCount = 0;
	int htmlCount = 0;
	int controlCount = 0;
	int viewCount = 0;
	/**
	 * Views of the focusable controls in load order, used to chain keyboard focus; stays null when
	 * the page has none of those types.
	 */
	View[] views;

	ControlItem[]		controls = null;
	ButtonControl[]		labelControls = null;
	EditControl[]		editControls = null;
	TextFieldControl[]	textControls = null;
	ComboField[]		comboControls = null;
	TableControl[]		tableControls = null;
	ShapeView[]			shapeControls = null;
	ImageItem[]			imageControls = null;
	ButtonField[]		buttonControls = null;
	ChoiceControl[]		choiceControls = null;
	GraphicObject[]		graphicControls = null;
	RadioGroupField[]	radioControls = null;
	ChartBlock[]		chartControls = null;
	RecordGridControl[] gridControls = null;
	HtmlViewer[]		htmlControls = null;

	boolean loaded = false;
	boolean useLayout = false;
	AbsoluteLayout layout = null;
	CMyFormDlg owner = null;

	RecordGridControl lastGrid = null;
	/**
	 * Id handed to each loaded control; it is never reset, so ids keep rising across loads on the
	 * same list.
	 */
	int nextId = 0;

	/**
	 * Runs both page queries into the given result sets. It returns an empty string on success, or
	 * an error message with that set's last error. The first set then holds (type, count) rows and
	 * the second holds the full control records.
	 */
	static String queryPageControls(CMyFormDlg owner, int pageId, SqliteResultSet controlCounts, SqliteResultSet currentQuery) {
		String query, columns;
		String result = "";

		// Load all of the available page controls counts
		query = "Select PGDTIP, Count(*) From " + owner.tablePrefix + "MFPGD Where PGDIDJ = " + owner.formId + " And PGDPID=" + CUtil.intToString(pageId)
				+ " Group By PGDTIP";
		if (!controlCounts.executeSql(query)) return "Error reading the controls of the page!\r\n" + controlCounts.lastError;

		// Build the query string
		columns = "PGDIDC, PGDTIP, PGDXPS, PGDYPS, PGDWDT, PGDHGT, PGDHDD, PGDEDT, PGDIM1, PGDFNT, PGDFNS, PGDFNC, PGDFNP, PGDJTF, PGDFCR, "
				+ "PGDBCR, PGDSTP, PGDMSK, PGDDFV, PGDMNL, PGDMXL, PGDMNV, PGDMXV, PGDLHG, PGDIPT, PGDMND, PGDFOR, "
				+ "PGDTXT, PGDDSC, PGDFCE, PGDSVR, PGDSID, PGDSFD, PGDDFD, PGDTID, PGDTFD, PGDPTH, PGDPLN, PGDNOM, "
				+ "PGDSHD, PGDDEC, PGDSLV, PGDEVN, PGDTOS, PGDSQA, PGDOPT, PGDCTB, PGDCCL, PGDORB, PGDFLT, PGDLEP, "
				+ "PGDIDP, PGDBDR, PGDBDE, PGDTPM, PGDIM2, PGDTPC, PGDLNS, PGDIMX, PGDIMY, PGDXP2, PGDYP2, PGDWD2, "
				+ "PGDHG2, PGDANE, PGDATF, PGDMKV, PGDFVR, PGDSGL, PGDADS, PGDRHT, PGDTPB, PGDORC, PGDERC, PGDSRB, "
				+ "PGDSLT, PGDDET, PGDLCR, PGDSTC, PGDELH, PGDIMW, PGDIMH, PGDITX, PGDITY, PGDITW, PGDITH, PGDRDC, "
				+ "PGDCRP, PGDCRL, PGDPID, PGDLOP, PGDLOL, PGDCWP, PGDCWL, PGDCHP, PGDCHL, PGDSFS, PGDDBP, PGDTX1, "
				+ "PGDTX0, PGDBDC, PGDBSH, PGDNCP, PGDNCL, PGDHTX, PGDFS2, PGDWRP, PGDSFC, PGDSFP, PGDSBC, PGDACL";

		// Ordering by PGDFOR fixes the load order, which in turn sets positions in the typed
		// arrays, the combined list and the focus chain.
		query = "Select " + columns + " From " + owner.tablePrefix + "MFPGD Where PGDIDJ = " + owner.formId + " And PGDPID=" + CUtil.intToString(pageId)
				+ " Order By PGDFOR Asc";
		if (!currentQuery.executeSql(query)) return "Error reading the controls of the page!\r\n" + currentQuery.lastError;
		return result;
	}

	/**
	 * Builds every control of the page in two passes and returns "" on success or the query error
	 * text. Result sets passed in are used as they stand and must already hold the results of both
	 * queries. Sets created here are freed here, on both the error and success paths.
	 */
	String loadPageControls(CMyFormDlg owner, int pageId, boolean useLayoutMode, SqliteResultSet controlCounts, SqliteResultSet currentQuery) {
		int type, count, a;
		SqliteResultSet lookQuery, currentQ;
		String result;

		if (useLayoutMode) {
			// Build a new layout
			layout = new AbsoluteLayout(owner) {
				@Override
				public boolean onInterceptTouchEvent(MotionEvent ev) {
					CDadosCarregados.lastMotionEvent = ev;
					return super.onInterceptTouchEvent(ev);
				}
			};
		}

		this.owner = owner;
		this.useLayout = useLayoutMode;

		// Build the queries if needed
		if (controlCounts == null) lookQuery = new SqliteResultSet(CDadosCarregados.mainDb);
		else lookQuery = controlCounts;

		if (currentQuery == null) currentQ = new SqliteResultSet(CDadosCarregados.mainDb);
		else currentQ = currentQuery;

		// If only one set was passed, both queries still run, on the passed set as well as the new
		// one.
		if (controlCounts == null || currentQuery == null) {
			result = queryPageControls(owner, pageId, lookQuery, currentQ);
			if (!result.equals("")) {
				if (controlCounts == null) lookQuery.freeResults();
				if (currentQuery == null) currentQ.freeResults();
				return result;
			}
		}

		// Load the control counts
		lookQuery.moveFirst();

		viewCount = 0;
		// First pass: each row gives a type code and its count. E.g. rows (2, 3) and (6, 1) size
		// editControls to 3 and comboControls to 1, and make viewCount 4. Types absent from the
		// page keep a null array and a zero count.
		while (!lookQuery.isAtEnd()) {
			type = CUtil.StringToInt(lookQuery.getString(0));
			count = CUtil.StringToInt(lookQuery.getString(1));

			switch (type) {
			case 1:

				this.textControls = new TextFieldControl[count];
				this.textCount = count;
				break;
			case 2:

				this.editControls = new EditControl[count];
				this.editCount = count;
				this.viewCount += count;
				break;
			case 3:

				this.buttonControls = new ButtonField[count];
				this.buttonCount = count;
				this.viewCount += count;
				break;
			case 4:

				this.radioControls = new RadioGroupField[count];
				this.radioCount = count;
				this.viewCount += count;
				break;
			case 5:

				this.labelControls = new ButtonControl[count];
				this.labelCount = count;
				break;
			case 6:

				this.comboControls = new ComboField[count];
				this.comboCount = count;
				this.viewCount += count;
				break;
			case 7:

				this.graphicControls = new GraphicObject[count];
				this.graphicCount = count;
				break;
			case 8:

				this.choiceControls = new ChoiceControl[count];
				this.choiceCount = count;
				this.viewCount += count;
				break;
			case 9:

				this.tableControls = new TableControl[count];
				this.tableCount = count;
				this.viewCount += count;
				break;
			case 10:

				this.shapeControls = new ShapeView[count];
				this.shapeCount = count;
				break;
			case 11:

				this.imageControls = new ImageItem[count];
				this.imageCount = count;
				break;
			case 12:

				this.chartControls = new ChartBlock[count];
				this.chartCount = count;
				break;
			case 13:

				this.gridControls = new RecordGridControl[count];
				this.gridCount = count;
				break;
			case 14:

				this.htmlControls = new HtmlViewer[count];
				this.htmlCount = count;
				this.viewCount += count;
				break;
			}
			lookQuery.moveNext();
		}

		// Sum of all per-type counts; the second pass fills exactly this many slots, so it must
		// see the same rows the count query grouped.
		this.controlCount = this.textCount + this.editCount + this.buttonCount + this.radioCount + this.labelCount + this.comboCount + this.graphicCount
				+ this.choiceCount + this.tableCount + this.shapeCount + this.imageCount + this.chartCount + this.gridCount + this.htmlCount;
		this.controls = new ControlItem[this.controlCount];

		if (this.viewCount > 0) this.views = new View[this.viewCount];

		for (int i = 0; i < this.viewCount; i++)
			views[i] = null;

		// Pages with an HTML control switch the window to hardware acceleration, through the
		// form's uiHandler.
		if (this.htmlCount > 0) {
			// Turn on hardware acceleration
			final CMyFormDlg form = owner;
			CUtil.runOnHandlerAndWait(true, form.uiHandler, new Refreshable() {
				@Override
				public void refresh() {
					form.getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
							android.view.WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
				}
			}

			);
		}

		// Now load the controls
		this.controlCount = 0;

		// Local counter that shadows the field: it is the next free slot in views, while the field
		// keeps the total.
		int viewCount = 0;
		// Next free position for each type, indexed by type code minus one, so type codes must lie
		// between 1 and 14.
		short[] typeCounts = new short[14];
		for (a = 0; a < 14; a++)
			typeCounts[a] = 0;

		ControlItem nextControl = null;
		// The last shape read is handed to every control loaded after it
		ShapeView nextShape = null;

		currentQ.moveFirst();

		while (!currentQ.isAtEnd()) {

			nextControl = null;

			type = CUtil.StringToInt(currentQ.getString(1));
			// Position of this control within its own typed array; e.g. the third edit control
			// read gets index 2.
			short index = typeCounts[type - 1];

			switch (type) {
			case 1:

				this.textControls[index] = new TextFieldControl();
				nextControl = this.textControls[index];
				break;
			case 2:

				this.editControls[index] = new EditControl();
				nextControl = this.editControls[index];
				break;
			case 3:

				this.buttonControls[index] = new ButtonField();
				nextControl = this.buttonControls[index];
				break;
			case 4:

				// Start a new radio group control
				this.radioControls[index] = new RadioGroupField();

				nextControl = this.radioControls[index];

				break;
			case 5:

				this.labelControls[index] = new ButtonControl();
				nextControl = this.labelControls[index];
				break;
			case 6:

				this.comboControls[index] = new ComboField();
				nextControl = this.comboControls[index];
				break;
			case 7:

				this.graphicControls[index] = new GraphicObject();
				nextControl = this.graphicControls[index];
				break;
			case 8:

				this.choiceControls[index] = new ChoiceControl();
				nextControl = this.choiceControls[index];
				break;
			case 9:

				this.tableControls[index] = new TableControl();
				nextControl = this.tableControls[index];
				break;
			case 10:

				this.shapeControls[index] = new ShapeView();
				nextControl = this.shapeControls[index];

				// Set before loadFromRecord below, so a shape also receives itself as the current
				// shape.
				nextShape = this.shapeControls[index];
				break;
			case 11:

				this.imageControls[index] = new ImageItem();
				nextControl = this.imageControls[index];
				break;
			case 12:

				this.chartControls[index] = new ChartBlock();
				nextControl = this.chartControls[index];
				break;
			case 13:

				this.gridControls[index] = new RecordGridControl();
				nextControl = this.gridControls[index];
				break;
			case 14:

				this.htmlControls[index] = new HtmlViewer();
				nextControl = this.htmlControls[index];
				break;
			}
			this.controls[this.controlCount] = nextControl;
			// Each control loads its own properties from the current row; nextId++ hands it the
			// current id and advances the counter.
			ControlItem.loadFromRecord(nextControl, currentQ, owner, this, useLayoutMode, layout, nextId++, nextShape);

			// Same type codes that raised viewCount in the first pass, so views fills exactly its
			// allotted slots.
			if (type == 2 || type == 3 || type == 4 || type == 6 || type == 8 || type == 9 || type == 14) {
				views[viewCount] = this.controls[this.controlCount].getView();
				viewCount++;
			}

			typeCounts[type - 1]++;

			this.controlCount++;
			currentQ.moveNext();
		}

		// Close the queries if needed
		if (controlCounts == null) lookQuery.freeResults();
		if (currentQuery == null) currentQ.freeResults();

		// Set up the focus order
		if (useLayoutMode) linkFocusOrder();

		return "";
	}

	/**
	 * Chains the visible views in load order so that down and forward navigation move to the next
	 * view, with the last wrapping to the first. E.g. visible A, B, C link A to B, B to C and C to
	 * A. A single visible view gets -1 (View.NO_ID) for both ids; with none, nothing changes.
	 * setNextFocusForwardId exists only from API 11, hence the version checks.
	 */
	@SuppressLint("NewApi")
	public void linkFocusOrder() {
		View[] views = new View[viewCount];
		int pos = 0;

		// Add all the views found to the array
		for (int i = 0; i < viewCount; i++) {
			if (this.views[i] != null) {
				// Views hidden at the time of this call are skipped, so the chain reflects
				// visibility as it is now.
				if (this.views[i].getVisibility() == View.VISIBLE) {
					views[pos] = this.views[i];
					pos++;
				}
			}
		}

		if (pos == 1) {
			views[0].setNextFocusDownId(-1);
			if (Build.VERSION.SDK_INT >= 11) views[0].setNextFocusForwardId(-1);
			return;
		}

		// Link them to each other
		int found = pos;
		for (pos = 0; pos < (found - 1); pos++) {
			// A failure while linking one pair is ignored, so the rest of the chain is still
			// built.
			try {
				views[pos].setNextFocusDownId(views[pos + 1].getId());

				if (Build.VERSION.SDK_INT >= 11) {
					views[pos].setNextFocusForwardId(views[pos + 1].getId());
				}
			} catch (Exception anError) {
			}
		}

		// Link the last to the first
		if (found > 1) {
			try {
				views[found - 1].setNextFocusDownId(views[0].getId());

				if (Build.VERSION.SDK_INT >= 11) {
					views[found - 1].setNextFocusForwardId(views[0].getId());
				}
			} catch (Exception anError) {
			}
		}
	}

	void invalidateAll() {
		for (int h = 0; h < this.controlCount; h++) {
			this.controls[h].invalidate();
		}
	}

	/**
	 * The id string is parsed to a control index; when no control has that index, an empty string
	 * is returned, here and in getSqlValue.
	 */
	String getValue(String id) {
		int i;
		ControlItem control;

		// Get the control ID
		i = CUtil.StringToInt(id);

		control = findControl(i);
		if (control != null) return control.getValue();
		else return "";
	}

	String getSqlValue(String id) {
		ControlItem control;
		int i = CUtil.StringToInt(id);
		control = findControl(i);
		if (control != null) return control.toSqlValue(true);
		else return "";
	}

	int getDataType(String id) {
		ControlItem control;
		int i = CUtil.StringToInt(id);
		control = findControl(i);
		// 0 is returned when no control has that index.
		if (control != null) return control.dataType;
		else return 0;
	}

	/**
	 * Matches tags case-insensitively and returns the control's index field, not its array
	 * position. Failing that, it asks the first row (item 0) of each grid. It returns -1 when
	 * nothing matches.
	 */
	int indexOfTag(String tag) {
		for (int i = 0; i < this.controlCount; i++) {
			if (tag.equalsIgnoreCase(this.controls[i].tag)) return this.controls[i].index;
		}

		// Try the grids
		for (int i = 0; i < this.gridCount; i++) {
			ControlList list;
			list = this.gridControls[i].getItem(0);

			if (list != null) {
				int found = list.indexOfTag(tag);
				if (found != -1) return found;
			}
		}
		return -1;
	}

	// For graphics only
	public GraphicObject findGraphic(int id) {
		int i;

		for (i = 0; i < this.graphicCount; i++) {
			if (graphicControls[i].index == id) return graphicControls[i];
		}
		for (i = 0; i < this.gridCount; i++) {
			ControlList list;
			list = this.gridControls[i].getSelectedItem();

			if (list != null) {
				GraphicObject g = list.findGraphic(id);
				if (g != null) {
					return g;
				}
			}
		}
		return null;
	}

	/**
	 * Linear search by index where the first match wins; grid controls are searched only in their
	 * selected row.
	 */
	ControlItem findControl(int i) {
		for (int h = 0; h < this.controlCount; h++) {
			if (this.controls[h].index == i) return this.controls[h];
		}

		// Try and find it in a grid
		for (int h = 0; h < this.gridCount; h++) {
			ControlList list;
			list = this.gridControls[h].getSelectedItem();

			if (list != null) {
				ControlItem c = list.findControl(i);
				if (c != null) return c;
			}
		}
		return null;
	}

	/**
	 * Like findControl, but both index and offset must match, so controls sharing an index can be
	 * told apart.
	 */
	ControlItem findControlAt(int i, int offset) {
		for (int h = 0; h < this.controlCount; h++) {
			if (this.controls[h].index == i && this.controls[h].offset == offset) return this.controls[h];
		}

		// Try and find it in a grid
		for (int h = 0; h < this.gridCount; h++) {
			ControlList list;
			list = this.gridControls[h].getSelectedItem();

			if (list != null) {
				ControlItem c = list.findControlAt(i, offset);
				if (c != null) return c;
			}
		}
		return null;
	}

	/**
	 * Like findControl, but a rowPos of zero or more searches that grid row instead of the
	 * selected one; a negative rowPos keeps the selected row.
	 */
	ControlItem findControlInItems(int i, int rowPos) {
		for (int h = 0; h < this.controlCount; h++) {
			if (this.controls[h].index == i) return this.controls[h];
		}

		// Try and find it in a grid
		for (int h = 0; h < this.gridCount; h++) {
			ControlList list;
			if (rowPos < 0) list = this.gridControls[h].getSelectedItem();
			else list = this.gridControls[h].getItem(rowPos);

			if (list != null) {
				ControlItem c = list.findControl(i);
				if (c != null) return c;
			}
		}
		return null;
	}

	void setControlValue(int index, String value) {
		ControlItem control = findControl(index);
		if (control != null) control.setValue(value);
	}

	/**
	 * As setControlValue, for the control of that id and that type (offset) only.
	 */
	void setValueWithWidth(int index, int offset, String value) {
		ControlItem control = findControlAt(index, offset);
		if (control != null) control.setValue(value);
	}

	/**
	 * Sets one property of the control with the given index from a string value, chosen by type
	 * code. Codes not handled here, such as 12 or 21 to 48, and a missing control change nothing.
	 * Where a control has a binding, many codes apply the change to it as well, some only when the
	 * style is CUSTOM.
	 */
	void applyProperty(int index, int type, String value) {
		ControlItem control = findControl(index);
		if (control == null) return;

		if (type == 0) {
			control.setValue(value);
		} else if (type == 1) {
			// Visible
			control.setVisible(value.equals("1"));
			// The binding is shown or hidden along with the control only when the border style is
			// CUSTOM.
			if (control.binding != null && control.style == ControlItem.BorderStyle.CUSTOM) control.binding.setVisible(value.equals("1"));
		} else if (type == 2) {
			// Checked
			if (value.equals("1") || value.equals("3")) control.setChecked2(true);
			else control.setChecked2(false);

			// The cast relies on offset 2 marking an EditControl; value "3" also turns on
			// persistent text, and any other value turns it off.
			if (control.offset == 2) ((EditControl) control).setPersistText(value.equals("3"));
		} else if (type == 3) {
			// Read only
			if (value.equals("1")) control.readOnly = true;
			else control.readOnly = false;
		} else if (type == 4) {
			// Caption
			control.setCaption(value);
		} else if (type == 5) {
			// Text
			control.setText2(value);
		} else if (type == 6) {
			// Foreground color
			if (control.binding != null) {
				// With a binding, the control itself is recolored only when its style is NONE,
				// while the binding always takes the color.
				if (control.style == ControlItem.BorderStyle.NONE) control.setForeColor(value);
				control.binding.setForeColor(value);
			} else control.setForeColor(value);
		} else if (type == 7) {
			// Height
			control.setHeight(CUtil.StringToInt(value));
			if (control.binding != null) control.binding.setHeight(CUtil.StringToInt(value));
		} else if (type == 8) {
			// Align
			control.setAlign(CUtil.StringToInt(value));
			if (control.binding != null) control.binding.setAlign(CUtil.StringToInt(value));
		} else if (type == 9) {
			// X position
			control.setX(CUtil.StringToInt(value));
			if (control.binding != null) control.binding.setX(CUtil.StringToInt(value));
		} else if (type == 10) {
			// Y position
			control.setY(CUtil.StringToInt(value));
			if (control.binding != null) control.binding.setY(CUtil.StringToInt(value));
		} else if (type == 11) {
			// Bordered
			if (value.equals("1")) {
				// Value "1" gives CUSTOM style with the binding shown only if the control is
				// visible, or STANDARD when there is no binding. Any other value gives NONE and
				// hides the binding.
				if (control.binding != null) {
					if (control.visible) control.binding.setVisible(true);
					control.setStyle(ControlItem.BorderStyle.CUSTOM);
				} else control.setStyle(ControlItem.BorderStyle.STANDARD);
			} else {
				control.setStyle(ControlItem.BorderStyle.NONE);
				if (control.binding != null) control.binding.setVisible(false);
			}

		} else if (type == 13) {
			// Page index
			control.type = CUtil.StringToInt(value);

			// Clamped to 0..99, so e.g. "150" becomes 99 and "-4" becomes 0.
			if (control.type < 0) control.type = 0;
			else if (control.type > 99) control.type = 99;

			if (control.binding != null) control.binding.type = control.type;
			// The control is bordered when it is visible and its value is the form's activeIndex
			// or 0. E.g. with activeIndex 2, a visible control set to 2 or 0 is bordered and one
			// set to 3 is not.
			if ((control.type == owner.activeIndex || control.type == 0) && control.visible) {
				control.setBordered(true);
				if (control.binding != null && control.style == ControlItem.BorderStyle.CUSTOM) control.binding.setBordered(true);
			} else {
				control.setBordered(false);
				if (control.binding != null && control.style == ControlItem.BorderStyle.CUSTOM) control.binding.setBordered(false);
			}

		} else if (type == 14) {
			// Hint
			if (control.offset == 2) ((EditControl) control).setHint(value);
		} else if (type == 15) {
			// Label position

			control.setPlacement(value, control.position[0], control.position[1], control.labelWidth);
		} else if (type == 16) {
			// Row position
			int[] positions = new int[2];
			// Copy of both stored positions, one per orientation; only the entry for the form's
			// current orientation is replaced before the placement is reapplied.
			positions[0] = control.position[0];
			positions[1] = control.position[1];

			positions[owner.orientation] = CUtil.StringToInt(value);
			control.setPlacement(control.label, positions[0], positions[1], control.labelWidth);
		} else if (type == 17) {
			// Label width
			control.setPlacement(control.label, control.position[0], control.position[1], CUtil.StringToInt(value));
		} else if (type == 18) {
			// Offset 11 is checked before casting to ImageItem.
			if (control.offset == 11) ((ImageItem) control).setPressedPath(value);
		} else if (type == 19) {
			control.dataSource = value;
		} else if (type == 20) {
			// Width
			control.setWidth2(CUtil.StringToInt(value));
		} else if (type == 49) {
			// Maximum text length
			if (control.offset == 2) {
				EditControl edit = (EditControl) control;

				// A length limit applies only with data type 1 and a non-empty value; otherwise
				// any input filters are removed. E.g. "20" installs a LengthFilter of 20
				// characters.
				if (value.equals("") || edit.dataType != 1) {
					edit.hasMaxLength = false;
					if (edit.editText != null) edit.editText.setFilters(new InputFilter[0]);
				} else {
					edit.hasMaxLength = true;
					edit.maxLength2 = CUtil.StringToInt(value);
					if (edit.editText != null) edit.editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(edit.maxLength2) });
				}
				// The focus listener is set up again after each limit change, here and in the
				// value limits below.
				edit.setupFocusListener();
			}
		} else if (type == 50) {
			// Minumum value
			if (control.offset == 2) {
				EditControl edit = (EditControl) control;

				// Minimum, maximum and decimal settings apply only to data type 2; an empty value
				// turns the setting off.
				if (value.equals("") || edit.dataType != 2) edit.hasMinValue = false;
				else {
					edit.hasMinValue = true;
					edit.minValue2 = CUtil.StringToDouble(value);
				}
				edit.setupFocusListener();
			}
		} else if (type == 51) {
			// Maximum value
			if (control.offset == 2) {
				EditControl edit = (EditControl) control;

				if (value.equals("") || edit.dataType != 2) edit.hasMaxValue = false;
				else {
					edit.hasMaxValue = true;
					edit.maxValue2 = CUtil.StringToDouble(value);
				}
				edit.setupFocusListener();
			}
		} else if (type == 52) {
			// Decimal places
			if (control.offset == 2) {
				EditControl edit = (EditControl) control;

				if (value.equals("") || edit.dataType != 2) edit.hasDecimals = false;
				else {
					edit.hasDecimals = true;
					edit.decimalPlaces = CUtil.StringToInt(value);
				}
				// Only the decimal places code refreshes the input type, before the focus listener
				// is set up again.
				edit.updateInputType();
				edit.setupFocusListener();
			}
		}
	}

	/**
	 * Hands each control its array position and the layout child at that same position, then links
	 * layout and list both ways through layout.host and the layout field; always returns true.
	 */
	boolean attachLayout(BorderedLayout layout) {
		// Add all of the controls
		int h, i;
		i = 0;

		for (h = 0; h < this.controlCount; h++) {
			controls[h].addToLayout(layout, h, owner, layout.getChildAt(i));
			i++;
		}

		layout.host = this;
		this.layout = layout;
		return true;
	}

	/**
	 * Calls isChecked on each control and clears the layout reference; always returns true.
	 */
	boolean detachLayout() {
		// Remove all of the controls
		int i = 0;
		for (i = 0; i < this.controlCount; i++) {
			this.controls[i].isChecked();
		}

		this.layout = null;
		return true;
	}

	/**
	 * Stops blinking on every control and closes the grid items. It then blocks the calling
	 * thread, polling every 100 ms with no time limit, until each control's running flag is false.
	 */
	void resetAll() {
		int i;
		for (i = 0; i < this.controlCount; i++)
			controls[i].startBlink(false, "", "", 0, 0);

		for (i = 0; i < this.gridCount; i++)
			gridControls[i].closeItems();

		for (i = 0; i < this.controlCount; i++) {
			while (controls[i].running)
				CUtil.sleepMillis(100);
		}
	}

	/**
	 * Deletes each HTML control's temporary file and finishes the items of every grid.
	 */
	void finishAll() {
		int i;

		for (i = 0; i < this.htmlCount; i++) {
			htmlControls[i].deleteTempFile();
		}

		// Release all grid items
		for (i = 0; i < this.gridCount; i++) {
			gridControls[i].finishItems();
		}
	}
}
