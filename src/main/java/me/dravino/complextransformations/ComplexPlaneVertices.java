package me.dravino.complextransformations;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import me.dravino.expressionlib.Complex;

/**
 * A rectilinear grid in the complex plane, where each square is split into two triangles. Each vertex has a position
 * calculated from a complex value.
 */
public class ComplexPlaneVertices {
    /**
     * One texture coordinate per grid vertex, in the same row-major order as values. u runs from 0
     * to 1 along each row, and v runs from 1 on the first row (lowest imaginary part) down to 0 on
     * the last.
     */
    private final List<Pair<Float, Float>> textureCoords;
    /**
     * Row-major: the vertex at column i and row j is at index i + j * numVerticesHorizontal. Row 0
     * has the lowest imaginary part.
     */
    private List<Complex> values;
    private float[] vertexArray;
    private int numVerticesHorizontal;
    private int numVerticesVertical;
    /**
     * Both counters are reset and recounted on every createVertexArray call.
     */
    private int expectedTriangles;
    private int lostTriangles;

    /**
     * @param centre    The complex value of the centre of the map.
     * @param width  The range of the map on the real axis.
     * @param height The range of the map on the imaginary axis.
     * @param numVerticesHorizontal number of values per horizontal line. Set to the minimum of 3 (in case its 1 or 2).
     *                              Adjusted up if even, so that the centre point can be explicitly set for better
     *                              accuracy.
     * @param numVerticesVertical   number of values per vertical line. Set to the minimum of 3 (in case its 1 or 2).
     *                              Adjusted up if even, so that the centre point can be explicitly set for better
     *                              accuracy.
     * @param values either null, or values to use instead of calculating from the map width and range.
     *               Must be of length numVerticesHorizontal * numVerticesVertical.
     */
    public ComplexPlaneVertices(Complex centre, double width, double height,
                                int numVerticesHorizontal, int numVerticesVertical, List<Complex> values) {
        // Counts are forced to be odd and at least 3, so that a single middle vertex exists. For
        // example, 1 becomes 3, 4 becomes 5, and 7 stays 7.
        if (numVerticesHorizontal < 3) {
            numVerticesHorizontal = 3;
        } else if (numVerticesHorizontal % 2 == 0) {
            numVerticesHorizontal += 1;
        }

        if (numVerticesVertical < 3) {
            numVerticesVertical = 3;
        } else if (numVerticesVertical % 2 == 0) {
            numVerticesVertical += 1;
        }

        // A supplied list of the wrong size is ignored without error, and the grid is computed
        // from centre, width and height instead.
        if (values != null && values.size() == numVerticesHorizontal * numVerticesVertical) {
            this.values = values;
        } else {
            this.values = new ArrayList<>();

            // For example, width 4 with 5 vertices gives a step of 1, so real parts run from
            // centreRe - 2 to centreRe + 2.
            double incrementHorizontal = width / (numVerticesHorizontal - 1);
            double incrementVertical = height / (numVerticesVertical - 1);

            double centreRe = centre.re();
            double centreIm = centre.im();

            double im = centreIm - height / 2;
            for (int i = 0; i < numVerticesVertical; ++i) {
                double re = centreRe - width / 2;
                for (int j = 0; j < numVerticesHorizontal; ++j) {
                    this.values.add(new Complex(re, im));
                    re += incrementHorizontal;
                }
                im += incrementVertical;
            }

            // The odd number of horizontal and vertical lines means that there is a single complex value which is
            // exactly at the centre of both the horizontal and vertical lines. It may not be exactly the same as the
            // centre complex value, so force it to be.
            this.values.set(numVerticesHorizontal / 2 + (numVerticesVertical / 2) * numVerticesHorizontal, centre);
        }

        textureCoords = new ArrayList<>();
        float tu = 0;
        float tv = 1;
        // These are the same steps as the value grid, scaled to 0..1. For example, 5 vertices give
        // steps of 0.25.
        float tIncrementHorizontal = 1f / (numVerticesHorizontal - 1);
        float tIncrementVertical = 1f / (numVerticesVertical - 1);
        for (int i = 0; i < numVerticesVertical; ++i) {
            tu = 0;
            for (int j = 0; j < numVerticesHorizontal; ++j) {
                textureCoords.add(new Pair<>(tu, tv));
                tu += tIncrementHorizontal;
            }
            tv -= tIncrementVertical;
        }

        // These must be stored before createVertexArray, which uses them for every index
        // calculation.
        this.numVerticesHorizontal = numVerticesHorizontal;
        this.numVerticesVertical = numVerticesVertical;

        createVertexArray();
    }

    public List<Complex> getValues() {
        return values;
    }

    /**
     * A list of a different size is ignored. Otherwise the list is kept by reference and the
     * vertex array is rebuilt.
     */
    public void setValues(List<Complex> values) {
        if (values.size() == this.values.size()) {
            this.values = values;
            createVertexArray();
        }
    }

    public float[] getVertexArray() {
        return vertexArray;
    }

    /**
     * @return The percentage of triangles which are missing because one of their vertices is infinite or undefined.
     */
    public double getPercentageLost() {
        // For example, 3 lost of 32 expected gives 9.375. An empty grid reports 0 rather than
        // dividing by zero.
        return expectedTriangles > 0 ? ((double) lostTriangles / expectedTriangles * 100.0) : 0;
    }

    /**
     * Builds a flat array of 4 floats per vertex (x, y, u, v), so 12 per triangle. Dropped
     * triangles leave no gap, so the length is 12 * (expectedTriangles - lostTriangles).
     */
    private void createVertexArray() {
        expectedTriangles = 0;
        lostTriangles = 0;

        List<Float> vertexList = new ArrayList<>();

        int numSquaresHorizontal = numVerticesHorizontal - 1;
        int numSquaresVertical = numVerticesVertical - 1;

        // For each grid square, add two triangles to denote a rectilinear area, provided that the respective triangles
        // are suitable.
        for (int j = 0; j < numSquaresVertical; ++j) {
            // Both triangles of a square share the diagonal from (i, j) to (i + 1, j + 1). Every
            // square adds 2 to expectedTriangles, even if its triangles are dropped.
            for (int i = 0; i < numSquaresHorizontal; ++i) {
                // Triangle 1.
                addTriangle(i, j, i + 1, j, i + 1, j + 1, vertexList);

                // Triangle 2.
                addTriangle(i, j, i + 1, j + 1, i, j + 1, vertexList);

                expectedTriangles += 2;
            }
        }

        vertexArray = new float[vertexList.size()];
        ListIterator<Float> it = vertexList.listIterator();
        for (int i = 0; i < vertexArray.length; ++i) {
            vertexArray[i] = it.next();
        }
    }

    /**
     * A triangle is skipped as a whole if any corner is non-finite, and it is then counted in
     * lostTriangles.
     */
    private void addTriangle(int i1, int j1, int i2, int j2, int i3, int j3, List<Float> vertexList) {
        Pair<Float, Float> p1 = getFloatVertex(i1, j1);
        Pair<Float, Float> p2 = getFloatVertex(i2, j2);
        Pair<Float, Float> p3 = getFloatVertex(i3, j3);

        if (p1 == null || p2 == null || p3 == null) {
            ++lostTriangles;
            return;
        }

        Pair<Float, Float> t1 = textureCoords.get(i1 + j1 * numVerticesHorizontal);
        Pair<Float, Float> t2 = textureCoords.get(i2 + j2 * numVerticesHorizontal);
        Pair<Float, Float> t3 = textureCoords.get(i3 + j3 * numVerticesHorizontal);

        vertexList.add(p1.first);
        vertexList.add(p1.second);
        vertexList.add(t1.first);
        vertexList.add(t1.second);

        vertexList.add(p2.first);
        vertexList.add(p2.second);
        vertexList.add(t2.first);
        vertexList.add(t2.second);

        vertexList.add(p3.first);
        vertexList.add(p3.second);
        vertexList.add(t3.first);
        vertexList.add(t3.second);
    }

    /**
     * The check runs after narrowing to float, so finite doubles beyond float range become
     * infinite and are rejected too. Returns null for such a vertex.
     */
    private Pair<Float, Float> getFloatVertex(int i, int j) {
        Complex value = values.get(i + j * numVerticesHorizontal);
        float x = (float) value.re();
        float y = (float) value.im();
        return (Float.isInfinite(x) || Float.isNaN(x) || Float.isInfinite(y) || Float.isNaN(y))
                ? null
                : new Pair<>(x, y);
    }
}
