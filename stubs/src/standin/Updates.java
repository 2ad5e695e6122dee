// The backend's stand-in: the app's update manifest (on service.example) and the APK it names (on
// updates.example), with size and SHA-256 computed from the file. The advertised version comes from
// the settings standin.update.versionCode (default 27, the installed version) and standin.update.versionName.
package standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

final class Updates implements StandIn.Module {
    static final String PACKAGE = "net.dratevik.app";
    static final String FOLDER = "/app/android/" + PACKAGE + "/";

    @Override public boolean handle(Call call) throws Exception {
        if (call.is("GET", "service.example", FOLDER + "update.json")) { manifest(call); return true; }
        if (call.method.equals("GET") && call.host.equals("updates.example") && call.path.equals(FOLDER + apkName())) {
            call.bytes(200, "application/vnd.android.package-archive", apk()); return true;
        }
        return false;
    }

    private static long versionCode() { return Long.getLong("standin.update.versionCode", 27); }

    private static String versionName() { return System.getProperty("standin.update.versionName", "0.3." + (versionCode() - 11)); }

    private static String apkName() { return "dratevik-" + versionName() + ".apk"; }

    /** The APK: a zip whose content follows the advertised version. */
    static byte[] apk() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            ZipEntry entry = new ZipEntry("version.txt");
            entry.setTime(0);
            zip.putNextEntry(entry);
            zip.write((PACKAGE + " " + versionName() + " (" + versionCode() + ")\n").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    private static void manifest(Call call) throws Exception {
        byte[] apk = apk();
        call.ok(new JSONObject().put("packageName", PACKAGE).put("versionCode", versionCode()).put("versionName", versionName())
                .put("size", apk.length).put("sha256", Store.sha256(apk)).put("minSdk", 28)
                .put("apkUrl", "https://updates.example" + FOLDER + apkName())
                .put("releaseNotes", "版本 " + versionName() + " 的更新说明"));
    }
}
