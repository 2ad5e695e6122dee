/*
 * Hosts every screen of the app in one activity window: a header, a scrolling body, a player dock,
 * an action footer and a bottom navigation bar, all built in onCreate. Each screen is drawn by
 * calling page(), which tears down the previous screen's helpers and increments the screen
 * counter. Asynchronous callbacks capture that counter and drop their result once it has moved on.
 * A dubbing request flows from generate through submit to task and poll, with each job kept in
 * TaskStore under an idempotency key. Audio export goes through the system create-document picker,
 * and the draft, voice and route are kept in preferences and the instance-state bundle so the
 * screen can be rebuilt after recreation.
 */
package net.dratevik.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends ComponentActivity{
    NativeUi ui;
    NativeApi api;
    TaskStore tasks;
    EditText editor;
    String draft = "";
    /**
     * screen works as a generation counter that page() increments; voicePage and historyPage are
     * one-based page numbers for the voice gallery and the account history.
     */
    int screen = 0, voicePage = 1, historyPage = 1;
    /**
     * submitting stops submit from posting twice while a request is in flight, and foreground,
     * which onResume sets and onPause clears, stops poll loops while the activity is hidden.
     */
    boolean historyOrders, voicePick, voiceMine, submitting, foreground, professionalModelsOpen, startupSplashShowing;
    /**
     * Blocks a second generate call while its session check is still pending; the session callback
     * clears it on every path.
     */
    private boolean generationPreflight;
    /**
     * route names the current screen; onSaveInstanceState saves it, and both the onCreate switch
     * and navigateBack branch on it.
     */
    String route = "home", voiceSearch = "", voiceLanguage = "zh";
    String historySearch = "";
    String voiceGender = "", voiceCategory = ""; double speed = 1; NativeToolbox toolbox;
    /**
     * Every delayed poll is posted to this main-thread handler, so page, onPause and onDestroy can
     * cancel them all with removeCallbacksAndMessages(null).
     */
    final Handler timer = new Handler(Looper.getMainLooper());
    JSONObject selected;
    AdvancedVoiceOptions advanced = new AdvancedVoiceOptions();
    AdvancedControls advancedPanel;
    String model = "v1-real"; VoiceDesign voiceDesign;
    /**
     * The job that task() is showing; onResume redraws it to restart polling, and
     * onSaveInstanceState stores it under "task".
     */
    JSONObject visibleTask;
    TextView title, backButton; ImageView brandIcon; ScrollView contentScroll; LinearLayout body, nav, actionFooter, playerDock; LinearLayout downloadFeedback;
    ListView voiceList;
    CreationHero creationHero;
    WorksScreen.Controller worksScreen;
    NativeMedia media;
    AiCreation aiCreation; VoiceClone clone; AudioPreview preview;
    /**
     * Each pending value spans a round trip to another activity or a permission dialog and is
     * cleared once the matching result arrives.
     */
    String pendingDownload, pendingInstallFile, pendingInstallManifest, pendingQrFile;
    AppUpdates appUpdates; InfoPages infoPages;
    String worksFilter = "all"; boolean preparingSave;
    /**
     * pendingSave is a local file path to export, pendingSaveUrl is a remote URL waiting for a
     * save target, and saveJobId with saveJobUrl identify the background save so its progress can
     * be shown again.
     */
    String pendingSave, pendingSaveUrl, saveJobId, saveJobUrl;
    String memberBucket = "voice", memberBilling = "month";
    boolean creationOnly = true;
    String pendingSubtitle;
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved); MediaRoute.initialize(this);
        ui = new NativeUi(this); api = new NativeApi(this); tasks = new TaskStore(this);
        aiCreation = new AiCreation(this); voiceDesign = new VoiceDesign(this); toolbox = new NativeToolbox(this);
        // System back and the header back button both go through navigateBack, so each route has
        // one back rule.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() { navigateBack(); }
        });
        LinearLayout root = ui.column();
        root.setBackgroundColor(NativeUi.BG);
        // Pads the root by the system window insets so the header and the bottom bar stay clear of
        // the status and navigation bars.
        root.setOnApplyWindowInsetsListener((v,insets)-> {
            root.setPadding(insets.getSystemWindowInsetLeft(),insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(),insets.getSystemWindowInsetBottom());
            return insets;
        });
        LinearLayout header = ui.row();
        header.setPadding(ui.d(20),ui.d(8),ui.d(20),ui.d(8));
        backButton = ui.text("‹",30,NativeUi.INK,true); backButton.setGravity(Gravity.CENTER);
        backButton.setContentDescription("返回");
        backButton.setOnClickListener(v->navigateBack());
        header.addView(backButton,new LinearLayout.LayoutParams(ui.d(40),ui.d(48)));
        brandIcon = new ImageView(this); brandIcon.setImageResource(R.drawable.ic_dratevik);
        brandIcon.setBackground(ui.surface(NativeUi.ACTION,11)); brandIcon.setClipToOutline(true);
        brandIcon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        header.addView(brandIcon,new LinearLayout.LayoutParams(ui.d(36),ui.d(36)));
        title = ui.text(getString(R.string.app_name),22,NativeUi.INK,true);
        header.addView(title,new LinearLayout.LayoutParams(0,ui.d(48),1));
        title.setGravity(Gravity.CENTER_VERTICAL); root.addView(header);
        contentScroll = new ScrollView(this); contentScroll.setFillViewport(true);
        body = ui.column(); body.setPadding(ui.d(20),ui.d(8),ui.d(20),ui.d(28));
        // A height of zero with weight 1 lets the scroll area take all the space the header, dock,
        // footer and navigation bar leave free.
        contentScroll.addView(body); root.addView(contentScroll,new LinearLayout.LayoutParams(-1,0,1));
        playerDock = ui.column();
        playerDock.setVisibility(View.GONE);
        root.addView(playerDock);
        actionFooter = ui.column(); actionFooter.setPadding(ui.d(20),ui.d(10),ui.d(20),ui.d(10));
        root.addView(actionFooter);
        View rule = new View(this); rule.setBackgroundColor(NativeUi.LINE);
        // A full-width divider one pixel high, placed above the navigation bar.
        root.addView(rule,new LinearLayout.LayoutParams(-1,1));
        nav = ui.row(); nav.setBackgroundColor(0xffffffff); root.addView(nav);
        setContentView(root);
        // The pending picker values are restored first so that onActivityResult, which can arrive
        // right after recreation, still finds them.
        if (saved != null) {
            pendingInstallFile = saved.getString("pendingInstallFile");
            pendingInstallManifest = saved.getString("pendingInstallManifest");
            pendingSubtitle = saved.getString("pendingSubtitle");
            pendingQrFile = saved.getString("pendingQrFile");
            pendingSave = saved.getString("pendingSave");
            pendingSaveUrl = saved.getString("pendingSaveUrl");
            // A surviving pendingSaveUrl means a save picker launched by saveAudio is still open,
            // so further saves stay blocked until request 6400 answers.
            preparingSave = pendingSaveUrl != null;
            saveJobId = saved.getString("saveJobId"); saveJobUrl = saved.getString("saveJobUrl");
        }
        // Preferences supply the baseline draft, model, speed and voice; the bundle values below
        // override them after a recreation.
        advanced = new AdvancedVoiceOptions(getPreferences(MODE_PRIVATE).getString("advanced","{}"));
        draft = initialVoiceDraft(getPreferences(MODE_PRIVATE).getString("draft",null));
        model = getPreferences(MODE_PRIVATE).getString("model","v1-real");
        speed = getPreferences(MODE_PRIVATE).getFloat("speed",1f);
        // A malformed saved selection is ignored and leaves selected null, so generate asks the
        // user to pick a voice again.
        try { String savedSelection = getPreferences(MODE_PRIVATE).getString("selected",""); if (!savedSelection.isEmpty()) selected = new JSONObject(savedSelection); } catch (JSONException ignored) {}
        if (saved!=null) {
            advanced = new AdvancedVoiceOptions(saved.getString("advanced",advanced.values.toString()));
            memberBucket = saved.getString("memberBucket","voice");
            memberBilling = saved.getString("memberBilling","month");
            creationOnly = saved.getBoolean("creationOnly", true);
            professionalModelsOpen = saved.getBoolean("professionalModelsOpen");
            worksFilter = saved.getString("worksFilter","all");
            draft = initialVoiceDraft(saved.getString("draft",draft)); model = saved.getString("model",model);
            speed = saved.getDouble("speed",speed);
            try { String savedSelection = saved.getString("selected",""); if (!savedSelection.isEmpty()) selected = new JSONObject(savedSelection); } catch (JSONException ignored) {}
            // WorksScreen.kind is static and is restored here before any works screen is drawn.
            WorksScreen.kind = saved.getString("worksKind","all");
            aiCreation.restore(saved);
            voiceDesign.restore(saved);
            toolbox.restore(saved);
            String savedRoute = saved.getString("route","home");
            // Rebuilds the screen named by the saved route; any unknown route falls back to
            // home().
            switch (savedRoute) { case "voices": VoiceGallery.show(this,saved.getBoolean("voicePick"),saved.getBoolean("voiceMine"),saved.getString("voiceSearch",""),saved.getString("voiceLanguage","zh"),saved.getString("voiceGender",""),saved.getInt("voicePage",1),saved.getString("voiceCategory","")); break;
                // cloneVoice must run before restore because it creates the clone object that
                // restore fills.
                case "clone": cloneVoice(); clone.restore(saved); break;
                case "toolbox": toolbox.show(); break;
                case "compose": compose(); break; case "task": restoreTask(saved.getString("task","")); break; case "works": works(); break;
                case "cloud_works": CloudWorks.show(this,saved.getString("cloudKind","image")); break;
                case "media": NativeMedia.show(this,saved.getString("mediaUrl",""),saved.getString("mediaKind","image"),saved.getString("mediaTitle","作品"),()->CloudWorks.show(this,saved.getString("mediaKind","image"))); break;
                case "mine": mine(); break;
                case "balance": balance(); break; case "voice_design": voiceDesign.show(); break; case "ai": aiCreation.hub(); break;
                case "ai_form": aiCreation.form(); break; case "ai_task": aiCreation.resumeTask(); break; case "ai_history": aiCreation.history(); break;
                case "checkout": NativeCheckout.show(this); break;
                // Ledger and orders share one screen, told apart by the saved historyOrders flag.
                case "ledger": case "orders": AccountHistory.show(this,saved.getBoolean("historyOrders"),saved.getInt("historyPage",1),saved.getString("historySearch",""));
                    break; case "membership": MembershipScreen.show(this); break; default: home(); }
        } else home();
        if (saved != null) InfoPages.restore(this,saved);
        // The splash is shown only on a fresh start, never after a recreation.
        if (saved == null) StartupSplash.show(this);
    }
    @Override protected void onNewIntent(Intent intent) {
        // setIntent makes getIntent return this newest intent; when the phone login result
        // consumes the intent, the WeChat login extras below are not looked at.
        super.onNewIntent(intent); setIntent(intent); boolean phoneLoginHandled = NativePhoneLogin.result(intent);
        // A successful WeChat link outranks every other extra and opens the account connections
        // screen straight away.
        if (intent.getBooleanExtra("wechat_link_success",false)) { AccountConnections.show(this); return; }
        if (!phoneLoginHandled && intent.getBooleanExtra("wechat_login_success",false) && !isFinishing()) mine();
        else if (!phoneLoginHandled && intent.hasExtra("wechat_login_error")) Toast.makeText(this,intent.getStringExtra("wechat_login_error"),Toast.LENGTH_LONG).show();
    }
    /**
     * Every screen calls this first: it closes the previous screen's helpers, saves the editor
     * text, cancels pending timers and increments screen, then rebuilds the header and the
     * navigation bar.
     */
    void page(String heading, int active) {
        if (creationHero != null) { creationHero.close(); creationHero = null; }
        if (worksScreen != null) { worksScreen.close(); worksScreen = null; }
        if (media != null) { media.close(); media = null; }
        // The voice list is detached and unhooked, then a new body column is made the scroll
        // view's content again so later screens have a body to fill.
        if (voiceList != null) {
            voiceList.setOnScrollListener(null); voiceList.setAdapter(null);
            ViewParent voiceParent = voiceList.getParent();
            if (voiceParent instanceof ViewGroup) ((ViewGroup) voiceParent).removeView(voiceList);
            voiceList = null;
            body = ui.column(); body.setPadding(ui.d(20),ui.d(8),ui.d(20),ui.d(28));
            contentScroll.addView(body);
        }
        contentScroll.setVisibility(View.VISIBLE);
        if (clone!=null) { clone.leave(); clone=null; }
        // The typed text is copied into draft before the editor reference is dropped, so leaving
        // the composer never loses it.
        if (editor!=null) { draft = editor.getText().toString(); editor=null; }
        // Incrementing screen makes every callback that captured the old value return without
        // drawing on the new screen.
        visibleTask=null; downloadFeedback=null; timer.removeCallbacksAndMessages(null); screen++;
        title.setText(heading); title.setTextColor(NativeUi.INK);
        // These headings are compared as exact strings; they mark sub-screens that show a back
        // button and hide the bottom bar, so renaming one of these titles changes that behavior.
        boolean clean = heading.equals("声音设计") || heading.equals("声音克隆") || heading.equals("创作配音")
                || heading.equals("配音任务") || heading.equals("选择声音");
        backButton.setVisibility(clean ? View.VISIBLE : View.GONE);
        actionFooter.removeAllViews(); actionFooter.setVisibility(View.GONE);
        nav.setVisibility(clean ? View.GONE : View.VISIBLE);
        // The brand icon appears only when the heading is the app name itself, and the title gains
        // left padding only then.
        brandIcon.setVisibility(heading.equals(getString(R.string.app_name)) ? View.VISIBLE : View.GONE);
        title.setPadding(brandIcon.getVisibility() == View.VISIBLE ? ui.d(6) : 0,0,0,0);
        // The scroll reset is posted so it runs after the new content has been laid out.
        body.removeAllViews(); contentScroll.post(()->contentScroll.scrollTo(0,0)); nav.removeAllViews();
        // Map the caller's section index onto the five bottom navigation slots.
        int navigationSlot = active == -2 ? 2 : active >= 2 ? active + 1 : active;
        // labels and glyphs are parallel arrays. glyphs holds the glyph index for NavIcon at
        // each slot, so it is not in slot order.
        String[] labels={"首页","AI配音","AI 创作","作品","我的"}; int[] glyphs={0,2,5,4,3};
        // Worked mapping: active 0 and 1 keep their slots, active 2 becomes slot 3 ("作品") as
        // task() uses, active 3 becomes slot 4 ("我的") as balance() uses, and -2 selects slot 2
        // ("AI 创作").
        for (int i=0;i<glyphs.length;i++){ final int index=i;LinearLayout item=ui.column();item.setGravity(Gravity.CENTER);
            item.setPadding(0,ui.d(8),0,ui.d(6));
            ImageView icon=new ImageView(this); NavIcon glyph=new NavIcon(glyphs[i],ui.d(24));
            glyph.setTint(navigationSlot==index?NativeUi.ACCENT:NativeUi.INK); glyph.setSelected(navigationSlot==index);
            icon.setImageDrawable(glyph);
            icon.setPadding(ui.d(12),ui.d(4),ui.d(12),ui.d(4));
            icon.setBackground(ui.surface(navigationSlot==index?NativeUi.SOFT:0,28));
            icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            item.addView(icon,new LinearLayout.LayoutParams(ui.d(48),ui.d(32))); ui.space(item,4);
            TextView label=ui.text(labels[i],12,NativeUi.INK,navigationSlot==i); label.setGravity(Gravity.CENTER);
            item.addView(label); item.setContentDescription(labels[i]); item.setSelected(navigationSlot==i);
            item.setFocusable(true);
            // The slot index alone picks the destination, so reordering labels or glyphs also
            // requires changing this dispatch.
            item.setOnClickListener(v->{ if(index==0)home(); else if(index==1)voices(false,false,""); else if(index==2)aiCreation.hub(); else if(index==3)works(); else mine(); });
            nav.addView(item,new LinearLayout.LayoutParams(0,ui.d(72),1)); }
    }
    /**
     * Adds a muted 14sp paragraph with top and bottom padding to the given parent.
     */
    void note(LinearLayout parent,String text){TextView label=ui.text(text,14,NativeUi.MUTED,false);label.setPadding(0,ui.d(8),0,ui.d(12));parent.addView(label);}
    void home() { StudioScreens.home(this); }
    /**
     * The empty recent column is added at once so it keeps its place in the body even though it is
     * filled later. Only this user's jobs are listed, newest createdAt first, capped at three; an
     * error, a missing user or a changed screen leaves it empty.
     */
    void loadRecent() {
        int generation = screen; LinearLayout recent = ui.column(); body.addView(recent);
        api.get("/api/auth/get-session",(session,error)->{
            if(isDestroyed()||screen!=generation||error!=null)return;
            JSONObject user=session.optJSONObject("user"); if(user==null)return;
            List<JSONObject> owned=new ArrayList<>(); JSONArray history=tasks.all();
            for(int i=0;i<history.length();i++){ JSONObject item=history.optJSONObject(i);
                if(item!=null&&user.optString("id").equals(item.optString("owner")))owned.add(item); }
            owned.sort((left,right)->Long.compare(right.optLong("createdAt"),left.optLong("createdAt")));
            if(owned.isEmpty())return; ui.space(recent,8); recent.addView(ui.text("最近配音",18,NativeUi.INK,true)); ui.space(recent,12);
            for(int i=0;i<Math.min(3,owned.size());i++) workCard(recent,owned.get(i));
        });
    }
    /**
     * A mine-only gallery gets an empty language filter, otherwise Chinese; the gender filter
     * starts empty and the page at 1.
     */
    void voices(boolean pick,boolean mineOnly,String searchText) { VoiceGallery.show(this,pick,mineOnly,searchText,mineOnly?"":"zh","",1); }
    /**
     * A null draft, or the stored test sentence after trimming, is replaced by the default
     * greeting that includes the app name; any other saved text is kept as it is.
     */
    private String initialVoiceDraft(String saved) {
        if (saved == null || saved.trim().equals("Hello, this is a Dratevik app test.")) return "你好，欢迎使用 "
                + getString(R.string.app_name) + "。让灵感开口，让每一个故事都有自己的声音。";
        return saved;
    }
    void compose(){ StudioScreens.compose(this); }
    /**
     * Needs non-blank text and a selected voice, and returns silently while a submit or a session
     * check is already running.
     */
    void generate(){ if(editor==null||editor.getText().toString().trim().isEmpty()||selected==null){Toast.makeText(this,"请填写文案并选择音色",Toast.LENGTH_SHORT).show();return;} if(submitting||generationPreflight)return;
        // The voice id prefers the voiceId field and falls back to id.
        draft=editor.getText().toString(); String text=draft,voiceId=selected.optString("voiceId",selected.optString("id"));String voiceModel=model; final JSONObject request;
        // advanced.request may reject the current options; its exception message is shown and
        // nothing is sent.
        try { request = advanced.request(voiceModel,speed); }
        catch(Exception error){ Toast.makeText(this,error.getMessage(),Toast.LENGTH_LONG).show(); return; }
        generationPreflight = true;
        // The preflight flag is cleared first so every later path, errors included, unlocks
        // generate again; without a signed-in user the login screen opens instead.
        api.get("/api/auth/get-session",(session,error)->{ generationPreflight=false; if(isDestroyed())return; if(error!=null){Toast.makeText(this,error,Toast.LENGTH_LONG).show();return;} JSONObject user=session.optJSONObject("user"); if(user==null){login();return;}
            // The fingerprint is a copy of the request with text, voice and model added, and
            // serves both as the stored request and as the key for duplicate detection.
            try { String owner=user.getString("id"); JSONObject fingerprint=new JSONObject(request.toString()).put("text",text).put("voiceId",voiceId).put("model",voiceModel);
                // When this owner already has an unfinished job with the same request, that job is
                // shown instead of creating a second one.
                JSONArray existing=tasks.all(); for(int i=0;i<existing.length();i++) { JSONObject job=existing.getJSONObject(i); if(owner.equals(job.optString("owner")) && !SubmissionPolicy.terminal(job.optString("status")) && TaskJournal.sameRequest(job.optJSONObject("request"),fingerprint)) { task(job); return; } }
                // The random key becomes the idempotency key for the post. The job is saved as
                // "submitting" before any network call, so an interrupted submission can be
                // resumed with the same key.
                JSONObject job=new JSONObject().put("key",UUID.randomUUID().toString()).put("owner",owner).put("request",fingerprint).put("status","submitting").put("createdAt",System.currentTimeMillis()); tasks.save(job); submit(job); }
            catch(Exception e){Toast.makeText(this,e.getMessage(),Toast.LENGTH_LONG).show();}});}
    /**
     * Checks the session again and asks SubmissionPolicy.replayProblem whether this job may be
     * sent by this user now; any problem stops here and releases submitting.
     */
    void submit(JSONObject job){if(submitting)return;submitting=true;api.get("/api/auth/get-session",(session,error)->{
        if(isDestroyed())return; JSONObject user=session==null?null:session.optJSONObject("user");
        if(error==null)error=SubmissionPolicy.replayProblem(user!=null?user.optString("id"):null,job.optString("owner"),job.optLong("createdAt"),System.currentTimeMillis(),job.optString("taskId"));
        // The task screen is shown before posting, and the generation is captured afterwards
        // because task() increments screen.
        if(error!=null){submitting=false;Toast.makeText(this,error,Toast.LENGTH_LONG).show();return;} task(job); int generation=screen;
        api.postForSession("/api/ai/voice/generate",job.optJSONObject("request"),job.optString("key"),session,(result,e)->{submitting=false;if(e!=null){
            // Only a result flagged definitelyRejected marks the job failed; any other error
            // leaves it "submitting" so it can be retried with the same key.
            if(result!=null&&result.optBoolean("definitelyRejected"))try{job.put("status","failed").put("failureMessage",e);tasks.save(job);}catch(Exception ex){if(!isDestroyed())Toast.makeText(this,ex.getMessage(),Toast.LENGTH_LONG).show();}
            // When the rejection is certain the task screen is redrawn to show the failure;
            // otherwise a note says the outcome is unknown.
            if(screen==generation&&!isDestroyed()){if(result!=null&&result.optBoolean("definitelyRejected"))task(job);else note(body,e+"\n提交结果未确认，请保留该任务并检查状态。");}return;}
            try{String taskId=VoiceGallery.text(result,"taskId","").trim();
                // A missing taskId, or the literal text "null", counts as an error, and the job
                // stays unconfirmed rather than marked processing.
                if(taskId.isEmpty()||taskId.equals("null"))throw new IllegalStateException("服务未返回任务编号，请勿新建任务");
                job.put("taskId",taskId).put("status","processing"); tasks.save(job);
                if(screen==generation&&!isDestroyed())task(job);} catch(Exception ex){if(!isDestroyed())Toast.makeText(this,ex.getMessage(),Toast.LENGTH_LONG).show();}});});}
    /**
     * Chooses one branch by job state: playable audio, failure, nothing to query, unconfirmed
     * submission, still running (polled), or completed without audio.
     */
    void task(JSONObject job){ page("配音任务",2); route = "task"; visibleTask = job; int generation=screen;
        LinearLayout card=ui.card(body);
        card.addView(ui.text("让声音慢慢成形",22,NativeUi.INK,true));
        note(card, job.optJSONObject("request")==null?job.optString("text",""):job.optJSONObject("request").optString("text"));
        TextView status = ui.text(statusLabel(job.optString("status")),16,NativeUi.ACCENT,true); card.addView(status);
        // Audio URLs that do not use https are treated as absent.
        String url=VoiceGallery.text(job,"audioUrl",""); if(!url.startsWith("https://"))url="";
        if(!url.isEmpty()){
            audioActions(card,url);
            String srtUrl=job.optString("srtUrl","");
            if(!srtUrl.isEmpty()){ui.space(card,8);card.addView(ui.button("下载字幕 · SRT",false,()->SubtitleSave.request(this,srtUrl)));}
        }else if("failed".equals(job.optString("status"))){
            note(card,job.optString("failureMessage","任务失败，请核对权益后调整文案或音色")); card.addView(ui.button("返回编辑器",false,this::compose));
            return;
        } else if(job.optString("taskId").isEmpty()&&job.optJSONObject("request")==null){
            note(card,"该历史记录没有可查询的任务编号"); return;
        }else if(job.optString("taskId").isEmpty()){
            note(card,"提交请求已保存在本机。网络恢复后可使用原幂等标识恢复。");
            card.addView(ui.button("恢复原请求",false,()->submit(job))); return;
        } else if(!SubmissionPolicy.terminal(job.optString("status")))
            poll(job,status,card,generation);
        else if("completed".equals(job.optString("status"))){
            note(card,"音频地址暂未就绪，可重新读取或从作品页同步云端结果");
            card.addView(ui.button("重新读取音频",false,()->poll(job,status,card,generation)));
        }
    }
    /**
     * Both checks, before the request and in its callback, end the loop once the activity is
     * hidden, finishing, or on a new screen. A network error retries after 10 seconds and an
     * unfinished state after 4 seconds.
     */
    void poll(JSONObject job,TextView status,LinearLayout card,int generation){ if(!foreground||screen!=generation||isFinishing())return; api.get("/api/ai/voice/task/"+job.optString("taskId"),(result,error)->{if(!foreground||screen!=generation||isFinishing())return; if(error!=null){status.setText(error+"，稍后自动检查");timer.postDelayed(()->poll(job,status,card,generation),10000);return;}
        try{String state=result.optString("status","processing"); job.put("status",state); if(state.equals("completed")){
            // On completion the audio URL comes from TaskJournal.resultAudio, and the first https
            // subtitle URL among the three keys is stored as srtUrl.
            job.put("audioUrl",TaskJournal.resultAudio(result.optJSONObject("result")));
            JSONObject finalResult=result.optJSONObject("result");
            if(finalResult!=null)for(String key:new String[]{"srt_url","srtUrl","subtitle_url"}){String subtitleUrl=finalResult.optString(key,"");if(subtitleUrl.startsWith("https://")){job.put("srtUrl",subtitleUrl);break;}}
            // task() starts a new screen generation, so this redraw also ends the current poll
            // chain.
            tasks.save(job); task(job);
        } else { tasks.save(job); if(state.equals("failed")) status.setText(result.optString("errorMessage",result.optString("error","生成失败")));
            else { status.setText("排队或生成中，可稍后从作品页继续查看"); timer.postDelayed(()->poll(job,status,card,generation),4000);} }}
        catch(Exception ex){status.setText(ex.getMessage());}});}
    /**
     * downloadFeedback is recreated for each card; if a background save is already running for
     * this same URL, its progress is attached again.
     */
    void audioActions(LinearLayout card,String url){ aiCreation.avatarVoiceAction(card,url,visibleTask);ui.space(card,16);card.addView(ui.button("试听作品",true,()->play(url)));
        ui.space(card,8); card.addView(ui.button("下载音频",false,()->downloadAudio(url)));
        card.addView(downloadFeedback=ui.column());
        if(url.equals(saveJobUrl)) SystemAudioSave.observe(this,saveJobId,downloadFeedback);
        ui.space(card,8); card.addView(ui.button("分享音频文件",false,()->AudioShare.share(this,url))); }
    /**
     * Refuses while a save picker is open or while the previous save job is still running.
     */
    void saveAudio(String url){ if(preparingSave)return; if(SystemAudioSave.running(saveJobId)){Toast.makeText(this,"当前音频正在保存，请稍候",Toast.LENGTH_SHORT).show();return;}
        if(!url.startsWith("https://")){Toast.makeText(this,"音频地址无效",Toast.LENGTH_LONG).show();return;} String path=Uri.parse(url).getPath();
        // Worked example: a path ending "/voice.MP3" matches the case-insensitive pattern, giving
        // "mp3" and "audio/mpeg"; "m4a" gives "audio/mp4", "ogg" gives "audio/ogg", and any
        // unmatched path falls back to "wav".
        String extension=path!=null&&path.matches("(?i).*\\.(mp3|m4a|ogg|webm|wav)$")?path.substring(path.lastIndexOf('.')+1).toLowerCase(Locale.ROOT):"wav";
        String mime=extension.equals("mp3")?"audio/mpeg":extension.equals("m4a")?"audio/mp4":"audio/"+extension;
        // The URL is recorded before launching so the 6400 result knows to start a download; both
        // flags are reset if no picker app exists.
        pendingSaveUrl=url; preparingSave=true;
        try{startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(mime).putExtra(Intent.EXTRA_TITLE,"dratevik-"+System.currentTimeMillis()+"."+extension),6400);}
        catch(ActivityNotFoundException error){pendingSaveUrl=null;preparingSave=false;Toast.makeText(this,"未找到系统文件保存应用",Toast.LENGTH_LONG).show();}
    }
    void savePreparedAudio(Uri target){
        // pendingSave is cleared before use so a repeated result cannot export the same file
        // twice.
        String source=pendingSave; pendingSave=null; if(source==null||target==null)return;
        new Thread(() -> {
            try {
                File file=new File(source);
                // Only files from the shared-audio cache may be copied out.
                File cacheDirectory=new File(getCacheDir(),"shared-audio");
                // The canonical parent must be exactly the shared-audio cache directory;
                // canonicalizing resolves ".." segments and links before the comparison.
                if(!file.getCanonicalFile().getParentFile().equals(cacheDirectory.getCanonicalFile()))
                    throw new IOException("音频缓存地址无效");
                try (FileInputStream input=new FileInputStream(file);
                     OutputStream output=getContentResolver().openOutputStream(target,"wt")) {
                    if(output==null)throw new IOException("无法写入目标文件");
                    byte[] buffer=new byte[16*1024]; int read;
                    while((read=input.read(buffer))!=-1)output.write(buffer,0,read);
                }
                getPreferences(MODE_PRIVATE).edit().putLong("last_saved_bytes",file.length()).apply();
                // The copy runs on a worker thread, so the toasts are posted back to the UI thread
                // and skipped if the activity is gone.
                runOnUiThread(()->{if(!isDestroyed())Toast.makeText(this,"音频文件已保存",Toast.LENGTH_LONG).show();});
            } catch(Exception error){
                runOnUiThread(()->{if(!isDestroyed())Toast.makeText(this,"保存失败："+error.getMessage(),Toast.LENGTH_LONG).show();});
            }
        },"dratevik-audio-save").start();
    }
    void downloadAudio(String url){
        // Also reached from onRequestPermissionsResult once permission request 6300 is granted.
        saveAudio(url);}
    void works() { WorksScreen.show(this); }
    void workCard(JSONObject item) { workCard(body,item); }
    /**
     * Filtering applies only on the works route with a filter other than "all": "completed" keeps
     * completed items, "processing" keeps unfinished ones, and any other value hides every item.
     * It returns false when the item is skipped.
     */
    boolean workCard(LinearLayout parent,JSONObject item){ if("works".equals(route)&&!"all".equals(worksFilter)&&
            !("completed".equals(worksFilter)&&"completed".equals(item.optString("status")))&&
            !("processing".equals(worksFilter)&&!SubmissionPolicy.terminal(item.optString("status"))))return false;
        LinearLayout row=ui.card(parent); JSONObject request=item.optJSONObject("request");
        String text=request==null?item.optString("text","配音作品"):request.optString("text");
        // Text longer than 50 characters is cut to its first 50 plus an ellipsis.
        row.addView(ui.text(text.length()>50?text.substring(0,50)+"…":text,17,NativeUi.INK,true));
        TextView status = ui.text(statusLabel(item.optString("status")),11,
                "completed".equals(item.optString("status"))?NativeUi.SUCCESS:NativeUi.ACCENT,true);
        status.setPadding(ui.d(9),ui.d(5),ui.d(9),ui.d(5)); status.setBackground(ui.surface(
                "completed".equals(item.optString("status"))?NativeUi.SUCCESS_BG:NativeUi.SOFT,12));
        LinearLayout.LayoutParams labelParams=new LinearLayout.LayoutParams(-2,-2); labelParams.topMargin=ui.d(8); labelParams.bottomMargin=ui.d(10);
        row.addView(status,labelParams); String url=VoiceGallery.text(item,"audioUrl","");
        if(url.startsWith("https://")){
            LinearLayout actions=ui.row(); TextView playButton=ui.button("试听作品",true,()->play(url)); playButton.setTextSize(12);
            actions.addView(playButton,new LinearLayout.LayoutParams(0,-2,1));
            TextView detail=ui.button("查看任务与音频",false,()->task(item));detail.setTextSize(12);
            LinearLayout.LayoutParams detailParams=new LinearLayout.LayoutParams(0,-2,1);detailParams.leftMargin=ui.d(8);
            actions.addView(detail,detailParams); row.addView(actions);
        } else row.addView(ui.button("查看任务与音频",false,()->task(item)));
        return true; }
    /**
     * Maps the known job states to Chinese labels; any other value is shown unchanged.
     */
    static String statusLabel(String value) {
        switch (value) {
            case "submitting": return "提交待确认";
            case "pending": return "排队中";
            case "processing": return "生成中";
            case "completed": return "已完成";
            case "failed": return "生成失败";
            default: return value;
        }
    }
    void mine(){MineScreen.show(this);}
    void login(){NativeAuth.show(this,NativeAuth.LOGIN);}
    /**
     * Shows the balance once the lookup returns, with "0" and "—" as defaults for missing fields;
     * the membership and history buttons are added to the body right away.
     */
    void balance(){page("我的账户",3);route="balance";int generation=screen;LinearLayout card=ui.card(body);TextView status=ui.text("正在读取权益…",18,NativeUi.INK,true);card.addView(status);api.get("/api/ai/voice/balance",(result,error)->{if(screen!=generation||isDestroyed())return;status.setText(error!=null?error:"语音积分："+result.optString("voice","0"));if(error==null){note(card,"创作积分："+result.optString("video","0"));note(card,"单次字数："+result.optString("charLimit","—"));note(card,result.optBoolean("webUnlimited")?"当前享有不限量会员权益":"当前使用积分或试用权益");}});body.addView(ui.button("充值与会员",true,()->MembershipScreen.show(this)));ui.space(body,8);body.addView(ui.button("积分明细",false,()->AccountHistory.show(this,false,1,"")));ui.space(body,8);body.addView(ui.button("我的订单",false,()->AccountHistory.show(this,true,1,"")));}
    void play(String url){play(url,"配音试听");} void play(String url,String heading){
        // Tapping the URL already loaded toggles play and pause; a different URL closes the old
        // preview first, so at most one preview exists.
        if(preview!=null&&preview.hasSource(url)){preview.toggle();return;} if(preview!=null)preview.close();
        preview=new AudioPreview(this,url,heading); }
    void showInfo(String name){InfoPages.show(this,name);}
    /**
     * The VoiceClone is created after page() so that page's clone.leave() does not close it.
     */
    void cloneVoice(){page("声音克隆",1);route="clone";clone=new VoiceClone(this);}
    /**
     * Results are dispatched by request code, and each branch returns; for 6500 the pending QR
     * path is finished on success or discarded otherwise.
     */
    @Override protected void onActivityResult(int request,int result,Intent data){super.onActivityResult(request,result,data);if(request==NativeMedia.SAVE){NativeMedia.saved(this,result,data);return;}if(request==NativeToolbox.PICK){toolbox.picked(result,data);return;}if(request==AiCreation.PICK_IMAGE||request==AiCreation.PICK_AUDIO){aiCreation.picked(request,result,data);return;}if(request==AppUpdates.INSTALL_PERMISSION){AppUpdates.resumeInstall(this);return;} if(request==SubtitleSave.PICK){String source=pendingSubtitle;pendingSubtitle=null; if(result==RESULT_OK&&source!=null&&data!=null&&data.getData()!=null)SubtitleSave.save(this,source,data.getData());return;} if(request==AdvancedControls.PICK_EMOTION){if(result==RESULT_OK&&data!=null&&data.getData()!=null&&advancedPanel!=null)advancedPanel.picked(data.getData());return;}if(request==6500){String path=pendingQrFile;pendingQrFile=null;if(result==RESULT_OK&&data!=null&&data.getData()!=null)SupportQr.finishSave(this,path,data.getData());else SupportQr.discard(this,path);return;}
        // A failed attempt to keep long-term read access is ignored and the picked audio is still
        // passed to the clone screen.
        if(request==VoiceClone.PICK&&clone!=null){if(result!=RESULT_OK||data==null||data.getData()==null){clone.cancelled();return;}try{getContentResolver().takePersistableUriPermission(data.getData(),Intent.FLAG_GRANT_READ_URI_PERMISSION);}catch(SecurityException ignored){}clone.picked(data.getData());}
        // preparingSave is cleared on every outcome; a cancel also drops both pending values.
        if(request==6400){preparingSave=false;if(result!=RESULT_OK||data==null||data.getData()==null){pendingSave=null;pendingSaveUrl=null;Toast.makeText(this,"已取消保存",Toast.LENGTH_SHORT).show();return;}
            // No pending URL means a local cached file in pendingSave is being exported rather
            // than a remote file downloaded.
            if(pendingSaveUrl==null){savePreparedAudio(data.getData());return;}
            // The download runs through SystemAudioSave with the application context, and its URL
            // and id are kept so audioActions can attach to it again later.
            String saveUrl=pendingSaveUrl;pendingSaveUrl=null;Uri target=data.getData();saveJobUrl=saveUrl;saveJobId=SystemAudioSave.start(getApplicationContext(),saveUrl,target);
            if(downloadFeedback!=null)SystemAudioSave.observe(this,saveJobId,downloadFeedback);}
    }

    /**
     * Permission 6300 resumes the download that was waiting in pendingDownload; VoiceClone.MIC
     * passes the microphone grant to the clone screen.
     */
    @Override public void onRequestPermissionsResult(int code,String[]names,int[]grants){super.onRequestPermissionsResult(code,names,grants);if(code==6300){String url=pendingDownload;pendingDownload=null;if(grants.length>0&&grants[0]==PackageManager.PERMISSION_GRANTED&&url!=null)downloadAudio(url);else Toast.makeText(this,"未获得下载目录权限，仍可使用分享音频文件",Toast.LENGTH_LONG).show();}if(code==VoiceClone.MIC&&clone!=null)clone.permission(grants.length>0&&grants[0]==PackageManager.PERMISSION_GRANTED);}
    /**
     * The saved task is shown only when the current session user owns it; another user or no user
     * leads to works, a lookup error offers a retry, and unreadable JSON goes straight to works.
     */
    void restoreTask(String json){try{JSONObject job=new JSONObject(json);page("恢复配音任务",2);int generation=screen;api.get("/api/auth/get-session",(session,error)->{if(isDestroyed()||screen!=generation)return;JSONObject user=session==null?null:session.optJSONObject("user"); if(error!=null){note(body,error);body.addView(ui.button("重新检查",false,()->restoreTask(json)));} else if(user!=null&&user.optString("id").equals(job.optString("owner")))task(job);else works();});}catch(JSONException error){works();}}
    /**
     * Writes every key onCreate reads back; draft is refreshed from a live editor first, and
     * cloudKind is copied from preferences rather than from a field.
     */
    @Override protected void onSaveInstanceState(Bundle out){aiCreation.snapshot(out);voiceDesign.snapshot(out);toolbox.snapshot(out);if(media!=null){out.putString("mediaUrl",media.url);out.putString("mediaKind",media.kind);out.putString("mediaTitle",media.title);}out.putString("worksKind",WorksScreen.kind);out.putString("cloudKind",getPreferences(MODE_PRIVATE).getString("cloudKind","image"));out.putString("pendingQrFile",pendingQrFile);if(infoPages!=null)infoPages.snapshot(out);out.putString("pendingInstallFile",pendingInstallFile);out.putString("pendingInstallManifest",pendingInstallManifest);out.putString("memberBucket",memberBucket);out.putString("memberBilling",memberBilling);out.putBoolean("creationOnly",creationOnly);out.putString("pendingSubtitle",pendingSubtitle);out.putString("advanced",advanced.values.toString());out.putBoolean("professionalModelsOpen",professionalModelsOpen);out.putString("worksFilter",worksFilter);if(clone!=null)clone.snapshot(out);out.putBoolean("historyOrders",historyOrders);out.putInt("historyPage",historyPage);out.putString("historySearch",historySearch);out.putString("pendingSave",pendingSave);out.putString("pendingSaveUrl",pendingSaveUrl);out.putString("saveJobId",saveJobId);out.putString("saveJobUrl",saveJobUrl);if(editor!=null)draft=editor.getText().toString();
        out.putString("route",route);out.putString("draft",draft);out.putString("model",model);out.putDouble("speed",speed);out.putString("selected",selected==null?"":selected.toString());out.putBoolean("voicePick",voicePick);out.putBoolean("voiceMine",voiceMine);out.putString("voiceSearch",voiceSearch);out.putString("voiceLanguage",voiceLanguage);out.putString("voiceGender",voiceGender);out.putString("voiceCategory",voiceCategory);out.putInt("voicePage",voicePage);if(visibleTask!=null)out.putString("task",visibleTask.toString());
        super.onSaveInstanceState(out);
    }
    /**
     * The order of checks matters: "ai_task" must come before the generic "ai_" prefix. Home sends
     * the task to the background instead of finishing, and a voices route that is not in pick mode
     * falls through to home.
     */
    void navigateBack(){
        if("voice_design".equals(route)){ VoiceGallery.show(this,voicePick,voiceMine,voiceSearch,voiceLanguage,voiceGender,1,voiceCategory); return; }
        if("clone".equals(route)){ VoiceGallery.show(this,voicePick,voiceMine,voiceSearch,voiceLanguage,voiceGender,1,voiceCategory); return; }
        if("media".equals(route)){ if(media!=null)media.back.run(); else aiCreation.hub(); return; }
        if("cloud_works".equals(route)){ works(); return; }
        if("toolbox".equals(route)){ if(toolbox.returnToWorks)works(); else aiCreation.hub(); return; }
        if("ai_task".equals(route)){ works(); return; }
        if(route.startsWith("ai_")&&aiCreation!=null){ aiCreation.hub(); return; }
        if("home".equals(route)){ moveTaskToBack(true); return; }
        if("task".equals(route)){ works(); return; }
        if("voices".equals(route)&&voicePick){ compose(); return; }
        if("balance".equals(route)){ mine(); return; }
        if("orders".equals(route)||"ledger".equals(route)||"checkout".equals(route)){ balance(); return; }
        home();
    }
    /**
     * foreground is set before task(visibleTask) so the redraw can restart the polling that
     * onPause cancelled.
     */
    @Override protected void onResume(){super.onResume();foreground=true;AppUpdates.onForeground(this);if(worksScreen!=null)worksScreen.resume();if("toolbox".equals(route)&&!toolbox.busy)toolbox.show();if("voice_design".equals(route))voiceDesign.show();if("ai_task".equals(route))aiCreation.resumeTask();if(clone!=null)clone.resumePreview();if(visibleTask!=null)task(visibleTask);else if("checkout".equals(route))NativeCheckout.show(this);}
    /**
     * Stores the composer state in this activity's private preferences, where onCreate reads it as
     * the baseline.
     */
    void persistDraft(){getPreferences(MODE_PRIVATE).edit().putString("advanced",advanced.values.toString()).putString("draft",draft).putString("selected",selected==null?"":selected.toString()).putString("model",model).putFloat("speed",(float)speed).apply();}
    /**
     * Clearing foreground and the timer stops every poll loop while the activity is paused, and
     * the draft is saved in case the process is killed.
     */
    @Override protected void onPause(){if(creationHero!=null)creationHero.pause();foreground=false;if(worksScreen!=null)worksScreen.pause();super.onPause();if(clone!=null)clone.stopRecording();if(editor!=null)draft=editor.getText().toString();persistDraft();if(media!=null&&media.video!=null)media.video.pause();if(preview!=null)preview.pause();timer.removeCallbacksAndMessages(null);}
    /**
     * Closes every helper that holds views, players or network work, and clears pending timers.
     */
    @Override protected void onDestroy(){if(creationHero!=null)creationHero.close();super.onDestroy();if(worksScreen!=null)worksScreen.close();if(media!=null)media.close();if(appUpdates!=null)appUpdates.close();if(infoPages!=null)infoPages.close();if(clone!=null)clone.leave();timer.removeCallbacksAndMessages(null);api.close();if(preview!=null)preview.close();}
}
