package standin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** Test-side access to the stand-in's dubbing memory: a user's own voices, credits and dubbing tasks. */
public final class Dubbing {
    /** Adds {@code voice} to the own voices of the user signed up with {@code email} (as cloning would). */
    public static void addVoice(String email, String voice) throws Exception {
        List<JSONObject> voices = Store.userByEmail(email).voices;
        synchronized (voices) { voices.add(new JSONObject(voice)); }
    }

    public static void setVoiceCredits(String email, int credits) { Store.userByEmail(email).voice = credits; }

    public static int voiceCredits(String email) { return Store.userByEmail(email).voice; }

    /** The dubbing tasks of the user signed up with {@code email}, as JSON texts (the app's sandbox has its own org.json). */
    public static List<String> tasks(String email) {
        String owner = Store.userByEmail(email).id;
        List<String> tasks = new ArrayList<>();
        for (JSONObject task : Store.TASKS.values())
            if (owner.equals(task.optString("owner")) && task.optString("id").startsWith("tts-")) tasks.add(task.toString());
        return tasks;
    }

    /** The bytes the storage hosts serve at {@code url}. */
    public static byte[] file(String url) { return Store.FILES.get(url.replaceFirst("^https://", "")).bytes; }

    private Dubbing() {
    }
}
