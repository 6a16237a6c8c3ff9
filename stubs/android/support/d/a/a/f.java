// Stand-in for the leanback-style horizontal grid view (obfuscated f): numRows lines of cells of rowHeight,
// scrolling sideways. b(enabled) turns drag scrolling on and off (while a cell is touched); a(boolean), set off
// at creation, is the library's child-layout animation, which this grid does not do.
package android.support.d.a.a;

import android.content.Context;

public class f extends a_2 {
	public f(Context context) {
		super(context);
	}

	public void setNumRows(int rows) {
		layout.setSpanCount(rows);
		requestLayout();
	}

	public void setRowHeight(int height) {
		cellCross = height;
		requestLayout();
	}

	public void a(boolean animate) {
	}

	public void b(boolean enabled) {
		scrollEnabled = enabled;
	}
}
