/*
 * Pages through the pictures handed over by the folder grid in a ViewPager, starting on the one
 * that was tapped, with a share button when the "action" argument is "share". onCreateView reads
 * the "data", "index" and "action" arguments, builds the title bar, and then binds
 * ImagePagerAdapter. The adapter loads each page's image from its file path and evicts that image
 * from Fresco's memory cache when the page is destroyed. Sharing uses the path of the page
 * currently on screen.
 */
package com.galberex.hp.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galberex.hp.O2obApplication;
import com.galberex.hp.R;
import com.galberex.hp.core.device.FileUploadUtil;
import com.galberex.hp.core.image.ImageLoader;
import com.galberex.hp.util.DialogHelper;
import com.galberex.hp.util.Logger;
import com.galberex.hp.util.ToastUtils;
import com.galberex.hp.view.SharePopupManager;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Full-screen pager over the folder grid's pictures, opened from the folder grid on the one
 * tapped.
 */
public class PictureScaleFragment extends BaseFragment implements View.OnClickListener {
	/**
	 * Looked up and shown only when the "action" argument is "share".
	 */
	private TextView rightTextView;
	private ViewPager viewPager;
	// photo数据,在同一目录
	private List<Map<String, Object>> photoList = null;// path
	// 当前项下标
	private int currentIndex = 0;

	private TextView titleView;
	private View rootView;

	@Override
	public boolean handleBackPressed() {
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.picture, container, false);
		Bundle bundle = getArguments();
		// The "index" argument is a position in the grid's list, handed over as "data".
		photoList = (List<Map<String, Object>>) bundle.getSerializable("data");
		// A position in the "data" list, applied to the pager in bindPagerAdapter once an adapter
		// is set.
		currentIndex = bundle.getInt("index");
		String intentAction = bundle.getString("action");
		rootView.findViewById(R.id.common_title_button_left).setOnClickListener(this);
		titleView = (TextView) rootView.findViewById(R.id.common_title_name);
		titleView.setText(R.string.picture);
		if ("share".equals(intentAction)) {
			rightTextView = (TextView) rootView.findViewById(R.id.common_title_text_right);
			rightTextView.setVisibility(View.VISIBLE);
			rightTextView.setText(R.string.share);
			rightTextView.setOnClickListener(this);
		}
		setupPager();
		// The pager sets this to 1 and the folder grid sets it to 0.
		O2obApplication.getInstance().currentPage = 1;
		return rootView;
	}

	/**
	 * Builds the same kind of path/"isSelect" maps as the folder grid, sorted newest first, but
	 * reads the photo directory instead of the album directory.
	 */
	public List<Map<String, Object>> loadPictures() {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		// 将文件按照修改日期降序排列
		List<File> files = Arrays.asList(new File(FileUploadUtil.getPhotoDir()).listFiles());
		Collections.sort(files, new Comparator() {
			@Override
			public int compare(Object o1, Object o2) {
				return compareByModifiedDesc((File) o1, (File) o2);
			}

			public int compareByModifiedDesc(File file1, File file2) {
				long modified1 = file1.lastModified(), modified2 = file2.lastModified();
				return modified1 > modified2 ? -1 : (modified1 < modified2 ? 1 : 0);
			}
		});
		for (File fi : files) {
			String picPath = fi.getName();
			String format = picPath.substring(picPath.indexOf(".") + 1, picPath.length());
			if ("png".equalsIgnoreCase(format)) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("path", fi.getAbsolutePath());
				map.put("isSelect", false);
				list.add(map);
			}
		}
		return list;
	}

	@Override
	public void onPause() {
		super.onPause();
		DialogHelper.dismissDialog();
		SharePopupManager.getInstance().dismiss();
		Fresco.getImagePipeline().clearMemoryCaches();
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.common_title_button_left:
			// Undoes the transaction that hid the grid and added this pager, so the grid shows
			// again right away.
			getActivity().getSupportFragmentManager().popBackStackImmediate();
			break;
		case R.id.common_title_text_right:
			shareCurrent();
			break;
		case R.id.img_close_share:
			shareCurrent();
			break;
		}
	}

	public void setupPager() {
		viewPager = (ViewPager) rootView.findViewById(R.id.photoopen_viwepage);
		bindPagerAdapter();
	}

	private void bindPagerAdapter() {
		// Both are needed: the adapter constructor asks the activity for its inflater, and the
		// pager must already have been looked up.
		if (getActivity() != null && viewPager != null) {
			if (photoList != null) {
				viewPager.setAdapter(new ImagePagerAdapter(photoList));
			} else {
				viewPager.setAdapter(null);
			}
			// Runs after the adapter is set, so the pager can reach the tapped index.
			viewPager.setCurrentItem(currentIndex);
		}
	}

	private class ImagePagerAdapter extends PagerAdapter {
		private List<Map<String, Object>> photos;
		private LayoutInflater inflater;

		public ImagePagerAdapter(List<Map<String, Object>> photos) {
			this.photos = photos;
			inflater = getActivity().getLayoutInflater();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
			Fresco.getImagePipeline().evictFromMemoryCache(Uri.parse("file://" + photos.get(position).get("path").toString()));
			Logger.logError("PictureScaleFragment", "destroyItem:" + position);
		}

		@Override
		public int getCount() {
			return photos.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as its key, so comparing identities is
			// enough.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup view, int position) {
			View imageLayout = inflater.inflate(R.layout.item_pager_image, view, false);
			SimpleDraweeView imageView = (SimpleDraweeView) imageLayout.findViewById(R.id.photo_viewpage_image);
			ImageLoader.loadUri(imageView, "file://" + photos.get(position).get("path").toString());
			((ViewPager) view).addView(imageLayout, 0);
			return imageLayout;
		}
	}

	private void shareCurrent() {
		int index = viewPager.getCurrentItem();
		String currentPath = this.photoList.get(index).get("path").toString().replace("file://", "");
		if (currentPath != null) {
			SharePopupManager shareManager = SharePopupManager.getInstance();
			// A second tap while the popup is showing closes it instead of opening it again.
			if (shareManager.isShowing()) {
				shareManager.dismiss();
			} else {
				shareManager.show(getActivity(), titleView, currentPath);
			}
		} else {
			ToastUtils.showToast(getActivity().getString(R.string.message_share_photo_none_select));
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.logError("PictureScaleFragment", "onDestroy()");
	}

}
