/*
 * Builds the voice gallery screen: a search field, scope chips, language, gender and category
 * filters, then a Feed that swaps the page's scroll view for a ListView showing voices two per
 * row. Each filter change calls show again with the new value and page 1, so the screen is rebuilt
 * from scratch and the filters are written to MainActivity's voice fields. Feed gets data through
 * load, either the user's own voices from the API or the catalog snapshot. It filters the whole
 * list once with VoiceQuery and VoiceFilters, then slices it into PAGE_SIZE pages as the user
 * scrolls. Callbacks compare the screen value captured at build time and drop results once the
 * screen has been replaced.
 */
package net.dratevik.app;

import android.app.AlertDialog;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class VoiceGallery {
    /**
     * Voices appended per page; at two cards per row, one page fills ten rows.
     */
    static final int PAGE_SIZE = 20;

    static void show(
            MainActivity activity,
            boolean pick,
            boolean mine,
            String search,
            String language,
            String gender,
            int page
    ) {
        // An empty category means no category filter.
        show(activity, pick, mine, search, language, gender, page, "");
    }

    static void show(
            MainActivity activity,
            boolean pick,
            boolean mine,
            String search,
            String language,
            String gender,
            int page,
            String category
    ) {
        NativeUi ui = activity.ui;
        activity.page(pick ? "选择声音" : "发现好声音", 1);
        // The route and filter fields let the activity rebuild this screen with the same settings;
        // voicePage starts at 1 and Feed raises it as pages are appended.
        activity.route = "voices";
        activity.voicePick = pick;
        activity.voiceMine = mine;
        activity.voiceSearch = search;
        activity.voiceLanguage = language;
        activity.voiceGender = gender;
        activity.voicePage = 1;
        activity.voiceCategory = category;

        // Read after page() so it belongs to this build; Feed.current compares against it to
        // ignore callbacks that arrive after the screen has been replaced.
        int requestGeneration = activity.screen;
        // Submitting a search restarts at page 1 and keeps every other filter.
        activity.body.addView(SearchField.create(
                ui, "搜索音色、语言或风格", search,
                next -> show(
                        activity, pick, mine, next, language, gender, 1, category)));
        ui.space(activity.body, 12);
        LinearLayout scope = ui.row();
        // The two scope chips exclude each other: the selected state mirrors mine, and each
        // rebuilds with its own scope value. Equal weights split the row in half.
        scope.addView(ui.chip("全部音色", !mine, () ->
                show(activity, pick, false, search, language, gender, 1, category)),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        scope.addView(ui.chip("我的音色", mine, () ->
                show(activity, pick, true, search, language, gender, 1, category)),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        activity.body.addView(scope);
        ui.space(activity.body, 10);
        LinearLayout filters = ui.row();
        // The label array and the code array are parallel, so dialog index 2 selects "en"; index 0
        // maps to the empty code, which clears the language filter.
        filters.addView(ui.chip(language.isEmpty()
                        ? "全部语言⌄" : languageName(language), false, () -> new AlertDialog.Builder(activity)
                        .setTitle("语言").setItems(new String[]{
                                "全部语言", "中文", "英文", "日语", "韩语",
                                "西班牙语", "葡萄牙语"
                        }, (dialog, index) -> show(
                                activity, pick, mine, search,
                                new String[]{"", "zh", "en", "ja", "ko",
                                        "es", "pt"}[index], gender, 1, category))
                        .show()),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Any non-empty gender other than "male" is labelled as female; index 0 again clears the
        // filter.
        filters.addView(ui.chip(gender.isEmpty()
                        ? "性别⌄" : ("male".equals(gender) ? "男声" : "女声"),
                false, () -> new AlertDialog.Builder(activity)
                        .setTitle("声音性别").setItems(new String[]{
                                "全部性别", "男声", "女声"
                        }, (dialog, index) -> show(
                                activity, pick, mine, search, language,
                                new String[]{"", "male", "female"}[index], 1, category))
                        .show()),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Highlighted only while a category is set; the label shows VoiceFilters.count of the
        // selection, and a tap hands every current filter to VoiceFilters.show.
        filters.addView(ui.chip(category.isEmpty()
                        ? "分类⌄" : "分类 · " + VoiceFilters.count(category), !category.isEmpty(), () ->
                        VoiceFilters.show(activity, pick, mine, search, language, gender, category)),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        activity.body.addView(filters);
        ui.space(activity.body, 14);
        // The category value holds selections separated by "|", shown here joined by " · ".
        if (!category.isEmpty()) {
            activity.body.addView(ui.text("已选：" + category.replace("|", " · "),
                    12, NativeUi.ACCENT, false));
            ui.space(activity.body, 10);
        }
        VoiceDesign.entries(activity);
        // Passed to Feed as its state view; Feed hides it once cards arrive, or uses it for the
        // no-match message.
        TextView marker = ui.text("正在加载音色…", 14, NativeUi.MUTED, false);
        activity.body.addView(marker);
        new Feed(activity, pick, mine, search, language, gender, category,
                requestGeneration, marker).start();
    }

    /**
     * Answers through the callback, not a return value. For mine it is an asynchronous GET of the
     * user's voices. Otherwise it reads the catalog snapshot held now, asks GalleryCatalog to
     * refresh, and calls back at once, so the callback can run before load returns. A snapshot
     * without an "items" array is reported as an error string with null data.
     */
    static void load(
            MainActivity activity,
            boolean mine,
            boolean full,
            String search,
            String language,
            String gender,
            int page,
            int generation,
            NativeApi.Callback callback
    ) {
        if (mine) {
            activity.api.get("/api/ai/voice/my-voices", callback);
            return;
        }
        // Taken before refresh, so this call uses the snapshot that existed when the screen was
        // built.
        JSONObject current = GalleryCatalog.current(activity);
        GalleryCatalog.refresh(activity);
        if (current.optJSONArray("items") == null) {
            callback.done(null, "音色清单暂不可用，请重试");
            return;
        }
        callback.done(current, null);
    }

    static boolean matches(
            JSONObject item,
            String search,
            String requestedLanguage,
            String requestedGender
    ) {
        return VoiceQuery.matches(item, search, requestedLanguage,
                requestedGender);
    }

    /**
     * isNull is true for a missing key and for JSON null, so both give the fallback; {"id": null}
     * yields the fallback, not the string "null".
     */
    static String text(JSONObject item, String key, String fallback) {
        return item.isNull(key) ? fallback : item.optString(key, fallback);
    }

    static String languageName(String code) {
        return VoiceLocale.label(code);
    }

    // Paged voice list shown two cards per row.
    private static final class Feed extends BaseAdapter
            implements AbsListView.OnScrollListener {
        final MainActivity activity;
        final NativeUi ui;
        final ListView list;
        final LinearLayout footer;
        final TextView state;
        final TextView status;
        final TextView retry;
        final boolean pick;
        final boolean mine;
        final String search;
        final String language;
        final String gender;
        final String category;
        final int generation;
        /**
         * Voices already shown, in display order; row n holds entries 2n and 2n+1.
         */
        final List<JSONObject> voices = new ArrayList<>();
        /**
         * Ids already added, so an entry repeated in the source appears once.
         */
        final Set<String> seen = new HashSet<>();
        /**
         * The next page to cut from localItems, starting at 1; append advances it after each page.
         */
        int next = 1;
        /**
         * Set while a request is pending, so scroll events cannot start overlapping loads.
         */
        boolean loading;
        /**
         * Turns false once the list is used up, a page adds nothing, or an empty state is shown.
         */
        boolean more = true;
        /**
         * Holds paging after an error until the retry chip clears it.
         */
        boolean failed;
        /**
         * Set once the session check passes, so later pages skip it.
         */
        boolean checkedSession;
        // The whole catalog is filtered once and paged locally.
        final boolean local = true;
        /**
         * Filtered result of the first load; later pages slice it instead of calling load again.
         */
        JSONArray localItems;
        /**
         * Whether the source had any voices before filtering, which picks between the no-match and
         * create-your-first-voice empty states.
         */
        boolean hasOwnVoices;

        Feed(
                MainActivity activity,
                boolean pick,
                boolean mine,
                String search,
                String language,
                String gender,
                String category,
                int generation,
                TextView state
        ) {
            this.activity = activity;
            this.ui = activity.ui;
            this.pick = pick;
            this.mine = mine;
            this.search = search;
            this.language = language;
            this.gender = gender;
            this.category = category;
            this.generation = generation;
            this.state = state;
            list = new ListView(activity);
            list.setBackgroundColor(NativeUi.BG);
            list.setDivider(null);
            list.setCacheColorHint(NativeUi.BG);
            list.setVerticalScrollBarEnabled(false);
            list.setClipToPadding(false);
            list.setPadding(0, 0, 0, ui.d(20));
            // Move the page body into the list as its header.
            activity.contentScroll.removeView(activity.body);
            // The body has to leave contentScroll first, since a view has only one parent; as a
            // non-selectable header it scrolls together with the cards.
            list.addHeaderView(activity.body, null, false);
            footer = ui.column();
            footer.setPadding(ui.d(20), ui.d(8), ui.d(20), ui.d(12));
            status = ui.text("", 12, NativeUi.MUTED, false);
            status.setGravity(Gravity.CENTER);
            footer.addView(status);
            // Clears failed first, because fetch returns at once while it is set.
            retry = ui.chip("加载失败，点击重试", false, () -> {
                failed = false;
                fetch();
            });
            footer.addView(retry);
            retry.setVisibility(View.GONE);
            list.addFooterView(footer, null, false);
            list.setAdapter(this);
            list.setOnScrollListener(this);
            // The list takes contentScroll's place at the same index in its parent, with height 0
            // and weight 1 so it fills the remaining space; contentScroll is hidden, not removed.
            ViewGroup parent = (ViewGroup) activity.contentScroll.getParent();
            int index = parent.indexOfChild(activity.contentScroll);
            activity.contentScroll.setVisibility(View.GONE);
            parent.addView(list, index, new LinearLayout.LayoutParams(-1, 0, 1));
            // current() checks this field, so a later gallery build with a new list makes this
            // Feed's callbacks stale.
            activity.voiceList = list;
        }

        /**
         * True only while the activity is alive, the screen value is the one captured in show, and
         * this Feed's list is still the activity's voice list; every callback checks it before
         * touching views.
         */
        boolean current() {
            return !activity.isDestroyed()
                    && activity.screen == generation
                    && activity.voiceList == list;
        }

        void start() {
            fetch();
        }

        void fetch() {
            // Returns while a request is pending, after the last page, or after an error until
            // retry.
            if (!current() || loading || !more || failed) return;
            loading = true;
            retry.setVisibility(View.GONE);
            status.setText(voices.isEmpty() ? "正在加载音色…" : "正在加载更多…");
            footer.setVisibility(View.VISIBLE);
            // For the user's own voices the session is checked first: an error goes to the retry
            // footer, and a missing user shows the login prompt.
            if (mine && !checkedSession) {
                activity.api.get("/api/auth/get-session", (data, err) -> {
                    if (!current()) return;
                    if (err != null) {
                        append(null, "账户暂时无法读取，请稍后重试");
                        return;
                    }
                    if (data.optJSONObject("user") == null) {
                        showEmpty("你的声音，值得被收藏",
                                "登录后，管理你的专属音色\n让每次表达，都有自己的声音。", "登录查看音色",
                                this::login);
                        return;
                    }
                    // Signed in: continue loading the user's own voices.
                    checkedSession = true;
                    // loading has to be cleared before calling fetch again, or its guard would
                    // return at once.
                    loading = false;
                    fetch();
                });
                return;
            }
            // Later pages reuse the filtered list already held and only cut the next slice.
            if (localItems != null) {
                append(localItems, null);
                return;
            }
            load(activity, mine, local, search, language, gender, next, generation,
                    (data, err) -> {
                if (!current()) return;
                if (err != null) {
                    // Auth errors on the own-voice list, matched by text without regard to case,
                    // show the login prompt instead of the retry footer.
                    if (this.mine && (err.toLowerCase(Locale.ROOT).contains("unauthorized")
                            || err.toLowerCase(Locale.ROOT).contains("no auth"))) {
                        showEmpty("登录后，找回你的声音",
                                "你的专属音色，会在这里等你。", "登录查看音色", this::login);
                    } else append(null, err);
                    return;
                }
                JSONArray items = data.optJSONArray("items");
                if (items == null) {
                    append(null, "音色数据暂不可用");
                    return;
                }
                if (local) {
                    // Counted before filtering, so it tells whether the user owns any voices at
                    // all.
                    hasOwnVoices = items.length() > 0;
                    // Preserve server order while filtering so paging can
                    // continue from our own cursor without losing matches.
                    localItems = new JSONArray();
                    // Entries that are not objects or fail either filter are dropped, and the
                    // order is kept.
                    for (int index = 0; index < items.length(); index++) {
                        JSONObject item = items.optJSONObject(index);
                        if (item != null && matches(item, search, language, gender)
                                && VoiceFilters.matches(item, category)) {
                            localItems.put(item);
                        }
                    }
                    append(localItems, null);
                } else {
                    append(items, null);
                }
            });
        }

        /**
         * Adds the next page to voices and updates the footer and empty states; an error sets
         * failed and shows the retry chip. Otherwise it takes indices from (next-1)*PAGE_SIZE up
         * to PAGE_SIZE further: with 45 matches, page 1 covers 0–19, page 2 covers 20–39 and page
         * 3 covers 40–44, where end reaches 45 and paging stops.
         */
        void append(JSONArray items, String error) {
            if (!current()) return;
            loading = false;
            if (error != null) {
                failed = true;
                state.setVisibility(View.GONE);
                status.setText(error);
                retry.setVisibility(View.VISIBLE);
                return;
            }
            int added = 0;
            int start = local ? (next - 1) * PAGE_SIZE : 0;
            int end = Math.min(items.length(), start + PAGE_SIZE);
            for (int index = start; index < end; index++) {
                JSONObject item = items.optJSONObject(index);
                if (item == null) continue;
                // The id comes from voiceId, then id; entries with neither are skipped, and
                // repeated ids are skipped through seen.
                String id = text(item, "voiceId", text(item, "id", ""));
                if (!id.isEmpty() && seen.add(id)) {
                    voices.add(item);
                    added++;
                }
            }
            // Reached only when no own voice has been added at all. filtered is true only if the
            // user owns voices and at least one filter is set; its action reopens the gallery with
            // every filter cleared.
            if (mine && voices.isEmpty()) {
                boolean filtered = hasOwnVoices && (!search.isEmpty() || !language.isEmpty()
                        || !gender.isEmpty() || !category.isEmpty());
                showEmpty(filtered ? "还没找到匹配的音色" : "让第一段声音，在这里安家",
                        filtered ? "试着减少筛选条件，听见更多可能。"
                                : "上传一段人声，或录下你的声音\n开始拥有专属音色。",
                        filtered ? "清除筛选" : "创建专属音色",
                        filtered ? () -> show(activity, pick, true, "", "", "", 1, "")
                                : activity::cloneVoice);
                return;
            }
            boolean exhausted = local
                    ? end >= items.length() : items.length() != PAGE_SIZE;
            // Paging goes on only if items remain and this page added a new voice, so a page made
            // only of repeated ids ends it.
            more = !exhausted && added > 0;
            // voicePage becomes the page just appended, then next moves on.
            activity.voicePage = next++;
            // For the public gallery an empty result shows the no-match text in the state view
            // rather than an empty-state panel.
            state.setText(voices.isEmpty() ? "没有匹配的音色" : "");
            state.setVisibility(voices.isEmpty() ? View.VISIBLE : View.GONE);
            footer.setVisibility(View.GONE);
            notifyDataSetChanged();
        }

        /**
         * After a successful login the gallery reopens on the own-voice scope with the current
         * filters.
         */
        void login() {
            NativeAuth.show(activity, NativeAuth.LOGIN, () ->
                    show(activity, pick, true, search, language, gender, 1, category));
        }

        /**
         * Clears more so scrolling cannot start new loads, hides the footer and state text, and
         * attaches the empty-state panel to the header body.
         */
        void showEmpty(String title, String body, String button, Runnable action) {
            loading = false;
            more = false;
            failed = false;
            state.setVisibility(View.GONE);
            footer.setVisibility(View.GONE);
            WorksEmptyState.attachTo(activity, activity.body, title, body, button,
                    action, true);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Rows, rounded up: 5 voices give 3 rows, the last holding one card.
            return (voices.size() + 1) / 2;
        }

        @Override
        public Object getItem(int position) {
            // The first voice of the row.
            return voices.get(position * 2);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(int index, View convert, ViewGroup parent) {
            // Reuses a recycled row by clearing its children, then builds a card for each voice at
            // 2*index and 2*index+1 that exists.
            LinearLayout row = convert instanceof LinearLayout
                    ? (LinearLayout) convert : ui.row();
            row.removeAllViews();
            row.setGravity(Gravity.TOP);
            row.setPadding(ui.d(20), 0, ui.d(20), ui.d(12));
            int first = index * 2;
            for (int offset = first;
                    offset < Math.min(voices.size(), first + 2);
                    offset++) {
                JSONObject item = voices.get(offset);
                LinearLayout card = StudioCards.voice(activity, row, item, offset, mine);
                // A missing or null status counts as "private", so such own voices also get the
                // delete chip.
                if (mine && "private".equals(text(item, "status", "private"))) {
                    ui.space(card, 8);
                    card.addView(ui.chip("删除音色", false, () -> new AlertDialog.Builder(activity)
                            .setTitle("删除这个私人音色？")
                            .setMessage("已有配音作品不会受影响。")
                            .setNegativeButton("取消", null)
                            .setPositiveButton("删除", (dialog, which) ->
                                    activity.api.delete("/api/user/voice-models/"
                                            + Uri.encode(text(item, "id", "")),
                                            (data, err) -> {
                                        if (!current()) return;
                                        if (err != null) {
                                            Toast.makeText(activity, err, Toast.LENGTH_LONG).show();
                                        } else {
                                            // If the deleted voice is the selected one, the
                                            // selection is cleared and the draft saved so it no
                                            // longer refers to it.
                                            if (activity.selected != null
                                                    && text(activity.selected, "id", "")
                                                    .equals(text(item, "id", ""))) {
                                                activity.selected = null;
                                                activity.persistDraft();
                                            }
                                            // Rebuilds the gallery at page 1 so the deleted card
                                            // is gone.
                                            show(activity, pick, mine, search, language,
                                                    gender, 1, category);
                                        }
                                    }))
                            .show()));
                }
            }
            // A lone card gets a weighted Space beside it to fill the empty second slot.
            if (row.getChildCount() == 1) {
                row.addView(new Space(activity), new LinearLayout.LayoutParams(0, 1, 1));
            }
            return row;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int first, int visible, int total) {
            // Load the next page when the end of the list comes near.
            if (visible > 0 && total > 0 && first + visible >= total - 2) {
                fetch();
            }
        }
    }
}
