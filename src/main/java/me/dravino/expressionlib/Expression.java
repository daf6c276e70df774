package me.dravino.expressionlib;

/**
 * Anything that gives a value when evaluated.
 */
public interface Expression<T> {
    T value() throws ExpressionExecutionException;
}
