// The backend's stand-in: accounts and sessions (email, phone code, WeChat), public config, invite
// codes, credit balances and the support QR images. Sign-in is a plain stand-in: a phone code is
// printed to this log, a WeChat code is taken as WeChat's answer.
package standin;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

final class Accounts implements StandIn.Module {
    /** Phone number -> the code last sent to it. */
    private static final Map<String, String> CODES = new ConcurrentHashMap<>();
    /** WeChat login state -> its verifier. */
    private static final Map<String, String> WECHAT = new ConcurrentHashMap<>();
    /** WeChat code -> user id, so the same WeChat identity signs in to the same account. */
    private static final Map<String, String> OPENIDS = new ConcurrentHashMap<>();
    private static final Set<String> USED_INVITES = ConcurrentHashMap.newKeySet();

    @Override public boolean handle(Call call) throws Exception {
        if (call.api("GET", "/api/auth/get-session")) { session(call); return true; }
        if (call.api("GET", "/api/config/public")) { config(call); return true; }
        if (call.api("GET", "/api/ai/voice/balance")) { balance(call); return true; }
        if (call.api("POST", "/api/auth/sign-in/email")) { signIn(call); return true; }
        if (call.api("POST", "/api/auth/sign-up/email")) { signUp(call); return true; }
        if (call.api("POST", "/api/auth/request-password-reset")) { reset(call); return true; }
        if (call.api("POST", "/api/auth/sign-out")) { Store.signOut(call); call.ok(new JSONObject().put("success", true)); return true; }
        if (call.api("POST", "/api/auth/phone-number/send-otp")) { sendCode(call); return true; }
        if (call.api("POST", "/api/auth/phone-number/verify")) { verify(call); return true; }
        if (call.api("POST", "/api/auth/wechat-mobile/start")) { wechatStart(call); return true; }
        if (call.api("POST", "/api/auth/wechat-mobile/exchange")) { wechatExchange(call); return true; }
        if (call.api("POST", "/api/invite-codes/validate")) { invite(call, false); return true; }
        if (call.api("POST", "/api/invite-codes/redeem")) { invite(call, true); return true; }
        if (call.method.equals("GET") && (call.is("GET", "oss.app.example", "/site-assets/wechat-group.png") || call.is("GET", "app.example", "/imgs/support.png"))) {
            call.bytes(200, "image/png", Media.png(120, 120, Media.colour(call.host + call.path))); return true;
        }
        return false;
    }

    static JSONObject user(Store.User user) throws Exception {
        return new JSONObject().put("id", user.id).put("name", user.name).put("email", user.email == null ? "" : user.email)
                .put("phoneNumber", user.phone == null ? JSONObject.NULL : user.phone);
    }

    private static void session(Call call) throws Exception {
        Store.User user = call.user();
        if (user == null) { call.ok(null); return; }
        call.ok(new JSONObject().put("user", user(user)).put("session", new JSONObject().put("userId", user.id)));
    }

    /** Invite codes come from the setting standin.inviteCodes (comma-separated); any code makes them required. */
    private static String[] inviteCodes() {
        String codes = System.getProperty("standin.inviteCodes", "").trim();
        return codes.isEmpty() ? new String[0] : codes.split("\\s*,\\s*");
    }

    private static void config(Call call) throws Exception {
        call.ok(new JSONObject().put("email_auth_enabled", true).put("password_reset_enabled", true)
                .put("invite_code_required", inviteCodes().length > 0).put("phone_auth_enabled", true)
                .put("wechat_login_enabled", true));
    }

    private static void balance(Call call) throws Exception {
        Store.User user = call.requireUser();
        if (user == null) return;
        call.ok(new JSONObject().put("voice", user.voice).put("video", user.video).put("charLimit", Voices.CHAR_LIMIT).put("webUnlimited", false));
    }

    private static boolean validEmail(String email) { return email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"); }

    private static void signIn(Call call) throws Exception {
        JSONObject body = call.json();
        Store.User user = Store.userByEmail(body.optString("email").trim());
        // 400, not 401: the JDK's HttpURLConnection drops the body of a 401 to a streamed (chunked) POST.
        if (user == null || !user.password.equals(body.optString("password"))) { call.error(400, "Invalid email or password"); return; }
        Store.signIn(call, user);
        call.ok(new JSONObject().put("user", user(user)));
    }

    private static void signUp(Call call) throws Exception {
        JSONObject body = call.json();
        String email = body.optString("email").trim(), password = body.optString("password");
        if (!validEmail(email)) { call.error(400, "Invalid email"); return; }
        if (password.length() < 8) { call.error(400, "Password too short"); return; }
        if (Store.userByEmail(email) != null) { call.error(422, "User already exists"); return; }
        Store.User user = Store.newUser(body.optString("name", "创作者").trim());
        user.email = email;
        user.password = password;
        Store.signIn(call, user);
        call.ok(new JSONObject().put("user", user(user)));
    }

    private static void reset(Call call) throws Exception {
        JSONObject body = call.json();
        String email = body.optString("email").trim();
        if (!validEmail(email)) { call.error(400, "Invalid email"); return; }
        // The answer is the same whether or not the address has an account.
        if (Store.userByEmail(email) != null)
            System.out.println("stand-in: password reset link for " + email + ": " + body.optString("redirectTo") + "?token=" + Store.hex(16));
        call.ok(new JSONObject().put("status", true));
    }

    private static void sendCode(Call call) throws Exception {
        String phone = call.json().optString("phoneNumber");
        if (!phone.matches("1[3-9]\\d{9}")) { call.error(400, "Invalid phone number"); return; }
        String code = String.format("%06d", (int) (Long.parseLong(Store.hex(3), 16) % 1_000_000));
        CODES.put(phone, code);
        System.out.println("stand-in: SMS code for " + phone + ": " + code);
        call.ok(new JSONObject().put("message", "code sent"));
    }

    /** The code last sent to {@code phone}, as the stand-in's log shows it. */
    static String lastCode(String phone) { return CODES.get(phone); }

    static boolean inviteUsed(String code) { return USED_INVITES.contains(code); }

    private static void verify(Call call) throws Exception {
        JSONObject body = call.json();
        String phone = body.optString("phoneNumber"), code = body.optString("code");
        if (code.isEmpty() || !code.equals(CODES.get(phone))) { call.error(400, "Invalid verification code"); return; }
        if (body.optBoolean("updatePhoneNumber")) {
            Store.User user = call.requireUser();
            if (user == null) return;
            Store.User other = Store.userByPhone(phone);
            if (other != null && other != user) { call.error(409, "Phone number already in use"); return; }
            CODES.remove(phone);
            user.phone = phone;
            call.ok(new JSONObject().put("status", true).put("user", user(user)));
            return;
        }
        CODES.remove(phone);
        Store.User user = Store.userByPhone(phone);
        if (user == null) {
            user = Store.newUser("用户" + phone.substring(7));
            user.phone = phone;
        }
        Store.signIn(call, user);
        call.ok(new JSONObject().put("status", true).put("user", user(user)));
    }

    private static void wechatStart(Call call) throws Exception {
        String state = Store.hex(16), verifier = Store.hex(16);
        WECHAT.put(state, verifier);
        call.ok(new JSONObject().put("appId", "wx" + Store.hex(8)).put("state", state).put("verifier", verifier));
    }

    private static void wechatExchange(Call call) throws Exception {
        JSONObject body = call.json();
        String state = body.optString("state"), code = body.optString("code");
        String verifier = WECHAT.remove(state);
        if (verifier == null || !verifier.equals(body.optString("verifier"))) { call.error(400, "Invalid WeChat login state"); return; }
        if (code.isEmpty()) { call.error(400, "Missing WeChat code"); return; }
        // Unlike WeChat, where a login code can be used only once and is exchanged for an openid,
        // this stub keys the account on the code itself, so sending the same code again signs in
        // to the same account.
        String id = OPENIDS.get(code);
        Store.User user = id == null ? null : Store.USERS.get(id);
        if (user == null) {
            user = Store.newUser("微信用户");
            user.email = user.id + "@accounts.invalid";
            OPENIDS.put(code, user.id);
        }
        Store.signIn(call, user);
        call.ok(new JSONObject().put("user", user(user)));
    }

    private static void invite(Call call, boolean redeem) throws Exception {
        String code = call.json().optString("code").trim();
        boolean known = false;
        for (String each : inviteCodes()) known |= each.equals(code);
        if (!known || USED_INVITES.contains(code)) { call.error(400, "Invalid or used invite code"); return; }
        if (redeem) {
            if (call.requireUser() == null) return;
            USED_INVITES.add(code);
        }
        call.ok(new JSONObject().put("valid", true));
    }
}
