package standin;

import java.time.Instant;

import org.json.JSONObject;

/** Test-side access to the works lists: finished works of an account, made elsewhere (strings only, as the sandbox has its own org.json). */
public final class WorksShelf {
    /**
     * A finished work of {@code email}'s account in {@code list} (voices, images, videos or music),
     * created {@code minutesAgo} minutes ago: a stored PNG, MP4 (with a poster) or WAV. Returns its URL.
     */
    public static String finished(String email, String list, String title, int minutesAgo) throws Exception {
        String kind = list.equals("images") ? "image" : list.equals("videos") ? "video" : list.equals("music") ? "music" : "audio";
        JSONObject task = Store.newTask("work", Store.userByEmail(email), list, kind);
        String path = "/works/" + task.getString("id");
        String url = kind.equals("image") ? Store.putFile(Creation.STORAGE, path + ".png", "image/png", Media.png(64, 48, Media.colour(title)))
                : kind.equals("video") ? Store.putFile(Creation.STORAGE, path + ".mp4", "video/mp4", Media.mp4(title, 5))
                : Store.putFile(Creation.STORAGE, path + ".wav", "audio/wav", Media.wav(4, 330, 0.6));
        if (kind.equals("video")) task.put("poster", Store.putFile(Creation.STORAGE, path + "-poster.png", "image/png", Media.png(64, 36, Media.colour(title))));
        task.put(kind.equals("audio") ? "text" : "prompt", title).put("url", url).put("status", "completed")
                .put("createdAt", Instant.now().minusSeconds(60L * minutesAgo).toString());
        return url;
    }

    /** The bytes of a stored file. */
    public static byte[] file(String url) { return Toolbox.stored(url).bytes; }

    private WorksShelf() {
    }
}
