/*
 * Holds the avatar-video generation settings, draws the controls that edit them, and picks the
 * image and audio assets a request needs. The controls built by render write straight into the
 * fields. capture copies the two text boxes back, save and restore carry the fields across a
 * Bundle, and request hands everything to AvatarPolicy. existing, reuse and presets each check the
 * session first. They then probe audio duration or image size on a shared two-thread pool and
 * deliver a JSONObject through Picked on the UI thread, but only if the user has not left the
 * screen or dialog they started from.
 */
package net.dratevik.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AvatarControls {
    /**
     * These defaults are repeated as fallbacks in restore, so a change here must be made there
     * too.
     */
    String quality = "standard", aspect = "9:16", negative = "blurred details, subtitles, deformed face", name = "";
    /**
     * A duration of 0 means follow the audio (spinner index 0). render picks the index as min(7,
     * duration/5), so 35 maps to 7 and 12 maps to 2; the field stays 12 until the user picks
     * another entry.
     */
    int resolution = 720, fps = 25, duration = 0, steps = 4;
    /**
     * locked is only sent for the pro model (see request). advanced decides whether render adds
     * the second panel.
     */
    boolean locked, advanced;
    /**
     * These references are replaced on every render, and only the ones for the current model are
     * set, so others may point at views no longer on screen.
     */
    Spinner aspectView, qualityView, resView, durationView, fpsView, stepsView;
    CheckBox lockView;
    EditText negativeView, nameView;
    /**
     * Static, so every instance shares the same two worker threads for metadata probes and image
     * fetches.
     */
    private static final ExecutorService WORK = Executors.newFixedThreadPool(2);
    /**
     * Receives the chosen asset with url, name and owner, plus duration for audio or width and
     * height for images; it is always called on the UI thread.
     */
    interface Picked { void ready(JSONObject asset); }
    /**
     * Only the two text boxes need copying because spinners and the checkbox update their fields
     * at once through their listeners.
     */
    void capture() { if (negativeView != null) negative = negativeView.getText().toString(); if (nameView != null) name = nameView.getText().toString(); }
    /**
     * render calls this first, so typed text is kept before the old views are dropped; nulling
     * them stops capture reading detached boxes.
     */
    void clear() { capture(); negativeView = null; nameView = null; }
    /**
     * capture runs first so unsaved typing in the text boxes is included in the saved state.
     */
    void save(Bundle state) { capture(); state.putString("avatarQuality", quality); state.putString("avatarAspect", aspect); state.putString("avatarNegative", negative); state.putString("avatarName", name); state.putInt("avatarResolution", resolution); state.putInt("avatarFps", fps); state.putInt("avatarDuration", duration); state.putInt("avatarSteps", steps); state.putBoolean("avatarLocked", locked); state.putBoolean("avatarAdvanced", advanced); }
    /**
     * Missing keys fall back to the field defaults; the two booleans fall back to false.
     */
    void restore(Bundle state) { quality = state.getString("avatarQuality", "standard"); aspect = state.getString("avatarAspect", "9:16"); negative = state.getString("avatarNegative", "blurred details, subtitles, deformed face"); name = state.getString("avatarName", ""); resolution = state.getInt("avatarResolution", 720); fps = state.getInt("avatarFps", 25); duration = state.getInt("avatarDuration", 0); steps = state.getInt("avatarSteps", 4); locked = state.getBoolean("avatarLocked"); advanced = state.getBoolean("avatarAdvanced"); }
    /**
     * Adds a label and a 44dp dialog-mode spinner whose closed row shows the item with a chevron.
     * The listener only reports the position, and callers turn it into a value with a parallel
     * array such as {4,8,12,20}.
     */
    static Spinner select(MainActivity activity, LinearLayout parent, String label, String[] options, int selected, java.util.function.IntConsumer change) { NativeUi ui = activity.ui; ui.space(parent,9); parent.addView(ui.text(label, 12, NativeUi.INK, true)); Spinner spinner = new Spinner(activity, Spinner.MODE_DIALOG); spinner.setPrompt(label); spinner.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_dropdown_item, options) { @Override public View getView(int position, View row, ViewGroup container) { TextView item = ui.text(getItem(position)+"  ⌄", 13, NativeUi.INK, false); item.setPadding(ui.d(12), 0, ui.d(12), 0); item.setGravity(Gravity.CENTER_VERTICAL); return item; } }); spinner.setBackground(ui.surface(NativeUi.BG, 12)); parent.addView(spinner, new LinearLayout.LayoutParams(-1, ui.d(44))); spinner.setSelection(selected); spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){public void onItemSelected(AdapterView<?> parent, View view, int position, long id){change.accept(position);} public void onNothingSelected(AdapterView<?> parent){}}); return spinner; }
    /** Renders the generation settings for the selected model.
     * @param activity the current activity
     * @param model the selected model identifier
     * @param toggle callback run after the advanced settings are expanded or collapsed
     * @param change callback invoked after a parameter change */
    void render(MainActivity activity, String model, Runnable toggle, Runnable change) { clear(); NativeUi ui = activity.ui; LinearLayout card = ui.card(activity.body); card.addView(ui.text("③ 生成设置", 16, NativeUi.INK, true)); boolean infinite=model.equals("infinitetalk"); if(infinite){aspectView=select(activity,card,"画幅",new String[]{"9:16 · 竖屏","16:9 · 横屏","跟随原图比例"},aspect.equals("original")?2:aspect.equals("16:9")?1:0,index->aspect=new String[]{"9:16","16:9","original"}[index]); qualityView=select(activity,card,"清晰度",new String[]{"标准 · 速度更快","高清 · 更多细节"},quality.equals("hd")?1:0,index->{quality=index==1?"hd":"standard";change.run();});} else if(model.equals("pro")){resView=select(activity,card,"输出分辨率",new String[]{"720px","1280px","1536px"},resolution==1536?2:resolution==1280?1:0,i->{resolution=new int[]{720,1280,1536}[i]; change.run();}); lockView=new CheckBox(activity); lockView.setText("锁定机位 · 最长 60 秒"); lockView.setTextColor(NativeUi.INK); lockView.setChecked(locked); lockView.setOnCheckedChangeListener((button,checked)->{locked=checked; change.run();}); card.addView(lockView);} ui.space(card,8); card.addView(ui.text(infinite?"配音 20 秒～4 分 30 秒 · 音频最大 50 MB":model.equals("minimax")?"跟随完整配音 · 最长 60 秒 · 25 积分/秒":"常规最长 5 分钟 · 锁定机位最长 60 秒",11,NativeUi.MUTED,false)); activity.body.addView(ui.chip(advanced?"收起高级设置 ⌃":"动作与高级设置 ⌄",false,()->{capture(); advanced=!advanced; toggle.run();})); if(advanced){LinearLayout panel=ui.card(activity.body); if(infinite){panel.addView(ui.text("负面提示词",12,NativeUi.INK,true)); negativeView=ui.input("不希望出现的画面",true); negativeView.setText(negative); negativeView.setFilters(new android.text.InputFilter[]{new android.text.InputFilter.LengthFilter(2000)}); panel.addView(negativeView); stepsView=select(activity,panel,"推理步数",new String[]{"4 · 推荐","8","12","20"},steps==8?1:steps==12?2:steps==20?3:0,i->steps=new int[]{4,8,12,20}[i]); panel.addView(ui.text("文件名（选填）",12,NativeUi.INK,true)); nameView=ui.input("例如：新品介绍",false); nameView.setFilters(new android.text.InputFilter[]{new android.text.InputFilter.LengthFilter(100)}); nameView.setText(name); panel.addView(nameView); return;} if(model.equals("pro")){durationView=select(activity,panel,"输出时长 · 锁定机位时跟随音频",new String[]{"跟随配音","5 秒","10 秒","15 秒","20 秒","25 秒","30 秒","35 秒"},Math.min(7,duration/5),i->{duration=i*5; change.run();}); fpsView=select(activity,panel,"帧率 · 锁定机位时固定 25 fps",new String[]{"24 fps","25 fps","30 fps"},fps==24?0:fps==30?2:1,i->fps=new int[]{24,25,30}[i]); return;} panel.addView(ui.text("MiniMax 使用完整配音，不支持指定帧率或截取时长。",12,NativeUi.MUTED,false)); } }
    /**
     * Pending text is captured before building. The lock flag is ANDed with model "pro", so a lock
     * left on from the pro model has no effect on the others.
     */
    JSONObject request(String model, String prompt, JSONObject image, JSONObject audio) throws JSONException { capture(); return AvatarPolicy.request(model, image, audio, aspect, quality, resolution, fps, duration, locked&&model.equals("pro"), prompt, negative, steps, name); }
    static void webBatch(MainActivity activity) {
        // Any failure to start the view intent, such as no app able to open it, ends in a short
        // toast instead of a crash.
        try { activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/zh/ai-avatar"))); }
        catch (Exception e) { Toast.makeText(activity, "无法打开网页", Toast.LENGTH_SHORT).show(); }
    }
    /**
     * Flow: session check, then the voice list, a picker dialog, and a duration probe on a worker
     * thread before the asset is handed to picked.
     */
    static void existing(MainActivity activity, Picked picked) {
        // The screen is snapshotted so that callbacks arriving after navigation or destruction are
        // dropped silently.
        int sourceScreen = activity.screen;
        activity.api.get("/api/auth/get-session", (me,err)->{
            if (activity.screen!=sourceScreen||activity.isDestroyed()) return;
            if (err!=null){Toast.makeText(activity,"暂时无法读取账号",Toast.LENGTH_SHORT).show();return;}
            JSONObject user = me.optJSONObject("user");
            // With no signed-in user, the login dialog is shown and given a callback that restarts
            // this whole flow.
            if (user==null){NativeAuth.show(activity,NativeAuth.LOGIN,()->existing(activity,picked));return;}
            // The user id is kept so every returned asset records who owns it.
            String owner = user.optString("id");
            activity.api.get("/api/ai/my/voices",(body,error)->{
                if(activity.screen!=sourceScreen||activity.isDestroyed())return;
                if(error!=null){Toast.makeText(activity,"暂时无法读取配音",Toast.LENGTH_SHORT).show();return;}
                JSONArray raw=body.optJSONArray("items"); ArrayList<JSONObject> voices=new ArrayList<>(); ArrayList<String> names=new ArrayList<>();
                // Only voices whose url passes AiCreationPolicy.secure are kept. voices and names
                // are filled together so the dialog's index picks the matching entry in both;
                // labels are cut to 35 characters.
                if(raw!=null) for(int i=0;i<raw.length();i++){JSONObject voice=raw.optJSONObject(i); if(voice!=null&&AiCreationPolicy.secure(voice.optString("url"))){voices.add(voice); names.add(voice.optString("text","已有配音").substring(0,Math.min(35,voice.optString("text","已有配音").length())));}}
                if(voices.isEmpty()){Toast.makeText(activity,"暂无已完成配音，请先上传或创作配音",Toast.LENGTH_LONG).show();return;}
                new AlertDialog.Builder(activity).setTitle("选择已有配音").setItems(names.toArray(new String[0]),(dialog,which)->{
                    String url=voices.get(which).optString("url"); Toast.makeText(activity,"正在检查音频时长…",Toast.LENGTH_SHORT).show();
                    // The retriever reports duration in milliseconds as a string, so "95000"
                    // becomes 95.0 seconds. Any failure, including missing metadata, leaves out
                    // null.
                    WORK.execute(()->{JSONObject out=null;try(MediaMetadataRetriever probe=new MediaMetadataRetriever()){probe.setDataSource(url,new HashMap<>());double seconds=Double.parseDouble(probe.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))/1000.0;out=new JSONObject().put("url",url).put("duration",seconds).put("name",names.get(which)).put("owner",owner);}catch(Exception ignored){}
                        // out is copied into a final local so the UI-thread lambda can use it; the
                        // screen is checked again because the probe may take a while.
                        JSONObject result=out;activity.runOnUiThread(()->{if(activity.screen!=sourceScreen||activity.isDestroyed())return;if(result!=null)picked.ready(result);else Toast.makeText(activity,"无法读取时长，请下载后上传音频",Toast.LENGTH_LONG).show();});});
                }).setNegativeButton("取消",null).show();
            });
        });
    }
    /**
     * Reuses an audio url that is already known, but only after confirming the signed-in user is
     * still its recorded owner.
     */
    static void reuse(MainActivity activity, String url, String owner, Picked picked) {
        int sourceScreen=activity.screen;
        activity.api.get("/api/auth/get-session",(me,error)->{
            if(activity.screen!=sourceScreen||activity.isDestroyed())return;
            JSONObject user=me==null?null:me.optJSONObject("user");
            // A failed request, no user, or a different user id all get the same message and stop
            // the flow.
            if(error!=null||user==null||!owner.equals(user.optString("id"))){Toast.makeText(activity,"账号已变化，请从已有配音重新选择",Toast.LENGTH_LONG).show();return;}
            Toast.makeText(activity,"正在检查配音时长…",Toast.LENGTH_SHORT).show();
            // Same duration probe as in existing, with a fixed display name for the asset.
            WORK.execute(()->{JSONObject out=null;try(MediaMetadataRetriever probe=new MediaMetadataRetriever()){probe.setDataSource(url,new HashMap<>());out=new JSONObject().put("url",url).put("name","即时克隆配音").put("owner",owner).put("duration",Double.parseDouble(probe.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))/1000.0);}catch(Exception ignored){}
                JSONObject result=out;activity.runOnUiThread(()->{if(activity.screen!=sourceScreen||activity.isDestroyed())return;if(result!=null)picked.ready(result);else Toast.makeText(activity,"配音暂时无法读取，可从已有配音选择",Toast.LENGTH_LONG).show();});});
        });
    }
    /**
     * Reads the bundled catalog, then shows a category dialog followed by a scrollable list of
     * matching portraits.
     */
    static void presets(MainActivity activity, Picked picked) {
        // All chunks are collected before decoding, so a multi-byte UTF-8 character split across
        // two 4096-byte reads still decodes correctly.
        try{InputStream in=activity.getAssets().open("avatar-presets.json"); java.io.ByteArrayOutputStream buffer=new java.io.ByteArrayOutputStream(); byte[] bytes=new byte[4096]; for(int count;(count=in.read(bytes))!=-1;)buffer.write(bytes,0,count); String text=buffer.toString("UTF-8"); in.close(); JSONArray catalog=new JSONArray(text);
            // The index of each label is the group value tested in the match expression below.
            String[] categories={"全部","男性","女性","儿童","动物"};
            new AlertDialog.Builder(activity).setTitle("预设人物分类").setItems(categories,(categoryDialog,group)->{
                LinearLayout list=activity.ui.column(); android.widget.ScrollView scroll=new android.widget.ScrollView(activity); scroll.addView(list);
                AlertDialog dialog=new AlertDialog.Builder(activity).setTitle("选择人物").setView(scroll).setNegativeButton("取消",null).create();
                for(int i=0;i<catalog.length();i++){JSONObject portrait=catalog.optJSONObject(i); String name=portrait.optString("name"), category=portrait.optString("category");
                    // Group 1 needs a name starting with "male" and group 2 one starting with
                    // "female"; "female" does not start with "male", so the two never overlap.
                    // Child portraits are left out of both and appear only in group 3.
                    boolean match=(group==0)||(group==1&&name.startsWith("male")&&!category.equals("child"))||(group==2&&name.startsWith("female")&&!category.equals("child"))||(group==3&&category.equals("child"))||(group==4&&category.equals("animal")); if(!match)continue;
                    // Each portrait gets a 150dp fit-center preview and a button that checks the
                    // session before the image is used.
                    LinearLayout card=activity.ui.card(list); android.widget.ImageView preview=VoiceCover.view(activity,NativeMedia.json(portrait.optString("url"))); preview.setScaleType(android.widget.ImageView.ScaleType.FIT_CENTER); card.addView(preview,new LinearLayout.LayoutParams(-1,activity.ui.d(150))); card.addView(activity.ui.button("使用这位人物",false,()->activity.api.get("/api/auth/get-session",(me,error)->{
                        // The list dialog still being open stands in for the screen snapshot used
                        // in the audio flows.
                        if(activity.isDestroyed()||!dialog.isShowing())return; JSONObject user=me==null?null:me.optJSONObject("user"); if(error!=null||user==null){Toast.makeText(activity,"请先登录后选择人物",Toast.LENGTH_SHORT).show();return;}
                        // The image is downloaded only to record its width and height; a null
                        // bitmap leaves out null.
                        WORK.execute(()->{JSONObject out=null;try{Bitmap bmp=WorkImageViewer.fetch(portrait.optString("url")); if(bmp!=null)out=new JSONObject().put("url",portrait.optString("url")).put("width",bmp.getWidth()).put("height",bmp.getHeight()).put("name","预设人物").put("owner",user.optString("id"));}catch(Exception ignored){}
                            // The list closes only after a successful pick, so the user can retry
                            // after a failed fetch.
                            JSONObject result=out;activity.runOnUiThread(()->{if(activity.isDestroyed()||!dialog.isShowing())return;if(result==null){Toast.makeText(activity,"人物图片暂时无法读取，请重试",Toast.LENGTH_LONG).show();return;}picked.ready(result);dialog.dismiss();});}); }))); }
                // The list is shown after all cards are added; a category with no matches shows an
                // empty list.
                dialog.show();
            }).setNegativeButton("取消",null).show();
        }catch(Exception e){Toast.makeText(activity,"无法读取预设人物",Toast.LENGTH_SHORT).show();}
    }
}
