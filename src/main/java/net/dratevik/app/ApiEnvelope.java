/*
 * Turns an HTTP status and body text into a JSONObject or throws. A non-2xx status throws Failure
 * with the body's message if it has one. For 2xx responses, a literal null becomes an empty
 * object, a top-level array is wrapped under "items", an object without "code" is returned as is,
 * code 0 unwraps "data", and any other code throws Failure carrying both the HTTP status and the
 * code.
 */
package net.dratevik.app;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Decodes the backend's uniform business envelope into a value or one error.
 */
final class ApiEnvelope {
    /**
     * The two-argument constructor stores the HTTP status as the business code too.
     */
    static final class Failure extends IOException {
        final int status;
        final int businessCode;

        Failure(int status, String message) {
            this(status, status, message);
        }

        Failure(int status, int businessCode, String message) {
            super(message);
            this.status = status;
            this.businessCode = businessCode;
        }

        /** True for statuses (or business codes on an HTTP 200) that mark the request as rejected. */
        boolean definitelyRejected() {
            // For example, HTTP 200 with code 401 counts as rejected, while HTTP 500 never does,
            // whatever its code.
            int effectiveStatus = status == 200 ? businessCode : status;
            return effectiveStatus == 400 || effectiveStatus == 401 || effectiveStatus == 402
                    || effectiveStatus == 403 || effectiveStatus == 413 || effectiveStatus == 422;
        }
    }

    static JSONObject decode(int status, String text) throws Exception {
        if (status < 200 || status >= 300) {
            String message = "服务请求未完成（" + status + "）";
            // If the error body is not a JSON object, the default message with the status number
            // is kept.
            try { message = new JSONObject(text).optString("message", message); }
            catch (JSONException ignored) {}
            throw new Failure(status, message);
        }
        if ("null".equals(text.trim())) return new JSONObject();
        if (text.trim().startsWith("[")) return new JSONObject().put("items", new JSONArray(text));
        JSONObject envelope = new JSONObject(text);
        if (!envelope.has("code")) return envelope;
        // A code that can't be read as an int becomes -1 and is treated as a failure.
        int businessCode = envelope.optInt("code", -1);
        if (businessCode != 0) throw new Failure(status, businessCode, envelope.optString("message", "操作未完成"));
        Object data = envelope.opt("data");
        if (data == null || data == JSONObject.NULL) return new JSONObject();
        if (data instanceof JSONObject) return (JSONObject) data;
        if (data instanceof JSONArray) return new JSONObject().put("items", data);
        throw new IOException("服务返回了无法识别的数据");
    }

    private ApiEnvelope() {}
}
