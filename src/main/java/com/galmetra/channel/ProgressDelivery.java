package com.galmetra.channel;

import android.content.Context;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Hands stored personal progress records to their receiving computers. schedule is cheap, never
 * throws and may be called from any thread: the delivery runs on its own thread, and calls that
 * arrive while it runs make it run once more afterwards. Records stay on this device until their
 * receiver has approved the namespace, and go out on a later schedule (app start, a validated
 * network, the next put or get, a new grant).
 */
final class ProgressDelivery {
    private static final AtomicBoolean RUNNING = new AtomicBoolean();
    private static final AtomicBoolean AGAIN = new AtomicBoolean();

    private ProgressDelivery() {}

    static void schedule(Context context) {
        Context app = context.getApplicationContext();
        AGAIN.set(true);
        if (!RUNNING.compareAndSet(false, true)) return;
        try {
            new Thread(() -> {
                try {
                    while (AGAIN.getAndSet(false)) deliver(app);
                } finally {
                    RUNNING.set(false);
                    if (AGAIN.get()) schedule(app);
                }
            }, "channel-progress-delivery").start();
        } catch (RuntimeException refused) {
            RUNNING.set(false);
        }
    }

    private static void deliver(Context app) {
        try {
            JSONObject reply = new JSONObject(NativeBridge.messages(app.getFilesDir().getAbsolutePath(),
                    "{\"action\":\"progress_deliver\"}"));
            ApplicationAccessDiagnostics.record(app, new JSONObject().put("event", "progress_delivery")
                    .put("ok", reply.optBoolean("ok")).put("delivered", reply.optInt("delivered"))
                    .put("pending", reply.optInt("pending")));
        } catch (Exception ignored) {
            // Records stay stored; the next schedule tries again.
        }
    }
}
