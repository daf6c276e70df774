package me.dravino.expressionlib;

/**
 * A named value that expressions read when they are evaluated. When it has an expression, its
 * value is that expression's value; otherwise it is the value last set.
 */
public class Variable<T> {
    private T value;
    private Expression<T> expression;
    /**
     * Set while the expression is being evaluated, so that a variable reached again through its
     * own expression is reported instead of recursing for ever.
     */
    private boolean evaluating;

    public void setValue(T value) {
        this.value = value;
    }

    public void setExpression(Expression<T> expression) {
        this.expression = expression;
    }

    public T value() throws ExpressionExecutionException {
        if (expression == null) {
            if (value == null) {
                throw new ExpressionExecutionException("Variable has no value");
            }
            return value;
        }
        if (evaluating) {
            throw new ExpressionExecutionException("Variable refers to itself");
        }
        evaluating = true;
        try {
            return expression.value();
        } finally {
            evaluating = false;
        }
    }
}
