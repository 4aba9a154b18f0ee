/*
 * Adds quantities onto entry rows of stored bills, but only when the operation is an audit. For
 * each entry key it loads the bills that hold any of the given entry ids, with just the id and the
 * listed fields. It then adds each matching row's quantity to those fields and saves that key's
 * bills before moving to the next key.
 */
package kd.scm.common.util;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class WriteBackUtil {

    /**
     * On "audit", adds each entry id's quantity to the listed fields of the entry rows of the bills and saves them.
     *
     * @param fieldsByEntry entry key -> fields to add to
     */
    public static void writeBackBill(String entity, Map<String, List<String>> fieldsByEntry, List<Long> entryIds,
                                     Map<String, BigDecimal> qtyByEntryId, String operation) {
        // Any operation other than "audit", or a null or empty id list, changes nothing and loads
        // nothing.
        if (!"audit".equals(operation) || entryIds == null || entryIds.isEmpty()) {
            return;
        }
        for (Map.Entry<String, List<String>> entry : fieldsByEntry.entrySet()) {
            // The field list names the entry's id so that each row can be matched to its quantity,
            // followed by every field that will be added to.
            StringBuilder fields = new StringBuilder("id," + entry.getKey() + ".id");
            entry.getValue().forEach(field -> fields.append(',').append(entry.getKey()).append('.').append(field));
            DynamicObject[] bills = BusinessDataServiceHelper.load(entity, fields.toString(),
                    new QFilter[] {new QFilter(entry.getKey() + ".id", "in", entryIds)});
            for (DynamicObject bill : bills) {
                for (DynamicObject row : bill.getDynamicObjectCollection(entry.getKey())) {
                    // Quantities are keyed by the entry id as a decimal string, so row id 101
                    // looks up "101". The loaded bills also carry entry rows whose ids were not
                    // asked for, and rows without a quantity are left as they are.
                    BigDecimal qty = qtyByEntryId.get(String.valueOf(row.getLong("id")));
                    if (qty == null) {
                        continue;
                    }
                    for (String field : entry.getValue()) {
                        // Each listed field grows by the same quantity, so a field at 10 with a
                        // quantity of 25 becomes 35.
                        row.set(field, row.getBigDecimal(field).add(qty));
                    }
                }
            }
            SaveServiceHelper.save(bills);
        }
    }
}
