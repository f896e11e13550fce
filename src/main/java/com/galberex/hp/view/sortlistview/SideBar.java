/*
 * Custom View that draws the 27 index labels in equal horizontal bands and turns touches into
 * letters. A touch's Y is mapped to a band index. chosen holds the band under the finger, or -1
 * when no touch is active, and both onDraw and onTouchEvent read it, so the chosen letter is drawn
 * black and bold and the rest grey. The text view and the listener are optional; each is skipped
 * when null.
 */
package com.galberex.hp.view.sortlistview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * The letter index down the side of a list: A-Z and "#". Touching or sliding over a letter
 * reports it to the listener and shows it large in the given TextView until the touch ends.
 */
public class SideBar extends View {

    private static final String[] LETTERS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J",
            "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

    private OnTouchingLetterChangedListener onTouchingLetterChangedListener;
    private TextView textView;
    /**
     * -1 means no letter is chosen; any value from 0 to 26 indexes LETTERS.
     */
    private int chosen = -1;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String s);
    }

    public SideBar(Context context) {
        this(context, null);
    }

    public SideBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SideBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // 12 sp, so the labels scale with the user's font size setting.
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                getResources().getDisplayMetrics()));
        paint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * The view that shows the touched letter large.
     */
    public void setTextView(TextView textView) {
        this.textView = textView;
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        onTouchingLetterChangedListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cellHeight = getHeight() / (float) LETTERS.length;
        Paint.FontMetrics metrics = paint.getFontMetrics();
        for (int i = 0; i < LETTERS.length; i++) {
            paint.setColor(i == chosen ? Color.BLACK : Color.GRAY);
            paint.setFakeBoldText(i == chosen);
            // Centres each glyph in its band. Text spans from baseline + ascent to baseline +
            // descent, so this baseline puts its middle at cellHeight * i + cellHeight / 2. With a
            // 20 px band, ascent -11 and descent 3, row 2 gets baseline 40 + 14 = 54.
            float baseline = cellHeight * i + (cellHeight - metrics.ascent - metrics.descent) / 2;
            canvas.drawText(LETTERS[i], getWidth() / 2f, baseline, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Maps Y to a band: in a 540 px view, Y = 100 gives 100 / 540 * 27 = 5, which is F.
        int index = (int) (event.getY() / getHeight() * LETTERS.length);
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Lifting or cancelling clears the choice and hides the large letter; the listener
                // is not called for this.
                chosen = -1;
                if (textView != null) {
                    textView.setVisibility(View.INVISIBLE);
                }
                invalidate();
                break;
            default:
                // Reports only when the band changes, so sliding within F calls the listener once.
                // An index outside 0 to 26 is ignored.
                if (index != chosen && index >= 0 && index < LETTERS.length) {
                    chosen = index;
                    if (onTouchingLetterChangedListener != null) {
                        onTouchingLetterChangedListener.onTouchingLetterChanged(LETTERS[index]);
                    }
                    if (textView != null) {
                        textView.setText(LETTERS[index]);
                        textView.setVisibility(View.VISIBLE);
                    }
                    invalidate();
                }
                break;
        }
        // Claims every event so that it receives the moves and the final up of the gesture.
        return true;
    }
}
