/*
 * Drives the mobile compare tool end to end on a seeded in-memory host. Each test opens the
 * compare form for an inquiry with a chosen set of adopted quote rows, then clicks its buttons. It
 * checks the view's log, the button states and the stored sou_compare and sou_quote records. User
 * 1 is signed back in after each test because one test switches users. The last test calls
 * exchangeTaxprice directly with its own rate cache.
 */
package kd.scm.pur.common.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageBoxResult;
import kd.bos.stub.Example;
import kd.bos.stub.FormView;
import kd.bos.stub.Host;

class PurCompareHelperTest {

    @BeforeEach
    void seed() {
        // Reseeding before every test undoes the row removals, renames, field edits and table
        // clears that tests make to the shared host tables.
        Host.seed("example-data.json");
    }

    @AfterEach
    void signInAgain() {
        // The request context outlives a test, so user 1 is restored even when a test fails after
        // switching to user 2.
        RequestContext.get().setUserId("1");
    }

    private static FormView open(long inquiryId, Long... adopted) throws Exception {
        // The adopted quote entry ids travel in quotecustomparams; with none given, the form opens
        // with nothing adopted.
        return FormView.open(Example.COMPARE_FORM, Example.params("pkId", inquiryId, "quotecustomparams", Example.quoteParams(inquiryId, adopted)));
    }

    private static DynamicObjectCollection inquiryRows(long inquiryId) {
        return Host.table("sou_inquiry").get(inquiryId).getDynamicObjectCollection("materialentry");
    }

    private static DynamicObject compareBill(String inquiryNo) {
        return Host.table("sou_compare").values().stream().filter(b -> inquiryNo.equals(b.getString("inquiryno"))).findFirst().orElse(null);
    }

    private static String state(FormView view) {
        StringBuilder s = new StringBuilder();
        // Each button adds its key, then enabled, then visible, so "lastfalsetrue" means last is
        // shown but disabled; enabled reads null when it was never set.
        for (String key : new String[] {"last", "next", "back", "finish"}) {
            s.append(key).append(view.isEnabled(key)).append(view.isVisible(key)).append(' ');
        }
        return s.toString().trim();
    }

    @Test
    void rowButtonsFollowTheCurrentRow() throws Exception {
        FormView view = open(2002);
        // On inquiry 2002's first row, last is disabled, next and back are enabled, and finish is
        // hidden.
        assertEquals("lastfalsetrue nexttruetrue backtruetrue finishnullfalse", state(view));
        assertTrue(view.getLog().contains("style last: {fc=#FFFFFF, bc=#999999}"));
        // last on the first row stays on the first row, and next then moves to the second, where
        // both arrows are enabled and last is recoloured to #276FF5.
        view.click("last");
        view.click("next");
        assertEquals("lasttruetrue nexttruetrue backtruetrue finishnullfalse", state(view));
        assertTrue(view.getLog().get(view.getLog().size() - 2).equals("style last: {fc=#FFFFFF, bc=#276FF5}"));
        // On the third and final row, next is disabled and greyed, back is hidden and finish is
        // shown.
        view.click("next");
        assertEquals("lasttruetrue nextfalsetrue backtruefalse finishtruetrue", state(view));
        assertTrue(view.getLog().get(view.getLog().size() - 1).equals("style next: {fc=#FFFFFF, bc=#999999}"));
        // next past the end leaves the index at 2.
        view.click("next");
        assertEquals(2, view.getModel().getEntryCurrentRowIndex("materialentry"));

        // With one of inquiry 2001's two rows removed, the single row is both first and last, so
        // both arrows are disabled and finish shows.
        inquiryRows(2001).remove(1);
        assertEquals("lastfalsetrue nextfalsetrue backnullfalse finishtruetrue", state(open(2001)));
        inquiryRows(2001).clear();
        // An inquiry with no rows logs no enable calls at all.
        assertFalse(open(2001).getLog().stream().anyMatch(l -> l.startsWith("enable")));
    }

    @Test
    void confirmIsRefusedWithoutNumberRightOrWhenAlreadyCompared() throws Exception {
        // The first finish on 2002 with all three rows adopted makes a compare bill, so a second
        // attempt is refused with the already-compared message.
        FormView compared = open(2002, 41011L, 41022L, 41013L);
        compared.click("finish");
        FormView again = open(2002, 41011L, 41022L, 41013L);
        again.click("finish");
        assertTrue(again.getLog().contains("confirm: 已生成比价单，不允许重复比价。"));
        // User 2 lacks the query right on compare bills, so finish stops with an error.
        RequestContext.get().setUserId("2");
        FormView noRight = open(2001, 40011L, 40012L);
        noRight.click("finish");
        assertTrue(noRight.getLog().contains("error: 您没有[比价单]的[查询]操作的功能权限。"));
        RequestContext.get().setUserId("1");
        // Without an inquiry bill number, finish is refused; none of these three attempts creates
        // a bill for INQ-001.
        Host.table("sou_inquiry").get(2001L).set("billno", null);
        FormView noNumber = open(2001, 40011L, 40012L);
        noNumber.click("finish");
        assertTrue(noNumber.getLog().contains("confirm: 未获取到询价单号。"));
        assertNull(compareBill("INQ-001"));
    }

    @Test
    void noneAdoptedIsATipAndSomeAdoptedAsksFirst() throws Exception {
        // With no row adopted, finish only shows a tip. With one of two adopted, it asks for
        // confirmation and names the unadopted row 2. A No keeps things as they are, while a Yes
        // stores the audited bill, status C, and closes the view.
        FormView none = open(2001);
        none.click("finish");
        assertTrue(none.getLog().contains("tip: 请至少采纳一个物料。"));
        FormView some = open(2001, 40011L);
        some.click("finish");
        assertTrue(some.getLog().contains("confirm compareConfirmCB:  第2行的【螺母】物料报价未采纳，是否确认完成？"));
        assertNull(compareBill("INQ-001"));
        some.answer("compareConfirmCB", MessageBoxResult.No);
        assertNull(compareBill("INQ-001"));
        some.answer("compareConfirmCB", MessageBoxResult.Yes);
        assertEquals("C", compareBill("INQ-001").getString("billstatus"));
        assertTrue(some.isClosed());
    }

    @Test
    void theConfirmTextIsCutPastFiftyCharacters() throws Exception {
        // Per the test name, the text is cut past fifty characters. With the 46-character name,
        // only row 2 is listed, followed by an ellipsis. With the 35-character name, there is room
        // for both rows 2 and 3.
        inquiryRows(2002).get(1).getDynamicObject("material").set("name", "Hexagon flange nut, self-locking, stainless A4");
        FormView view = open(2002, 41011L);
        view.click("finish");
        assertTrue(view.getLog().contains("confirm compareConfirmCB:  第2行的【Hexagon flange nut, self-locking, stainless A4】...物料报价未采纳，是否确认完成？"));
        inquiryRows(2002).get(1).getDynamicObject("material").set("name", "Hexagon flange nut, self-locking, s");
        FormView shorter = open(2002, 41011L);
        shorter.click("finish");
        assertTrue(shorter.getLog().contains("confirm compareConfirmCB:  第2行的【Hexagon flange nut, self-locking, s】、第3行的【垫圈】物料报价未采纳，是否确认完成？"));
    }

    @Test
    void allAdoptedMakesTheAuditedCompareBill() throws Exception {
        // Row 2 receives at org 2, and quote 4002's second row is set to quantity 25. The bill's
        // second row should therefore show ORG-P2, with an adopt amount of 25 x 9.6 = 240.
        inquiryRows(2001).get(1).set("entryrcvorg", Host.ref("bos_org", 2L));
        Host.table("sou_quote").get(4002L).getDynamicObjectCollection("materialentry").get(1).set("qty", new BigDecimal(25));
        FormView view = open(2001, 40011L, 40022L);
        view.click("finish");
        DynamicObject bill = compareBill("INQ-001");
        assertEquals("C", bill.getString("billstatus"));
        assertEquals("ORG-P1 CNY 2", Host.show(bill.get("org")) + " " + Host.show(bill.get("curr")) + " " + bill.getDynamicObjectCollection("quoentry").size());
        DynamicObject row = bill.getDynamicObjectCollection("materialentry").get(0);
        StringBuilder prices = new StringBuilder();
        // For the first row, taxamount 1130 = 100 x 11.3 and tax 130 = 1130 - 1000. avgprice 11.87
        // is the quotes 11.3 and 12.43 averaged, giving 11.865, then rounded.
        for (String f : "supplier,qty,taxprice,amount,tax,taxamount,hisminprice,lastcompareprice,minprice,maxprice,newprice,avgprice,quote1,quote2".split(",")) {
            prices.append(Host.show(row.get(f))).append(' ');
        }
        assertEquals("S001 100 11.3 1000 130 1130 10.5 10.5 11.3 12.43 12.43 11.87 11.3 12.43", prices.toString().trim());
        DynamicObject second = bill.getDynamicObjectCollection("materialentry").get(1);
        assertEquals("S002 8.4 9.04 9.6 ORG-P2 240", Host.show(second.get("supplier")) + " " + Host.show(second.get("hisminprice")) + " " + Host.show(second.get("minprice")) + " " + Host.show(second.get("quote2"))
                + " " + Host.show(second.get("entryrcvorg")) + " " + Host.show(bill.getDynamicObjectCollection("quoentry").get(1).get("adoptamount")));
        // Only quote 4002's adopted second row gets the write-back of 25; its first row stays at
        // 0.
        DynamicObjectCollection quoteRows = Host.table("sou_quote").get(4002L).getDynamicObjectCollection("materialentry");
        assertEquals("0 25", Host.show(quoteRows.get(0).get("sumcompareqty")) + " " + Host.show(quoteRows.get(1).get("sumcompareqty")));
        assertTrue(view.getLog().contains("success: 比价确认成功。"));
        // After success, the view opens the compare list and closes itself.
        assertTrue(view.getLog().contains("show bos_moblist pur_compare_m_list") && view.isClosed());
    }

    @Test
    void aMissingRateStopsWithBothBillsNamed() throws Exception {
        // With the rate table cleared, the compare bill's currency cannot be converted to the
        // inquiry's. Finish therefore throws, naming both bills and both currencies, and no bill
        // is saved.
        Host.table("bd_exrate").clear();
        FormView view = open(2001, 40011L, 40022L);
        KDBizException e = assertThrows(KDBizException.class, () -> view.click("finish"));
        assertTrue(e.getMessage().contains("比价单“CMP-000”结算币“美元”和询价单“INQ-001”结算币“人民币”"));
        assertNull(compareBill("INQ-001"));
    }

    @Test
    void exchangeTaxpriceConvertsOrRefusesAMissingRate() {
        PurCompareHelper helper = new PurCompareHelper();
        Map<Long, BigDecimal> cache = new HashMap<>();
        // Equal currency ids return the price as it is, keeping the scale of 3.0. Ids 2 and 1 turn
        // 3 into 21, a rate of 7 from the seeded data. The reverse pair has no rate and gives
        // null.
        assertEquals(new BigDecimal("3.0"), helper.exchangeTaxprice(1, 1, 1, new BigDecimal("3.0"), cache));
        assertEquals(0, new BigDecimal("21").compareTo(helper.exchangeTaxprice(2, 1, 1, new BigDecimal("3"), cache)));
        assertNull(helper.exchangeTaxprice(1, 2, 1, BigDecimal.ONE, cache));
        // A zero rate cached under id 3 is treated like a missing one and also gives null.
        cache.put(3L, BigDecimal.ZERO);
        assertNull(helper.exchangeTaxprice(3, 1, 1, BigDecimal.ONE, cache));
    }
}
