// Stand-in for the outside persistence library: a JTA-like user transaction bound to the calling thread.
// Between begin() and commit()/rollback() every DataAccess call on the thread uses one connection with
// auto-commit off.
package com.adventnet.persistence;

public class Transaction {
    public static final int STATUS_ACTIVE = 0;
    public static final int STATUS_NO_TRANSACTION = 6;

    static final Transaction INSTANCE = new Transaction();

    private Transaction() { }

    public void begin() throws DataAccessException { DataAccess.begin(); }

    public void commit() throws DataAccessException { DataAccess.end(true); }

    /** Rolls back the thread's transaction; does nothing when none is active. */
    public void rollback() throws DataAccessException { DataAccess.end(false); }

    public int getStatus() { return DataAccess.inTransaction() ? STATUS_ACTIVE : STATUS_NO_TRANSACTION; }
}
