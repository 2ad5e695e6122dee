/*
 * Robolectric tests drive the membership screens through App, tapping and reading the texts on
 * screen, and check the billing side through BillingAccess. Most purchase tests begin with buy,
 * which signs a new account up, opens checkout and keeps the address in email so a later step can
 * read that account's last order again. Pay links, polls and toasts arrive asynchronously. For
 * that reason started and toast wait on Robolectric's shadows instead of reading them at once.
 * idleFor advances the looper clock by the 4 s between checkout polls, so no test waits in real
 * time.
 */
package net.dratevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;

import io.nayuki.qrcodegen.QrCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import standin.BillingAccess;

/** Membership: the plans, the credit guide, buying with WeChat Pay, the backup QR, pending orders, the ledger, orders and the account page. */
@RunWith(StandInRunner.class)
public class MembershipTest {
    /** Opens 我的 from the bottom bar. */
    private static void mine(App app) {
        app.tap("我的");
        // Waiting for this summary line proves the tab has loaded before the caller taps anything
        // on it.
        app.see("我的积分与权益");
    }

    /** The account {@link #buy} signed up. */
    private String email;

    /** Signs a new account up, buys the first plan's month card of 音频积分 and waits for the checkout's first poll; returns the order number. */
    private String buy(App app) {
        // Kept in the field because pendingOrderRechecksReopensListsAndDrops asks BillingAccess
        // for this account's last order after buying a second time.
        email = app.signUp();
        mine(app);
        app.tap("购买音频积分 →");
        app.tap("购买月卡");
        // The status line is seen before the order is looked up, so lastOrder runs only after
        // checkout has answered once.
        app.see("尚未确认到账");
        return BillingAccess.lastOrder(email);
    }

    /** Waits for the next ACTION_VIEW the app starts and returns it. */
    private static Intent started(App app) {
        ShadowActivity shadow = shadowOf(app.activity);
        // peek leaves the intent queued so the condition can be checked repeatedly; the get below
        // then removes it, so a second call waits for the launch after it.
        app.waitFor("a started activity", () -> shadow.peekNextStartedActivity() != null);
        return shadow.getNextStartedActivity();
    }

    /**
     * Fills the search field that shows hint, then submits; the ledger and order lists share this.
     */
    private static void search(App app, String hint, String text) {
        app.type(hint, text);
        app.tap("搜索");
    }

    private static void toast(App app, String text) {
        // String.valueOf turns the latest toast's CharSequence, or null before any toast, into a
        // String, so equals compares text rather than object types.
        app.waitFor("toast " + text, () -> text.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    }

    /**
     * The audio bucket opens on the month card at ¥29. The season tab shows ¥79 against 3 × ¥29 =
     * ¥87, which gives a saving of ¥8 and a monthly average of 79 / 3 = ¥26.33.
     */
    @Test public void membershipCentreShowsPlansPerBucketAndPeriod() {
        App app = App.start();
        app.signUp();
        mine(app);
        app.tap("购买音频积分 →");
        app.see("用于 AI 配音、声音克隆、声音设计、AI 翻唱与人声分离");
        app.see("音频标准版");
        app.see("¥29");
        // The balance fills in after the plans, so it is polled; 5000 matches the voice credits a
        // new account shows on its account page.
        app.waitFor("balance", () -> app.shows("5000"));
        app.tap("季卡  省9%");
        app.see("¥79");
        app.see("¥87");
        app.see("较逐月购买省 ¥8 · 月均 ¥26.33");
        app.see("3个月有效期");
        // The benefit list starts collapsed, so this benefit only appears after 展开全部 and
        // disappears again after 收起权益.
        assertFalse(app.shows("优先生成队列"));
        app.tap("展开全部 7 项功能  ⌄");
        app.see("优先生成队列");
        app.tap("收起权益  ⌃");
        assertFalse(app.shows("优先生成队列"));

        // The creation bucket shows its own plan and must not list the audio plan's music benefit.
        mine(app);
        app.tap("购买创作积分 →");
        app.see("创作套餐 · 创作版");
        app.see("每月 3,000 创作积分（图片 / 视频 / 音乐）· 不含音频积分");
        app.see("AI 生图 / AI 生视频");
        assertFalse(app.shows("AI 音乐基础版"));

        mine(app);
        // The combined-plan link shows only the bundle, without the creation bucket's plan card.
        app.tap("两种都需要？查看组合套餐");
        app.see("全能套餐 · 同时包含音频与创作积分");
        app.see("每月 30,000 音频积分与 2,000 创作积分");
        assertFalse(app.shows("创作套餐 · 创作版"));
    }

    /**
     * Signed out, the page still lists plans, but buying opens the login while the route
     * underneath stays membership.
     */
    @Test public void signedOutMembershipAsksToLogInAndBuyingOpensTheLogin() {
        App app = App.start();
        mine(app);
        app.tap("购买音频积分 →");
        app.see("登录后查看余额，套餐权益与网站账号通用");
        app.tap("购买月卡");
        app.see("欢迎回来");
        assertEquals("membership", app.activity.route);
    }

    @Test public void creditGuideOpensAndCloses() {
        App app = App.start();
        mine(app);
        app.tap("怎么选 ⓘ");
        app.see("积分怎么选");
        app.see("AI 翻唱");
        app.tap("知道了");
        // The guide closes by its 知道了 button and, on the second opening, by the view described
        // 关闭积分说明.
        assertFalse(app.shows("积分怎么选"));
        app.tap("怎么选 ⓘ");
        app.tapDescribed("关闭积分说明");
        assertFalse(app.shows("积分怎么选"));
    }

    @Test public void buyingOpensThePayLinkAndStaysUnpaidUntilPaid() throws Exception {
        App app = App.start();
        String order = buy(app);
        // The first pay link must be a VIEW intent whose data is the order's qrcode field, aimed
        // at one specific package.
        Intent pay = started(app);
        assertEquals(Intent.ACTION_VIEW, pay.getAction());
        assertEquals(BillingAccess.order(order, "qrcode"), pay.getDataString());
        assertEquals("com.tencent.mm", pay.getPackage());
        // The status is blanked so that only the next poll, 4 s later, can show it again.
        app.see("尚未确认到账").setText("");
        // Advancing 4000 ms lets exactly one more poll run, and it rewrites the blanked status
        // with the full unpaid message.
        app.idleFor(4000);
        app.see("尚未确认到账。付款完成后请返回 App 检查");
        assertEquals("checkout", app.activity.route);

        BillingAccess.markPaid(order);
        // Each check first advances 4 s so a poll can run; the wait ends once a poll sees the paid
        // order and the activity has returned to membership.
        app.waitFor("membership", () -> { app.idleFor(4000); return "membership".equals(app.activity.route); });
        toast(app, "订单已到账，权益已刷新");
        app.see("会员中心");
    }

    /**
     * Native graphics gives bitmaps real pixels, which getPixel in assertQr and sameAs below need.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test public void backupQrShowsTheOrderTextAndSavesAsPng() {
        App app = App.start();
        String order = buy(app);
        // Consumes the automatic pay-link launch before switching to the backup QR.
        started(app);
        app.tap("使用备用二维码付款");
        app.see("保存二维码后，在微信或支付宝中识别付款。付款完成后返回检查到账。");
        ArrayList<View> found = new ArrayList<>();
        // The QR image is found by its content description; get(0) fails if no view carries it.
        app.activity.getWindow().getDecorView().findViewsWithText(found, "本次订单支付二维码", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        Bitmap shown = ((BitmapDrawable) ((ImageView) found.get(0)).getDrawable()).getBitmap();
        assertQr(shown, BillingAccess.order(order, "qrcode"));
        app.tap("保存支付二维码");
        Uri target = Uri.parse("content://documents/qr.png");
        // The buffer for target is obtained before request 6801 is answered with it, so the PNG
        // the app writes to target can be read back from this buffer.
        ByteArrayOutputStream written = app.document(target);
        app.answerSave(6801, target);
        toast(app, "二维码已保存");
        // The decoded PNG must match the displayed bitmap pixel for pixel.
        assertTrue(shown.sameAs(BitmapFactory.decodeByteArray(written.toByteArray(), 0, written.size())));
    }

    /** Every module of {@code text}'s QR code (medium correction, 4-module quiet zone) has its colour at its centre. */
    private static void assertQr(Bitmap image, String text) {
        // Encodes the same text at the same correction level so its modules can be compared with
        // the image.
        QrCode qr = QrCode.encodeText(text, QrCode.Ecc.MEDIUM);
        // Each side has a 4-module quiet zone, so the image spans size + 8 modules; a 29-module
        // code drawn 370 px wide gives scale 370 / 37 = 10.
        int scale = image.getWidth() / (qr.size + 8);
        for (int y = 0; y < qr.size; y++) for (int x = 0; x < qr.size; x++)
            assertEquals(qr.getModule(x, y) ? Color.BLACK : Color.WHITE, image.getPixel((x + 4) * scale + scale / 2, (y + 4) * scale + scale / 2));
    }

    /**
     * An unpaid order is kept: checking again leaves it pending, buying again offers it instead of
     * a new order, and dropping it with 本次暂不支付 then 结束 lets the next purchase create a different
     * order.
     */
    @Test public void pendingOrderRechecksReopensListsAndDrops() {
        App app = App.start();
        String order = buy(app);
        started(app);
        app.tap("前往微信支付");
        // The pay button reopens the same link as the automatic launch.
        assertEquals(BillingAccess.order(order, "qrcode"), started(app).getDataString());
        app.tap("检查到账");
        app.see("尚未确认到账");
        app.tap("我的订单");
        app.see("共 1 条 · 第 1 页");
        app.see("订单号：" + order);
        app.back();
        app.see("我的账户");
        app.tap("充值与会员");
        app.tap("购买月卡");
        app.see("本次暂不支付");
        // Reopening checkout must not have created a second order.
        assertEquals(order, BillingAccess.lastOrder(email));
        app.tap("本次暂不支付");
        app.tap("结束");
        app.waitFor("membership", () -> "membership".equals(app.activity.route));
        app.tap("购买月卡");
        app.see("尚未确认到账");
        // After the drop, buying gives a new order number.
        assertNotEquals(order, BillingAccess.lastOrder(email));
    }

    @Test public void ledgerPagesAndSearches() {
        App app = App.start();
        String email = app.signUp();
        // The 24 spends plus the sign-up grant give the 25 rows counted below; the newest spend is
        // on page 1 and the grant on page 2.
        BillingAccess.spend(email, 24, "晚安故事");
        mine(app);
        app.tap("积分明细");
        app.see("共 25 条 · 第 1 页");
        app.see("晚安故事 24");
        app.tap("下一页");
        app.see("共 25 条 · 第 2 页");
        app.see("注册赠送语音积分");
        app.see("类型：注册赠送");
        // The last page has no 下一页 button.
        assertFalse(app.shows("下一页"));
        app.tap("上一页");
        app.see("共 25 条 · 第 1 页");
        search(app, "搜索任务文案或流水", "晚安故事 3");
        // The search narrows the list to a single row, and text that matches nothing shows 暂无记录.
        app.see("共 1 条 · 第 1 页");
        search(app, "搜索任务文案或流水", "没有这段文案");
        app.see("暂无记录");
    }

    @Test public void ordersShowTheirCardsAndSearch() {
        App app = App.start();
        String order = buy(app);
        mine(app);
        app.tap("我的订单");
        app.see("音频标准版 · 月卡");
        app.see("CNY 29.00");
        // createdAt is an ISO instant; formatting it with the same pattern and zone reproduces the
        // time the card labels as Beijing time.
        String created = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.of("Asia/Shanghai"))
                .format(Instant.parse(BillingAccess.order(order, "createdAt")));
        app.see("状态：待支付\n订单号：" + order + "\n创建时间（北京时间）：\n" + created);
        // A search for a plan name this account never bought finds nothing.
        search(app, "搜索订单", "专业版");
        app.see("暂无记录");
    }

    /**
     * A new account has one ledger row, 5000 voice and 300 creation credits and no orders, and
     * each account-page button opens its page and comes back.
     */
    @Test public void accountPageShowsCreditsAndItsButtons() {
        App app = App.start();
        app.signUp();
        mine(app);
        app.tap("积分明细");
        app.see("共 1 条");
        app.back();
        app.see("语音积分：5000");
        app.see("创作积分：300");
        app.see("单次字数：5000");
        app.see("当前使用积分或试用权益");
        app.tap("我的订单");
        app.see("暂无记录");
        app.back();
        app.tap("积分明细");
        app.see("共 1 条");
        app.back();
        app.tap("充值与会员");
        app.see("会员中心");
    }
}
