/*
 * Stand-in for AChartEngine (org.achartengine), which no registry serves: only the members this
 * app calls. It draws the values for real on a Canvas (pie slices, lines with points, bars).
 */
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;

/** Slices in proportion to the values, from the start angle, with the title and a legend. */
public class PieChart extends AbstractChart {

    private final CategorySeries dataset;
    private final DefaultRenderer renderer;

    public PieChart(CategorySeries dataset, DefaultRenderer renderer) {
        this.dataset = dataset;
        this.renderer = renderer;
    }

    @Override
    public void draw(Canvas canvas, int x, int y, int width, int height, Paint paint) {
        if (renderer.isApplyBackgroundColor()) {
            canvas.drawColor(renderer.getBackgroundColor());
        }
        int[] m = renderer.getMargins();
        paint.setColor(renderer.getLabelsColor());
        paint.setTextSize(renderer.getChartTitleTextSize());
        paint.setStyle(Paint.Style.FILL);
        canvas.drawText(renderer.getChartTitle(), x + m[1], y + m[0] + renderer.getChartTitleTextSize(), paint);
        float legend = renderer.getLegendTextSize() * 1.5f * dataset.getItemCount();
        float top = y + m[0] + renderer.getChartTitleTextSize() * 1.5f;
        float size = Math.max(0, Math.min(width - m[1] - m[3], height - top - m[2] - legend));
        float left = x + (width - size) / 2f;
        RectF oval = new RectF(left, top, left + size, top + size);
        double total = 0;
        for (int i = 0; i < dataset.getItemCount(); i++) {
            total += dataset.getValue(i);
        }
        float angle = renderer.getStartAngle();
        // AChartEngine can also write each category beside its slice, but this stub names
        // categories only in the legend rows under the pie.
        for (int i = 0; i < dataset.getItemCount(); i++) {
            paint.setColor(renderer.getSeriesRendererAt(i % renderer.getSeriesRendererCount()).getColor());
            float sweep = total == 0 ? 0 : (float) (dataset.getValue(i) / total * 360);
            canvas.drawArc(oval, angle, sweep, true, paint);
            angle += sweep;
            float ly = top + size + renderer.getLegendTextSize() * 1.5f * (i + 1);
            canvas.drawRect(x + m[1], ly - renderer.getLegendTextSize(), x + m[1] + renderer.getLegendTextSize(), ly, paint);
            paint.setColor(renderer.getLabelsColor());
            paint.setTextSize(renderer.getLegendTextSize());
            String text = dataset.getCategory(i) + (renderer.isDisplayValues() ? ": " + (long) dataset.getValue(i) : "");
            canvas.drawText(text, x + m[1] + renderer.getLegendTextSize() * 1.5f, ly, paint);
        }
    }
}
