// Stand-in for the host platform: the stored conversion rules ("botp_crrule") of a pair of entities.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ConvertMetaServiceHelper {
    /** The rules from source to target, or null when there are none. */
    public static List<ConvertRuleElement> loadRules(String source, String target) {
        List<ConvertRuleElement> rules = new ArrayList<>();
        for (DynamicObject rule : BusinessDataServiceHelper.load("botp_crrule", "id,name,enabled",
                new QFilter[] {new QFilter("source", "=", source).and("target", "=", target)})) {
            rules.add(new ConvertRuleElement(rule));
        }
        return rules.isEmpty() ? null : rules;
    }
}
