/*
 * Builds one voice card from a JSON voice object and appends it to a horizontal row. The card is a
 * rounded, clipped container with a 132-high cover on top and a padded body below, holding the
 * name, a language and gender line, and two equal-width action chips. Preview passes the voice's
 * audioUrl and name to activity.play. Use stores the voice in activity.selected and opens compose.
 * The body is returned so the caller can append more views under the actions.
 */
package net.dratevik.app;

import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/** Builds one voice card with preview and use actions. */
final class StudioCards {
  static LinearLayout voice(MainActivity activity, LinearLayout row,
                            JSONObject voice, int index, boolean compose) {
    NativeUi ui = activity.ui;
    LinearLayout card = ui.column();
    GradientDrawable cardBack = ui.surface(Color.WHITE, 18);
    cardBack.setStroke(ui.d(1), NativeUi.LINE);
    card.setBackground(cardBack);
    // Clipping to an outline with the same 18 radius as the background keeps the cover's square
    // corners from painting past the rounded border.
    card.setClipToOutline(true);
    card.setOutlineProvider(new ViewOutlineProvider() {
      @Override public void getOutline(View view, Outline outline) {
        outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), ui.d(18));
      }
    });
    card.addView(VoiceCover.view(activity, voice), new LinearLayout.LayoutParams(-1, ui.d(132)));
    LinearLayout body = ui.column(); body.setPadding(ui.d(12), ui.d(12), ui.d(12), ui.d(12));
    card.addView(body);
    TextView name = ui.text(VoiceGallery.text(voice,"name","音色"), 15, NativeUi.INK, true);
    name.setMaxLines(2); name.setEllipsize(TextUtils.TruncateAt.END);
    body.addView(name);
    String genderCode = VoiceGallery.text(voice, "gender", "");
    // An empty gender code adds nothing, not even the separator; any code other than male or
    // female gets the generic label.
    String gender = genderCode.isEmpty() ? "" : " · " + ("male".equals(genderCode)
        ? "男声" : "female".equals(genderCode) ? "女声" : "其他声音");
    StudioScreens.small(body, ui, VoiceGallery.languageName(VoiceGallery.text(voice, "language", ""))
        + gender);
    LinearLayout actions = ui.row(); body.addView(actions);
    TextView preview = ui.chip(voice.optBoolean("previewUnavailable") ? "暂无试听" : "试听", false,
        () -> activity.play(VoiceGallery.text(voice,"audioUrl",""),
            VoiceGallery.text(voice,"name","音色试听")));
    preview.setTextSize(12);
    preview.setMinHeight(ui.d(44));
    // Either flag disables preview. Use, by contrast, checks only sampleDead, so a voice marked
    // previewUnavailable can still be chosen.
    preview.setEnabled(!voice.optBoolean("sampleDead") && !voice.optBoolean("previewUnavailable"));
    preview.setContentDescription("试听" + VoiceGallery.text(voice,"name","音色"));
    // Zero width with weight 1 makes preview and use split the row evenly.
    actions.addView(preview, new LinearLayout.LayoutParams(0, ui.d(44), 1));
    TextView use = ui.chip(voice.optBoolean("sampleDead") ? "已失效" : "使用", true, () -> {
      activity.selected = voice;
      activity.compose();
    });
    use.setTextSize(12);
    use.setMinHeight(ui.d(44));
    use.setEnabled(!voice.optBoolean("sampleDead"));
    use.setContentDescription(voice.optBoolean("sampleDead") ? "参考音已失效" :
        "使用" + VoiceGallery.text(voice,"name","这个声音"));
    LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0, ui.d(44), 1);
    lp.leftMargin=ui.d(6); actions.addView(use, lp);
    LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(0, -2, 1);
    // Only the first card added to a row gets a right margin, which puts a gap between a pair; a
    // third card in the same row would get no gap before it.
    if (row.getChildCount()==0) cardParams.rightMargin=ui.d(10);
    row.addView(card, cardParams);
    return body;
  }
}
