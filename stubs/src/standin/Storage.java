// The backend's stand-in: signed uploads (oss-sign-url and the signed PUT) and the storage hosts
// that serve stored files back (with Range requests).
package standin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

final class Storage implements StandIn.Module {
    static final String BUCKET = "media-bucket.example";
    /** Upload path -> signature that its PUT must carry. */
    private static final Map<String, String> SIGNED = new ConcurrentHashMap<>();

    @Override public boolean handle(Call call) throws Exception {
        if (call.api("POST", "/api/storage/oss-sign-url")) { sign(call); return true; }
        if (call.method.equals("PUT") && call.host.equals(BUCKET)) { put(call); return true; }
        if ((call.method.equals("GET") || call.method.equals("HEAD")) && Store.FILES.containsKey(call.host + call.path)) {
            serve(call, Store.FILES.get(call.host + call.path)); return true;
        }
        return false;
    }

    private static void sign(Call call) throws Exception {
        Store.User user = call.requireUser();
        if (user == null) return;
        JSONObject body = call.json();
        String type = body.optString("contentType", "application/octet-stream");
        if (!type.matches("[a-z]+/[a-zA-Z0-9.+-]+")) { call.error(400, "Invalid contentType"); return; }
        String prefix = body.optString("prefix", "emotion").replaceAll("[^a-z0-9-]", "");
        String path = "/uploads/" + (prefix.isEmpty() ? "emotion" : prefix) + "/" + Store.id(user.id) + "." + extension(type, body.optString("fileName"));
        String signature = Store.hex(16);
        SIGNED.put(path, signature);
        call.ok(new JSONObject().put("signedUrl", "https://" + BUCKET + path + "?signature=" + signature)
                .put("publicUrl", "https://" + BUCKET + path));
    }

    static String extension(String type, String fileName) {
        int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
        if (dot > 0 && fileName.substring(dot + 1).matches("[A-Za-z0-9]{1,5}")) return fileName.substring(dot + 1).toLowerCase();
        String sub = type.substring(type.indexOf('/') + 1).replaceAll("[^a-z0-9]", "");
        return sub.equals("mpeg") ? "mp3" : sub.equals("jpeg") ? "jpg" : sub.isEmpty() ? "bin" : sub;
    }

    private static void put(Call call) throws Exception {
        String signature = SIGNED.get(call.path);
        if (signature == null || !signature.equals(call.query.get("signature"))) { call.error(403, "Signature does not match"); return; }
        byte[] bytes = call.body();
        if (bytes.length == 0) { call.error(400, "Empty upload"); return; }
        SIGNED.remove(call.path);
        String type = call.header("Content-Type");
        Store.putFile(BUCKET, call.path, type == null ? "application/octet-stream" : type, bytes);
        call.ok(new JSONObject());
    }

    /** Serves a stored file; "Range: bytes=a-b" gives 206 with that part. */
    static void serve(Call call, Store.Blob blob) throws Exception {
        byte[] data = blob.bytes;
        String range = call.header("Range");
        // Only one range of the form bytes=start- or bytes=start-end is honoured here. A suffix
        // range such as bytes=-500, or a list of ranges, fails this match, so the whole file is
        // answered with 200. HTTP also defines 206 answers for those forms.
        if (range != null && range.matches("bytes=\\d+-\\d*")) {
            String[] parts = range.substring(6).split("-", -1);
            int start = Integer.parseInt(parts[0]), end = parts[1].isEmpty() ? data.length - 1 : Math.min(data.length - 1, Integer.parseInt(parts[1]));
            if (start >= data.length || start > end) { call.error(416, "Range not satisfiable"); return; }
            byte[] part = java.util.Arrays.copyOfRange(data, start, end + 1);
            call.exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
            call.bytes(206, blob.type, part);
            return;
        }
        if (call.method.equals("HEAD")) {
            call.exchange.getResponseHeaders().set("Content-Type", blob.type);
            call.exchange.sendResponseHeaders(200, -1);
            return;
        }
        call.bytes(200, blob.type, data);
    }
}
