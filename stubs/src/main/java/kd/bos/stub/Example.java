// Stand-in for the host platform: the example. It seeds the record store from example-data.json,
// opens the receive form and the compare tool as the host would, does a user's acts and prints
// each view's log.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;

import erpstub.ErpServer;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Runs the scenarios in order against one seeded store, so later ones see what earlier ones saved.
 * The receive form is opened three ways, then once more with scm.eas.url pointing at a local ERP
 * server, which is stopped and the property cleared afterwards. The compare tool then runs for a
 * partly and a fully adopted inquiry, for a repeat, and for user 2 before switching back to user
 * 1. After the runs it prints the stored receive bills, the compare bills with their row prices
 * and the quote rows' compared quantities.
 */
public class Example {
    public static final String RECEIVE_FORM = "pur_batreceive_mob";
    public static final String COMPARE_FORM = "pur_comparetool_mob";
    public static final String EAS_URL = "scm.eas.url";

    public static void main(String[] args) throws Exception {
        Host.seed("example-data.json");

        FormView scan = open("receive SO-001 from a scan, local branch", RECEIVE_FORM, params("pkId", "1"));
        scan.lookup("warehouse");
        scan.lookup("location");
        scan.click("addimg");
        scan.click("minimg");
        scan.click("addimg");
        scan.type("receiveqty", 9);
        scan.select("entryentity", 1);
        scan.type("receiveqty", 3);
        scan.type("warehouse", null);
        scan.lookup("location");
        scan.type("warehouse", 2);
        scan.type("location", 3);
        scan.type("org", null);
        scan.lookup("warehouse");
        scan.click("mbarreceive");
        print(scan);
        Host.table("im_purreceivebill").values().forEach(r -> System.out.println("  stored " + r.getString("billno")
                + " status " + r.getString("billstatus") + ", rows " + r.getDynamicObjectCollection("billentry").size()));

        FormView list = open("receive SO-001 from the list", RECEIVE_FORM, params("pkId", "1", "fromType", "list"));
        list.click("mbarreceive");
        print(list);

        print(open("receive SO-002, all rows closed", RECEIVE_FORM, params("pkId", "2")));

        HttpServer erp = ErpServer.start(Collections.singletonMap("RC01", "EAS采购收货"));
        System.setProperty(EAS_URL, "http://127.0.0.1:" + erp.getAddress().getPort());
        try {
            FormView eas = open("receive SO-001 on the external ERP (EAS branch)", RECEIVE_FORM, params("pkId", "1"));
            eas.click("mbarreceive");
            print(eas);
        } finally {
            System.clearProperty(EAS_URL);
            erp.stop(0);
        }

        FormView partial = open("compare INQ-001, row 2 not adopted", COMPARE_FORM, params("pkId", "2001", "quotecustomparams", quoteParams(2001, 40011L)));
        partial.click("last");
        partial.click("finish");
        partial.answer("compareConfirmCB", MessageBoxResult.Yes);
        print(partial);

        FormView full = open("compare INQ-002, all rows adopted", COMPARE_FORM, params("pkId", "2002", "quotecustomparams", quoteParams(2002, 41011L, 41022L, 41013L)));
        full.click("next");
        full.click("next");
        full.click("next");
        full.click("last");
        full.click("next");
        full.click("finish");
        print(full);
        for (DynamicObject bill : Host.table("sou_compare").values()) {
            System.out.println("  stored " + bill.getString("billno") + " of " + bill.getString("inquiryno") + " status " + bill.getString("billstatus"));
            for (DynamicObject row : bill.getDynamicObjectCollection("materialentry")) {
                StringBuilder line = new StringBuilder("   ");
                for (String f : "material,supplier,taxprice,hisminprice,lastcompareprice,minprice,maxprice,newprice,avgprice,quote1,quote2".split(",")) {
                    line.append(' ').append(f).append('=').append(Host.show(row.get(f)));
                }
                System.out.println(line);
            }
        }
        Host.table("sou_quote").values().forEach(q -> q.getDynamicObjectCollection("materialentry").forEach(row ->
                System.out.println("  " + q.getString("billno") + " row " + row.getPkValue() + " sumcompareqty " + Host.show(row.get("sumcompareqty")))));

        FormView again = open("compare INQ-002 again", COMPARE_FORM, params("pkId", "2002", "quotecustomparams", quoteParams(2002, 41011L)));
        again.click("finish");
        print(again);
        RequestContext.get().setUserId("2");
        FormView noRight = open("compare INQ-001 as a user without the view right", COMPARE_FORM, params("pkId", "2001", "quotecustomparams", quoteParams(2001, 40011L)));
        noRight.click("finish");
        print(noRight);
        RequestContext.get().setUserId("1");
    }

    private static FormView open(String title, String formId, Map<String, Object> params) {
        System.out.println("== " + title);
        return FormView.open(formId, params);
    }

    private static void print(FormView view) {
        view.getLog().forEach(line -> System.out.println("  " + line));
    }

    public static Map<String, Object> params(Object... keyValues) {
        Map<String, Object> params = new LinkedHashMap<>();
        // Keys sit at even and values at odd positions; an odd count of arguments throws
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put((String) keyValues[i], keyValues[i + 1]);
        }
        return params;
    }

    /**
     * The custom param "quotecustomparams" as the opener of the compare tool builds it: for each row index of
     * the inquiry, its audited quote rows from sou_quote, those with the given entry ids adopted ("isadopt" 1).
     */
    public static String quoteParams(long inquiryId, Long... adoptedEntryIds) throws Exception {
        DynamicObject inquiry = Host.ref("sou_inquiry", inquiryId);
        DynamicObjectCollection quotes = QueryServiceHelper.query("sou_quote", "id billid,materialentry.id entryid,"
                + "materialentry.srcentryid srcentryid,supplier,curr,materialentry.material material,materialentry.unit unit,"
                + "materialentry.qty cfmqty,materialentry.qty inquiryqty,materialentry.price cfmprice,materialentry.taxprice cfmtaxprice,"
                + "materialentry.taxrateid cfmtaxrateid,materialentry.taxrate cfmtaxrate,materialentry.taxamount taxamount",
                new QFilter[] {new QFilter("inquiryno", "=", inquiry.getString("billno"))});
        Map<String, List<Map<String, Object>>> byRow = new LinkedHashMap<>();
        DynamicObjectCollection rows = inquiry.getDynamicObjectCollection("materialentry");
        for (int i = 0; i < rows.size(); i++) {
            List<Map<String, Object>> choices = new ArrayList<>();
            for (DynamicObject quote : quotes) {
                if (quote.getLong("srcentryid") == rows.get(i).getLong("id")) {
                    Map<String, Object> choice = new LinkedHashMap<>();
                    quote.getDataEntityType().getProperties().forEach(p -> choice.put(p.getName(), quote.get(p.getName())));
                    choice.put("isadopt", Arrays.asList(adoptedEntryIds).contains(quote.getLong("entryid")) ? "1" : "0");
                    choices.add(choice);
                }
            }
            byRow.put(String.valueOf(i), choices);
        }
        return Host.JSON.writeValueAsString(byRow);
    }
}
