// Stand-in for the leanback-style vertical grid view (obfuscated p): numColumns columns of columnWidth, scrolling
// up and down. a(enabled) turns drag scrolling on and off (while a cell is touched); b(boolean), set off at
// creation, is the library's child-layout animation, which this grid does not do.
package android.support.d.a.a;

import android.content.Context;

public class p extends a_2 {
	public p(Context context) {
		super(context);
	}

	public void setNumColumns(int columns) {
		layout.setSpanCount(columns);
		requestLayout();
	}

	public void setColumnWidth(int width) {
		cellCross = width;
		requestLayout();
	}

	public void a(boolean enabled) {
		scrollEnabled = enabled;
	}

	public void b(boolean animate) {
	}
}
