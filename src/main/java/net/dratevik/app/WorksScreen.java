/*
 * Builds the "my works" page. It gathers the signed-in user's locally stored task records and the
 * remote lists from five endpoints, reshapes both into one item form, then merges, filters and
 * renders them as cards with preview, playback, download and detail actions. The static kind and
 * limit fields keep the media filter and page size across page rebuilds, and every filter chip
 * calls show, which rebuilds the page and installs a fresh Controller. Controller.load checks the
 * session first, shows local items early, counts down the remote replies, renders once every
 * request has answered, and then schedules the next poll.
 */
package net.dratevik.app;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.time.Instant;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class WorksScreen {
	/**
	 * Media filter that outlives each Controller; it matches one of the chip values, and "tool" is
	 * reset to "all" in the constructor.
	 */
	static String kind = "all";
	/**
	 * Maximum number of cards drawn. show puts it back to 20, and the "see more" button raises it
	 * by 20 at a time.
	 */
	static int limit = 20;

	/**
	 * Runs on every filter change, so pagination restarts at 20 and the whole page, its views and
	 * its controller are built anew.
	 */
	static void show(MainActivity activity) {
		limit = 20;
		activity.page("我的作品", 2);
		activity.route = "works";
		activity.worksScreen = new Controller(activity);
		activity.worksScreen.load();
	}

	/**
	 * A controller stores the screen number it was built for, so callbacks that arrive after the
	 * activity has moved on or been destroyed see false here and do nothing.
	 */
	static boolean current(MainActivity activity, int screen) {
		return !activity.isDestroyed() && activity.screen == screen;
	}

	/**
	 * Appends to target one item per record in source whose owner field equals owner, skipping
	 * null entries. Each item gets the same fields that normalize produces, plus store and the raw
	 * record, which details later uses to reopen the task in the right screen.
	 */
	static void addLocal(JSONArray target, JSONArray source, String owner, String store) throws JSONException {
		for (int j = 0; j < source.length(); j++) {
			JSONObject record = source.optJSONObject(j);
			if (record == null || !owner.equals(record.optString("owner"))) continue;
			// Records from the voice and design stores are always tagged with the tool "voice".
			// Other stores keep the tool named in the record.
			String tool = store.equals("voice") || store.equals("design") ? "voice" : record.optString("tool");
			JSONObject item = new JSONObject()
				.put("taskId", record.optString("taskId", record.optString("localId", record.optString("key"))))
				.put("kind", record.optString("mediaKind", WorksPolicy.kind(tool)))
				.put("tool", tool)
				.put("store", store)
				.put("record", record)
				.put("status", record.optString("status"))
				.put("time", record.optLong("createdAt"));
			// url is preferred over audioUrl. When both are empty, or the model name starts with
			// "chirp-", the link is taken from the nested result object instead.
			String result = record.optString("url", record.optString("audioUrl"));
			if (result.isEmpty() || record.optString("model").startsWith("chirp-")) result = NativeToolPolicy.result(record.optJSONObject("result"));
			JSONObject request = record.optJSONObject("request");
			// Poster and duration are read from the nested result when it exists, and from the
			// record itself otherwise.
			JSONObject parsed = record.optJSONObject("result");
			item.put("url", result)
				.put("title", request == null ? record.optString("prompt", "创作作品") : request.optString("text", record.optString("prompt", "创作作品")))
				.put("poster", WorkResultPolicy.poster(parsed == null ? record : parsed))
				.put("durationSeconds", WorkResultPolicy.duration(parsed == null ? record : parsed))
				.put("error", record.optString("error", record.optString("failureMessage")));
			// Only prompt-tool records that have a result carry an analysis text, which card shows
			// for completed "tool" items.
			if (tool.equals("prompt") && parsed != null) item.put("analysis", NativeToolbox.readable(parsed, 0));
			target.put(item);
		}
	}

	/**
	 * Maps one remote list entry onto the shared item shape. kind comes from the endpoint being
	 * read, except that an entry whose own kind is "music" is always filed as music. The title is
	 * the first of name, text, prompt or productName that is present; for example, an entry with
	 * only text "rain" gets the title "rain".
	 */
	static JSONObject normalize(JSONObject item, String kind) throws JSONException {
		if (item.optString("kind").equals("music")) kind = "music";
		String title = item.optString("name", item.optString("text", item.optString("prompt", item.optString("productName", "创作作品"))));
		// The literal string "null" is treated like an empty title.
		if (title.isEmpty() || title.equals("null")) title = "创作作品";
		long time = 0;
		// Accepts ISO-8601 instants from createdAt or created_at. A missing or unparsable value
		// leaves the time at 0 rather than failing the item.
		try { time = Instant.parse(item.optString("createdAt", item.optString("created_at"))).toEpochMilli(); } catch (Exception ignored) {}
		String id = item.optString("taskId", item.optString("task_id", item.optString("id")));
		return new JSONObject()
			.put("taskId", id)
			.put("kind", kind)
			.put("title", title)
			.put("status", item.optString("status", "completed"))
			.put("url", NativeToolPolicy.result(item))
			.put("poster", WorkResultPolicy.poster(item))
			.put("durationSeconds", WorkResultPolicy.duration(item))
			.put("error", item.optString("errorMessage", item.optString("error")))
			.put("time", time);
	}

	/**
	 * Items that carry a local record reopen the screen belonging to their store. Replica items
	 * are reopened through the toolbox from a minimal record. Every other item gets a read-only
	 * dialog.
	 */
	static void details(MainActivity activity, JSONObject item) {
		JSONObject record = item.optJSONObject("record");
		String store = item.optString("store");
		if (record != null) {
			if (store.equals("voice")) activity.task(record);
			else if (store.equals("design")) activity.voiceDesign.show();
			else if (store.equals("creation")) activity.aiCreation.openTask(record);
			else activity.toolbox.openTask(record);
			return;
		}
		if (store.equals("replica")) {
			// The owner comes from the preference that load writes, so it belongs to the last user
			// whose session was seen.
			try { activity.toolbox.openTask(new JSONObject().put("tool", "replica").put("taskId", item.optString("taskId")).put("status", item.optString("status")).put("owner", activity.getPreferences(Context.MODE_PRIVATE).getString("worksOwner", ""))); } catch (Exception ignored) {}
			return;
		}
		// The time is shown in Beijing time. Items whose creation time could not be parsed show
		// the moment of epoch 0.
		String message = item.optString("title") + "\n\n类型：" + WorkResultPolicy.type(item.optString("kind")) + "\n状态：" + RecordPresentation.taskStatus(item.optString("status")) + "\n创建时间（北京时间）：" + RecordPresentation.chinaTime(item.optLong("time")) + "\n任务编号：" + item.optString("taskId");
		new AlertDialog.Builder(activity).setTitle("作品详情").setMessage(message).setPositiveButton("关闭", null).show();
	}

	/**
	 * Items with a playable or viewable result open the media viewer, and closing it returns to
	 * the works page. Music is passed as "audio". Items without a usable result fall back to
	 * details.
	 */
	static void open(MainActivity activity, JSONObject item) {
		String url = item.optString("url");
		String kind = item.optString("kind");
		// Music items are passed as "audio" because the viewer has no separate music kind here.
		if (WorkResultPolicy.ready(item)) NativeMedia.show(activity, url, kind.equals("music") ? "audio" : kind, item.optString("title", "作品"), activity::works);
		else details(activity, item);
	}

	/**
	 * Owns one rendering of the works page: its view references, the merged item list, and the
	 * timer callback used for polling.
	 */
	static final class Controller {
		final MainActivity activity; final NativeUi ui; final int screen; final LinearLayout list; final TextView syncState; final ProgressBar syncSpinner; final WorkResultPlayer player;
		/**
		 * owner is the id from the last session check. signature is the last rendered filter
		 * output, used to skip identical redraws. syncing keeps loads from overlapping.
		 * loadingShown stops the placeholder from being rebuilt. next is the pending poll. closed
		 * stops all later callbacks.
		 */
		JSONArray items = new JSONArray(); String owner = "", signature = ""; boolean syncing, loadingShown; Runnable next; boolean closed;

		Controller(MainActivity activity) {
			// "tool" has no chip of its own, so it falls back to "all" and one chip is always
			// highlighted.
			if (WorksScreen.kind.equals("tool")) WorksScreen.kind = "all";
			this.activity = activity; ui = activity.ui; screen = activity.screen;
			LinearLayout filters = ui.row();
			String[] values = {"all", "audio", "image", "video", "music"};
			String[] labels = {"全部", "音频", "图片", "视频", "音乐"};
			for (int j = 0; j < values.length; j++) {
				String value = values[j];
				// Each chip gets weight 1, so the five chips share the row width equally.
				filters.addView(ui.chip(labels[j], WorksScreen.kind.equals(value), () -> { WorksScreen.kind = value; WorksScreen.show(activity); }), new LinearLayout.LayoutParams(0, ui.d(42), 1));
			}
			activity.body.addView(filters); ui.space(activity.body, 10);
			LinearLayout states = ui.row();
			String[] stateValues = {"all", "processing", "completed", "failed"}; String[] stateLabels = {"全部状态", "生成中", "已完成", "未完成"};
			// The status filter lives on the activity rather than in a static field. The chips
			// work like the media chips and rebuild the page.
			for (int j = 0; j < stateValues.length; j++) { String value = stateValues[j]; states.addView(ui.chip(stateLabels[j], value.equals(activity.worksFilter), () -> { activity.worksFilter = value; WorksScreen.show(activity); }), new LinearLayout.LayoutParams(0, ui.d(40), 1)); }
			activity.body.addView(states); ui.space(activity.body, 12);
			// Status row with a spinner, a status text and a refresh chip that calls load. The
			// text starts as the syncing message until the first load finishes.
			LinearLayout sync = ui.row(); syncSpinner = new ProgressBar(activity, null, android.R.attr.progressBarStyleSmall); syncSpinner.setIndeterminateTintList(ColorStateList.valueOf(NativeUi.ACCENT)); sync.addView(syncSpinner, new LinearLayout.LayoutParams(ui.d(14), ui.d(14)) {{ rightMargin = ui.d(8); }}); syncState = ui.text("正在同步作品…", 11, NativeUi.MUTED, false); sync.addView(syncState, new LinearLayout.LayoutParams(0, -2, 1)); sync.addView(ui.chip("刷新", false, this::load)); activity.body.addView(sync); ui.space(activity.body, 9);
			// The list opens on the loading placeholder until the first render or error replaces
			// it.
			list = ui.column(); activity.body.addView(list); player = new WorkResultPlayer(activity, screen); showLoading();
		}

		void showLoading() {
			if (loadingShown) return; loadingShown = true; list.removeAllViews(); LinearLayout wait = ui.column(); wait.setGravity(Gravity.CENTER);
			// The placeholder height is clamped between 260 and 380 dp. For example, an 800 dp
			// screen gives 410, which becomes 380, and a 600 dp screen gives 210, which becomes
			// 260.
			int height = Math.min(380, Math.max(260, activity.getResources().getConfiguration().screenHeightDp - 390));
			list.addView(wait, new LinearLayout.LayoutParams(-1, ui.d(height)));
			WorksLoadingArt art = new WorksLoadingArt(activity); wait.addView(art, new LinearLayout.LayoutParams(-1, ui.d(175))); ui.space(wait, 17);
			TextView title = ui.text("正在整理你的作品", 16, NativeUi.INK, true); title.setGravity(Gravity.CENTER); title.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); wait.addView(title); ui.space(wait, 9);
			TextView hint = ui.text("让每一份声音和画面，回到这里。", 12, NativeUi.MUTED, false); hint.setGravity(Gravity.CENTER); wait.addView(hint);
		}

		void loadError() {
			// Already loaded works stay on screen after a failure. The retry message appears only
			// when nothing has been loaded yet.
			if (items.length() > 0) return; loadingShown = false; list.removeAllViews(); ui.space(list, 32);
			TextView message = ui.text("作品暂时没有连接上，请稍后再试。", 13, NativeUi.MUTED, false); message.setGravity(Gravity.CENTER); list.addView(message); ui.space(list, 14); list.addView(ui.button("重新同步", false, this::load));
		}
		/**
		 * Also false once the route has left "works", even while the same screen number is still
		 * showing.
		 */
		boolean active() { return !closed && WorksScreen.current(activity, screen) && activity.route.equals("works"); }

		void load() {
			// Returns early while another load is in flight or the activity is in the background.
			// Any queued poll is cancelled so two timers never overlap.
			if (!active() || syncing || !activity.foreground) return; syncing = true; syncSpinner.setVisibility(View.VISIBLE); if (items.length() == 0) showLoading(); if (next != null) activity.timer.removeCallbacks(next);
			activity.api.get("/api/auth/get-session", (session, error) -> {
				if (!active()) return;
				// A failed session check waits 25 seconds before retrying.
				if (error != null) { syncing = false; syncSpinner.setVisibility(View.GONE); syncState.setText("暂时无法同步，可点击刷新重试"); loadError(); schedule(true); return; }
				// With no signed-in user the page clears every item and shows a login prompt.
				// Nothing is scheduled here, so polling stops until the page is shown again after
				// login.
				JSONObject user = session.optJSONObject("user"); if (user == null) { syncing = false; syncSpinner.setVisibility(View.GONE); loadingShown = false; items = new JSONArray(); player.stopVideo(); player.clearRows(); list.removeAllViews(); syncState.setVisibility(View.GONE); WorksEmptyState.attach(activity, "让作品，有个家", "登录后同步你的声音、图片、视频与音乐。", "登录查看作品", () -> NativeAuth.show(activity, NativeAuth.LOGIN, () -> WorksScreen.show(activity))); return; }
				// When the account changes, the old user's items, signature and open preview are
				// dropped before anything new is drawn. The owner id is saved so replica details
				// can use it later.
				String currentOwner = user.optString("id"); if (!owner.isEmpty() && !owner.equals(currentOwner)) { if (activity.preview != null) activity.preview.close(); player.stopVideo(); list.removeAllViews(); items = new JSONArray(); signature = ""; } owner = currentOwner; activity.getPreferences(Context.MODE_PRIVATE).edit().putString("worksOwner", owner).apply();
				JSONArray batch = new JSONArray();
				try {
					// A failure in any local store ends the local scan there, but the remote fetch
					// still goes ahead.
					WorksScreen.addLocal(batch, activity.tasks.all(), owner, "voice");
					WorksScreen.addLocal(batch, new AiCreationStore(activity).own(owner), owner, "creation");
					WorksScreen.addLocal(batch, new AiCreationStore(activity, "native-tool-tasks-v1").own(owner), owner, "tool");
					WorksScreen.addLocal(batch, new AiCreationStore(activity, "voice-design-v1").own(owner), owner, "design");
				} catch (Exception ignored) {}
				// Local items are drawn straight away only on a first load, so a full list already
				// on screen is never replaced by a partial one.
				if (items.length() == 0 && batch.length() > 0) { items = WorksPolicy.merge(batch); render(false); }
				String[] urls = {"/api/ai/my/voices", "/api/ai/my/images", "/api/ai/my/videos", "/api/ai/music/my-tasks?limit=50", "/api/ai-video-replica/projects/list?limit=50"};
				// One-element arrays let the callbacks change the counters. For example, with five
				// requests of which two fail, failures reaches 2 and pending reaches 0 on the
				// fifth reply, whichever order the replies arrive in.
				String[] kinds = {"audio", "image", "video", "music", "video"}; int[] pending = {urls.length}, failures = {0};
				for (int j = 0; j < urls.length; j++) {
					// Index 4 is the replica endpoint. Its items are tagged with the store
					// "replica" so details opens them through the toolbox.
					String kind = kinds[j]; boolean replica = j == 4;
					activity.api.get(urls[j], (data, failure) -> {
						if (!active()) return;
						if (failure != null) failures[0]++;
						else { JSONArray source = data.optJSONArray("items"); if (source != null) for (int k = 0; k < source.length(); k++) { JSONObject item = source.optJSONObject(k); if (item != null) try { JSONObject normal = normalize(item, kind); if (replica) normal.put("tool", "replica").put("store", "replica"); batch.put(normal); } catch (Exception ignored) {} } }
						// Failed requests also count down, so completion does not depend on
						// success.
						pending[0]--;
						if (pending[0] == 0) {
							// Keep previously loaded works when some sources failed to answer.
							syncing = false; syncSpinner.setVisibility(View.GONE); JSONArray merged = WorksPolicy.merge(batch); if (failures[0] > 0) { for (int k = 0; k < items.length(); k++) merged.put(items.optJSONObject(k)); merged = WorksPolicy.merge(merged); } items = merged; if (failures[0] == urls.length && merged.length() == 0) loadError(); else render(false); syncState.setVisibility(View.VISIBLE); syncState.setText(failures[0] > 0 ? "部分作品暂未同步，将自动重试" : "共 " + items.length() + " 份作品"); schedule(failures[0] > 0);
						}
					});
				}
			});
		}

		// Retries after errors; otherwise polls only while some works still need refreshing.
		void schedule(boolean errorBackoff) { if (!active() || !activity.foreground || (!errorBackoff && !WorkResultPolicy.needsRefresh(items))) return; if (next != null) activity.timer.removeCallbacks(next); next = this::load; activity.timer.postDelayed(next, errorBackoff ? 25000 : 15000); }
		/**
		 * Cancels the pending poll and pauses playback. resume resumes playback and reloads at
		 * once.
		 */
		void pause() { if (next != null) activity.timer.removeCallbacks(next); player.pause(); }
		void resume() { if (!active()) return; player.resume(); load(); }
		/**
		 * Setting closed makes active() false, so requests still in flight are ignored when they
		 * return.
		 */
		void close() { closed = true; if (next != null) activity.timer.removeCallbacks(next); player.close(); }

		/**
		 * Redraws the filtered cards. No redraw happens while a video is playing inline, so the
		 * playing view is never destroyed. Without force, nothing is redrawn when the filtered
		 * JSON and limit match the last draw.
		 */
		void render(boolean force) {
			if (!active() || player.hasVideo()) return; JSONArray filtered = WorksPolicy.filter(items, WorksScreen.kind, activity.worksFilter); String nextSignature = filtered.toString() + "#" + WorksScreen.limit;
			// The scroll offset is read before the views are cleared, so it can be put back after
			// the list is rebuilt.
			if (!force && nextSignature.equals(signature)) return; signature = nextSignature; loadingShown = false; int scroll = activity.contentScroll.getScrollY(); list.removeAllViews(); player.clearRows();
			// An empty result after filtering shows artwork and a button that leads to the
			// creation hub.
			if (filtered.length() == 0) { ui.space(list, 22); StudioArt artwork = new StudioArt(activity, -1); list.addView(artwork, new LinearLayout.LayoutParams(-1, ui.d(125))); TextView empty = ui.text("这里还没有匹配的作品", 14, NativeUi.INK, true); empty.setGravity(Gravity.CENTER); list.addView(empty); ui.space(list, 12); list.addView(ui.button("开始创作", true, activity.aiCreation::hub)); }
			else { for (int j = 0; j < Math.min(WorksScreen.limit, filtered.length()); j++) card(filtered.optJSONObject(j)); if (filtered.length() > WorksScreen.limit) list.addView(ui.button("查看更多作品", false, () -> { WorksScreen.limit += 20; render(true); })); }
			// Posting waits for the layout pass, so scrollTo works on the new content height. The
			// player then updates its rows.
			activity.contentScroll.post(() -> { if (active()) activity.contentScroll.scrollTo(0, scroll); player.refresh(); });
		}

		/**
		 * Builds one card. A header shows the type, state and a menu button. The body depends on
		 * whether the result is ready and on the item's kind.
		 */
		void card(JSONObject item) {
			LinearLayout card = ui.card(list); String kind = item.optString("kind"), url = item.optString("url"), state = WorksPolicy.state(item.optString("status")), title = item.optString("title", "创作作品");
			// The state label maps completed, failed and unknown to fixed text. Any other state is
			// shown as still generating.
			LinearLayout header = ui.row(); header.addView(ui.text(WorkResultPolicy.type(kind), 11, NativeUi.MUTED, false), new LinearLayout.LayoutParams(0, -2, 1)); header.addView(ui.text(state.equals("completed") ? "已完成" : state.equals("failed") ? "未完成" : state.equals("unknown") ? "待确认" : "生成中", 10, state.equals("completed") ? NativeUi.SUCCESS : NativeUi.ACCENT, true));
			TextView more = ui.text("⋯", 23, NativeUi.MUTED, true); more.setGravity(Gravity.CENTER); more.setContentDescription("作品更多操作：" + title); more.setFocusable(true); header.addView(more, new LinearLayout.LayoutParams(ui.d(38), ui.d(36))); more.setOnClickListener(view -> menu(item)); card.addView(header); ui.space(card, 5);
			TextView name = ui.text(title, 15, NativeUi.INK, true); name.setMaxLines(2); name.setEllipsize(TextUtils.TruncateAt.END); card.addView(name); ui.space(card, 12);
			// Ready images get a preview and a download. Videos get a cover with inline play and
			// fullscreen. Everything else is treated as audio and gets an inline player, a
			// download and a share.
			if (WorkResultPolicy.ready(item)) {
				if (kind.equals("image")) { card.addView(new WorkImagePreview(activity, url, title), new LinearLayout.LayoutParams(-1, ui.d(205))); ui.space(card, 9); LinearLayout row = ui.row(); action(row, "放大预览", false, () -> WorkImageViewer.show(activity, url, title)); downloadAction(row, "下载原图", url, "image"); card.addView(row); }
				else if (kind.equals("video")) { FrameLayout cover = new FrameLayout(activity); cover.setBackground(ui.surface(0xffe9ecdf, 16)); String poster = WorkResultPolicy.poster(item); if (!poster.isEmpty()) cover.addView(VoiceCover.view(activity, NativeMedia.json(poster)), new FrameLayout.LayoutParams(-1, -1)); TextView play = ui.button("▶", true, () -> player.video(cover, url, () -> render(false))); play.setTextSize(24); play.setContentDescription("播放视频：" + title); cover.addView(play, new FrameLayout.LayoutParams(ui.d(54), ui.d(54), Gravity.CENTER)); double duration = WorkResultPolicy.duration(item); TextView time = ui.text(duration > 0 ? WorkResultPlayer.clock((int) (duration * 1000)) : "点击播放", 10, NativeUi.INK, false); time.setPadding(ui.d(8), ui.d(5), ui.d(8), ui.d(5)); time.setBackground(ui.surface(0xddfffdf7, 10)); FrameLayout.LayoutParams labelPosition = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.END); labelPosition.setMargins(0, 0, ui.d(9), ui.d(9)); cover.addView(time, labelPosition); card.addView(cover, new LinearLayout.LayoutParams(-1, ui.d(190))); ui.space(card, 9); LinearLayout row = ui.row(); action(row, "全屏播放", false, () -> NativeMedia.show(activity, url, "video", title, activity::works, true)); downloadAction(row, "下载视频", url, "video"); card.addView(row); }
				else { player.audio(card, url, title, WorkResultPolicy.duration(item)); ui.space(card, 9); LinearLayout row = ui.row(); action(row, "下载" + (kind.equals("music") ? "音乐" : "音频"), true, () -> { LinearLayout feedback = ui.column(); card.addView(feedback); activity.downloadFeedback = feedback; activity.saveAudio(url); }); action(row, "分享", false, () -> AudioShare.share(activity, url)); card.addView(row); }
				// Ready cards end here, without the task-details link.
				return;
			} else if (kind.equals("tool") && state.equals("completed") && !item.optString("analysis").isEmpty()) {
				// The expand action switches between 4 lines and unlimited. Copy places the full
				// analysis text on the clipboard.
				String content = item.optString("analysis"); TextView result = ui.text(content, 12, NativeUi.INK, false); result.setMaxLines(4); result.setEllipsize(TextUtils.TruncateAt.END); result.setTextIsSelectable(true); card.addView(result); ui.space(card, 9); LinearLayout row = ui.row(); action(row, "展开全文", false, () -> result.setMaxLines(result.getMaxLines() == 4 ? Integer.MAX_VALUE : 4)); action(row, "复制内容", true, () -> { ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("分析结果", content)); Toast.makeText(activity, "已复制", Toast.LENGTH_SHORT).show(); }); card.addView(row);
				return;
			} else if (state.equals("processing")) { LinearLayout waiting = ui.row(); ProgressBar spinner = new ProgressBar(activity, null, android.R.attr.progressBarStyleSmall); spinner.setIndeterminateTintList(ColorStateList.valueOf(NativeUi.ACCENT)); waiting.addView(spinner, new LinearLayout.LayoutParams(ui.d(18), ui.d(18)) {{ rightMargin = ui.d(9); }}); waiting.addView(ui.text("正在创作，完成后自动显示结果", 11, NativeUi.MUTED, false)); card.addView(waiting); }
			else card.addView(ui.text(state.equals("completed") ? "正在准备结果，稍后自动更新" : state.equals("unknown") ? "提交结果待确认，请查看任务详情" : WorkResultPolicy.failure(item.optString("error")), 12, NativeUi.MUTED, false));
			// Cards that are not ready end with a task-details link that goes through open.
			ui.space(card, 9); card.addView(ui.menu("任务详情", () -> open(activity, item)));
		}

		/**
		 * Buttons share the row equally by weight, and every button after the first gets an 8 dp
		 * left gap.
		 */
		void action(LinearLayout row, String title, boolean primary, Runnable click) { TextView button = ui.button(title, primary, click); button.setTextSize(12); button.setMinHeight(ui.d(42)); button.setPadding(ui.d(10), ui.d(10), ui.d(10), ui.d(10)); LinearLayout.LayoutParams position = new LinearLayout.LayoutParams(0, -2, 1); if (row.getChildCount() > 0) position.leftMargin = ui.d(8); row.addView(button, position); }
		/**
		 * The listener is attached after construction because NativeMedia.request needs the button
		 * itself. The empty runnable only fills the constructor slot.
		 */
		void downloadAction(LinearLayout row, String title, String url, String mediaKind) { TextView button = ui.button(title, true, () -> {}); button.setTextSize(12); button.setMinHeight(ui.d(42)); button.setOnClickListener(view -> NativeMedia.request(activity, url, mediaKind, button)); LinearLayout.LayoutParams position = new LinearLayout.LayoutParams(0, -2, 1); if (row.getChildCount() > 0) position.leftMargin = ui.d(8); row.addView(button, position); }
		/**
		 * Offers two actions: open the details view, or copy the work's title to the clipboard.
		 */
		void menu(JSONObject item) { new AlertDialog.Builder(activity).setTitle("作品操作").setItems(new String[]{"查看任务详情", "复制作品名称"}, (dialog, index) -> { if (index == 0) WorksScreen.details(activity, item); else { ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("作品名称", item.optString("title"))); Toast.makeText(activity, "已复制", Toast.LENGTH_SHORT).show(); } }).setNegativeButton("关闭", null).show(); }
	}
}
