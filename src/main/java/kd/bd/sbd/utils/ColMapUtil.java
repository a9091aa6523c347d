/*
 * Resolves field paths against the main entity type of the bill picked on a colmap row. ownerOf
 * finds the header or entry entity that holds a non-entry property named by the path's last
 * segment, and the public methods turn that owner into either a key path or a caption path.
 */
package kd.bd.sbd.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.IFormView;

/**
 * 收付款维度成员：维度映射分录（colmap）的字段路径工具
 */
public final class ColMapUtil {

    private ColMapUtil() {
    }

    /**
     * 维度映射行所选业务单据的主实体类型；行无单据时为 null
     */
    public static MainEntityType getMainEntityType(IDataModel model, IFormView view, int row) {
        // A negative row returns null before the model is read.
        if (row < 0) {
            return null;
        }
        DynamicObject bill = (DynamicObject) model.getValue("businessbill", row);
        return bill == null ? null : EntityMetadataCache.getDataEntityType(bill.getString("id"));
    }

    /**
     * 字段完整标识 entryKey.fieldKey（表头字段为 fieldKey）；name 可为字段标识或路径，类型无此字段时为 null
     */
    public static String getFullCol(MainEntityType type, String name) {
        EntityType owner = ownerOf(type, name);
        if (owner == null) {
            return null;
        }
        String field = lastPart(name);
        // Header fields keep the bare key, while entry fields get the owner's name as a prefix:
        // "f" found in entry e gives "e.f", and "f" found on the header gives "f".
        return owner == type ? field : owner.getName() + "." + field;
    }

    /**
     * 字段显示路径：分录名称.字段名称（表头字段为字段名称）；类型无此字段时为 null
     */
    public static String getColFullName(MainEntityType type, String key) {
        EntityType owner = ownerOf(type, key);
        if (owner == null) {
            return null;
        }
        String caption = owner.getProperties().get(lastPart(key)).getDisplayName();
        return owner == type ? caption : owner.getDisplayName() + "." + caption;
    }

    /** 字段所在实体：路径给出分录时只在该分录中找 */
    private static EntityType ownerOf(MainEntityType type, String name) {
        if (type == null || name == null) {
            return null;
        }
        // For "a.b.c" the entry filter is "b" and the field is "c". With no dot any entity may
        // match, and the first one met in getAllEntities order wins.
        int dot = name.lastIndexOf('.');
        String entry = dot < 0 ? null : lastPart(name.substring(0, dot));
        String field = lastPart(name);
        for (EntityType et : type.getAllEntities().values()) {
            IDataEntityProperty p = et.getProperties().get(field);
            // Entry properties are skipped so that an entry's own key never counts as a field, and
            // entry names are compared case-insensitively.
            if (p != null && !(p instanceof EntryProp) && (entry == null || entry.equalsIgnoreCase(et.getName()))) {
                return et;
            }
        }
        return null;
    }

    private static String lastPart(String path) {
        return path.substring(path.lastIndexOf('.') + 1);
    }
}
