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
	private final TableControl owner;

    /** Initialises class. */
    public GridAdapter(TableControl owner) {
        this.owner = owner;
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
			fOut = new AbsoluteLayout(owner.form);
			fChildExist = false;
		} else {
			fOut = (AbsoluteLayout) child;
			fChildExist = true;
		}
		
		// Background color
		if(position == owner.getSelectedRow() &&
			!(owner.cellStylesEnabled && owner.alignMode == TableControl.SELECT_BY_CELL)) {
			fOut.setBackgroundColor(owner.selectedColor);
		} else {
			if(owner.transparentBackground)
				fOut.setBackgroundColor(Color.TRANSPARENT);
			else if(owner.cellStylesEnabled) {
				if((position % 2) != 0)
					fOut.setBackgroundColor(owner.oddRowColor);
				else
					fOut.setBackgroundColor(owner.evenRowColor);
			} else
				fOut.setBackgroundColor(owner.backgroundColor);
        }
		
		// Set individual cells
		//
		int aOffsetX = 0; // Pixels
        // Each column takes one child slot, or two when grid lines 1 or 3 add a divider after it.
        // With dividers, column i's text view is child 2*i and its divider is 2*i+1, so a recycled
        // row must have been built with the same dividerMode and column count.
        for(int i = 0; i < owner.columnCount; i++) {
            // The display position i maps to the data column m through displayOrder. Child slots
            // and highlightRow use i, while cell data, widths and flags use m.
            int m = owner.displayOrder[i]; // Actual column in states col info
			int aSpan = 1;
            if(owner.dividerMode == 1 || owner.dividerMode == 3)
				aSpan = 2;

			TextView fTV;
			if(fChildExist)
				fTV = (TextView) fOut.getChildAt(i * aSpan);
			else
				fTV = new TextView(owner.form);
			
			// Text content
			//
			fTV.setText(owner.formatCell(position, m, owner.cellValues[m][position]));
			
			
			// Single line or wrap?
            fTV.setSingleLine(!owner.hasAggregate[m]);
            if(!owner.hasAggregate[m])
            	fTV.setEllipsize(TextUtils.TruncateAt.END);
            else
            	fTV.setEllipsize(null);

			// Foreground color
			fTV.setTextColor(CUtil.parseArgbColor(owner.foreColor));

			// Background color
			fTV.setBackgroundColor(Color.TRANSPARENT);

			// Visible or not?
            if(owner.columnVisible[m] == 0)
				fTV.setVisibility(View.INVISIBLE);
			else
				fTV.setVisibility(View.VISIBLE);

            if (owner.columnAligns[m] == 2)
                fTV.setGravity(Gravity.CENTER);
            else if (owner.columnAligns[m] == 3)
                fTV.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            else
                fTV.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

			// Selected row colors
			if(position == owner.getSelectedRow() &&
			   !(owner.cellStylesEnabled && owner.alignMode == TableControl.SELECT_BY_CELL)) {
				fTV.setTextColor(owner.textColor);
				fTV.setBackgroundColor(owner.selectedColor);
			}
			
			// Up/down alternating colors
			if(owner.cellStylesEnabled) {
				if(position != owner.getSelectedRow() ||
						owner.alignMode == TableControl.SELECT_BY_CELL) {
					// Background
                    if (!owner.transparentBackground) {
						// Alternating colors use the data row index: with zero-based positions,
						// odd positions get oddRowColor.
						if((position % 2) != 0)
							fTV.setBackgroundColor(owner.oddRowColor);
						else
							fTV.setBackgroundColor(owner.evenRowColor);
					}

					if(owner.cellBackSet != null &&
                       owner.cellBackSet[m] != null &&
                       owner.cellBackSet[m][position]) {
						fTV.setBackgroundColor(owner.cellBackColors[m][position]);
						// A per-cell color on data column 0 also tints the row container, so gaps
						// and padding around the cells match it.
						if(!owner.transparentBackground && m == 0) {
                            fOut.setBackgroundColor(owner.cellBackColors[m][position]);
                        }
					}
				}
				
				// Foreground
                if (owner.cellColorSet != null && owner.cellColorSet[m] != null &&
                    owner.cellColorSet[m][position]) {
					fTV.setTextColor(owner.cellColors[m][position]);
				}
			}

			// If owner is editing and this is the active cell...
			if(position == owner.getSelectedRow() && owner.cellStylesEnabled &&
				owner.alignMode == TableControl.SELECT_BY_CELL && owner.highlightRow == i) {
				fTV.setTextColor(owner.textColor);
				fTV.setBackgroundColor(owner.selectedColor);
			}
			
            // Font
			fTV.setTypeface(owner.typeface, owner.typefaceStyle);

            fTV.setTextSize(CDadosCarregados.bufferOffset,
                    owner.form.scaleFontSize(owner.position[owner.form.orientation]));

            // Row height
            if (owner.scrollHeight <= 0) {
                Rect bounds = new Rect();
                fTV.getPaint().getTextBounds("XIJPxijp09", 0, 10, bounds);
                owner.scrollHeight = (int) (bounds.height() * 1.6);
            }

			// Layout for width and position
			if (!fChildExist) {
				fTV.setPadding(owner.cellPaddingLeft, fTV.getPaddingTop(),
						owner.cellPaddingRight, fTV.getPaddingBottom());
				
				fOut.addView(fTV,aSpan*i,
                        new AbsoluteLayout.LayoutParams(
                                owner.columnWidths[m]*owner.columnVisible[m], owner.scrollHeight,
                                aOffsetX, 0));
			} else { 
                fTV.setLayoutParams(new AbsoluteLayout.LayoutParams(
                        owner.columnWidths[m]*owner.columnVisible[m], owner.scrollHeight,
                        aOffsetX, 0));
			}
            
            // Divider
            if ((i + 1) < owner.columnCount && (owner.dividerMode == 1 ||
                    owner.dividerMode == 3)) {
                if (fChildExist) {
                    fOut.getChildAt(2 * i + 1).setLayoutParams(
                            new AbsoluteLayout.LayoutParams(1, owner.scrollHeight,
                                    Math.max(owner.columnWidths[m] * owner.columnVisible[m] +
                                            aOffsetX - 1, 0), 0));
                } else {
                    View fDiv = new View(owner.form);
                    fDiv.setBackgroundColor(owner.dividerColor);
                    fOut.addView(fDiv, 2 * i + 1,
                            new AbsoluteLayout.LayoutParams(1, owner.scrollHeight,
                                    Math.max(owner.columnWidths[m] * owner.columnVisible[m] +
                                            aOffsetX - 1, 0), 0));
                }
            }

			// Advance to the next column position
            aOffsetX += owner.columnWidths[m] * owner.columnVisible[m];

			// TV needs a listener against it
			
			if(owner.cellStylesEnabled && owner.alignMode == TableControl.SELECT_BY_CELL) {
				// The display index is captured so a touch records which on-screen column was hit.
				// Returning false lets the row's own click handling still run.
				final int fField = i;
				fTV.setOnTouchListener(new View.OnTouchListener(){
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						owner.pendingHighlight = fField;
						return false;
				}});
			}

            if (owner.hasAggregate[m]) {
                // Wrapped text is limited to as many whole lines as fit in the fixed row height,
                // and always at least one line.
                int lines = owner.scrollHeight / fTV.getLineHeight();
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
		return owner.uiRowCount.get();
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
