// Stand-in for android.support.v7.widget.RecyclerView of the old support library (also called under its
// obfuscated name j): a scrolling grid of equal cells that the adapter creates and binds. It lays out only the
// cells in view, in lines of spanCount cells along the layout manager's direction, gives cells that leave the
// view back to the adapter (a(holder)) and reuses them, and scrolls with a drag while scrolling is enabled.
package android.support.v7.widget;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class RecyclerView extends ViewGroup {
	public static class ViewHolder {
		public final View itemView;
		int position = -1;

		public ViewHolder(View itemView) {
			this.itemView = itemView;
		}
	}

	public static abstract class Adapter {
		RecyclerView view;

		public abstract int getItemCount();
		public abstract ViewHolder onCreateViewHolder(ViewGroup parent, int viewType);
		public abstract void onBindViewHolder(ViewHolder holder, int position);

		// The holder's view left the screen (onViewRecycled).
		public void a(ViewHolder holder) {
		}

		// Items were inserted at start; every shown cell is bound again.
		public void notifyRange(int start, int count) {
			changed();
		}

		public void notifyRemoved(int position) {
			changed();
		}

		public void refreshAll() {
			changed();
		}

		private void changed() {
			if (view != null)
				view.rebindAll();
		}
	}

	private Adapter adapter;
	protected GridLayoutManager layout;
	protected int cellCross;				// cell size across it (0 = the view's size / span)
	protected boolean scrollEnabled = true;
	private int cacheSize = 2;
	private int scroll;
	private int lineSize;		// cell size along the scroll direction: the first cell's own size
	private final Map<Integer, ViewHolder> shown = new HashMap<Integer, ViewHolder>();
	private final ArrayDeque<ViewHolder> pool = new ArrayDeque<ViewHolder>();
	private float lastTouch;
	private boolean dragging;
	private final int touchSlop;

	public RecyclerView(Context context) {
		super(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		layout = new GridLayoutManager(context, 1);
	}

	public void setLayoutManager(GridLayoutManager layout) {
		this.layout = layout;
		requestLayout();
	}

	public void setAdapter(Adapter adapter) {
		recycleAll();
		pool.clear();
		if (this.adapter != null)
			this.adapter.view = null;
		this.adapter = adapter;
		if (adapter != null)
			adapter.view = this;
		scroll = 0;
		lineSize = 0;
		requestLayout();
	}

	public Adapter getAdapter() {
		return adapter;
	}

	public void setHasFixedSize(boolean fixed) {
	}

	public void setItemViewCacheSize(int size) {
		cacheSize = size;
	}

	// Adapter position of a cell's view, -1 if it is not a shown cell.
	public int indexOfView(View child) {
		for (ViewHolder h : shown.values())
			if (h.itemView == child)
				return h.position;
		return -1;
	}

	private boolean horizontal() {
		return layout.orientation == GridLayoutManager.HORIZONTAL;
	}

	private int extent() {
		return horizontal() ? getWidth() : getHeight();
	}

	private int crossSize() {
		if (cellCross > 0)
			return cellCross;
		return Math.max(1, (horizontal() ? getHeight() : getWidth()) / layout.spanCount);
	}

	private int mainSize() {
		if (lineSize > 0)
			return lineSize;
		if (adapter == null || adapter.getItemCount() == 0)
			return 1;
		// Cells are equal: the first one's own size along the scroll direction is the line size.
		ViewHolder h = obtain(0);
		h.itemView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		lineSize = Math.max(1, horizontal() ? h.itemView.getMeasuredWidth() : h.itemView.getMeasuredHeight());
		recycle(h);
		return lineSize;
	}

	private int maxScroll() {
		if (adapter == null)
			return 0;
		int lines = (adapter.getItemCount() + layout.spanCount - 1) / layout.spanCount;
		return Math.max(0, lines * mainSize() - extent());
	}

	private ViewHolder obtain(int position) {
		ViewHolder h = pool.poll();
		if (h == null)
			h = adapter.onCreateViewHolder(this, 0);
		h.position = position;
		adapter.onBindViewHolder(h, position);
		return h;
	}

	private void recycle(ViewHolder h) {
		adapter.a(h);
		h.position = -1;
		if (pool.size() < cacheSize)
			pool.add(h);
	}

	private void recycleAll() {
		for (ViewHolder h : shown.values()) {
			removeViewInLayout(h.itemView);
			if (adapter != null)
				recycle(h);
		}
		shown.clear();
	}

	void rebindAll() {
		recycleAll();
		requestLayout();
		invalidate();
	}

	// Scrolls so that the cell at position is in view.
	public void scrollToPosition(int position) {
		if (adapter == null || position < 0)
			return;
		int line = position / layout.spanCount, main = mainSize();
		if (line * main < scroll)
			scroll = line * main;
		else if ((line + 1) * main > scroll + extent())
			scroll = (line + 1) * main - extent();
		scroll = Math.max(0, Math.min(scroll, maxScroll()));
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (adapter == null) {
			recycleAll();
			return;
		}
		int count = adapter.getItemCount(), span = layout.spanCount, main = mainSize(), cross = crossSize();
		scroll = Math.max(0, Math.min(scroll, maxScroll()));
		int first = (scroll / main) * span;
		int last = Math.min(count, ((scroll + extent()) / main + 1) * span);
		for (Iterator<Map.Entry<Integer, ViewHolder>> it = shown.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry<Integer, ViewHolder> e = it.next();
			if (e.getKey() < first || e.getKey() >= last) {
				removeViewInLayout(e.getValue().itemView);
				recycle(e.getValue());
				it.remove();
			}
		}
		for (int pos = first; pos < last; pos++) {
			ViewHolder h = shown.get(pos);
			if (h == null) {
				h = obtain(pos);
				shown.put(pos, h);
				addViewInLayout(h.itemView, -1, generateDefaultLayoutParams(), true);
			}
			int w = horizontal() ? main : cross, ht = horizontal() ? cross : main;
			h.itemView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(ht, MeasureSpec.EXACTLY));
			int along = (pos / span) * main - scroll, across = (pos % span) * cross;
			int x = horizontal() ? along : across, y = horizontal() ? across : along;
			h.itemView.layout(x, y, x + w, y + ht);
		}
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	private float along(MotionEvent ev) {
		return horizontal() ? ev.getX() : ev.getY();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			lastTouch = along(ev);
			dragging = false;
		} else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && scrollEnabled
				&& Math.abs(along(ev) - lastTouch) > touchSlop)
			dragging = true;
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				lastTouch = along(ev);
				return true;
			case MotionEvent.ACTION_MOVE:
				if (scrollEnabled) {
					int next = Math.max(0, Math.min(scroll + (int) (lastTouch - along(ev)), maxScroll()));
					if (next != scroll) {
						scroll = next;
						requestLayout();
					}
				}
				lastTouch = along(ev);
				return true;
			default:
				dragging = false;
				return true;
		}
	}
}
