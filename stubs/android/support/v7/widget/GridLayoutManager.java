// Stand-in for android.support.v7.widget.GridLayoutManager of the old support library (Google's Maven serves it
// only as an .aar under the newer names): how many lines of cells the grid has (span) and which way it scrolls.
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager {
	public static final int HORIZONTAL = 0;
	public static final int VERTICAL = 1;

	int spanCount;
	final int orientation;

	public GridLayoutManager(Context context, int spanCount) {
		this(context, spanCount, VERTICAL, false);
	}

	public GridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
		this.spanCount = Math.max(1, spanCount);
		this.orientation = orientation;
	}

	public void setSpanCount(int spanCount) {
		this.spanCount = Math.max(1, spanCount);
	}
}
