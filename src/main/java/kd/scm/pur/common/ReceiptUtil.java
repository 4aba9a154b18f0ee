/*
 * Supports receiving goods against purchase rows. getAvailableData keeps only the rows whose
 * receive quantity fits their open quantity. getBotpRule and toRecive talk to the external ERP
 * over HTTP, fetching its conversion rules or posting the rows as a JSON array under a chosen
 * rule. Both go through call, which joins the base address held in the scm.eas.url system property
 * with a path. Any reply other than 200, and any I/O failure, becomes a KDBizException.
 */
package kd.scm.pur.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.JacksonJsonUtil;

/**
 * 收货工具：可收货行的筛选，以及外部ERP(EAS)的转换规则与收货接口
 */
public class ReceiptUtil {

    /**
     * Keeps the rows whose receive quantity is above 0 and at most the open quantity (qty - sumreceiptqty).
     * Field names take the suffix.
     */
    public static List<DynamicObject> getAvailableData(List<DynamicObject> rows, String suffix) {
        List<DynamicObject> available = new ArrayList<>();
        for (DynamicObject row : rows) {
            BigDecimal receiveQty = row.getBigDecimal("receiveqty" + suffix);
            // Open quantity is what is still left to receive: qty 10 with 4 already received
            // leaves 6, so a receive quantity of 6 passes, while 7 or 0 does not.
            BigDecimal openQty = row.getBigDecimal("qty" + suffix).subtract(row.getBigDecimal("sumreceiptqty" + suffix));
            if (receiveQty.compareTo(BigDecimal.ZERO) > 0 && receiveQty.compareTo(openQty) <= 0) {
                available.add(row);
            }
        }
        return available;
    }

    /**
     * The external ERP's conversion rules of that kind, as JSON text: [{"number": ..., "alias": ...}].
     */
    public static String getBotpRule(List<DynamicObject> rows, String type) {
        return call("GET", "/rules?type=" + type, null);
    }

    /**
     * Receives the rows on the external ERP by the rule. Returns JSON text mapping each row's entryid to its
     * "error" and "billnumber".
     */
    public static String toRecive(List<DynamicObject> rows, String ruleNumber, String suffix) {
        List<Map<String, Object>> body = new ArrayList<>();
        for (DynamicObject row : rows) {
            Map<String, Object> item = new LinkedHashMap<>();
            // Each item carries the row's entry id, purchase bill number and receive quantity,
            // read from field names that have the suffix appended.
            item.put("entryid", row.getString("entryid" + suffix));
            item.put("pobillno", row.getString("pobillno" + suffix));
            item.put("receiveqty", row.getBigDecimal("receiveqty" + suffix));
            body.add(item);
        }
        try {
            // The rule number is URL-encoded as a query value. An IOException from encoding or
            // from JSON writing is rethrown as a business exception carrying its message.
            return call("POST", "/receive?rule=" + URLEncoder.encode(ruleNumber, "UTF-8"), JacksonJsonUtil.toJson(body));
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    private static String call(String method, String path, String body) {
        try {
            // The base address is read on every call. When the property is unset, the address
            // starts with "null", new URL throws MalformedURLException, and the catch below
            // reports it.
            HttpURLConnection con = (HttpURLConnection) new URL(System.getProperty(ApiConfigUtil.EAS_URL) + path).openConnection();
            con.setRequestMethod(method);
            // Connecting may take up to 5 seconds and each read up to 10 seconds; a timeout is an
            // IOException and is reported by the catch below.
            con.setConnectTimeout(5000);
            con.setReadTimeout(10000);
            // Only calls with a body open output and declare JSON in UTF-8; GET calls pass null
            // and send nothing.
            if (body != null) {
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = con.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // Every status other than 200 fails, other 2xx codes included, and the message names
            // the path and the status.
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new KDBizException(ResManager.loadKDString("调用EAS接口失败：{0}", "ReceiptUtil_0", "scm-pur-mobile", path + " " + con.getResponseCode()));
            }
            try (InputStream in = con.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
                // The \A delimiter matches only at the start of the input, so next() returns the
                // whole body as one token; an empty body gives an empty string.
                return scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
            }
        } catch (IOException e) {
            // I/O failures such as a refused connection or a timeout become the same business
            // exception, carrying the cause's message instead of the status.
            throw new KDBizException(ResManager.loadKDString("调用EAS接口失败：{0}", "ReceiptUtil_0", "scm-pur-mobile", e.getMessage()));
        }
    }
}
