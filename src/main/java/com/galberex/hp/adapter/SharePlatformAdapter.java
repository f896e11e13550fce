/*
 * Lists share targets from three parallel arrays, showing for each position a drawable looked up
 * by name and a text label. getCount follows titles, so iconNames and labels need at least as many
 * entries. getItem returns the title.
 */
package com.galberex.hp.adapter;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galberex.hp.R;

public class SharePlatformAdapter extends BaseAdapter {
    private String[] titles;
    private String[] iconNames;
    private String[] labels;
    private Context context;
    private LayoutInflater inflater;

    public SharePlatformAdapter(Context context, String[] titles, String[] iconNames, String[] labels) {
        this.context = context;
        // "layout_inflater" is the value of Context.LAYOUT_INFLATER_SERVICE.
        inflater = (LayoutInflater) context.getSystemService("layout_inflater");
        this.titles = titles;
        this.iconNames = iconNames;
        this.labels = labels;
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public Object getItem(int position) {
        return titles[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PlatformViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.layout_share_platform_item, null);
            holder = new PlatformViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (PlatformViewHolder) convertView.getTag();
        }
        holder.icon.setImageResource(getIconResId(iconNames[position]));
        holder.label.setText(labels[position]);
        return convertView;
    }

    private final class PlatformViewHolder {
        public ImageView icon;
        public TextView label;

        public PlatformViewHolder(View convertView) {
            icon = (ImageView) convertView.findViewById(R.id.mImageView);
            label = (TextView) convertView.findViewById(R.id.mTextView);
        }
    }

    /**
     * The drawable is resolved by name in the app's own package. getIdentifier returns 0 when no
     * drawable has that name.
     */
    private int getIconResId(String iconName) {
        ApplicationInfo appInfo = context.getApplicationInfo();
        return context.getResources().getIdentifier(iconName, "drawable", appInfo.packageName);
    }
}
