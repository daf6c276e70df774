package me.dravino.expressionlib;

/**
 * One piece of an expression's text. At the end of the text, the text is "end".
 */
public class Token {
    public enum Type {
        NUMBER,
        NAME,
        SYMBOL,
        END
    }

    public final Type type;
    public final String text;

    public Token(Type type, String text) {
        this.type = type;
        this.text = text;
    }
}
