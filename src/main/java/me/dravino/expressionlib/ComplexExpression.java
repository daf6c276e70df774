/*
 * Turns expression text into a tree of closures over Complex in one pass. tokenize splits the text
 * into numbers, names, one-character symbols and a closing END token. The recursive descent
 * methods from parseSum down to parsePrimary then read those tokens through peek and accept,
 * moving the shared position index forward. Each parse method returns an Expression lambda that
 * holds its sub-expressions, so nothing is computed until value() walks the tree. Variables are
 * looked up in the map during parsing, but their values are read again on every evaluation. A bad
 * character, number or name, or a token left after the top-level sum, raises
 * ExpressionParserException with the token where parsing stopped.
 */
package me.dravino.expressionlib;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * An expression over complex numbers, parsed when it is built and evaluated on each call to
 * value() with the current values of its variables.
 *
 * The grammar, loosest binding first:
 * <pre>
 * sum     = product { ("+" | "-") product }
 * product = unary { ("*" | "/") unary }
 * unary   = "-" unary | power
 * power   = primary [ "^" unary ]
 * primary = number | "i" | "pi" | "e" | variable | function "(" sum ")" | "(" sum ")"
 * </pre>
 * so ^ is right-associative and binds tighter than unary minus: -2^2 is -4.
 */
public class ComplexExpression implements Expression<Complex> {
    /**
     * These names are matched before variables and constants, so a variable called sin could never
     * be read. Each name here needs a case in apply, where an unmatched name falls to tan.
     */
    private static final List<String> FUNCTIONS = Arrays.asList(
            "re", "im", "mod", "arg", "conj", "sqrt", "exp", "ln", "sin", "cos", "tan");

    /**
     * Used only while parsing, when each name is looked up once, so a Variable added to the map
     * after construction is not seen by this expression.
     */
    private final Map<String, Variable<Complex>> variables;
    private final List<Token> tokens;
    /**
     * Index of the next token to read, moved only forward by accept and parsePrimary. Neither
     * moves past END, so peek stays inside the list.
     */
    private int position;
    /**
     * Built once by the constructor; value() walks it again on each call.
     */
    private final Expression<Complex> root;

    public ComplexExpression(String text, Map<String, Variable<Complex>> variables)
            throws ExpressionParserException {
        this.variables = variables;
        this.tokens = tokenize(text);
        root = parseSum();
        // parseSum stops at the first token it cannot use, so trailing text is caught here. For
        // 2z, 2 parses as a number, the sum ends, and z raises Unexpected.
        if (peek().type != Token.Type.END) {
            throw new ExpressionParserException("Unexpected", peek());
        }
    }

    @Override
    public Complex value() throws ExpressionExecutionException {
        return root.value();
    }

    /**
     * Always appends END, so the parser has a final token to stop on.
     */
    private static List<Token> tokenize(String text) throws ExpressionParserException {
        List<Token> tokens = new ArrayList<>();
        int i = 0;
        while (i < text.length()) {
            char ch = text.charAt(i);
            int start = i;
            if (Character.isWhitespace(ch)) {
                ++i;
                continue;
            } else if (Character.isDigit(ch) || ch == '.') {
                // Any run of digits and dots is one token, so 1.2.3 becomes a single NUMBER that
                // parsePrimary rejects as Invalid number.
                while (i < text.length() && (Character.isDigit(text.charAt(i)) || text.charAt(i) == '.')) {
                    ++i;
                }
                // An exponent is taken only when digits follow, so "2e" stays 2 then e.
                if (i < text.length() && (text.charAt(i) == 'e' || text.charAt(i) == 'E')) {
                    int j = i + 1;
                    // For 2e-3 the sign is stepped over and a digit found, so the token is 2e-3.
                    // For 2e- with no digit after it, i stays at the e.
                    if (j < text.length() && (text.charAt(j) == '+' || text.charAt(j) == '-')) {
                        ++j;
                    }
                    if (j < text.length() && Character.isDigit(text.charAt(j))) {
                        i = j;
                        while (i < text.length() && Character.isDigit(text.charAt(i))) {
                            ++i;
                        }
                    }
                }
                tokens.add(new Token(Token.Type.NUMBER, text.substring(start, i)));
            } else if (Character.isLetter(ch)) {
                // A name starts with a letter and may hold digits, so z1 is one name, while 1z is
                // the number 1 followed by the name z.
                while (i < text.length() && Character.isLetterOrDigit(text.charAt(i))) {
                    ++i;
                }
                tokens.add(new Token(Token.Type.NAME, text.substring(start, i)));
            } else if ("+-*/^()".indexOf(ch) >= 0) {
                ++i;
                tokens.add(new Token(Token.Type.SYMBOL, String.valueOf(ch)));
            } else {
                // The character is wrapped as a SYMBOL token, so the exception carries it like any
                // other stop point.
                throw new ExpressionParserException("Unexpected character",
                        new Token(Token.Type.SYMBOL, String.valueOf(ch)));
            }
        }
        tokens.add(new Token(Token.Type.END, "end"));
        return tokens;
    }

    private Token peek() {
        return tokens.get(position);
    }

    /**
     * The type is checked as well as the text, so a NUMBER or NAME token can never match a symbol.
     */
    private boolean accept(String symbol) {
        Token token = peek();
        if (token.type == Token.Type.SYMBOL && token.text.equals(symbol)) {
            ++position;
            return true;
        }
        return false;
    }

    private Expression<Complex> parseSum() throws ExpressionParserException {
        Expression<Complex> result = parseProduct();
        while (true) {
            // left is copied to a final so that each lambda keeps the operand it was built with.
            // Because result is reassigned on each pass, 1-2-3 nests as (1-2)-3 and gives -4.
            final Expression<Complex> left = result;
            if (accept("+")) {
                final Expression<Complex> right = parseProduct();
                result = () -> left.value().add(right.value());
            } else if (accept("-")) {
                final Expression<Complex> right = parseProduct();
                result = () -> left.value().subtract(right.value());
            } else {
                return result;
            }
        }
    }

    private Expression<Complex> parseProduct() throws ExpressionParserException {
        Expression<Complex> result = parseUnary();
        while (true) {
            final Expression<Complex> left = result;
            if (accept("*")) {
                final Expression<Complex> right = parseUnary();
                result = () -> left.value().multiply(right.value());
            } else if (accept("/")) {
                final Expression<Complex> right = parseUnary();
                result = () -> left.value().divide(right.value());
            } else {
                return result;
            }
        }
    }

    private Expression<Complex> parseUnary() throws ExpressionParserException {
        if (accept("-")) {
            // Recursing here lets signs repeat, so --2 is 2.
            final Expression<Complex> operand = parseUnary();
            // Taken from zero, so that -4 has a zero imaginary part rather than -0, and lies on
            // the principal side of the branch cut for arg, sqrt and ln.
            return () -> Complex.ZERO.subtract(operand.value());
        }
        return parsePower();
    }

    private Expression<Complex> parsePower() throws ExpressionParserException {
        final Expression<Complex> base = parsePrimary();
        if (accept("^")) {
            // The exponent goes through parseUnary, which reaches parsePower again. So 2^3^2 is
            // 2^9 = 512, and 2^-1 parses and gives 0.5.
            final Expression<Complex> power = parseUnary();
            return () -> base.value().pow(power.value());
        }
        return base;
    }

    private Expression<Complex> parsePrimary() throws ExpressionParserException {
        Token token = peek();
        if (token.type == Token.Type.NUMBER) {
            ++position;
            final Complex number;
            try {
                // Numbers in the text are only ever real; imaginary values are written with i, as
                // in 2*i.
                number = new Complex(Double.parseDouble(token.text), 0);
            } catch (NumberFormatException e) {
                throw new ExpressionParserException("Invalid number", token);
            }
            return () -> number;
        }
        // Brackets add no node of their own and return the inner tree as it is; they only change
        // the grouping.
        if (accept("(")) {
            Expression<Complex> inner = parseSum();
            expectClosingBracket();
            return inner;
        }
        if (token.type != Token.Type.NAME) {
            throw new ExpressionParserException("Expected a value", token);
        }
        ++position;
        final String name = token.text;
        if (FUNCTIONS.contains(name)) {
            // A function name without a bracket, as in sin 2, fails here instead of being looked
            // up as a variable.
            if (!accept("(")) {
                throw new ExpressionParserException("Expected ( after " + name, peek());
            }
            final Expression<Complex> argument = parseSum();
            expectClosingBracket();
            return () -> apply(name, argument.value());
        }
        // Variables are checked before the constants, so a map entry named i, pi or e hides that
        // constant.
        final Variable<Complex> variable = variables.get(name);
        if (variable != null) {
            // The Variable itself is kept rather than its current value, so each evaluation reads
            // what it holds at that moment and goes through its self-reference check.
            return variable::value;
        }
        switch (name) {
            case "i": return () -> Complex.I;
            case "pi": return () -> new Complex(Math.PI, 0);
            case "e": return () -> new Complex(Math.E, 0);
        }
        throw new ExpressionParserException("Unknown name", token);
    }

    private void expectClosingBracket() throws ExpressionParserException {
        if (!accept(")")) {
            throw new ExpressionParserException("Expected )", peek());
        }
    }

    /**
     * Only names from FUNCTIONS reach this method, so the default branch is taken just for tan.
     */
    private static Complex apply(String function, Complex z) {
        switch (function) {
            case "re": return new Complex(z.re(), 0);
            case "im": return new Complex(z.im(), 0);
            case "mod": return z.mod();
            case "arg": return z.arg();
            case "conj": return z.conj();
            case "sqrt": return z.sqrt();
            case "exp": return z.exp();
            case "ln": return z.ln();
            case "sin": return z.sin();
            case "cos": return z.cos();
            default: return z.tan();
        }
    }
}
