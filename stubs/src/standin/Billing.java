// The backend's stand-in: billing (WeChat Pay orders for the plans of the app's pricing-zh.json, their
// status, the orders list and the voice credit ledger). A plain stand-in: every order stays unpaid; only
// test code may mark one paid.
package standin;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class Billing implements StandIn.Module {
    static final int PAGE_SIZE = 20;
    /** Every order, newest first: {orderNo, owner, productId, productName, billing, videoBoost, type, amount, currency, status, createdAt, payurl, qrcode}. */
    static final List<JSONObject> ORDERS = new ArrayList<>();
    private static final String[] ORDER_FIELDS = {"orderNo", "productName", "billing", "amount", "currency", "status", "createdAt"};

    @Override public boolean handle(Call call) throws Exception {
        if (call.api("POST", "/api/payment/initiate-zpay-payment")) { initiate(call); return true; }
        if (call.api("GET", "/api/payment/voice-status")) { status(call); return true; }
        if (call.api("GET", "/api/user/orders")) { orders(call); return true; }
        if (call.api("GET", "/api/user/wallet-credits")) { credits(call); return true; }
        return false;
    }

    /** The plans the app offers: its own pricing-zh.json, read beside the stand-in. */
    static JSONArray plans() throws Exception {
        File file = new File(System.getProperty("stubs.dir", "stubs"), "../src/main/assets/pricing-zh.json");
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getJSONArray("items");
    }

    static synchronized JSONObject order(String orderNo) {
        for (JSONObject order : ORDERS) if (order.optString("orderNo").equals(orderNo)) return order;
        return null;
    }

    private static void initiate(Call call) throws Exception {
        Store.User user = call.requireUser();
        if (user == null) return;
        JSONObject body = call.json(), plan = null, period = null;
        JSONArray plans = plans();
        for (int i = 0; i < plans.length(); i++) if (plans.getJSONObject(i).optString("productId").equals(body.optString("product_id"))) plan = plans.getJSONObject(i);
        JSONArray periods = plan == null ? new JSONArray() : plan.getJSONArray("periods");
        for (int i = 0; i < periods.length(); i++) if (periods.getJSONObject(i).optString("billing").equals(body.optString("billing"))) period = periods.getJSONObject(i);
        if (period == null) { call.error(400, "Unknown plan or billing period"); return; }
        if (!body.optString("type").equals("wxpay")) { call.error(400, "Payment type not available"); return; }
        boolean boost = body.optBoolean("video_boost") && plan.optString("productType").equals("bundle") && plan.optLong("monthlyBoost") > 0;
        // The link only has the shape of a WeChat Pay code URL: it is random hex made here and
        // never registered with WeChat Pay, so scanning it cannot pay the order.
        String orderNo = Store.id("order"), link = "weixin://wxpay/bizpayurl?pr=" + Store.hex(12);
        String label = period.optString("billing").equals("year") ? "年卡" : period.optString("billing").equals("quarter") ? "季卡" : "月卡";
        JSONObject order = new JSONObject().put("orderNo", orderNo).put("owner", user.id).put("productId", plan.getString("productId"))
                .put("productName", plan.optString("title") + (boost ? " · 创作版" : "") + " · " + label).put("billing", period.optString("billing"))
                .put("videoBoost", boost).put("type", "wxpay").put("amount", period.optLong("amountFen")).put("currency", "cny")
                .put("status", "pending").put("createdAt", java.time.Instant.now().toString()).put("payurl", link).put("qrcode", link);
        synchronized (Billing.class) { ORDERS.add(0, order); }
        call.ok(new JSONObject().put("out_trade_no", orderNo).put("payurl", link).put("qrcode", link));
    }

    /** Paid only once test code has marked the order paid; the stand-in itself never does. */
    private static void status(Call call) throws Exception {
        Store.User user = call.requireUser();
        if (user == null) return;
        JSONObject order = order(call.query.getOrDefault("order_no", ""));
        if (order == null || !order.optString("owner").equals(user.id)) { call.error(404, "Order not found"); return; }
        call.ok(new JSONObject().put("order_no", order.getString("orderNo")).put("status", order.getString("status"))
                .put("paid", order.getString("status").equals("paid")));
    }

    private static void orders(Call call) throws Exception {
        Store.User user = call.requireUser();
        if (user == null) return;
        List<JSONObject> mine = new ArrayList<>();
        synchronized (Billing.class) {
            for (JSONObject order : ORDERS) if (order.optString("owner").equals(user.id)) mine.add(new JSONObject(order, ORDER_FIELDS));
        }
        page(call, mine, "orderNo", "productName");
    }

    private static void credits(Call call) throws Exception {
        Store.User user = call.requireUser();
        if (user == null) return;
        if (!call.query.getOrDefault("bucket", "").equals("voice")) { call.error(400, "Unknown bucket"); return; }
        List<JSONObject> movements;
        synchronized (Store.class) { movements = new ArrayList<>(user.ledger); }
        page(call, movements, "id", "description", "text_content");
    }

    /** Answers {items, total, page, pageSize}: the items whose {@code fields} contain the search text, one page of them. */
    private static void page(Call call, List<JSONObject> all, String... fields) throws Exception {
        String search = call.query.getOrDefault("search", "").trim().toLowerCase(Locale.ROOT);
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject item : all) for (String field : fields)
            if (item.optString(field).toLowerCase(Locale.ROOT).contains(search)) { found.add(item); break; }
        int page = Math.max(1, number(call.query.get("page"), 1)), size = Math.max(1, Math.min(100, number(call.query.get("pageSize"), PAGE_SIZE)));
        JSONArray items = new JSONArray();
        for (int i = (page - 1) * size; i < Math.min(found.size(), page * size); i++) items.put(found.get(i));
        call.ok(new JSONObject().put("items", items).put("total", found.size()).put("page", page).put("pageSize", size));
    }

    private static int number(String text, int otherwise) {
        try { return text == null ? otherwise : Integer.parseInt(text); } catch (NumberFormatException bad) { return otherwise; }
    }
}
