package me.dravino.expressionlib;

/**
 * Thrown when a parsed expression cannot be evaluated.
 */
public class ExpressionExecutionException extends Exception {
    public ExpressionExecutionException(String message) {
        super(message);
    }
}
