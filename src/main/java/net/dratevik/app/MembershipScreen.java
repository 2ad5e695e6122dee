/*
 * Builds the membership purchase screen: an entry card that opens it, a balance panel filled by
 * two chained API calls, bucket and period chips, an optional creation-only switch, and one plan
 * card per matching product from the bundled pricing-zh.json asset. Every chip or switch change
 * re-renders the whole screen by calling show again with the new selection. The selection is kept
 * on the activity between renders. Plan cards take their numbers from the offer that
 * MembershipTerms builds for the chosen period. The buy button passes product, offer and the
 * picked payment method to NativeCheckout.
 */
package net.dratevik.app;

import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MembershipScreen {
    /**
     * Adds a focusable horizontal card to parent that opens show(activity) with the activity's
     * last stored selection. The text column uses width 0 with weight 1 so it fills the space
     * between the icon and the trailing link, and -2 is WRAP_CONTENT.
     */
    static void entry(final MainActivity activity, LinearLayout parent) {
        NativeUi ui = activity.ui; LinearLayout card = ui.card(parent); card.setOrientation(LinearLayout.HORIZONTAL); card.setGravity(Gravity.CENTER_VERTICAL);
        card.setBackground(ui.surface(NativeUi.SOFT, 20)); ImageView icon = new ImageView(activity);
        icon.setImageResource(R.drawable.ic_dratevik);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(ui.d(42), ui.d(42)); iconParams.rightMargin = ui.d(12); card.addView(icon, iconParams);
        LinearLayout text = ui.column(); text.addView(ui.text("会员中心", 17, NativeUi.INK, true));
        StudioScreens.small(text, ui, "音频积分 · 创作积分"); card.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        card.addView(ui.text("去看看 ›", 12, NativeUi.ACCENT, true)); card.setContentDescription("会员中心，购买音频积分与创作积分");
        card.setFocusable(true); card.setOnClickListener(v -> show(activity));
    }
    /**
     * Reopens the screen with the bucket, billing period and creation-only flag saved by the
     * previous render.
     */
    static void show(MainActivity activity) { show(activity, activity.memberBucket, activity.memberBilling, activity.creationOnly); }
    static void show(final MainActivity activity, final String bucket, final String billing, final boolean creationOnly) {
        // The selection is stored on the activity so the one-argument show(activity) reopens with the
        // same bucket, period and mode. The screen value is read after activity.page so callbacks can
        // tell whether this render is still the current one.
        activity.memberBucket = bucket; activity.memberBilling = billing; activity.creationOnly = creationOnly; activity.page("会员中心", 3); activity.route = "membership"; int screen = activity.screen;
        NativeUi ui = activity.ui; LinearLayout hero = ui.row(); hero.setPadding(ui.d(18), ui.d(20), ui.d(12), ui.d(20));
        hero.setBackground(ui.surface(NativeUi.SOFT, 22)); LinearLayout heroText = ui.column();
        heroText.addView(ui.text("给每一份灵感，更多可能", 20, NativeUi.INK, true)); StudioScreens.small(heroText, ui, "音频与 AI 创作，一站式补充能量");
        hero.addView(heroText, new LinearLayout.LayoutParams(0, -2, 1)); ImageView mark = new ImageView(activity); mark.setImageResource(R.drawable.ic_dratevik);
        hero.addView(mark, new LinearLayout.LayoutParams(ui.d(66), ui.d(66))); activity.body.addView(hero); ui.space(activity.body, 14);
        LinearLayout balanceCard = ui.card(activity.body); balanceCard.setOrientation(LinearLayout.HORIZONTAL); LinearLayout voiceColumn = ui.column(), creationColumn = ui.column();
        voiceColumn.addView(ui.text("音频积分", 11, NativeUi.MUTED, false)); creationColumn.addView(ui.text("创作积分", 11, NativeUi.MUTED, false));
        TextView voiceValue = ui.text("—", 23, NativeUi.INK, true), creationValue = ui.text("—", 23, NativeUi.INK, true);
        voiceColumn.addView(voiceValue); creationColumn.addView(creationValue); balanceCard.addView(voiceColumn, new LinearLayout.LayoutParams(0, -2, 1));
        balanceCard.addView(creationColumn, new LinearLayout.LayoutParams(0, -2, 1));
        TextView balanceHint = ui.text("", 11, NativeUi.MUTED, false); activity.body.addView(balanceHint);
        // The balance is fetched in two steps: the session first, then the balance only when the
        // session has a user. Each callback returns early if the activity is destroyed or another
        // render has changed activity.screen, so a late response never writes into views that are
        // no longer shown. On any failure the values stay "—" and only the hint changes.
        activity.api.get("/api/auth/get-session", (session, error) -> {
            if (activity.isDestroyed() || activity.screen != screen) return;
            if (error != null) { balanceHint.setText("余额暂时无法读取，可稍后重试"); return; }
            if (session.optJSONObject("user") == null) { balanceHint.setText("登录后查看余额，套餐权益与网站账号通用"); return; }
            activity.api.get("/api/ai/voice/balance", (b, balanceError) -> {
                if (activity.isDestroyed() || activity.screen != screen) return;
                if (balanceError != null) { balanceHint.setText("余额暂时无法读取"); return; }
                // webUnlimited overrides the voice number. The creation column reads the "video"
                // field, and missing fields count as 0.
                voiceValue.setText(b.optBoolean("webUnlimited") ? "不限量" : quantity(b.optDouble("voice", 0)));
                creationValue.setText(quantity(b.optDouble("video", 0)));
            });
        });
        ui.space(activity.body, 12); LinearLayout buckets = ui.row();
        String[] bucketValues = {"voice", "creation"}, bucketLabels = {"音频积分", "创作积分"};
        // One equal-width chip per bucket, selected when it matches the current bucket. Tapping
        // keeps billing and creationOnly and swaps only the bucket.
        for (int i = 0; i < 2; i++) { final String value = bucketValues[i];
            buckets.addView(ui.chip(bucketLabels[i], value.equals(bucket), () -> show(activity, value, billing, creationOnly)), new LinearLayout.LayoutParams(0, ui.d(44), 1)); }
        activity.body.addView(buckets); StudioScreens.small(activity.body, ui, bucket.equals("voice")
            ? "用于 AI 配音、声音克隆、声音设计、AI 翻唱与人声分离"
            : "用于 AI 生图、AI 生视频、AI 数字人、AI 音乐、AI 爆款复刻与视频反推");
        ui.space(activity.body, 10);
        LinearLayout periods = ui.row(); String[] periodValues = {"month", "quarter", "year"}, periodLabels = {"月卡", "季卡", "年卡"};
        // Each period chip appends the discount label that periodDiscount returns, so the asset is
        // read and parsed once per chip here and once more for the plan cards. Every chip except
        // the last gets a 6dp right margin.
        for (int i = 0; i < 3; i++) { final String value = periodValues[i]; String discount = periodDiscount(activity, bucket, value);
            LinearLayout.LayoutParams chipParams = new LinearLayout.LayoutParams(0, ui.d(42), 1); chipParams.rightMargin = ui.d(i == 2 ? 0 : 6);
            periods.addView(ui.chip(periodLabels[i] + (discount.isEmpty() ? "" : "  " + discount), value.equals(billing), () -> show(activity, bucket, value, creationOnly)), chipParams); }
        activity.body.addView(periods); ui.space(activity.body, 12);
        // The switch appears only in the creation bucket, and toggling it re-renders with the new
        // checked value. In the voice bucket the stored flag is kept but ignored, because the
        // offer call below ANDs it with bucket equals creation.
        if (bucket.equals("creation")) {
            LinearLayout mode = ui.card(activity.body); mode.setPadding(ui.d(12), ui.d(6), ui.d(12), ui.d(6));
            Switch creationSwitch = new Switch(activity); creationSwitch.setText("仅购买创作积分（不含音频积分）"); creationSwitch.setTextSize(13);
            creationSwitch.setTextColor(NativeUi.INK); creationSwitch.setMinHeight(ui.d(44)); creationSwitch.setChecked(creationOnly);
            creationSwitch.setOnCheckedChangeListener((button, checked) -> show(activity, bucket, billing, checked)); mode.addView(creationSwitch);
            StudioScreens.small(mode, ui, creationOnly ? "仅创作积分 · 不含音频积分" : "全能套餐 · 同时包含音频与创作积分");
            activity.body.addView(ui.text("选择适合你的创作额度", 15, NativeUi.INK, true)); ui.space(activity.body, 10); }
        // The whole asset is copied into memory in 4KB chunks and decoded as UTF-8 before parsing.
        // The voice bucket shows products of type "voice", and the creation bucket shows type
        // "bundle". Any exception, including a JSONException thrown by card for a missing required
        // key, adds the error hint. Cards built before the failure stay on screen.
        try (InputStream raw = activity.getAssets().open("pricing-zh.json");
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] part = new byte[4096]; int bytesRead; while ((bytesRead = raw.read(part)) != -1) out.write(part, 0, bytesRead);
            JSONArray items = new JSONObject(out.toString("UTF-8")).getJSONArray("items");
            for (int i = 0; i < items.length(); i++) { JSONObject product = items.getJSONObject(i);
                if (product.optString("productType").equals(bucket.equals("voice") ? "voice" : "bundle"))
                    card(activity, product, MembershipTerms.offer(product, billing, creationOnly && bucket.equals("creation"))); }
        } catch (Exception problem) { activity.body.addView(ui.text("套餐信息暂时无法读取，请稍后重试", 13, NativeUi.MUTED, false)); }
        StudioScreens.small(activity.body, ui, "套餐与网站同步；支付金额和到账权益以服务端订单为准。");
        activity.body.addView(ui.menu("查看我的订单", () -> AccountHistory.show(activity, true, 1, "")));
    }
    /**
     * Builds one plan card. Featured plans get a 2dp ACTION stroke, and others a 1dp LINE stroke.
     * The getString, getLong and getInt calls throw JSONException when a key is absent, which
     * propagates to the catch in show.
     */
    private static void card(final MainActivity activity, JSONObject product, JSONObject offer) throws JSONException {
        NativeUi ui = activity.ui; boolean featured = product.optBoolean("featured"), boost = offer.optBoolean("videoBoost"); LinearLayout card = ui.card(activity.body);
        GradientDrawable tier = ui.surface(0xffffffff, 20); tier.setStroke(ui.d(featured ? 2 : 1), featured ? NativeUi.ACTION : NativeUi.LINE); card.setBackground(tier);
        LinearLayout head = ui.row(); head.addView(ui.text(product.getString("title") + (boost ? " · 创作版" : ""), 17, NativeUi.INK, true),
            new LinearLayout.LayoutParams(0, -2, 1)); if (featured) { TextView rec = ui.text("推荐", 10, NativeUi.ACCENT, true);
            rec.setPadding(ui.d(8), ui.d(4), ui.d(8), ui.d(4)); rec.setBackground(ui.surface(NativeUi.SOFT, 10)); head.addView(rec); }
        String discount = offer.optString("discountLabel"); if (!discount.isEmpty()) { TextView tag = ui.text(discount, 10, NativeUi.ACCENT, true);
            tag.setPadding(ui.d(8), ui.d(4), ui.d(8), ui.d(4)); tag.setBackground(ui.surface(NativeUi.SOFT, 10)); LinearLayout.LayoutParams tagParams = new LinearLayout.LayoutParams(-2, -2); tagParams.leftMargin = ui.d(6); head.addView(tag, tagParams); }
        // When the monthly reference exceeds the charged total, a struck-through reference price
        // and a savings line are shown. Example: total 29900 fen over 12 months with a reference
        // of 35880 shows saving ¥59.80 and a monthly average of Math.round(29900 / 12.0) = 2492,
        // shown as ¥24.92.
        card.addView(head); ui.space(card, 9); LinearLayout price = ui.row(); long monthRef = MembershipTerms.monthlyReference(product, offer), total = offer.getLong("amountFen");
        price.addView(ui.text("¥" + money(offer.getLong("amountFen")), 25, NativeUi.INK, true));
        TextView cycle = ui.text(" / " + period(offer.optString("billing")), 11, NativeUi.MUTED, false); cycle.setPadding(ui.d(4), 0, 0, 0); price.addView(cycle);
        if (monthRef > total) { TextView old = ui.text("¥" + money(monthRef), 12, NativeUi.MUTED, false); old.setPaintFlags(old.getPaintFlags() | android.graphics.Paint.STRIKE_THRU_TEXT_FLAG);
            LinearLayout.LayoutParams oldParams = new LinearLayout.LayoutParams(-2, -2); oldParams.leftMargin = ui.d(10); price.addView(old, oldParams); }
        // optInt defaults validMonths to 1 when the key is absent, so the monthly average then
        // equals the total.
        card.addView(price); if (monthRef > total) { ui.space(card, 7); card.addView(ui.text("较逐月购买省 ¥" + money(monthRef - total) + " · 月均 ¥" + money(Math.round(((double) total) / offer.optInt("validMonths", 1))), 11, NativeUi.ACCENT, false)); }
        ui.space(card, 12); long voice = offer.getLong("monthlyVoice"), creation = offer.getLong("monthlyCreation"); LinearLayout nums = ui.row();
        // Quota columns are added only for positive amounts, so a voice-only plan shows a single
        // column.
        if (voice > 0) quota(activity, nums, quantity(voice), "每月音频积分"); if (creation > 0) quota(activity, nums, quantity(creation), "每月创作积分");
        // validMonths is required here through getInt, unlike the optInt fallback used for the
        // average above.
        card.addView(nums); int months = offer.getInt("validMonths"); StudioScreens.small(card, ui, months > 1 ? "每月发放上述额度 · 共 " + months + " 个月" : "权益周期 1 个月");
        // The usage note is chosen by which quotas are positive: both, voice only, or otherwise
        // creation only.
        StudioScreens.small(card, ui, voice > 0 && creation > 0 ? "包含音频积分与创作积分，两种额度分别使用" : voice > 0 ? "仅含音频积分；适用于配音、声音克隆、AI 翻唱" : "仅含创作积分；适用于数字人、AI 音乐、图片、视频等");
        ui.space(card, 12); card.addView(new MembershipFeatures(activity, product, offer)); ui.space(card, 14); card.addView(ui.text("支付方式", 11, NativeUi.MUTED, false));
        ui.space(card, 7); PaymentMethodPicker paymentMethods = new PaymentMethodPicker(activity); card.addView(paymentMethods, new LinearLayout.LayoutParams(-1, ui.d(44)));
        // The payment method is read from the picker when the button is tapped, not when the card
        // is built.
        ui.space(card, 10); TextView buy = ui.button("购买" + period(offer.optString("billing")), true, () -> NativeCheckout.purchase(activity, product, offer, paymentMethods.method()));
        buy.setTextSize(13); buy.setMinHeight(ui.d(44)); card.addView(buy);
    }
    // Discount label shared by all matching plans for this period; a generic label when the plans differ.
    private static String periodDiscount(MainActivity activity, String bucket, String billing) {
        try (InputStream raw = activity.getAssets().open("pricing-zh.json");
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] part = new byte[4096]; int bytesRead; while ((bytesRead = raw.read(part)) != -1) out.write(part, 0, bytesRead);
            // found stays null until the first matching product sets it. The method returns ""
            // when no product matches the bucket or when reading or parsing fails.
            JSONArray items = new JSONObject(out.toString("UTF-8")).getJSONArray("items"); String found = null;
            for (int i = 0; i < items.length(); i++) { JSONObject product = items.getJSONObject(i);
                if (!product.optString("productType").equals(bucket.equals("voice") ? "voice" : "bundle")) continue;
                // The offer is always built with creation-only off, so the chip label does not
                // change when the switch is toggled.
                String label = MembershipTerms.offer(product, billing, false).optString("discountLabel");
                if (found == null) found = label; else if (!found.equals(label)) return "优惠"; }
            return found == null ? "" : found;
        } catch (Exception problem) { return ""; }
    }
    /**
     * Adds a value-over-label column with weight 1, so one or two quotas share the row evenly.
     */
    private static void quota(MainActivity activity, LinearLayout row, String value, String label) { LinearLayout column = activity.ui.column();
        column.addView(activity.ui.text(value, 20, NativeUi.INK, true)); column.addView(activity.ui.text(label, 10, NativeUi.MUTED, false));
        row.addView(column, new LinearLayout.LayoutParams(0, -2, 1)); }
    /**
     * Amounts of 10000 or more are shown in units of 万: 30000 gives "3万", 25000 gives "2.5万" and
     * 12345 gives "1.2万". Smaller amounts print whole numbers without decimals, so 100 gives "100"
     * and 12.5 gives "12.5". Locale.ROOT keeps a dot as the decimal separator.
     */
    static String quantity(double value) { return value >= 10000 ? String.format(Locale.ROOT, value % 10000 == 0 ? "%.0f万" : "%.1f万", value / 10000) :
        String.format(Locale.ROOT, value % 1 == 0 ? "%.0f" : "%.1f", value); }
    /**
     * Converts fen to yuan, dropping decimals only for whole amounts: 1900 gives "19" and 1990
     * gives "19.90".
     */
    static String money(long fen) { return String.format(Locale.ROOT, fen % 100 == 0 ? "%.0f" : "%.2f", fen / 100.0); }
    /**
     * Any value other than year or quarter, including an empty string, is labelled as a monthly
     * card.
     */
    static String period(String billing) { return billing.equals("year") ? "年卡" : billing.equals("quarter") ? "季卡" : "月卡"; }
}
