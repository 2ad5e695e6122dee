// The backend's stand-in: its in-memory state (accounts, sessions, credits, ledger, stored files).
package standin;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

final class Store {
    static final String SESSION_COOKIE = "standin_session";
    static final long SESSION_SECONDS = 30L * 24 * 3600;
    /** Credits a new account starts with. */
    static final int START_VOICE = 5000, START_VIDEO = 300;

    static final class User {
        final String id;
        String name, email, password, phone;
        int voice = START_VOICE, video = START_VIDEO;
        final List<JSONObject> ledger = new ArrayList<>();
        /** The user's own voices (cloned or designed), as /api/ai/voice/my-voices lists them. */
        final List<JSONObject> voices = new ArrayList<>();

        User(String id) { this.id = id; }
    }

    static final class Blob {
        final String type;
        final byte[] bytes;

        Blob(String type, byte[] bytes) { this.type = type; this.bytes = bytes; }
    }

    static final Map<String, User> USERS = new ConcurrentHashMap<>();
    static final Map<String, String> SESSIONS = new ConcurrentHashMap<>();
    /** Files served back on the storage hosts, keyed by host + path. */
    static final Map<String, Blob> FILES = new ConcurrentHashMap<>();
    /**
     * Every generation task (dubbing, voice design, tools, AI creation), keyed by id. "list" names
     * the works list that shows it (voices, images, videos, music or replica); Works lists them per
     * owner.
     */
    static final Map<String, JSONObject> TASKS = new ConcurrentHashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final AtomicLong SEQUENCE = new AtomicLong(System.currentTimeMillis() % 100000);

    static String hex(int bytes) {
        byte[] value = new byte[bytes];
        RANDOM.nextBytes(value);
        return hex(value);
    }

    static String hex(byte[] value) {
        StringBuilder out = new StringBuilder();
        for (byte b : value) out.append(String.format(Locale.ROOT, "%02x", b));
        return out.toString();
    }

    static String sha256(byte[] data) {
        try { return hex(MessageDigest.getInstance("SHA-256").digest(data)); }
        catch (Exception impossible) { throw new IllegalStateException(impossible); }
    }

    /** A new id such as "task-1234-ab12cd34", matching [A-Za-z0-9_-]. */
    static String id(String prefix) { return prefix + "-" + SEQUENCE.incrementAndGet() + "-" + hex(4); }

    static synchronized User userByEmail(String email) {
        for (User user : USERS.values()) if (user.email != null && user.email.equalsIgnoreCase(email)) return user;
        return null;
    }

    static synchronized User userByPhone(String phone) {
        for (User user : USERS.values()) if (phone.equals(user.phone)) return user;
        return null;
    }

    static synchronized User newUser(String name) {
        User user = new User(id("user"));
        user.name = name;
        USERS.put(user.id, user);
        ledger(user, START_VOICE, "signup", "注册赠送语音积分", "");
        return user;
    }

    static User session(String token) {
        String id = token == null ? null : SESSIONS.get(token);
        return id == null ? null : USERS.get(id);
    }

    /** Opens a session for {@code user} and sets its cookie on the answer. */
    static void signIn(Call call, User user) {
        String token = hex(24);
        SESSIONS.put(token, user.id);
        call.setCookie(SESSION_COOKIE, token, SESSION_SECONDS);
    }

    static void signOut(Call call) {
        String token = call.cookie(SESSION_COOKIE);
        if (token != null) SESSIONS.remove(token);
        call.setCookie(SESSION_COOKIE, "", 0);
    }

    /** Records a credit movement (negative spends) in the user's voice ledger. */
    static synchronized void ledger(User user, int credits, String type, String description, String text) {
        try {
            user.ledger.add(0, new JSONObject().put("id", id("ledger")).put("credits", credits).put("trans_type", type)
                    .put("description", description).put("text_content", text).put("request_count", 1)
                    .put("created_at", java.time.Instant.now().toString()));
        } catch (Exception impossible) { throw new IllegalStateException(impossible); }
    }

    /** A new task of {@code owner}: {id, owner, list, kind, status "processing", createdAt (ISO instant), polls 0}. */
    static JSONObject newTask(String prefix, User owner, String list, String kind) {
        try {
            JSONObject task = new JSONObject().put("id", id(prefix)).put("owner", owner.id).put("list", list).put("kind", kind)
                    .put("status", "processing").put("createdAt", java.time.Instant.now().toString()).put("polls", 0);
            TASKS.put(task.getString("id"), task);
            return task;
        } catch (Exception impossible) { throw new IllegalStateException(impossible); }
    }

    /** Stores a file on a storage host and returns its https URL. */
    static String putFile(String host, String path, String type, byte[] bytes) {
        FILES.put(host + path, new Blob(type, bytes));
        return "https://" + host + path;
    }

    private Store() {
    }
}
