/*
 * Draws a full rim ring, a progress arc running clockwise from twelve o'clock that covers value as
 * a share of maxValue, and a centred text. Every setter stores its value and invalidates, and the
 * colour setters update their paint too. setTextSize rebuilds all the paints because the stroke
 * width follows the text size.
 */
package com.galridex.reader.customviews;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/** A ring (rim) with an arc (bar) for value/max, and a text in the middle. */
public class CircleProgressView extends View {

    private float maxValue = 100;
    private float value;
    private int barColor = 0xFF009688;
    private int rimColor = 0xAA83D0C9;
    private int unitColor = 0xFF000000;
    private String text = "";
    private float textSize = 36;
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupPaints();
    }

    public void setupPaints() {
        // The stroke is a third of the text size but never less than 8: 36 gives 12, and 18 gives
        // 8.
        float stroke = Math.max(8, textSize / 3);
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStrokeWidth(stroke);
        barPaint.setColor(barColor);
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setStrokeWidth(stroke);
        rimPaint.setColor(rimColor);
        textPaint.setColor(unitColor);
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.CENTER);
        invalidate();
    }

    public void setMaxValue(float maxValue) {
        this.maxValue = maxValue;
        invalidate();
    }

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        // Capped at maxValue: with a max of 100, 150 becomes 100.
        this.value = Math.min(value, maxValue);
        invalidate();
    }

    /** Moves the bar to the value over a short animation. */
    public void setValueAnimated(float target) {
        // Runs from the current value for 600 ms; each frame goes through setValue, which redraws.
        ValueAnimator animator = ValueAnimator.ofFloat(value, Math.min(target, maxValue));
        animator.setDuration(600);
        animator.addUpdateListener(a -> setValue((Float) a.getAnimatedValue()));
        animator.start();
    }

    public void setBarColor(int color) {
        barColor = color;
        barPaint.setColor(color);
        invalidate();
    }

    public void setRimColor(int color) {
        rimColor = color;
        rimPaint.setColor(color);
        invalidate();
    }

    public void setUnitColor(int color) {
        unitColor = color;
        textPaint.setColor(color);
        invalidate();
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
        invalidate();
    }

    public void setTextSize(int size) {
        textSize = size;
        setupPaints();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float inset = barPaint.getStrokeWidth();
        // The ring is inset by the stroke width. Example: a 200 by 300 view with stroke 12 gets
        // size 176 and the centred bounds 12, 62, 188, 238.
        float size = Math.min(getWidth(), getHeight()) - 2 * inset;
        bounds.set((getWidth() - size) / 2f, (getHeight() - size) / 2f, (getWidth() + size) / 2f, (getHeight() + size) / 2f);
        canvas.drawArc(bounds, 0, 360, false, rimPaint);
        // The sweep is 360 times value over max, so 25 of 100 is 90 degrees; a max of 0 draws no
        // bar instead of dividing by zero.
        canvas.drawArc(bounds, -90, maxValue == 0 ? 0 : 360 * value / maxValue, false, barPaint);
        // The baseline is lowered by a third of the text size so the text sits near the vertical
        // centre.
        canvas.drawText(text, getWidth() / 2f, getHeight() / 2f + textSize / 3, textPaint);
    }
}
