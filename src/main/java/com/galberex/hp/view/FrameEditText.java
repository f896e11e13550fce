/*
 * The constructor reads android:maxLength from the raw layout attributes, installs a LengthFilter
 * of that size, and removes the cursor, long press and background so that onDraw alone draws the
 * field. onDraw splits the inner width into totalLength equal cells separated by fixed gaps, draws
 * a frame for each cell and centres the matching character of the text in it. The frame count and
 * the input limit come from the same totalLength.
 */
package com.galberex.hp.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * An EditText for a fixed-length code that draws one frame per character, the character centred
 * in it. The length is android:maxLength, or 6 when the layout sets none.
 */
public class FrameEditText extends EditText {

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private int totalLength;
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF frame = new RectF();

    public FrameEditText(Context context) {
        this(context, null);
    }

    public FrameEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public FrameEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The default of 6 applies both when there is no attribute set and when the set has no
        // maxLength.
        totalLength = attrs == null ? 6 : attrs.getAttributeIntValue(ANDROID_NS, "maxLength", 6);
        // setFilters replaces any filters the layout installed, so only this length limit applies.
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(totalLength)});
        setCursorVisible(false);
        setLongClickable(false);
        // Without the background, the frames drawn in onDraw are the only outline.
        setBackgroundDrawable(null);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    /**
     * The number of characters (frames) of a complete code.
     */
    public int getFrameEditTextTotalLenght() {
        return totalLength;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float gap = 6 * getResources().getDisplayMetrics().density;
        float stroke = framePaint.getStrokeWidth();
        // Edges are moved in by half the stroke so the outer lines are not clipped.
        float left = getPaddingLeft() + stroke / 2;
        float top = getPaddingTop() + stroke / 2;
        float bottom = getHeight() - getPaddingBottom() - stroke / 2;
        float width = getWidth() - getPaddingLeft() - getPaddingRight() - stroke;
        // Example at density 1 with a 300-pixel inner width and 6 cells: the width becomes 298
        // after the 2-pixel stroke, five 6-pixel gaps take 30, and each cell is (298 - 30) / 6 ≈
        // 44.7 pixels.
        float cell = (width - gap * (totalLength - 1)) / totalLength;

        // super.onDraw is never called, so the EditText's own text drawing is replaced; its text
        // paint is reused here with centred alignment.
        Paint textPaint = getPaint();
        textPaint.setColor(getCurrentTextColor());
        textPaint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        // Ascent is negative, so this places the middle of the glyphs at the middle of the frames.
        float baseline = (top + bottom - metrics.ascent - metrics.descent) / 2;
        CharSequence text = getText();

        for (int i = 0; i < totalLength; i++) {
            float cellLeft = left + i * (cell + gap);
            frame.set(cellLeft, top, cellLeft + cell, bottom);
            // The frame of the next character to type is drawn in the text colour.
            framePaint.setColor(i == text.length() && isFocused()
                    ? getCurrentTextColor() : getCurrentHintTextColor());
            // When the text is full, no i equals its length, so no frame is highlighted.
            canvas.drawRect(frame, framePaint);
            if (i < text.length()) {
                canvas.drawText(text, i, i + 1, cellLeft + cell / 2, baseline, textPaint);
            }
        }
    }
}
