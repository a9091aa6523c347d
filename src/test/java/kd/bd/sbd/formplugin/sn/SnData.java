package kd.bd.sbd.formplugin.sn;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/** Seeding of the serial-number tests: rows of the tables that the plug-ins' SQL reads. */
final class SnData {
    /** Creates the serial-number tables anew, then runs the given inserts. */
    static void tables(String... inserts) {
        String[] ddl = {"t_bd_snmainfile(fid bigint, fmasterfiletypeid bigint, ffinalaudittrailid bigint)",
                "t_bd_snmovetrack_rel(fid bigint, fsnmainfileid bigint, ftrackid bigint)",
                "t_bd_snmovetrack(fid bigint, fnowinvaccid bigint)"};
        for (String table : ddl) {
            DB.update(DBRoute.of("sys"), "drop table if exists " + table.substring(0, table.indexOf('(')));
            DB.update(DBRoute.of("sys"), "create table " + table);
        }
        for (String sql : inserts) {
            DB.update(DBRoute.of("sys"), "insert into " + sql);
        }
    }
}
