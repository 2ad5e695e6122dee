package net.dratevik.app;

final class PhoneLoginAvailability {
    private PhoneLoginAvailability() {
    }

    /**
     * True only when terms are settled and accepted if required, no request is pending, and the
     * cooldown has reached allowedAtMillis.
     */
    static boolean canRequest(boolean termsRequired, boolean termsLoading,
            boolean termsAccepted, boolean requestInFlight, long nowMillis,
            long allowedAtMillis) {
        return !termsLoading && !requestInFlight && (!termsRequired || termsAccepted)
                && nowMillis >= allowedAtMillis;
    }
}
