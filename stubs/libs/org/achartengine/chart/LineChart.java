/*
 * Stand-in for AChartEngine (org.achartengine), which no registry serves: only the members this
 * app calls. It draws the values for real on a Canvas (pie slices, lines with points, bars).
 */
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.util.List;

/** Joins a series' points with lines and marks each point. */
public class LineChart extends XYChart {

    public LineChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        super(dataset, renderer);
    }

    @Override
    public void drawSeries(Canvas canvas, Paint paint, List<Float> points,
                           SimpleSeriesRenderer seriesRenderer, float yAxisValue, int seriesIndex, int startIndex) {
        XYSeriesRenderer renderer = (XYSeriesRenderer) seriesRenderer;
        paint.setColor(renderer.getColor());
        paint.setStrokeWidth(renderer.getLineWidth());
        for (int i = 2; i < points.size(); i += 2) {
            canvas.drawLine(points.get(i - 2), points.get(i - 1), points.get(i), points.get(i + 1), paint);
        }
        paint.setStyle(renderer.isFillPoints() ? Paint.Style.FILL : Paint.Style.STROKE);
        paint.setStrokeWidth(renderer.getPointStrokeWidth());
        for (int i = 0; i < points.size(); i += 2) {
            canvas.drawCircle(points.get(i), points.get(i + 1), renderer.getPointStrokeWidth(), paint);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(1);
    }
}
