package net.dratevik.app;

import android.graphics.drawable.GradientDrawable;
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
    static void entry(final MainActivity a, LinearLayout p) {
        // Orientation 0 is horizontal and gravity 16 centres children vertically.
        NativeUi u = a.ui; LinearLayout c = u.card(p); c.setOrientation(0); c.setGravity(16);
        c.setBackground(u.surface(0xfffff1bf, 20)); ImageView icon = new ImageView(a);
        icon.setImageResource(R.drawable.ic_dratevik);
        LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(u.d(42), u.d(42)); ip.rightMargin = u.d(12); c.addView(icon, ip);
        LinearLayout t = u.column(); t.addView(u.text("会员中心", 17, 0xff322f24, true));
        // A width of 0 with weight 1 lets the text column take the space the icon and link leave
        // free.
        StudioScreens.small(t, u, "音频积分 · 创作积分"); c.addView(t, new LinearLayout.LayoutParams(0, -2, 1));
        c.addView(u.text("去看看 ›", 12, 0xff946b12, true)); c.setContentDescription("会员中心，购买音频积分与创作积分");
        c.setFocusable(true); c.setOnClickListener(v -> show(a));
    }
    static void show(MainActivity a) { show(a, a.memberBucket, a.memberBilling, a.creationOnly); }
    static void show(final MainActivity a, final String bucket, final String billing, final boolean creationOnly) {
        // The selection is stored on the activity so the one-argument show(a) reopens with the
        // same bucket, period and mode. The screen value is read after a.page so callbacks can
        // tell whether this render is still the current one.
        a.memberBucket = bucket; a.memberBilling = billing; a.creationOnly = creationOnly; a.page("会员中心", 3); a.route = "membership"; int screen = a.screen;
        NativeUi u = a.ui; LinearLayout hero = u.row(); hero.setPadding(u.d(18), u.d(20), u.d(12), u.d(20));
        hero.setBackground(u.surface(0xfffff1bf, 22)); LinearLayout ht = u.column();
        ht.addView(u.text("给每一份灵感，更多可能", 20, 0xff322f24, true)); StudioScreens.small(ht, u, "音频与 AI 创作，一站式补充能量");
        hero.addView(ht, new LinearLayout.LayoutParams(0, -2, 1)); ImageView mark = new ImageView(a); mark.setImageResource(R.drawable.ic_dratevik);
        hero.addView(mark, new LinearLayout.LayoutParams(u.d(66), u.d(66))); a.body.addView(hero); u.space(a.body, 14);
        LinearLayout bal = u.card(a.body); bal.setOrientation(0); LinearLayout vb = u.column(), cb = u.column();
        vb.addView(u.text("音频积分", 11, 0xff817864, false)); cb.addView(u.text("创作积分", 11, 0xff817864, false));
        TextView vv = u.text("—", 23, 0xff322f24, true), cv = u.text("—", 23, 0xff322f24, true);
        vb.addView(vv); cb.addView(cv); bal.addView(vb, new LinearLayout.LayoutParams(0, -2, 1));
        bal.addView(cb, new LinearLayout.LayoutParams(0, -2, 1));
        TextView balanceHint = u.text("", 11, 0xff817864, false); a.body.addView(balanceHint);
        a.api.get("/api/auth/get-session", (session, error) -> {
            // Network callbacks can land after the user has left this page or the activity has
            // died; comparing against the captured screen drops stale results so they never touch
            // views that are no longer shown.
            if (a.isDestroyed() || a.screen != screen) return;
            if (error != null) { balanceHint.setText("余额暂时无法读取，可稍后重试"); return; }
            if (session.optJSONObject("user") == null) { balanceHint.setText("登录后查看余额，套餐权益与网站账号通用"); return; }
            // The balance is requested only after the session reports a user; signed-out users get
            // a hint instead.
            a.api.get("/api/ai/voice/balance", (b, balanceError) -> {
                if (a.isDestroyed() || a.screen != screen) return;
                if (balanceError != null) { balanceHint.setText("余额暂时无法读取"); return; }
                // When webUnlimited is set, the voice figure is replaced by 不限量 and the numeric
                // voice value is ignored.
                vv.setText(b.optBoolean("webUnlimited") ? "不限量" : quantity(b.optDouble("voice", 0)));
                cv.setText(quantity(b.optDouble("video", 0)));
            });
        });
        u.space(a.body, 12); LinearLayout buckets = u.row();
        String[] bv = {"voice", "creation"}, bl = {"音频积分", "创作积分"};
        for (int i = 0; i < 2; i++) { final String value = bv[i];
            // Every chip, and the switch below, re-renders the whole screen through show with one
            // field changed.
            buckets.addView(u.chip(bl[i], value.equals(bucket), () -> show(a, value, billing, creationOnly)), new LinearLayout.LayoutParams(0, u.d(44), 1)); }
        a.body.addView(buckets); StudioScreens.small(a.body, u, bucket.equals("voice")
            ? "用于 AI 配音、声音克隆、声音设计、AI 翻唱与人声分离"
            : "用于 AI 生图、AI 生视频、AI 数字人、AI 音乐、AI 爆款复刻与视频反推");
        u.space(a.body, 10);
        LinearLayout periods = u.row(); String[] pv = {"month", "quarter", "year"}, plabel = {"月卡", "季卡", "年卡"};
        for (int i = 0; i < 3; i++) { final String value = pv[i]; String off = periodDiscount(a, bucket, value);
            // The last chip gets no right margin so the row ends flush.
            LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(0, u.d(42), 1); pp.rightMargin = u.d(i == 2 ? 0 : 6);
            periods.addView(u.chip(plabel[i] + (off.isEmpty() ? "" : "  " + off), value.equals(billing), () -> show(a, bucket, value, creationOnly)), pp); }
        a.body.addView(periods); u.space(a.body, 12);
        if (bucket.equals("creation")) {
            LinearLayout mode = u.card(a.body); mode.setPadding(u.d(12), u.d(6), u.d(12), u.d(6));
            Switch creationSwitch = new Switch(a); creationSwitch.setText("仅购买创作积分（不含音频积分）"); creationSwitch.setTextSize(13);
            creationSwitch.setTextColor(0xff322f24); creationSwitch.setMinHeight(u.d(44)); creationSwitch.setChecked(creationOnly);
            creationSwitch.setOnCheckedChangeListener((b, checked) -> show(a, bucket, billing, checked)); mode.addView(creationSwitch);
            StudioScreens.small(mode, u, creationOnly ? "仅创作积分 · 不含音频积分" : "全能套餐 · 同时包含音频与创作积分");
            a.body.addView(u.text("选择适合你的创作额度", 15, 0xff322f24, true)); u.space(a.body, 10); }
        try (InputStream raw = a.getAssets().open("pricing-zh.json");
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] part = new byte[4096]; int bytesRead; while ((bytesRead = raw.read(part)) != -1) out.write(part, 0, bytesRead);
            JSONArray items = new JSONObject(out.toString("UTF-8")).getJSONArray("items");
            for (int i = 0; i < items.length(); i++) { JSONObject it = items.getJSONObject(i);
                // The voice bucket lists productType "voice" and the creation bucket lists
                // "bundle". creationOnly takes effect only in the creation bucket.
                if (it.optString("productType").equals(bucket.equals("voice") ? "voice" : "bundle"))
                    card(a, it, MembershipTerms.offer(it, billing, creationOnly && bucket.equals("creation"))); }
        } catch (Exception problem) { a.body.addView(u.text("套餐信息暂时无法读取，请稍后重试", 13, 0xff817864, false)); }
        StudioScreens.small(a.body, u, "套餐与网站同步；支付金额和到账权益以服务端订单为准。");
        a.body.addView(u.menu("查看我的订单", () -> AccountHistory.show(a, true, 1, "")));
    }
    private static void card(final MainActivity a, JSONObject it, JSONObject o) throws JSONException {
        NativeUi u = a.ui; boolean feature = it.optBoolean("featured"), boost = o.optBoolean("videoBoost"); LinearLayout card = u.card(a.body);
        GradientDrawable tier = u.surface(0xffffffff, 20); tier.setStroke(u.d(feature ? 2 : 1), feature ? 0xfff4c542 : 0xffeae3d2); card.setBackground(tier);
        LinearLayout head = u.row(); head.addView(u.text(it.getString("title") + (boost ? " · 创作版" : ""), 17, 0xff322f24, true),
            new LinearLayout.LayoutParams(0, -2, 1)); if (feature) { TextView rec = u.text("推荐", 10, 0xff946b12, true);
            rec.setPadding(u.d(8), u.d(4), u.d(8), u.d(4)); rec.setBackground(u.surface(0xfffff1bf, 10)); head.addView(rec); }
        String discount = o.optString("discountLabel"); if (!discount.isEmpty()) { TextView tag = u.text(discount, 10, 0xff946b12, true);
            tag.setPadding(u.d(8), u.d(4), u.d(8), u.d(4)); tag.setBackground(u.surface(0xfffff1bf, 10)); LinearLayout.LayoutParams dp = new LinearLayout.LayoutParams(-2, -2); dp.leftMargin = u.d(6); head.addView(tag, dp); }
        card.addView(head); u.space(card, 9); LinearLayout price = u.row(); long monthRef = MembershipTerms.monthlyReference(it, o), total = o.getLong("amountFen");
        price.addView(u.text("¥" + money(o.getLong("amountFen")), 25, 0xff322f24, true));
        TextView cycle = u.text(" / " + period(o.optString("billing")), 11, 0xff817864, false); cycle.setPadding(u.d(4), 0, 0, 0); price.addView(cycle);
        if (monthRef > total) { TextView old = u.text("¥" + money(monthRef), 12, 0xff817864, false); old.setPaintFlags(old.getPaintFlags() | android.graphics.Paint.STRIKE_THRU_TEXT_FLAG);
            LinearLayout.LayoutParams op = new LinearLayout.LayoutParams(-2, -2); op.leftMargin = u.d(10); price.addView(old, op); }
        // The monthly average is total divided by validMonths, which defaults to 1. For example,
        // 30000 fen over 3 months gives 10000 fen, shown as ¥100.
        card.addView(price); if (monthRef > total) { u.space(card, 7); card.addView(u.text("较逐月购买省 ¥" + money(monthRef - total) + " · 月均 ¥" + money(Math.round(((double) total) / o.optInt("validMonths", 1))), 11, 0xff946b12, false)); }
        u.space(card, 12); long voice = o.getLong("monthlyVoice"), creation = o.getLong("monthlyCreation"); LinearLayout nums = u.row();
        if (voice > 0) quota(a, nums, quantity(voice), "每月音频积分"); if (creation > 0) quota(a, nums, quantity(creation), "每月创作积分");
        // getInt throws when validMonths is missing; the exception reaches the catch in show, so
        // later plans are skipped and the read-failure text follows the cards already added.
        card.addView(nums); int months = o.getInt("validMonths"); StudioScreens.small(card, u, months > 1 ? "每月发放上述额度 · 共 " + months + " 个月" : "权益周期 1 个月");
        StudioScreens.small(card, u, voice > 0 && creation > 0 ? "包含音频积分与创作积分，两种额度分别使用" : voice > 0 ? "仅含音频积分；适用于配音、声音克隆、AI 翻唱" : "仅含创作积分；适用于数字人、AI 音乐、图片、视频等");
        u.space(card, 12); card.addView(new MembershipFeatures(a, it, o)); u.space(card, 14); card.addView(u.text("支付方式", 11, 0xff817864, false));
        u.space(card, 7); PaymentMethodPicker paymentMethods = new PaymentMethodPicker(a); card.addView(paymentMethods, new LinearLayout.LayoutParams(-1, u.d(44)));
        // The payment method is read when the button is tapped, not when the card is built.
        u.space(card, 10); TextView buy = u.button("购买" + period(o.optString("billing")), true, () -> NativeCheckout.purchase(a, it, o, paymentMethods.method()));
        buy.setTextSize(13); buy.setMinHeight(u.d(44)); card.addView(buy);
    }
    // Discount label shared by all matching plans for this period; a generic label when the plans differ.
    private static String periodDiscount(MainActivity a, String bucket, String billing) {
        try (InputStream raw = a.getAssets().open("pricing-zh.json");
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] part = new byte[4096]; int bytesRead; while ((bytesRead = raw.read(part)) != -1) out.write(part, 0, bytesRead);
            JSONArray items = new JSONObject(out.toString("UTF-8")).getJSONArray("items"); String found = null;
            for (int i = 0; i < items.length(); i++) { JSONObject it = items.getJSONObject(i);
                if (!it.optString("productType").equals(bucket.equals("voice") ? "voice" : "bundle")) continue;
                // The chip label always uses the plain offer (creationOnly false), so flipping the
                // creation-only switch never changes the period chips.
                String d = MembershipTerms.offer(it, billing, false).optString("discountLabel");
                // An empty label counts as a label, so a mix of discounted and undiscounted plans
                // also collapses to the generic 优惠. The loop returns as soon as two labels differ.
                if (found == null) found = d; else if (!found.equals(d)) return "优惠"; }
            return found == null ? "" : found;
        } catch (Exception problem) { return ""; }
    }
    private static void quota(MainActivity a, LinearLayout row, String value, String label) { LinearLayout w = a.ui.column();
        w.addView(a.ui.text(value, 20, 0xff322f24, true)); w.addView(a.ui.text(label, 10, 0xff817864, false));
        row.addView(w, new LinearLayout.LayoutParams(0, -2, 1)); }
    /**
     * Values of 10000 or more switch to 万 units: 30000 gives "3万" and 25000 gives "2.5万". One
     * decimal rounds, so 12345 gives "1.2万".
     */
    static String quantity(double v) { return v >= 10000 ? String.format(Locale.ROOT, v % 10000 == 0 ? "%.0f万" : "%.1f万", v / 10000) :
        String.format(Locale.ROOT, v % 1 == 0 ? "%.0f" : "%.1f", v); }
    /**
     * Fen are shown as yuan, with decimals only when needed: 2000 gives "20" and 1990 gives
     * "19.90".
     */
    static String money(long fen) { return String.format(Locale.ROOT, fen % 100 == 0 ? "%.0f" : "%.2f", fen / 100.0); }
    /**
     * Any value other than year or quarter, including an empty string, is shown as 月卡.
     */
    static String period(String p) { return p.equals("year") ? "年卡" : p.equals("quarter") ? "季卡" : "月卡"; }
}
