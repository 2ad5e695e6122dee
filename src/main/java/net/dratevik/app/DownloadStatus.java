/*
 * Shows a dialog listing saved audio downloads from the audio_downloads_v1 preferences, followed
 * by up to ten DownloadManager entries with their status and byte counts. The whole message is
 * built as one string before the dialog opens. The neutral button calls show again, which opens a
 * new dialog with freshly read data.
 */
package net.dratevik.app;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

final class DownloadStatus {
    static void show(MainActivity activity) {
        DownloadManager manager = (DownloadManager)
            activity.getSystemService(MainActivity.DOWNLOAD_SERVICE);
        StringBuilder message = new StringBuilder();
        int count = 0;
        // Each preference value is parsed as JSON with name and bytes; a value that fails to parse
        // or lacks either key is skipped by the empty catch.
        for (Object value : activity.getSharedPreferences("audio_downloads_v1", MainActivity.MODE_PRIVATE).getAll().values()) try {
            JSONObject item = new JSONObject(String.valueOf(value));
            message.append(item.getString("name")).append("：已保存到 Download/VoiceStudio（")
                .append(item.getLong("bytes")).append(" 字节）\n\n");
        } catch (JSONException ignored) {}
        try (Cursor cursor = manager.query(new DownloadManager.Query())) {
            // count++ runs only after moveToNext succeeds, so at most ten rows are read; a null
            // cursor ends the loop at once.
            while (cursor != null && cursor.moveToNext() && count++ < 10) {
                int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                int reason = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON));
                long bytes = cursor.getLong(cursor.getColumnIndexOrThrow(
                    DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                message.append(cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TITLE))).append("：");
                switch (status) {
                    // For a paused download the reason column tells which wait applies, and an
                    // unknown reason is printed as its raw code.
                    case DownloadManager.STATUS_PAUSED -> {
                        if (reason == DownloadManager.PAUSED_QUEUED_FOR_WIFI) message.append("等待 Wi-Fi，当前系统限制了此下载的网络使用");
                        else if (reason == DownloadManager.PAUSED_WAITING_FOR_NETWORK) message.append("等待网络连接");
                        else if (reason == DownloadManager.PAUSED_WAITING_TO_RETRY) message.append("系统等待重试");
                        else message.append("已暂停，系统原因 ").append(reason);
                    }
                    case DownloadManager.STATUS_SUCCESSFUL -> message.append("下载完成");
                    case DownloadManager.STATUS_FAILED -> message.append("下载失败，系统原因 ").append(reason);
                    case DownloadManager.STATUS_RUNNING -> message.append("正在下载");
                    default -> message.append("等待系统开始下载");
                }
                message.append("（").append(bytes).append(" 字节）\n\n");
            }
        } catch (Exception e) { message.append("暂时无法读取下载状态：").append(e.getMessage()); }
        if (message.length() == 0) message.append("暂无下载任务");
        new AlertDialog.Builder(activity).setTitle("下载记录").setMessage(message.toString())
            .setPositiveButton("关闭", null)
            .setNeutralButton("刷新", (dialog, which) -> show(activity)).show();
    }
}
