// Stand-in for the outside persistence library: a WHERE condition tree. A leaf is (column, value, comparator,
// caseSensitive); and/or return new combined criteria. Evaluated as SQL by DataAccess and in memory by DataObject.
package com.adventnet.ds.query;

import java.util.Arrays;
import java.util.Collection;

public class Criteria implements QueryConstants, Cloneable {
    private final Column column;
    private final Object value;
    private final int comparator;
    private final boolean caseSensitive;
    private final String operator; // "AND"/"OR" for a node, null for a leaf
    private final Criteria left, right;

    public Criteria(Column column, Object value, int comparator) { this(column, value, comparator, true); }

    public Criteria(Column column, Object value, int comparator, boolean caseSensitive) {
        this.column = column;
        this.value = value;
        this.comparator = comparator;
        this.caseSensitive = caseSensitive;
        this.operator = null;
        this.left = this.right = null;
    }

    private Criteria(String operator, Criteria left, Criteria right) {
        this.column = null;
        this.value = null;
        this.comparator = -1;
        this.caseSensitive = true;
        this.operator = operator;
        this.left = left;
        this.right = right;
    }

    public Criteria and(Criteria other) { return other == null ? this : new Criteria("AND", this, other); }

    public Criteria and(Column column, Object value, int comparator) { return and(new Criteria(column, value, comparator)); }

    public Criteria or(Criteria other) { return other == null ? this : new Criteria("OR", this, other); }

    public Column getColumn() { return column; }
    public Object getValue() { return value; }
    public int getComparator() { return comparator; }
    public boolean isCaseSensitive() { return caseSensitive; }
    /** "AND" / "OR" for a combined criteria, null for a simple one. */
    public String getOperator() { return operator; }
    public Criteria getLeftCriteria() { return left; }
    public Criteria getRightCriteria() { return right; }

    /** First column named in this tree (leftmost leaf). */
    public Column firstColumn() { return operator == null ? column : left.firstColumn(); }

    @Override public String toString() {
        if (operator != null) return "(" + left + " " + operator + " " + right + ")";
        Object v = value instanceof Object[] ? Arrays.toString((Object[]) value)
                : value instanceof Collection ? value.toString() : value instanceof String ? "'" + value + "'" : value;
        String op;
        switch (comparator) {
            case EQUAL: op = value == null ? "IS" : "="; break;
            case NOT_EQUAL: op = value == null ? "IS NOT" : "<>"; break;
            case LIKE: op = "LIKE"; break;
            case NOT_LIKE: op = "NOT LIKE"; break;
            case IN: op = "IN"; break;
            case NOT_IN: op = "NOT IN"; break;
            case STARTS_WITH: op = "STARTS WITH"; break;
            case ENDS_WITH: op = "ENDS WITH"; break;
            case CONTAINS: op = "CONTAINS"; break;
            case NOT_CONTAINS: op = "NOT CONTAINS"; break;
            default: op = "?" + comparator;
        }
        return "(" + column + " " + op + " " + v + ")";
    }
}
