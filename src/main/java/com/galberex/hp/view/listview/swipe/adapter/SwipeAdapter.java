/*
 * Base adapter whose subclasses build and fill the rows, while it wires each new row's SwipeLayout
 * to one shared listener. The listener keeps the open row in openLayout. onOpened closes the
 * previous row and records the new one. onClosed forgets it. onDown closes another row's open
 * layout as soon as a different row is pressed.
 */
package com.galberex.hp.view.listview.swipe.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.galberex.hp.view.SwipeLayout;

/**
 * Adapter for rows that hold a SwipeLayout: a row is created once by createItemView and filled
 * by fillItemView each time it is shown. Only one row stays open: opening or touching a row
 * closes the one opened before.
 */
public abstract class SwipeAdapter extends BaseAdapter {

    private SwipeLayout openLayout;

    private final SwipeLayout.OnSwipeListener swipeListener = new SwipeLayout.OnSwipeListener() {
        @Override
        public void onOpened(SwipeLayout swipeLayout) {
            // Reopening the row that is already open leaves it alone.
            if (openLayout != null && openLayout != swipeLayout) {
                openLayout.close();
            }
            openLayout = swipeLayout;
        }

        @Override
        public void onClosed(SwipeLayout swipeLayout) {
            // Ignores the close of any row other than the recorded one, so it cannot clear the
            // record of the row still open.
            if (openLayout == swipeLayout) {
                openLayout = null;
            }
        }

        @Override
        public void onDown(SwipeLayout swipeLayout) {
            // openLayout is not cleared here; it stays set until that layout reports onClosed.
            if (openLayout != null && openLayout != swipeLayout) {
                openLayout.close();
            }
        }
    };

    /**
     * The id of the row's SwipeLayout.
     */
    public abstract int getSwipeLayoutId(int position);

    public abstract View createItemView(int position, ViewGroup parent);

    public abstract void fillItemView(int position, View view);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // The listener is set only when a row is first built. A recycled convertView already has
        // it, and getSwipeLayoutId is asked only for the position the row was first built at.
        if (view == null) {
            view = createItemView(position, parent);
            View swipe = view.findViewById(getSwipeLayoutId(position));
            // If the id finds nothing, or finds a view of another type, the row gets no listener
            // and takes no part in the one-open rule.
            if (swipe instanceof SwipeLayout) {
                ((SwipeLayout) swipe).setOnSwipeListener(swipeListener);
            }
        }
        fillItemView(position, view);
        return view;
    }
}
