/*
 * Copies a fetched audio file into a user-chosen content Uri in the background and lets a screen
 * poll its progress. start registers a Job under a random id in a process-wide map. It hands
 * AudioShare.fetch a success callback that streams the downloaded file to the destination, plus an
 * error callback; both end by marking the job done. observe looks the id up, builds a status line
 * and a progress bar, and re-reads the job's volatile fields every half second on the main thread
 * until the job finishes or the screen changes.
 */
package net.dratevik.app;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class SystemAudioSave {
    /**
     * Shared between the fetch callbacks that write jobs and the main-thread poller that reads
     * them; ConcurrentHashMap lets both use it without extra locking.
     */
    private static final Map<String, Job> JOBS = new ConcurrentHashMap<>();

    /**
     * True only while a known job has not finished; a null or unknown id counts as not running.
     */
    static boolean running(String id) { Job job = id == null ? null : JOBS.get(id); return job != null && !job.done; }

    static String start(Context app, String url, Uri destination) {
        String id = UUID.randomUUID().toString();
        Job job = new Job(destination); JOBS.put(id, job);
        Context context = app.getApplicationContext();
        AudioShare.fetch(context, url, (source, mimeType) -> {
            job.status = "正在写入你选择的位置…"; job.mime = mimeType;
            // Mode "wt" opens the destination for writing with truncation, so a document chosen
            // again is overwritten rather than appended to; both streams close before finally
            // marks the job done.
            try (FileInputStream in = new FileInputStream(source); OutputStream out = context.getContentResolver().openOutputStream(destination, "wt")) {
                if (out == null) throw new IOException("无法写入所选位置，请换一个目录");
                // Bytes are counted as they are written, which is what observe shows and what the
                // length check below compares.
                byte[] buffer = new byte[16 * 1024]; for (int count; (count = in.read(buffer)) != -1; job.bytes += count) out.write(buffer, 0, count);
                // A short copy is reported as an error: for example, 65536 bytes written from a
                // 70000-byte file fails the job instead of marking it saved.
                if (job.bytes != source.length()) throw new IOException("音频保存不完整，请重试");
            } catch (Exception e) {
                // Any failure, including the two checks above, becomes the job's error text, with
                // a fixed fallback when the exception has no message.
                job.error = e.getMessage() == null ? "保存失败，请重新选择位置" : e.getMessage();
            } finally { job.done = true; }
        }, error -> { job.error = error; job.done = true; });
        return id;
    }

    static void observe(MainActivity activity, String id, LinearLayout root) {
        Job job = id == null ? null : JOBS.get(id);
        // The map lives only in memory, so a non-null id with no job, such as after the process
        // restarted, asks the user to pick a location again; a null id shows nothing.
        if (job == null) {
            if (id != null) StudioScreens.small(root, activity.ui, "上次保存已中断，请重新点击下载选择位置");
            return;
        }
        root.removeAllViews();
        TextView status = activity.ui.text("正在下载音频…", 12, NativeUi.MUTED, false);
        status.setPadding(0, activity.ui.d(8), 0, activity.ui.d(8)); root.addView(status);
        ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        bar.setIndeterminate(true); root.addView(bar, new LinearLayout.LayoutParams(-1, activity.ui.d(12)));
        // The captured screen number lets the poller stop once the activity moves to another
        // screen and root is no longer showing.
        final int screen = activity.screen; final Handler handler = new Handler(Looper.getMainLooper());
        new Runnable() { @Override public void run() {
            if (activity.isDestroyed() || activity.screen != screen) return;
            // Error text takes priority, then the live status while running, then a completion
            // line with the byte count.
            status.setText(job.error != null ? "保存失败：" + job.error : !job.done ? job.status : "音频已保存到你选择的位置 · " + job.bytes + " 字节");
            // Once done the poller stops rescheduling; only a successful save records its size in
            // the activity's preferences and offers playback of the saved Uri, otherwise it runs
            // again after 500 ms.
            if (job.done) {
                bar.setVisibility(View.GONE);
                if (job.error == null) {
                    activity.getPreferences(Context.MODE_PRIVATE).edit().putLong("last_saved_bytes", job.bytes).apply();
                    root.addView(activity.ui.chip("在 App 内试听", false, () -> activity.play(job.destination.toString(), "已保存作品")));
                }
            } else handler.postDelayed(this, 500);
        }}.run();
    }

    private static final class Job {
        final Uri destination; volatile boolean done; volatile String error; volatile String status = "正在下载音频…";
        volatile String mime = "audio/wav"; volatile long bytes;
        Job(Uri destination) { this.destination = destination; }
    }
}
