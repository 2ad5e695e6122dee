package standin;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Test-side access to the stand-in's creation memory: credits, and voice-overs finished elsewhere. */
public final class CreationDesk {
    /** Sets the creation credits of the account signed up with {@code email}. */
    public static void setCredits(String email, int credits) { Store.userByEmail(email).video = credits; }

    public static int credits(String email) { return Store.userByEmail(email).video; }

    public static String userId(String email) { return Store.userByEmail(email).id; }

    /** A finished voice-over of {@code email}'s account, as a dubbing task leaves it; returns its audio URL. */
    public static String finishedVoiceOver(String email, String text, double seconds) throws Exception {
        JSONObject task = Store.newTask("tts", Store.userByEmail(email), "voices", "tts");
        String url = Store.putFile(Creation.STORAGE, "/voices/" + task.getString("id") + ".wav", "audio/wav", wav(seconds));
        task.put("text", text).put("url", url).put("status", "completed");
        return url;
    }

    /** Files a person would pick: a WAV of {@code seconds}, a PNG whose colour follows {@code name}. */
    public static byte[] wav(double seconds) { return Media.wav(seconds, 240, 0.6); }

    public static byte[] png(String name) { return Media.png(48, 64, Media.colour(name)); }

    private CreationDesk() {
    }
}
