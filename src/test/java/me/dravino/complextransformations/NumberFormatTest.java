/*
 * Checks the text NumberFormat gives for complex and real values. The examples show that a zero
 * part is dropped, a unit imaginary part is written as a bare i, and a negative imaginary part
 * becomes a minus sign. Very large or small magnitudes use exponent form, and non-finite values
 * get words instead of digits.
 */
package me.dravino.complextransformations;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import me.dravino.expressionlib.Complex;

public class NumberFormatTest {

    @Test
    public void complexForms() {
        assertEquals("3", NumberFormat.format(new Complex(3, 0)));
        assertEquals("0", NumberFormat.format(Complex.ZERO));
        assertEquals("2i", NumberFormat.format(new Complex(0, 2)));
        assertEquals("2 + i", NumberFormat.format(new Complex(2, 1)));
        assertEquals("2 - 3.5i", NumberFormat.format(new Complex(2, -3.5)));
        assertEquals("1.0e10 - i", NumberFormat.format(new Complex(1e10, -1)));
        assertEquals("1.0e-50", NumberFormat.format(new Complex(1e-50, 0)));
        // An infinite part gives "out of range" even when the other part is NaN.
        assertEquals("out of range", NumberFormat.format(new Complex(Double.NaN, Double.NEGATIVE_INFINITY)));
        // A NaN part with no infinite part gives "undefined".
        assertEquals("undefined", NumberFormat.format(new Complex(1, Double.NaN)));
    }

    @Test
    public void realForms() {
        assertEquals("0.1", NumberFormat.format(0.1));
        assertEquals("out of range (+ve)", NumberFormat.format(Double.POSITIVE_INFINITY));
        assertEquals("out of range (-ve)", NumberFormat.format(Double.NEGATIVE_INFINITY));
        assertEquals("undefined", NumberFormat.format(Double.NaN));
    }
}
