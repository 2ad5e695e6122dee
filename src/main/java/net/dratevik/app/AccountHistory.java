/*
 * Renders one paged history list, either purchase orders or the voice-credit ledger, with a search
 * field above it. Each call clears nothing itself: it asks the activity for a new page, records
 * route, mode, page and search on the activity, then requests 20 rows from the matching endpoint.
 * The reply adds a card per item, and previous/next buttons that call show again with an adjusted
 * page. Searching always restarts at page 1, and the retry button repeats the same page and query.
 */
package net.dratevik.app;

import android.net.Uri;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class AccountHistory {
    static void show(MainActivity activity, boolean orders, int page, String search) {
        NativeUi ui = activity.ui;
        activity.page(orders ? "我的订单" : "语音积分明细", 3);
        activity.route = orders ? "orders" : "ledger";
        activity.historyOrders = orders;
        activity.historyPage = page;
        activity.historySearch = search;
        // Snapshot used by the callback to ignore replies that land after the user has moved to
        // another screen.
        int screen = activity.screen;

        activity.body.addView(SearchField.create(
                ui,
                orders ? "搜索订单" : "搜索任务文案或流水",
                search,
                query -> show(activity, orders, 1, query)));
        ui.space(activity.body, 16);
        TextView status = ui.text("正在读取记录…", 14, NativeUi.MUTED, false);
        activity.body.addView(status);

        String endpoint = orders
                ? "/api/user/orders?"
                : "/api/user/wallet-credits?bucket=voice&";
        // The search text is URI-encoded so spaces and symbols survive the query string; the page
        // size of 20 here must stay equal to the 20 in the next-page check below.
        activity.api.get(endpoint + "page=" + page + "&pageSize=20&search="
                + Uri.encode(search), (payload, error) -> {
            if (activity.isDestroyed() || activity.screen != screen) return;
            if (error != null) {
                status.setText(error);
                activity.body.addView(ui.button(
                        "重试", false, () -> show(activity, orders, page, search)));
                return;
            }
            // A missing items array is tolerated and missing total reads as 0, which yields the
            // empty-state text and no next button.
            JSONArray items = payload.optJSONArray("items");
            int total = payload.optInt("total");
            status.setText(total == 0
                    ? "暂无记录"
                    : "共 " + total + " 条 · 第 " + page + " 页");
            if (items != null) {
                for (int index = 0; index < items.length(); index++) {
                    JSONObject item = items.optJSONObject(index);
                    if (item == null) continue;
                    LinearLayout card = ui.card(activity.body);
                    if (orders) {
                        card.addView(ui.text(
                                item.optString("productName", "订单"),
                                18, NativeUi.INK, true));
                        activity.note(card, item.optString("currency", "")
                                .toUpperCase(Locale.ROOT) + " "
                                + String.format(Locale.ROOT, "%.2f",
                                item.optDouble("amount", 0) / 100.0));
                        activity.note(card,
                                "状态：" + RecordPresentation.orderStatus(
                                        item.optString("status")) + "\n"
                                + "订单号：" + item.optString("orderNo") + "\n"
                                + "创建时间（北京时间）：\n"
                                + RecordPresentation.chinaTime(
                                        item.opt("createdAt")));
                    } else {
                        String description = RecordPresentation.optionalText(
                                item.opt("description"));
                        // Blank or missing descriptions fall back to a generic credit-change title
                        // so the card never has an empty heading.
                        if (description.isEmpty()) description = "语音积分变动";
                        card.addView(ui.text(description, 17, NativeUi.INK, true));
                        activity.note(card,
                                "积分变动：" + item.optString("credits")
                                        + "\n类型："
                                        + transactionLabel(item.optString(
                                                "trans_type"))
                                        + "\n记录时间（北京时间）：\n"
                                        + RecordPresentation.chinaTime(
                                                item.opt("created_at")));
                        String text = RecordPresentation.optionalText(
                                item.opt("text_content"));
                        // text_content wins over task_text; the note is added only if one of them
                        // is non-empty.
                        if (text.isEmpty()) text = RecordPresentation.optionalText(
                                item.opt("task_text"));
                        if (!text.isEmpty()) activity.note(card, text);
                        String count = RecordPresentation.optionalText(
                                item.opt("request_count"));
                        if (!count.isEmpty()) {
                            activity.note(card, "请求次数：" + count);
                        }
                    }
                }
            }
            if (page > 1) activity.body.addView(ui.button(
                    "上一页", false,
                    () -> show(activity, orders, page - 1, search)));
            // Next appears only while rows remain beyond this page: with total 45, page 2 gives 40
            // < 45 and shows it, page 3 gives 60 < 45 and hides it.
            if (page * 20 < total) {
                ui.space(activity.body, 8);
                activity.body.addView(ui.button(
                        "下一页", false,
                        () -> show(activity, orders, page + 1, search)));
            }
        });
    }

    /**
     * Maps ledger trans_type codes to display labels; voice_clone and tts_clone_cost share one
     * label, and unknown codes, including the empty string optString returns for a missing key,
     * get the catch-all label.
     */
    private static String transactionLabel(String type) {
        switch (type) {
            case "grant": return "积分发放";
            case "signup": return "注册赠送";
            case "consume": return "积分消耗";
            case "purchase": return "购买到账";
            case "refund": return "积分退回";
            case "expire": return "积分到期";
            case "voice_clone": return "配音生成";
            case "tts_clone_cost": return "配音生成";
            case "manual": return "手动调整";
            default: return "其他变动";
        }
    }
}
