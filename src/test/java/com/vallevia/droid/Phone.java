package com.vallevia.droid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Plays the phone around the app: starts the launcher, runs the services the app starts, waits. */
final class Phone {
    final Application app = RuntimeEnvironment.getApplication();
    final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();

    /** Each test's app gets its own Vallevia, as a new process would. */
    Phone() {
        // Animations are off on this phone, as on a test device, so no endless one holds up idle().
        android.animation.ValueAnimator.setDurationScale(0f);
        try {
            java.lang.reflect.Field instance = Vallevia.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        Vallevia.init(app);
    }

    /** Ends the process: its screens go, so none of them lives on into the next test, then its services. */
    void close() {
        for (ActivityController<? extends Activity> controller : controllers.values()) controller.close();
        stopServices();
    }

    /** The services go, and with them the engine. */
    void stopServices() {
        for (ServiceController<? extends Service> controller : services.values()) {
            if (destroyed.add(controller)) controller.destroy();
        }
        Engine.stop(5000);
    }

    HomeActivity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, launcher).setup();
        controllers.put(home.get(), home);
        pump();
        return home.get();
    }

    /** Launches the app and waits until Home shows the engine up. */
    HomeActivity start() {
        HomeActivity home = launch();
        until("the engine", () -> find(home, "Disconnected") != null);
        return home;
    }

    /** Imports a file through the servers screen's Add → Import from file. */
    void importFile(Activity servers, String name, String content) throws java.io.IOException {
        File file = new File(app.getCacheDir(), name);
        java.nio.file.Files.write(file.toPath(), content.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        tap(servers, "Add");
        answer("Import from file");
        pick(servers, file);
    }

    /** Starts an activity the way the app asked for it, and brings it up. */
    <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.put(controller.get(), controller);
        pump();
        return controller.get();
    }

    private final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();

    /** The user leaves the screen and comes back to it. */
    void revisit(Activity activity) {
        controllers.get(activity).pause().stop().restart().start().resume();
        pump();
    }

    /** The user leaves the screen for another on top of it. */
    void leave(Activity activity) {
        controllers.get(activity).pause().stop();
        pump();
    }

    /** The user goes Back from the screen on top to the one under it, which had been left. */
    void back(Activity top, Activity under) {
        top.finish();
        controllers.get(under).restart().start().resume();
        pump();
    }

    /** The next activity the given one started, brought up. */
    Activity next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return open(type, intent);
    }

    /** Runs what the main looper holds and creates or commands each service the app started. */
    @SuppressWarnings("unchecked")
    void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(started.getComponent().getClassName());
                ServiceController<? extends Service> controller = services.get(type);
                if (controller == null || shadowOf(controller.get()).isStoppedBySelf()) {
                    controller = Robolectric.buildService(type, started).create();
                    services.put(type, controller);
                }
                controller.withIntent(started).startCommand(0, 1);
            } catch (ClassNotFoundException missing) {
                throw new AssertionError("no such service: " + started.getComponent(), missing);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        for (ServiceController<? extends Service> controller : services.values()) {
            if (shadowOf(controller.get()).isStoppedBySelf() && !destroyed.contains(controller)) {
                destroyed.add(controller);
                controller.destroy();
            }
        }
    }

    private final java.util.Set<Object> destroyed = new java.util.HashSet<>();

    /** Pumps until the condition holds, or fails after the timeout. */
    void until(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            pump();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
            // The app's clock runs with the real one.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** The first view under the activity whose text equals the given text, or null. */
    View find(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    static View find(View view, String text) {
        List<View> found = all(view, v -> matches(v, text));
        return found.isEmpty() ? null : found.get(0);
    }

    /** Taps the view showing the text, or its nearest clickable parent. */
    void tap(Activity activity, String text) { tap(activity.getWindow().getDecorView(), text); }

    void tap(View root, String text) {
        View view = clickable(root, text);
        if (view == null) view = find(root, text);
        if (view == null) throw new AssertionError("no view shows " + text);
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        pump();
    }

    /** A view showing the text that takes taps itself, such as a button under a title of the same words. */
    static View clickable(View view, String text) {
        List<View> found = all(view, v -> matches(v, text) && v.isClickable());
        return found.isEmpty() ? null : found.get(0);
    }

    static boolean matches(View view, String text) {
        return view instanceof TextView && text.equals(((TextView) view).getText().toString())
                || view.getVisibility() == View.VISIBLE && text.equals(String.valueOf(view.getContentDescription()));
    }

    /** The latest dialog's views. */
    View dialog() { return ShadowDialog.getLatestDialog().getWindow().getDecorView(); }

    /** Taps the text in the latest dialog. */
    void answer(String text) { tap(dialog(), text); }

    /** Types into the latest dialog's text field. */
    void type(String text) { first(dialog(), EditText.class).setText(text); }

    static <T extends View> T first(View view, Class<T> type) {
        List<View> found = all(view, type::isInstance);
        return found.isEmpty() ? null : type.cast(found.get(0));
    }

    /** The views under root that pass the test, in tree order. */
    static List<View> all(View root, Predicate<View> test) {
        List<View> out = new ArrayList<>();
        if (test.test(root)) out.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(all(((ViewGroup) root).getChildAt(i), test));
        }
        return out;
    }

    /** What the activity last asked to have answered, or null (its plain starts are recorded there too). */
    ShadowActivity.IntentForResult asked(Activity activity) {
        ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        while (next != null && next.requestCode < 0) next = shadowOf(activity).getNextStartedActivityForResult();
        return next;
    }

    /** Answers the document picker the activity opened with the file. */
    void pick(Activity activity, File file) {
        shadowOf(activity).receiveResult(asked(activity).intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        pump();
    }

    /** Taps (or long-presses) the list row showing the text. */
    void item(Activity activity, String text, boolean hold) {
        ListView list = first(activity.getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (find(row, text) == null) continue;
            int position = list.getPositionForView(row);
            if (hold) list.getOnItemLongClickListener().onItemLongClick(list, row, position, 0);
            else list.performItemClick(row, position, 0);
            pump();
            return;
        }
        throw new AssertionError("no row shows " + text);
    }

    void screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File("target", name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
