package net.dratevik.app;

// Rejects client-known insufficient credit before a creation request changes state.
final class CreationCreditPreflight {
    /**
     * A required value of 0 or less means unknown. Balance 10 against cost 10 passes, and NaN or
     * infinity throws instead of blocking.
     */
    static boolean insufficient(double available, long required) {
        if (!Double.isFinite(available)) throw new IllegalArgumentException("Unreadable balance");
        // Unknown costs still require a positive balance.
        return required > 0 ? available < required : available <= 0;
    }

    private CreationCreditPreflight() {}
}
