/*
 * Shows a bottom-sheet dialog that filters the voice gallery by gender and by one scene tag and
 * one quality tag, and tests voices against a tag string. Tags travel as one "|"-joined string
 * that count and matches split apart. show() loads the option lists from a bundled JSON asset. It
 * keeps the selection in a shared set and a one-element array, and each chip registers a
 * refresher; any click reruns every refresher, so all chips repaint together. Applying closes the
 * dialog and reopens VoiceGallery with the chosen gender and the joined tags.
 */
package net.dratevik.app;

import android.app.AlertDialog;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class VoiceFilters {

    /**
     * "" gives 0 and "a|b" gives 2; String.split drops trailing empties, so "a|" gives 1.
     */
    static int count(String tags) { return tags.isEmpty() ? 0 : tags.split("\\|").length; }

    /**
     * Every tag in value must equal some trimmed entry of the voice's tags, so the filter narrows
     * with each tag. An empty value matches any voice, while a voice with no tags array fails any
     * non-empty filter.
     */
    static boolean matches(JSONObject voice, String value) {
        if (value.isEmpty()) return true;
        JSONArray tags = voice.optJSONArray("tags");
        for (String tag : value.split("\\|")) {
            boolean found = false;
            if (tags != null) for (int i = 0; i < tags.length(); i++)
                if (tag.equals(tags.optString(i).trim())) found = true;
            if (!found) return false;
        }
        return true;
    }

    static void show(MainActivity activity, boolean pick, boolean mine,
                     String query, String language, String initialGender, String initialTags) {
        JSONObject filters;
        // Reads the whole asset into memory. Any read or parse failure shows a toast and returns
        // without building the dialog.
        try (InputStream input = activity.getAssets().open("voice-filters.json");
             ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[2048];
            for (int read; (read = input.read(buffer)) != -1;) bytes.write(buffer, 0, read);
            filters = new JSONObject(bytes.toString("UTF-8"));
        } catch (Exception e) {
            Toast.makeText(activity, "筛选信息暂不可用，请重试", Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            final NativeUi ui = activity.ui;
            // A one-element array, so the click lambdas can change the chosen gender.
            String[] selectedGender = {initialGender};
            // A LinkedHashSet keeps the tags in insertion order for the final join. "".split gives
            // [""], so the empty entry is removed to keep an empty tag string from selecting a
            // blank tag.
            Set<String> selected = new LinkedHashSet<>(Arrays.asList(initialTags.split("\\|")));
            selected.remove("");
            List<Runnable> refreshers = new ArrayList<>();

            LinearLayout content = ui.column();
            content.setPadding(ui.d(20), ui.d(20), ui.d(20), ui.d(16));
            LinearLayout header = ui.row();
            header.addView(ui.text("筛选声音", 21, NativeUi.INK, true),
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            // Starts with a no-op action; its dismiss listener is attached once the dialog exists.
            TextView close = ui.chip("×", false, () -> {});
            close.setContentDescription("关闭筛选");
            header.addView(close);
            content.addView(header);
            StudioScreens.small(content, ui, "按用途与听感，找到适合的声音");
            ScrollView scroll = new ScrollView(activity);
            LinearLayout body = ui.column();
            scroll.addView(body);
            content.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
            ui.space(body, 18);
            body.addView(ui.text("性别", 14, NativeUi.MUTED, true));
            ui.space(body, 8);
            LinearLayout genderRow = ui.row();
            body.addView(genderRow);
            // An empty value stands for all genders and matches the default initialGender of "".
            for (String[] option : new String[][]{{"", "全部"}, {"male", "男声"}, {"female", "女声"}}) {
                String value = option[0];
                TextView item = ui.chip(option[1], value.equals(selectedGender[0]), () -> {});
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
                params.rightMargin = ui.d(4);
                genderRow.addView(item, params);
                refreshers.add(() -> {
                    boolean on = value.equals(selectedGender[0]);
                    item.setBackground(ui.surface(on ? NativeUi.ACTION : NativeUi.SURFACE, 22));
                    item.setTextColor(on ? NativeUi.INK : NativeUi.MUTED);
                    item.setSelected(on);
                });
                // Only the chosen value changes; rerunning every refresher repaints all three
                // gender chips and both tag groups.
                item.setOnClickListener(view -> {
                    selectedGender[0] = value;
                    for (Runnable refresh : refreshers) refresh.run();
                });
            }

            // Any language other than empty or "zh" uses the English lists. A missing key throws
            // JSONException, which the outer catch turns into the same toast.
            boolean english = !language.isEmpty() && !language.equals("zh");
            JSONArray scenes = filters.getJSONArray(english ? "sceneEn" : "scene");
            JSONArray qualities = filters.getJSONArray(english ? "qualityEn" : "quality");
            group(activity, body, "场景", scenes, selected, refreshers);
            group(activity, body, "特质", qualities, selected, refreshers);

            ui.space(content, 14);
            LinearLayout actions = ui.row();
            // Reset clears both tags and gender, but keeps the dialog open so the user can pick
            // again.
            actions.addView(ui.button("重置", false, () -> {
                selected.clear();
                selectedGender[0] = "";
                for (Runnable refresh : refreshers) refresh.run();
            }), new LinearLayout.LayoutParams(0, -2, 1));
            // Starts with a no-op action; the real listener needs the dialog and is attached once
            // it exists.
            TextView apply = ui.button("查看音色", true, () -> {});
            LinearLayout.LayoutParams applyParams = new LinearLayout.LayoutParams(0, -2, 2);
            applyParams.leftMargin = ui.d(10);
            actions.addView(apply, applyParams);
            content.addView(actions);

            AlertDialog dialog = new AlertDialog.Builder(activity).setView(content).create();
            close.setOnClickListener(view -> dialog.dismiss());
            apply.setOnClickListener(view -> {
                dialog.dismiss();
                VoiceGallery.show(activity, pick, mine, query, language, selectedGender[0], 1, String.join("|", selected));
            });
            // Paints the initial selection before the dialog is shown.
            for (Runnable refresh : refreshers) refresh.run();
            dialog.show();
            // The window is sized after show(). Its height is min(650, screenHeightDp − 50) dp: a
            // 700 dp screen gets 650, a 600 dp screen 550.
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(ui.surface(NativeUi.BG, 26));
                window.setGravity(Gravity.BOTTOM);
                int screenHeight = activity.getResources().getConfiguration().screenHeightDp;
                window.setLayout(-1, ui.d(Math.min(650, screenHeight - 50)));
            }
        } catch (Exception e) {
            Toast.makeText(activity, "筛选信息暂不可用，请重试", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Adds one titled block of chips for a single JSON list. The block allows one choice, but the
     * set is shared with the other group, so one scene and one quality can be held together.
     */
    private static void group(MainActivity activity, LinearLayout body, String title, JSONArray values,
                              Set<String> selected, List<Runnable> refreshers) throws JSONException {
        NativeUi ui = activity.ui;
        ui.space(body, 20);
        body.addView(ui.text(title + " · 单选", 14, NativeUi.MUTED, true));
        ui.space(body, 10);
        List<String> choices = new ArrayList<>();
        for (int i = 0; i < values.length(); i++) choices.add(values.getString(i));
        LinearLayout row = null;
        int width = 0;
        // Available row width in dp: the screen width minus 48 for the sheet's padding.
        int maximum = activity.getResources().getConfiguration().screenWidthDp - 48;
        // Chips are wrapped onto a new row when the current one would overflow the screen width.
        for (String value : choices) {
            TextView item = ui.chip(value, false, () -> {});
            // The measured pixel width is converted to dp, then 28 is added and the result clamped
            // to 72…maximum. Example: text 60 dp wide gives an 88 dp chip.
            int textWidth = (int) (item.getPaint().measureText(value) / activity.getResources().getDisplayMetrics().density);
            int itemWidth = Math.max(72, Math.min(maximum, textWidth + 28));
            // Each chip reserves its width plus an 8 dp margin. Example: with maximum 312, three
            // 88 dp chips bring width to 288, and a fourth needs 288 + 88 + 8 = 384 > 312, so it
            // starts a new row.
            if (row == null || width + itemWidth + 8 > maximum) {
                row = ui.row();
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
                params.bottomMargin = ui.d(8);
                body.addView(row, params);
                width = 0;
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ui.d(itemWidth), -2);
            params.rightMargin = ui.d(8);
            row.addView(item, params);
            width += itemWidth + 8;
            refreshers.add(() -> {
                boolean on = selected.contains(value);
                GradientDrawable drawable =
                        ui.surface(on ? NativeUi.SOFT : NativeUi.SURFACE, 22);
                drawable.setStroke(ui.d(1), on ? NativeUi.ACTION : NativeUi.LINE);
                item.setBackground(drawable);
                item.setTextColor(on ? NativeUi.INK : NativeUi.MUTED);
                item.setSelected(on);
            });
            item.setOnClickListener(view -> {
                boolean wasSelected = selected.contains(value);
                // Clears every value of this group, including one that came from initialTags.
                // Clicking an already selected chip therefore leaves the group empty.
                selected.removeAll(choices);
                if (!wasSelected) selected.add(value);
                for (Runnable refresh : refreshers) refresh.run();
            });
        }
    }
}
