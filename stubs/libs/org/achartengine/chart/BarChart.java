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

import java.util.List;

/** One bar per point, from the x axis to the value; series side by side. */
public class BarChart extends XYChart {

    public enum Type {
        DEFAULT, STACKED
    }

    protected Type mType;

    public BarChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, Type type) {
        super(dataset, renderer);
        mType = type;
    }

    @Override
    public void drawSeries(Canvas canvas, Paint paint, List<Float> points,
                           SimpleSeriesRenderer seriesRenderer, float yAxisValue, int seriesIndex, int startIndex) {
        int seriesNr = mDataset.getSeriesCount();
        float halfDiffX = getHalfDiffX(points, points.size(), seriesNr);
        paint.setColor(seriesRenderer.getColor());
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < points.size(); i += 2) {
            drawBar(canvas, points.get(i), yAxisValue, points.get(i), points.get(i + 1), halfDiffX, seriesNr, seriesIndex, paint);
        }
    }

    protected float getHalfDiffX(List<Float> points, int length, int seriesNr) {
        float barWidth = 20f;
        if (length > 2) {
            barWidth = (points.get(length - 2) - points.get(0)) / (length / 2f - 1) / 2f;
        }
        double spacing = mRenderer.getBarSpacing();
        float halfDiffX = (float) (barWidth / (seriesNr * (1 + spacing)));
        return mType == Type.STACKED ? barWidth / (float) (1 + spacing) : halfDiffX;
    }

    protected void drawBar(Canvas canvas, float xMin, float yMin, float xMax, float yMax, float halfDiffX,
                           int seriesNr, int seriesIndex, Paint paint) {
        float shift = mType == Type.STACKED ? 0 : (2 * seriesIndex - seriesNr + 1) * halfDiffX;
        canvas.drawRect(xMin + shift - halfDiffX, Math.min(yMin, yMax), xMax + shift + halfDiffX, Math.max(yMin, yMax), paint);
    }
}
