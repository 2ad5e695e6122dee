/*
 * Builds the in-app page for viewing one video or audio work and runs the two-step flow that saves
 * a work or a generated image to a location the user picks. Images are handed to WorkImageViewer;
 * for video the page keeps its VideoView on the NativeMedia instance so close() can stop it. The
 * save flow is split in two: request or saveBitmap writes a "pendingMediaSave" entry to the
 * activity's preferences and opens the system create-document picker with request code SAVE; saved
 * then takes the picker result, reads and clears that entry, and copies the data on the shared
 * worker pool. A save button passed to request is held weakly per activity so saved can relabel it
 * when the copy ends.
 */
package net.dratevik.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Locale;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * An instance is made for each media page and keeps the video view and the back action for that
 * page.
 */
final class NativeMedia {
    /**
     * Request code used for both document-picker launches, so the picker result can be told apart
     * from other results.
     */
    static final int SAVE = 6801;
    /**
     * Weak keys and values let an activity or a detached button be collected; each activity maps
     * to at most one button, and a later request replaces it.
     */
    private static final WeakHashMap<MainActivity, WeakReference<TextView>> SAVE_BUTTONS = new WeakHashMap<>();
    /**
     * Two threads shared by every activity run the background copies started in saved.
     */
    private static final ExecutorService WORK = Executors.newFixedThreadPool(2);
    final MainActivity activity;
    final Runnable back;
    String kind, title, url;
    VideoView video;
    /**
     * Disables the button with a "choose location" label before the picker opens; an insecure URL
     * returns before the button is touched or stored.
     */
    static void request(MainActivity activity, String url, String kind, TextView button) {
    if (!AiCreationPolicy.secure(url)) return;
    WeakReference<TextView> ref = new WeakReference<>(button);
    SAVE_BUTTONS.put(activity, ref);
    saveLabel(ref, "选择保存位置…", false);
    request(activity, url, kind);
}
/**
 * Does nothing when there is no reference, the button was collected, or it is no longer attached
 * to a window, so late results never touch views of a page that has been left.
 */
private static void saveLabel(WeakReference<TextView> ref, String text, boolean enabled) {
    TextView button = ref == null ? null : ref.get();
    if (button == null || !button.isAttachedToWindow()) return;
    button.setText(text);
    button.setEnabled(enabled);
}

    NativeMedia(MainActivity activity, Runnable back) {
        this.activity = activity;
        this.back = back;
    }

    static void show(MainActivity activity, String url, String kind, String title, Runnable back) {
        show(activity, url, kind, title, back, false);
    }

    /**
     * Images leave before any page state changes. For other kinds the preview is paused, the page
     * is rebuilt, navigation is hidden and the new instance becomes activity.media, which the info
     * listener compares against.
     */
    static void show(MainActivity activity, String url, String kind, String title, Runnable back, boolean autoplay) {
    if (!AiCreationPolicy.secure(url)) { Toast.makeText(activity, "作品地址暂不可用", Toast.LENGTH_LONG).show(); return; }
    if(kind.equals("image")) { WorkImageViewer.show(activity,url,title); return; }
    if (activity.preview != null) activity.preview.pause();
    activity.page(title, -2);
    activity.nav.setVisibility(View.GONE);
    activity.route = "media";
    activity.backButton.setVisibility(View.VISIBLE);
    NativeMedia media = new NativeMedia(activity, back);
    activity.media = media;
    media.url = url;
    media.kind = kind;
    media.title = title;
        NativeUi ui = activity.ui;
        if (kind.equals("image")) {
            TextView status = ui.text("", 11, NativeUi.MUTED, false);
            ResultImage image = ResultImage.load(activity, url, status::setText);
            activity.body.addView(status);
            ui.space(activity.body, 8);
            activity.body.addView(image, new LinearLayout.LayoutParams(-1, ui.d(Math.min(420, activity.getResources().getConfiguration().screenHeightDp/2))));
        } else if (kind.equals("video")) {
            final TextView status = ui.text("点击播放，预览作品", 12, NativeUi.MUTED, false);
            activity.body.addView(status);
            media.video = new VideoView(activity);
            media.video.setBackground(null);
            MediaController controls = new MediaController(activity);
            controls.setAnchorView(media.video);
            media.video.setMediaController(controls);
            FrameLayout videoStage = new FrameLayout(activity);
            videoStage.setBackgroundColor(0xFF24241F);
            videoStage.addView(media.video, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
            // Height is the screen height minus 210 dp, with a floor of 240 dp: a 640 dp screen
            // gives 430 dp, and a 400 dp screen gives 240 dp instead of 190.
            activity.body.addView(videoStage, new LinearLayout.LayoutParams(-1, ui.d(Math.max(240, activity.getResources().getConfiguration().screenHeightDp-210))));
            media.video.setVideoURI(Uri.parse(url));
            // Autoplay happens only if the activity is in the foreground when preparing finishes;
            // otherwise the user starts playback.
            media.video.setOnPreparedListener(mp -> {
                status.setText("已就绪，等待画面");
                if (autoplay && activity.foreground) media.video.start();
            });
            media.video.setOnInfoListener((mp,what,extra)->{
                // Reports playback only while this instance is still the activity's current media.
                if(activity.media==media && what==MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) status.setText("正在播放");
                return false;
            });
            media.video.setOnErrorListener((mp, what, extra) -> {
                status.setText("视频暂时无法播放，请检查网络后重试");
                // Returning true marks the error as handled, so VideoView shows no error dialog of
                // its own and only the status text changes.
                return true;
            });
            View play = ui.button("播放 / 暂停", true, () -> { if (media.video.isPlaying()) media.video.pause(); else media.video.start(); });
            activity.body.addView(play);
        } else {
            activity.body.addView(ui.button("播放音频", true, () -> activity.play(url, title)));
        }
        ui.space(activity.body, 16);
        // This button uses the untracked request overload, so its label is never changed by the
        // save result.
        activity.body.addView(ui.button("保存" + (kind.equals("image") ? "图片" : kind.equals("video") ? "视频" : "音频"), false, () -> request(activity, url, kind)));
        ui.space(activity.body, 8);
        activity.body.addView(ui.menu("返回作品", back));
    }

    /**
     * Falls back to an empty object instead of throwing if building the object fails.
     */
    static JSONObject json(String image) {
        try { return new JSONObject().put("image", image); } catch (Exception ignored) { return new JSONObject(); }
    }

    /**
     * Images and videos go through the document picker; any other kind is passed to
     * activity.saveAudio.
     */
    static void request(MainActivity activity, String url, String kind) {
        if (!AiCreationPolicy.secure(url)) return;
        if (kind.equals("image") || kind.equals("video")) {
            String mime = kind.equals("image") ? "image/*" : (kind.equals("video") ? "video/mp4" : "audio/*");
            // The query is stripped and the URL lowercased before checking the suffix:
            // ".../a.JPEG?x=1" becomes "a.jpeg" and gives "jpg", ".webp" gives "webp", and
            // anything else gives "png".
            String extension = kind.equals("image")
                    ? (url.toLowerCase(Locale.ROOT).split("\\?")[0].endsWith(".jpg") || url.toLowerCase(Locale.ROOT).split("\\?")[0].endsWith(".jpeg") ? "jpg" : (url.toLowerCase(Locale.ROOT).split("\\?")[0].endsWith(".webp") ? "webp" : "png"))
                    : kind.equals("video") ? "mp4" : "wav";
            try {
                // The URL must be stored before the picker opens, because saved reads it back from
                // preferences; only one entry exists, so a newer request overwrites an older one.
                activity.getPreferences(0).edit().putString(
                        "pendingMediaSave",
                        new JSONObject().put("url", url).toString()
                ).apply();
                activity.startActivityForResult(
                        new Intent(Intent.ACTION_CREATE_DOCUMENT)
                                .addCategory(Intent.CATEGORY_OPENABLE)
                                .setType(mime)
                                .putExtra(Intent.EXTRA_TITLE, "dratevik-" + System.currentTimeMillis() + "." + extension),
                        SAVE
                );
            } catch (Exception error) {
                // If the picker cannot be opened, the tracked button is dropped and re-enabled as
                // a retry.
                saveLabel(SAVE_BUTTONS.remove(activity), "重试下载", true);
                Toast.makeText(activity, "无法打开系统保存，请重试", Toast.LENGTH_LONG).show();
            }
            return;
        }
        activity.saveAudio(url);
    }
    /**
     * Writes the bitmap as a PNG into the fixed cache file tool-frames/payment-qr.png, overwriting
     * any earlier one, and stores its path under "local" so saved copies that file instead of
     * downloading. The folder name must match the one saved allows. Failures only show a toast,
     * and no button is tracked.
     */
    static void saveBitmap(MainActivity activity,Bitmap bitmap){try{File dir=new File(activity.getCacheDir(),"tool-frames");if(!dir.exists()&&!dir.mkdirs())throw new IOException();File file=new File(dir,"payment-qr.png");try(OutputStream output=new FileOutputStream(file)){bitmap.compress(Bitmap.CompressFormat.PNG,100,output);}activity.getPreferences(0).edit().putString("pendingMediaSave",new JSONObject().put("local",file.getAbsolutePath()).toString()).apply();activity.startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/png").putExtra(Intent.EXTRA_TITLE,"dratevik-payment.png"),SAVE);}catch(Exception e){Toast.makeText(activity,"无法打开系统保存",Toast.LENGTH_LONG).show();}}
    /**
     * Clearing the field makes a second call do nothing.
     */
    void close() {
        if (video != null) {
            video.stopPlayback();
            video = null;
        }
    }

    static void saved(MainActivity activity, int code, android.content.Intent data) {
    // The button and the pending entry are both taken and cleared first, so each result, a cancel
    // included, uses them only once.
    WeakReference<TextView> ref = SAVE_BUTTONS.remove(activity);
    String pending = activity.getPreferences(0).getString("pendingMediaSave", "");
    activity.getPreferences(0).edit().remove("pendingMediaSave").apply();
    if (code != android.app.Activity.RESULT_OK || data == null || data.getData() == null) {
        saveLabel(ref, "下载", true);
        Toast.makeText(activity, "已取消保存", Toast.LENGTH_SHORT).show();
        return;
    }
    saveLabel(ref, "保存中…", false);
    final Context context = activity.getApplicationContext();
    Uri destination = data.getData();
    Toast.makeText(activity, "正在保存作品…", Toast.LENGTH_SHORT).show();
    WORK.execute(() -> {
        HttpURLConnection connection = null;
        String message;
        try {
            // A missing entry arrives as an empty string, so parsing throws and the save reports a
            // failure.
            JSONObject pendingMedia = new JSONObject(pending);
            if (pendingMedia.has("local")) {
                // Only files inside the app's own cache folder may be copied out.
                File source = new File(pendingMedia.getString("local")).getCanonicalFile();
                File allowed = new File(context.getCacheDir(), "tool-frames").getCanonicalFile();
                // Canonical paths resolve ".." and links, so the source must sit directly inside
                // tool-frames and not in a subfolder.
                if (!source.getParentFile().equals(allowed)) throw new IOException("保存文件无效");
                try (InputStream input = new FileInputStream(source); OutputStream output = context.getContentResolver().openOutputStream(destination, "wt")) {
                    if (output == null) throw new IOException("无法写入");
                    byte[] buffer = new byte[8192]; int count;
                    while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
                }
                // The local copy returns here with its own toast, so the message handling at the
                // end is skipped.
                new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, "二维码已保存", Toast.LENGTH_LONG).show());
                return;
            }
            String url = pendingMedia.getString("url");
            // When MediaOrigin.extractProxy accepts the URL, it is replaced with
            // MediaRoute.blocking's result on this worker thread, and the security check then runs
            // on the new URL.
            if (MediaOrigin.extractProxy(url)) url = MediaRoute.blocking(url);
            if (!AiCreationPolicy.secure(url)) throw new IOException("作品地址无效");
            connection = (HttpURLConnection) URI.create(url).toURL().openConnection();
            // Redirects are not followed, so a 3xx response fails the status check below.
            connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(15_000); connection.setReadTimeout(60_000);
            if (connection.getResponseCode() != 200) throw new IOException("下载失败，请重试");
            // 200 MiB is 209,715,200 bytes. The header is checked first, and bytes are also
            // counted, because the length may be missing (-1) or wrong.
            long limit = 200L * 1024L * 1024L;
            long expected = connection.getContentLengthLong();
            if (expected > limit) throw new IOException("作品超过 200 MB");
            try (InputStream input = connection.getInputStream(); OutputStream output = context.getContentResolver().openOutputStream(destination, "wt")) {
                if (output == null) throw new IOException("无法写入所选位置");
                byte[] buffer = new byte[32_768]; long total = 0; int count;
                while ((count = input.read(buffer)) != -1) {
                    total += count; if (total > limit) throw new IOException("作品超过 200 MB");
                    output.write(buffer, 0, count);
                }
                // An empty body always fails; when a length was sent, any difference fails too,
                // for example 800 bytes received out of an announced 1000.
                if (total == 0 || expected >= 0 && total != expected) throw new IOException("保存未完成，请重试");
            }
            message = "作品已保存";
        } catch (Exception failure) {
            message = "保存失败：" + failure.getMessage();
        } finally {
            if (connection != null) connection.disconnect();
        }
        String result = message;
        // The label and the toast are updated on the main thread.
        new Handler(Looper.getMainLooper()).post(() -> {
            // Success is detected by the message text, so this must match the success text above.
            saveLabel(ref, result.equals("作品已保存") ? "已保存" : "重试下载", true);
            Toast.makeText(context, result, Toast.LENGTH_LONG).show();
        });
    });
}
}
