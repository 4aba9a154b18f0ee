// Stand-in for the host platform: pushes source bills to new target bills by an enabled rule:
// one target per source bill, header and selected entry rows copied by field name, each row linked
// back to its source through srcbillid and srcentryid.
package kd.bos.servicehelper.botp;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.stub.Host;

/**
 * Finds the enabled rule with the requested id among the stored rules of the entity pair and
 * groups the selected rows by source bill id in first-seen order. It then builds one unsaved
 * target per bill from that bill's chosen rows, under the last selected row's entry key. A missing
 * rule or an empty selection returns a result with a message, one report and no targets. Unlike
 * the platform, which maps fields by the rule's settings, the rule here only gates the push.
 */
public class ConvertServiceHelper {
    public static ConvertOperationResult push(PushArgs args) {
        ConvertOperationResult result = new ConvertOperationResult();
        ConvertRuleElement rule = null;
        List<ConvertRuleElement> rules = ConvertMetaServiceHelper.loadRules(args.getSourceEntityNumber(), args.getTargetEntityNumber());
        for (ConvertRuleElement r : rules == null ? Collections.<ConvertRuleElement>emptyList() : rules) {
            if (r.getId().equals(args.getRuleId()) && r.isEnabled()) {
                rule = r;
            }
        }
        if (rule == null) {
            result.setMessage("no enabled rule " + args.getRuleId());
            result.getReports().add(new SourceBillReport("rule " + args.getRuleId() + " is missing or disabled"));
            return result;
        }
        Map<Long, Set<Long>> selected = new LinkedHashMap<>();
        String entryKey = null;
        for (ListSelectedRow row : args.getSelectedRows()) {
            entryKey = row.getEntryEntityKey();
            selected.computeIfAbsent(Long.valueOf(row.getPrimaryKeyValue().toString()), k -> new LinkedHashSet<>())
                    .add(Long.valueOf(row.getEntryPrimaryKeyValue().toString()));
        }
        if (selected.isEmpty()) {
            result.setMessage("nothing selected");
            result.getReports().add(new SourceBillReport("no source rows to push"));
            return result;
        }
        for (Map.Entry<Long, Set<Long>> sel : selected.entrySet()) {
            DynamicObject source = Host.ref(args.getSourceEntityNumber(), sel.getKey());
            DynamicObject target = new DynamicObject(EntityMetadataCache.getDataEntityType(args.getTargetEntityNumber()));
            copyFields(source, target);
            DynamicObjectCollection rows = target.getDynamicObjectCollection(entryKey);
            for (DynamicObject srcRow : source.getDynamicObjectCollection(entryKey)) {
                if (sel.getValue().contains(srcRow.getLong("id"))) {
                    DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
                    copyFields(srcRow, row);
                    row.set("srcbillid", source.getPkValue());
                    row.set("srcentryid", srcRow.getPkValue());
                    rows.add(row);
                }
            }
            result.getTargets().add(target);
        }
        return result;
    }

    private static void copyFields(DynamicObject from, DynamicObject to) {
        for (IDataEntityProperty p : from.getDataEntityType().getProperties()) {
            String name = p.getName();
            if (!(p instanceof DynamicCollectionProperty) && from.get(name) != null
                    && !"id".equals(name) && !"billno".equals(name) && !"billstatus".equals(name)) {
                to.set(name, from.get(name));
            }
        }
    }
}
