/*
 * Checks ComplexPlaneVertices on small grids: the grid values built from a centre, ranges and
 * counts, the triangle vertex array, and how non-finite values drop triangles and set the lost
 * percentage.
 */
package me.dravino.complextransformations;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.dravino.expressionlib.Complex;

public class ComplexPlaneVerticesTest {

    @Test
    public void aGridOfEvenCountsIsWidenedToOddOnes() {
        ComplexPlaneVertices vertices = new ComplexPlaneVertices(new Complex(1, 1), 4, 2, 4, 1, null);
        assertEquals(15, vertices.getValues().size());
        assertEquals(-1, vertices.getValues().get(0).re(), 0);
        assertEquals(1, vertices.getValues().get(7).re(), 0);
        assertEquals(2, vertices.getValues().get(14).im(), 0);
        // 4 by 2 cells, two triangles each, twelve floats per triangle, gives 192.
        assertEquals(4 * 2 * 2 * 12, vertices.getVertexArray().length);
        // The first triangle: positions from the lowest row, texture v from 1 down.
        assertArrayEquals(new float[] {-1, 0, 0, 1, 0, 0, 0.25f, 1, 0, 1, 0.25f, 0.5f},
                Arrays.copyOf(vertices.getVertexArray(), 12), 0);
    }

    @Test
    public void trianglesWithANonFiniteCornerAreLost() {
        ComplexPlaneVertices vertices = new ComplexPlaneVertices(Complex.ZERO, 2, 2, 3, 3, null);
        List<Complex> values = new ArrayList<>(vertices.getValues());
        // In the 3 by 3 grid, index 4 is the centre. It is a corner of 6 of the 8 triangles, so
        // 75% is lost and 2 triangles remain.
        values.set(4, new Complex(Double.NaN, 0));
        vertices.setValues(values);
        assertEquals(75.0, vertices.getPercentageLost(), 0);
        assertEquals(2 * 12, vertices.getVertexArray().length);

        // 1e39 is a finite double but larger than any float, so it drops the same triangles.
        values.set(4, new Complex(1e39, 0));
        vertices.setValues(values);
        assertEquals(75.0, vertices.getPercentageLost(), 0);

        // An empty list keeps the last percentage.
        vertices.setValues(new ArrayList<>());
        assertEquals(75.0, vertices.getPercentageLost(), 0);
    }
}
