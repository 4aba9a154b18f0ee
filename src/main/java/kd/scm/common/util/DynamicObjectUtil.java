package kd.scm.common.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectUtil {

    /** Numbers the entry's rows 1..n in "seq". */
    public static void setBillEntrySeq(DynamicObject bill, String entryKey) {
        int seq = 1;
        for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
            // Numbering follows the collection's current order, so sort or remove rows before
            // calling.
            row.set("seq", seq++);
        }
    }

    /** The type's field names, its entries and its primary key left out. */
    public static List<String> getEntryentityProperties(DynamicObjectType type) {
        List<String> names = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            // Skips nested collections and the property named exactly "id"; a key property with
            // any other name stays in the list.
            if (!(p instanceof DynamicCollectionProperty) && !"id".equals(p.getName())) {
                names.add(p.getName());
            }
        }
        return names;
    }

    /** The object's values by field name. */
    public static Map<String, Object> plainObject2Map(DynamicObject obj) {
        // LinkedHashMap keeps the type's property order.
        Map<String, Object> map = new LinkedHashMap<>();
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            map.put(p.getName(), obj.get(p.getName()));
        }
        return map;
    }

    /** The ids of a reference field over the rows, empty ones left out. */
    public static List<Long> col2ListId(DynamicObjectCollection rows, String field) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : rows) {
            long id = row.getLong(field);
            // 0 marks an empty reference here and is dropped. Duplicate ids are kept, in row
            // order.
            if (id != 0L) {
                ids.add(id);
            }
        }
        return ids;
    }
}
