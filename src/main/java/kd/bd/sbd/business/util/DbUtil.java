/*
 * Passes straight through to the platform's DB.queryDataSet, so the app's raw SQL queries go
 * through one method.
 */
package kd.bd.sbd.business.util;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/** Raw SQL access of the app. */
public final class DbUtil {
    private DbUtil() {
    }

    /** Runs the SQL on the given database route; the caller closes the returned DataSet. */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return DB.queryDataSet(algoKey, route, sql);
    }
}
