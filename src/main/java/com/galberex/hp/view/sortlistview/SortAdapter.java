/*
 * Adapter over a list of SortModel that builds each row in code: a vertical LinearLayout with a
 * grey letter bar above a CheckedTextView. getView decides whether to show the bar by comparing a
 * row's position with the first position that has the same first letter. getPositionForSection
 * finds that position with a linear scan. The same lookup serves a side index: pass a letter's
 * char and get the row to scroll to, or -1.
 */
package com.galberex.hp.view.sortlistview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * Rows of a letter-indexed list, sorted beforehand by PinyinComparator. The first row of each
 * letter carries the letter as a header; a selected row shows a check mark.
 */
public class SortAdapter extends BaseAdapter {

    private final Context context;
    private final List<SortModel> list;

    public SortAdapter(Context context, List<SortModel> list) {
        this.context = context;
        // Kept by reference, not copied, so the caller's later changes show at the next getView
        // once the adapter is notified.
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift when rows are inserted or removed.
        return position;
    }

    private static class ViewHolder {
        TextView letterView;
        CheckedTextView nameView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = createRow(holder);
            // The holder is stored on the row, so a recycled row reuses its two views without
            // looking them up again.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        SortModel model = list.get(position);
        // The section is the first char of the row's sortLetters taken as an int; for example, 'A'
        // is 65.
        int section = getSectionForPosition(position);
        // Shows the letter bar only on the first row of its letter. In a sorted list A, A, B,
        // position 1 has section 65 and the first 'A' is at 0, so its bar is hidden; position 2 is
        // the first 'B' and shows "B".
        if (position == getPositionForSection(section)) {
            holder.letterView.setVisibility(View.VISIBLE);
            holder.letterView.setText(model.getSortLetters());
        } else {
            // GONE rather than INVISIBLE, so a hidden bar takes no space in a reused row.
            holder.letterView.setVisibility(View.GONE);
        }
        holder.nameView.setText(model.getName());
        // Set on every bind, because a recycled row still holds the previous row's check state.
        holder.nameView.setChecked(model.isSelected());
        return convertView;
    }

    private View createRow(ViewHolder holder) {
        int padding = dp(10);
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);

        holder.letterView = new TextView(context);
        holder.letterView.setBackgroundColor(0xFFEEEEEE);
        holder.letterView.setTextColor(Color.GRAY);
        holder.letterView.setPadding(padding, dp(4), padding, dp(4));
        row.addView(holder.letterView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        holder.nameView = new CheckedTextView(context);
        holder.nameView.setGravity(Gravity.CENTER_VERTICAL);
        holder.nameView.setPadding(padding, padding, padding, padding);
        // Takes the theme's single-choice indicator drawable as the check mark. The TypedArray is
        // recycled as soon as the drawable has been read.
        TypedArray array = context.obtainStyledAttributes(
                new int[]{android.R.attr.listChoiceIndicatorSingle});
        holder.nameView.setCheckMarkDrawable(array.getDrawable(0));
        array.recycle();
        row.addView(holder.nameView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return row;
    }

    /**
     * The index letter of the row, as a char.
     */
    private int getSectionForPosition(int position) {
        return list.get(position).getSortLetters().charAt(0);
    }

    /**
     * The first row whose index letter is the given char, or -1 if there is none.
     */
    public int getPositionForSection(int section) {
        // Stops at the first match, so in a list sorted by PinyinComparator it returns the start
        // of the letter's block. Each call takes up to getCount() steps.
        for (int i = 0; i < getCount(); i++) {
            if (list.get(i).getSortLetters().charAt(0) == section) {
                return i;
            }
        }
        return -1;
    }

    private int dp(int value) {
        // Truncates toward zero instead of rounding: 4 dp at density 1.5 is exactly 6, but at
        // density 1.33125 it is 5.325 and becomes 5.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics());
    }
}
