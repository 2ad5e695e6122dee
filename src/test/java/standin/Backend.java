package standin;

/** Test-side access to the stand-in's memory (what a person would read in its log, or a test alone may set). */
public final class Backend {
    /** The SMS code the stand-in last printed for {@code phone}. */
    public static String smsCode(String phone) { return Accounts.lastCode(phone); }

    /** Whether the stand-in has taken {@code code} as redeemed. */
    public static boolean inviteUsed(String code) { return Accounts.inviteUsed(code); }

    /** How many open sessions the account with {@code email} has. */
    public static int sessions(String email) {
        Store.User user = Store.userByEmail(email);
        return user == null ? 0 : (int) Store.SESSIONS.values().stream().filter(user.id::equals).count();
    }

    /** {@code bytes} random bytes as hex, for names a test makes unique. */
    public static String hex(int bytes) { return Store.hex(bytes); }

    private Backend() {
    }
}
