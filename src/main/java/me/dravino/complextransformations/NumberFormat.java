package me.dravino.complextransformations;

import me.dravino.expressionlib.Complex;

/**
 * Formats Complex numbers and associated values for display.
 */
public class NumberFormat {
    /**
     * The class only has static methods and is not meant to be instantiated.
     */
    private NumberFormat() {}

    /**
     * Returns the given value as a string.
     *
     * Each component is printed as a float if its magnitude is within the range of a float, otherwise as a double.
     *
     * @param value Value to format.
     * @return A formatted complex value, or "out of range" if a component is infinite, or "undefined" if a component
     * is NaN.
     */
    public static String format(Complex value) {
        double re = value.re();
        double im = value.im();

        // Infinity is checked before NaN, so a value with one infinite part and one NaN part reads
        // "out of range".
        if (Double.isInfinite(re) || Double.isInfinite(im)) {
            return "out of range";
        }

        if (Double.isNaN(re) || Double.isNaN(im)) {
            return "undefined";
        }

        // For example, (3, 0) gives "3", (0, 2) gives "2i", (2, 1) gives "2 + i", (2, -3.5) gives
        // "2 - 3.5i", and (0, 0) gives "0".
        boolean hasRe = re != 0;
        boolean hasIm = im != 0;

        StringBuilder sb = new StringBuilder();

        // The real component.
        if (hasRe || !hasIm) {
            sb.append(formatFiniteValue(re));
        }

        if (hasIm) {
            // A plus sign is only needed after a real component; a minus sign is always added.
            if (im >= 0 && hasRe) {
                sb.append(" + ");
            } else if (im < 0) {
                sb.append(hasRe ? " - " : "-");
            }

            double absIm = Math.abs(im);
            if (absIm != 1) {
                sb.append(formatFiniteValue(absIm));
            }
            sb.append('i');
        }

        return sb.toString();
    }

    public static String format(double value) {
        if (value == Double.POSITIVE_INFINITY) {
            return "out of range (+ve)";
        } else if (value == Double.NEGATIVE_INFINITY) {
            return "out of range (-ve)";
        } else if (Double.isNaN(value)) {
            return "undefined";
        } else {
            return formatFiniteValue(value);
        }
    }

    private static String formatFiniteValue(double value) {
        if (value == 0) {
            return "0";
        } else {
            String s;

            double absValue = Math.abs(value);
            // Float.MIN_VALUE is the smallest positive float. Smaller magnitudes would round to 0
            // as a float, and larger ones would become infinite.
            if (absValue < Float.MIN_VALUE || absValue > Float.MAX_VALUE) {
                // Value is below or above the range of a float, so double needed.
                s = Double.toString(value);

            } else {
                s = Float.toString((float) value);
            }

            // Whole numbers show as "3" rather than "3.0". Exponent forms such as "1.0E10" do not
            // end in ".0" and keep their decimal.
            if (s.endsWith(".0")) {
                s = s.substring(0, s.length() - 2);
            }

            // Use a lower-case exponent marker.
            return s.replace('E', 'e');
        }
    }
}
