/*
 * Extends AChartEngine's BarChart so that bars within a single series get different colours,
 * cycling through a fixed four-colour palette by bar index instead of using one colour for the
 * whole series. drawSeries walks the flattened point list and hands each bar to the inherited
 * drawBar. The static getBarChartView checks the dataset and renderer, then wraps a new chart in a
 * GraphicalView ready to be added to a layout.
 */
package com.galridex.reader.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.List;

import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class ColoredBarChart extends BarChart {

    /**
     * Bar k takes colour k modulo 4, so a fifth bar reuses the first colour.
     */
    private int[] barChartColors = new int[]{
            Color.argb(255, 8, 163, 245),
            Color.argb(255, 12, 171, 139),
            Color.argb(255, 250, 92, 108),
            Color.LTGRAY,
    };

    public ColoredBarChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, Type type) {
        super(dataset, renderer, type);
    }

    @Override
    public void drawSeries(Canvas canvas, Paint paint, List<Float> points,
                           SimpleSeriesRenderer seriesRenderer, float yAxisValue, int seriesIndex, int startIndex) {
        int seriesNr = mDataset.getSeriesCount();
        int length = points.size();

        paint.setStyle(Paint.Style.FILL);
        float halfDiffX = getHalfDiffX(points, length, seriesNr);

        // Points are flattened x,y pairs, so i advances by 2 and i/2 is the bar index; for i = 10,
        // the bar index is 5 and the colour is 5 % 4 = 1, the second entry.
        for (int i = 0; i < length; i += 2) {
            int colorPositionOffset = (i / 2) % barChartColors.length;
            paint.setColor(barChartColors[colorPositionOffset]);

            float xValue = points.get(i);

            // Both x edges start at the point's x; drawBar widens the bar by halfDiffX and offsets
            // it by seriesIndex among seriesNr series.
            float x1 = xValue;
            float x2 = xValue;
            float y1 = points.get(i + 1);

            drawBar(canvas, x1, yAxisValue, x2, y1, halfDiffX, seriesNr, seriesIndex, paint);
        }
    }

    /**
     * Creates a new bar chart view instance.
     *
     * @param context  the context
     * @param dataset  the series dataset
     * @param renderer the series render
     * @param type     the type of bars
     * @return the built view
     */
    public static GraphicalView getBarChartView(Context context, XYMultipleSeriesDataset dataset,
                                                XYMultipleSeriesRenderer renderer, Type type) {
        checkParameters(dataset, renderer);
        ColoredBarChart chart = new ColoredBarChart(dataset, renderer, type);
        return new GraphicalView(context, chart);
    }

    private static void checkParameters(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        // Throws IllegalArgumentException when either argument is null or the series counts
        // differ, for example a dataset with 3 series and a renderer with 2.
        if (dataset == null || renderer == null
                || dataset.getSeriesCount() != renderer.getSeriesRendererCount()) {
            throw new IllegalArgumentException("Dataset and renderer should be not null and should"
                    + " have the same number of series");
        }
    }
}
