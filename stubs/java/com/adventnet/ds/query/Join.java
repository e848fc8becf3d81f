// Stand-in for the outside persistence library: a join "base.baseCols[i] = ref.refCols[i]" (left or inner).
package com.adventnet.ds.query;

import java.util.Arrays;

public class Join {
    public static final int LEFT_JOIN = 1;
    public static final int INNER_JOIN = 2;

    private final String baseTable, refTable, baseAlias, refAlias;
    private final String[] baseCols, refCols;
    private final int type;

    public Join(String baseTable, String refTable, String[] baseCols, String[] refCols, int type) {
        this(baseTable, refTable, baseCols, refCols, baseTable, refTable, type);
    }

    public Join(String baseTable, String refTable, String[] baseCols, String[] refCols, String baseAlias, String refAlias, int type) {
        this.baseTable = baseTable;
        this.refTable = refTable;
        this.baseCols = baseCols.clone();
        this.refCols = refCols.clone();
        this.baseAlias = baseAlias == null ? baseTable : baseAlias;
        this.refAlias = refAlias == null ? refTable : refAlias;
        this.type = type;
    }

    public String getBaseTableName() { return baseTable; }
    public String getBaseTableAlias() { return baseAlias; }
    public String getReferencedTableName() { return refTable; }
    public String getReferencedTableAlias() { return refAlias; }
    public String[] getBaseTableColumns() { return baseCols.clone(); }
    public String[] getReferencedTableColumns() { return refCols.clone(); }
    public int getJoinType() { return type; }

    @Override public String toString() {
        return (type == LEFT_JOIN ? "LEFT JOIN " : "INNER JOIN ") + refTable + (refAlias.equals(refTable) ? "" : " " + refAlias)
                + " ON " + baseAlias + "." + Arrays.toString(baseCols) + "=" + refAlias + "." + Arrays.toString(refCols);
    }
}
