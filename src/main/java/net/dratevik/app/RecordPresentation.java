/*
 * Turns raw record fields into Chinese display text. Order and task status codes become labels,
 * and timestamps become Beijing-time strings. Status codes go through normal first, so null, blank
 * or unknown codes fall to the default label.
 */
package net.dratevik.app;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

final class RecordPresentation {
    static String optionalText(Object value) {
        if (value == null) return "";
        String text = value.toString().trim();
        // A literal null string, in any case, counts as empty, just like a Java null.
        return text.equalsIgnoreCase("null") ? "" : text;
    }

    static String orderStatus(String status) {
        switch (normal(status)) {
            case "paid": case "success": case "succeeded": return "已支付";
            case "paying": return "支付中";
            case "completed": return "已完成";
            case "closed": return "已关闭";
            case "cancelled": case "canceled": return "已取消";
            case "expired": return "已过期";
            case "failed": case "error": return "支付失败";
            case "refunding": return "退款中";
            case "refunded": return "已退款";
            case "pending": case "waiting": case "created": case "unpaid": return "待支付";
            default: return "待确认";
        }
    }

    static String taskStatus(String status) {
        switch (normal(status)) {
            case "success": case "succeeded": case "completed": return "已完成";
            case "failed": case "error": return "处理失败";
            case "canceled": case "cancelled": return "已取消";
            case "rejected": return "提交未成功";
            case "submitting": return "提交中";
            case "queued": case "submitted": case "pending": case "created": return "排队中";
            case "generating": case "processing": case "running": return "处理中";
            default: return "待确认";
        }
    }

    static String chinaTime(Object value) {
        try {
            Instant instant;
            if (value instanceof Number) {
                long number = ((Number) value).longValue();
                // Zero or negative numbers are treated as an unknown time.
                if (number <= 0) return "时间待同步";
                // Values below 1e11 are taken as epoch seconds, otherwise as milliseconds.
                instant = Instant.ofEpochMilli(number < 100_000_000_000L ? number * 1000L : number);
            } else {
                String text = value == null ? "" : value.toString().trim();
                if (text.isEmpty() || text.equals("null")) return "时间待同步";
                // Strings of 10 to 13 digits go back through the Number branch. For example,
                // 1700000000 is below 1e11, so it is read as seconds and multiplied by 1000.
                if (text.matches("[0-9]{10,13}")) return chinaTime(Long.parseLong(text));
                // Accept "yyyy-MM-dd HH:mm:ss" and offsets written as +hhmm; times without offset are UTC.
                String normalized = text.replace(' ', 'T').replaceAll("([+-][0-9]{2})([0-9]{2})$", "$1:$2");
                // Text carrying an offset parses here. Without one, OffsetDateTime throws and the
                // same text is parsed as a local time in UTC, so a bare time is shifted eight
                // hours forward for display.
                try { instant = OffsetDateTime.parse(normalized).toInstant(); }
                catch (Exception ignored) { instant = LocalDateTime.parse(normalized).toInstant(ZoneOffset.UTC); }
            }
            return CHINA.format(instant);
        } catch (Exception ignored) {
            // Any failure, including text that is not a date, gives the placeholder instead of an
            // exception.
            return "时间待同步";
        }
    }

    private static String normal(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * The zone is fixed, so output is Beijing time whatever the device zone is.
     */
    private static final DateTimeFormatter CHINA = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
            .withZone(ZoneId.of("Asia/Shanghai"));
}
