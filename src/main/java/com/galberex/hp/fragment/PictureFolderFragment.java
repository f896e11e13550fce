/*
 * Shows the png pictures of the album directory in a grid, newest first, and lets the user open
 * one full screen, pick several to delete, or pick one to share. onCreate reads the list once into
 * photoList, and each onCreateView rebuilds the title bar from the activity intent's "extra" value
 * before binding the grid to that same list. Every entry is a map holding "path" and "isSelect",
 * and the adapter and the pager receive these same maps. Delete picks collect in selectedPaths,
 * while a share pick is a single selectedPath. After a confirmed deletion the list is refilled in
 * place, so the adapter's reference stays current.
 */
package com.galberex.hp.fragment;

import android.content.ContentResolver;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.galberex.hp.O2obApplication;
import com.galberex.hp.R;
import com.galberex.hp.adapter.PhotoAdapter;
import com.galberex.hp.core.callback.TimeoutCallback;
import com.galberex.hp.core.device.FileUploadUtil;
import com.galberex.hp.util.DialogHelper;
import com.galberex.hp.util.Logger;
import com.galberex.hp.util.ToastUtils;
import com.galberex.hp.view.SharePopupManager;
import com.facebook.drawee.backends.pipeline.Fresco;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PictureFolderFragment extends BaseFragment implements View.OnClickListener {
	private ImageView rightButton;
	private TextView rightTextView;
	private ContentResolver resolver;
	private GridView gridView;

	private PhotoAdapter folderAdapter;
	// 图片相关
	private List<Map<String, Object>> photoList = new ArrayList<Map<String, Object>>();// 数据,图片folder
	/**
	 * Keys are grid positions written as decimal text and values are absolute paths, so tapping
	 * the same position twice removes its key again.
	 */
	private Map<String, String> selectedPaths = new HashMap<String, String>();// 一键删除时的path信息,图片folder
	/**
	 * Becomes true once createCount passes 1, meaning from the second view creation on, and
	 * nothing here sets it back to false.
	 */
	public boolean viewRecreated = false;
	public boolean shareMode = false;// 分享模式
	private boolean selectMode = false;
	public int createCount = 0;// Fragment创建次数
	/**
	 * Drawable ids chosen by setupNormalTitle (delete icons) or setupShareTitle (share icons);
	 * they stay 0 until one of those runs.
	 */
	private int normalIcon = 0;
	private int pressedIcon = 0;

	private TextView titleView;
	private View rootView;
	
	/**
	 * 分享模式下的项
	 */
	public int selectedPosition = -1;// 选中的图片位置
	/**
	 * The check-box view of the current share pick, whose icon togglePictureSelection resets when
	 * a different item is chosen.
	 */
	private ImageView selectedView = null;// 选中的图片视图
	private String selectedPath = null;// 选中的图片路径
	/**
	 * Cleared on each view creation, so registerSelectedView keeps only the first view it is
	 * offered per created view.
	 */
	private boolean viewRegistered = false;

	@Override
	public boolean handleBackPressed() {
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		resolver = getActivity().getContentResolver();
		// The list is read once per fragment instance, not once per view, so a rebuilt view shows
		// the same entries.
		photoList = listPictureFolders(resolver); // 获取所有图片
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		createCount++;
		if (createCount > 1) {
			viewRecreated = true;
		}
		viewRegistered = false;
		rootView = inflater.inflate(R.layout.fragment_list_imgs, container, false);
		titleView = (TextView) rootView.findViewById(R.id.common_title_name);
		titleView.setText(R.string.picture);
		gridView = (GridView) rootView.findViewById(R.id.photo_gridview);
		rootView.findViewById(R.id.common_title_button_left).setOnClickListener(this);
		// The value "share" gives the single-pick share title, and any other value, including
		// null, gives the delete title.
		String intentAction = getActivity().getIntent().getStringExtra("extra");
		if ("share".equals(intentAction)) {
			setupShareTitle();
		} else {
			setupNormalTitle();
		}
		setupGrid();
		// The folder grid sets this to 0 and the picture pager sets it to 1.
		O2obApplication.getInstance().currentPage = 0;
		return rootView;
	}
	
	private void setupGrid() {
		if (photoList != null) {
			folderAdapter = new PhotoAdapter(this, photoList);
			gridView.setAdapter(folderAdapter);
			gridView.smoothScrollToPosition(folderAdapter.getCount() - 1);
		} else {
			gridView.setAdapter(null);
		}
		// Until enableSelectMode replaces this listener, a tap opens the pager in either mode.
		setupGridItemClick();
	}

	/**
	 * 列出相册目录中的png图片,按修改日期降序排列
	 * 
	 * @param resolver 内容解析器
	 * @return 图片数据列表
	 */
	public static List<Map<String, Object>> listPictureFolders(ContentResolver resolver) {
		// 存放图片文件名
		List<String> list = new ArrayList<String>();
		// Keeps only files whose text after the first dot equals "png" in any case: "shot.PNG" is
		// kept but "a.b.png" gives "b.png" and is dropped, and a name with no dot gives indexOf
		// -1, so the whole name is tested.
		List<Map<String, Object>> photoList = new ArrayList<Map<String, Object>>();
		// 将文件按照修改日期降序排列
		List<File> files =Arrays.asList(new File(FileUploadUtil.getAlbumPicDir()).listFiles());
		Collections.sort(files, new Comparator() {
			@Override
			public int compare(Object o1, Object o2) {
				return compareByModifiedDesc((File) o1, (File) o2);
			}

			public int compareByModifiedDesc(File file1, File file2) {
				long modified1 = file1.lastModified();
				long modified2 = file2.lastModified();
				// Returns -1 when file1 is newer, so the newest files come first; comparing rather
				// than subtracting keeps a large gap between two longs from overflowing an int.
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
				photoList.add(map);
				list.add(picPath);
			}
		}
		return photoList;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.common_title_button_left:
			getActivity().onBackPressed();
			break;
		// The first tap enters select mode and swaps in the save icon, and the second tap runs the
		// delete.
		case R.id.common_title_button_right:
			if (!this.selectMode) {
				enableSelectMode();
				rightButton.setImageResource(R.drawable.save_pet_info);
			} else {
				deleteSelected();
			}
			break;
		case R.id.common_title_text_right:
			shareSelected();
			break;
		// 分享image
		case R.id.img_close_share:
			shareSelected();
			break;
		}
	}

	/**
	 * 切换当前模式为多选状态
	 */
	private void enableSelectMode() {
		// 设置当前多选模式
		selectMode = true;
		// Sets the adapter's editMode flag and redraws before the tap listener is swapped below.
		folderAdapter.editMode = true;
		folderAdapter.notifyDataSetChanged();
		// Replaces the listener that opens the pager, so taps now toggle picks; deleteSelected and
		// warnNoSelection put the pager listener back.
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 只在多选模式下
				if (selectMode) {
					Map<String, Object> map = photoList.get(position);
					ImageView imageView = (ImageView) view.findViewById(R.id.photo_deletecheck_iamge_);
					// A picked entry goes back to normalIcon and loses its key, while an unpicked
					// one gets pressedIcon and stores its path under its position.
					if ((Boolean) map.get("isSelect")) {
						imageView.setImageResource(normalIcon);
						selectedPaths.remove(String.valueOf(position));
						map.put("isSelect", false);
					} else {
						imageView.setImageResource(pressedIcon);
						String selectedPath = map.get("path").toString();
						selectedPaths.put(String.valueOf(position), selectedPath);
						map.put("isSelect", true);
					}
				}
			}
		});
	}

	private void setupNormalTitle() {
		selectMode = false;
		shareMode = false;
		normalIcon = R.drawable.picture_delete_normal;
		pressedIcon = R.drawable.picture_delete_press;
		rightButton = (ImageView) rootView.findViewById(R.id.common_title_button_right);
		rightButton.setVisibility(View.VISIBLE);
		rightButton.setImageResource(R.drawable.equipment_delete_device_normal);
		rightButton.setOnClickListener(this);
	}

	/**
	 * Share mode starts with selectMode already true and does not switch the tap listener, so
	 * picks reach it only through togglePictureSelection.
	 */
	private void setupShareTitle() {
		shareMode = true;
		selectMode = true;
		normalIcon = R.drawable.picture_share_normal;
		pressedIcon = R.drawable.picture_share_press;
		rightTextView = (TextView) rootView.findViewById(R.id.common_title_text_right);
		rightTextView.setVisibility(View.VISIBLE);
		rightTextView.setText(R.string.share);
		rightTextView.setOnClickListener(this);
		// 分享模式下的reset mode
		setupGridItemClick();
	}

	public void registerSelectedView(ImageView shareCheckBox) {
		if (!viewRegistered) {
			selectedView = shareCheckBox;
			viewRegistered = true;
		}
	}

	/**
	 * In share mode only one entry stays picked: the previous position is cleared and its view
	 * reset, then the tapped entry toggles, with position 0 using the adapter's firstImage as its
	 * view. In delete-select mode it toggles selectedPaths the same way as the enableSelectMode
	 * listener. When selectMode is false it does nothing.
	 */
	public void togglePictureSelection(ImageView shareCheckBox, int position) {
		// 分享模式并且多选模式下
		if (selectMode && shareMode) {
			// 如果选中了其他的,那么取消之前选中的
			if (selectedPosition != -1 && selectedPosition != position) {
				photoList.get(selectedPosition).put("isSelect", false);
				selectedView.setImageResource(normalIcon);
			}
			if (position == 0) {
				selectedView = folderAdapter.firstImage;
			} else {
				selectedView = shareCheckBox;
			}
			Map<String, Object> currentMap = photoList.get(position);
			if ((Boolean) currentMap.get("isSelect")) {
				shareCheckBox.setImageResource(normalIcon);
				currentMap.put("isSelect", false);
				selectedPath = null;
			} else {
				// 切换选中的图片
				if (selectedView != null) {
					selectedView.setImageResource(R.drawable.picture_delete_normal);
				}
				shareCheckBox.setImageResource(R.drawable.picture_delete_press);
				currentMap.put("isSelect", true);
				selectedPath = currentMap.get("path").toString();
			}
			// The position is recorded even when the entry was just unpicked, so a later tap
			// elsewhere clears this entry again, which does no harm.
			this.selectedPosition = position;
			this.folderAdapter.notifyDataSetChanged();
		} else if (selectMode && !shareMode) {
			Map<String, Object> currentMap = photoList.get(position);
			if ((Boolean) currentMap.get("isSelect")) {
				shareCheckBox.setImageResource(normalIcon);
				selectedPaths.remove(String.valueOf(position));
				currentMap.put("isSelect", false);
			} else {
				shareCheckBox.setImageResource(pressedIcon);
				String selectedPath = currentMap.get("path").toString();
				selectedPaths.put(String.valueOf(position), selectedPath);
				currentMap.put("isSelect", true);
			}
		}
	}

	/**
	 * True as soon as selectedPaths holds any key.
	 */
	private boolean hasSelection() {
		Iterator<String> iterator = selectedPaths.keySet().iterator();
		return iterator.hasNext();
	}

	/**
	 * Leaves select mode and restores the open-on-tap listener, just as a finished delete does.
	 */
	private void warnNoSelection() {
		ToastUtils.showToast(getString(R.string.dialog_msg_none_select_picture));// 提示：没有选中任何照片
		// 重置图标
		rightButton.setImageResource(R.drawable.equipment_delete_device_normal);
		selectMode = false;
		folderAdapter.editMode = selectMode;
		folderAdapter.notifyDataSetChanged();
		setupGridItemClick();
	}

	private void setupGridItemClick() {
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String filePath = (String) photoList.get(position).get("path");
				Log.e("PictureFolderFragment", filePath);
				PictureScaleFragment pictureFragment = new PictureScaleFragment();
				Bundle args = new Bundle();
				args.putInt("index", position);
				args.putString("action", shareMode ? "share" : "");
				// The whole list travels as "data" and the tapped position as "index", so the
				// pager opens on the same picture; an ArrayList of HashMaps holding strings and
				// booleans is serializable.
				args.putSerializable("data", (Serializable) photoList);
				pictureFragment.setArguments(args);
				FragmentTransaction factory = getActivity().getSupportFragmentManager().beginTransaction();
				factory.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out, R.anim.push_right_in, R.anim.push_right_out);
				// The grid is hidden rather than replaced, so its view and picks survive, and
				// popping the back stack shows it again.
				factory.hide(PictureFolderFragment.this).add(R.id.fragment_container, pictureFragment);
				factory.addToBackStack(null);
				factory.commitAllowingStateLoss();
			}
		});
	}

	/**
	 * When at least one entry is picked, a confirm dialog opens. Yes deletes each picked album
	 * file plus the file of the same name in the photo directory, then reloads the list. No clears
	 * every "isSelect" flag.
	 */
	private void deleteSelected() {
		if (hasSelection()) {
			Map<String, String> msgDetail = new HashMap<String, String>();
			msgDetail.put("title", getResources().getString(R.string.message_dialog_system_alert));
			msgDetail.put("content", getResources().getString(R.string.message_dialog_pictruedelete_checkfacility));

			DialogHelper.showConfirmDialog(getActivity(), msgDetail, true, new TimeoutCallback() {
				@Override
				public void onStatus(boolean answer) {
					if (answer) {
						// 删除选中的图片文件
						Iterator<String> it = selectedPaths.keySet().iterator();
						while (it.hasNext()) {
							String key = it.next();
							String selectedAlPath = selectedPaths.get(key);
							File f = new File(selectedAlPath);
							String selectedPhPath = FileUploadUtil.getPhotoDir() + "/" + f.getName();
							if (f.exists()) {
								f.delete();
							}
							f = new File(selectedPhPath);
							if (f.exists()) {
								f.delete();
							}
						}
						// 删除后重新加载
						photoList.clear();
						List<Map<String, Object>> tempList = listPictureFolders(resolver);
						for (int i = 0; i < tempList.size(); i++) {
							photoList.add(tempList.get(i));
						}
					} else {
						// 重置选中状态
						Iterator<Map<String, Object>> iter = photoList.iterator();
						while (iter.hasNext()) {
							Map<String, Object> tempMap = iter.next();
							tempMap.put("isSelect", false);
						}
					}
					// 重置图标
					rightButton.setImageResource(R.drawable.equipment_delete_device_normal);
					// Whatever the answer, the picks are dropped, select mode ends, and taps open
					// the pager again.
					selectedPaths.clear();
					selectMode = false;
					folderAdapter.editMode = selectMode;
					folderAdapter.notifyDataSetChanged();
					setupGridItemClick();
				}
			});
		} else {
			warnNoSelection();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Logger.logError("PictureFolderFragment", "onResume()");
	}

	@Override
	public void onPause() {
		super.onPause();
		DialogHelper.dismissDialog();
		SharePopupManager.getInstance().dismiss();
		// Leaving the screen closes any open dialog or share popup and frees Fresco's decoded
		// images.
		Fresco.getImagePipeline().clearMemoryCaches();
	}

	@Override
	public void onStop() {
		super.onStop();
	}


	/**
	 * selectedPath is set only by a share-mode pick; a second tap while the popup is showing
	 * closes it instead of opening it again.
	 */
	private void shareSelected() {
		if (selectedPath != null) {
			SharePopupManager shareManager = SharePopupManager.getInstance();
			if (shareManager.isShowing()) {
				shareManager.dismiss();
			} else {
				shareManager.show(getActivity(), titleView, selectedPath);
			}
		} else {
			ToastUtils.showToast(getActivity().getString(R.string.message_share_photo_none_select));
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.logError("PictureFolderFragment", "onDestroy()");
	}
}
