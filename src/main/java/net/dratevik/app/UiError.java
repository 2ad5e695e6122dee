/*
 * Turns raw error text from lower layers into user-facing messages.
 */
package net.dratevik.app;

import java.util.Locale;

final class UiError {
    /**
     * Null stays null. Matching ignores case and runs in order, so the first hit wins, and
     * unmatched text comes back unchanged; for example, "Unable to resolve host api" becomes the
     * network message.
     */
    static String message(String error) {
        if (error == null) return null;
        String lowered = error.toLowerCase(Locale.ROOT);
        if (lowered.contains("unable to resolve host") || lowered.contains("no address associated with hostname") || lowered.contains("network is unreachable"))
            return "网络未连接或域名解析失败，请检查 Wi-Fi 或移动数据后重试";
        if (lowered.contains("unsupported url")) return "暂不支持这个视频链接，请更换后重试";
        if (lowered.contains("yt-dlp failed") || lowered.contains("login_required")) return "这个视频暂时无法提取，可能受平台限制，请换一个链接重试";
        if (lowered.contains("music is not ready")) return "音乐准备失败，请点击播放重试";
        if (lowered.contains("generation service is temporarily unavailable")) return "生成服务暂时不可用，请稍后重试（失败不会扣除积分）";
        if (lowered.contains("2153:")) return "当前音乐模型暂不可用，请切换其他模型后重试";
        if (lowered.contains("insufficient credits") || lowered.contains("insufficient creation credits")) return "积分不足，请充值后继续";
        // These rules compare the whole text, so "unauthorized" or "task not found" inside a
        // longer message falls through.
        if (lowered.equals("unauthorized") || lowered.contains("please sign in first")) return "请先登录后继续";
        if (lowered.equals("task not found")) return "暂未找到该任务，请确认当前账号并稍后重试";
        return error;
    }
}
