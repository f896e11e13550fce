/*
 * An EditText that shows a clear icon at its right end while it holds text and empties itself when
 * that icon is tapped. It can also show an error message in a popup below itself. initView
 * prepares the clear drawable and a popup inflated from a layout holding an error text and a
 * loading spinner. onTextChanged keeps the icon in step with the text length. setErrorPopMessage
 * closes any shown popup through dismissErrorPopup, sizes the popup from the message and shows it
 * again.
 */
package com.galberex.hp.view;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galberex.hp.R;
import com.galberex.hp.util.Logger;

public class O2obEditText extends EditText {
	private PopupWindow popupWindow;
	private View popupView;
	private TextView errorTextView;
	private SpannerImageView loadingView;
	private CharSequence errorMessage;
	
	private Drawable clearDrawable = null;

	public O2obEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}
	
	public O2obEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public O2obEditText(Context context) {
		super(context);
		initView();
	}

	private void initView() {
		// Index 2 of getCompoundDrawables is the right drawable, so a right drawable set in the
		// layout is reused as the clear icon; otherwise the default resource is loaded.
		clearDrawable = getCompoundDrawables()[2];
		if (clearDrawable == null) {
			clearDrawable = getResources().getDrawable(
					R.drawable.edit_textbox_cancel);
		}
		// Bounds are set here because setError, which passes this drawable as its icon, needs a
		// drawable whose bounds are already set.
		clearDrawable.setBounds(0, 0, clearDrawable.getIntrinsicWidth(),
				clearDrawable.getIntrinsicHeight());

		if (popupWindow == null) {
			popupView = LayoutInflater.from(getContext()).inflate(
					R.layout.input_error_textview_hint, null);
			errorTextView = (TextView) popupView
					.findViewById(R.id.error_textview);
			loadingView = (SpannerImageView) popupView.findViewById(R.id.check_on_going);
			errorTextView.setVisibility(View.VISIBLE);
			loadingView.setVisibility(View.GONE);
			float factor = getResources().getDisplayMetrics().density;
			// Converts dips to pixels with rounding: at density 2 the popup starts at 400 by 100
			// pixels. sizeErrorPopup resizes it before each show.
			popupWindow = new PopupWindow(popupView, (int)(200 * factor + 0.5f),
					(int)(50 * factor + 0.5f));
			popupWindow.setFocusable(false);
			// With a background set and outside touch allowed, a touch outside the popup closes
			// it.
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
			popupWindow.setOutsideTouchable(true);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			// The hit zone is the strip between the text area and the right padding, where the
			// right compound drawable is drawn. With width 300, total right padding 60 and plain
			// right padding 10, x must lie between 240 and 290.
			if (clearDrawable != null && event.getX() > getWidth() - getTotalPaddingRight() && event.getX() < getWidth() - getPaddingRight()) {
				setText("");
			}
		}
		// The event is still passed to the superclass after clearing, so normal focus and cursor
		// handling happen.
		return super.onTouchEvent(event);
	}
	
	@Override
	 protected void onTextChanged(CharSequence text, int start, int lengthBefore,
	            int lengthAfter) {
	        super.onTextChanged(text, start, lengthBefore, lengthAfter);
	        updateClearIcon();
	    }
	
	@Override
	public void setError(CharSequence error) {
		// Uses the clear drawable as the icon of the framework error instead of the default error
		// icon.
		super.setError(error, clearDrawable);
	}
	
	public void updateClearIcon() {
		// Empty text removes all compound drawables, so the clear icon appears only once there is
		// at least one character.
		if (length() <= 0) {
			setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		} else {
			setCompoundDrawablesWithIntrinsicBounds(null, null, clearDrawable, null);
		}
	}

	public void setErrorPopMessage(CharSequence error) {
		Logger.logDebug("O2obEditText", "setErrorPopMessage, error = " + error);
		// A null message returns at once, leaving any popup as it is.
		if(error == null)
			return;
		errorMessage = TextUtils.stringOrSpannedString(error);
		// Without a window token the view is not attached and the popup cannot be shown, so the
		// message is only stored.
		if(getWindowToken() != null){
			dismissErrorPopup();
			
			errorTextView.setVisibility(View.VISIBLE);
			loadingView.setVisibility(View.GONE);
			
			popupWindow.setOutsideTouchable(true);
			TextView v = errorTextView;
			// Sizing must come before showAsDropDown, because the horizontal offset below reads
			// the popup's new width.
			sizeErrorPopup(popupWindow, errorMessage, v);
			v.setText(errorMessage);
			Logger.logDebug("O2obEditText", "setErrorPopMessage, getWidth:" + popupWindow.getWidth());
			Logger.logDebug("O2obEditText", "setErrorPopMessage, getHeight:" + popupWindow.getHeight());
			// The offset centres the popup under the field: a field width of 300 and a popup width
			// of 280 give an offset of 10.
			popupWindow.showAsDropDown(this, (getWidth() - popupWindow.getWidth())/2, 0);
		}
	}
	
	public void dismissErrorPopup() {
		if (popupWindow != null && popupWindow.isShowing()) {
			if (loadingView.getVisibility() == View.VISIBLE)
				loadingView.hide();
			popupWindow.dismiss();
		}
	}

	private void sizeErrorPopup(PopupWindow p, CharSequence text, TextView v) {
			int pl = v.getPaddingLeft();
			int pr = v.getPaddingRight();
			int pt = v.getPaddingTop();
			int pb = v.getPaddingBottom();

			int boxWidth = getWidth();

			int ht = 0;

			Layout l = new StaticLayout(text, v.getPaint(), boxWidth,
					Layout.Alignment.ALIGN_NORMAL, 1, 0, true);
			float max = 0;
			for (int i = 0; i < l.getLineCount(); i++) {
				max = Math.max(max, l.getLineWidth(i));
			}

			if (((int) Math.ceil(max)) + pl + pr < boxWidth) {
				p.setWidth(getWidth() - getPaddingLeft() - getPaddingRight() - (int)(10 * getResources().getDisplayMetrics().density + 0.5f));
			} else {
				p.setWidth(getWidth() - getPaddingLeft() - getPaddingRight() - (int)(10 * getResources().getDisplayMetrics().density + 0.5f) );
			}

			ht = l.getHeight();

			// The height is the wrapped text height plus the error TextView's top and bottom
			// padding. Two 40 px lines with 8 px padding on each side give 96.
			p.setHeight(ht + pt + pb);
	}
}
