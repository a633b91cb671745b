/*
 * Stand-in for AChartEngine (org.achartengine), which no registry serves: only the members this
 * app calls. It draws the values for real on a Canvas (pie slices, lines with points, bars).
 */
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Axes, x text labels and each series mapped to screen points, which drawSeries draws. */
public abstract class XYChart extends AbstractChart {

    protected XYMultipleSeriesDataset mDataset;
    protected XYMultipleSeriesRenderer mRenderer;

    protected XYChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        mDataset = dataset;
        mRenderer = renderer;
    }

    @Override
    public void draw(Canvas canvas, int x, int y, int width, int height, Paint paint) {
        if (mRenderer.isApplyBackgroundColor()) {
            canvas.drawColor(mRenderer.getBackgroundColor());
        }
        int[] m = mRenderer.getMargins();
        float left = x + m[1], top = y + m[0], right = x + width - m[3], bottom = y + height - m[2];
        double minX = mRenderer.getXAxisMin(), maxX = mRenderer.getXAxisMax();
        double minY = mRenderer.getYAxisMin(), maxY = mRenderer.getYAxisMax();
        // Any axis bound set on the renderer is pushed out here to take in the data, while
        // AChartEngine keeps a set bound and leaves points beyond it off the chart.
        for (int s = 0; s < mDataset.getSeriesCount(); s++) {
            XYSeries series = mDataset.getSeriesAt(s);
            for (int i = 0; i < series.getItemCount(); i++) {
                if (Double.isNaN(maxX) || series.getX(i) > maxX) maxX = series.getX(i);
                if (Double.isNaN(minX) || series.getX(i) < minX) minX = series.getX(i);
                if (Double.isNaN(maxY) || series.getY(i) > maxY) maxY = series.getY(i);
                if (series.getY(i) < minY) minY = series.getY(i);
            }
        }
        if (Double.isNaN(minX)) minX = 0;
        if (Double.isNaN(maxX) || maxX <= minX) maxX = minX + 1;
        if (Double.isNaN(maxY) || maxY <= minY) maxY = minY + 1;
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(mRenderer.getLabelsColor());
        paint.setStrokeWidth(1);
        // Only the two axis lines and the x text labels are drawn here; AChartEngine can also draw
        // numeric axis labels, grid lines, a chart title and a legend.
        canvas.drawLine(left, bottom, right, bottom, paint);
        canvas.drawLine(left, top, left, bottom, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(mRenderer.getLabelsTextSize());
        paint.setTextAlign(Paint.Align.CENTER);
        for (Map.Entry<Double, String> label : mRenderer.getXTextLabels().entrySet()) {
            float lx = (float) (left + (label.getKey() - minX) / (maxX - minX) * (right - left));
            canvas.drawText(label.getValue(), lx, bottom + mRenderer.getLabelsTextSize(), paint);
        }
        paint.setTextAlign(Paint.Align.LEFT);
        for (int s = 0; s < mDataset.getSeriesCount(); s++) {
            XYSeries series = mDataset.getSeriesAt(s);
            List<Float> points = new ArrayList<>();
            for (int i = 0; i < series.getItemCount(); i++) {
                points.add((float) (left + (series.getX(i) - minX) / (maxX - minX) * (right - left)));
                points.add((float) (bottom - (series.getY(i) - minY) / (maxY - minY) * (bottom - top)));
            }
            float yAxis = (float) (bottom - (0 - minY) / (maxY - minY) * (bottom - top));
            SimpleSeriesRenderer seriesRenderer = mRenderer.getSeriesRendererAt(s);
            drawSeries(canvas, paint, points, seriesRenderer, Math.min(bottom, yAxis), s, 0);
            if (seriesRenderer.isDisplayChartValues()) {
                paint.setColor(seriesRenderer.getColor());
                paint.setTextSize(seriesRenderer.getChartValuesTextSize());
                for (int i = 0; i < series.getItemCount(); i++) {
                    canvas.drawText(String.valueOf((long) series.getY(i)), points.get(2 * i),
                            points.get(2 * i + 1) - seriesRenderer.getChartValuesSpacing(), paint);
                }
            }
        }
    }

    public abstract void drawSeries(Canvas canvas, Paint paint, List<Float> points,
                                    SimpleSeriesRenderer seriesRenderer, float yAxisValue, int seriesIndex, int startIndex);
}
