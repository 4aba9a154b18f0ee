// Stand-in for the host platform: one row of a data set; empty values read as null.
package kd.bos.algo;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public class Row {
    private final DynamicObject data;

    public Row(DynamicObject data) {
        this.data = data;
    }

    public Object get(String field) {
        return data.get(field);
    }

    public Long getLong(String field) {
        return get(field) == null ? null : data.getLong(field);
    }

    public String getString(String field) {
        return data.getString(field);
    }

    public BigDecimal getBigDecimal(String field) {
        return get(field) == null ? null : data.getBigDecimal(field);
    }
}
