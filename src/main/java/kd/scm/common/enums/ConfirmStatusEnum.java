/*
 * Confirmation status codes; UNCONFIRM is stored as the code "A", read through getVal.
 */
package kd.scm.common.enums;

/**
 * 确认状态
 */
public enum ConfirmStatusEnum {
    UNCONFIRM("A");

    private final String val;

    ConfirmStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
