/*
 * A ListView with a footer that asks for more items when the user scrolls to the end. The footer
 * is hidden by a negative top padding equal to its measured height. The scroll listener reveals it
 * when the last row is visible after a fling or at rest, marks a load as running and calls the
 * OnRefreshListener if more data exists. The caller ends the load with setHasMore, which records
 * whether further pages exist and collapses the footer again.
 */
package com.galberex.hp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galberex.hp.R;

public class RefreshListView extends ListView {

	private View footerView;
	private int footerHeight;
	private TextView footerText;
	private ProgressBar footerProgress;
	private OnRefreshListener refreshListener;
	private boolean loading;

	private Animation flipUpAnimation, flipDownAnimation;

	private boolean hasMore;

	/**
	 * With no load running, this only updates hasMore; the footer is collapsed only while loading
	 * is true.
	 */
	public void setHasMore(boolean hasMore) {
		this.hasMore = hasMore;
		if (loading) {
			footerView.setPadding(0, -footerHeight, 0, 0);
			loading = false;
		}
	}

	public void setOnRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	public interface OnRefreshListener {
		public void onRefresh();
	}

	public RefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initFooter(context);
		initAnimations(context);
	}

	public RefreshListView(Context context) {
		super(context);
		initFooter(context);
		initAnimations(context);
	}

	private void initFooter(Context context) {
		// init footer.
		footerView = View.inflate(context, R.layout.servcie_msg_listview_footer, null);
		// measure the size of footer view.
		footerView.measure(0, 0);
		// measure(0, 0) passes unspecified specs, so this is the footer's natural height from its
		// layout.
		footerHeight = footerView.getMeasuredHeight();
		// hide footer.
		footerView.setPadding(0, -footerHeight, 0, 0);
		addFooterView(footerView);
		footerText = (TextView) footerView.findViewById(R.id.foot_view_item_tv);
		footerProgress = (ProgressBar) footerView.findViewById(R.id.progress_bar);
		// The list registers its own scroll listener, so a later setOnScrollListener call from
		// outside would replace it.
		setOnScrollListener(new ScrollListener());
	}

	private void initAnimations(Context context) {
		// rotate 180 degree.
		flipUpAnimation = new RotateAnimation(0f, -180f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		flipUpAnimation.setDuration(500);
		flipUpAnimation.setFillAfter(true);

		// rotate 360 degree.
		flipDownAnimation = new RotateAnimation(-180f, -360f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		flipDownAnimation.setDuration(500);
		flipDownAnimation.setFillAfter(true);
	}

	class ScrollListener implements OnScrollListener {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// if flinging or idle, and the last item is visible.
			if ((scrollState == OnScrollListener.SCROLL_STATE_FLING || scrollState == OnScrollListener.SCROLL_STATE_IDLE)
					&& RefreshListView.this.getLastVisiblePosition() == RefreshListView.this.getCount() - 1) {

				// getCount includes the footer, so this fires when the footer row is visible.
				// onRefresh runs only when no load is running and hasMore is true.
				if (loading) {
					// Returning while loading stops a second scroll stop from calling onRefresh
					// again before setHasMore ends the load.
					return;
				}
				footerText.setText(R.string.release_to_load);
				footerProgress.setVisibility(View.VISIBLE);

				// Without more data the footer shows the no-data text with the progress hidden. It
				// is still revealed and loading is still set, so it stays until setHasMore is
				// called.
				if (!hasMore) {
					footerText.setText(R.string.service_message_none_data);
					footerProgress.setVisibility(View.INVISIBLE);
				}

				// show footer.
				footerView.setPadding(10, 10, 10, 10);
				loading = true;
				// scroll to bottom.
				setSelection(RefreshListView.this.getCount());
				// Both a listener and hasMore are needed to request data; in the no-more case only
				// the footer message is shown.
				if (refreshListener != null && hasMore) {
					refreshListener.onRefresh();
				}

			}

		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
				int totalItemCount) {
			// onScroll only logs the scroll positions and takes no part in loading.
			Log.e("itemViewPosition", "firstVisibleItem:" + firstVisibleItem);
			Log.e("itemViewPosition", "visibleItemCount:" + visibleItemCount);
			Log.e("itemViewPosition", "totalItemCount:" + totalItemCount);
		}
	}
}
