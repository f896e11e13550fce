/*
 * An ImageView that shows either a spinning indicator or a completed mark for a step. The
 * constructor reads the two drawables from PairingCheckItem attributes, with defaults, and loads
 * the R.anim.spanner animation with a linear interpolator. showSpinner sets the spinner image and
 * starts the animation; showComplete stops it, sets the completed image and raises the public
 * complete flag; hide clears both. None of these methods resets complete to false.
 */
package com.galberex.hp.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.galberex.hp.R;

public class SpannerImageView extends ImageView {
    
    private int spinnerResId;
    private int completeResId;
    private Animation animation;
    
    public boolean complete = false;
    
    public SpannerImageView(Context context) {
        this(context, null);
    }
    
    public SpannerImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public SpannerImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // defStyleAttr is passed on as the default style attribute, so a theme-level style can
        // supply the two images.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.PairingCheckItem, defStyleAttr, 0);
        // attribute indices 2 and 3 of PairingCheckItem hold the spinner and complete images
        spinnerResId = array.getResourceId(2, R.drawable.spinner_black_outer);
        completeResId = array.getResourceId(3, R.drawable.pairing_step_complete);
        array.recycle();
        initAnimation();
    }
    
    private void initAnimation() {
        // A zero resource id would leave the view with no image, so both ids fall back to the
        // built-in drawables.
        if (spinnerResId == 0)
            spinnerResId = R.drawable.spinner_black_outer;
        if (completeResId == 0)
            completeResId = R.drawable.pairing_step_complete;
        animation = AnimationUtils.loadAnimation(getContext(), R.anim.spanner);
        LinearInterpolator lir = new LinearInterpolator();
        // A linear interpolator keeps the speed constant, so a repeating animation has no easing
        // at the start or end of each cycle.
        animation.setInterpolator(lir);
    }
    
    private void startSpin() {
        startAnimation(animation);
    }
    
    public void showSpinner() {
        setImageResource(spinnerResId);
        startSpin();
    }
    
    public void showComplete() {
        clearAnimation();
        setImageResource(completeResId);
        complete = true;
    }
    
    public void hide() {
        clearAnimation();
        setImageDrawable(null);
    }
}
