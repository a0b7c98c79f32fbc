/*
 * Small working replacement for the InsLoadingView library (not served by the registries reached
 * here), written from its callers: an image inside a ring that turns while loading.
 */
package com.qintong.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

public class InsLoadingView extends ImageView {

    public enum Status {
        LOADING, CLICKED, UNCLICKED
    }

    private Status status = Status.UNCLICKED;
    private float angle = 0;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public InsLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
    }

    public void setStatus(Status status) {
        this.status = status;
        invalidate();
    }

    /**
     * The ring is grey once clicked, coloured otherwise; while loading a gap in it turns.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth(), getHeight());
        float stroke = size / 20;
        paint.setStrokeWidth(stroke);
        paint.setColor(status == Status.CLICKED ? Color.LTGRAY : Color.rgb(233, 30, 99));
        float sweep = status == Status.LOADING ? 300 : 360;
        canvas.drawArc(stroke, stroke, size - stroke, size - stroke, angle, sweep, false, paint);
        if (status == Status.LOADING) {
            angle = (angle + 10) % 360;
            postInvalidateOnAnimation();
        }
    }
}
