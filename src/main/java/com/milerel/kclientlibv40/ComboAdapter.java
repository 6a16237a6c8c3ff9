/*
 * Supplies the text rows for a ComboField spinner, reading the values, item count, color and font
 * from the field and inflating one row layout for both the closed view and the dropdown. When the
 * field's noSelection flag is set, the list gets one extra blank row at the end.
 */
package com.milerel.kclientlibv40;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import pt.soldenix.SmartScan.R;

public class ComboAdapter extends ArrayAdapter<String> {
	/**
	 * Source of the values, count, color and font, and of the form used to inflate rows and scale
	 * the text size.
	 */
	ComboField field = null;

	public ComboAdapter(ComboField control, Context context, int textViewResourceId, String[] objects) {
		super(context, textViewResourceId, objects);

		this.field = control;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return buildView(position, convertView, parent, false);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return buildView(position, convertView, parent, true);
	}

	/**
	 * Reuses convertView when one is given. getView passes true, so the closed spinner drops its
	 * top and bottom padding while dropdown rows keep theirs.
	 */
	public View buildView(int position, View convertView, ViewGroup parent, boolean trimSpace) {
		// Build the view
		View view = convertView;
		if (view == null) {
			LayoutInflater li = field.form.getLayoutInflater();
			view = li.inflate(R.layout.spinner_item, null);
		}
		TextView item = (TextView) view.findViewById(R.id.spinnerItem_Text);

		// Make sure the text is single line and trimmed at the end
		item.setSingleLine(true);
		item.setEllipsize(TextUtils.TruncateAt.END);
		if (trimSpace) {
			item.setPadding(item.getPaddingLeft(), 0, item.getPaddingRight(), 0);
		}

		// Set the text value
		try {
			if (field.noSelection) {
				// With noSelection, position itemCount is the added blank row; e.g. 3 values give
				// rows 0 to 2 plus blank row 3, and getCount returns 4.
				if (position == field.itemCount) item.setText("");
				else item.setText(field.values[position]);
			} else item.setText(field.values[position]);
		} catch (Exception anError) {
			item.setText("");
		}

		// Apply font settings
		item.setTextColor(CUtil.parseArgbColor(field.foreColor));
		item.setTypeface(field.typeface, field.styleFlags);
		item.setTextSize(CDadosCarregados.bufferOffset, field.form.scaleFontSize(field.position[field.form.orientation]));
		return view;
	}

	@Override
	public int getCount() {
		if (field.noSelection) return field.itemCount + 1;
		else return field.itemCount;
	}
}
