package me.dravino.expressionlib;

/**
 * Thrown when an expression's text cannot be parsed. token is where parsing stopped.
 */
public class ExpressionParserException extends Exception {
    public final Token token;

    public ExpressionParserException(String message, Token token) {
        super(message);
        this.token = token;
    }
}
