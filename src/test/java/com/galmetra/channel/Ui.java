package com.galmetra.channel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Drives the app's screens in tests, and plays the other devices through the stand-in. */
final class Ui {
    private Ui() {}

    /**
     * A fresh network folder for this test, so that no node of another test is reachable. Static
     * fields live on between tests in one sandbox, so the transfer services' are reset too.
     */
    static void freshNetwork() throws Exception {
        System.setProperty("channel.network", Files.createTempDirectory("network").toString());
        java.lang.reflect.Field store = TransferService.class.getDeclaredField("store");
        store.setAccessible(true);
        store.set(null, null);
        TransferService.busy = false;
        FolderTransferService.busy = false;
    }

    /** A fresh network with the phone paired to a computer named 书房电脑; returns its folder. */
    static String pairedComputer() throws Exception {
        freshNetwork();
        String computer = device("书房电脑");
        pair(computer);
        return computer;
    }

    static String phone() {
        return RuntimeEnvironment.getApplication().getFilesDir().getAbsolutePath();
    }

    /** Another device: a node of the stand-in on its own folder, named by the folder. */
    static String device(String name) throws Exception {
        File folder = new File(Files.createTempDirectory("device").toFile(), name);
        folder.mkdirs();
        return folder.getAbsolutePath();
    }

    static JSONObject run(String node, JSONObject command) throws Exception {
        return new JSONObject(NativeBridge.messages(node, command.toString()));
    }

    static JSONObject run(String node, String action) throws Exception {
        return run(node, new JSONObject().put("action", action));
    }

    static String id(String node) throws Exception {
        return run(node, "snapshot").getJSONObject("card").getJSONObject("body").getString("node");
    }

    /** Pairs the phone with another device the way the pairing job does it. */
    static void pair(String other) throws Exception {
        String link = run(other, "pair_link").getString("link");
        run(phone(), new JSONObject().put("action", "pair_request").put("link", link));
        run(other, new JSONObject().put("action", "pair_approve").put("node", id(phone())));
        run(phone(), new JSONObject().put("action", "pair_request").put("link", link));
    }

    /**
     * Plays the host for services the app started: each is created and given its start command,
     * as Android would, and the call returns once no transfer service is busy.
     */
    static void services() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        for (Intent intent; (intent = org.robolectric.Shadows.shadowOf(app).getNextStartedService()) != null; ) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            @SuppressWarnings("unchecked")
            org.robolectric.android.controller.ServiceController<? extends android.app.Service> service =
                    org.robolectric.Robolectric.buildService((Class<? extends android.app.Service>) type, intent);
            service.create().startCommand(0, 1);
        }
        long end = System.currentTimeMillis() + 20_000;
        while ((TransferService.busy || FolderTransferService.busy) && System.currentTimeMillis() < end) Thread.sleep(20);
        idle();
    }

    /** Runs the services the app starts until the screen shows the text (20 s at most). */
    static void serve(Activity activity, String expected) throws Exception {
        long end = System.currentTimeMillis() + 20_000;
        while (!screen(activity).contains(expected)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no \"" + expected + "\" in:\n" + screen(activity));
            services();
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
        }
    }

    /** A file of this many bytes, with varying content, in a new folder. */
    static File file(String name, int size) throws Exception {
        File file = new File(Files.createTempDirectory("pick").toFile(), name);
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) data[i] = (byte) (i * 31 + i / 7);
        Files.write(file.toPath(), data);
        return file;
    }

    /** Answers the activity's latest request for a document with this one. */
    static void pickResult(Activity activity, android.net.Uri uri) {
        org.robolectric.shadows.ShadowActivity shadow = org.robolectric.Shadows.shadowOf(activity);
        Intent asked = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(asked, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
    }

    static String text(View view) {
        StringBuilder all = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView) all.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) all.append(text(group.getChildAt(i)));
        }
        return all.toString();
    }

    static String screen(Activity activity) {
        return text(activity.getWindow().getDecorView());
    }

    static void idle() {
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
    }

    /** Lets the app's threads and timers run until the screen shows the text (20 s at most). */
    static void until(Activity activity, String expected) throws Exception {
        long end = System.currentTimeMillis() + 20_000;
        while (!screen(activity).contains(expected)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no \"" + expected + "\" in:\n" + screen(activity));
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
        }
    }

    static View find(View view, String label) {
        if (view.getVisibility() != View.VISIBLE) return null;
        // An entry button shows its title and a description on two lines.
        if (view instanceof TextView && (label.contentEquals(((TextView) view).getText())
                || ((TextView) view).getText().toString().startsWith(label + "\n"))) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks the first view showing exactly this text, waiting until it shows. */
    static void click(Activity activity, String label) throws Exception {
        until(activity, label);
        View view = find(activity.getWindow().getDecorView(), label);
        if (view == null) throw new AssertionError("no button \"" + label + "\" in:\n" + screen(activity));
        // A click on a label inside a card goes to the card that handles it.
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        press(activity, view);
    }

    private static Dialog handled;

    private static void press(Activity activity, View view) {
        settle(activity);
        view.performClick();
        idle();
    }

    /**
     * A screen drops, queues or refuses a tap while its own request runs, so a tap waits until the
     * screen's busy flag is down (10 s at most), running what the request posts without moving
     * the clock, so no poll starts in between.
     */
    private static void settle(android.content.Context screen) {
        while (screen instanceof android.content.ContextWrapper && !(screen instanceof Activity))
            screen = ((android.content.ContextWrapper) screen).getBaseContext();
        try {
            java.lang.reflect.Field busy = screen.getClass().getDeclaredField("busy");
            busy.setAccessible(true);
            long end = System.currentTimeMillis() + 10_000;
            do {
                Thread.sleep(10);
                org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            } while (busy.getBoolean(screen) && System.currentTimeMillis() < end);
        } catch (NoSuchFieldException none) {
            // This screen has no request of its own.
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Clicks the button of the card that shows this title. */
    static void clickIn(Activity activity, String title, String label) throws Exception {
        until(activity, title);
        View card = find(activity.getWindow().getDecorView(), title);
        View button = find((View) card.getParent(), label);
        if (button == null) throw new AssertionError("no \"" + label + "\" beside \"" + title + "\"");
        press(activity, button);
    }

    /** The newest dialog not yet answered by this helper, waiting until it shows (10 s at most). */
    static Dialog dialog() {
        long end = System.currentTimeMillis() + 10_000;
        Dialog latest = ShadowDialog.getLatestDialog();
        while (latest == null || latest == handled || !latest.isShowing()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no new dialog");
            try {
                Thread.sleep(20);
            } catch (InterruptedException stop) {
                throw new AssertionError(stop);
            }
            ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
            latest = ShadowDialog.getLatestDialog();
        }
        return latest;
    }

    /** Types into the latest dialog's field and presses its positive button. */
    static void input(String value) {
        EditText field = (EditText) editText(dialog().getWindow().getDecorView());
        field.setText(value);
        positive();
    }

    /** Every view of the screen, in order. */
    static java.util.List<View> all(Activity activity) {
        java.util.List<View> views = new java.util.ArrayList<>();
        java.util.ArrayDeque<View> next = new java.util.ArrayDeque<>();
        next.add(activity.getWindow().getDecorView());
        while (!next.isEmpty()) {
            View view = next.removeFirst();
            views.add(view);
            if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) next.add(((ViewGroup) view).getChildAt(i));
        }
        return views;
    }

    /** The first view of this type on the screen. */
    static <T extends View> T view(Activity activity, Class<T> type) {
        return view(activity.getWindow().getDecorView(), type);
    }

    static <T extends View> T view(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = view(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The field of the screen whose hint is this text (or the first field, for null). */
    static EditText field(Activity activity, String hint) {
        return (EditText) editText(activity.getWindow().getDecorView(), hint);
    }

    static View editText(View view) {
        return editText(view, null);
    }

    static View editText(View view, String hint) {
        if (view instanceof EditText && (hint == null || hint.contentEquals(((EditText) view).getHint()))) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = editText(group.getChildAt(i), hint);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void positive() {
        AlertDialog dialog = (AlertDialog) dialog();
        settle(dialog.getContext());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        if (!dialog.isShowing()) handled = dialog;
    }

    /** Picks the item of the latest list dialog that starts with the text. */
    static void choose(String prefix) {
        AlertDialog dialog = (AlertDialog) dialog();
        handled = dialog;
        settle(dialog.getContext());
        ListView items = dialog.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (items.getAdapter().getItem(i).toString().startsWith(prefix)) {
                items.performItemClick(items.getChildAt(i), i, items.getItemIdAtPosition(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no item " + prefix);
    }
}
