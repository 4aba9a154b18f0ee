/*
 * Loads the compare bills (sou_compare) whose inquiry number equals the given one, reading only
 * their id and bill number fields.
 */
package kd.scm.pur.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PurInquiryOpHelper {

    /** The compare bills made from the inquiry. */
    public static DynamicObject[] getCompareData(String inquiryNo) {
        return BusinessDataServiceHelper.load("sou_compare", "id,billno",
                new QFilter[] {new QFilter("inquiryno", "=", inquiryNo)});
    }
}
