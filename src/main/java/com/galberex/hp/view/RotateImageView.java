/*
 * An ImageView that spins about its centre, one turn per second at constant speed, while it is
 * attached, laid out and visible. Attach, size and visibility callbacks each try to start the
 * spin, and detaching or hiding stops it. The isRotating flag keeps a second start from replacing
 * a running animation.
 */
package com.galberex.hp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

public class RotateImageView extends ImageView {

	private boolean isRotating;
	private RotateAnimation rotation;

	public RotateImageView(Context context) {
		super(context);
	}

	public RotateImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RotateImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	private void startRotation() {
		// A non-zero width is needed for a real pivot, so a view attached before layout starts
		// spinning later, from onSizeChanged.
		if (!isRotating && getWidth() > 0 && getVisibility() == View.VISIBLE) {
			isRotating = true;

			float centerX = getWidth() / 2.0f;
			float centerY = getHeight() / 2.0f;

			rotation = new RotateAnimation(0, 360, centerX, centerY);
			rotation.setDuration(1000);
			rotation.setRepeatCount(Animation.INFINITE);
			rotation.setRepeatMode(Animation.RESTART);
			rotation.setInterpolator(new LinearInterpolator());
			// START_ON_FIRST_FRAME times the animation from the first frame drawn after
			// setAnimation.
			rotation.setStartTime(Animation.START_ON_FIRST_FRAME);
			setAnimation(rotation);
		}
	}

	private void stopRotation() {
		if (isRotating) {
			isRotating = false;
			// Clearing the animation and dropping the reference means the next start builds a
			// fresh animation with the current size.
			setAnimation(null);
			rotation = null;
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		startRotation();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		stopRotation();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w > 0) {
			startRotation();
		}
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		// INVISIBLE and GONE both stop the spin; any other value tries to start it, and
		// startRotation still checks this view's own visibility.
		if (visibility == View.INVISIBLE || visibility == View.GONE) {
			stopRotation();
		} else {
			startRotation();
		}
	}
}
