package standin;

/** Test-side access to the stand-in's memory (what a person would read in its log, or a test alone may set). */
public final class Backend {
    /** The SMS code the stand-in last printed for {@code phone}. */
    public static String smsCode(String phone) { return Accounts.lastCode(phone); }

    private Backend() {
    }
}
