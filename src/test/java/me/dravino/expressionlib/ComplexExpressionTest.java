/*
 * Parses and evaluates expressions with ComplexExpression against a variable map that each test
 * may fill. The checks cover precedence, associativity and the built-in functions. They also cover
 * parse errors, which name the token where parsing stopped, and execution errors raised when a
 * Variable has no value or depends on itself.
 */
package me.dravino.expressionlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

public class ComplexExpressionTest {
    /**
     * Empty unless a test adds entries, so any name other than a built-in constant is unknown.
     */
    private final Map<String, Variable<Complex>> variables = new HashMap<>();

    private Complex value(String text) throws Exception {
        return new ComplexExpression(text, variables).value();
    }

    private void assertValue(double re, double im, String text) throws Exception {
        Complex value = value(text);
        assertEquals(text, re, value.re(), 1e-12);
        assertEquals(text, im, value.im(), 1e-12);
    }

    private void assertParseError(String message, String token, String text) {
        try {
            new ComplexExpression(text, variables);
            fail(text);
        } catch (ExpressionParserException e) {
            // Joins message and token into one string, so a failure shows both.
            assertEquals(message + ": " + token, e.getMessage() + ": " + e.token.text);
        }
    }

    private void assertExecutionError(String message, Variable<Complex> variable) {
        try {
            variable.value();
            fail();
        } catch (ExpressionExecutionException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void precedenceAndAssociativity() throws Exception {
        assertValue(7, 0, "1+2*3");
        assertValue(9, 0, "(1+2)*3");
        assertValue(-4, 0, "1-2-3");
        assertValue(1, 0, "8/4/2");
        // ^ groups to the right: 2^(3^2) = 2^9 = 512.
        assertValue(512, 0, "2^3^2");
        // Unary minus binds more loosely than ^, giving -(2^2).
        assertValue(-4, 0, "-2^2");
        // An exponent may carry its own sign.
        assertValue(0.5, 0, "2^-1");
        assertValue(0.001, 0, "1e-3");
        assertValue(-1, 0, "2*i*i/2");
        assertValue(Math.PI + Math.E, 0, "pi + e");
    }

    @Test
    public void functions() throws Exception {
        assertValue(3, 0, "re(3+4*i)");
        assertValue(4, 0, "im(3+4*i)");
        assertValue(5, 0, "mod(3+4*i)");
        assertValue(Math.PI / 2, 0, "arg(i)");
        assertValue(3, -4, "conj(3+4*i)");
        assertValue(0, 2, "sqrt(-4)");
        // The real part must be exactly 0, with no tolerance.
        assertEquals(0, value("sqrt(-4)").re(), 0);
        assertValue(-1, 0, "exp(i*pi)");
        assertValue(0, Math.PI / 2, "ln(i)");
        assertValue(1, 0, "sin(pi/2)");
        assertValue(Math.cosh(1), 0, "cos(i)");
        assertValue(1, 0, "tan(pi/4)");
    }

    @Test
    public void wholePowersAreExactAndNonFiniteResultsStayNumbers() throws Exception {
        Variable<Complex> z = new Variable<>();
        z.setValue(new Complex(0.1, 0.7));
        variables.put("z", z);
        Complex square = value("z^2");
        Complex product = value("z*z");
        // z^2 and z*z must agree with zero tolerance.
        assertEquals(product.re(), square.re(), 0);
        assertEquals(product.im(), square.im(), 0);
        assertValue(0, 0, "0^2");
        assertValue(1, 0, "z^0");
        assertValue(Math.cos(0.5), Math.sin(0.5), "e^(i/2)");
        // Dividing by zero yields an infinite value instead of throwing.
        assertTrue(Double.isInfinite(value("1/0").re()));
    }

    @Test
    public void parseErrorsNameTheTokenWhereParsingStopped() {
        // z is not in the map here, so the parse fails at z.
        assertParseError("Unknown name", "z", "z+1");
        assertParseError("Expected )", "end", "(1+2");
        assertParseError("Unexpected", "2", "1 2");
        // Empty text fails at the end token.
        assertParseError("Expected a value", "end", "");
        assertParseError("Expected a value", ")", "2*)");
        assertParseError("Expected ( after sin", "2", "sin 2");
        assertParseError("Unexpected character", "$", "1$");
        assertParseError("Invalid number", "1.2.3", "1.2.3");
    }

    @Test
    public void variablesTakeTheirExpressionOrValue() throws Exception {
        Variable<Complex> a = new Variable<>();
        Variable<Complex> b = new Variable<>();
        variables.put("a", a);
        variables.put("b", b);
        a.setExpression(new ComplexExpression("b*2", variables));
        // a parses but has no value while b is still unset.
        assertExecutionError("Variable has no value", a);
        b.setValue(new Complex(3, 0));
        // Once b is 3, a evaluates b*2 to 6.
        assertEquals(6, a.value().re(), 0);
        b.setExpression(new ComplexExpression("a", variables));
        // a depends on b, whose expression is a, so evaluation finds a cycle.
        assertExecutionError("Variable refers to itself", a);
        a.setExpression(new ComplexExpression("a+1", variables));
        assertExecutionError("Variable refers to itself", a);
        // Clearing the expression leaves a with no value, since none was ever set directly.
        a.setExpression(null);
        assertExecutionError("Variable has no value", a);
    }
}
