// Stand-in for the host platform: a record, its values by field name. "x_id" reads and writes
// the id of reference "x"; references are held as nested records.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.stub.Host;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    private String refKey(String key) {
        if (key.endsWith("_id") && !values.containsKey(key) && !type.getProperties().containsKey(key)) {
            return key.substring(0, key.length() - 3);
        }
        return null;
    }

    public Object get(String key) {
        String ref = refKey(key);
        if (ref != null) {
            Object v = get(ref);
            return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
        }
        if (!values.containsKey(key)) {
            DynamicProperty p = type.find(key);
            if (p instanceof DynamicCollectionProperty) {
                return getDynamicObjectCollection(key);
            }
        }
        return values.get(key);
    }

    /** The n-th field of the type, as in a query row. */
    public Object get(int index) {
        return get(type.getProperties().get(index).getName());
    }

    public void set(String key, Object value) {
        String ref = refKey(key);
        if (ref != null) {
            values.put(ref, type.register(ref, false).coerce(value));
            return;
        }
        values.put(key, type.register(key, value instanceof DynamicObjectCollection).coerce(value));
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public String getString(String key) {
        Object v = get(key);
        return v == null ? null : v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
    }

    public long getLong(String key) {
        Object v = get(key);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v == null || "".equals(v.toString()) ? 0L : new BigDecimal(v.toString()).longValue();
    }

    public int getInt(String key) {
        return (int) getLong(key);
    }

    public BigDecimal getBigDecimal(String key) {
        Object v = get(key);
        return v == null || "".equals(v.toString()) ? BigDecimal.ZERO
                : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    public Date getDate(String key) {
        return (Date) get(key);
    }

    public DynamicObject getDynamicObject(String key) {
        return (DynamicObject) get(key);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        Object v = values.get(key);
        if (v == null) {
            DynamicProperty p = type.register(key, true);
            v = new DynamicObjectCollection(((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType());
            values.put(key, v);
        }
        return (DynamicObjectCollection) v;
    }

    /** A deep copy, as the store hands out and keeps. */
    public DynamicObject copy() {
        DynamicObject c = new DynamicObject(type);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection(((DynamicObjectCollection) v).getDynamicObjectType());
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(row.copy());
                }
                v = rows;
            } else if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).copy();
            }
            c.values.put(e.getKey(), v);
        }
        return c;
    }

    @Override
    public String toString() {
        return Host.show(this);
    }
}
