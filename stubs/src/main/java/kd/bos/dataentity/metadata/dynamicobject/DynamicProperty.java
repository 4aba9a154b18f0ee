// Stand-in for the host platform: a field; its kind is text, combo, decimal, long, int, date,
// the name of the base data entity it refers to, or null for a field of an open type.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.stub.Host;

public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private final String kind;

    public DynamicProperty(String name, String kind) {
        this.name = name;
        this.kind = kind;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getKind() {
        return kind;
    }

    /** The value as this field holds it: a reference given by id is loaded from the store. */
    public Object coerce(Object v) {
        if (v == null || kind == null || "date".equals(kind)) {
            return v;
        }
        if ("text".equals(kind) || "combo".equals(kind)) {
            return v.toString();
        }
        if (v instanceof DynamicObject) {
            return "long".equals(kind) ? ((DynamicObject) v).getPkValue() : v;
        }
        if ("".equals(v.toString().trim())) {
            return null;
        }
        BigDecimal n = new BigDecimal(v.toString().trim());
        switch (kind) {
            case "decimal":
                return n;
            case "long":
                return n.longValue();
            case "int":
                return n.intValue();
            default:
                return n.longValue() == 0 ? null : Host.ref(kind, n.longValue());
        }
    }
}
