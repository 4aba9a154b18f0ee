package kd.scm.pur.common.utils;

import kd.bos.dataentity.entity.DynamicObject;

public class MetaDataUtils {

    /** Whether the object's type has the field. */
    public static boolean isExistFieldKey(DynamicObject obj, String fieldKey) {
        // Checks only the type's declared properties, not whether a value is set.
        return obj.getDataEntityType().getProperties().containsKey(fieldKey);
    }
}
