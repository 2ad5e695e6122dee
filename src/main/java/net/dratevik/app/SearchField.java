/*
 * Builds one search bar row from a drawn magnifier icon, a text field, a clear button and a search
 * button. Focus changes run one shared syncStyle routine that restyles the row border and redraws
 * the icon tint. Text changes show or hide the clear button. The search button and the keyboard's
 * search action both run one submit routine, which hides the keyboard and hands the trimmed text
 * to onSearch.
 */
package net.dratevik.app;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.Consumer;

final class SearchField {
    static LinearLayout create(NativeUi ui, String hint, String value, Consumer<String> onSearch) {
        LinearLayout wrap = ui.row();
        wrap.setPadding(ui.d(4), ui.d(4), ui.d(4), ui.d(4));
        wrap.setMinimumHeight(ui.d(48));

        EditText input = ui.input(hint, false);
        input.setText(value);
        input.setTextSize(13);
        // Both the View and the TextView minimum heights are zeroed, so the fixed 40-unit layout
        // height set below decides the field's size.
        input.setMinimumHeight(0);
        input.setMinHeight(0);
        input.setHintTextColor(NativeUi.MUTED);
        input.setBackgroundColor(Color.TRANSPARENT);
        input.setPadding(ui.d(2), ui.d(6), 0, ui.d(6));
        input.setGravity(Gravity.CENTER_VERTICAL);
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setContentDescription(hint);

        // The icon reads the field's focus on every draw, so syncStyle must invalidate it after
        // each focus change for the tint to update. The circle centre sits 2 units up and left of
        // the view centre, and the handle runs diagonally from 4 to 9 units past it.
        View icon = new View(ui.activity) {
            final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            @Override
            protected void onDraw(Canvas canvas) {
                paint.setColor(input.hasFocus() ? NativeUi.ACCENT : NativeUi.MUTED);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(ui.d(2));
                paint.setStrokeCap(Paint.Cap.ROUND);
                float centerX = getWidth() / 2f - ui.d(2);
                float centerY = getHeight() / 2f - ui.d(2);
                float radius = ui.d(6);
                canvas.drawCircle(centerX, centerY, radius, paint);
                canvas.drawLine(
                        centerX + ui.d(4), centerY + ui.d(4),
                        centerX + ui.d(9), centerY + ui.d(9),
                        paint
                );
            }
        };
        icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        wrap.addView(icon, new LinearLayout.LayoutParams(ui.d(30), ui.d(40)));
        // Zero width with weight 1 gives the field all the space left after the fixed-width icon
        // and buttons.
        wrap.addView(input, new LinearLayout.LayoutParams(
                0,
                ui.d(40),
                1
        ));
        // Clearing the text fires the text watcher, which hides this button again. Focus is
        // requested so typing can resume at once.
        TextView clear = ui.chip("×", false, () -> {
            input.setText("");
            input.requestFocus();
        });
        clear.setTextSize(22);
        clear.setTextColor(NativeUi.MUTED);
        clear.setContentDescription("清空搜索");
        clear.setBackgroundColor(Color.TRANSPARENT);
        wrap.addView(clear, new LinearLayout.LayoutParams(ui.d(40), ui.d(40)));

        // The keyboard is hidden before the callback runs. Because the text is trimmed, a query of
        // only spaces reaches onSearch as an empty string.
        Runnable submit = () -> {
            InputMethodManager imm = (InputMethodManager) ui.activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
            onSearch.accept(input.getText().toString().trim());
        };
        TextView search = ui.chip("搜索", true, submit);
        search.setTextSize(13);
        search.setMinHeight(ui.d(40));
        search.setPadding(ui.d(10), 0, ui.d(10), 0);
        wrap.addView(search, new LinearLayout.LayoutParams(
                ui.d(54),
                ui.d(40)
        ));

        Runnable syncStyle = () -> {
            GradientDrawable shape = ui.surface(
                    input.hasFocus() ? 0xFFFFF9E7 : 0xFFFFFFFF,
                    14
            );
            shape.setStroke(
                    ui.d(input.hasFocus() ? 2 : 1),
                    input.hasFocus() ? NativeUi.ACTION : 0xFFC9BEA3
            );
            wrap.setBackground(shape);
            icon.invalidate();
        };
        input.setOnFocusChangeListener((view, focused) -> syncStyle.run());
        // Run once at build time so the unfocused style is in place before any focus event
        // arrives.
        syncStyle.run();

        Runnable syncClear = () -> clear.setVisibility(
                input.length() > 0 ? View.VISIBLE : View.GONE
        );
        // A value passed in that is not empty needs the clear button visible from the start.
        syncClear.run();
        input.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                syncClear.run();
            }
            public void afterTextChanged(Editable s) {}
        });
        input.setOnEditorActionListener((field, action, event) -> {
            if (action == EditorInfo.IME_ACTION_SEARCH) {
                submit.run();
                // Returning true consumes the search action. Any other action is left to default
                // handling.
                return true;
            }
            return false;
        });
        return wrap;
    }
}
