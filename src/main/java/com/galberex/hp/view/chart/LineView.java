/*
 * Data and labels arrive through setters that request a new layout and a redraw. onMeasure gives
 * one columnWidth per column plus sideMargin on each side unless the parent fixes the width, and
 * the height defaults to 200dp. onDraw scales every value against the largest one (at least 1),
 * then draws grid lines, labels centred under their columns, a path through the points, a circle
 * per point and optional value popups. columnX places columns by index, so label i and value i
 * share a column, and the column count is the longer of the two lists.
 */
package com.galberex.hp.view.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.util.ArrayList;

/**
 * A line chart of one value per day: the date labels run along the bottom, one column each, and
 * the view grows wider with the number of columns so that it scrolls inside a
 * HorizontalScrollView. With popups shown (setShowPopup(1)) every point carries its value.
 */
public class LineView extends View {

    /**
     * Only this value of showPopupType turns popups on, and it is also the default.
     */
    private static final int SHOW_POPUPS_ALL = 1;

    private ArrayList<String> bottomTextList = new ArrayList<String>();
    private ArrayList<Integer> dataList = new ArrayList<Integer>();
    private int showPopupType = SHOW_POPUPS_ALL;

    private final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint popupTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Converted from dp once at construction, in pixels for the view's display density.
     */
    private final int columnWidth;
    private final int sideMargin;
    private final int topMargin;
    private final int bottomTextHeight;
    private final int defaultHeight;

    public LineView(Context context) {
        this(context, null);
    }

    public LineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        columnWidth = dp(48);
        sideMargin = dp(24);
        topMargin = dp(36);
        bottomTextHeight = dp(28);
        defaultHeight = dp(200);

        gridPaint.setColor(0xFFDDDDDD);
        gridPaint.setStrokeWidth(dp(1));

        textPaint.setColor(Color.GRAY);
        textPaint.setTextSize(sp(12));
        textPaint.setTextAlign(Paint.Align.CENTER);

        linePaint.setColor(0xFFF39800);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(dp(2));

        pointPaint.setColor(0xFFF39800);

        popupTextPaint.setColor(Color.WHITE);
        popupTextPaint.setTextSize(sp(11));
        popupTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setBottomTextList(ArrayList<String> bottomTextList) {
        // null becomes an empty list so onMeasure and onDraw need no null checks; the given list
        // is kept rather than copied.
        this.bottomTextList = bottomTextList == null ? new ArrayList<String>() : bottomTextList;
        // requestLayout is needed because the label count can change the measured width;
        // invalidate alone would only redraw at the old size.
        requestLayout();
        invalidate();
    }

    /**
     * 1 shows a popup with the value over every point; any other type shows none.
     */
    public void setShowPopup(int popupType) {
        showPopupType = popupType;
        invalidate();
    }

    public void setDataList(ArrayList<Integer> dataList) {
        this.dataList = dataList == null ? new ArrayList<Integer>() : dataList;
        requestLayout();
        invalidate();
    }

    private int columnCount() {
        return Math.max(bottomTextList.size(), dataList.size());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example at density 2: 7 columns give 48 * 2 + 96 * 7 = 768 pixels.
        int width = sideMargin * 2 + columnWidth * columnCount();
        int measuredWidth = Math.max(width, getSuggestedMinimumWidth());
        // An exact width from the parent takes precedence, so the columns may then overflow the
        // view or leave space unused.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
            measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        }
        // resolveSize keeps the 200dp default unless the parent fixes or limits the height.
        setMeasuredDimension(measuredWidth, resolveSize(defaultHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int chartBottom = getHeight() - bottomTextHeight;
        int chartHeight = chartBottom - topMargin;
        // A view too short for the top margin plus the label strip draws nothing.
        if (chartHeight <= 0) {
            return;
        }
        // Starting at 1 keeps the divisor in valueY positive when every value is 0, null or
        // negative.
        int maxValue = 1;
        for (Integer value : dataList) {
            if (value != null && value > maxValue) {
                maxValue = value;
            }
        }
        // Horizontal grid: one line per unit up to five lines, evenly spaced.
        int gridLines = Math.min(maxValue, 5);
        for (int i = 0; i <= gridLines; i++) {
            // Example with chartHeight 300: maxValue 3 gives lines at 0, 100, 200 and 300 pixels
            // above chartBottom, while maxValue 80 gives five steps of 60 pixels, each worth 16
            // units.
            float y = chartBottom - chartHeight * i / (float) gridLines;
            canvas.drawLine(sideMargin / 2f, y, getWidth() - sideMargin / 2f, y, gridPaint);
        }
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        // Centres the labels vertically in the bottomTextHeight strip below the chart.
        float textBaseline = chartBottom + (bottomTextHeight - metrics.ascent - metrics.descent) / 2;
        for (int i = 0; i < bottomTextList.size(); i++) {
            canvas.drawText(bottomTextList.get(i), columnX(i), textBaseline, textPaint);
        }

        Path path = new Path();
        // A null value is drawn at 0, so the line continues through it.
        for (int i = 0; i < dataList.size(); i++) {
            float y = valueY(dataList.get(i), maxValue, chartBottom, chartHeight);
            if (i == 0) {
                path.moveTo(columnX(i), y);
            } else {
                path.lineTo(columnX(i), y);
            }
        }
        // The line is drawn before the points so the circles and popups cover it.
        canvas.drawPath(path, linePaint);

        float radius = dp(4);
        for (int i = 0; i < dataList.size(); i++) {
            float x = columnX(i);
            float y = valueY(dataList.get(i), maxValue, chartBottom, chartHeight);
            canvas.drawCircle(x, y, radius, pointPaint);
            if (showPopupType == SHOW_POPUPS_ALL) {
                // The popup's bottom sits 4dp above the top of the circle.
                drawPopup(canvas, String.valueOf(dataList.get(i)), x, y - radius - dp(4));
            }
        }
    }

    /**
     * A rounded box holding the text, its bottom edge at popupBottom.
     */
    private void drawPopup(Canvas canvas, String text, float x, float popupBottom) {
        float halfWidth = popupTextPaint.measureText(text) / 2 + dp(6);
        float height = dp(20);
        RectF box = new RectF(x - halfWidth, popupBottom - height, x + halfWidth, popupBottom);
        canvas.drawRoundRect(box, dp(4), dp(4), pointPaint);
        Paint.FontMetrics metrics = popupTextPaint.getFontMetrics();
        // Shifting the baseline by half of ascent plus descent centres the text vertically in the
        // box.
        canvas.drawText(text, x, box.centerY() - (metrics.ascent + metrics.descent) / 2, popupTextPaint);
    }

    private float columnX(int column) {
        return sideMargin + columnWidth * column + columnWidth / 2f;
    }

    private float valueY(Integer value, int maxValue, int chartBottom, int chartHeight) {
        int v = value == null ? 0 : value;
        // Example: chartBottom 400, chartHeight 300, maxValue 60 and value 20 give 400 - 300 * 20
        // / 60 = 300; a negative value lands below chartBottom.
        return chartBottom - chartHeight * v / (float) maxValue;
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    private float sp(int value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value,
                getResources().getDisplayMetrics());
    }
}
