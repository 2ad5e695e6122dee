/*
 * Static checks for payment orders: id format, cashier URL shape, ownership, whether an order
 * matches the chosen offer, and paid status.
 */
package net.dratevik.app;

import java.net.URI;

import org.json.JSONObject;

final class CheckoutPolicy {
  static boolean validOrder(String id) {
    // The id must be 6 to 80 characters, each a letter, digit, underscore or hyphen.
    return id != null && id.matches("[A-Za-z0-9_-]{6,80}");
  }

  static boolean safeCashier(String value) {
    // Only https with a host and no user-info part passes; unparsable input gives false.
    try { URI uri = new URI(value); return "https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null && uri.getRawUserInfo() == null; }
    catch (Exception ignored) { return false; }
  }
  /**
   * An empty owner never matches, even against an order without an owner field.
   */
  static boolean owns(JSONObject order, String owner) { return owner != null && !owner.isEmpty() && owner.equals(order.optString("owner")); }
  static boolean sameOffer(JSONObject order, JSONObject product, JSONObject plan, String method) {
    // Fields missing on both sides compare equal, as "" or false.
    return order.optString("productId").equals(product.optString("productId")) && order.optString("billing").equals(plan.optString("billing"))
        && order.optString("method").equals(method) && order.optBoolean("videoBoost") == plan.optBoolean("videoBoost");
  }
  /**
   * Only a JSON boolean true counts; the string "true" does not.
   */
  static boolean confirmed(JSONObject order) { return order != null && Boolean.TRUE.equals(order.opt("paid")); }
  private CheckoutPolicy() {}
}
