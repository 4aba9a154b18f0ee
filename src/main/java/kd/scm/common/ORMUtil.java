package kd.scm.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ORMUtil {

    /** A new bill of the entity, or a new entry row for a name such as "sou_compare.quoentry". */
    public static DynamicObject newDynamicObject(String name) {
        // split takes a regex, so the dot is escaped; an unescaped "." would match every
        // character. Segments past the second are ignored.
        String[] parts = name.split("\\.");
        DynamicObject bill = new DynamicObject(EntityMetadataCache.getDataEntityType(parts[0]));
        if (parts.length == 1) {
            return bill;
        }
        // The row is built from the entry's item type and is not added to the bill; the bill only
        // supplies that type.
        return new DynamicObject(bill.getDynamicObjectCollection(parts[1]).getDynamicObjectType());
    }

    /** Queries with one filter per field and compare type: {field: {compareType: value}}. */
    public static DataSet queryDataSet(String entity, String fields, Map<String, Map<String, Object>> params, String orderBys) {
        List<QFilter> filters = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> param : params.entrySet()) {
            for (Map.Entry<String, Object> condition : param.getValue().entrySet()) {
                // One QFilter per (field, compare type) pair. An empty map gives an empty filter
                // array.
                filters.add(new QFilter(param.getKey(), condition.getKey(), condition.getValue()));
            }
        }
        return QueryServiceHelper.queryDataSet(ORMUtil.class.getName(), entity, fields, filters.toArray(new QFilter[0]), orderBys);
    }
}
