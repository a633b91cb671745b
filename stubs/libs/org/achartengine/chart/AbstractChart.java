/*
 * Stand-in for AChartEngine (org.achartengine), which no registry serves: only the members this
 * app calls. It draws the values for real on a Canvas (pie slices, lines with points, bars).
 */
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

public abstract class AbstractChart {

    /** Draws the chart into the rectangle (x, y, width, height). */
    public abstract void draw(Canvas canvas, int x, int y, int width, int height, Paint paint);
}
