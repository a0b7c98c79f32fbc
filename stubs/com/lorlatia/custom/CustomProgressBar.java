/*
 * Stand-in for the maker's custom-views library (not served by any registry), written from its
 * callers: a round progress view with a text in its middle.
 */
package com.lorlatia.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a grey ring with an arc for progress of max, and the text in the middle. setTextSize
 * takes the text height as a share of the view's height.
 */
public class CustomProgressBar extends View {

    private int max = 100, progress = 0;
    private String text = "";
    private float textSize = 0.3f;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public CustomProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    public void setText(String text) {
        this.text = text;
        invalidate();
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        float stroke = size / 10;
        oval.set(stroke, stroke, size - stroke, size - stroke);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(Color.LTGRAY);
        canvas.drawArc(oval, 0, 360, false, paint);
        paint.setColor(Color.rgb(63, 81, 181));
        canvas.drawArc(oval, -90, max > 0 ? 360f * progress / max : 0, false, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.DKGRAY);
        paint.setTextSize(size * textSize);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(text, size / 2, size / 2 - (paint.descent() + paint.ascent()) / 2, paint);
    }
}
