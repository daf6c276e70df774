/*
 * Plots real values against their 1-based position in the list; non-finite values are skipped but
 * still use up a position, which leaves gaps. The x axis starts at 0 and reaches at least 20: 7
 * values give 0..20, and 35 values give 0..35, rounded out to 0..40.
 */
package me.dravino.complextransformations;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class RealPlotView extends PlotView {
    public RealPlotView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void plot(List<Double> values) {
        points = new ArrayList<>();

        double yMin = Double.POSITIVE_INFINITY;
        double yMax = Double.NEGATIVE_INFINITY;

        int x = 1;
        ListIterator<Double> it = values.listIterator();
        while (it.hasNext()) {
            double y = it.next();
            if (!Double.isInfinite(y) && !Double.isNaN(y)) {
                yMin = Math.min(y, yMin);
                yMax = Math.max(y, yMax);

                points.add(new Pair<>((double) x, y));
            }
            ++x;
        }

        xAxis = new Axis(0, Math.max(x - 1, 20));
        yAxis = new Axis(yMin, yMax);

        invalidate();
    }
}
