// Stand-in for the outside persistence library: checked exception for every database failure.
package com.adventnet.persistence;

public class DataAccessException extends Exception {
    public DataAccessException(String message) { super(message); }

    public DataAccessException(String message, Throwable cause) { super(message, cause); }

    public DataAccessException(Throwable cause) { super(cause); }
}
