/*
 * Entry row status codes; COMMON is stored as the code "A", read through getVal.
 */
package kd.scm.common.enums;

/**
 * 分录行状态
 */
public enum BillEntryStatusEnum {
    COMMON("A");

    private final String val;

    BillEntryStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
