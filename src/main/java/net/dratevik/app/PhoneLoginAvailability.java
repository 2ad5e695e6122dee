package net.dratevik.app;

final class PhoneLoginAvailability {
    private PhoneLoginAvailability() {
    }

    /**
     * True only when the config is not loading and, once loaded, enables phone login, no request
     * is pending, and the cooldown has reached allowedAtMillis.
     */
    static boolean canRequest(boolean configLoaded, boolean configLoading,
            boolean phoneEnabled, boolean requestInFlight, long nowMillis,
            long allowedAtMillis) {
        return !configLoading && !requestInFlight && (!configLoaded || phoneEnabled)
                && nowMillis >= allowedAtMillis;
    }
}
