// Stand-in for the Mapbox Maps SDK for Android (no registry serves it); draws no map.
package com.mapbox.mapboxsdk.style.expressions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A style expression kept as a tree: operator and arguments. */
public class Expression {
    private final String operator;
    private final Expression[] arguments;

    public Expression(String operator, Expression... arguments) {
        this.operator = operator;
        this.arguments = arguments;
    }

    /** The expression as nested arrays, operator first; literal arguments appear as their values. */
    public Object[] toArray() {
        List<Object> array = new ArrayList<>();
        array.add(operator);
        for (Expression argument : arguments) {
            array.add(argument instanceof ExpressionLiteral ? ((ExpressionLiteral) argument).literal : argument.toArray());
        }
        return array.toArray();
    }

    @Override
    public String toString() {
        // Arrays.deepToString leaves strings unquoted, so get("name") prints [get, name], while
        // the SDK's toString quotes the operator and string values, as in ["get", "name"].
        return Arrays.deepToString(toArray());
    }

    public static Expression literal(Number number) {
        return new ExpressionLiteral(number);
    }

    public static Expression literal(boolean bool) {
        return new ExpressionLiteral(bool);
    }

    public static Expression get(String key) {
        return new Expression("get", new ExpressionLiteral(key));
    }

    public static Expression zoom() {
        return new Expression("zoom");
    }

    public static Expression not(Expression input) {
        return new Expression("!", input);
    }

    public static Expression eq(Expression compareOne, Expression compareTwo) {
        return new Expression("==", compareOne, compareTwo);
    }

    public static Expression eq(Expression compareOne, boolean compareTwo) {
        return eq(compareOne, literal(compareTwo));
    }

    public static Expression match(Expression... input) {
        return new Expression("match", input);
    }

    public static Expression switchCase(Expression... input) {
        return new Expression("case", input);
    }

    public static Stop stop(Object stop, Object value) {
        return new Stop(stop, value);
    }

    public static Expression step(Expression input, Expression defaultOutput, Stop... stops) {
        List<Expression> list = new ArrayList<>(Arrays.asList(input, defaultOutput));
        for (Stop stop : stops) {
            list.add(stop.value instanceof Expression ? (Expression) stop.value : new ExpressionLiteral(stop.value));
            list.add(stop.output instanceof Expression ? (Expression) stop.output : new ExpressionLiteral(stop.output));
        }
        return new Expression("step", list.toArray(new Expression[0]));
    }

    /** A fixed value. */
    public static class ExpressionLiteral extends Expression {
        private final Object literal;

        public ExpressionLiteral(Object object) {
            super("literal");
            this.literal = object;
        }

        @Override
        public Object[] toArray() {
            return new Object[]{"literal", literal};
        }
    }

    /** An input value and the output from it on, for step. */
    public static class Stop {
        private final Object value;
        private final Object output;

        Stop(Object value, Object output) {
            this.value = value;
            this.output = output;
        }
    }
}
