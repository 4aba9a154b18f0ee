/*
 * A plain holder with getters and setters and no checks. The mobile compare tool reads its compare
 * bill after the user confirms and passes it on to be created and audited. The count and the index
 * list are kept only as the caller sets them.
 */
package kd.scm.pur.common.pojo;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 比价确认信息
 */
public class CompareConfirmInfo {

    private DynamicObject compareBill;

    private int maxCompPriceCount;

    /**
     * Stays null until it is set, so readers must handle a missing list.
     */
    private List<Integer> withoutCompPriceIdxs;

    public DynamicObject getCompareBill() {
        return compareBill;
    }

    public void setCompareBill(DynamicObject compareBill) {
        this.compareBill = compareBill;
    }

    public int getMaxCompPriceCount() {
        return maxCompPriceCount;
    }

    public void setMaxCompPriceCount(int maxCompPriceCount) {
        this.maxCompPriceCount = maxCompPriceCount;
    }

    public List<Integer> getWithoutCompPriceIdxs() {
        return withoutCompPriceIdxs;
    }

    public void setWithoutCompPriceIdxs(List<Integer> withoutCompPriceIdxs) {
        this.withoutCompPriceIdxs = withoutCompPriceIdxs;
    }
}
