/*
 * A plain holder for the quote results gathered for one inquiry entry: prices by string key, quote
 * entry ids, the most recent quote audit date and supplier ids. Every field starts as null, and
 * the setters store what they are given without checks.
 */
package kd.scm.pur.common.pojo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 一个询价分录的报价汇总
 */
public class QuoteQueryInfo {

    /**
     * The keys are strings, so look-ups must use the same string form the producer wrote.
     */
    private Map<String, BigDecimal> priceMap;

    private List<String> quoteEntryIds;

    private Date recentQuoAuditAate;

    private List<Long> supplierIds;

    public Map<String, BigDecimal> getPriceMap() {
        return priceMap;
    }

    public void setPriceMap(Map<String, BigDecimal> priceMap) {
        this.priceMap = priceMap;
    }

    public List<String> getQuoteEntryIds() {
        return quoteEntryIds;
    }

    public void setQuoteEntryIds(List<String> quoteEntryIds) {
        this.quoteEntryIds = quoteEntryIds;
    }

    public Date getRecentQuoAuditAate() {
        return recentQuoAuditAate;
    }

    public void setRecentQuoAuditAate(Date recentQuoAuditAate) {
        this.recentQuoAuditAate = recentQuoAuditAate;
    }

    public List<Long> getSupplierIds() {
        return supplierIds;
    }

    public void setSupplierIds(List<Long> supplierIds) {
        this.supplierIds = supplierIds;
    }
}
