/*
 * Reads colours, ring width, text size, max, the text flag and the style once from the XML
 * attributes, then redraws whenever setProgress stores a new value. onDraw paints the track, then
 * an arc from twelve o'clock sized by progress over max. In the ring style only, it also draws the
 * whole percent as text. The single Paint is reset for each of these parts.
 */
package com.neusoft.neuchild.series.syhb.customerview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.neusoft.neuchild.series.syhb.R;

/**
 * A ring that fills with the download's progress, with the percent in its middle, drawn from the
 * attributes of R.styleable.RoundProgressBar.
 */
public class RoundProgressBar extends View {
    /**
     * Style attribute value for the ring; any other value draws a filled sector and hides the
     * text.
     */
    private static final int STROKE = 0;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int mRoundColor;
    private final int mRoundProgressColor;
    private final float mRoundWidth;
    private final int mTextColor;
    private final float mTextSize;
    private final int mMax;
    private final boolean mTextIsDisplayable;
    private final int mStyle;
    private int mProgress;

    public RoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundProgressBar);
        mRoundColor = a.getColor(R.styleable.RoundProgressBar_roundColor, Color.LTGRAY);
        mRoundProgressColor = a.getColor(R.styleable.RoundProgressBar_roundProgressColor, Color.GREEN);
        mRoundWidth = a.getDimension(R.styleable.RoundProgressBar_roundWidth, 5);
        mTextColor = a.getColor(R.styleable.RoundProgressBar_textColor, Color.GREEN);
        mTextSize = a.getDimension(R.styleable.RoundProgressBar_textSize, 15);
        mMax = a.getInteger(R.styleable.RoundProgressBar_max, 100);
        mTextIsDisplayable = a.getBoolean(R.styleable.RoundProgressBar_textIsDisplayable, true);
        mStyle = a.getInt(R.styleable.RoundProgressBar_style, STROKE);
        a.recycle();
    }

    /** Sets the progress, out of the max attribute (100 by default), and redraws. */
    public synchronized void setProgress(int progress) {
        // Clamps to 0..max, so 130 with max 100 stores 100 and -5 stores 0. postInvalidate lets
        // threads other than the UI thread call this.
        mProgress = Math.max(0, Math.min(progress, mMax));
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float center = getWidth() / 2f;
        // Pulls the stroke inward by half its width so it stays inside the view: a width of 100
        // and a ring of 5 give centre 50 and radius 47.5.
        float radius = center - mRoundWidth / 2;
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mRoundWidth);
        mPaint.setColor(mRoundColor);
        canvas.drawCircle(center, center, radius, mPaint);

        RectF oval = new RectF(center - radius, center - radius, center + radius, center + radius);
        mPaint.setColor(mRoundProgressColor);
        // Progress 25 of 100 sweeps 90 degrees clockwise from -90, the top.
        float sweep = 360f * mProgress / mMax;
        if (mStyle == STROKE) {
            canvas.drawArc(oval, -90, sweep, false, mPaint);
        } else {
            mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            canvas.drawArc(oval, -90, sweep, true, mPaint);
        }

        if (mTextIsDisplayable && mStyle == STROKE) {
            // The percent is truncated: progress 3 of max 7 shows 42%.
            String text = (int) (100f * mProgress / mMax) + "%";
            mPaint.setStrokeWidth(0);
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(mTextColor);
            mPaint.setTextSize(mTextSize);
            // Centres the text horizontally by its measured width; adding half the text size
            // lowers the baseline to near the middle.
            canvas.drawText(text, center - mPaint.measureText(text) / 2, center + mTextSize / 2, mPaint);
        }
    }
}
