// Stand-in for the host platform: exchange rates, from "bd_exrate" records (table, fromcurr, tocurr, rate, date).
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataServiceHelper {
    /** The newest rate of that table from one currency to another in force on the date, or null. */
    public static BigDecimal getExchangeRate(Long tableId, Long fromCurr, Long toCurr, Date date) {
        QFilter filter = new QFilter("table", "=", tableId).and("fromcurr", "=", fromCurr).and("tocurr", "=", toCurr).and("date", "<=", date);
        DynamicObjectCollection rates = QueryServiceHelper.query("bd_exrate", "rate", new QFilter[] {filter}, "date desc");
        return rates.isEmpty() ? null : rates.get(0).getBigDecimal("rate");
    }
}
