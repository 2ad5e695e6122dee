/*
 * Shows a vertical list of an offer's membership features, with the first five always visible and
 * the rest in a hidden column. The toggle button flips expanded, shows or hides that column,
 * relabels itself through refresh and restores the activity's scroll position. The toggle is
 * attached only when there are more than five features.
 */
package net.dratevik.app;

import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

final class MembershipFeatures extends LinearLayout {
    private boolean expanded;
    private final LinearLayout remaining;
    private final TextView toggle;
    /**
     * Fixed at construction and shown in the collapsed toggle label, e.g. "展开全部 8 项功能".
     */
    private final int count;

    MembershipFeatures(MainActivity activity, JSONObject catalog, JSONObject offer) {
        super(activity);
        NativeUi ui = activity.ui;
        setOrientation(VERTICAL);
        setTag("membership-features");

        // 默认只展示前 5 项；其余放在可展开的列表中。
        JSONArray features = MembershipFeaturePolicy.list(catalog, offer);
        count = features.length();
        addView(ui.text("包含功能", 12, NativeUi.INK, true));
        ui.space(this, 10);
        // Rows 0-4 go here and rows from index 5 into remaining, so each feature appears exactly
        // once.
        for (int i = 0; i < Math.min(5, count); i++) line(activity, this, features.optString(i));

        remaining = ui.column();
        for (int i = 5; i < count; i++) line(activity, remaining, features.optString(i));
        remaining.setVisibility(GONE);
        addView(remaining);

        toggle = ui.button("", false, () -> {
            // The scroll offset is read before the visibility change and restored in a posted task
            // after layout, so toggling does not make the page jump.
            int scroll = activity.contentScroll.getScrollY();
            expanded = !expanded;
            remaining.setVisibility(expanded ? VISIBLE : GONE);
            refresh();
            activity.contentScroll.post(() -> activity.contentScroll.scrollTo(0, scroll));
        });
        toggle.setTextSize(12);
        toggle.setMinHeight(ui.d(40));
        GradientDrawable tone = ui.surface(0xFFFFFFFF, 20);
        tone.setStroke(ui.d(1), NativeUi.LINE);
        toggle.setBackground(tone);
        // The toggle is always built and labelled, but attached only when something is hidden;
        // with five or fewer features it never appears.
        if (count > 5) {
            ui.space(this, 4);
            addView(toggle, new LayoutParams(-1, ui.d(40)));
        }
        refresh();
    }

    private void refresh() {
        String label = expanded ? "收起权益" : "展开全部 " + count + " 项功能";
        toggle.setText(label + (expanded ? "  ⌃" : "  ⌄"));
        toggle.setContentDescription(label);
    }

    private static void line(MainActivity activity, LinearLayout target, String feature) {
        NativeUi ui = activity.ui;
        LinearLayout row = ui.row();
        row.setGravity(Gravity.TOP);
        TextView mark = ui.text("✓", 12, NativeUi.ACCENT, true);
        // The check mark gets a fixed 20 dp column; the text takes the remaining width through
        // zero width and weight 1.
        row.addView(mark, new LayoutParams(ui.d(20), -2));
        TextView value = ui.text(feature, 11, NativeUi.MUTED, false);
        value.setLineSpacing(ui.d(3), 1);
        row.addView(value, new LayoutParams(0, -2, 1));
        target.addView(row);
        // A spacer follows every row, including the last.
        ui.space(target, 8);
    }

    /**
     * Reports whether the hidden rows are currently shown.
     */
    boolean isExpanded() {
        return expanded;
    }
}
