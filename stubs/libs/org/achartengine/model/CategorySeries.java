/*
 * Stand-in for AChartEngine (org.achartengine), which no registry serves: only the members this
 * app calls. It draws the values for real on a Canvas (pie slices, lines with points, bars).
 */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

/** Named values, one per category (a pie's slices). */
public class CategorySeries {

    private final String title;
    private final List<String> categories = new ArrayList<>();
    private final List<Double> values = new ArrayList<>();

    public CategorySeries(String title) {
        this.title = title;
    }

    public void add(String category, double value) {
        categories.add(category);
        values.add(value);
    }

    public String getTitle() {
        return title;
    }

    public int getItemCount() {
        return values.size();
    }

    public String getCategory(int index) {
        return categories.get(index);
    }

    public double getValue(int index) {
        return values.get(index);
    }
}
