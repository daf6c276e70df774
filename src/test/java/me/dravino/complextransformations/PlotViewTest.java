/*
 * Checks that PlotView.Axis, given two limits in either order, widens them outward to a
 * power-of-ten step. For example, 47 and 3 with step 10 give 0 and 50. Equal limits are widened to
 * reach zero, and two zeros give -1 to 1.
 */
package me.dravino.complextransformations;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlotViewTest {

    private void assertAxis(double min, double max, double limit1, double limit2) {
        // Axis is an inner class, so it needs a PlotView instance, here built with no attribute
        // set.
        PlotView.Axis axis = new PlotView(RuntimeEnvironment.getApplication(), null).new Axis(limit1, limit2);
        assertEquals(min, axis.min, 1e-12);
        assertEquals(max, axis.max, 1e-12);
    }

    @Test
    public void axisLimitsRoundOutwardToAPowerOfTen() {
        assertAxis(0, 50, 47, 3);
        assertAxis(-1, 7, -0.3, 7);
        assertAxis(-300, 100, 15, -250);
        assertAxis(0.1, 0.3, 0.12, 0.25);
        assertAxis(0, 5, 5, 5);
        assertAxis(-5, 0, -5, -5);
        assertAxis(-1, 1, 0, 0);
    }
}
