/*
 * Builds a purchase offer from one billing period of a product, a monthly-price figure to compare
 * it against, and the body of a payment request. offer() copies the chosen period and rewrites its
 * credit fields, depending on whether the video boost applies. payment() then reads the videoBoost
 * flag that offer() set, so a period passed in without that key is sent with the boost off.
 */
package net.dratevik.app;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MembershipTerms {
  static JSONObject offer(JSONObject product, String billing, boolean allowBoost) throws JSONException {
    JSONArray periods = product.getJSONArray("periods");
    JSONObject select = null;
    // There is no break, so when several periods share a billing value, the last one wins.
    for (int index = 0; index < periods.length(); index++)
      if (billing.equals(periods.getJSONObject(index).optString("billing")))
        select = periods.getJSONObject(index);
    if (select == null) throw new IllegalArgumentException("套餐周期不可用");
    // The boost needs all three conditions: the caller allows it, the product is a bundle, and
    // monthlyBoost is positive. A bundle with monthlyBoost 0 still gets the plain credits.
    boolean boost = allowBoost
        && "bundle".equals(product.optString("productType")) && product.optLong("monthlyBoost") > 0;
    // Copy through toString so the put calls below never alter the period stored in product.
    return new JSONObject(select.toString()).put("videoBoost", boost)
        .put("credits", boost ? 0 : select.optLong("credits"))
        .put("creationCredits", boost ? select.optLong("boostedCredits") : select.optLong("creationCredits"))
        .put("monthlyVoice", boost ? 0 : product.optLong("monthlyVoice"))
        .put("monthlyCreation", boost ? product.optLong("monthlyBoost") : product.optLong("monthlyCreation"));
  }

  static long monthlyReference(JSONObject product, JSONObject offer) throws JSONException {
    JSONArray periods = product.getJSONArray("periods");
    for (int index = 0; index < periods.length(); index++) {
      JSONObject period = periods.getJSONObject(index);
      if ("month".equals(period.optString("billing")))
        return period.optLong("amountFen") * offer.optInt("validMonths", 1);
    }
    // Without a monthly period there is nothing to compare against, so the offer's own amount is
    // used.
    return offer.optLong("amountFen");
  }

  static JSONObject payment(JSONObject plan, JSONObject period, String type) throws JSONException {
    // The type is checked before any field is read, so an unknown method fails without touching
    // the plan.
    if (!type.equals("wxpay") && !type.equals("alipay")) throw new IllegalArgumentException("支付方式无效");
    return new JSONObject().put("product_id", plan.getString("productId"))
        .put("billing", period.getString("billing")).put("locale", "zh")
        .put("type", type).put("video_boost", period.optBoolean("videoBoost")).put("client_interaction_method", "api");
  }
}
