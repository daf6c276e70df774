package me.dravino.expressionlib;

/**
 * An immutable complex number. Non-finite parts are kept as they come, so results such as 1/0
 * stay numbers and are left to the caller to show.
 */
public final class Complex {
    public static final Complex ZERO = new Complex(0, 0);
    public static final Complex ONE = new Complex(1, 0);
    public static final Complex I = new Complex(0, 1);

    private final double re;
    private final double im;

    public Complex(double re, double im) {
        this.re = re;
        this.im = im;
    }

    public double re() {
        return re;
    }

    public double im() {
        return im;
    }

    public Complex add(Complex other) {
        return new Complex(re + other.re, im + other.im);
    }

    public Complex subtract(Complex other) {
        return new Complex(re - other.re, im - other.im);
    }

    public Complex multiply(Complex other) {
        return new Complex(re * other.re - im * other.im, re * other.im + im * other.re);
    }

    /**
     * A real divisor divides each part on its own, so 1/0 is infinite rather than undefined.
     */
    public Complex divide(Complex other) {
        if (other.im == 0) {
            return new Complex(re / other.re, im / other.re);
        }
        double denominator = other.re * other.re + other.im * other.im;
        return new Complex((re * other.re + im * other.im) / denominator,
                (im * other.re - re * other.im) / denominator);
    }

    public Complex conj() {
        return new Complex(re, -im);
    }

    /**
     * The modulus, as a real-valued Complex.
     */
    public Complex mod() {
        return new Complex(Math.hypot(re, im), 0);
    }

    /**
     * The argument in (-pi, pi], as a real-valued Complex.
     */
    public Complex arg() {
        return new Complex(Math.atan2(im, re), 0);
    }

    public Complex exp() {
        double r = Math.exp(re);
        return new Complex(r * Math.cos(im), r * Math.sin(im));
    }

    /**
     * The principal natural logarithm.
     */
    public Complex ln() {
        return new Complex(Math.log(Math.hypot(re, im)), Math.atan2(im, re));
    }

    /**
     * The principal square root.
     */
    public Complex sqrt() {
        double t = Math.sqrt((Math.hypot(re, im) + Math.abs(re)) / 2);
        if (t == 0) {
            return ZERO;
        }
        return re >= 0 ? new Complex(t, im / (2 * t)) : new Complex(Math.abs(im) / (2 * t), Math.copySign(t, im));
    }

    public Complex sin() {
        return new Complex(Math.sin(re) * Math.cosh(im), Math.cos(re) * Math.sinh(im));
    }

    public Complex cos() {
        return new Complex(Math.cos(re) * Math.cosh(im), -Math.sin(re) * Math.sinh(im));
    }

    public Complex tan() {
        return sin().divide(cos());
    }

    /**
     * A whole-number real power is taken by repeated multiplication, so z^2 equals z*z and 0^2
     * is 0. Any other power is exp(power * ln(z)).
     */
    public Complex pow(Complex power) {
        if (power.im == 0 && power.re == Math.rint(power.re) && Math.abs(power.re) <= Integer.MAX_VALUE) {
            long k = (long) Math.abs(power.re);
            Complex result = ONE;
            Complex base = this;
            while (k > 0) {
                if ((k & 1) == 1) {
                    result = result == ONE ? base : result.multiply(base);
                }
                k >>= 1;
                if (k > 0) {
                    base = base.multiply(base);
                }
            }
            return power.re < 0 ? ONE.divide(result) : result;
        }
        return power.multiply(ln()).exp();
    }
}
