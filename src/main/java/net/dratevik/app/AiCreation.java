/*
 * Runs the in-app AI creation flow: a hub of tool tiles, a per-tool form built in code inside the
 * activity's body, and a task screen that polls the server until a result URL appears. Form values
 * live in plain fields, and the spinners and inputs are rebuilt on every render. Before each
 * redraw, capture() copies view state back into the fields and clearViews() drops the stale view
 * references. Submitting runs a chain of asynchronous checks (session, draft and asset ownership,
 * a locally stored unresolved record, credit balance) before send() records the attempt locally
 * and posts it. Each callback compares the activity's screen value captured when it was issued, so
 * responses that arrive after the user leaves that screen do nothing.
 */
package net.dratevik.app;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

final class AiCreation {
	/**
	 * Request codes passed to startActivityForResult; picked() maps PICK_IMAGE to the image slot
	 * and every other code to the audio slot.
	 */
	static final int PICK_IMAGE = 6701;
	static final int PICK_AUDIO = 6702;
	private final MainActivity activity;
	private final NativeUi ui;
	private final AiCreationStore store;
	private String tool = "image";
	private String prompt = "";
	private String lyrics = "";
	private String ratio = "9:16";
	/**
	 * lastTask holds the JSON text of the task record last shown. pendingKind names the picker
	 * currently waiting for a result, so picked() can discard results it did not ask for.
	 */
	private String selectedModel = "gpt-image-2", lastTask = "", pendingKind = "";
	private int seconds = 4;
	private final AvatarControls avatarControls = new AvatarControls();
	private String imageResolution = "1K";
	private String videoResolution = "768p";
	/**
	 * Owner id of a moderation-rejected record being edited again; empty when no such edit is in
	 * progress. generate() discards the draft if a different account is signed in.
	 */
	private String editingOwner = "";
	private boolean confirming;
	/**
	 * Asset objects as read in this class (url, name, duration, owner); null means nothing is
	 * chosen for that slot.
	 */
	private JSONObject image, audio;
	/**
	 * In-flight guards: while any of uploading, preflight or submitting is set, the submit button
	 * is rendered disabled and generate() returns at once. Each async callback path resets its own
	 * flag.
	 */
	private boolean custom, instrumental, uploading, submitting, preflight;
	/**
	 * Set when the user leaves the avatar form to clone a voice; avatarVoiceAction offers the "use
	 * for avatar" button only while this is true.
	 */
	private boolean avatarVoiceReturn;
	private EditText promptView, lyricsView;
	private Spinner modelView, ratioView, durationView, resolutionView;
	private android.widget.CheckBox instrumentalView;
	private TextView status, submit;
	private TextView videoSpec;
	private Spinner videoResolutionView;

	AiCreation(MainActivity activity) {
		this.activity = activity;
		ui = activity.ui;
		store = new AiCreationStore(activity);
	}

	/**
	 * capture() runs first so text typed since the last render reaches the fields before they are
	 * written. Assets are stored as JSON text, with an empty string meaning none.
	 */
	void snapshot(Bundle bundle) {
		capture();
		saveForm(bundle);
		bundle.putBoolean("avatarVoiceReturn", avatarVoiceReturn);
		bundle.putString("aiTask", lastTask);
		bundle.putString("aiPendingKind", pendingKind);
		bundle.putString("aiEditingOwner", editingOwner);
	}

	/**
	 * Only fields are restored here; no view is built, so the form appears once form() or another
	 * screen method renders.
	 */
	void restore(Bundle bundle) {
		restoreForm(bundle);
		avatarVoiceReturn = bundle.getBoolean("avatarVoiceReturn");
		lastTask = bundle.getString("aiTask", "");
		pendingKind = bundle.getString("aiPendingKind", "");
		editingOwner = bundle.getString("aiEditingOwner", "");
	}

	/**
	 * These key names are shared with restoreForm, submittedForm and the editDraft replay in
	 * editRejected, so a renamed key must change in all of them.
	 */
	private void saveForm(Bundle bundle) {
		avatarControls.save(bundle);
		bundle.putString("aiTool", tool);
		bundle.putString("aiModel", selectedModel);
		bundle.putString("aiPrompt", prompt);
		bundle.putString("aiLyrics", lyrics);
		bundle.putString("aiRatio", ratio);
		bundle.putString("aiImageResolution", imageResolution);
		bundle.putString("aiVideoResolution", videoResolution);
		bundle.putInt("aiSeconds", seconds);
		bundle.putBoolean("aiCustom", custom);
		bundle.putBoolean("aiInstrumental", instrumental);
		bundle.putString("aiImage", image == null ? "" : image.toString());
		bundle.putString("aiAudio", audio == null ? "" : audio.toString());
	}

	/**
	 * Each missing key falls back to the same value as the field initializer, which is how
	 * clearAccountDraft resets the whole form by passing an empty Bundle.
	 */
	private void restoreForm(Bundle bundle) {
		avatarControls.restore(bundle);
		tool = bundle.getString("aiTool", "image");
		selectedModel = bundle.getString("aiModel", "gpt-image-2");
		prompt = bundle.getString("aiPrompt", "");
		lyrics = bundle.getString("aiLyrics", "");
		ratio = bundle.getString("aiRatio", "9:16");
		imageResolution = bundle.getString("aiImageResolution", "1K");
		videoResolution = bundle.getString("aiVideoResolution", "768p");
		seconds = bundle.getInt("aiSeconds", 4);
		custom = bundle.getBoolean("aiCustom");
		instrumental = bundle.getBoolean("aiInstrumental");
		image = savedAsset(bundle, "aiImage");
		audio = savedAsset(bundle, "aiAudio");
	}

	/**
	 * Views are cleared first so a later capture() cannot copy old text from detached widgets back
	 * into the freshly reset fields.
	 */
	void clearAccountDraft() {
		clearViews();
		restoreForm(new Bundle());
		avatarVoiceReturn = false;
		editingOwner = "";
		pendingKind = "";
		lastTask = "";
	}

	/**
	 * Any string that does not parse as a JSON object, including the empty string saveForm writes
	 * when there is no asset, yields null.
	 */
	private static JSONObject savedAsset(Bundle bundle, String key) {
		try {
			return new JSONObject(bundle.getString(key, ""));
		} catch (JSONException ignored) {
			return null;
		}
	}

	/**
	 * Round-trips the form through saveForm, so the editDraft stored on a record uses exactly the
	 * keys restoreForm reads. Assets remain JSON text inside the result.
	 */
	private JSONObject submittedForm() throws JSONException {
		Bundle bundle = new Bundle();
		saveForm(bundle);
		JSONObject result = new JSONObject();
		for (String key : bundle.keySet()) result.put(key, bundle.get(key));
		return result;
	}

	/**
	 * Rebuilds the form from a rejected record. Draft values are replayed into a Bundle by type;
	 * only String, Boolean and Integer values are kept. The record's tool and model then override
	 * the draft's, and the record's prompt is used only when no draft exists. The record owner
	 * becomes editingOwner so generate() can detect an account switch.
	 */
	private void editRejected(JSONObject record) {
		clearViews();
		Bundle bundle = new Bundle();
		JSONObject draft = record.optJSONObject("editDraft");
		if (draft != null) {
			java.util.Iterator<String> keys = draft.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				Object value = draft.opt(key);
				if (value instanceof String) bundle.putString(key, (String) value);
				else if (value instanceof Boolean) bundle.putBoolean(key, (Boolean) value);
				else if (value instanceof Integer) bundle.putInt(key, (Integer) value);
			}
		}
		bundle.putString("aiTool", record.optString("tool"));
		bundle.putString("aiModel", record.optString("model"));
		if (draft == null) bundle.putString("aiPrompt", record.optString("prompt"));
		restoreForm(bundle);
		editingOwner = record.optString("owner");
		avatarVoiceReturn = false;
		// The avatar form shows the motion prompt input only in advanced mode, so turning it on
		// keeps the restored prompt visible for editing.
		if (tool.equals("avatar")) avatarControls.advanced = true;
		form();
		// Puts the cursor after the restored prompt text.
		if (promptView != null) promptView.setSelection(promptView.length());
	}

	/**
	 * Callbacks pass the activity.screen value captured when their request started. Any navigation
	 * that changes that value turns late responses into no-ops, and a destroyed activity is always
	 * treated as not visible.
	 */
	private boolean visible(int screen) {
		return !activity.isDestroyed() && activity.screen == screen;
	}

	private void message(String value) {
		Toast.makeText(activity, value, Toast.LENGTH_LONG).show();
	}

	/**
	 * Each view is null-checked because only the current tool's widgets exist after a render. The
	 * model is taken by position in the tool's model list, and an out-of-range position keeps the
	 * old model.
	 */
	private void capture() {
		avatarControls.capture();
		if (promptView != null) prompt = promptView.getText().toString();
		if (lyricsView != null) lyrics = lyricsView.getText().toString();
		if (modelView != null) {
			int position = modelView.getSelectedItemPosition();
			String[] models = AiCreationPolicy.models(tool);
			if (position >= 0 && position < models.length) selectedModel = models[position];
		}
		// Spinner labels may carry a suffix; splitting on a space turns "16:9 横屏" into "16:9", the
		// form used in requests and in form()'s startsWith matching.
		if (ratioView != null) ratio = ratioView.getSelectedItem().toString().split(" ")[0];
		// The position is clamped into 0..2, so a position of -1 (nothing selected) maps to the
		// model's first duration.
		if (durationView != null) seconds = AiCreationPolicy.durations(selectedModel)[
				java.lang.Math.min(2, java.lang.Math.max(0, durationView.getSelectedItemPosition()))];
		if (resolutionView != null) imageResolution = resolutionView.getSelectedItem().toString();
		if (videoResolutionView != null) videoResolution = AiCreationPolicy.videoResolutions(selectedModel)[
				videoResolutionView.getSelectedItemPosition()];
		if (instrumentalView != null) instrumental = instrumentalView.isChecked();
	}

	/**
	 * After a rerender the old widgets are detached. Nulling them stops capture() from reading
	 * them and updateCreditLabel from writing to them.
	 */
	private void clearViews() {
		avatarControls.clear();
		promptView = null;
		lyricsView = null;
		modelView = null;
		ratioView = null;
		durationView = null;
		resolutionView = null;
		instrumentalView = null;
		status = null;
		submit = null;
		videoSpec = null;
		videoResolutionView = null;
	}

	/**
	 * Capturing before the views are dropped keeps the form text when the user moves from a form
	 * back to the hub.
	 */
	void hub() {
		capture();
		clearViews();
		activity.page("AI 创作", -2);
		activity.route = "ai";
		LinearLayout heading = ui.row();
		LinearLayout copy = ui.column();
		copy.addView(ui.text("把想法，变成作品", 21, NativeUi.INK, true));
		ui.space(copy, 6);
		copy.addView(ui.text("选一种方式，开始创作", 12, NativeUi.MUTED, false));
		heading.addView(copy, new LinearLayout.LayoutParams(0, -2, 1));
		heading.addView(ui.chip("作品", false, this::history));
		activity.body.addView(heading);
		ui.space(activity.body, 16);
		activity.creationHero = new CreationHero(activity);
		LinearLayout first = ui.row();
		activity.body.addView(first);
		tile(first, "image", "AI 生图", "文字与参考图创作", 5);
		tile(first, "video", "AI 生视频", "文字与图片生成视频", 6);
		LinearLayout second = ui.row();
		activity.body.addView(second);
		tile(second, "avatar", "AI 数字人", "照片与声音，生成口播", 3);
		tile(second, "music", "AI 音乐", "灵感写歌与原创旋律", 7);
		LinearLayout third = ui.row();
		activity.body.addView(third);
		tile(third, "replica", "AI 爆款复刻", "参考拆解与产品创作", 4);
		tile(third, "prompt", "视频反推", "提取镜头与创作提示词", 6);
		LinearLayout fourth = ui.row();
		activity.body.addView(fourth);
		tile(fourth, "cover", "AI 翻唱", "添加歌曲，唱出专属音色", 2);
		tile(fourth, "separation", "人声分离", "分离人声与伴奏", 7);

		ui.space(activity.body, 12);
		activity.body.addView(ui.text("免费工具", 17, NativeUi.INK, true));
		ui.space(activity.body, 5);
		activity.body.addView(ui.text("日常音视频处理，不消耗积分", 11, NativeUi.MUTED, false));
		ui.space(activity.body, 12);
		LinearLayout fifth = ui.row();
		activity.body.addView(fifth);
		tile(fifth, "extract", "视频提取", "链接提取视频或音频", 6);
		tile(fifth, "denoise", "音频降噪", "减少杂音，保留清晰人声", 2);
	}

	/**
	 * The key decides the destination: keys listed in AiCreationPolicy.TOOLS open a form here, and
	 * any other key is handed to activity.toolbox.
	 */
	private void tile(LinearLayout row, String key, String title, String subtitle, int glyph) {
		LinearLayout tile = ui.column();
		tile.setPadding(ui.d(13), ui.d(12), ui.d(10), ui.d(12));
		android.graphics.drawable.GradientDrawable background = ui.surface(0xffffffff, 19);
		background.setStroke(ui.d(1), NativeUi.LINE);
		tile.setBackground(background);
		LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(0, -2, 1);
		layout.setMargins(0, 0, ui.d(8), ui.d(10));
		row.addView(tile, layout);
		ImageView mark = new ImageView(activity);
		NavIcon icon = new NavIcon(glyph, ui.d(24));
		icon.setTint(NativeUi.ACCENT);
		mark.setImageDrawable(icon);
		mark.setPadding(ui.d(7), ui.d(7), ui.d(7), ui.d(7));
		mark.setBackground(ui.surface(NativeUi.SOFT, 12));
		// The icon is decorative; screen readers get the tile's combined title and subtitle
		// instead.
		mark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
		tile.addView(mark, new LinearLayout.LayoutParams(ui.d(38), ui.d(38)));
		ui.space(tile, 8);
		tile.addView(ui.text(title, 16, NativeUi.INK, true));
		ui.space(tile, 7);
		tile.addView(ui.text(subtitle, 11, NativeUi.MUTED, false));
		tile.setMinimumHeight(ui.d(118));
		tile.setFocusable(true);
		tile.setContentDescription(title + "，" + subtitle);
		tile.setOnClickListener(ignored -> {
			if (Arrays.asList(AiCreationPolicy.TOOLS).contains(key)) open(key);
			else activity.toolbox.open(key);
		});
	}

	void fromPrompt(String value) {
		fromPrompt(value, null);
	}

	/**
	 * The video form is opened first, which resets the draft when the tool changes; the prompt and
	 * reference image are then set and the form is rendered again.
	 */
	void fromPrompt(String value, JSONObject imageAsset) {
		open("video");
		// Truncates to 2000 characters, the same limit as the prompt field's length filter.
		promptView.setText(value.substring(0, java.lang.Math.min(2000, value.length())));
		image = imageAsset;
		form();
	}

	/**
	 * Switching to another tool resets the draft to that tool's defaults; reopening the current
	 * tool keeps everything the user entered.
	 */
	void open(String value) {
		capture();
		clearViews();
		if (!tool.equals(value)) {
			editingOwner = "";
			tool = value;
			prompt = "";
			lyrics = "";
			custom = false;
			instrumental = false;
			// Video starts on "MiniMax-H3" with its default resolution and first offered duration;
			// other tools take their first listed model and 4 seconds.
			selectedModel = value.equals("video") ? "MiniMax-H3" : AiCreationPolicy.models(tool)[0];
			videoResolution = AiCreationPolicy.resolution(selectedModel);
			ratio = "9:16";
			seconds = value.equals("video") ? AiCreationPolicy.durations(selectedModel)[0] : 4;
			image = null;
			audio = null;
		}
		form();
	}

	void form() {
		capture();
		clearViews();
		// Falls back to the tool's first model when the stored one is not offered, for example
		// after editRejected restores a model that is no longer listed.
		if (!Arrays.asList(AiCreationPolicy.models(tool)).contains(selectedModel)) selectedModel = AiCreationPolicy.models(tool)[0];
		activity.page(AiCreationPolicy.label(tool), -2);
		activity.route = "ai_form";
		activity.backButton.setVisibility(View.VISIBLE);
		activity.nav.setVisibility(android.view.View.GONE);

		if (tool.equals("avatar")) {
			avatarForm();
			return;
		}
		activity.body.addView(ui.text(tool.equals("avatar") ? "添加照片与配音，生成数字人口播" :
				tool.equals("music") ?
				"描述音乐风格，或填写自己的歌词" :
				"描述想要的画面，可添加参考图片", 13, NativeUi.MUTED, false));
		ui.space(activity.body, 8);
		if (tool.equals("music")) {
			LinearLayout mode = ui.row();
			mode.addView(ui.chip("灵感创作", !custom, () -> {
				capture();
				custom = false;
				form();
			}), new LinearLayout.LayoutParams(0, -2, 1));
			mode.addView(ui.chip("自定义歌词", custom, () -> {
				capture();
				custom = true;
				form();
			}), new LinearLayout.LayoutParams(0, -2, 1));
			activity.body.addView(mode);
			ui.space(activity.body, 14);
		}
		if (tool.equals("image")) {
			LinearLayout banner = ui.column();
			banner.setPadding(ui.d(16), ui.d(14), ui.d(16), ui.d(14));
			banner.setBackground(ui.surface(0xffffefb6, 20));
			banner.addView(ui.text("让灵感，成为画面", 22, NativeUi.INK, true));
			ui.space(banner, 5);
			banner.addView(ui.text("写下画面 → 添加参考 → 选择清晰度", 11, NativeUi.MUTED, false));
			activity.body.addView(banner);
			ui.space(activity.body, 8);
		}
		label(tool.equals("music") ? "音乐风格与描述" : tool.equals("avatar") ? "动作描述（选填）" : "画面描述");
		promptView = ui.input(tool.equals("music") ?
				"例如：温暖治愈，木吉他，轻柔女声" : tool.equals("avatar") ?
				"自然讲述，轻微点头，镜头稳定" : "描述主体、场景、光线、风格与镜头…", true);
		promptView.setText(prompt);
		promptView.setMinLines(tool.equals("avatar") ? 2 : 4);
		promptView.setMaxLines(7);
		if (tool.equals("image") || tool.equals("video")) {
			promptView.setMinLines(3);
			promptView.setTextSize(15);
			promptView.setPadding(ui.d(16), ui.d(16), ui.d(16), ui.d(16));
			android.graphics.drawable.GradientDrawable promptBackground = ui.surface(0xffffffff, 18);
			promptBackground.setStroke(ui.d(1), NativeUi.LINE);
			promptView.setBackground(promptBackground);
		}
		// The 2000-character cap matches the truncation in fromPrompt.
		promptView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2000)});
		activity.body.addView(promptView, new LinearLayout.LayoutParams(-1, -2));
		if (!tool.equals("avatar")) {
			ui.space(activity.body, 6);
			// Only the view text is replaced; the prompt field picks it up at the next capture().
			TextView shuffle = ui.chip("换个灵感 ↻", false, () -> promptView.setText(tool.equals(
					"music") ? "轻快的木吉他与钢琴，温暖治愈的女声，关于旅行和重逢的原创歌曲。" : tool.equals("video") ? "清晨阳光穿过窗帘，镜头缓缓推进桌上的花瓶，花瓣随微风轻轻摇曳，温暖电影感。" : "云朵里的微型咖啡馆，奶油黄与鼠尾草绿，手绘插画，柔和光线，精致细节。"));
			activity.body.addView(shuffle, new LinearLayout.LayoutParams(tool.equals("video") ? ui.d(116) : -1, ui.d(40)));
		}
		if (tool.equals("image") || tool.equals("video") || tool.equals("avatar")) {
			label(tool.equals("avatar") ? "人物图片" : "参考图片（可选）");
			assetControl("image", image);
		}
		if (tool.equals("avatar")) {
			label("口播音频");
			assetControl("audio", audio);
			activity.body.addView(ui.text("单人清晰人声，20 秒至 4 分 30 秒，最大 50 MB。", 11, NativeUi.MUTED, false));
		}
		if (tool.equals("music")) {
			label("歌曲设置");
			instrumentalView = new android.widget.CheckBox(activity);
			instrumentalView.setText("纯音乐，不含人声");
			instrumentalView.setTextColor(NativeUi.INK);
			instrumentalView.setChecked(instrumental);
			activity.body.addView(instrumentalView);
			if (custom) {
				label("歌词");
				lyricsView = ui.input("[主歌]\n写下你的故事…", true);
				lyricsView.setText(lyrics);
				lyricsView.setMinLines(5);
				lyricsView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3500)});
				activity.body.addView(lyricsView);
			}
		}

		if (tool.equals("image")) {
			ui.space(activity.body, 14);
			activity.body.addView(ui.text("生成设置", 17, NativeUi.INK, true));
		}
		label("生成模型");
		// Selection is found by matching model ids, which relies on modelLabels and models listing
		// the same models in the same order.
		modelView = picker(AiCreationPolicy.modelLabels(tool));
		String[] models = AiCreationPolicy.models(tool);
		for (int i = 0; i < models.length; i++)
			if (models[i].equals(selectedModel)) modelView.setSelection(i);

		if (!tool.equals("music")) {
			label("画幅");
			String[] ratios = tool.equals("video") ? new String[]{"16:9 横屏", "9:16 竖屏"} :
					new String[]{"1:1", "9:16", "16:9"};
			ratioView = picker(ratios);
			// startsWith lets a stored "9:16" select the "9:16 竖屏" entry; if nothing matches, the
			// spinner stays on its first item.
			for (int i = 0; i < ratios.length; i++)
				if (ratios[i].startsWith(ratio)) ratioView.setSelection(i);
		}
		if (tool.equals("image")) {
			label("分辨率");
			resolutionView = picker(new String[]{"1K", "2K", "4K"});
			resolutionView.setSelection(imageResolution.equals("4K") ? 2 :
					imageResolution.equals("2K") ? 1 : 0);
			activity.body.addView(ui.text("1K 日常创作 · 2K 高清细节 · 4K 大图输出", 11, NativeUi.MUTED, false));
			// Spinners report their initial selection once after layout, so this listener also
			// runs on first display and writes back the current value.
			int screen = activity.screen;
			resolutionView.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
				public void onItemSelected(android.widget.AdapterView<?> parent, View v, int position, long id) {
					if (!visible(screen)) return;
					imageResolution = new String[]{"1K", "2K", "4K"}[position];
					updateCreditLabel();
				}
				public void onNothingSelected(android.widget.AdapterView<?> parent) {}
			});
		}
		if (tool.equals("video")) {
			int screen = activity.screen;
			label("视频时长");
			// These labels are placeholders; updateDuration immediately swaps in the selected
			// model's real durations and selects the closest match.
			durationView = picker(new String[]{"5 秒", "10 秒", "15 秒"});
			updateDuration();
			// Durations and resolutions both depend on the model, so a model change rebuilds both
			// through updateDuration.
			modelView.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
				public void onItemSelected(android.widget.AdapterView<?> parent, View v, int position, long id) {
					if (!visible(screen)) return;
					selectedModel = AiCreationPolicy.models("video")[position];
					updateDuration();
				}
				public void onNothingSelected(android.widget.AdapterView<?> parent) {}
			});
			videoSpec = ui.text(AiCreationPolicy.resolution(selectedModel) + " · 参考图最多 1 张",
					11, NativeUi.MUTED, false);
			activity.body.addView(videoSpec);
			durationView.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
				public void onItemSelected(android.widget.AdapterView<?> parent, View v, int position, long id) {
					if (!visible(screen)) return;
					seconds = AiCreationPolicy.durations(selectedModel)[
							java.lang.Math.max(0, java.lang.Math.min(2, position))];
					updateCreditLabel();
				}
				public void onNothingSelected(android.widget.AdapterView<?> parent) {}
			});
		}
		// Regroups the pickers built above into a single settings card.
		if (tool.equals("video")) compactVideoSettings();

		status = ui.text("生成会消耗创作积分，实际费用与网站相同。", 12, NativeUi.MUTED, false);
		ui.space(activity.body, 16);
		activity.body.addView(status);
		ui.space(activity.body, 12);
		submit = ui.button("生成" + (tool.equals("image") ? "图片" : tool.equals("video") ? "视频" : tool.equals("music") ? "音乐" : "数字人口播"), true, this::generate);
		// The button is rendered disabled while any async step is running, so a rerender during an
		// upload or preflight cannot re-enable it.
		submit.setEnabled(!uploading && !preflight && !submitting);
		activity.actionFooter.setVisibility(android.view.View.VISIBLE);
		activity.actionFooter.addView(submit);
		updateCreditLabel();
		if (tool.equals("image")) {
			int screen = activity.screen;
			// Image prices depend on the model, so a model change only needs the credit label
			// refreshed.
			modelView.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
				public void onItemSelected(android.widget.AdapterView<?> parent, View v, int position, long id) {
					if (!visible(screen)) return;
					selectedModel = AiCreationPolicy.models("image")[position];
					updateCreditLabel();
				}
				public void onNothingSelected(android.widget.AdapterView<?> parent) {}
			});
	    }
	}

	private void compactVideoSettings() {
		// Drop the model label and everything after it; the pickers move into one settings card.
		int anchor = activity.body.indexOfChild(modelView);
		// label() adds a space, a heading and another space before modelView, so anchor - 3 is the
		// label's first view. Removing from the end downward keeps indices valid. It also detaches
		// modelView, ratioView and durationView, which must have no parent before they can be
		// added to the card.
		for (int i = activity.body.getChildCount() - 1; i >= anchor - 3; i--) activity.body.removeViewAt(i);
		LinearLayout card = ui.column();
		card.setPadding(ui.d(14), ui.d(14), ui.d(14), ui.d(14));
		android.graphics.drawable.GradientDrawable background = ui.surface(0xffffffff, 18);
		background.setStroke(ui.d(1), NativeUi.LINE);
		card.setBackground(background);
		card.addView(ui.text("生成设置", 16, NativeUi.INK, true));
		ui.space(card, 12);
		card.addView(ui.text("模型", 11, NativeUi.MUTED, false));
		ui.space(card, 6);
		card.addView(modelView, new LinearLayout.LayoutParams(-1, ui.d(46)));
		ui.space(card, 14);
		LinearLayout spec = ui.row();
		card.addView(spec);
		videoSetting(spec, "画幅", ratioView, true);
		videoSetting(spec, "时长", durationView, true);
		// picker() always appends to the body, so the new spinner is detached right away to be
		// placed in the card.
		videoResolutionView = picker(AiCreationPolicy.videoResolutions(selectedModel));
		activity.body.removeView(videoResolutionView);
		refreshVideoResolution();
		int screen = activity.screen;
		videoResolutionView.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
			public void onItemSelected(android.widget.AdapterView<?> parent, View v, int position, long id) {
				if (!visible(screen)) return;
				videoResolution = AiCreationPolicy.videoResolutions(selectedModel)[position];
				updateCreditLabel();
			}
			public void onNothingSelected(android.widget.AdapterView<?> parent) {}
		});
		videoSetting(spec, "分辨率", videoResolutionView, false);
		ui.space(card, 10);
		card.addView(ui.text("清晰度越高，消耗越多 · 支持 1 张参考图", 11, NativeUi.MUTED, false));
		ui.space(activity.body, 16);
		activity.body.addView(card);
	}

	private void videoSetting(LinearLayout row, String label, View field, boolean gap) {
		LinearLayout column = ui.column();
		LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(0, -2, 1);
		layout.setMargins(0, 0, gap ? ui.d(8) : 0, 0);
		row.addView(column, layout);
		column.addView(ui.text(label, 11, NativeUi.MUTED, false));
		ui.space(column, 6);
		column.addView(field, new LinearLayout.LayoutParams(-1, ui.d(44)));
	}

	/**
	 * Keeps the current resolution when the model offers it; otherwise uses the model's default.
	 * For example, a stored "768p" under a model without that option becomes
	 * AiCreationPolicy.resolution(model). The adapter is replaced before the selection is set
	 * because a new adapter resets the selection.
	 */
	private void refreshVideoResolution() {
		if (videoResolutionView == null) return;
		String[] values = AiCreationPolicy.videoResolutions(selectedModel);
		int index = Arrays.asList(values).indexOf(videoResolution);
		if (index < 0) index = Arrays.asList(values).indexOf(AiCreationPolicy.resolution(selectedModel));
		videoResolution = values[index];
		videoResolutionView.setAdapter(optionAdapter(values));
		videoResolutionView.setSelection(index);
	}

	private void avatarForm() {
		LinearLayout hero = ui.column();
		hero.setPadding(ui.d(16), ui.d(15), ui.d(16), ui.d(15));
		hero.setBackground(ui.surface(NativeUi.SOFT, 20));
		LinearLayout top = ui.row();
		top.addView(ui.text("让照片，开口表达", 21, NativeUi.INK, true), new LinearLayout.LayoutParams(0, -2, 1));
		top.addView(ui.chip("批量 ↗", false, () -> AvatarControls.webBatch(activity)));
		hero.addView(top);
		ui.space(hero, 6);
		hero.addView(ui.text("选人物 → 配声音 → 生成口播", 12, NativeUi.MUTED, false));
		activity.body.addView(hero);

		label("① 选择人物");
		LinearLayout actions = ui.row();
		actions.addView(ui.chip("上传照片", false, () -> pick("image")), new LinearLayout.LayoutParams(0, ui.d(42), 1));
		actions.addView(ui.chip("预设形象", false, () -> {
			capture();
			// capture() runs before the dialog so typed text survives the form() rerender in the
			// callback.
			AvatarControls.presets(activity, asset -> {
				image = asset;
				form();
			});
		}), new LinearLayout.LayoutParams(0, ui.d(42), 1));
		activity.body.addView(actions);
		if (image != null) assetControl("image", image);
		else activity.body.addView(ui.text("清晰正面照片 · JPG / PNG / WebP · 最大 10 MB", 11, NativeUi.MUTED, false));

		label("② 添加配音");
		LinearLayout sound = ui.row();
		sound.addView(ui.chip("上传音频", false, () -> pick("audio")), new LinearLayout.LayoutParams(0, ui.d(42), 1));
		sound.addView(ui.chip("已有配音", false, () -> {
			capture();
			AvatarControls.existing(activity, asset -> {
				audio = asset;
				form();
			});
		}), new LinearLayout.LayoutParams(0, ui.d(42), 1));
		sound.addView(ui.chip("即时克隆 ↗", false, () -> {
			capture();
			// Set before leaving for the voice composer, so the result screen there can offer the
			// "use for avatar" button through avatarVoiceAction.
			avatarVoiceReturn = true;
			activity.compose();
			Toast.makeText(activity, "选择声音并生成配音，完成后可一键用于数字人", Toast.LENGTH_LONG).show();
		}), new LinearLayout.LayoutParams(0, ui.d(42), 1));
		activity.body.addView(sound);
		if (audio != null) assetControl("audio", audio);
		else activity.body.addView(ui.text("先上传配音，或选择已完成的音频作品", 11, NativeUi.MUTED, false));

		label("选择模型");
		String[] models = AiCreationPolicy.models("avatar");
		String[] names = AiCreationPolicy.modelLabels("avatar");
		// Indexed by the same position as models and names, so these arrays must stay the same
		// length and order.
		String[] summaries = {
				"标准口播 · 标准 1 / 高清 1.5 积分每秒",
				"高清对口型 · 分辨率、帧率与锁定机位",
				"MiniMax H3 · 完整音频 · 最长 60 秒"
		};
		for (int i = 0; i < models.length; i++) {
			String value = models[i];
			LinearLayout card = ui.card(activity.body);
			card.setBackground(ui.surface(value.equals(selectedModel) ? NativeUi.SOFT : 0xffffffff, 16));
			card.addView(ui.text((value.equals(selectedModel) ? "●  " : "○  ") + names[i], 14, NativeUi.INK, true));
			ui.space(card, 4);
			card.addView(ui.text(summaries[i], 10, NativeUi.MUTED, false));
			card.setFocusable(true);
			card.setContentDescription(names[i] + (value.equals(selectedModel) ? "，已选中" : "，点击选择"));
			card.setOnClickListener(ignored -> {
				capture();
				selectedModel = value;
				form();
			});
		}
		// AvatarControls gets form and updateCreditLabel as callbacks, so its own controls can
		// trigger a full rerender or just a price refresh.
		avatarControls.render(activity, selectedModel, this::form, this::updateCreditLabel);
		if (avatarControls.advanced) {
			label("动作描述");
			LinearLayout styles = ui.row();
			String[] titles = {"自然讲述", "微笑讲述", "自然唱歌"};
			String[] values = {"自然讲述，轻微点头，镜头稳定", "微笑面对镜头，自然讲述，轻微点头", "自然唱歌，表情生动，镜头稳定"};
			for (int i = 0; i < 3; i++) {
				String value = values[i];
				// The lambda reads promptView at click time, so it uses the input created just
				// below rather than a stale view.
				styles.addView(ui.chip(titles[i], false, () -> promptView.setText(value)),
						new LinearLayout.LayoutParams(0, -2, 1));
			}
			activity.body.addView(styles);
			promptView = ui.input("自然讲述，轻微点头，镜头稳定", true);
			promptView.setText(prompt);
			promptView.setMinLines(2);
			promptView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2000)});
			activity.body.addView(promptView);
		}
		// Left blank here; updateCreditLabel fills it with either the audio length or a hint.
		status = ui.text("", 11, NativeUi.MUTED, false);
		activity.body.addView(status);
		submit = ui.button("生成数字人", true, this::generate);
		submit.setEnabled(!uploading && !preflight && !submitting);
		activity.actionFooter.setVisibility(android.view.View.VISIBLE);
		activity.actionFooter.addView(submit);
		updateCreditLabel();
	}

	/**
	 * Called from outside with a finished voice result. The button is added only when the user
	 * came from the avatar form and the result names an owner. The reuse callback sets the audio,
	 * switches straight to the avatar tool (without open(), so the rest of the draft is kept) and
	 * falls back to "infinitetalk" when the current model is not an avatar model.
	 */
	void avatarVoiceAction(LinearLayout holder, String url, JSONObject result) {
		if (!avatarVoiceReturn || result == null) return;
		String owner = result.optString("owner");
		if (owner.isEmpty()) return;
		holder.addView(ui.button("用于数字人 →", true, () -> AvatarControls.reuse(activity, url, owner, asset -> {
			audio = asset;
			tool = "avatar";
			avatarVoiceReturn = false;
			if (!Arrays.asList(AiCreationPolicy.models("avatar")).contains(selectedModel)) {
				selectedModel = "infinitetalk";
			}
			form();
		})));
	}

	/**
	 * Keeps the current seconds when the model offers it, otherwise selects the first value. For
	 * example, with durations {6, 10}, seconds 10 selects index 1, while seconds 15 selects index
	 * 0 and seconds becomes 6.
	 */
	private void updateDuration() {
		if (durationView == null) return;
		int[] values = AiCreationPolicy.durations(selectedModel);
		String[] labels = new String[values.length];
		int selection = 0;
		for (int i = 0; i < values.length; i++) {
			labels[i] = values[i] + " 秒";
			if (seconds == values[i]) selection = i;
		}
		durationView.setAdapter(optionAdapter(labels));
		durationView.setSelection(selection);
		seconds = values[selection];
		refreshVideoResolution();
		if (videoSpec != null) videoSpec.setText(AiCreationPolicy.resolution(selectedModel));
		updateCreditLabel();
	}

	private void updateCreditLabel() {
		if (submit == null) return;
		// Avatar cost comes from the audio duration and the output controls; the "pro" model also
		// bills its duration setting when not locked. The estimate appears only once audio with a
		// positive duration is chosen.
		if (tool.equals("avatar")) {
			double length = audio == null ? 0 : audio.optDouble("duration");
			long required = AvatarPolicy.cost(selectedModel, length, avatarControls.quality,
					avatarControls.resolution, selectedModel.equals("pro") && !avatarControls.locked ?
							avatarControls.duration : 0);
			submit.setText("生成数字人" + (length > 0 ? " · 预计 " + required + " 积分" : ""));
			if (status != null) status.setText(length > 0 ?
					"配音 " + (long) java.lang.Math.ceil(length) + " 秒 · 按模型与输出设置计费，实际以服务端为准" :
					"选择人物和配音后显示预计消耗 · 在作品查看进度");
			return;
		}
		long credits = GenerationCredits.estimate(activity, tool, selectedModel, seconds, image == null ? 0 : 1);
		// For video the resolution-aware estimate replaces the generic one.
		if (tool.equals("video")) credits = GenerationCredits.videoEstimate(activity, selectedModel, seconds, videoResolution);
		String label = "生成" + (tool.equals("image") ? "图片" : tool.equals("video") ? "视频" : tool.equals("music") ? "音乐" : "数字人口播");
		// The image hint is reset only when no preflight or submit message is on screen, so
		// repricing does not overwrite progress text.
		if (tool.equals("image") && status != null && !preflight && !submitting) status.setText("生成会消耗创作积分，实际费用与网站相同。");
		// Above 1K no number is shown: credits are forced to 0, so the suffix is omitted and the
		// status text explains that the website's pricing applies.
		if (tool.equals("image") && !imageResolution.equals("1K")) {
			if (status != null) status.setText(imageResolution + " 输出 · 消耗按网站当前模型与分辨率计价");
			credits = 0;
		}
		submit.setText(label + (credits > 0 ? " · 消耗 " + credits + " 积分" : ""));
	}

	/**
	 * Always adds exactly three views (space, heading, space); compactVideoSettings counts on
	 * that.
	 */
	private void label(String value) {
		ui.space(activity.body, 15);
		activity.body.addView(ui.text(value, 13, NativeUi.INK, true));
		ui.space(activity.body, 9);
	}

	/**
	 * getView builds a new TextView with a "⌄" marker for the closed spinner on every call,
	 * ignoring the recycled view; dropdown rows keep the platform layout.
	 */
	private android.widget.ArrayAdapter<String> optionAdapter(String[] values) {
		return new android.widget.ArrayAdapter<String>(activity,
				android.R.layout.simple_spinner_dropdown_item, values) {
			public View getView(int position, View old, ViewGroup parent) {
				TextView row = ui.text(getItem(position) + "  ⌄", 14, NativeUi.INK, false);
				row.setGravity(Gravity.CENTER_VERTICAL);
				row.setSingleLine(true);
				row.setEllipsize(TextUtils.TruncateAt.END);
				row.setPadding(ui.d(8), 0, ui.d(4), 0);
				return row;
			}
		};
	}

	/**
	 * The spinner is added to the body at once; callers that place it elsewhere must detach it
	 * first.
	 */
	private Spinner picker(String[] values) {
		Spinner spinner = new Spinner(activity, Spinner.MODE_DIALOG);
		spinner.setAdapter(optionAdapter(values));
		android.graphics.drawable.GradientDrawable background = ui.surface(0xffffffff, 14);
		background.setStroke(ui.d(1), NativeUi.LINE);
		spinner.setBackground(background);
		spinner.setPadding(0, 0, 0, 0);
		activity.body.addView(spinner, new LinearLayout.LayoutParams(-1, ui.d(48)));
		return spinner;
	}

	/**
	 * Shows a preview for images and a rounded duration for audio (21.6 becomes "22 秒"). The
	 * change and remove buttons stay disabled while an upload runs.
	 */
	private void assetControl(String kind, JSONObject value) {
		LinearLayout card = ui.card(activity.body);
		if (value != null) {
			if (kind.equals("image")) {
				card.addView(VoiceCover.view(activity, json("image", value.optString("url"))),
						new LinearLayout.LayoutParams(-1, ui.d(120)));
				ui.space(card, 8);
			}
			TextView name = ui.text(value.optString("name", "已选择素材") + (kind.equals("audio") ? " · " +
					java.lang.Math.round(value.optDouble("duration")) + " 秒" : ""), 12, NativeUi.INK, false);
			name.setMaxLines(2);
			name.setEllipsize(TextUtils.TruncateAt.MIDDLE);
			card.addView(name);
			ui.space(card, 8);
		}
		LinearLayout row = ui.row();
		if (value != null && kind.equals("audio")) row.addView(ui.chip("试听", false, () -> activity.play(value.optString("url"), "口播参考")), new LinearLayout.LayoutParams(0, ui.d(44), 1));
		TextView button = ui.chip(uploading ? "上传中…" : value == null ? "选择" + (kind.equals("image") ? "图片" : "音频") : "更换",
				false, () -> pick(kind));
		button.setEnabled(!uploading);
		row.addView(button, new LinearLayout.LayoutParams(0, ui.d(44), 1));
		if (value != null) {
			TextView remove = ui.chip("移除", false, () -> {
				capture();
				if (kind.equals("image")) image = null;
				else audio = null;
				form();
			});
			remove.setEnabled(!uploading);
			row.addView(remove, new LinearLayout.LayoutParams(0, ui.d(44), 1));
		}
		card.addView(row);
	}

	/**
	 * pendingKind is set before the picker launches and cleared again if no picker activity
	 * exists, so picked() only accepts a result that was actually requested.
	 */
	private void pick(String kind) {
		if (uploading) {
			message("请等待当前素材上传完成");
			return;
		}
		capture();
		pendingKind = kind;
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
				.setType(kind.equals("image") ? "image/*" : "audio/*")
				.addCategory(Intent.CATEGORY_OPENABLE)
				.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try {
			activity.startActivityForResult(intent, kind.equals("image") ? PICK_IMAGE : PICK_AUDIO);
		} catch (android.content.ActivityNotFoundException error) {
			pendingKind = "";
			message("当前设备没有可用的文件选择器");
		}
	}

	/**
	 * Results that do not match pendingKind are dropped, and pendingKind is cleared before
	 * anything else, so a repeated delivery is ignored. Uploads start only if the user is still on
	 * a form. The screen and tool are captured first, and the session is checked before the upload
	 * begins.
	 */
	void picked(int request, int result, Intent data) {
		String kind = request == PICK_IMAGE ? "image" : "audio";
		if (!kind.equals(pendingKind)) return;
		pendingKind = "";
		if (result != android.app.Activity.RESULT_OK || data == null || data.getData() == null) {
			message("已取消选择素材");
			return;
		}
		if (!"ai_form".equals(activity.route)) return;
		int screen = activity.screen;
		String selectedTool = tool;
		uploading = true;
		if (submit != null) submit.setEnabled(false);
		if (status != null) status.setText("正在检查登录与素材…");
		// Every exit path below clears uploading, including when the screen is no longer visible.
		activity.api.get("/api/auth/get-session", (session, error) -> {
			if (!visible(screen)) {
				uploading = false;
				// A form opened during the check was drawn with its controls disabled.
				if ("ai_form".equals(activity.route) && !activity.isDestroyed()) form();
				return;
			}
			if (error != null) {
				uploading = false;
				form();
				message(error);
				return;
			}
			if (session.optJSONObject("user") == null) {
				uploading = false;
				form();
				NativeAuth.show(activity, NativeAuth.LOGIN, this::form);
				return;
			}
			// Avatar uploads use the "image-avatar" and "audio-avatar" kinds; other tools pass the
			// plain kind.
			AiMediaUpload.start(activity, data.getData(), tool.equals("avatar") ?
							(kind.equals("audio") ? "audio-avatar" : "image-avatar") : kind, session,
					(asset, uploadError) -> {
				uploading = false;
				// A form opened or switched to during the upload was drawn with its controls
				// disabled, so it is redrawn too.
				boolean open = "ai_form".equals(activity.route) && !activity.isDestroyed();
				// If the user switched tools during the upload, the asset is discarded so it
				// cannot attach to another tool's form.
				if (!tool.equals(selectedTool)) {
					if (open) form();
					return;
				}
				if (uploadError == null) {
					if (kind.equals("image")) image = asset;
					else audio = asset;
				}
				if (visible(screen)) {
					form();
					if (uploadError != null) message(uploadError);
				} else if (open) form();
			});
		});
	}

	/**
	 * The request and form snapshot are built synchronously first, so policy validation errors
	 * appear before any network call. The checks then run in order: session, draft owner, asset
	 * owners, the store's unresolved-record check, and the credit balance. Only then does send()
	 * run.
	 */
	private void generate() {
		if (uploading || preflight || submitting || confirming) return;
		capture();
		final String selectedTool = tool;
		final JSONObject request;
		final JSONObject formSnapshot;
		try {
			request = tool.equals("avatar") ?
					avatarControls.request(selectedModel, prompt, image, audio) :
					AiCreationPolicy.request(tool, selectedModel, prompt, ratio, seconds, image,
							audio, instrumental, custom, lyrics);
			if (tool.equals("video")) request.put("resolution", videoResolution);
			if (tool.equals("image")) AiCreationPolicy.setImageResolution(request, selectedModel, imageResolution);
			formSnapshot = submittedForm();
		} catch (Exception error) {
			message(error.getMessage());
			return;
		}

		// The expected cost is fixed from the form as captured now, so edits made while the checks
		// run do not change it.
		long expectedCredits = expectedCredits();
		int screen = activity.screen;
		preflight = true;
		submit.setEnabled(false);
		status.setText("正在检查账号…");
		activity.api.get("/api/auth/get-session", (session, sessionError) -> {
			if (!visible(screen)) {
				preflight = false;
				return;
			}
			if (sessionError != null) {
				preflight = false;
				submit.setEnabled(true);
				status.setText(sessionError);
				return;
			}
			JSONObject user = session.optJSONObject("user");
			if (user == null) {
				preflight = false;
				submit.setEnabled(true);
				NativeAuth.show(activity, NativeAuth.LOGIN, this::form);
				return;
			}
			String userId = user.optString("id");
			// A rejected draft being edited belongs to another account, so the whole draft is
			// cleared and the tool reopened empty.
			if (!editingOwner.isEmpty() && (!userId.equals(editingOwner))) {
				preflight = false;
				clearAccountDraft();
				open(selectedTool);
				message("账号已变化，请重新填写创作内容。");
				return;
			}
			// Each chosen asset must belong to the signed-in user; otherwise the user must choose
			// it again.
			if ((image != null && !userId.equals(image.optString("owner"))) ||
					(audio != null && !userId.equals(audio.optString("owner")))) {
				preflight = false;
				submit.setEnabled(true);
				status.setText("账号已变化，请重新选择素材后生成");
				return;
			}
			try {
				// A non-null result from store.blocked for this user and tool stops submission.
				if (store.blocked(userId, selectedTool) != null) {
					preflight = false;
					submit.setEnabled(true);
					status.setText("上次提交结果待确认，请先核对创作记录，避免重复扣费。");
					return;
				}
			} catch (Exception error) {
				preflight = false;
				submit.setEnabled(true);
				status.setText(error.getMessage());
				return;
			}

			status.setText("正在检查创作积分…");
			activity.api.get("/api/ai/voice/balance", (balance, error) -> {
				if (!visible(screen)) {
					preflight = false;
					return;
				}
				// Preflight ends and the button is re-enabled before the outcome checks; send()
				// disables it again when it proceeds.
				preflight = false;
				submit.setEnabled(true);
				if (error != null) {
					status.setText("暂时无法校验积分：" + error);
					return;
				}
				// Reads the "video" balance; a missing or non-numeric value becomes NaN and is
				// reported as unreadable instead of being treated as zero.
				double available = balance == null ? Double.NaN : balance.optDouble("video", Double.NaN);
				if (!Double.isFinite(available)) {
					status.setText("暂时无法读取创作积分，请稍后重试");
					return;
				}
				if (CreationCreditPreflight.insufficient(available, expectedCredits)) {
					String notice = (expectedCredits > 0 ? "预计需要 " + expectedCredits + " 创作积分，" : "本功能需要创作积分，") +
							"当前可用 " + MembershipScreen.quantity(available) + "。";
					status.setText(notice);
					creditNotice(notice);
					return;
				}
				send(session, userId, selectedTool, request, formSnapshot);
			});
		});
	}

	/**
	 * Uses the same pricing branches as updateCreditLabel, including 0 for images above 1K.
	 */
	private long expectedCredits() {
		if (tool.equals("avatar")) {
			double length = audio == null ? 0 : audio.optDouble("duration");
			return AvatarPolicy.cost(selectedModel, length, avatarControls.quality,
					avatarControls.resolution, selectedModel.equals("pro") && !avatarControls.locked ?
							avatarControls.duration : 0);
		}
		if (tool.equals("video")) return GenerationCredits.videoEstimate(activity, selectedModel, seconds, videoResolution);
		if (tool.equals("image") && !imageResolution.equals("1K")) return 0;
		return GenerationCredits.estimate(activity, tool, selectedModel, seconds, image == null ? 0 : 1);
	}

	private void creditNotice(String value) {
		new android.app.AlertDialog.Builder(activity)
				.setTitle("创作积分不足")
				.setMessage(value + "\n已填写的内容会保留，可充值后再生成。")
				.setNegativeButton("继续编辑", null)
				.setPositiveButton("去充值", (dialog, which) ->
						MembershipScreen.show(activity, "creation", activity.memberBilling, true))
				.show();
	}

	/**
	 * The record is saved with status "submitting" before the request, so a submission whose
	 * response never arrives still has a local entry. Its prompt falls back through prompt,
	 * positivePrompt and motionPrompt to a fixed label, and the model comes from the form
	 * snapshot.
	 */
	private void send(JSONObject session, String userId, String selectedTool,
			JSONObject request, JSONObject formSnapshot) {
		if (submitting) return;
		submitting = true;
		final JSONObject record = new JSONObject();
		try {
			record.put("localId", java.util.UUID.randomUUID().toString()).put("owner", userId)
					.put("tool", selectedTool)
					.put("prompt", request.optString("prompt", request.optString("positivePrompt",
							request.optString("motionPrompt", "数字人口播"))))
					.put("model", formSnapshot.getString("aiModel"))
					.put("status", "submitting").put("createdAt", System.currentTimeMillis());
			store.save(record);
		} catch (Exception error) {
			submitting = false;
			if (submit != null) submit.setEnabled(true);
			message(error.getMessage());
			return;
		}
		int screen = activity.screen;
		if (submit != null) submit.setEnabled(false);
		if (status != null) status.setText("正在提交，请勿重复点击…");
		activity.api.postForSession(AiCreationPolicy.endpoint(selectedTool, record.optString("model")), request, null, session, (data, error) -> {
			// Cleared first so no later failure in this callback can leave submitting stuck on.
			submitting = false;
			try {
				if (error != null) {
					// A failure counts as "rejected" only when the server reports a definite
					// rejection; anything else stays "unknown", since the task may still have been
					// created.
					record.put("status", data != null && data.optBoolean("definitelyRejected") ? "rejected" : "unknown")
							.put("error", error);
					record.put("httpStatus", data == null ? 0 : data.optInt("httpStatus"));
					// Moderation-rejected records keep the form snapshot, which editRejected later
					// replays.
					if (ModerationRejection.isRejectedRecord(record)) record.put("editDraft", formSnapshot);
				} else {
					String id = data.optString("task_id", data.optString("taskId", ""));
					if (id.isEmpty()) {
						record.put("status", "unknown").put("error", "服务未返回任务编号，请先核对云端作品");
					} else {
						// Builds the poll path before the record is marked processing; if that
						// throws, the record keeps its earlier status and the catch below warns
						// the user.
						AiCreationPolicy.poll(selectedTool, id, record.optString("model"));
						record.put("taskId", id).put("status", "processing");
					}
				}
				store.save(record);
			} catch (Exception saveError) {
				message("任务记录更新失败，请先核对云端作品，不要重复生成。");
			}
			if (!visible(screen)) return;
			// An HTTP 402 or a message containing "积分不足" keeps the user on the form with the
			// credit dialog instead of opening the task screen.
			if (error != null && (data != null && data.optInt("httpStatus") == 402 || error.contains("积分不足"))) {
				if (submit != null) submit.setEnabled(true);
				if (status != null) status.setText(error);
				creditNotice(error);
				return;
			}
			showTask(record);
		});
	}

	void history() {
		activity.works();
	}

	void openTask(JSONObject task) {
		showTask(task);
	}

	private static String stateLabel(String value) {
		switch (value) {
			case "submitting":
			case "unknown": return "提交结果待确认";
			case "failed":
			case "rejected": return "未完成";
			case "completed": return "已完成";
			default: return "生成中";
		}
	}

	/**
	 * Falls back to the works list when there is no stored task or its JSON does not parse.
	 */
	void resumeTask() {
		if (lastTask.isEmpty()) {
			history();
			return;
		}
		try {
			showTask(new JSONObject(lastTask));
		} catch (JSONException ignored) {
			history();
		}
	}

	/**
	 * lastTask is stored before the ownership check, but the content is shown only after the
	 * signed-in user is confirmed as the record's owner.
	 */
	private void showTask(final JSONObject record) {
		capture();
		clearViews();
		activity.page("AI 创作任务", -2);
		activity.route = "ai_task";
		activity.backButton.setVisibility(View.VISIBLE);
		lastTask = record.toString();
		final int screen = activity.screen;
		final TextView state = ui.text("正在确认任务归属…", 13, NativeUi.MUTED, false);
		activity.body.addView(state);
		activity.api.get("/api/auth/get-session", (session, error) -> {
			if (!visible(screen)) return;
			if (error != null) {
				state.setText(error);
				activity.body.addView(ui.button("重新读取", false, () -> showTask(record)));
				return;
			}
			JSONObject user = session.optJSONObject("user");
			if (user == null) {
				state.setText("登录后查看任务");
				activity.body.addView(ui.button("登录", true, () -> NativeAuth.show(activity, NativeAuth.LOGIN, () -> showTask(record))));
				return;
			}
			if (!user.optString("id").equals(record.optString("owner"))) {
				state.setText("该任务属于其他账号，请返回作品");
				activity.body.addView(ui.button("返回作品", false, this::history));
				return;
			}
			// Removes the ownership-check text and any retry buttons before drawing the task card.
			activity.body.removeAllViews();
			LinearLayout card = ui.card(activity.body);
			card.addView(ui.text(AiCreationPolicy.label(record.optString("tool")), 20, NativeUi.INK, true));
			ui.space(card, 10);
			card.addView(ui.text(record.optString("prompt"), 13, NativeUi.MUTED, false));
			ui.space(card, 12);
			TextView status = ui.text(stateLabel(record.optString("status")), 14, NativeUi.ACCENT, true);
			card.addView(status);
			if (ModerationRejection.isRejectedRecord(record)) {
				status.setText("提示词未通过内容审核，请修改后重试");
				activity.body.addView(ui.button("修改提示词", true, () -> editRejected(record)));
				activity.body.addView(ui.button("返回作品", false, this::history));
				return;
			}
			LinearLayout result = ui.column();
			card.addView(result);
			activity.body.addView(ui.button("返回作品", false, this::history));
			// Without a task id there is nothing to poll; the user is sent to check the cloud
			// works, and nothing is resent automatically.
			if (record.optString("taskId").isEmpty()) {
				status.setText((record.optString("status").equals("rejected") ? "服务拒绝了本次请求，可返回修改参数。" :
						"提交结果待确认，请先核对云端作品。App 不会自动重发。") + "\n" + record.optString("error"));
				activity.body.addView(ui.button("核对云端作品", false,
						() -> CloudWorks.show(activity, record.optString("tool"))));
				return;
			}
			poll(record, status, result, screen, 0);
		});
	}

	/**
	 * Stops when the screen changes or the app is not in the foreground. Otherwise it polls every
	 * 5000 ms, up to 120 follow-ups after the first request (121 requests, about ten minutes),
	 * then offers a manual retry that restarts the count at 0.
	 */
	private void poll(JSONObject record, TextView status, LinearLayout result, int screen, int attempt) {
		if (!visible(screen) || !activity.foreground) return;
		final String path;
		try {
			path = AiCreationPolicy.poll(record.optString("tool"), record.optString("taskId"), record.optString("model"));
		} catch (Exception error) {
			status.setText(error.getMessage());
			return;
		}
		activity.api.get(path, (data, error) -> {
			if (!visible(screen)) return;
			if (error != null) {
				status.setText("暂时无法读取任务：" + error);
				result.removeAllViews();
				result.addView(ui.button("重新读取进度", false, () -> poll(record, status, result, screen, 0)));
				return;
			}
			try {
				String state = AiCreationPolicy.state(data);
				String url = AiCreationPolicy.result(data, record.optString("tool"));
				// A "completed" state without a URL is treated as still processing, so polling
				// continues until a usable result arrives.
				if (state.equals("completed") && url.isEmpty()) state = "processing";
				record.put("status", state);
				if (!url.isEmpty()) record.put("url", url);
				if (state.equals("failed")) record.put("error", data.optString("error_message",
						data.optString("error", "生成未完成，请在作品中核对任务详情")));
				// The record is saved on every response and lastTask is updated, so resumeTask
				// reopens the latest known state.
				store.save(record);
				lastTask = record.toString();
				status.setText(stateLabel(state) + (state.equals("processing") ?
						" · " + java.lang.Math.max(0, java.lang.Math.min(100, data.optInt("progress", 0))) + "%" : ""));
				if (state.equals("failed")) status.setText(UiError.message(record.optString("error")));
				else if (state.equals("completed")) {
					result.removeAllViews();
					ui.space(result, 12);
					if (record.optString("tool").equals("image")) {
						ImageView preview = VoiceCover.view(activity, json("image", url));
						preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
						result.addView(preview, new LinearLayout.LayoutParams(-1, ui.d(240)));
						result.addView(ui.button("查看原图 / 保存", true,
								() -> NativeMedia.show(activity, url, "image", "AI 图片", this::history)));
					} else if (record.optString("tool").equals("music")) {
						result.addView(ui.button("播放音乐", true, () -> activity.play(url, "AI 音乐")));
						result.addView(ui.button("保存音乐", false, () -> activity.saveAudio(url)));
					} else {
						result.addView(ui.button("播放 / 保存视频", true,
								() -> NativeMedia.show(activity, url, "video", "AI 视频", this::history)));
					}
				} else if (attempt < 120) {
					activity.timer.postDelayed(() -> poll(record, status, result, screen, attempt + 1), 5000);
				} else {
					status.setText("任务仍在生成，可稍后重新读取进度。");
					result.addView(ui.button("重新读取进度", false, () -> poll(record, status, result, screen, 0)));
				}
			} catch (Exception recordError) {
				status.setText("记录更新失败，请勿重新生成：" + recordError.getMessage());
			}
		});
	}

	/**
	 * Wraps a single key-value pair for VoiceCover.view; it falls back to an empty object if put
	 * throws.
	 */
	private static JSONObject json(String key, String value) {
		try {
			return new JSONObject().put(key, value);
		} catch (JSONException ignored) {
			return new JSONObject();
		}
	}
}
