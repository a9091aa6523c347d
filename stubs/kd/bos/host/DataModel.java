// Stand-in of the kd.bos platform: a form's data model. Outside its init state, a changed value
// raises propertyChanged on the form's plug-ins.
package kd.bos.host;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.property.BasedataProp;

public class DataModel implements IDataModel {
    private final FormView view;
    private final MainEntityType type;
    private DynamicObject data;
    private int init;
    private boolean changed;
    private final Map<String, Integer> currentRows = new HashMap<>();

    public DataModel(FormView view, MainEntityType type) {
        this.view = view;
        this.type = type;
        this.data = new DynamicObject(type);
    }

    public void setData(DynamicObject data) {
        this.data = data;
        currentRows.clear();
    }

    /** The entry whose rows hold a field, or null for a field of the main entity. */
    public EntityType entryOf(String key) {
        String name = key.toLowerCase().endsWith("_id") && property(type, key) == null ? key.substring(0, key.length() - 3) : key;
        for (EntityType t : type.getAllEntities().values()) {
            if (property(t, name) != null || t != type && t.getName().equalsIgnoreCase(name)) {
                return t == type ? null : t;
            }
        }
        return null;
    }

    private static IDataEntityProperty property(EntityType t, String name) {
        return t.getProperties().get(name);
    }

    public IDataEntityProperty findProperty(String key) {
        IDataEntityProperty p = type.findProperty(key);
        return p != null ? p : type.findProperty(key.replaceAll("(?i)_id$", ""));
    }

    public Object getValue(String key) {
        EntityType entry = entryOf(key);
        if (entry == null) {
            return data.get(key);
        }
        int row = getEntryCurrentRowIndex(entry.getName());
        return row < 0 ? null : getValue(key, row);
    }

    public Object getValue(String key, int row) {
        EntityType entry = entryOf(key);
        return entry == null ? data.get(key) : getEntryEntity(entry.getName()).get(row).get(key);
    }

    public void setValue(String key, Object value) {
        EntityType entry = entryOf(key);
        setValue(key, value, entry == null ? -1 : getEntryCurrentRowIndex(entry.getName()));
    }

    public void setValue(String key, Object value, int row) {
        EntityType entry = entryOf(key);
        DynamicObject target = entry == null ? data : getEntryEntity(entry.getName()).get(row);
        Object old = target.get(key);
        target.set(key, value);
        Object now = target.get(key);
        if (same(old, now)) {
            return;
        }
        if (init == 0) {
            changed = true;
            IDataEntityProperty p = findProperty(key);
            view.fireChanged(p, new ChangeData(target, entry == null ? 0 : row, old, now));
        }
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(Store.key(((DynamicObject) a).getPkValue()), Store.key(((DynamicObject) b).getPkValue()));
        }
        return Objects.equals(a, b);
    }

    public DynamicObjectCollection getEntryEntity(String entryKey) {
        EntityType entry = type.getAllEntities().get(entryKey);
        if (entry != null && entry.getParent() != type) {
            int parentRow = getEntryCurrentRowIndex(entry.getParent().getName());
            return getEntryEntity(entry.getParent().getName()).get(parentRow).getDynamicObjectCollection(entryKey);
        }
        return data.getDynamicObjectCollection(entryKey);
    }

    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        return getEntryEntity(entryKey).get(row);
    }

    public int getEntryCurrentRowIndex(String entryKey) {
        int size = getEntryEntity(entryKey).size();
        Integer row = currentRows.get(entryKey);
        return row != null && row < size ? row : size > 0 ? 0 : -1;
    }

    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.addNew();
        changed = init == 0 || changed;
        currentRows.put(entryKey, rows.size() - 1);
        return rows.size() - 1;
    }

    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    public void deleteEntryRows(String entryKey, int[] rows) {
        DynamicObjectCollection all = getEntryEntity(entryKey);
        int[] sorted = rows.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            all.remove(sorted[i]);
        }
        changed = init == 0 || changed;
    }

    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        changed = init == 0 || changed;
    }

    public void beginInit() {
        init++;
    }

    public void endInit() {
        init = Math.max(0, init - 1);
    }

    public void setDataChanged(boolean changed) {
        this.changed = changed;
    }

    public boolean getDataChanged() {
        return changed;
    }

    public DynamicObject getDataEntity() {
        return data;
    }

    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    public MainEntityType getDataEntityType() {
        return type;
    }

    /** True when a field of the main entity holds nothing (empty text, no base data, no number). */
    public boolean isEmpty(String key) {
        Object v = data.get(key);
        DynamicProperty p = type.getProperty(key);
        return v == null || v.toString().trim().isEmpty() || (!(p instanceof BasedataProp) && v instanceof Number && ((Number) v).doubleValue() == 0);
    }
}
