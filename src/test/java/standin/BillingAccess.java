package standin;

/** Test-side access to Billing's memory: what a test alone may do (mark an order paid, add credit movements). */
public final class BillingAccess {
    /** The newest order of the account signed up with {@code email}: its number. */
    public static String lastOrder(String email) {
        String owner = Store.userByEmail(email).id;
        synchronized (Billing.class) {
            for (org.json.JSONObject order : Billing.ORDERS) if (order.optString("owner").equals(owner)) return order.optString("orderNo");
        }
        return null;
    }

    /** A field of order {@code orderNo} as the stand-in keeps it (qrcode, payurl, createdAt, status, …); strings only, as the sandbox has its own org.json. */
    public static String order(String orderNo, String field) { return Billing.order(orderNo).optString(field); }

    /** Marks order {@code orderNo} paid, as the payment service would once the payer has paid. */
    public static void markPaid(String orderNo) throws Exception { Billing.order(orderNo).put("status", "paid"); }

    /** Records {@code count} spends of 10 credits by the account of {@code email}, for the task texts "{text} 1", "{text} 2", …. */
    public static void spend(String email, int count, String text) {
        for (int i = 1; i <= count; i++) Store.ledger(Store.userByEmail(email), -10, "consume", "AI 配音", text + " " + i);
    }

    private BillingAccess() {
    }
}
