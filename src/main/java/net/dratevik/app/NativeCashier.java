/*
 * Turns a payment string into a QR code bitmap and adds it, or a fallback message, to an order
 * panel. attach picks the string from the order and renders it through bitmap. It then adds an
 * image, a hint and a save button, and any failure while rendering is replaced with a text
 * message.
 */
package net.dratevik.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.ImageView;
import android.widget.LinearLayout;

import io.nayuki.qrcodegen.QrCode;

import org.json.JSONObject;

final class NativeCashier {
    static Bitmap bitmap(String value) {
        // Rejects null, empty or over-4096-character input before encoding at medium error
        // correction.
        if (value == null || value.isEmpty() || value.length() > 4096) {
            throw new IllegalArgumentException("收款码无效");
        }
        QrCode qr = QrCode.encodeText(value, QrCode.Ecc.MEDIUM);
        // Quiet zone width in modules on each side
        int quiet = 4;
        // The integer scale fits the code plus its quiet zone into about 640 pixels, with at least
        // 2 pixels per module. For example, a size of 25 gives 33 modules, 640/33 = 19, and a side
        // of 627px.
        int scale = Math.max(2, 640 / (qr.size + quiet * 2));
        int side = (qr.size + quiet * 2) * scale;
        Bitmap image = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.drawColor(Color.WHITE);
        Paint modules = new Paint();
        modules.setColor(Color.BLACK);
        // Each module is offset by the quiet width, so the border stays white.
        for (int y = 0; y < qr.size; y++) {
            for (int x = 0; x < qr.size; x++) {
                if (qr.getModule(x, y)) {
                    canvas.drawRect((x + quiet) * scale, (y + quiet) * scale,
                            (x + quiet + 1) * scale, (y + quiet + 1) * scale, modules);
                }
            }
        }
        return image;
    }

    static void attach(MainActivity activity, LinearLayout panel, JSONObject order) {
        // Prefers "qrcode" and falls back to "payurl". The second check covers a "qrcode" key that
        // is present but empty.
        String payment = order.optString("qrcode", order.optString("payurl"));
        if (payment.isEmpty()) payment = order.optString("payurl");
        if (!payment.isEmpty()) {
            try {
                Bitmap qr = bitmap(payment);
                ImageView image = new ImageView(activity);
                image.setImageBitmap(qr);
                image.setContentDescription("本次订单支付二维码");
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                panel.addView(image, new LinearLayout.LayoutParams(-1, activity.ui.d(210)));
                panel.addView(activity.ui.text("保存二维码后，在微信或支付宝中识别付款。付款完成后返回检查到账。",
                        12, NativeUi.MUTED, false));
                panel.addView(activity.ui.button("保存支付二维码", false,
                        () -> NativeMedia.saveBitmap(activity, qr)));
            } catch (Exception e) {
                panel.addView(activity.ui.text("无法生成收款码，请稍后核对订单", 12, NativeUi.MUTED, false));
            }
        } else {
            panel.addView(activity.ui.text("收款码暂不可用，请先核对订单状态", 12, NativeUi.MUTED, false));
        }
    }
}
