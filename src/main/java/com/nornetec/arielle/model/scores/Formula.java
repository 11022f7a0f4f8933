/*
 * Parses formula text once by recursive descent into a tree of lambdas, then evaluates that tree
 * against name bindings as often as needed. parse reads the text with Parser, collects every
 * non-function name and checks that the whole text was consumed; evaluate gives each name node a
 * lookup into the bindings map. Every node returns a Value: operators collapse lists to their mean
 * through scalar, while function calls keep every element.
 */
package com.nornetec.arielle.model.scores;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * A parsed score formula: numbers, names, + - * /, unary minus, parentheses and the functions
 * mean, hmean (harmonic mean), min and max of one or more arguments. A name may stand for a list of
 * values; functions take lists flattened, and arithmetic takes a list's mean.
 */
final class Formula {

    /**
     * A scalar, or a list of values (a name bound over passes).
     */
    static final class Value {
        /**
         * Not copied; a list Value shares the array its creator built.
         */
        final double[] values;
        final boolean list;

        Value(double[] values, boolean list) {
            this.values = values;
            this.list = list;
        }

        static Value of(double value) {
            return new Value(new double[]{value}, false);
        }

        /**
         * A list acts as its mean, so [2, 4] gives 3; an empty list gives NaN from 0/0.
         */
        double scalar() {
            return list ? mean(values) : values[0];
        }
    }

    private interface Node {
        Value evaluate(Function<String, Value> names);
    }

    private final Node root;
    /**
     * Deduplicated and in first-use order; function names are not included, so min(a, a) yields
     * just a.
     */
    private final ImmutableSet<String> names;

    private Formula(Node root, ImmutableSet<String> names) {
        this.root = root;
        this.names = names;
    }

    /**
     * The names the formula uses.
     */
    ImmutableSet<String> getNames() {
        return names;
    }

    /**
     * The formula's value; every name must be bound. Not finite when it divides by zero.
     */
    double evaluate(Map<String, Value> bindings) {
        // The root's Value is reduced with scalar, so a formula that is a bare list name yields
        // that list's mean.
        return root.evaluate(bindings::get).scalar();
    }

    /**
     * Throws IllegalArgumentException for text that is not a formula.
     */
    static Formula parse(String text) {
        Parser parser = new Parser(text);
        Node root = parser.expression();
        // peek has already skipped trailing whitespace, so anything left is a real stray
        // character; for example, "a b" fails at b.
        if (parser.position < text.length()) {
            throw parser.error("unexpected '" + text.charAt(parser.position) + "'");
        }
        return new Formula(root, ImmutableSet.copyOf(parser.names));
    }

    private static double mean(double[] values) {
        double sum = 0;
        for (double value : values) {
            sum += value;
        }
        return sum / values.length;
    }

    private static double function(String name, double[] args) {
        switch (name) {
            case "mean":
                return mean(args);
            case "hmean":
                double inverseSum = 0;
                for (double value : args) {
                    // A zero argument makes inverseSum infinite and the result 0. Example hmean(2,
                    // 6): 1/2 + 1/6 = 2/3, and 2 / (2/3) = 3.
                    inverseSum += 1 / value;
                }
                return args.length / inverseSum;
            case "min":
                // Starting from the opposite infinity means an empty argument list gives +Infinity
                // here and -Infinity for max.
                double min = Double.POSITIVE_INFINITY;
                for (double value : args) {
                    min = Math.min(min, value);
                }
                return min;
            // Only max reaches this branch, because call rejects names outside FUNCTIONS.
            default:
                double max = Double.NEGATIVE_INFINITY;
                for (double value : args) {
                    max = Math.max(max, value);
                }
                return max;
        }
    }

    private static final class Parser {
        private static final ImmutableSet<String> FUNCTIONS = ImmutableSet.of("mean", "hmean", "min", "max");

        private final String text;
        private int position;
        /**
         * Every variable reference in reading order, duplicates included; parse removes the
         * duplicates.
         */
        private final List<String> names = new ArrayList<>();

        Parser(String text) {
            this.text = text;
        }

        IllegalArgumentException error(String message) {
            return new IllegalArgumentException("Formula '" + text + "' at " + position + ": " + message);
        }

        private char peek() {
            // Skipping whitespace here, and moving position past it, lets every other method
            // ignore spaces; '\0' marks the end of the text.
            while (position < text.length() && Character.isWhitespace(text.charAt(position))) {
                position++;
            }
            return position < text.length() ? text.charAt(position) : '\0';
        }

        private boolean accept(char c) {
            if (peek() == c) {
                position++;
                return true;
            }
            return false;
        }

        Node expression() {
            Node left = term();
            while (true) {
                if (accept('+')) {
                    // The operands are copied into effectively final locals because left is
                    // reassigned on each round. Building nodes this way makes the operators
                    // left-associative, so 8-3-2 is (8-3)-2 = 3.
                    Node l = left, r = term();
                    left = names -> Value.of(l.evaluate(names).scalar() + r.evaluate(names).scalar());
                } else if (accept('-')) {
                    Node l = left, r = term();
                    left = names -> Value.of(l.evaluate(names).scalar() - r.evaluate(names).scalar());
                } else {
                    return left;
                }
            }
        }

        private Node term() {
            // Called below expression, so * and / bind tighter: 1+2*3 is 1+(2*3) = 7.
            Node left = unary();
            while (true) {
                if (accept('*')) {
                    Node l = left, r = unary();
                    left = names -> Value.of(l.evaluate(names).scalar() * r.evaluate(names).scalar());
                } else if (accept('/')) {
                    Node l = left, r = unary();
                    left = names -> Value.of(l.evaluate(names).scalar() / r.evaluate(names).scalar());
                } else {
                    return left;
                }
            }
        }

        private Node unary() {
            // The recursion allows repeated signs, so --2 evaluates to 2. The minus binds tighter
            // than *, so -a*b is (-a)*b.
            if (accept('-')) {
                Node operand = unary();
                return names -> Value.of(-operand.evaluate(names).scalar());
            }
            return primary();
        }

        private Node primary() {
            char c = peek();
            if (accept('(')) {
                Node inner = expression();
                if (!accept(')')) {
                    throw error("missing ')'");
                }
                return inner;
            }
            int start = position;
            // Only digits and dots are read, with no sign or exponent. "1e3" reads 1 and then
            // stops at e, while "1.2.3" or a lone "." fails with bad number.
            if (Character.isDigit(c) || c == '.') {
                while (position < text.length() && (Character.isDigit(text.charAt(position)) || text.charAt(position) == '.')) {
                    position++;
                }
                try {
                    Value number = Value.of(Double.parseDouble(text.substring(start, position)));
                    return names -> number;
                } catch (NumberFormatException e) {
                    throw error("bad number");
                }
            }
            if (Character.isLetter(c) || c == '_') {
                while (position < text.length() && (Character.isLetterOrDigit(text.charAt(position)) || text.charAt(position) == '_')) {
                    position++;
                }
                String name = text.substring(start, position);
                // A name followed by '(' (spaces allowed in between) is a call and is not recorded
                // as a variable name.
                if (accept('(')) {
                    return call(name);
                }
                names.add(name);
                // The name is looked up at evaluation time, so one parsed formula can be evaluated
                // against each pass's bindings.
                return bindings -> bindings.apply(name);
            }
            throw error(c == '\0' ? "unexpected end" : "unexpected '" + c + "'");
        }

        private Node call(String function) {
            if (!FUNCTIONS.contains(function)) {
                throw error("unknown function " + function);
            }
            List<Node> args = new ArrayList<>();
            // At least one argument is required; "min()" fails in primary with unexpected ')'.
            do {
                args.add(expression());
            } while (accept(','));
            if (!accept(')')) {
                throw error("missing ')'");
            }
            ImmutableList<Node> arguments = ImmutableList.copyOf(args);
            return names -> {
                // Arguments are flattened. With a = [2, 4] and b = 9, mean(a, b) is 15 / 3 = 5,
                // whereas a + b is 3 + 9 = 12.
                List<Double> flat = new ArrayList<>();
                for (Node arg : arguments) {
                    for (double value : arg.evaluate(names).values) {
                        flat.add(value);
                    }
                }
                return Value.of(function(function, flat.stream().mapToDouble(Double::doubleValue).toArray()));
            };
        }
    }
}
