/*
 * Feeds a RecyclerView with fixed-size bordered cells for a record grid. Each cell is reused by
 * detaching the item it held before and attaching the item at the new position. Creation sizes
 * cells from the owner's cell size for the current orientation and, when enabled, wires click and
 * long-click to asynchronous actions. Binding then applies background and selection styling. Item
 * count, items, selected index and the shared selection overlay all live in the owner.
 */
package com.milerel.kclientlibv40;

import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

public class RecyclerGridAdapter extends RecyclerView.Adapter {
    private final RecordGridControl owner;

    @Override
    public int getItemCount() {
        return owner.adapterCount.get();
    }

    public RecyclerGridAdapter(RecordGridControl owner) {
        this.owner = owner;
    }

    @Override
    public void a(RecyclerView.ViewHolder vx) {
        // Detaches whatever item this cell hosts and clears its touch handler. A cell with no host
        // is left as it is.
        BorderedLayout lyt = (BorderedLayout)((ItemViewHolder)vx).itemView;
        if (lyt.host != null) {
            lyt.host.detachLayout();
            lyt.host = null;
            lyt.touchHandler = null;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        // create a new view
        final BorderedLayout lyt = new BorderedLayout(owner.form, null, parent.getContext());
        lyt.fixedWidth = owner.form.toPixels(owner.cellSizes[owner.form.orientation].width, 1);
        lyt.fixedHeight = owner.form.toPixels(owner.cellSizes[owner.form.orientation].height, 2);

        if (owner.featureX1) {
            lyt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CommandSender s = new CommandSender(new Handler(), owner.form);
                    s.runActionAsync(owner.form.formId,
                            owner.index, "X1");
                }
            });
        }

        if (owner.featureX18) {
            lyt.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Moves the selection to this cell's index before sending the X18 action.
                    owner.selectIndex(owner.gridView.indexOfView(lyt), false);
                    new CommandSender(new Handler(), owner.form).
                            runActionAsync(owner.form.formId,
                                    owner.index, "X18");
                    // Returning true consumes the long press, so no click follows.
                    return true;
                }
            });
        }

        ItemViewHolder vh = new ItemViewHolder(lyt);
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vx, int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element

        BorderedLayout lyt = (BorderedLayout)((ItemViewHolder)vx).itemView;
        // A reused cell may still be hosted by the item it showed before. Detaching first ensures
        // that item no longer holds this layout once the new item attaches.
        if (lyt.host != null) {
            lyt.host.detachLayout();
            lyt.host = null;
        }

        lyt.touchHandler = owner;
        // The background is reset on every bind because selection style 3 may have left
        // selectedColor on this reused layout.
        lyt.setBackgroundColor(owner.backColor2);

        owner.items[position].attachLayout(lyt);

        if (position != owner.selectedIndex) {
            if (owner.selectionStyle == 2) {
                // Remove selection overlay
                if (lyt.indexOfChild(owner.selectionOverlay) >= 0) {
                    lyt.removeView(owner.selectionOverlay);
                }
            }
        } else {
            if (owner.selectionStyle == 2) {
                // Draw selection overlay
                if (lyt.indexOfChild(owner.selectionOverlay) < 0) {
                    // The overlay is one view shared by every cell, and a view can have only one
                    // parent. If the selection moved from index 2 to 5 while cell 2 still shows
                    // the overlay, it must leave cell 2 before cell 5 can add it.
                    BorderedLayout parent = (BorderedLayout)owner.
                            selectionOverlay.getParent();
                    if (parent != null) {
                        parent.removeView(owner.selectionOverlay);
                    }
                    owner.selectionOverlay.fixedWidth = lyt.fixedWidth;
                    owner.selectionOverlay.fixedHeight = lyt.fixedHeight;
                    // Adding it at the child count puts the overlay last, so it draws above the
                    // item's content.
                    lyt.addView(owner.selectionOverlay, lyt.getChildCount(),
                        new AbsoluteLayout.LayoutParams(lyt.fixedWidth,
                            lyt.fixedHeight, 0, 0));
                }
            } else if (owner.selectionStyle == 3) {
                // Highlight the whole item
                lyt.setBackgroundColor(owner.selectedColor);
            }
        }
    }
}
