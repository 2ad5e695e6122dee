/*
 * Shows a horizontal radio group with a single WeChat Pay option, checked on creation. option
 * builds each radio button and adds it with equal weight. The check-change listener calls refresh
 * to restyle that option's background and text weight. method returns wxpay whatever is checked.
 */
package net.dratevik.app;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

final class PaymentMethodPicker extends RadioGroup {
    private final MainActivity activity;
    private final RadioButton wechat;

    PaymentMethodPicker(MainActivity activity) {
        super(activity);
        this.activity = activity;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setContentDescription("支付方式");
        wechat = option("微信支付", "wxpay");
        // Registered before check, so the initial selection also triggers refresh.
        setOnCheckedChangeListener((group, id) -> refresh());
        check(wechat.getId());
        refresh();
    }

    private RadioButton option(String label, String method) {
        RadioButton button = new RadioButton(activity);
        button.setId(View.generateViewId());
        // The tag carries the method code, while the id from generateViewId is what
        // RadioGroup.check and the listener use.
        button.setTag(method);
        button.setText(label);
        button.setTextSize(12);
        button.setTextColor(NativeUi.INK);
        button.setGravity(Gravity.CENTER_VERTICAL);
        button.setMinHeight(activity.ui.dp(44));
        button.setPadding(activity.ui.dp(8), 0, activity.ui.dp(4), 0);
        button.setButtonTintList(new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_checked}, new int[0]},
                new int[]{NativeUi.ACCENT, NativeUi.MUTED}));
        LayoutParams params = new LayoutParams(0, activity.ui.dp(44), 1);
        // Only the first option gets a right margin, leaving an 8dp gap before any option added
        // after it.
        if (getChildCount() == 0) params.rightMargin = activity.ui.dp(8);
        addView(button, params);
        return button;
    }

    private void refresh() {
        int color = wechat.isChecked() ? NativeUi.SOFT : NativeUi.SURFACE,
                stroke = wechat.isChecked() ? NativeUi.ACTION : NativeUi.LINE;
        GradientDrawable shape = activity.ui.surface(color, 12);
        shape.setStroke(activity.ui.dp(1), stroke);
        wechat.setBackground(shape);
        wechat.setTypeface(Typeface.DEFAULT, wechat.isChecked() ? Typeface.BOLD : Typeface.NORMAL);
    }

    String method() {
        return "wxpay";
    }
}
