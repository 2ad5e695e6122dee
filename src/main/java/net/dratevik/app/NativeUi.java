/*
 * Builds the app's styled Android views in code from one colour palette and two font resources,
 * converting dp sizes against the owning activity's display density. Callers keep one instance per
 * activity and use its factories for columns, rows, text, cards, buttons, chips, menu entries,
 * inputs and spacers. card and space attach their view to the given parent, while the other
 * factories return views for the caller to add. button is the base that chip and menu restyle.
 */
package net.dratevik.app;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

final class NativeUi {
    /**
     * Colours are ARGB ints with full alpha; ON_ACTION reuses INK, so text on ACTION fills uses
     * the same colour as body text.
     */
    static final int BG = 0xFFFFFDF7, SOFT = 0xFFFFF1BF, SURFACE = 0xFFF8F5EC, LINE = 0xFFEAE3D2, ACCENT = 0xFF946B12;
    static final int INK = 0xFF322F24, MUTED = 0xFF817864, ACTION = 0xFFF4C542, ON_ACTION = INK, SUCCESS = 0xFF287354, SUCCESS_BG = 0xFFE5F3EB;

    final Activity activity;

    NativeUi(Activity activity) {
        this.activity = activity;
    }

    /**
     * Short alias for dp.
     */
    int d(int value) { return dp(value); }

    /**
     * Rounds to the nearest pixel: at density 2.75, dp(16) = 44 and dp(3) = 8.25 becomes 8.
     */
    int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    GradientDrawable surface(int color, int radius) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(dp(radius));
        return shape;
    }

    LinearLayout column() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    LinearLayout row() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    TextView text(String value, int sizeSp, int color, boolean bold) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(sizeSp); view.setTextColor(color); view.setIncludeFontPadding(false); view.setLineSpacing(dp(3), 1);
        view.setTypeface(activity.getResources().getFont(bold ? R.font.studio_round_medium : R.font.studio_round_regular));
        return view;
    }

    void space(LinearLayout parent, int height) {
        parent.addView(new Space(activity), new LinearLayout.LayoutParams(1, dp(height)));
    }

    LinearLayout card(LinearLayout parent) {
        LinearLayout layout = column();
        layout.setPadding(dp(16), dp(16), dp(16), dp(16));
        GradientDrawable card = surface(0xFFFFFFFF, 20); card.setStroke(dp(1), LINE);
        layout.setBackground(card);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT; the 16dp bottom margin separates stacked
        // cards.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2); params.bottomMargin = dp(16);
        parent.addView(layout, params);
        return layout;
    }

    /**
     * The ripple is ACCENT's colour at alpha 0x22 over a 28dp-radius fill. Action buttons get the
     * ACTION fill with INK text, the others the SURFACE fill with ACCENT text, and click runs on
     * each tap.
     */
    TextView button(String value, boolean action, Runnable click) {
        TextView button = text(value, 16, action ? ON_ACTION : ACCENT, true);
        button.setGravity(Gravity.CENTER); button.setMinHeight(dp(48)); button.setPadding(dp(16), dp(12), dp(16), dp(12));
        button.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x22946B12),
                surface(action ? ACTION : SURFACE, 28), null));
        // A plain TextView is not focusable by default, so this lets keyboard and switch
        // navigation reach it.
        button.setFocusable(true);
        button.setOnClickListener(view -> click.run());
        // Announce the view as a button to accessibility services.
        button.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View view, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(view, info);
                info.setClassName(Button.class.getName());
            }
        });
        return button;
    }

    /**
     * Keeps button's listener, ripple and accessibility role, then shrinks text, padding and
     * minimum height and truncates to one line with an ellipsis.
     */
    TextView chip(String value, boolean action, Runnable click) {
        TextView chip = button(value, action, click);
        chip.setTextSize(12);
        chip.setMinHeight(dp(44)); chip.setPadding(dp(10), dp(8), dp(10), dp(8));
        chip.setMaxLines(1); chip.setEllipsize(TextUtils.TruncateAt.END);
        return chip;
    }

    /**
     * The arrow is only in the visible text; the content description keeps the bare title so
     * screen readers do not read the arrow. The background is replaced with a white 12dp-radius
     * ripple, overriding button's fill.
     */
    TextView menu(String title, Runnable click) {
        TextView menu = button(title + "  ›", false, click);
        menu.setContentDescription(title);
        menu.setGravity(Gravity.CENTER_VERTICAL);
        menu.setTextSize(14);
        menu.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x22946B12),
                surface(0xFFFFFFFF, 12), null));
        return menu;
    }

    /**
     * When multiline is false the field is single-line; text starts at the top either way, which
     * matters once a multiline box grows taller than one line.
     */
    EditText input(String hint, boolean multiline) {
        EditText input = new EditText(activity);
        input.setHint(hint); input.setTextColor(INK); input.setTextSize(16);
        input.setPadding(dp(16), dp(14), dp(16), dp(14)); input.setBackground(surface(0xFFFFFFFF, 18));
        input.setTypeface(activity.getResources().getFont(R.font.studio_round_regular));
        input.setSingleLine(!multiline); input.setGravity(Gravity.TOP);
        return input;
    }
}
