/*
 * A text row with a left icon for one pairing step. The constructor reads the icon size, the
 * spinner and completion drawables and three text colours from styled attributes. initIcons loads
 * the drawables and gives them one common size. applyIconState then shows the spinner icon with
 * the active colour.
 */
package com.galberex.hp.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.RotateDrawable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.galberex.hp.R;

public class PairingCheckItem extends O2obTextView {
    private int               iconWidth;
    private int               iconHeight;

    private RotateDrawable spinnerDrawable;
    private Drawable          completeDrawable;
    private Drawable          emptyDrawable;

    private int               spinnerRes;
    private int               completeRes;

    private int               activeColor;
    private int               inactiveColor;
    private int               doneColor;
    private Animation         spinAnimation;

    public PairingCheckItem(Context context) {
        this(context, null);
    }

    public PairingCheckItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PairingCheckItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray array =
                context.obtainStyledAttributes(attrs, R.styleable.PairingCheckItem, defStyle, 0);
        // Values are read by position in the PairingCheckItem styleable array: 0 and 1 are icon
        // width and height, 2 and 3 are drawables, and 4 to 6 are colours. The order of the
        // declared attributes must match these indexes.
        spinnerRes = array.getResourceId(2,
                R.drawable.spinner_dark);
        completeRes =
                array.getResourceId(3,
                        R.drawable.pairing_step_complete);

        inactiveColor = array.getColor(4,
                getResources().getColor(R.color.transparent_dark_grey));
        activeColor = array.getColor(5,
                getResources().getColor(R.color.transparent_dark_grey));
        doneColor = array.getColor(6,
                getResources().getColor(R.color.dark_grey));

        // A value of 0 means the size was not given, and initIcons then applies a default.
        iconWidth = array.getDimensionPixelSize(0, 0);
        iconHeight = array.getDimensionPixelSize(1, 0);

        array.recycle();

        initIcons();

        // Every new item therefore starts in the spinner state with the active colour.
        applyIconState();
    }

    private void initIcons() {
        spinAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.spanner);

        Resources r = getResources();
        // If either dimension is missing, both become a 20 dp square, 60 by 60 pixels at density
        // 3, and a single given dimension is dropped.
        if (iconWidth == 0 || iconHeight == 0) {
            iconWidth = Math.round(20 * r.getDisplayMetrics().density);
            iconHeight = iconWidth;
        }
        // The cast requires the spinner resource, whether default or configured, to inflate to a
        // RotateDrawable; any other drawable type throws ClassCastException.
        spinnerDrawable = (RotateDrawable) r.getDrawable(spinnerRes);
        completeDrawable = r.getDrawable(completeRes);
        emptyDrawable = new PaintDrawable(Color.TRANSPARENT);
        // setCompoundDrawables draws each drawable with its bounds as they are, so every icon gets
        // the same explicit bounds here.
        spinnerDrawable.setBounds(0, 0, iconWidth, iconHeight);
        completeDrawable.setBounds(0, 0, iconWidth, iconHeight);
        emptyDrawable.setBounds(0, 0, iconWidth, iconHeight);
    }

    private void setIcon(Drawable icon) {
        // Uses setCompoundDrawables rather than the intrinsic-bounds variant, so the sizes set in
        // initIcons apply.
        setCompoundDrawables(icon, null, null, null);
    }

    public void applyIconState() {
        setIcon(spinnerDrawable);
        setTextColor(activeColor);
    }
}
