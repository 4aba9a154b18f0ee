package kd.scm.pur.common.utils;

import kd.bos.dataentity.entity.DynamicObject;

public class NumberUtils {

    /** The value as a Long: a record gives its id, blank gives null. */
    public static Long getLong(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null || value.toString().trim().isEmpty()) {
            return null;
        }
        // A Number is truncated, e.g. 2.9 gives 2. Text must be an integer or it throws.
        return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
    }
}
