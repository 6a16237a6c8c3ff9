// Stand-in for the base of the leanback-style grid views (android.support.v17.leanback.widget, called under the
// obfuscated names a_2, f, p): a RecyclerView grid with a selected position, and a listener that may take every
// touch (c_2.a(event) returning true swallows the event).
package android.support.d.a.a;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;

public class a_2 extends RecyclerView {
	public interface c_2 {
		boolean a(MotionEvent event);
	}

	private c_2 touchInterceptListener;
	private int selectedPosition = -1;

	public a_2(Context context) {
		super(context);
	}

	public void setOnTouchInterceptListener(c_2 listener) {
		touchInterceptListener = listener;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (touchInterceptListener != null && touchInterceptListener.a(event))
			return true;
		return super.dispatchTouchEvent(event);
	}

	public void setSelectedPosition(int position) {
		selectedPosition = position;
		scrollToPosition(position);
	}

	// Scrolls to the position (smoothly, in the library).
	public void a(int position) {
		scrollToPosition(position);
	}

	// Kept only as settings: this grid saves no child state and does no focus search of its own.
	public void setSaveChildrenPolicy(int policy) {
	}

	public void setFocusSearchDisabled(boolean disabled) {
	}

	public void setFocusScrollStrategy(int strategy) {
	}
}
