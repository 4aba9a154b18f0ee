package kd.scm.common.util.cal;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public class Cal4DynamicObj {

    /** Per entry row: amount = qty x price, taxamount = qty x taxprice, tax = taxamount - amount. */
    public static void calByQty(DynamicObject bill, String entryKey) {
        for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
            BigDecimal qty = row.getBigDecimal("qty");
            BigDecimal amount = qty.multiply(row.getBigDecimal("price"));
            BigDecimal taxAmount = qty.multiply(row.getBigDecimal("taxprice"));
            row.set("amount", amount);
            row.set("taxamount", taxAmount);
            // Tax is derived, not read: qty 100, price 10 and taxprice 11.3 give amount 1000,
            // taxamount 1130 and tax 130.
            row.set("tax", taxAmount.subtract(amount));
        }
    }
}
