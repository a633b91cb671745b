/*
 * Stand-in for AChartEngine (org.achartengine), which no registry serves: only the members this
 * app calls. It draws the values for real on a Canvas (pie slices, lines with points, bars).
 */
package org.achartengine.renderer;

import android.graphics.Paint;

import java.util.LinkedHashMap;
import java.util.Map;

/** Axis ranges and labels of an XY chart. */
public class XYMultipleSeriesRenderer extends DefaultRenderer {

    public enum Orientation {
        HORIZONTAL, VERTICAL
    }

    private double xAxisMin = Double.NaN, xAxisMax = Double.NaN, yAxisMin = 0, yAxisMax = Double.NaN;
    private final Map<Double, String> xTextLabels = new LinkedHashMap<>();
    private double barSpacing;
    private int marginsColor;
    private String xTitle = "", yTitle = "";
    private float axisTitleTextSize = 12;
    private int xLabels = 5, yLabels = 5;
    private float yLabelsPadding;
    private Orientation orientation = Orientation.HORIZONTAL;
    private boolean showGridX, showGridY;
    private Paint.Align xLabelsAlign = Paint.Align.CENTER, yLabelsAlign = Paint.Align.CENTER;

    public SimpleSeriesRenderer getSeriesRendererAt(int index) {
        return super.getSeriesRendererAt(index);
    }

    public void setOrientation(Orientation orientation) {
        this.orientation = orientation;
    }

    public double getXAxisMin() {
        return xAxisMin;
    }

    public void setXAxisMin(double min) {
        xAxisMin = min;
    }

    public double getXAxisMax() {
        return xAxisMax;
    }

    public void setXAxisMax(double max) {
        xAxisMax = max;
    }

    public double getYAxisMin() {
        return yAxisMin;
    }

    public double getYAxisMax() {
        return yAxisMax;
    }

    public void setYAxisMax(double max) {
        yAxisMax = max;
    }

    public void addXTextLabel(double x, String text) {
        xTextLabels.put(x, text);
    }

    public Map<Double, String> getXTextLabels() {
        return xTextLabels;
    }

    public double getBarSpacing() {
        return barSpacing;
    }

    public void setBarSpacing(double spacing) {
        barSpacing = spacing;
    }

    public void setMarginsColor(int color) {
        marginsColor = color;
    }

    public void setXTitle(String title) {
        xTitle = title;
    }

    public void setYTitle(String title) {
        yTitle = title;
    }

    public void setAxisTitleTextSize(float size) {
        axisTitleTextSize = size;
    }

    public void setXLabels(int count) {
        xLabels = count;
    }

    public void setYLabels(int count) {
        yLabels = count;
    }

    public void setYLabelsPadding(float padding) {
        yLabelsPadding = padding;
    }

    /**
     * Merges both axes into the one pan flag, on if either is true, where AChartEngine keeps
     * separate X and Y pan flags.
     */
    public void setPanEnabled(boolean x, boolean y) {
        setPanEnabled(x || y);
    }

    /**
     * Likewise one zoom flag for both axes, where AChartEngine keeps X and Y zoom apart.
     */
    public void setZoomEnabled(boolean x, boolean y) {
        setZoomEnabled(x || y);
    }

    public void setShowGridX(boolean show) {
        showGridX = show;
    }

    public void setShowGridY(boolean show) {
        showGridY = show;
    }

    public void setShowGrid(boolean show) {
        showGridX = showGridY = show;
    }

    public void setXLabelsAlign(Paint.Align align) {
        xLabelsAlign = align;
    }

    public void setYLabelsAlign(Paint.Align align) {
        yLabelsAlign = align;
    }
}
