/*
 * While any activity is started, it polls on the main thread every five seconds. Each poll starts
 * a background thread that takes up to four waiting file items, beginning at a rotating cursor,
 * and asks NativeBridge for the status of each request. An accepted or completed request is handed
 * back to the main thread, which starts TransferService for that one nonce, and the round ends. A
 * declined, expired or missing request has its waiting flag cleared with a status message. The
 * checking flag keeps rounds from overlapping.
 */
package com.galmetra.channel;

import android.content.Intent;

import java.util.ArrayList;

import org.json.JSONObject;

/** Starts queued files when the peer's receive decision arrives. */
final class PendingFileRequests
        implements android.app.Application.ActivityLifecycleCallbacks {
    private final android.app.Application app;
    private final android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * Started-minus-stopped activity count; polling continues only while it is positive.
     */
    private int visible;
    private boolean checking;
    private int cursor;

    /**
     * Reschedules itself only while visible, so the chain dies once the last activity stops.
     */
    private final Runnable poll = new Runnable() {
        @Override public void run() {
            if (visible > 0) {
                check();
                handler.postDelayed(this, 5000);
            }
        }
    };

    private PendingFileRequests(android.app.Application app) { this.app = app; }

    static void start(android.app.Application app) {
        // The instance is referenced only through the application's callback list.
        app.registerActivityLifecycleCallbacks(new PendingFileRequests(app));
    }

    private void check() {
        // Skips the round while either transfer service is busy, and also while a previous round
        // is still running.
        if (checking || TransferService.busy || FolderTransferService.busy) return;
        checking = true;
        new Thread(() -> {
            try {
                OutgoingQueue queue = TransferService.store(app);
                OutgoingQueue.PollBatch batch = OutgoingQueue.pending(queue.snapshot(), cursor, 4);
                // cursor first moves past the whole batch, then to the slot after each item as it
                // is checked. If the loop returns early, the next round resumes right after the
                // item that ended it: with items at 1 and 3 of 5, next is 4, but an acceptance at
                // 1 leaves cursor at 2.
                cursor = batch.next;
                for (int i = 0; i < batch.items.length(); i++) {
                    cursor = batch.nextAfter.get(i);
                    JSONObject item = batch.items.getJSONObject(i);
                    JSONObject manifest = item.getJSONObject("request_manifest");
                    String to = item.getString("recipient");
                    String nonce = item.getString("nonce");
                    org.json.JSONObject result = new org.json.JSONObject(NativeBridge.messages(
                            app.getFilesDir().getAbsolutePath(), new JSONObject()
                                    .put("action", "file_request_status").put("peer", to)
                                    .put("manifest", manifest).toString()));
                    String state = result.optString("state");
                    if (state.equals("accepted") || state.equals("completed")) {
                        handler.post(() -> {
                            try {
                                // Conditions are rechecked on the main thread because visibility,
                                // busy flags or the stored item may have changed during the status
                                // call.
                                if (visible > 0 && !TransferService.busy
                                        && !FolderTransferService.busy
                                        && queue.stillWaiting(item)) {
                                    ArrayList<String> only = new ArrayList<>();
                                    only.add(nonce);
                                    app.startForegroundService(new Intent(app, TransferService.class)
                                            .putExtra("send", true).putExtra("files", true)
                                            .putExtra("peer", to)
                                            .putStringArrayListExtra("onlyNonces", only));
                                }
                            } catch (Exception ignored) {
                                // When starting the service fails, a message is left for the user
                                // instead of retrying.
                                TransferService.message = "对方已同意，打开发送页面后继续";
                            }
                        });
                        // At most one send is started per round.
                        return;
                    }
                    if (state.equals("declined") || state.equals("expired") || state.equals("missing")) {
                        // While a transfer runs, the item is left waiting so a later round checks
                        // it again.
                        if (TransferService.busy) return;
                        // requireWaiting makes the patch apply only if the stored item still
                        // carries the same waiting manifest.
                        queue.patch(item, new JSONObject().put("waiting_confirmation", false).put(
                                "status", state.equals("declined")
                                        ? "对方已拒绝接收；重新发送请重新选择文件"
                                        : state.equals("expired") ? "接收请求已过期，请重新选择文件"
                                                : "接收请求暂不可用，可点击重试"), true);
                    }
                }
            } catch (Exception ignored) {
                // Errors leave the request waiting; the next poll checks it again.
            } finally {
                // Cleared on the main thread, where check reads it.
                handler.post(() -> checking = false);
            }
        }, "channel-receive-confirmation").start();
    }

    @Override public void onActivityStarted(android.app.Activity activity) {
        // The first visible activity starts polling at once; removing pending callbacks first
        // prevents two poll chains.
        if (++visible == 1) { handler.removeCallbacks(poll); handler.post(poll); }
    }
    @Override public void onActivityStopped(android.app.Activity activity) {
        if (--visible == 0) handler.removeCallbacks(poll);
    }
    @Override public void onActivityCreated(android.app.Activity activity, android.os.Bundle state) {}
    @Override public void onActivityResumed(android.app.Activity activity) {}
    @Override public void onActivityPaused(android.app.Activity activity) {}
    @Override public void onActivitySaveInstanceState(android.app.Activity activity, android.os.Bundle state) {}
    @Override public void onActivityDestroyed(android.app.Activity activity) {}
}
