/*
 * Builds the model-picker section of the editor body from the bundled model-cards.json asset: each
 * model becomes a tappable card, with recommended models in a horizontal strip and the rest in a
 * collapsible professional list. The selection lives in activity.model and the open/closed state
 * in activity.professionalModelsOpen, so both survive beyond this object. Every card is registered
 * in cards, and update() restyles all of them plus the hint text and toggle whenever the selection
 * or the toggle changes. attach is the entry point and turns any construction failure into a short
 * message in the body.
 */
package net.dratevik.app;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Has no public constructor; the instance is kept alive only by the click listeners it installs on
 * the views it adds.
 */
final class ModelCards {
    private final MainActivity activity;
    private final NativeUi ui;
    private final List<Option> options = new ArrayList<>();
    private final List<Card> cards = new ArrayList<>();
    private final LinearLayout professionals;
    private final TextView selected, toggle;

    /**
     * Parsing happens before any view is added, so a missing asset or malformed JSON throws out
     * with nothing added to the body.
     */
    private ModelCards(MainActivity activity) throws Exception {
        this.activity = activity;
        ui = activity.ui;
        try (InputStream input = activity.getAssets().open("model-cards.json");
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            // Reads the whole asset into memory in 4096-byte chunks because JSONObject needs the
            // full text before parsing.
            for (int read; (read = input.read(buffer)) != -1; ) output.write(buffer, 0, read);
            JSONArray modelArray = new JSONObject(output.toString("UTF-8")).getJSONArray("models");
            for (int index = 0; index < modelArray.length(); index++) options.add(new Option(modelArray.getJSONObject(index)));
        }
        // Unknown model ids fall back to a current default.
        boolean validModel = false;
        for (Option option : options) if (option.id.equals(activity.model)) validModel = true;
        // For example, a stored model of "v2.5" becomes "v2-emotion", and any other unlisted id
        // (including an empty one) becomes "v1-real".
        if (!validModel) activity.model = "v2.5".equals(activity.model) ? "v2-emotion" : "v1-real";

        ui.space(activity.body, 4);
        activity.body.addView(ui.text("选择声音效果", 15, NativeUi.INK, true));
        selected = ui.text("", 12, NativeUi.MUTED, false);
        selected.setPadding(0, ui.d(4), 0, ui.d(8));
        activity.body.addView(selected);

        HorizontalScrollView scroll = new HorizontalScrollView(activity);
        scroll.setHorizontalScrollBarEnabled(false);
        LinearLayout strip = ui.row();
        strip.setGravity(Gravity.TOP);
        scroll.addView(strip);
        activity.body.addView(scroll);
        // Two cards roughly fit side by side, clamped to 148–190 dp: a 360 dp screen gives (360 -
        // 58) / 2 = 151, while a 500 dp screen gives 221, which clamps to 190.
        int cardWidth = Math.min(190, Math.max(148, (activity.getResources().getConfiguration().screenWidthDp - 58) / 2));
        int initialIndex = 0; int order = 0;
        for (Option option : options) {
            if (!option.recommended) continue;
            LinearLayout card = card(option);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ui.d(cardWidth), ViewGroup.LayoutParams.WRAP_CONTENT);
            params.rightMargin = ui.d(10);
            strip.addView(card, params);
            // order++ runs for every recommended card, whether or not it matches, so initialIndex
            // is the selected card's position within the strip only. If no recommended card
            // matches, initialIndex stays 0.
            if (option.id.equals(activity.model)) initialIndex = order; order++;
        }
        // Scroll so the currently selected recommended card is visible.
        final int scrollX = ui.d(initialIndex * (cardWidth + 10));
        // Deferred with post because the strip has not been laid out yet; HorizontalScrollView
        // clamps scrollTo to its child's width, which would keep it at 0 before layout.
        scroll.post(() -> scroll.scrollTo(scrollX, 0));
        StudioScreens.small(activity.body, ui, "左右滑动 · 免费试听");

        ui.space(activity.body, 6);
        // Flips the persisted open state and reuses update() to apply both the visibility and the
        // toggle label.
        toggle = ui.chip("", false, () -> { activity.professionalModelsOpen = !activity.professionalModelsOpen; update(); });
        toggle.setTextSize(12);
        activity.body.addView(toggle);
        professionals = ui.column();
        activity.body.addView(professionals);
        for (Option option : options) {
            if (option.recommended) continue;
            // A selected non-recommended model forces the section open so the choice is visible;
            // the update() call at the end applies it.
            if (option.id.equals(activity.model)) activity.professionalModelsOpen = true;
            LinearLayout card = card(option);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.topMargin = ui.d(10);
            professionals.addView(card, params);
        }
        ui.space(activity.body, 12);
        update();
    }

    /**
     * Any exception during construction is swallowed and replaced by a short hint, so opening the
     * editor never fails because of this section.
     */
    static void attach(MainActivity activity) {
        try {
            new ModelCards(activity);
        } catch (Exception error) {
            StudioScreens.small(activity.body, activity.ui, "模型信息暂时无法读取，请重新进入编辑器");
        }
    }

    /**
     * Builds one card and appends it to cards. The card's background, selection and check
     * visibility are left to update(), so the card looks unstyled until update() runs.
     */
    private LinearLayout card(Option option) {
        LinearLayout card = ui.column();
        card.setPadding(ui.d(10), ui.d(11), ui.d(10), ui.d(8));
        LinearLayout header = ui.row();
        ModelIcon icon = new ModelIcon(activity, option.icon);
        // The icon tile's background colour follows the same kind checks as ModelIcon's stroke
        // colour.
        icon.setBackground(ui.surface(option.icon.equals("waves") ? NativeUi.SUCCESS_BG : option.icon.equals("globe") ? 0xFFE6F3FA : NativeUi.SOFT, 12));
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(ui.d(26), ui.d(26)); iconParams.rightMargin = ui.d(6);
        header.addView(icon, iconParams);
        TextView title = ui.text(option.title, 13, NativeUi.INK, true); title.setMaxLines(2);
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // The check mark is always added to the header; update() only toggles it between VISIBLE
        // and INVISIBLE, so the header keeps the same width either way.
        TextView check = ui.text("✓", 11, NativeUi.INK, true); check.setGravity(Gravity.CENTER);
        check.setBackground(ui.surface(NativeUi.ACTION, 20));
        header.addView(check, new LinearLayout.LayoutParams(ui.d(18), ui.d(18)));
        card.addView(header);
        ui.space(card, 7);
        LinearLayout tags = ui.row();
        TextView label = ui.text(option.label, 10, NativeUi.MUTED, true);
        label.setPadding(ui.d(5), ui.d(3), ui.d(5), ui.d(3));
        label.setBackground(ui.surface(NativeUi.SURFACE, 12));
        tags.addView(label);
        TextView badge = ui.text(option.badge, 10, NativeUi.ACCENT, true); badge.setPadding(ui.d(5), 0, 0, 0); badge.setMaxLines(1); badge.setEllipsize(TextUtils.TruncateAt.END);
        tags.addView(badge, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        card.addView(tags);
        ui.space(card, 6);
        TextView description = ui.text(option.description, 11, NativeUi.MUTED, false);
        // Min and max lines are both 2, so every card's description area has the same height no
        // matter how short the text is.
        description.setMinLines(2); description.setMaxLines(2); description.setEllipsize(TextUtils.TruncateAt.END);
        description.setLineSpacing(ui.d(2), 1);
        card.addView(description);
        ui.space(card, 4);
        // Previewing also selects the model, so the sample heard always matches the current
        // choice.
        TextView sample = ui.chip("▷ 试听 · " + option.language, false, () -> {
            choose(option);
            activity.play(option.sample, option.label + " · 模型示例");
        });
        sample.setContentDescription("试听并选择" + option.label);
        card.addView(sample);
        card.setContentDescription("选择" + option.label + "，" + option.title);
        card.setFocusable(true);
        card.setOnClickListener(v -> choose(option));
        // Registering here is what lets update() find this card; a card built without this step
        // would never show as selected.
        cards.add(new Card(card, check, option));
        return card;
    }

    /**
     * The choice is persisted to the draft before the visuals refresh.
     */
    private void choose(Option option) {
        activity.model = option.id;
        activity.persistDraft();
        update();
    }

    /**
     * Marks every card whose id equals activity.model. If no card matches, the hint asks the user
     * to listen first; if several cards share the id, all of them are highlighted and the last one
     * is named in the hint.
     */
    private void update() {
        Option selectedOption = null;
        for (Card card : cards) {
            boolean active = card.option.id.equals(activity.model);
            if (active) selectedOption = card.option;
            GradientDrawable background = ui.surface(active ? 0xFFFFF8DF : 0xFFFFFFFF, 20);
            background.setStroke(ui.d(active ? 2 : 1), active ? NativeUi.ACTION : NativeUi.LINE);
            card.view.setBackground(background);
            card.view.setSelected(active);
            card.check.setVisibility(active ? View.VISIBLE : View.INVISIBLE);
        }
        selected.setText(selectedOption == null
                ? "先听示例，再选适合的声音效果"
                : "已选：" + selectedOption.title + " · " + selectedOption.label);
        professionals.setVisibility(activity.professionalModelsOpen ? View.VISIBLE : View.GONE);
        toggle.setText(activity.professionalModelsOpen
                ? "专业模型 · 收起  ⌃"
                : "专业模型 · 展开  ›");
    }

    /**
     * Values are read with optString and optBoolean, so missing keys become empty strings or
     * false. An entry without "recommended" therefore lands in the professional list.
     */
    private static final class Option {
        String id, label, title, description, badge, sample, language, icon;
        boolean recommended;
        Option(JSONObject object) {
            id = object.optString("id"); label = object.optString("label"); title = object.optString("title");
            description = object.optString("description"); badge = object.optString("badge");
            sample = object.optString("sampleUrl"); language = object.optString("sampleLanguage");
            icon = object.optString("icon"); recommended = object.optBoolean("recommended");
        }
    }

    private static final class Card {
        final LinearLayout view; final TextView check; final Option option;
        Card(LinearLayout view, TextView check, Option option) { this.view = view; this.check = check; this.option = option; }
    }

    /**
     * Draws a small outline glyph chosen by kind; "mic", "globe", "waves" and "sparkle" get their
     * own shapes and any other value falls through to three slider lines.
     */
    private static final class ModelIcon extends View {
        final String kind; final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); final Path path = new Path();
        final RectF oval = new RectF(7f, 3f, 17f, 21f);
        ModelIcon(MainActivity activity, String kind) { super(activity); this.kind = kind; setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); }
        @Override protected void onDraw(Canvas canvas) {
            // Icons are drawn on a 24x24 grid, inset within the view.
            super.onDraw(canvas); canvas.save(); canvas.translate(getWidth() * .22f, getHeight() * .22f);
            // Maps the 24-unit grid onto the middle 56% of the view: a 78 px wide view is inset by
            // about 17 px and scaled by 78 * 0.56 / 24 = 1.82.
            float scale = getWidth() * .56f / 24f; canvas.scale(scale, getHeight() * .56f / 24f);
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.8f); paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setColor(kind.equals("waves") ? NativeUi.SUCCESS : kind.equals("globe") ? 0xFF2489B0 : NativeUi.ACCENT);
            if (kind.equals("mic")) {
                path.reset(); path.moveTo(8, 5); path.cubicTo(8, 0, 16, 0, 16, 5); path.lineTo(16, 12); path.cubicTo(16, 17, 8, 17, 8, 12); path.close();
                canvas.drawPath(path, paint); canvas.drawArc(4, 5, 20, 20, 0, 180, false, paint); canvas.drawLine(12, 20, 12, 23, paint);
            } else if (kind.equals("globe")) {
                canvas.drawCircle(12, 12, 9, paint); canvas.drawOval(oval, paint); canvas.drawLine(3, 12, 21, 12, paint);
            } else if (kind.equals("waves")) {
                // Draws three S-shaped waves at y = 6, 12 and 18, each made of two cubic segments
                // across the grid.
                for (int y = 6; y <= 18; y += 6) { path.reset(); path.moveTo(2, y); path.cubicTo(5, y - 5, 8, y + 5, 12, y); path.cubicTo(16, y - 5, 19, y + 5, 22, y); canvas.drawPath(path, paint); }
            } else if (kind.equals("sparkle")) {
                path.reset(); path.moveTo(12, 2); path.lineTo(15, 9); path.lineTo(22, 12); path.lineTo(15, 15); path.lineTo(12, 22); path.lineTo(9, 15); path.lineTo(2, 12); path.lineTo(9, 9); path.close();
                canvas.drawPath(path, paint);
            } else {
                // Lines sit at y = 5, 12 and 19, and each has a knob circle at x = 8, except the
                // middle one at x = 16.
                for (int y = 5; y <= 19; y += 7) { canvas.drawLine(2, y, 22, y, paint); canvas.drawCircle(y == 12 ? 16 : 8, y, 2.5f, paint); }
            }
            canvas.restore();
        }
    }
}
