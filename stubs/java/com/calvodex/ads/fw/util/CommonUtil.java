// Stand-in for the outside AD-sync framework: its handle on the persistence layer.
package com.calvodex.ads.fw.util;

import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataAccess;

public class CommonUtil {

    public static Persistence getPersistence() {
        return new Persistence();
    }

    /** The writes the framework's users make. */
    public static class Persistence {

        public int update(UpdateQuery query) throws Exception {
            return DataAccess.update(query);
        }
    }
}
