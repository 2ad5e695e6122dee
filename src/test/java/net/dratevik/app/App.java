package net.dratevik.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Drives MainActivity as a person would: started as Android starts it, then read and tapped through its views. */
final class App {
    final ActivityController<MainActivity> controller;
    MainActivity activity;

    private App(ActivityController<MainActivity> controller) {
        this.controller = controller;
        activity = controller.get();
    }

    /** Launches the app and waits for the splash to leave. */
    static App start() {
        forgetFileProviderRoots();
        forgetCatalogSnapshots();
        WorksScreen.kind = "all";
        // The device's keystore, which SessionVault keeps its cookies under (a fresh one per sandbox).
        java.security.Security.removeProvider("AndroidKeyStore");
        java.security.Security.addProvider(new AndroidKeyStore());
        App app = new App(Robolectric.buildActivity(MainActivity.class).setup());
        app.idleFor(1500);
        return app;
    }

    /** FileProvider keeps its roots in a static cache, while each test has a cache folder of its own. */
    static void forgetFileProviderRoots() {
        try {
            java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException error) { throw new AssertionError(error); }
    }

    /**
     * The catalogs' snapshots live in static fields, which outlive a test (a new process would
     * start without them, as it starts with the works filter at "all"): a fetch still running when
     * a test ended would leave them refreshing.
     */
    static void forgetCatalogSnapshots() {
        try {
            for (Class<?> catalog : new Class<?>[]{HomeCatalog.class, GalleryCatalog.class}) {
                java.lang.reflect.Field store = catalog.getDeclaredField("STORE");
                store.setAccessible(true);
                Object snapshot = store.get(null);
                for (String name : new String[]{"memory", "refreshing"}) {
                    java.lang.reflect.Field field = CatalogSnapshot.class.getDeclaredField(name);
                    field.setAccessible(true);
                    field.set(snapshot, name.equals("refreshing") ? (Object) false : null);
                }
                java.lang.reflect.Field waiting = CatalogSnapshot.class.getDeclaredField("waiting");
                waiting.setAccessible(true);
                ((java.util.List<?>) waiting.get(snapshot)).clear();
            }
        } catch (ReflectiveOperationException error) { throw new AssertionError(error); }
    }

    void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Lets {@code ms} of the main looper's clock pass, running what falls due. */
    void idleFor(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /** Runs the main looper until {@code done} holds (background work gets real time to finish). */
    void waitFor(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what + "; screen shows: " + texts());
            try { Thread.sleep(15); } catch (InterruptedException stop) { throw new AssertionError(stop); }
        }
    }

    /** Waits until a visible view shows {@code text} (or contains it), then returns it. */
    TextView see(String text) {
        waitFor("\"" + text + "\"", () -> find(text) != null);
        return find(text);
    }

    boolean shows(String text) { idle(); return find(text) != null; }

    /** Taps the view showing {@code text} (or the nearest clickable parent). */
    void tap(String text) {
        View view = see(text);
        while (view != null && !view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        if (view == null || !view.performClick()) throw new AssertionError("nothing to tap at \"" + text + "\"");
        idle();
    }

    /** Taps the view whose content description is {@code description}. */
    void tapDescribed(String description) {
        waitFor("view described \"" + description + "\"", () -> described(description) != null);
        described(description).performClick();
        idle();
    }

    /** Types into the input whose hint contains {@code hint}. */
    EditText type(String hint, String text) {
        waitFor("input \"" + hint + "\"", () -> input(hint) != null);
        EditText input = input(hint);
        input.setText(text);
        idle();
        return input;
    }

    void back() { activity.getOnBackPressedDispatcher().onBackPressed(); idle(); }

    /** Recreates the activity as Android does after a configuration change. */
    void recreate() { controller.recreate(); activity = controller.get(); idle(); }

    /**
     * Answers the system's save picker that the app opened with {@code request}: {@code target} is
     * the chosen document, null a cancel. Returns the picker's intent.
     */
    android.content.Intent answerSave(int request, android.net.Uri target) {
        org.robolectric.shadows.ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        org.junit.Assert.assertEquals(android.content.Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        org.junit.Assert.assertEquals(request, picker.requestCode);
        activity.onActivityResult(request, target == null ? android.app.Activity.RESULT_CANCELED : android.app.Activity.RESULT_OK,
                target == null ? null : new android.content.Intent().setData(target));
        idle();
        return picker.intent;
    }

    /** A document held in memory at {@code uri}; returns what the app writes into it. */
    java.io.ByteArrayOutputStream document(android.net.Uri uri) {
        java.io.ByteArrayOutputStream written = new java.io.ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(uri, written);
        return written;
    }

    /** Signs a new account up through the app's own client; returns its email. */
    String signUp() {
        String email = "u" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        boolean[] done = {false}; String[] error = {null};
        try {
            activity.api.post("/api/auth/sign-up/email", new JSONObject().put("email", email).put("password", "password123").put("name", "测试用户"), null,
                    (result, failure) -> { error[0] = failure; done[0] = true; });
        } catch (Exception impossible) { throw new AssertionError(impossible); }
        waitFor("sign-up", () -> done[0]);
        if (error[0] != null) throw new AssertionError("sign-up failed: " + error[0]);
        return email;
    }

    List<View> roots() {
        List<View> roots = new ArrayList<>();
        roots.add(activity.getWindow().getDecorView());
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing() && dialog.getWindow() != null) roots.add(dialog.getWindow().getDecorView());
        return roots;
    }

    /** Every visible text, dialogs last. */
    String texts() {
        StringBuilder out = new StringBuilder();
        for (View root : roots()) collect(root, view -> {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.append(((TextView) view).getText()).append(" | ");
            return false;
        });
        return out.toString();
    }

    TextView find(String text) {
        TextView[] found = {null}, partial = {null};
        List<View> roots = roots();
        for (int i = roots.size() - 1; i >= 0 && found[0] == null; i--) collect(roots.get(i), view -> {
            if (!(view instanceof TextView)) return false;
            String shown = ((TextView) view).getText().toString();
            if (shown.equals(text)) { found[0] = (TextView) view; return true; }
            if (partial[0] == null && shown.contains(text)) partial[0] = (TextView) view;
            return false;
        });
        return found[0] != null ? found[0] : partial[0];
    }

    private View described(String description) {
        View[] found = {null};
        List<View> roots = roots();
        for (int i = roots.size() - 1; i >= 0 && found[0] == null; i--) collect(roots.get(i), view -> {
            if (view.getContentDescription() != null && description.contentEquals(view.getContentDescription())) { found[0] = view; return true; }
            return false;
        });
        return found[0];
    }

    private EditText input(String hint) {
        EditText[] found = {null};
        for (View root : roots()) collect(root, view -> {
            if (view instanceof EditText && ((EditText) view).getHint() != null && ((EditText) view).getHint().toString().contains(hint)) { found[0] = (EditText) view; return true; }
            return false;
        });
        return found[0];
    }

    interface Visit { boolean stop(View view); }

    /** Visits the shown views under {@code view}, depth first; stops when a visit says so. */
    private static boolean collect(View view, Visit visit) {
        if (view.getVisibility() != View.VISIBLE) return false;
        if (visit.stop(view)) return true;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            if (collect(((ViewGroup) view).getChildAt(i), visit)) return true;
        return false;
    }
}
