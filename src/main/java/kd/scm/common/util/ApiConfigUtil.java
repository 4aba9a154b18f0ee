package kd.scm.common.util;

/**
 * 外部ERP(EAS)接口配置
 */
public class ApiConfigUtil {

    /** System property holding the external ERP's address, such as http://127.0.0.1:8080. */
    public static final String EAS_URL = "scm.eas.url";

    /**
     * A property that is absent, empty or only whitespace counts as unset.
     */
    public static boolean hasEASConfig() {
        String url = System.getProperty(EAS_URL);
        return url != null && !url.trim().isEmpty();
    }
}
