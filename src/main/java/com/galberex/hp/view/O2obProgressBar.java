/*
 * A ProgressBar that paints a white text label centred over the bar, using a larger text size on
 * screens wider than 480 pixels. setProgress writes the percentage as the label. setStatus
 * replaces the label with a string for the given download state. setText stores the label and
 * invalidates, so onDraw paints the new text.
 */
package com.galberex.hp.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.galberex.hp.R;

public class O2obProgressBar extends ProgressBar {
	private Paint paint;
	private String text;
	private int status = 1; // 1代表可以下载，2代表继续下载，3代表安装，4代表最新版本,5代表正在下载

	public O2obProgressBar(Context context) {
		super(context);

		initPaint();
	}

	public O2obProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray mTypeArray = context.obtainStyledAttributes(attrs,
				R.styleable.O2obProgressBar, defStyle, 0);
		initPaint();

		mTypeArray.recycle();
	}

	public O2obProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);

		initPaint();

	}

	@Override
	public void setProgress(int progress) {
		super.setProgress(progress);
		// Float division keeps the fraction before scaling: progress 37 of max 200 gives 18.5,
		// which is cast to 18 and shown as "18%".
		int percent = (int) (progress * 1.0f / this.getMax() * 100);
		setText(String.valueOf(percent) + "%");
	}

	public void setStatus(int status) {
		switch (status) {
		case 0:
			// Status 0 shows the raw progress value with a percent sign, which equals the
			// percentage only when max is 100.
			setText(getProgress() + "%");
			break;
		case 1:
			setText(getContext().getString(R.string.download));
			break;

		case 2:
			setText(getContext().getString(R.string.goon));
			break;

		case 3:
			setText(getContext().getString(R.string.instail));
			break;

		case 4:
			setText(getContext().getString(R.string.islatest));
			break;
			
		case 5:
			setText(getContext().getString(R.string.downloading));
			break;
		default:
			break;
		}
		// The status is stored even for values outside 0 to 5, and those values leave the label
		// unchanged.
		this.status = status;
	}

	public int getStatus() {
		return status;
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Rect rect = new Rect();
		this.paint.getTextBounds(this.text, 0, this.text.length(), rect);
		// Subtracting the text bounds' centre from the view's centre puts the glyphs' visual
		// centre in the middle. With height 60 and bounds from -30 to 2, centerY is -14, so y is
		// 44.
		int x = (getWidth() / 2) - rect.centerX();
		int y = (getHeight() / 2) - rect.centerY();
		canvas.drawText(this.text, x, y, this.paint);
	}

	private void initPaint() {
		paint = new Paint();
		paint.setAntiAlias(true); // 消除锯齿
		paint.setColor(Color.WHITE);
		// Both text sizes are raw pixels, not scaled by density.
		if (getResources().getDisplayMetrics().widthPixels > 480) {
			paint.setTextSize(48);
		} else {
			paint.setTextSize(24);
		}
		
	}

	public void setText(String mText) {
		this.text = mText;
		this.invalidate();
	}
}
