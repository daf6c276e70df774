/*
 * Tests the Model through a watcher built as a dynamic proxy, which appends each callback's name
 * to a list and keeps the arguments of the latest call under that name. Worksheets are saved to
 * and loaded from Robolectric shared preferences under slot 0. Each test loads a model, drives it,
 * then reads the recorded calls to check what the watcher was told.
 */
package me.dravino.complextransformations;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.dravino.expressionlib.Complex;

/**
 * The model's rules that the job tests do not reach: what a worksheet saves and loads, and what
 * the watcher is told.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelTest {
    private final List<String> calls = new ArrayList<>();
    private final Map<String, Object[]> lastArguments = new HashMap<>();
    /**
     * Every watcher method goes through this one handler, so tests can count calls by name and
     * read the most recent arguments of any callback.
     */
    private final ModelWatcher watcher = (ModelWatcher) Proxy.newProxyInstance(
            ModelWatcher.class.getClassLoader(), new Class<?>[] {ModelWatcher.class},
            (proxy, method, arguments) -> {
                calls.add(method.getName());
                lastArguments.put(method.getName(), arguments);
                return null;
            });
    private final SharedPreferences preferences = RuntimeEnvironment.getApplication()
            .getSharedPreferences("worksheets", Context.MODE_PRIVATE);

    /**
     * Each model built here reports to the same watcher, so a restored model overwrites the
     * arguments that the first model recorded.
     */
    private Model loadedModel() {
        Model model = new Model(watcher);
        model.load(0, preferences);
        return model;
    }

    @Test
    public void loadReplaysNAndRestoresTheSavedPlane() {
        Model model = loadedModel();
        model.setExpressionForZ1("2");
        model.setExpressionForFunction("1/z");
        model.moveComplexPlaneCentreRight();
        model.transformValues(3);
        // Captured before saving, because loading replaces these arguments with the restored
        // model's own callbacks.
        Object[] changed = lastArguments.get("verticesChangedForComplexPlane");
        model.save(preferences);

        Model restored = loadedModel();
        assertEquals(4, restored.n);
        assertEquals("0.5", lastArguments.get("valueChangedForZ")[0]);
        Object[] initialised = lastArguments.get("complexPlaneInitialised");
        assertEquals(0.4, ((Complex) initialised[0]).re(), 1e-12);
        assertEquals(2.0, (double) initialised[1], 0);
        // The vertices from the last step and their accompanying number must both come back
        // unchanged through save and load.
        assertArrayEquals((float[]) changed[0], (float[]) initialised[2], 0);
        assertTrue((double) initialised[3] > 0);
        assertEquals(changed[1], initialised[3]);
    }

    @Test
    public void aBrokenVertexListKeepsTheSavedCentreAndRange() {
        // Doubles are stored as their long bit patterns, and a list of three numbers is too short
        // to be a vertex list.
        preferences.edit()
                .putLong("worksheet0.complexPlaneCentreReal", Double.doubleToLongBits(1))
                .putLong("worksheet0.complexPlaneRange", Double.doubleToLongBits(5))
                .putString("worksheet0.complexPlaneValues", "1,2,3")
                .commit();
        loadedModel();
        Object[] initialised = lastArguments.get("complexPlaneInitialised");
        assertEquals(1.0, ((Complex) initialised[0]).re(), 0);
        assertEquals(5.0, (double) initialised[1], 0);
        float[] vertices = (float[]) initialised[2];
        // 64 * 64 * 2 * 12 = 98304 floats are rebuilt in place of the rejected list.
        assertEquals(64 * 64 * 2 * 12, vertices.length);
        // -1.5 equals the centre 1 minus half the range 5.
        assertEquals(-1.5f, vertices[0], 0);
    }

    @Test
    public void batchedStepsReportOnlyTheLast() {
        Model model = loadedModel();
        // Drops the callbacks made while loading, so only those from the batched steps are
        // counted.
        calls.clear();
        model.transformValues(10);
        for (String call : new String[] {"valueChangedForN", "valueChangedForZ",
                "outputChangedForFunction", "valuesChangedForRealPlot", "valuesChangedForComplexPlot",
                "outputChangedForEvaluation1", "verticesChangedForComplexPlane"}) {
            assertEquals(call, 1, Collections.frequency(calls, call));
        }
        // n starts at 1, so ten steps give 11.
        assertEquals("11", lastArguments.get("valueChangedForN")[0]);
        assertEquals(11, ((List<?>) lastArguments.get("valuesChangedForComplexPlot")[0]).size());
    }

    @Test
    public void argOfZeroIsPlottedAsNaN() {
        Model model = loadedModel();
        // With z starting at 0, the two points are arg(0), which is NaN, and then arg(1) = 0.
        model.setExpressionForFunction("z+1");
        model.setRealPlotSourceArgZ();
        model.transformValues(1);
        List<?> values = (List<?>) lastArguments.get("valuesChangedForRealPlot")[0];
        assertEquals(2, values.size());
        assertTrue(Double.isNaN((Double) values.get(0)));
        assertEquals(0.0, (Double) values.get(1), 0);
    }
}
