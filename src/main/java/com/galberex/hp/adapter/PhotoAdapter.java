package com.galberex.hp.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.galberex.hp.O2obApplication;
import com.galberex.hp.R;
import com.galberex.hp.core.image.ImageLoader;
import com.galberex.hp.fragment.PictureFolderFragment;
import com.galberex.hp.util.ScreenUtils;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;
import java.util.Map;

public class PhotoAdapter extends BaseAdapter {
    private String tag = "PhotoAdapter";
    private List<Map<String, Object>> photos;
    private PictureFolderFragment fragment;
    /**
     * Set once, on the first bind of position 0; later binds of position 0 do not replace
     * firstImage.
     */
    public boolean firstItemBound = false;
    public boolean editMode = false;
    public ImageView firstImage = null;
    private int itemWidth = 0;
    private int itemHeight = 0;
    private int normalIcon = 0;
    private int pressedIcon = 0;

    public PhotoAdapter(PictureFolderFragment fragment, List<Map<String, Object>> photos) {
        this.fragment = fragment;
        this.photos = photos;

        // 每行3个图片，宽高均为屏幕宽度的1/3减去5dp
        itemWidth = ScreenUtils.getScreenWidth() / 3 -
                ScreenUtils.dpToPx(
                        5.0F);
        itemHeight = itemWidth;
        if (fragment.shareMode) {
            editMode = true;
            normalIcon = R.drawable.picture_share_normal;
            pressedIcon = R.drawable.picture_share_press;
        } else {
            editMode = false;
            normalIcon = R.drawable.picture_delete_normal;
            pressedIcon = R.drawable.picture_delete_press;
        }
    }

    @Override
    public int getCount() {
        return photos.size();
    }

    @Override
    public Object getItem(int position) {
        return getPhoto(position);
    }

    public Map<String, Object> getPhoto(int position) {
        return photos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressWarnings("deprecation")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        PhotoViewHolder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(O2obApplication.getInstance()).inflate(R.layout.photoalbum_item, null);
            // Fixing the layout params when the view is inflated makes every grid cell the
            // computed square.
            convertView.setLayoutParams(new AbsListView.LayoutParams(itemWidth, itemHeight));
            holder = new PhotoViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (PhotoViewHolder) convertView.getTag();
        }
        if (position == 0 && !firstItemBound) {
            firstItemBound = true;
            firstImage = holder.checkIcon;
        }

        ImageLoader.loadProgressive(holder.photoView, "file://" + photos.get(position).get("path").toString(), 150, 150);
        // 设置选择模式
        if (editMode) {
            holder.flagLayout.setVisibility(View.VISIBLE);
            // The cast unboxes the value, so an entry without "isSelect" throws a
            // NullPointerException in edit mode.
            if ((Boolean) photos.get(position).get("isSelect")) {
                holder.checkIcon.setImageResource(pressedIcon);
            } else {
                holder.checkIcon.setImageResource(normalIcon);
            }
        } else {
            holder.flagLayout.setVisibility(View.GONE);
        }

        holder.flagLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // v is the flag layout, and the check icon is looked up inside it before it is
                // passed to the fragment along with the position.
                fragment.togglePictureSelection((ImageView) v.findViewById(R.id.photo_deletecheck_iamge_), position);
            }
        });

        // A non-zero selected position always registers its icon. Position 0 registers only when
        // createCount > 1 and viewRecreated is false. When viewRecreated is true the flag is
        // cleared instead, so with selectedPosition 0 and createCount 2 the first bind clears it
        // and the next bind registers.
        if (fragment.selectedPosition == position && position != 0) {
            fragment.registerSelectedView(holder.checkIcon);
        } else if (!fragment.viewRecreated && fragment.createCount > 1 && fragment.selectedPosition == position) {
            fragment.registerSelectedView(holder.checkIcon);
        } else if (fragment.viewRecreated && fragment.createCount > 1 && fragment.selectedPosition == position) {
            fragment.viewRecreated = false;
        }

        return convertView;
    }

    private static class PhotoViewHolder {
        public SimpleDraweeView photoView;
        public ImageView checkIcon;
        public RelativeLayout flagLayout;

        PhotoViewHolder(View view) {
            photoView = (SimpleDraweeView) view.findViewById(R.id.photoalbum_item_image);
            checkIcon = (ImageView) view.findViewById(R.id.photo_deletecheck_iamge_);
            flagLayout = (RelativeLayout) view.findViewById(R.id.rl_image_flag);
        }
    }
}
