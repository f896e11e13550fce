/*
 * Flattens groups into one ListView. Every group takes a title position followed by one position
 * per item, and GroupAdapter.locate maps a flat position back to (group, child), with child -1 for
 * a title. The same mapping drives the count, the view types, which rows are enabled and how
 * clicks are reported. Subclasses supply data through setGroups, which keeps the given lists
 * rather than copying them and refreshes the adapter; groupTitles and groupItems must have the
 * same size, because locate walks one and indexes the other.
 */
package com.galberex.hp.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of groups, each a title row followed by its items. An item shows its first text on the
 * left and its second on the right; clicks on items are reported by group and position in the
 * group, title rows cannot be clicked.
 */
public class GroupListView extends ListView {

    public interface OnGroupItemClickListener {
        void onItemClick(GroupListView parent, View v, int groupPosition, int childPosition);
    }

    private List<String> groupTitles = new ArrayList<String>();
    private List<List<String[]>> groupItems = new ArrayList<List<String[]>>();
    private final GroupAdapter adapter = new GroupAdapter();

    public GroupListView(Context context) {
        this(context, null);
    }

    public GroupListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAdapter(adapter);
    }

    /**
     * The adapter reads these lists directly, so changing their contents later needs another call
     * to setGroups or notifyDataSetChanged.
     */
    protected void setGroups(List<String> titles, List<List<String[]>> items) {
        groupTitles = titles;
        groupItems = items;
        adapter.notifyDataSetChanged();
    }

    /**
     * Wraps the group listener in a plain ListView listener. This is an overload, so the inherited
     * setOnItemClickListener(OnItemClickListener) still exists and would receive flat positions.
     */
    public void setOnItemClickListener(final OnGroupItemClickListener listener) {
        super.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int[] groupAndChild = adapter.locate(position);
                // Child -1 means a title row, which is not reported.
                if (groupAndChild[1] >= 0) {
                    listener.onItemClick(GroupListView.this, view, groupAndChild[0], groupAndChild[1]);
                }
            }
        });
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    private class GroupAdapter extends BaseAdapter {

        /**
         * The group of a list position, and the item in it, or -1 for the group's title row.
         */
        int[] locate(int position) {
            // Example with groups of 2 and 3 items: position 0 is title A, 1-2 are its items, 3 is
            // title B and 4-6 are its items. For position 4, group 0 fails 4 <= 0 + 2, so first
            // becomes 3; group 1 passes 4 <= 3 + 3 and gives {1, 4 - 3 - 1} = {1, 0}.
            int first = 0;
            for (int group = 0; group < groupTitles.size(); group++) {
                int size = groupItems.get(group).size();
                if (position <= first + size) {
                    return new int[]{group, position - first - 1};
                }
                first += size + 1;
            }
            // Positions past the last item give {-1, -1}.
            return new int[]{-1, -1};
        }

        @Override
        public int getCount() {
            // One row per title plus one row per item.
            int count = groupTitles.size();
            for (List<String[]> items : groupItems) {
                count += items.size();
            }
            return count;
        }

        @Override
        public Object getItem(int position) {
            int[] groupAndChild = locate(position);
            if (groupAndChild[1] < 0) {
                return groupTitles.get(groupAndChild[0]);
            }
            return groupItems.get(groupAndChild[0]).get(groupAndChild[1]);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Two kinds, title (0) and item (1), so ListView only hands getView a convertView of
            // the matching kind, which keeps the casts there valid.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return locate(position)[1] < 0 ? 0 : 1;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Together with isEnabled, this makes title rows act as separators that take no clicks
            // or selection.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return locate(position)[1] >= 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int[] groupAndChild = locate(position);
            if (groupAndChild[1] < 0) {
                TextView titleView = (TextView) convertView;
                if (titleView == null) {
                    titleView = new TextView(getContext());
                    // Styling is set only when a view is created; recycled views keep that styling
                    // and only get new text.
                    titleView.setBackgroundColor(0xFFEEEEEE);
                    titleView.setTextColor(Color.GRAY);
                    titleView.setPadding(dp(10), dp(4), dp(10), dp(4));
                }
                titleView.setText(groupTitles.get(groupAndChild[0]));
                return titleView;
            }
            LinearLayout row = (LinearLayout) convertView;
            if (row == null) {
                row = new LinearLayout(getContext());
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(dp(10), dp(12), dp(10), dp(12));
                // The left text takes all free width (weight 1), pushing the second text to the
                // right edge.
                row.addView(new TextView(getContext()),
                        new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                row.addView(new TextView(getContext()));
            }
            String[] item = groupItems.get(groupAndChild[0]).get(groupAndChild[1]);
            ((TextView) row.getChildAt(0)).setText(item[0]);
            ((TextView) row.getChildAt(1)).setText(item.length > 1 ? item[1] : "");
            return row;
        }
    }
}
