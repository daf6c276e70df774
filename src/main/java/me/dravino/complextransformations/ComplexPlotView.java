/*
 * Turns a list of complex values into scatter points for PlotView to draw, with the real part on
 * the x axis and the imaginary part on the y axis; the axes are fitted to the finite values, and
 * invalidate() then asks for a redraw.
 */
package me.dravino.complextransformations;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import me.dravino.expressionlib.Complex;

public class ComplexPlotView extends PlotView {
    public ComplexPlotView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void plot(List<Complex> values) {
        points = new ArrayList<>();

        double xMin = Double.POSITIVE_INFINITY;
        double xMax = Double.NEGATIVE_INFINITY;
        double yMin = Double.POSITIVE_INFINITY;
        double yMax = Double.NEGATIVE_INFINITY;

        ListIterator<Complex> it = values.listIterator();
        while (it.hasNext()) {
            Complex complex = it.next();

            double x = complex.re();
            double y = complex.im();

            // Infinite or NaN values are dropped before they touch the bounds, so one overflowed
            // value cannot stretch an axis to infinity.
            if (!Double.isInfinite(x) && !Double.isNaN(x) &&
                    !Double.isInfinite(y) && !Double.isNaN(y)) {
                xMin = Math.min(x, xMin);
                xMax = Math.max(x, xMax);
                yMin = Math.min(y, yMin);
                yMax = Math.max(y, yMax);

                points.add(new Pair<>(x, y));
            }
        }

        xAxis = new Axis(xMin, xMax);
        yAxis = new Axis(yMin, yMax);

        invalidate();
    }
}
