/*
 * Builds the keypad once in the constructor from the KEYS table, with one TableRow per inner array
 * and one Button per key. Stretched columns make the keys share the width equally. Each button's
 * listener captures its own key value and reads onInputListener at click time, so the listener can
 * be set or replaced after construction; with none set, presses are ignored.
 */
package com.galberex.hp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.galberex.hp.R;

/**
 * A keypad of twelve keys in four rows: 1 2 3 / 4 5 6 / 7 8 9 / delete 0 done. A key press
 * reports the digit 0-9, -1 for delete or 10 for done.
 */
public class DigitInputTable extends TableLayout {

    private static final int KEY_DELETE = -1;
    private static final int KEY_DONE = 10;

    /**
     * Rows run top to bottom and keys left to right; each value here is exactly what the listener
     * receives.
     */
    private static final int[][] KEYS = {
            {1, 2, 3},
            {4, 5, 6},
            {7, 8, 9},
            {KEY_DELETE, 0, KEY_DONE}};

    private OnInputListener onInputListener;

    public interface OnInputListener {
        void onDigitInput(int digit);
    }

    public DigitInputTable(Context context) {
        this(context, null);
    }

    public DigitInputTable(Context context, AttributeSet attrs) {
        super(context, attrs);
        setStretchAllColumns(true);
        for (int[] keys : KEYS) {
            TableRow row = new TableRow(context);
            // final lets each anonymous listener below capture its own key value.
            for (final int key : keys) {
                Button button = new Button(context);
                if (key == KEY_DELETE) {
                    button.setText("\u232B");
                } else if (key == KEY_DONE) {
                    button.setText(R.string.message_dialog_confirm);
                } else {
                    button.setText(String.valueOf(key));
                }
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Checked on every press because the listener may still be unset or may
                        // have been cleared with null.
                        if (onInputListener != null) {
                            onInputListener.onDigitInput(key);
                        }
                    }
                });
                row.addView(button);
            }
            addView(row);
        }
    }

    public void setOnInputListener(OnInputListener listener) {
        onInputListener = listener;
    }
}
