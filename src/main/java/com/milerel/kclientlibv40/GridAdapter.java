package com.milerel.kclientlibv40;

import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.BaseAdapter;
import android.widget.TextView;

/** Supports client-side table view control */
public class GridAdapter extends BaseAdapter {
	private final TableControl state;

    /** Initialises class. */
    public GridAdapter(TableControl state) {
        this.state = state;
    }

	// ==========================================================================
	/** Builds a new row view or refreshes a recycled one.
	 * 
	 *@param position Item row.
	 *@param child Recycled row view, null when a new one must be created.
	 *@param parent Parent view group.
     *@return View item.
	 */
    @Override
	public View getView(int position, View child, ViewGroup parent) {
		AbsoluteLayout fOut = null;
        boolean fChildExist;

		if(child == null) {
			fOut = new AbsoluteLayout(state.form);
			fChildExist = false;
		} else {
			fOut = (AbsoluteLayout) child;
			fChildExist = true;
		}
		
		// Background color
		if(position == state.getSelectedRow() &&
			!(state.cellStylesEnabled && state.alignMode == TableControl.SELECT_BY_CELL)) {
			fOut.setBackgroundColor(state.selectedColor);
		} else {
			if(state.transparentBackground)
				fOut.setBackgroundColor(Color.TRANSPARENT);
			else if(state.cellStylesEnabled) {
				if((position % 2) != 0)
					fOut.setBackgroundColor(state.oddRowColor);
				else
					fOut.setBackgroundColor(state.evenRowColor);
			} else
				fOut.setBackgroundColor(state.backgroundColor);
        }
		
		// Set individual cells
		//
		int aOffsetX = 0; // Pixels
        // Each column takes one child slot, or two when grid lines 1 or 3 add a divider after it.
        // With dividers, column i's text view is child 2*i and its divider is 2*i+1, so a recycled
        // row must have been built with the same dividerMode and column count.
        for(int i = 0; i < state.columnCount; i++) {
            // The display position i maps to the data column m through displayOrder. Child slots
            // and highlightRow use i, while cell data, widths and flags use m.
            int m = state.displayOrder[i]; // Actual column in states col info
			int aSpan = 1;
            if(state.dividerMode == 1 || state.dividerMode == 3)
				aSpan = 2;

			TextView fTV;
			if(fChildExist)
				fTV = (TextView) fOut.getChildAt(i * aSpan);
			else
				fTV = new TextView(state.form);
			
			// Text content
			//
			fTV.setText(state.formatCell(position, m, state.cellValues[m][position]));
			
			
			// Single line or wrap?
            fTV.setSingleLine(!state.hasAggregate[m]);
            if(!state.hasAggregate[m])
            	fTV.setEllipsize(TextUtils.TruncateAt.END);
            else
            	fTV.setEllipsize(null);

			// Foreground color
			fTV.setTextColor(CUtil.parseArgbColor(state.foreColor));

			// Background color
			fTV.setBackgroundColor(Color.TRANSPARENT);

			// Visible or not?
            if(state.columnVisible[m] == 0)
				fTV.setVisibility(View.INVISIBLE);
			else
				fTV.setVisibility(View.VISIBLE);

            if (state.columnAligns[m] == 2)
                fTV.setGravity(Gravity.CENTER);
            else if (state.columnAligns[m] == 3)
                fTV.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            else
                fTV.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

			// Selected row colors
			if(position == state.getSelectedRow() &&
			   !(state.cellStylesEnabled && state.alignMode == TableControl.SELECT_BY_CELL)) {
				fTV.setTextColor(state.textColor);
				fTV.setBackgroundColor(state.selectedColor);
			}
			
			// Up/down alternating colors
			if(state.cellStylesEnabled) {
				if(position != state.getSelectedRow() ||
						state.alignMode == TableControl.SELECT_BY_CELL) {
					// Background
                    if (!state.transparentBackground) {
						// Alternating colors use the data row index: with zero-based positions,
						// odd positions get oddRowColor.
						if((position % 2) != 0)
							fTV.setBackgroundColor(state.oddRowColor);
						else
							fTV.setBackgroundColor(state.evenRowColor);
					}

					if(state.cellBackSet != null &&
                       state.cellBackSet[m] != null &&
                       state.cellBackSet[m][position]) {
						fTV.setBackgroundColor(state.cellBackColors[m][position]);
						// A per-cell color on data column 0 also tints the row container, so gaps
						// and padding around the cells match it.
						if(!state.transparentBackground && m == 0) {
                            fOut.setBackgroundColor(state.cellBackColors[m][position]);
                        }
					}
				}
				
				// Foreground
                if (state.cellColorSet != null && state.cellColorSet[m] != null &&
                    state.cellColorSet[m][position]) {
					fTV.setTextColor(state.cellColors[m][position]);
				}
			}

			// If state is editing and this is the active cell...
			if(position == state.getSelectedRow() && state.cellStylesEnabled &&
				state.alignMode == TableControl.SELECT_BY_CELL && state.highlightRow == i) {
				fTV.setTextColor(state.textColor);
				fTV.setBackgroundColor(state.selectedColor);
			}
			
            // Font
			fTV.setTypeface(state.typeface, state.typefaceStyle);

            fTV.setTextSize(CDadosCarregados.bufferOffset,
                    state.form.scaleFontSize(state.position[state.form.orientation]));

            // Row height
            if (state.scrollHeight <= 0) {
                Rect bounds = new Rect();
                fTV.getPaint().getTextBounds("XIJPxijp09", 0, 10, bounds);
                state.scrollHeight = (int) (bounds.height() * 1.6);
            }

			// Layout for width and position
			if (!fChildExist) {
				fTV.setPadding(state.cellPaddingLeft, fTV.getPaddingTop(),
						state.cellPaddingRight, fTV.getPaddingBottom());
				
				fOut.addView(fTV,aSpan*i,
                        new AbsoluteLayout.LayoutParams(
                                state.columnWidths[m]*state.columnVisible[m], state.scrollHeight,
                                aOffsetX, 0));
			} else { 
                fTV.setLayoutParams(new AbsoluteLayout.LayoutParams(
                        state.columnWidths[m]*state.columnVisible[m], state.scrollHeight,
                        aOffsetX, 0));
			}
            
            // Divider
            if ((i + 1) < state.columnCount && (state.dividerMode == 1 ||
                    state.dividerMode == 3)) {
                if (fChildExist) {
                    fOut.getChildAt(2 * i + 1).setLayoutParams(
                            new AbsoluteLayout.LayoutParams(1, state.scrollHeight,
                                    Math.max(state.columnWidths[m] * state.columnVisible[m] +
                                            aOffsetX - 1, 0), 0));
                } else {
                    View fDiv = new View(state.form);
                    fDiv.setBackgroundColor(state.dividerColor);
                    fOut.addView(fDiv, 2 * i + 1,
                            new AbsoluteLayout.LayoutParams(1, state.scrollHeight,
                                    Math.max(state.columnWidths[m] * state.columnVisible[m] +
                                            aOffsetX - 1, 0), 0));
                }
            }

			// Advance to the next column position
            aOffsetX += state.columnWidths[m] * state.columnVisible[m];

			// TV needs a listener against it
			
			if(state.cellStylesEnabled && state.alignMode == TableControl.SELECT_BY_CELL) {
				// The display index is captured so a touch records which on-screen column was hit.
				// Returning false lets the row's own click handling still run.
				final int fField = i;
				fTV.setOnTouchListener(new View.OnTouchListener(){
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						state.pendingHighlight = fField;
						return false;
				}});
			}

            if (state.hasAggregate[m]) {
                // Wrapped text is limited to as many whole lines as fit in the fixed row height,
                // and always at least one line.
                int lines = state.scrollHeight / fTV.getLineHeight();
                if (lines > 0) {
                    fTV.setLines(lines);
                } else {
                    fTV.setLines(1);
                }
            }
            
        }
		
		return fOut;
    }

	@Override
	public int getCount() {
		// The row count comes from uiRowCount, not from the length of cellValues, so the two must
		// stay consistent or getView indexes out of range.
		return state.uiRowCount.get();
	}

	@Override
	public Object getItem(int position) {
		return getItemText(position);
	}

	/**
	 * This always returns an empty string, so getItem gives no row data.
	 */
	public String getItemText(int leftPos) { return ""; }

	@Override
	public long getItemId(int position) {
		return  position;
	}
}
