package kd.scm.common.util;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class ExchangeHelper {

    /** The rate from one currency to another in the exchange rate table of the org; null when the org has none. */
    public static BigDecimal getExChangeRateByOrg(Long toCurrId, Long fromCurrId, Long orgId) {
        DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bos_org", "id,exratetable");
        // A missing org and an org with no rate table both give null instead of throwing.
        if (org == null || org.getLong("exratetable") == 0L) {
            return null;
        }
        // The argument order here is from, then to, the reverse of this method's parameters. The
        // rate is taken at the current time.
        return BaseDataServiceHelper.getExchangeRate(org.getLong("exratetable"), fromCurrId, toCurrId, TimeServiceHelper.now());
    }
}
