package com.galberex.hp.view;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * TextView with anti-aliased, non-bold text that trims font padding from its margins.
 */
public class O2obTextView extends TextView {

	private ViewGroup.LayoutParams mTrimmedParams;
	private int mTrimmedTop;
	private int mTrimmedBottom;

	public O2obTextView(Context context) {
		super(context);
		initPaint();
	}

	public O2obTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
	}

	public O2obTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaint();
	}

	private void initPaint() {
		getPaint().setAntiAlias(true);
		getPaint().setFakeBoldText(false);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public void setIncludeFontPadding(boolean includepad) {
		super.setIncludeFontPadding(includepad);
	}

	@Override
	public void setLayoutParams(ViewGroup.LayoutParams params) {
		// Margins shrink by the font's descent and by the gap between top and ascent. Descent 5.4
		// lowers bottom by 5; ascent -20 with top -24 lowers top by 4. When the same object is
		// set again, the previous trim is restored before trimming.
		if (params instanceof ViewGroup.MarginLayoutParams) {
			if (params == mTrimmedParams) {
				((ViewGroup.MarginLayoutParams) params).bottomMargin += mTrimmedBottom;
				((ViewGroup.MarginLayoutParams) params).topMargin += mTrimmedTop;
			}
			Paint.FontMetrics fontMetrics = getPaint().getFontMetrics();
			float descent = fontMetrics.descent;
			float ascent_top = fontMetrics.ascent - fontMetrics.top;
			mTrimmedBottom = Math.round(descent);
			mTrimmedTop = Math.round(ascent_top);
			((ViewGroup.MarginLayoutParams) params).bottomMargin -= mTrimmedBottom;
			((ViewGroup.MarginLayoutParams) params).topMargin -= mTrimmedTop;
			mTrimmedParams = params;
		} 
		super.setLayoutParams(params);
	}
}
