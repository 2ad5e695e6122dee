/*
 * Keeps at most one pending payment order per signed-in user, stored as JSON in SharedPreferences
 * under "pending_" plus the user id, and drives the checkout screen from that record. show reads
 * the session, then draws either the pending-order card or the membership screen. purchase checks
 * the session and either reuses a matching pending order or calls create, which saves a "creating"
 * record before asking the server to start payment and then rewrites it as pending or unknown.
 * renderPending builds the card and starts check, which polls the server and deletes the record
 * once payment is confirmed. Callbacks compare activity.screen, route and foreground so that late
 * responses do nothing after the user has left the screen.
 */
package net.dratevik.app;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

final class NativeCheckout {
  /**
   * Every order record for every user lives in this one preferences file, whose name goes through
   * SessionVault.scopedName.
   */
  private static SharedPreferences store(MainActivity activity) {
    return activity.getSharedPreferences(SessionVault.scopedName("native_checkout_v2"), Context.MODE_PRIVATE);
  }

  /**
   * With no stored record the default "{}" yields an empty object; stored text that fails to parse
   * becomes an IllegalStateException whose message callers show to the user.
   */
  private static JSONObject pending(MainActivity activity, String owner) {
    try {
      return new JSONObject(store(activity).getString("pending_" + owner, "{}"));
    } catch (JSONException error) {
      throw new IllegalStateException("订单记录无法读取，请先核对我的订单", error);
    }
  }

  /**
   * commit is synchronous and returns success, so a failed write throws here instead of being
   * lost; the key comes from the order's "owner", so an order without it throws JSONException.
   */
  private static void save(MainActivity activity, JSONObject order) throws JSONException {
    boolean saved = store(activity).edit()
        .putString("pending_" + order.getString("owner"), order.toString())
        .commit();
    if (!saved) {
      throw new IllegalStateException("无法保存订单记录，请检查设备存储");
    }
  }

  static void show(MainActivity activity) {
    show(activity, "month");
  }

  /**
   * billing only reaches MembershipScreen, which is used when the user has no pending order.
   */
  static void show(MainActivity activity, String billing) {
    activity.page("充值与会员", 3);
    activity.route = "checkout";
    // Captured so that the session callback can drop its result if activity.screen has changed by
    // the time the response arrives.
    int expected = activity.screen;
    NativeUi ui = activity.ui;
    TextView status = ui.text("正在读取账户…", 14, NativeUi.MUTED, false);
    activity.body.addView(status);
    activity.api.get("/api/auth/get-session", (raw, error) -> {
      if (activity.isDestroyed() || activity.screen != expected) return;
      JSONObject user = raw == null ? null : raw.optJSONObject("user");
      // A network error shows its own text; a missing "user" means signed out, so a login button
      // is offered.
      if (error != null || user == null) {
        status.setText(error == null ? "请先登录后选择套餐" : error);
        activity.body.addView(ui.button("登录", true, activity::login));
        return;
      }
      String owner = user.optString("id");
      status.setText("支付后返回 App，将自动核对到账。金额与权益以服务端订单为准。");
      try {
        JSONObject order = pending(activity, owner);
        if (CheckoutPolicy.owns(order, owner)) renderPending(activity, order, expected);
        else MembershipScreen.show(activity, activity.memberBucket, billing, activity.creationOnly);
      } catch (Exception problem) {
        status.setText(problem.getMessage());
      }
    });
  }

  static void purchase(MainActivity activity, JSONObject product, JSONObject price) {
    purchase(activity, product, price, "wxpay");
  }

  static void purchase(MainActivity activity, JSONObject product, JSONObject price, String method) {
    // Any other method is rejected with a toast before any network call.
    if (!method.equals("wxpay") && !method.equals("alipay")) {
      Toast.makeText(activity, "请选择有效的支付方式", Toast.LENGTH_LONG).show();
      return;
    }
    activity.api.get("/api/auth/get-session", (raw, sessionError) -> {
      if (activity.isDestroyed()) return;
      if (sessionError != null) {
        Toast.makeText(activity, sessionError, Toast.LENGTH_LONG).show();
        return;
      }
      JSONObject user = raw == null ? null : raw.optJSONObject("user");
      if (user == null) {
        // After sign-in the same purchase runs again with the same product, price and method.
        NativeAuth.show(activity, NativeAuth.LOGIN, () -> purchase(activity, product, price, method));
        return;
      }
      String owner = user.optString("id");
      try {
        JSONObject existingOrder = pending(activity, owner);
        // An existing record blocks a new order: the same offer reopens its payment link, a
        // different one only warns.
        if (CheckoutPolicy.owns(existingOrder, owner)) {
          show(activity);
          if (CheckoutPolicy.sameOffer(existingOrder, product, price, method)) openPayment(activity, existingOrder);
          else Toast.makeText(activity, "已有待支付订单，请先核对或结束原订单", Toast.LENGTH_LONG).show();
          return;
        }
        create(activity, owner, product, price, method);
      } catch (Exception error) {
        Toast.makeText(activity, error.getMessage(), Toast.LENGTH_LONG).show();
      }
    });
  }

  private static void create(MainActivity activity, String owner, JSONObject product, JSONObject price, String method) {
    // The session is read again because the account may have changed since purchase; a different
    // id aborts without creating anything.
    activity.api.get("/api/auth/get-session", (raw, sessionError) -> {
      if (activity.isDestroyed()) return;
      JSONObject user = raw == null ? null : raw.optJSONObject("user");
      if (sessionError != null || user == null || !owner.equals(user.optString("id"))) {
        Toast.makeText(activity, sessionError != null ? sessionError : "账户已变化，请重新选择套餐", Toast.LENGTH_LONG).show();
        return;
      }
      try {
        // Checked again just before writing, so a record saved in the meantime is shown instead of
        // being replaced.
        if (CheckoutPolicy.owns(pending(activity, owner), owner)) {
          show(activity);
          return;
        }
        // Saved with status "creating" before the server call, so if the app dies mid-request the
        // record still blocks a second order and the card reads "正在创建订单…".
        JSONObject order = new JSONObject()
            .put("owner", owner).put("productId", product.getString("productId"))
            .put("title", product.optString("title") + (price.optBoolean("videoBoost") ? " · 创作版" : ""))
            .put("createdAt", System.currentTimeMillis()).put("status", "creating")
            .put("method", method).put("billing", price.optString("billing"))
            .put("videoBoost", price.optBoolean("videoBoost"));
        save(activity, order);
        JSONObject payload = MembershipTerms.payment(product, price, method);
        show(activity);
        activity.api.postForSession("/api/payment/initiate-zpay-payment", payload, null, raw,
            (response, error) -> {
              try {
                if (error != null) {
                  // A failed request may still have created an order on the server, so the record
                  // is kept as "unknown" rather than dropped, sending the user to check their
                  // orders.
                  order.put("status", "unknown").put("error", "创建结果未确认：" + error + "。请先核对我的订单。");
                } else {
                  String orderNo = response.optString("out_trade_no");
                  String url = NativePaymentLink.select(response, method);
                  // Throwing here lands in the catch below, which marks the record "unknown" and
                  // saves it.
                  if (!CheckoutPolicy.validOrder(orderNo)) {
                    throw new IllegalStateException("未返回有效订单号，请先核对我的订单");
                  }
                  order.put("orderNo", orderNo).put("status", "pending").put("qrcode", response.optString("qrcode", ""));
                  // Without a launchable link the order stays pending with a note pointing to the
                  // QR code fallback.
                  if (!url.isEmpty()) order.put("payurl", url);
                  else order.put("error", "当前通道未返回可唤起的支付入口，可使用备用二维码付款。");
                }
                save(activity, order);
                // Redraws only if the user is still on checkout; the payment app opens
                // automatically only on success and while the app is in front.
                if (!activity.isDestroyed() && "checkout".equals(activity.route)) {
                  show(activity);
                  if (error == null && activity.foreground) openPayment(activity, order);
                }
              } catch (Exception saveError) {
                // Best effort: if this second save also fails, the error is swallowed and the
                // screen is simply redrawn.
                try { order.put("status", "unknown").put("error", saveError.getMessage()); save(activity, order); } catch (Exception ignored) {}
                if (!activity.isDestroyed()) show(activity);
              }
            });
      } catch (Exception error) {
        Toast.makeText(activity, error.getMessage(), Toast.LENGTH_LONG).show();
      }
    });
  }

  static void openPayment(MainActivity activity, JSONObject order) {
    String link = order.optString("payurl");
    String method = order.optString("method", "wxpay");
    // Unsupported links return silently; a missing method counts as "wxpay".
    if (!NativePaymentLink.supported(link, method)) return;
    activity.api.get("/api/auth/get-session", (raw, error) -> {
      JSONObject user = raw == null ? null : raw.optJSONObject("user");
      // Checked after the session reply, since the user may have left the screen or the app while
      // it was pending.
      if (activity.isDestroyed() || !activity.foreground || !"checkout".equals(activity.route)) return;
      // The order must belong to the signed-in user before its link is opened.
      if (error != null || user == null || !CheckoutPolicy.owns(order, user.optString("id"))) {
        Toast.makeText(activity, "请先核对当前登录账户和订单", Toast.LENGTH_LONG).show();
        return;
      }
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
      String packageName = NativePaymentLink.packageFor(link);
      // An empty package name leaves the intent open to any app that can handle the link.
      if (!packageName.isEmpty()) intent.setPackage(packageName);
      try {
        activity.startActivity(intent);
      } catch (ActivityNotFoundException ignored) {
        Toast.makeText(activity, "无法打开" + NativePaymentLink.label(method) + "，请检查安装状态，或使用备用二维码", Toast.LENGTH_LONG).show();
      } catch (SecurityException ignored) {
        Toast.makeText(activity, "系统未允许打开支付入口，可稍后重试", Toast.LENGTH_LONG).show();
      }
    });
  }

  private static void renderPending(MainActivity activity, JSONObject order, int expected) {
    NativeUi ui = activity.ui;
    LinearLayout card = ui.card(activity.body);
    card.addView(ui.text(order.optString("title", "订单"), 20, NativeUi.INK, true));
    String orderNo = order.optString("orderNo");
    TextView status = ui.text(order.optString("status").equals("creating") ? "正在创建订单…" : "正在检查订单状态…", 14,
        NativeUi.MUTED, false);
    card.addView(status);
    if (!order.optString("error").isEmpty()) activity.note(card, order.optString("error"));
    // The payment button and QR code need an order number, so a "creating" or failed record shows
    // only the status, any note and the buttons below.
    if (!order.optString("orderNo").isEmpty()) {
      String link = order.optString("payurl");
      String method = order.optString("method", "wxpay");
      if (NativePaymentLink.supported(link, method)) card.addView(ui.button("前往" + NativePaymentLink.label(method), true,
          () -> openPayment(activity, order)));
      LinearLayout qr = ui.column();
      // The QR column starts hidden; the menu row toggles it between VISIBLE and GONE.
      qr.setVisibility(View.GONE);
      if (!order.optString("qrcode").isEmpty()) {
        card.addView(ui.menu("使用备用二维码付款", () -> qr.setVisibility(qr.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE)));
        NativeCashier.attach(activity, qr, order);
        card.addView(qr);
      }
    }
    ui.space(card, 8);
    // Re-runs show, which reads the record again and builds a new card that starts its own polling
    // from attempt 0.
    card.addView(ui.button("检查到账", false, () -> show(activity)));
    ui.space(card, 8);
    card.addView(ui.button("我的订单", false,
        () -> AccountHistory.show(activity, true, 1, orderNo)));
    ui.space(card, 8);
    card.addView(ui.button("本次暂不支付", false, () -> new AlertDialog.Builder(activity)
        .setTitle("结束本次支付？").setMessage("原订单仍保留在我的订单中。之后请先核对，避免重复支付。")
        .setNegativeButton("继续查看", null)
        .setPositiveButton("结束", (dialog, which) -> { store(activity).edit().remove("pending_" + order.optString("owner")).apply(); show(activity); })
        .show()));
    // Polling starts only for an order number that passes validOrder; otherwise a record that is
    // not still creating is reported as unconfirmed.
    if (CheckoutPolicy.validOrder(orderNo)) check(activity, order, status, expected, 0);
    else if (!"creating".equals(order.optString("status"))) status.setText("订单结果待确认，请核对我的订单");
  }

  // Polls the order status every 4 seconds, up to 15 times, while this screen stays in front.
  private static void check(MainActivity activity, JSONObject order, TextView status, int expected, int attempt) {
    // The same guards run before the request and again in its callback, since the screen can
    // change while the request is in flight.
    if (activity.isDestroyed() || !activity.foreground || activity.screen != expected) return;
    // The order number is URL-encoded because it is placed into the query string.
    activity.api.get("/api/payment/voice-status?order_no=" + Uri.encode(order.optString("orderNo")), (response, error) -> {
      if (activity.isDestroyed() || !activity.foreground || activity.screen != expected) return;
      if (error != null) status.setText("暂时无法确认到账，请稍后检查");
      else if (CheckoutPolicy.confirmed(response)) {
        // On confirmation the record is removed so show no longer offers this order, and polling
        // stops by returning before the reschedule.
        store(activity).edit().remove("pending_" + order.optString("owner")).apply();
        MembershipScreen.show(activity);
        Toast.makeText(activity, "订单已到账，权益已刷新", Toast.LENGTH_LONG).show();
        return;
      } else {
        status.setText("尚未确认到账。付款完成后请返回 App 检查");
      }
      // Errors reschedule too; starting at attempt 0, the last call is attempt 14, made 14 × 4000
      // ms = 56 seconds after the first.
      if (attempt < 14) activity.timer.postDelayed(() -> check(activity, order, status, expected, attempt + 1), 4000L);
    });
  }
}
