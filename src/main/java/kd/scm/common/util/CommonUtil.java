package kd.scm.common.util;

import java.math.BigDecimal;

public class CommonUtil {

    /** The value as a BigDecimal; null or blank gives ZERO. */
    public static BigDecimal getBigDecimalPro(Object value) {
        if (value == null || value.toString().trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        // Text is trimmed first. Non-numeric text throws NumberFormatException rather than giving
        // ZERO.
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString().trim());
    }
}
