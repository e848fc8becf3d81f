package com.adventnet.servicedesk.tools;

import com.adventnet.persistence.DataAccess;

/**
 * Facts about the database in use.
 */
public class ConnectionUtil {

    /**
     * The product name of the database in use, in lower case (for example "h2").
     */
    public static String getActiveDBServer() throws Exception {
        return DataAccess.getConnection().getMetaData().getDatabaseProductName().toLowerCase();
    }
}
