/*
 * Covers the service entries under 我的: info pages with in-text links, the group and support QR
 * codes, and the update check. fetch() and sha256() read served content directly, so the bytes the
 * app saves or downloads can be compared with their source. tapLink() fires a text's ClickableSpan
 * as a tap would. Update tests set a system version code of 28 so a newer build is offered, then
 * follow the permission screen, download, hash check and install intent. with() and the @After
 * method put the update properties back, and rewind() moves stored timestamps back to cross the
 * check and prompt intervals.
 */
package net.dratevik.app;

import static net.dratevik.app.AccountTest.press;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;


import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** 我的's service entries: the info pages, group and support QR codes, and app updates. */
@RunWith(StandInRunner.class)
public class InfoTest {
    /** What the stand-in serves at {@code url}, read as any client would. */
    static byte[] fetch(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Try-with-resources closes the stream once every byte has been read.
        try (InputStream in = connection.getInputStream()) { return in.readAllBytes(); }
    }

    static String sha256(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        // Each digest byte becomes two lowercase hex digits, 64 characters in all, compared as a
        // string with the manifest's sha256.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /** Taps the link labelled {@code label} inside a shown text, as LinkMovementMethod would. */
    static void tapLink(App app, String label) {
        TextView text = app.see(label);
        Spanned spanned = (Spanned) text.getText();
        for (ClickableSpan span : spanned.getSpans(0, spanned.length(), ClickableSpan.class))
            if (spanned.subSequence(spanned.getSpanStart(span), spanned.getSpanEnd(span)).toString().equals(label)) { span.onClick(text); app.idle(); return; }
        throw new AssertionError("no link \"" + label + "\" in " + spanned);
    }

    static String clipboard() {
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        // Reads the text of the first item of the primary clip, which is where the copy actions
        // put their text.
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test public void infoPagesOpenAndTheirLinksNavigateOrCopy() {
        App app = App.start();
        app.tap("我的");
        app.tapDescribed("关于我们");
        app.see("版本 0.3.15");
        app.see("内容更新：2025-06-01");
        tapLink(app, "帮助与反馈");
        app.see("帮助与反馈");
        press(app, "复制联系邮箱");
        assertEquals("support@app.example", clipboard());
        // Tapping the web link copies it and shows a toast instead of opening a browser.
        tapLink(app, "https://app.example/zh");
        assertEquals("https://app.example/zh", clipboard());
        assertEquals("链接已复制", ShadowToast.getTextOfLatestToast());
        app.tapDescribed("返回");
        app.see("版本 0.3.15");
        // Two backs lead from the help page past the about page and out of the info pages, so no
        // update line remains on screen.
        app.tapDescribed("返回");
        assertFalse(app.shows("内容更新："));
        for (String page : new String[]{"隐私政策", "服务协议"}) {
            app.tapDescribed(page);
            app.see("内容更新：2025-06-01");
            tapLink(app, "帮助与反馈");
            app.see("support@app.example");
            app.tapDescribed("返回");
            app.tapDescribed("返回");
            assertFalse(app.shows("内容更新："));
        }
    }

    @Test public void supportQrCodesLoadAndSave() throws Exception {
        App app = App.start();
        app.tap("我的");
        app.tapDescribed("群聊与客服支持");
        app.see("加入学习群聊，或联系官方客服与合作");
        // Both codes load in the background; the loading text disappears only once neither is
        // still loading.
        app.waitFor("both codes to load", () -> !app.shows("正在加载二维码…"));
        for (String label : new String[]{"AI 学习群聊", "官方客服 / 合作"}) {
            ImageView code = find(app, label + "二维码，点按放大");
            // The width tells the served image from the bundled one, so 120 shows the code came
            // from the server.
            assertEquals("the served code, not the bundled one", 120, ((BitmapDrawable) code.getDrawable()).getBitmap().getWidth());
        }
        app.tapDescribed("保存AI 学习群聊二维码");
        Uri target = Uri.parse("content://documents/qr.png");
        ByteArrayOutputStream saved = app.document(target);
        // 6500 is the request code of the QR save picker; the target stream is registered before
        // the answer, so the write lands in it.
        app.answerSave(6500, target);
        app.waitFor("the save", () -> "二维码已保存，可在微信中识别".equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(fetch("https://oss.app.example/site-assets/wechat-group.png"), saved.toByteArray());
    }

    private static ImageView find(App app, String description) {
        // Walks the window roots from the last to the first, so a view in a later root is found
        // before a match in an earlier one.
        for (int i = app.roots().size() - 1; i >= 0; i--) {
            java.util.ArrayList<android.view.View> found = new java.util.ArrayList<>();
            app.roots().get(i).findViewsWithText(found, description, android.view.View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            if (!found.isEmpty()) return (ImageView) found.get(0);
        }
        throw new AssertionError("no view described " + description);
    }

    /** The stand-in advertises the installed version again after each test. */
    @After public void advertiseInstalledVersion() {
        // Tests set the version code directly, so clearing it here brings back the default, which
        // matches the installed version.
        System.clearProperty("standin.update.versionCode");
    }

    /** 我的 → 检查更新. */
    static App checkUpdates() {
        App app = App.start();
        app.tap("我的");
        // The tap starts a manual check on a freshly started app.
        app.tapDescribed("检查更新 · v0.3.15");
        return app;
    }

    @Test public void manualUpdateDownloadsVerifiesAndInstalls() throws Exception {
        System.setProperty("standin.update.versionCode", "28");
        App app = checkUpdates();
        // Install permission is granted before the download, so the app goes straight to the
        // install intent.
        shadowOf(app.activity.getPackageManager()).setCanRequestPackageInstalls(true);
        app.see("发现新版本 v0.3.17");
        press(app, "立即更新");
        Intent install = started(app, Intent.ACTION_VIEW);
        assertEquals("application/vnd.android.package-archive", install.getType());
        JSONObject manifest = new JSONObject(new String(fetch(AppUpdates.MANIFEST_URL), StandardCharsets.UTF_8));
        // The download is cached under updates/ and named by version code, here update-28.apk; its
        // hash must match the manifest and its bytes the file at apkUrl.
        byte[] apk = Files.readAllBytes(new File(app.activity.getCacheDir(), "updates/update-28.apk").toPath());
        assertEquals(manifest.getString("sha256"), sha256(apk));
        assertArrayEquals(fetch(manifest.getString("apkUrl")), apk);
    }

    @Test public void updateAsksForTheInstallPermissionThenInstalls() {
        System.setProperty("standin.update.versionCode", "28");
        App app = checkUpdates();
        app.see("发现新版本 v0.3.17");
        press(app, "立即更新");
        ShadowActivity.IntentForResult[] ask = {null};
        // Without install permission the app first opens the unknown-sources settings screen for a
        // result; the test polls because the download runs before that.
        app.waitFor("the permission screen", () -> (ask[0] = shadowOf(app.activity).getNextStartedActivityForResult()) != null);
        assertEquals(AppUpdates.INSTALL_PERMISSION, ask[0].requestCode);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ask[0].intent.getAction());
        shadowOf(app.activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // Granting the permission and returning RESULT_OK, with no data, lets the app continue to
        // the install intent.
        app.activity.onActivityResult(AppUpdates.INSTALL_PERMISSION, Activity.RESULT_OK, null);
        started(app, Intent.ACTION_VIEW);
    }

    private static Intent started(App app, String action) {
        Intent[] found = {null};
        app.waitFor("an intent " + action, () -> {
            // Drains every started intent and keeps the last one with the wanted action; other
            // intents are discarded.
            for (Intent next; (next = shadowOf(app.activity).getNextStartedActivity()) != null; ) if (action.equals(next.getAction())) found[0] = next;
            return found[0] != null;
        });
        return found[0];
    }

    /** Runs {@code check} with the stand-in's setting {@code property} at {@code value}, then restores it. */
    static void with(String property, String value, Runnable check) {
        String before = System.getProperty(property);
        System.setProperty(property, value);
        try {
            check.run();
        } finally {
            // The previous value is restored if there was one; otherwise the property is cleared,
            // leaving it as before.
            if (before == null) System.clearProperty(property); else System.setProperty(property, before);
        }
    }

    @Test public void sameVersionIsUpToDate() {
        // With no version code set, the served version equals the installed one.
        checkUpdates().see("当前已是最新版本 v0.3.15");
    }

    @Test public void refusedManifestSaysSo() {
        System.setProperty("standin.update.versionCode", "28");
        // A version name ending in ! is refused, and the app reports the update information as
        // invalid.
        with("standin.update.versionName", "0.3.17!", () -> checkUpdates().see("更新信息无效，请稍后重试"));
    }

    /** Moves the update check's stored times {@code ago} into the past, as if that much time had passed. */
    static void rewind(App app, String key, Duration ago) {
        SharedPreferences prefs = app.activity.getSharedPreferences("app-updates", Context.MODE_PRIVATE);
        // Subtracts from the stored epoch milliseconds, with a missing key read as 0; commit()
        // writes synchronously so the next resume sees the change.
        prefs.edit().putLong(key, prefs.getLong(key, 0) - ago.toMillis()).commit();
    }

    @Test public void automaticCheckKeepsToThePromptPolicy() {
        System.setProperty("standin.update.versionCode", "28");
        App app = App.start();
        // Starting the app runs an automatic check that prompts for the newer version.
        app.see("发现新版本 v0.3.17");
        press(app, "稍后");
        app.controller.pause().resume();
        // appUpdates is non-null only while a check runs, so null right after resume shows no
        // check started within five minutes.
        assertNull("no check within 5 minutes", app.activity.appUpdates);
        rewind(app, "lastCheckAt", Duration.ofMinutes(6));
        app.controller.pause().resume();
        assertNotNull("a check after 5 minutes", app.activity.appUpdates);
        app.waitFor("the check", () -> app.activity.appUpdates == null);
        // Six minutes later the check runs, but the version prompted less than a day ago is not
        // offered again.
        assertFalse("the same version is not offered again within a day", app.shows("发现新版本"));
        rewind(app, "lastCheckAt", Duration.ofMinutes(6));
        rewind(app, "lastPromptAt", Duration.ofHours(24));
        app.controller.pause().resume();
        // With both timestamps moved back, a day has passed since the prompt, so the same version
        // is offered again.
        app.see("发现新版本 v0.3.17");
    }
}
