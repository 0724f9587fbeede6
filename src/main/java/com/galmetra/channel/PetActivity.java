/*
 * Shows one pet that lives on only one of the user's devices, and lets the user call it to this
 * device, pat it, feed it or adopt one. A 600 ms main-thread tick runs between onResume and
 * onPause; it hides the drawing once its display window lapses and calls refresh, which runs a
 * "pet_snapshot" query on a single background worker and renders the result back on the UI thread.
 * Button presses go through act, which sets actionPending so polling is skipped until that
 * action's own reply is rendered or its error shown. Each request goes through query, which wraps
 * NativeBridge.messages.
 */
package com.galmetra.channel;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class PetActivity extends Activity {

    private TextView title, status, stats;
    private CatView cat;
    private Button call, pat, feed, create;
    private EditText name;

    /**
     * One worker thread runs snapshots and actions one after another, so an action submitted
     * during a refresh waits for that refresh to finish.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * active is true only between onResume and onPause; actionPending blocks both refresh and a
     * second act call; configured holds the value from the last rendered snapshot.
     */
    private boolean active, configured, actionPending;
    /**
     * Volatile because the worker clears it in a finally block while the main thread reads it.
     */
    private volatile boolean refreshing;
    /**
     * Sequence of the pet head last rendered, or -1 when there was no pet; a change lets render
     * drop a stale action error.
     */
    private long lastSequence = -1;
    private String actionError;
    /**
     * Deadline on the elapsedRealtime clock after which tick hides the cat; onPause sets it to 0.
     */
    private long visibleUntil;

    /**
     * Static drawing of the pet, shown only while it is present on this device.
     */
    private final class CatView extends View {
        /**
         * One Paint is shared by every shape, so any change of style must be undone; the mouth
         * switches to STROKE and goes back to FILL afterwards.
         */
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        CatView() {
            super(PetActivity.this);
            setContentDescription("一只小猫");
        }

        /**
         * Always resets the style to FILL, which the ear path later relies on because it draws
         * with the current style.
         */
        private void oval(Canvas canvas, int color, float left, float top, float right, float bottom) {
            paint.setColor(color);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawOval(left, top, right, bottom, paint);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            // Fits a 280 by 250 design box into the view and keeps its aspect ratio; for a 560 by
            // 800 view, scale is min(2.0, 3.2) = 2.0, so the drawing is 560 wide and originX is 0.
            final float scale = Math.min(getWidth() / 280.0f, getHeight() / 250.0f);
            canvas.save();
            // The drawing is centred horizontally, but its top is a fixed 8 px below the view's
            // top, before scaling.
            float originX = (getWidth() - 280.0f * scale) / 2.0f;
            float originY = 8.0f;
            canvas.translate(originX, originY);
            canvas.scale(scale, scale);

            int furDark = Color.rgb(243, 198, 142);
            int line = Color.rgb(58, 72, 90);

            // Shapes are painted in order, and later ones cover earlier ones, so this shadow under
            // the feet comes first.
            oval(canvas, Color.rgb(218, 228, 238), 60, 224, 220, 235);

            oval(canvas, furDark, 81, 117, 199, 229);
            oval(canvas, Color.rgb(255, 242, 223), 109, 151, 171, 219);

            // The ear polygon is drawn before the head oval so the head covers the ears' inner
            // base.
            Path ears = new Path();
            ears.moveTo(75, 100);
            ears.lineTo(69, 30);
            ears.lineTo(123, 72);
            ears.lineTo(162, 72);
            ears.lineTo(210, 30);
            ears.lineTo(204, 103);
            ears.close();
            paint.setColor(furDark);
            canvas.drawPath(ears, paint);

            oval(canvas, furDark, 72, 57, 208, 167);
            oval(canvas, line, 107, 104, 117, 119);
            oval(canvas, line, 163, 104, 173, 119);

            paint.setColor(line);
            paint.setStrokeWidth(3);
            paint.setStyle(Paint.Style.STROKE);
            Path mouth = new Path();
            mouth.moveTo(134, 129);
            mouth.lineTo(140, 134);
            mouth.lineTo(146, 129);
            mouth.moveTo(140, 134);
            mouth.lineTo(140, 142);
            canvas.drawPath(mouth, paint);
            // Restores FILL so the paw ovals and the next onDraw do not inherit the stroke style.
            paint.setStyle(Paint.Style.FILL);

            oval(canvas, furDark, 81, 215, 125, 233);
            oval(canvas, furDark, 155, 215, 199, 233);
            
            // Undoes the translate and scale so nothing drawn later in this canvas is shifted.
            canvas.restore();
        }
    }

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Returning without reposting ends the loop; onResume starts it again.
            if (!active) return;
            // Uses elapsedRealtime so a change of the wall clock cannot keep the cat shown or hide
            // it early.
            if (SystemClock.elapsedRealtime() > visibleUntil) cat.setVisibility(View.GONE);
            refresh();
            handler.postDelayed(this, 600);
        }
    };

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // The native side is initialized before any query can run, since tick only starts in
        // onResume.
        NativeBridge.initialize(getApplicationContext());

        LinearLayout root = ChannelUi.screen(this, "我的宠物",
                "同一只宠物，只在我的一台设备上陪伴。", 0);

        title = ChannelUi.text(this, root, "团团", 26);
        status = ChannelUi.text(this, root, "正在看看它在哪里…", 14);

        cat = new CatView();
        root.addView(cat, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (280 * getResources().getDisplayMetrics().density)));
        // Stays hidden until a snapshot reports the pet as visible here.
        cat.setVisibility(View.GONE);

        call = ChannelUi.button(this, root, "呼唤到这台设备", () -> act("pet_call"));
        ChannelUi.primary(this, call);
        // Stays disabled until render learns the device is configured.
        call.setEnabled(false);
        pat = ChannelUi.button(this, root, "摸摸它", () -> act("pet_pat"));
        feed = ChannelUi.button(this, root, "喂一口", () -> act("pet_feed"));
        stats = ChannelUi.text(this, root, "", 13);

        name = new EditText(this);
        name.setSingleLine();
        name.setText("团团");
        root.addView(name);
        create = ChannelUi.button(this, root, "领养", () -> act("pet_create"));

        ChannelUi.button(this, root, "管理我的设备",
                () -> startActivity(new Intent(this, PeopleActivity.class)));
        ChannelUi.text(this, root, "原设备离线时需要等待。名字、摸摸和喂食记录会跟着它一起移动，不会在另一台设备复制一只。",
                13);
    }

    private void refresh() {
        // Skips this poll if a snapshot is still running or an action's reply is awaited, so
        // replies cannot overwrite each other out of order.
        if (refreshing || actionPending) return;
        refreshing = true;
        worker.execute(() -> {
            try {
                final JSONObject state = query("pet_snapshot", "");
                runOnUiThread(() -> {
                    // Drops the result if the screen paused or an action started while the query
                    // ran.
                    if (active && !actionPending) render(state);
                });
            } catch (final Exception error) {
                runOnUiThread(() -> {
                    if (active && !actionPending) {
                        cat.setVisibility(View.GONE);
                        // An action error from earlier stays on screen in place of the generic
                        // message.
                        status.setText(actionError != null ? actionError
                                : "暂时无法确认它的位置，请稍后再试。");
                    }
                });
            } finally {
                // Runs on the worker even after a failure, so polling is never blocked for good.
                refreshing = false;
            }
        });
    }

    /**
     * Sends {action, name} with the app's files directory; a reply without a true "ok" becomes an
     * exception whose message is the reply's "error" text, empty if that is absent.
     */
    private JSONObject query(String action, String petName) throws Exception {
        JSONObject request = new JSONObject().put("action", action).put("name", petName);
        JSONObject response = new JSONObject(NativeBridge.messages(
                getFilesDir().getAbsolutePath(), request.toString()));
        if (!response.optBoolean("ok")) throw new Exception(response.optString("error"));
        return response;
    }

    private void render(JSONObject state) {
        configured = state.optBoolean("configured");
        boolean visible = state.optBoolean("visible");
        JSONObject head = state.optJSONObject("head");
        long sequence = head == null ? -1 : head.optLong("sequence");
        // An action error survives polls only while the pet's sequence stays the same and the
        // device is configured; for example, after a failed call at sequence 5, a snapshot at 5
        // keeps the message and one at 6 clears it.
        if (sequence != lastSequence || !configured) actionError = null;
        lastSequence = sequence;

        // Adoption is offered only when configured, no pet exists yet, and this device's node is
        // the controller.
        boolean canCreate = configured && head == null
                && state.optString("controller").equals(state.optString("node"));
        name.setVisibility(canCreate ? View.VISIBLE : View.GONE);
        create.setVisibility(canCreate ? View.VISIBLE : View.GONE);
        enableActions();

        pat.setVisibility(visible ? View.VISIBLE : View.GONE);
        feed.setVisibility(visible ? View.VISIBLE : View.GONE);

        title.setText(head == null ? "我的宠物" : head.optString("name"));
        status.setText(actionError != null ? actionError
                : !configured ? "先设置“我的设备”，再到主设备领养。"
                : head == null ? "还没有领养宠物。"
                : visible ? "它在这台手机陪着你。" : "它在你的另一台设备上，呼唤它过来吧。");

        // Caps the display window at 1800 ms: a deadline 5 s ahead gives 1800, 300 ms ahead gives
        // 300, and a past deadline gives a negative value, which hides the cat. Only repeated
        // snapshots keep it shown.
        long duration = Math.min(1800L, state.optLong("visible_until_ms") - System.currentTimeMillis());
        visibleUntil = SystemClock.elapsedRealtime() + Math.max(0L, duration);
        cat.setVisibility(visible && duration > 0 && active ? View.VISIBLE : View.GONE);
        stats.setText(head == null ? "" : "摸摸 " + head.optLong("affection")
                + " 次 · 喂食 " + head.optLong("meals") + " 次");
    }

    private void enableActions() {
        // Calling also requires a configured device; the other buttons only wait for the pending
        // action.
        call.setEnabled(configured && !actionPending);
        pat.setEnabled(!actionPending);
        feed.setEnabled(!actionPending);
        create.setEnabled(!actionPending);
    }

    private void act(String action) {
        if (actionPending) return;
        actionPending = true;
        actionError = null;
        // The name is read on the UI thread before the task goes to the worker.
        String petName = name.getText().toString();
        enableActions();
        status.setText(action.equals("pet_call") ? "正在呼唤，等待原设备确认…" : "正在保存…");
        worker.execute(() -> {
            try {
                JSONObject state = query(action, petName);
                runOnUiThread(() -> {
                    actionPending = false;
                    // On success the reply is rendered as a snapshot, so the screen updates
                    // without waiting for the next tick.
                    actionError = null;
                    if (active) render(state);
                });
            } catch (final Exception error) {
                runOnUiThread(() -> {
                    actionPending = false;
                    // Falls back to a generic message only when the exception has no message at
                    // all.
                    actionError = error.getMessage() == null ? "操作未完成，请稍后重试。"
                            : error.getMessage();
                    if (active) {
                        status.setText(actionError);
                        enableActions();
                    }
                });
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        active = true;
        // Posting at once gives an immediate refresh instead of waiting 600 ms.
        handler.post(tick);
    }

    @Override
    public void onPause() {
        active = false;
        // Zeroing the deadline and hiding the view means the cat is never left shown while paused;
        // results still in flight are ignored because active is false.
        visibleUntil = 0;
        cat.setVisibility(View.GONE);
        handler.removeCallbacks(tick);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // shutdown lets queued tasks finish, and their UI callbacks check active before touching
        // views.
        worker.shutdown();
        super.onDestroy();
    }
}
