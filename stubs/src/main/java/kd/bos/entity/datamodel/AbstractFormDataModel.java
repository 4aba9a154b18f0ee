// Stand-in for the host platform: the model over one record. A field is read from the header, or
// from the current row of the entry that holds it; a set value is logged and fires propertyChanged.
package kd.bos.entity.datamodel;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.stub.Host;

public abstract class AbstractFormDataModel implements IDataModel {
    private final DynamicObject data;
    private final Map<String, Integer> currentRows = new HashMap<>();

    protected AbstractFormDataModel(DynamicObject data) {
        this.data = data;
    }

    protected abstract void log(String line);

    protected abstract void fire(PropertyChangedArgs e);

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    /** The entry that holds the field, or null for a header field. */
    public String entryOf(String field) {
        DynamicObjectType type = data.getDataEntityType();
        if (type.getProperties().containsKey(field)) {
            return null;
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty
                    && ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType().getProperties().containsKey(field)) {
                return p.getName();
            }
        }
        return null;
    }

    private DynamicObject holder(String field, int row) {
        String entry = entryOf(field);
        if (entry == null) {
            return data;
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public Object getValue(String field) {
        String entry = entryOf(field);
        return getValue(field, entry == null ? 0 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public Object getValue(String field, int row) {
        DynamicObject holder = holder(field, row);
        return holder == null ? null : holder.get(field);
    }

    @Override
    public void setValue(String field, Object value) {
        String entry = entryOf(field);
        setValue(field, value, entry == null ? 0 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public void setValue(String field, Object value, int row) {
        DynamicObject holder = holder(field, row);
        Object old = holder.get(field);
        holder.set(field, value);
        Object now = holder.get(field);
        log("set " + field + (holder == data ? "" : "[" + row + "]") + " = " + Host.show(now));
        fire(new PropertyChangedArgs(this, holder.getDataEntityType().getProperties().get(field),
                new ChangeData[] {new ChangeData(row, old, now)}));
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entry) {
        return data.getDynamicObjectCollection(entry);
    }

    @Override
    public int getEntryCurrentRowIndex(String entry) {
        return currentRows.getOrDefault(entry, 0);
    }

    @Override
    public void setEntryCurrentRowIndex(String entry, int row) {
        currentRows.put(entry, row);
    }

    @Override
    public void deleteEntryData(String entry) {
        getEntryEntity(entry).clear();
        currentRows.remove(entry);
    }

    @Override
    public int[] batchCreateNewEntryRow(String entry, TableValueSetter values) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        int[] created = new int[values.getRows().size()];
        for (int i = 0; i < created.length; i++) {
            DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
            StringBuilder line = new StringBuilder();
            for (Map.Entry<String, Object> v : values.getRows().get(i).entrySet()) {
                row.set(v.getKey(), v.getValue());
                line.append(line.length() == 0 ? "" : ", ").append(v.getKey()).append('=').append(Host.show(row.get(v.getKey())));
            }
            rows.add(row);
            created[i] = rows.size() - 1;
            log("row " + entry + "[" + created[i] + "]: " + line);
        }
        return created;
    }
}
