/*
 * Runs the upgrade in three bulk reads: the files with their final audit trail ids, then the
 * bd_snmovetrack_rel rows with those ids, then the bd_snmovetrack rows those links point to. Each
 * file that passes the link check is given its track's keeporg, warehouse and location, and all
 * changed files are saved in one call. Afterwards the im_invdbparam row keyed isSnMainCurOrgUp is
 * set to "1", so the flag is raised even when nothing changed.
 */
package kd.bd.sbd.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Upgrade of the serial-number master files' "current org": each file takes the keep org, warehouse
 * and location of its final move track (final audit trail -> bd_snmovetrack_rel -> bd_snmovetrack).
 */
public class SnMainfileNewHelp {

    public static void snMainFileUpgradeExecute() {
        DynamicObject[] files = BusinessDataServiceHelper.load("bd_snmainfile",
                "id,finalaudittrailid,curinvorg,curwarehous,curlocation", null);
        List<Object> relIds = new ArrayList<>(files.length);
        for (DynamicObject file : files) {
            relIds.add(file.getLong("finalaudittrailid"));
        }
        // final audit trail id -> track id, kept only when the link belongs to that file
        Map<Long, Long> relToTrack = new HashMap<>();
        // This map is keyed like relToTrack and lets the loop below drop a link whose snmainfileid
        // names some other file.
        Map<Long, Long> relToFile = new HashMap<>();
        for (DynamicObject rel : QueryServiceHelper.query("bd_snmovetrack_rel", "id,snmainfileid,trackid",
                new QFilter[]{new QFilter("id", "in", relIds)})) {
            relToTrack.put(rel.getLong("id"), rel.getLong("trackid"));
            relToFile.put(rel.getLong("id"), rel.getLong("snmainfileid"));
        }
        // Keyed by each track's primary key, which the loop below looks up with the trackid values
        // held in relToTrack.
        Map<Object, DynamicObject> tracks = new HashMap<>();
        for (DynamicObject track : BusinessDataServiceHelper.load("bd_snmovetrack", "id,keeporg,warehouse,location",
                new QFilter[]{new QFilter("id", "in", relToTrack.values())})) {
            tracks.put(track.getPkValue(), track);
        }
        List<DynamicObject> changed = new ArrayList<>();
        for (DynamicObject file : files) {
            long relId = file.getLong("finalaudittrailid");
            DynamicObject track = tracks.get(relToTrack.get(relId));
            // A file is skipped when no link row has its final audit trail id, when the linked
            // track was not loaded, or when the link belongs to another file, for example file 5
            // pointing at a link whose snmainfileid is 6.
            if (track == null || !Long.valueOf(file.getLong("id")).equals(relToFile.get(relId))) {
                continue;
            }
            file.set("curinvorg", track.get("keeporg"));
            file.set("curwarehous", track.get("warehouse"));
            file.set("curlocation", track.get("location"));
            changed.add(file);
        }
        // Saving is skipped when no file changed.
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
        DynamicObject param = BusinessDataServiceHelper.loadSingle("im_invdbparam", "key,value",
                new QFilter[]{new QFilter("key", "=", "isSnMainCurOrgUp")});
        if (param != null) {
            param.set("value", "1");
            SaveServiceHelper.save(new DynamicObject[]{param});
        }
    }
}
