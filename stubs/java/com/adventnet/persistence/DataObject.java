// Stand-in for the outside persistence library: an ordered set of rows grouped by table name (case-insensitive),
// tracking per-row state (loaded / new / modified / deleted) for DataAccess.add/update.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import java.util.Iterator;
import java.util.List;

public interface DataObject extends Cloneable {
    /** True when the table has at least one (non-deleted) row. */
    boolean containsTable(String table);
    /** Iterator over a snapshot of the table's rows; empty when absent. */
    Iterator getRows(String table) throws DataAccessException;
    /** Rows of the table matching the criteria (criteria may name another table of this DO). */
    Iterator getRows(String table, Criteria criteria) throws DataAccessException;
    /** As getRows(table, criteria), relating the criteria's table through the given join. */
    Iterator getRows(String table, Criteria criteria, Join join) throws DataAccessException;
    Row getRow(String table) throws DataAccessException;
    Row getRow(String table, Criteria criteria) throws DataAccessException;
    Row getFirstRow(String table) throws DataAccessException;
    Object getFirstValue(String table, String column) throws DataAccessException;
    Object getValue(String table, String column, Criteria criteria) throws DataAccessException;
    /** Row count of the table, -1 when the table has no rows. */
    int size(String table);
    boolean isEmpty();
    void addRow(Row row) throws DataAccessException;
    void updateRow(Row row) throws DataAccessException;
    void deleteRow(Row row) throws DataAccessException;
    /** Row of the template's table whose values equal every value set in the template, or null. */
    Row findRow(Row template) throws DataAccessException;
    /** Adds the other DO's rows, skipping rows whose primary key is already present. */
    void merge(DataObject other) throws DataAccessException;
    DataObject getDataObject(String table, Criteria criteria) throws DataAccessException;
    /** The row plus the rows of the listed tables related to it (transitively) by foreign keys / joins. */
    DataObject getDataObject(List tableNames, Row row) throws DataAccessException;
    Object clone();
    /** Rows of this DO that are missing from, or differ in, the other DO. */
    DataObject diff(DataObject other) throws DataAccessException;
}
