/*
 * Callback interface through which model changes are pushed out: parameterless notifications for
 * choices such as the real-plot source, complex-plane image and initial range, paired summary and
 * output strings per expression, formatted values, value lists for the two plots, and vertex data
 * for the complex plane. It declares no default methods, so every implementer must supply every
 * callback.
 */
package me.dravino.complextransformations;

import java.util.List;

import me.dravino.expressionlib.Complex;

/**
 * Gets notifications of changes in the model.
 */
public interface ModelWatcher {
    void realPlotSourceReZ();
    void realPlotSourceImZ();
    void realPlotSourceModZ();
    void realPlotSourceArgZ();

    /**
     * Each expression slot gets two callbacks: one with a summary string when it is initialised,
     * and one with the output string whenever that changes.
     */
    void initExpressionForA(String summary);
    void outputChangedForA(String output);
    void initExpressionForB(String summary);
    void outputChangedForB(String output);
    void initExpressionForC(String summary);
    void outputChangedForC(String output);
    void initExpressionForD(String summary);
    void outputChangedForD(String output);
    void initExpressionForZ1(String summary);
    void outputChangedForZ1(String output);
    void initExpressionForFunction(String summary);
    void outputChangedForFunction(String output);
    void initExpressionForEvaluation1(String summary);
    void outputChangedForEvaluation1(String output);
    void initExpressionForEvaluation2(String summary);
    void outputChangedForEvaluation2(String output);
    void initExpressionForEvaluation3(String summary);
    void outputChangedForEvaluation3(String output);
    void initExpressionForEvaluation4(String summary);
    void outputChangedForEvaluation4(String output);
    void initExpressionForEvaluation5(String summary);
    void outputChangedForEvaluation5(String output);

    void valueChangedForN(String stringValue);

    void valuesChangedForRealPlot(List<Double> values);
    void valuesChangedForComplexPlot(List<Complex> values);

    /**
     * The float array and percentage have the types that ComplexPlaneVertices.getVertexArray() and
     * getPercentageLost() return; the percentage there runs from 0 to 100.
     */
    void complexPlaneInitialised(Complex centre, double range, float[] vertices, double percentageMissingTriangles);
    void verticesChangedForComplexPlane(float[] vertices, double percentageMissingTriangles);
    void centreAndRangeChangedForComplexPlane(Complex centre, double range);

    void complexPlaneImage1();
    void complexPlaneImage2();
    void complexPlaneImage3();
    void complexPlaneImage4();
    void complexPlaneImage5();

    void complexPlaneInitialRange1();
    void complexPlaneInitialRange2();
    void complexPlaneInitialRange3();
    void complexPlaneInitialRange4();
    void complexPlaneInitialRange5();

    void valueChangedForZ(String stringValue,
                          int n);
}
