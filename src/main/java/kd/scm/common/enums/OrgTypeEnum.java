/*
 * Org function type codes: PURCHASE is stored as "02" and ACCOUNTING as "10", both read through
 * getVal.
 */
package kd.scm.common.enums;

/**
 * 组织职能类型
 */
public enum OrgTypeEnum {
    PURCHASE("02"), ACCOUNTING("10");

    private final String val;

    OrgTypeEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
