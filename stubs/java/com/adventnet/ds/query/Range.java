// Stand-in for the outside persistence library: result window, start 1-based, count 0 = no limit.
package com.adventnet.ds.query;

public class Range {
    private final int start, count;

    public Range(int start, int count) { this.start = start; this.count = count; }

    public int getStartIndex() { return start; }

    public int getNumberOfObjects() { return count; }

    @Override public String toString() { return "Range(" + start + "," + count + ")"; }
}
