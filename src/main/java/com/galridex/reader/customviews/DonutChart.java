/*
 * Draws a grey full ring, a green arc from twelve o'clock and a red arc right after it; the caller
 * passes both arcs as degrees, not counts.
 */
package com.galridex.reader.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/** A donut: the correct arc (green) and the incorrect arc (red), in degrees; the rest of the circle (skipped) grey. */
public class DonutChart extends View {

    private int correct;
    private int incorrect;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();

    public DonutChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
    }

    /** The two arcs in degrees, out of 360. */
    public void setDonutChartIndexes(int correct, int incorrect) {
        this.correct = correct;
        this.incorrect = incorrect;
        invalidate();
    }

    public int getCorrect() {
        return correct;
    }

    public int getIncorrect() {
        return incorrect;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth(), getHeight());
        // The ring is a sixth of the view's smaller side in width.
        float stroke = size / 6;
        paint.setStrokeWidth(stroke);
        // The bounds are inset by half the stroke because a stroke is centred on its path; a 120
        // by 120 view gets stroke 20 and bounds from 10 to 110.
        bounds.set((getWidth() - size) / 2f + stroke / 2, (getHeight() - size) / 2f + stroke / 2,
                (getWidth() + size) / 2f - stroke / 2, (getHeight() + size) / 2f - stroke / 2);
        // Grey is drawn first as the whole ring, so whatever the coloured arcs leave uncovered
        // stays grey.
        paint.setColor(0xFFD6D6D6);
        canvas.drawArc(bounds, 0, 360, false, paint);
        paint.setColor(0xFF0CAB8B);
        canvas.drawArc(bounds, -90, correct, false, paint);
        paint.setColor(0xFFFA5C6C);
        // The red arc starts where the green one ends: correct 90 and incorrect 45 give green up
        // to three o'clock and red for 45 degrees past it.
        canvas.drawArc(bounds, -90 + correct, incorrect, false, paint);
    }
}
