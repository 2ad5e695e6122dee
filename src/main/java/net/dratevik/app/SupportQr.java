/*
 * Shows two QR-code tiles in a dialog, loads their images and lets the user save one as a PNG
 * through the system create-document picker. attach adds a menu entry that opens the dialog, and
 * build creates the two Tiles. Each Tile first shows a cached or bundled copy, then refresh
 * fetches over the network on a shared two-thread pool and posts the result to the main thread.
 * Images live in a process-wide cache keyed by tile key. Saving writes the bytes to a temp file
 * under cache/support-qr and stores its path in activity.pendingQrFile; finishSave copies it to
 * the chosen Uri, and discard deletes it.
 */
package net.dratevik.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class SupportQr {
    /**
     * Two threads are shared by tile network loads and finishSave copies, so these tasks queue
     * behind each other.
     */
    private static final ExecutorService WORKERS = Executors.newFixedThreadPool(2);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Nothing in this class removes entries; only a successful network fetch puts or replaces one.
     */
    private static final Map<String, Image> CACHE = new ConcurrentHashMap<>();

    private static final class Image {
        final byte[] bytes;
        final Bitmap bitmap;
        /**
         * Load time on the monotonic clock, used by refresh for its 10-minute freshness check.
         */
        final long at = SystemClock.elapsedRealtime();

        Image(byte[] bytes) throws IOException {
            this.bytes = bytes;
            // The bounds-only pass reads the size without allocating pixels, so oversized images
            // are rejected first; a 2048×2048 image at the default 4 bytes per pixel already needs
            // 16,777,216 bytes.
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0
                    || bounds.outWidth > 2048 || bounds.outHeight > 2048) {
                throw new IOException("二维码图片无效");
            }
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            // Decoding can still fail after the bounds pass succeeded, so null is checked again.
            if (bitmap == null) throw new IOException("二维码图片无效");
        }
    }

    private static final class Tile {
        final MainActivity activity;
        final String label;
        final String key;
        final String url;
        final int screen;
        final ImageView view;
        final TextView state;
        Image image;
        /**
         * Incremented by each refresh that goes to the network; a reply whose token no longer
         * matches is dropped.
         */
        int generation;

        Tile(MainActivity activity, LinearLayout row, String label, String key, String url) {
            this.activity = activity;
            this.label = label;
            this.key = key;
            this.url = url;
            // The activity's screen value at creation; replies that arrive after it changes are
            // ignored.
            screen = activity.screen;
            NativeUi ui = activity.ui;
            LinearLayout column = ui.column();
            column.setPadding(ui.d(8), ui.d(12), ui.d(8), ui.d(10));
            column.setBackground(ui.surface(Color.WHITE, 16));
            TextView title = ui.text(label, 12, NativeUi.INK, true);
            title.setGravity(Gravity.CENTER);
            title.setMinHeight(ui.d(36));
            column.addView(title);
            view = new ImageView(activity);
            view.setScaleType(ImageView.ScaleType.FIT_CENTER);
            view.setPadding(ui.d(5), ui.d(5), ui.d(5), ui.d(5));
            view.setBackgroundColor(Color.WHITE);
            view.setContentDescription(label + "二维码，点按放大");
            view.setFocusable(true);
            view.setOnClickListener(v -> detail());
            view.setOnLongClickListener(v -> {
                detail();
                return true;
            });
            column.addView(view, new LinearLayout.LayoutParams(-1, ui.d(132)));
            state = ui.text("", 10, NativeUi.MUTED, false);
            state.setGravity(Gravity.CENTER);
            column.addView(state);
            TextView save = ui.chip("保存二维码", false, this::save);
            save.setContentDescription("保存" + label + "二维码");
            column.addView(save);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
            // Only the first column gets a right margin, which leaves a gap between the two
            // equal-weight columns.
            if (row.getChildCount() == 0) params.rightMargin = ui.d(10);
            row.addView(column, params);
            // A bundled asset copy is shown but not put into CACHE, so the refresh(false) below
            // still goes to the network.
            Image cached = CACHE.get(key);
            if (cached == null) {
                try (InputStream stream = activity.getAssets().open("support/" + key + ".png")) {
                    cached = new Image(read(stream));
                } catch (IOException ignored) {
                    // No usable bundled copy; the refresh below may still load one.
                }
            }
            image = cached;
            if (image != null) view.setImageBitmap(image.bitmap);
            refresh(false);
        }

        void refresh(boolean force) {
            Image cached = CACHE.get(key);
            if (!force && cached != null
                    && SystemClock.elapsedRealtime() - cached.at < 10 * 60_000L) {
                image = cached;
                view.setImageBitmap(cached.bitmap);
                state.setText("");
                return;
            }
            // Capturing the incremented value ties this request to the check in the posted reply;
            // for example, after two quick refreshes with tokens 1 and 2, a late reply for token 1
            // is ignored.
            int token = ++generation;
            state.setText("正在加载二维码…");
            WORKERS.execute(() -> {
                Image loaded = null;
                try {
                    HttpURLConnection connection =
                            (HttpURLConnection) new URL(url).openConnection();
                    try {
                        connection.setConnectTimeout(5_000);
                        connection.setReadTimeout(8_000);
                        // Redirects are off, so a 3xx answer fails the load instead of reaching
                        // another host.
                        connection.setInstanceFollowRedirects(false);
                        connection.setUseCaches(false);
                        if (force) connection.setRequestProperty("Cache-Control", "no-cache");
                        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                            throw new IOException();
                        }
                        try (InputStream stream = connection.getInputStream()) {
                            loaded = new Image(read(stream));
                        }
                    } finally {
                        connection.disconnect();
                    }
                } catch (Exception ignored) {
                    // A failed load is reported through the state text below.
                }
                Image fetched = loaded;
                MAIN.post(() -> {
                    // The UI is updated only if the activity is alive, still on the same screen
                    // and no newer refresh has started.
                    if (activity.isDestroyed() || activity.screen != screen || token != generation) return;
                    if (fetched != null) {
                        CACHE.put(key, fetched);
                        image = fetched;
                        view.setImageBitmap(fetched.bitmap);
                        state.setText("");
                    } else {
                        // On failure, any image already shown stays, and the text says whether an
                        // older copy is in use.
                        state.setText(image != null ? "暂用已保存版本" : "加载失败，请刷新");
                    }
                });
            });
        }

        void detail() {
            // With nothing to enlarge, a forced reload is started instead of opening the dialog.
            if (image == null) {
                refresh(true);
                return;
            }
            NativeUi ui = activity.ui;
            // The dialog and its save button keep this snapshot, so a later refresh cannot swap
            // the bytes being saved.
            Image safe = image;
            LinearLayout content = ui.column();
            content.setPadding(ui.d(20), ui.d(8), ui.d(20), ui.d(12));
            ImageView large = new ImageView(activity);
            large.setScaleType(ImageView.ScaleType.FIT_CENTER);
            large.setBackgroundColor(Color.WHITE);
            large.setImageBitmap(safe.bitmap);
            large.setContentDescription(label + "二维码");
            // Screen width in dp minus 64, capped at 320: a 360 dp screen gives 296, and a 411 dp
            // screen gives 320.
            int size = Math.min(320, activity.getResources().getConfiguration().screenWidthDp - 64);
            content.addView(large, new LinearLayout.LayoutParams(-1, ui.d(size)));
            StudioScreens.small(content, ui, "保存图片后，可使用微信扫一扫从图片中识别。");
            new AlertDialog.Builder(activity)
                    .setTitle(label)
                    .setView(content)
                    .setPositiveButton("保存二维码", (dialog, which) ->
                            requestSave(activity, key, safe.bytes))
                    .setNegativeButton("关闭", null)
                    .show();
        }

        void save() {
            Image safe = image;
            if (safe == null) {
                refresh(true);
                Toast.makeText(activity, "二维码暂时无法加载，请刷新后重试", Toast.LENGTH_SHORT).show();
                return;
            }
            requestSave(activity, key, safe.bytes);
        }
    }

    static void attach(MainActivity activity, LinearLayout page) {
        NativeUi ui = activity.ui;
        TextView entry = ui.menu("群聊与客服支持", () -> show(activity));
        entry.setBackground(ui.surface(NativeUi.SOFT, 20));
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(-1, ui.d(56));
        params.bottomMargin = ui.d(16);
        page.addView(entry, params);
    }

    private static void show(MainActivity activity) {
        LinearLayout root = activity.ui.column();
        root.setPadding(activity.ui.d(12), activity.ui.d(16), activity.ui.d(12), 0);
        build(activity, root);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(root);
        new AlertDialog.Builder(activity)
                .setView(scroll)
                .setNegativeButton("关闭", null)
                .show();
    }

    private static void build(MainActivity activity, LinearLayout page) {
        NativeUi ui = activity.ui;
        LinearLayout shell = ui.card(page);
        shell.setBackground(ui.surface(NativeUi.SOFT, 22));
        LinearLayout head = ui.row();
        head.addView(ui.text("群聊与客服支持", 18, NativeUi.INK, true),
                new LinearLayout.LayoutParams(0, -2, 1));
        // The click action is set below, once both tiles exist.
        TextView refresh = ui.chip("刷新", false, () -> {
        });
        head.addView(refresh);
        shell.addView(head);
        StudioScreens.small(shell, ui, "加入学习群聊，或联系官方客服与合作");
        ui.space(shell, 10);
        LinearLayout row = ui.row();
        row.setGravity(Gravity.TOP);
        shell.addView(row);
        Tile group = new Tile(activity, row, "AI 学习群聊", "wechat-group",
                "https://oss.app.example/site-assets/wechat-group.png");
        Tile support = new Tile(activity, row, "官方客服 / 合作", "wechat-support",
                "https://app.example/imgs/support.png");
        refresh.setOnClickListener(v -> {
            group.refresh(true);
            support.refresh(true);
        });
        StudioScreens.small(shell, ui, "点按二维码放大，保存后可在微信扫一扫中选择图片。");
    }

    private static byte[] read(InputStream stream) throws IOException {
        try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = stream.read(buffer)) != -1) {
                // The size is checked before each write, so the result never exceeds 3 MiB
                // (3,145,728 bytes); this cap applies to both asset and network images.
                if (output.size() + read > 3 * 1024 * 1024) {
                    throw new IOException("图片过大");
                }
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    private static void requestSave(MainActivity activity, String key, byte[] bytes) {
        // Only one save can be pending; while a path is recorded, further requests return with no
        // feedback.
        if (activity.pendingQrFile != null) return;
        File temp = null;
        try {
            File dir = new File(activity.getCacheDir(), "support-qr");
            if (!dir.exists() && !dir.mkdirs()) throw new IOException("无法准备二维码");
            // createTempFile gives each save a unique name starting with the key.
            temp = File.createTempFile(key + "-", ".png", dir);
            try (OutputStream output = new FileOutputStream(temp)) {
                output.write(bytes);
            }
            // The path is recorded before the picker launches; if launching fails, the temp file
            // is deleted and the path cleared.
            activity.pendingQrFile = temp.getAbsolutePath();
            activity.startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("image/png")
                    .putExtra(Intent.EXTRA_TITLE,
                            "dratevik-" + key + "-" + System.currentTimeMillis() + ".png"), 6500);
        } catch (Exception e) {
            if (temp != null) temp.delete();
            activity.pendingQrFile = null;
            Toast.makeText(activity, "无法打开系统保存，请稍后重试", Toast.LENGTH_LONG).show();
        }
    }

    static void finishSave(MainActivity activity, String path, Uri target) {
        // A null path means nothing is pending, so no work or toast follows.
        if (path == null) return;
        Context app = activity.getApplicationContext();
        WORKERS.execute(() -> {
            String message = "二维码保存失败，请重新选择位置";
            try {
                // The stored path is checked again before it is read, so only a file directly
                // inside the cache folder is copied.
                File temp = checked(app, path);
                try (InputStream input = new FileInputStream(temp);
                     OutputStream output = app.getContentResolver().openOutputStream(target, "wt")) {
                    if (output == null) throw new IOException("无法写入所选位置");
                    byte[] buffer = new byte[8192];
                    long total = 0;
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        output.write(buffer, 0, read);
                        total += read;
                    }
                    // A byte count that differs from the temp file's length is treated as a failed
                    // save.
                    if (total != temp.length()) throw new IOException("二维码保存不完整");
                }
                message = "二维码已保存，可在微信中识别";
            } catch (Exception e) {
                // Any failure keeps the generic failure message.
            } finally {
                // The temp file is deleted after both success and failure.
                discard(app, path);
            }
            String result = message;
            MAIN.post(() -> {
                // Unlike SubtitleSave, the toast uses the activity, so it is skipped once the
                // activity is destroyed.
                if (!activity.isDestroyed()) Toast.makeText(activity, result, Toast.LENGTH_LONG).show();
            });
        });
    }

    /**
     * Deletes only a file that passes checked; any path that fails the check is silently ignored.
     */
    static void discard(Context app, String path) {
        if (path != null) {
            try {
                checked(app, path).delete();
            } catch (IOException ignored) {
                // Missing files or files outside the cache folder are left alone.
            }
        }
    }

    private static File checked(Context app, String path) throws IOException {
        File root = new File(app.getCacheDir(), "support-qr").getCanonicalFile();
        File file = new File(path);
        // Comparing canonical paths resolves ".." and symbolic links, so only a regular file whose
        // real parent is exactly the support-qr cache folder passes; files in its subfolders fail
        // too.
        if (!file.getCanonicalFile().getParentFile().equals(root) || !file.isFile()) {
            throw new IOException("二维码缓存不可用");
        }
        return file;
    }
}
