/*
 * Shows a full-screen dialog that renders one of a fixed set of bundled info pages and keeps its
 * own back navigation. show either opens a new dialog or, when the activity already holds one in
 * its infoPages field, navigates that one. render reads the page's JSON asset and turns its body
 * text into headings and paragraphs, and rich converts bold and link markup into spans. Visited
 * pages sit in a history stack that back pops until it is empty, then dismisses the dialog.
 * snapshot and restore carry the current slug and history through a saved Bundle.
 */
package net.dratevik.app;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentDialog;
import androidx.activity.OnBackPressedCallback;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class InfoPages {
 /**
  * Only these slugs are accepted by show, restore and in-page links; any other value is ignored.
  * This also limits the asset paths render can open to these four names.
  */
 private static final Set<String> SLUGS = new HashSet<>(Arrays.asList("contact", "privacy-policy", "terms-of-service", "about"));
 private final MainActivity activity;
 private final NativeUi ui;
 private final ComponentDialog dialog;
 private final LinearLayout content;
 private final ScrollView scroll;
 /**
  * Previously shown slugs, with the most recent at the head: navigate pushes onto the head and
  * back pops from it.
  */
 private final ArrayDeque<String> history = new ArrayDeque<>();
 private final TextView title;
 private String slug;

 /**
  * Builds the header, divider and scrolling content column, and routes the system back gesture to
  * back(). It pauses any preview and stops clone recording, renders the target, then shows the
  * dialog.
  */
 private InfoPages(MainActivity activity, String target) {
  this.activity = activity;
  ui = activity.ui;
  dialog = new ComponentDialog(activity, R.style.AppTheme);
  dialog.setOwnerActivity(activity);
  LinearLayout root = ui.column();
  root.setBackgroundColor(NativeUi.BG);
  // Pads the root by the system window insets so the header and text stay clear of the status and
  // navigation bars.
  root.setOnApplyWindowInsetsListener((v, windowInsets) -> {
   root.setPadding(windowInsets.getSystemWindowInsetLeft(), windowInsets.getSystemWindowInsetTop(), windowInsets.getSystemWindowInsetRight(), windowInsets.getSystemWindowInsetBottom());
   return windowInsets;
  });

  LinearLayout header = ui.row();
  header.setPadding(ui.d(12), ui.d(8), ui.d(20), ui.d(8));
  TextView back = ui.chip("‹", false, this::back);
  back.setTextSize(28);
  back.setContentDescription("返回");
  header.addView(back, new LinearLayout.LayoutParams(ui.d(44), ui.d(48)));
  title = ui.text("", 21, NativeUi.INK, true);
  title.setPadding(ui.d(8), 0, 0, 0);
  header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
  root.addView(header);

  View border = new View(activity);
  border.setBackgroundColor(NativeUi.LINE);
  root.addView(border, new LinearLayout.LayoutParams(-1, 1));
  scroll = new ScrollView(activity);
  scroll.setFillViewport(true);
  content = ui.column();
  content.setPadding(ui.d(24), ui.d(16), ui.d(24), ui.d(32));
  scroll.addView(content);
  root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
  dialog.setContentView(root);
  // System back goes through the same back() as the header chip, so it walks the history before
  // closing.
  dialog.getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
   @Override public void handleOnBackPressed() {
    back();
   }
  });
  // The field is cleared only while it still points at this instance, so a newer instance stored
  // there is left in place.
  dialog.setOnDismissListener(ignored -> {
   if (activity.infoPages == this) activity.infoPages = null;
  });
  if (activity.preview != null) activity.preview.pause();
  if (activity.clone != null) activity.clone.stopRecording();
  render(target);
  dialog.show();
  // The window is sized after show() so the dialog fills the screen, and the transparent window
  // background lets the root colour show.
  if (dialog.getWindow() != null) {
   dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
   dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
  }
 }

 /**
  * Strips an optional "/zh/" prefix, then a single leading slash. For example "/zh/about" becomes
  * "about", "/privacy-policy" becomes "privacy-policy", and "contact" is unchanged. An unknown
  * slug returns without opening anything.
  */
 static void show(MainActivity activity, String path) {
  String slug = path.replaceFirst("^/zh/", "").replaceFirst("^/", "");
  if (!SLUGS.contains(slug)) return;
  if (activity.infoPages != null) {
   activity.infoPages.navigate(slug);
  } else {
   activity.infoPages = new InfoPages(activity, slug);
  }
 }

 /**
  * Reopens the saved page through show, then appends the saved history in its stored order, head
  * first, so the stack matches what snapshot copied. Unknown entries are dropped.
  */
 static void restore(MainActivity activity, Bundle state) {
  String slug = state.getString("infoSlug", "");
  if (!SLUGS.contains(slug)) return;
  show(activity, slug);
  ArrayList<String> history = state.getStringArrayList("infoHistory");
  if (history != null) for (String item : history) if (SLUGS.contains(item)) activity.infoPages.history.addLast(item);
 }

 private void navigate(String target) {
  // A link to the current page does nothing, so history never gains a copy of the slug being
  // shown.
  if (target.equals(slug)) return;
  history.push(slug);
  render(target);
 }

 private void back() {
  if (history.isEmpty()) {
   dialog.dismiss();
  } else {
   render(history.pop());
  }
 }

 void close() {
  dialog.dismiss();
 }

 /**
  * The ArrayList copy iterates the deque from its head, so index 0 holds the most recent previous
  * page.
  */
 void snapshot(Bundle state) {
  state.putString("infoSlug", slug);
  state.putStringArrayList("infoHistory", new ArrayList<>(history));
 }

 /**
  * Replaces the content with the target page. Any slug not matched by name gets the last title in
  * the chain. The asset must hold "body" and "updated_at" strings. Any exception, such as a
  * missing asset, bad JSON or a missing key, adds an error line under whatever was already added.
  */
 private void render(String target) {
  slug = target;
  content.removeAllViews();
  title.setText(target.equals("contact") ? "帮助与反馈" : target.equals("terms-of-service") ? "服务协议" : target.equals("about") ? "关于我们" : "隐私政策");
  // The whole asset is collected as bytes in 4 KB reads before decoding as UTF-8, so a multibyte
  // character split across two reads still decodes correctly.
  try (InputStream input = activity.getAssets().open("info/" + target + ".json"); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
   byte[] buffer = new byte[4096];
   int read;
   while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
   JSONObject document = new JSONObject(output.toString("UTF-8"));
   String body = document.getString("body");
   if (target.equals("about")) {
    LinearLayout brand = ui.column();
    brand.setPadding(ui.d(18), ui.d(22), ui.d(18), ui.d(22));
    brand.setGravity(Gravity.CENTER);
    brand.setBackground(ui.surface(NativeUi.SOFT, 22));
    ImageView logo = new ImageView(activity);
    logo.setImageResource(R.drawable.ic_dratevik);
    brand.addView(logo, new LinearLayout.LayoutParams(ui.d(72), ui.d(72)));
    ui.space(brand, 12);
    brand.addView(ui.text(activity.getString(R.string.app_name), 24, NativeUi.INK, true));
    ui.space(brand, 6);
    brand.addView(ui.text("让每一份灵感，都有自己的声音", 12, NativeUi.MUTED, false));
    ui.space(brand, 12);
    brand.addView(ui.text("版本 0.3.15", 12, NativeUi.ACCENT, true));
    content.addView(brand);
    ui.space(content, 16);
   }
   content.addView(ui.text("内容更新：" + document.getString("updated_at"), 12, NativeUi.MUTED, false));
   ui.space(content, 12);
   if (target.equals("contact")) {
    Matcher email = Pattern.compile("mailto:([^\\s)]+)").matcher(body);
    if (email.find()) {
     String address = email.group(1);
     LinearLayout card = ui.card(content);
     card.setBackground(ui.surface(NativeUi.SOFT, 20));
     card.addView(ui.text("联系我们", 18, NativeUi.INK, true));
     TextView value = ui.text(address, 14, NativeUi.INK, false);
     value.setTextIsSelectable(true);
     value.setPadding(0, ui.d(12), 0, ui.d(12));
     card.addView(value);
     card.addView(ui.button("复制联系邮箱", true, () -> copy(address, "联系邮箱已复制")));
     StudioScreens.small(card, ui, "请附上账号邮箱、任务号或订单号，方便核对。");
    }
   }
   if (target.equals("contact")) StudioScreens.small(content, ui, "点按邮箱或社区链接可复制。");
   // Splits on blank lines, including lines with only whitespace. A block starting with "## "
   // becomes a heading. Other blocks become paragraphs, with each line-leading "- " turned into a
   // bullet and inline markup handled by rich.
   String[] blocks = body.split("\\n\\s*\\n");
   for (String part : blocks) {
    String block = part.trim();
    if (block.isEmpty()) continue;
    if (block.startsWith("## ")) {
     TextView header = ui.text(block.substring(3), 19, NativeUi.INK, true);
     header.setPadding(0, ui.d(20), 0, ui.d(12));
     header.setAccessibilityHeading(true);
     content.addView(header);
    } else {
     TextView text = ui.text("", 15, NativeUi.INK, false);
     text.setLineSpacing(ui.d(7), 1);
     text.setText(rich(block.replaceAll("(?m)^- ", "• ")));
     text.setTextIsSelectable(true);
     // The movement method is what makes the ClickableSpans from rich respond to taps.
     text.setMovementMethod(LinkMovementMethod.getInstance());
     LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
     params.bottomMargin = ui.d(12);
     content.addView(text, params);
    }
   }
   ui.space(content, 18);
   content.addView(ui.text("网站同源内容 · 支持离线阅读", 11, NativeUi.MUTED, false));
  } catch (Exception error) {
   content.addView(ui.text("内容暂时无法读取，请返回重试", 15, NativeUi.MUTED, false));
  }
  // Posted so the reset to the top runs after the new content is laid out.
  scroll.post(() -> scroll.scrollTo(0, 0));
 }

 /**
  * Scans left to right for **bold** or [label](target). It copies the plain text between matches,
  * then appends each match's inner text without its markers and spans it. For example "a **b**
  * [c](/about)" becomes "a b c", with b bold and c clickable. With DOTALL a bold run may span line
  * breaks; the lazy match ends at the nearest closing "**".
  */
 private CharSequence rich(String value) {
  SpannableStringBuilder result = new SpannableStringBuilder();
  Matcher matcher = Pattern.compile("\\*\\*(.+?)\\*\\*|\\[([^]]+)]\\(([^)]+)\\)", Pattern.DOTALL).matcher(value);
  int cursor = 0;
  while (matcher.find()) {
   result.append(value, cursor, matcher.start());
   int start = result.length();
   Object span;
   if (matcher.group(1) != null) {
    result.append(matcher.group(1));
    span = new StyleSpan(Typeface.BOLD);
   } else {
    result.append(matcher.group(2));
    String link = matcher.group(3);
    span = new ClickableSpan() {
     @Override public void onClick(View view) {
      // Links like "/about" or "/zh/contact" to a known slug navigate inside the dialog.
      // Everything else, including unknown relative paths, is copied instead. A mailto: link
      // copies only the address after the seven-character prefix.
      if (link.startsWith("/")) {
       String target = link.replaceFirst("^/zh/", "").replaceFirst("^/", "");
       if (SLUGS.contains(target)) {
        navigate(target);
        return;
       }
      }
      copy(link.startsWith("mailto:") ? link.substring(7) : link, link.startsWith("mailto:") ? "联系邮箱已复制" : "链接已复制");
     }

     // Draws links in the accent colour with an underline.
     @Override public void updateDrawState(TextPaint paint) {
      paint.setColor(NativeUi.ACCENT);
      paint.setUnderlineText(true);
     }
    };
   }
   result.setSpan(span, start, result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
   cursor = matcher.end();
  }
  result.append(value, cursor, value.length());
  return result;
 }

 /**
  * Puts the value on the clipboard as plain text, then confirms with the given short toast.
  */
 private void copy(String value, String toast) {
  ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
  clipboard.setPrimaryClip(ClipData.newPlainText("Dratevik", value));
  Toast.makeText(activity, toast, Toast.LENGTH_SHORT).show();
 }
}
