/*
 * Draws a scatter plot on a light rectangle inset from the view edges. Subclasses fill points,
 * xAxis and yAxis and then call invalidate(). onDraw maps each point linearly from its axis range
 * to pixels and draws green zero axes when zero is in range. It marks the first point dark, the
 * last green, and the rest half-transparent and smaller. Axis widens raw data limits outwards to
 * multiples of a power of ten.
 */
package me.dravino.complextransformations;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;

import java.util.List;
import java.util.ListIterator;

public class PlotView extends View {
    private final Paint backgroundPaint;
    private final Paint axisPaint;
    private final Paint firstPointPaint;
    private final Paint intermediatePointPaint;
    private final Paint lastPointPaint;
    /**
     * onDraw reads xAxis and yAxis whenever points is non-null, so subclasses must set both axes
     * together with the points before a draw.
     */
    protected List<Pair<Double, Double>> points;
    protected Axis xAxis;
    protected Axis yAxis;

    public PlotView(Context context, AttributeSet attrs) {
        super(context, attrs);

        backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setARGB(255, 236, 239, 241);

        axisPaint = new Paint();
        axisPaint.setAntiAlias(true);
        axisPaint.setARGB(255, 0, 200, 83);
        axisPaint.setStyle(Paint.Style.STROKE);
        axisPaint.setStrokeWidth(4);

        firstPointPaint = new Paint();
        firstPointPaint.setAntiAlias(true);
        firstPointPaint.setARGB(255, 38, 50, 56);

        intermediatePointPaint = new Paint();
        intermediatePointPaint.setAntiAlias(true);
        intermediatePointPaint.setARGB(127, 38, 50, 56);

        lastPointPaint = new Paint();
        lastPointPaint.setAntiAlias(true);
        lastPointPaint.setARGB(255, 0, 200, 83);
    }

    /**
     * Before any plot the axes are null and these getters return NaN.
     */
    public double getMinX() {
        return xAxis != null ? xAxis.min : Double.NaN;
    }

    public double getMaxX() {
        return xAxis != null ? xAxis.max : Double.NaN;
    }

    public double getMinY() {
        return yAxis != null ? yAxis.min : Double.NaN;
    }

    public double getMaxY() {
        return yAxis != null ? yAxis.max : Double.NaN;
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getWidth();
        int height = getHeight();

        // The margin also sets the point radii: at a height of 600 px it is 20 px, so end points
        // get radius 20 and the others 10.
        float margin = height / 30f;

        canvas.drawRect(margin, margin, width - margin, height - margin, backgroundPaint);

        if (points != null) {
            double xRange = xAxis.max - xAxis.min;
            double yRange = yAxis.max - yAxis.min;

            float xRangePixels = width - margin * 2;
            float yRangePixels = height - margin * 2;

            Float zeroXPixel = null;
            if (xAxis.containsZero()) {
                // Pixel column of x = 0: with min -10, max 10, 1000 px of width and a 20 px margin
                // it is 20 + 10/20 * 1000 = 520.
                zeroXPixel = (float) (margin - xAxis.min / xRange * xRangePixels);
                canvas.drawLine(zeroXPixel, margin, zeroXPixel, margin + yRangePixels, axisPaint);
            }

            Float zeroYPixel = null;
            if (yAxis.containsZero()) {
                // Screen y grows downward, so the zero row is measured up from the bottom edge:
                // margin + yRangePixels - (0 - min) / range * yRangePixels.
                zeroYPixel = (float) (margin + yRangePixels + yAxis.min / yRange * yRangePixels);
                canvas.drawLine(margin, zeroYPixel, margin + xRangePixels, zeroYPixel, axisPaint);
            }

            if (zeroXPixel != null && zeroYPixel != null) {
                canvas.drawCircle(zeroXPixel, zeroYPixel, margin / 2, axisPaint);
            }

            int lastIndex = points.size() - 1;
            int i = 0;
            ListIterator<Pair<Double, Double>> iterator = points.listIterator();
            while (iterator.hasNext()) {
                Pair<Double, Double> point = iterator.next();
                double x = point.first;
                double y = point.second;

                float xPixel = (float) (margin + (x - xAxis.min) / xRange * xRangePixels);
                float yPixel = (float) (margin + yRangePixels - (y - yAxis.min) / yRange * yRangePixels);

                // The last-point test comes first, so a single point is drawn as the last one;
                // points are drawn in list order, so later ones cover earlier ones.
                if (i == lastIndex) {
                    canvas.drawCircle(xPixel, yPixel, margin, lastPointPaint);
                } else if (i == 0) {
                    canvas.drawCircle(xPixel, yPixel, margin, firstPointPaint);
                } else {
                    canvas.drawCircle(xPixel, yPixel, margin * 0.5f, intermediatePointPaint);
                }

                ++i;

            }
        }
    }

    protected class Axis {
        public final double min;
        public final double max;

        public Axis(double limit1, double limit2) {
            double min;
            double max;

            if (limit1 < limit2) {
                min = limit1;
                max = limit2;
            } else {
                min = limit2;
                max = limit1;
            }

            // A zero-width range is stretched to reach zero, or to -1..1 if it is zero, so later
            // divisions by the range are non-zero: 5..5 becomes 0..5.
            if (min == max) {
                if (min == 0) {
                    min = -1;
                    max = 1;
                } else if (min < 0) {
                    max = 0;
                } else {
                    min = 0;
                }
            }

            // The rounding step is the power of ten of the larger side when zero is straddled, and
            // of the span otherwise: -3..250 uses 100 and gives -100..300, while 12..17 uses 1 and
            // stays 12..17.
            double powerOrder;
            if (min < 0 && max > 0) {
                powerOrder = Math.floor(Math.max(Math.log10(-min), Math.log10(max)));
            } else {
                powerOrder = Math.floor(Math.log10(max - min));
            }

            // Round the limits outwards to whole multiples of the power of ten.
            double power = Math.pow(10, powerOrder);
            double roundedMin = Math.floor(min / power) * power;
            double roundedMax = Math.ceil(max / power) * power;

            // Should rounding still leave zero width, the same widening towards zero as above
            // applies.
            if (roundedMin == roundedMax) {
                if (roundedMin == 0) {
                    this.min = -1;
                    this.max = 1;
                } else if (roundedMin < 0) {
                    this.min = roundedMin;
                    this.max = 0;
                } else {
                    this.min = 0;
                    this.max = roundedMax;
                }
            } else {
                this.min = roundedMin;
                this.max = roundedMax;
            }
        }

        /**
         * Zero at either end also counts, so an axis line can lie on the plot edge.
         */
        public boolean containsZero() {
            return min == 0 || max == 0 || (min < 0 && max > 0);
        }
    }
}
