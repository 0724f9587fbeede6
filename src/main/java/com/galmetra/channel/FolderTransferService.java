/*
 * Runs one folder task as a foreground service, driving it through the native bridge on a worker
 * thread. onStartCommand refuses to start without a key or while this service or TransferService
 * is busy. Otherwise it sets the shared static state, shows a notification, takes a wake lock that
 * times out after six hours, and then loops folder_tick until the task is saved, failed or paused,
 * or the pause flag is set. The pause flag can come from the notification action, onTimeout or
 * onDestroy. The finally block always clears busy, releases the wake lock, detaches the
 * notification with the final message and stops the service.
 */
package com.galmetra.channel;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;

import java.util.Locale;

import org.json.JSONObject;

public final class FolderTransferService extends Service {
    /**
     * Static and volatile because the worker thread writes them while other threads read them.
     */
    static volatile boolean busy;
    static volatile String activeKey = "";
    static volatile String message = "";

    private final int notificationId = 414;
    /**
     * Checked once per loop pass, so a pause takes effect only after the current folder_tick call
     * returns.
     */
    private volatile boolean pause;
    private volatile boolean systemTimedOut;
    private PowerManager.WakeLock wake;

    final class LocalBinder extends Binder {
        FolderTransferService owner() { return FolderTransferService.this; }
        boolean wakeHeld() {
            synchronized (FolderTransferService.this) {
                return wake != null && wake.isHeld();
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding works only in debuggable builds; otherwise onBind returns null.
        return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0
            ? new LocalBinder() : null;
    }

    /**
     * The pause action sends an intent with the pause extra back to onStartCommand. While busy and
     * not timed out, the notification is ongoing and shows Pause; afterwards it can be dismissed.
     */
    private Notification notification(String text) {
        PendingIntent open = PendingIntent.getActivity(this, 0,
            new Intent(this, FoldersActivity.class),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent pause = PendingIntent.getService(this, 1,
            new Intent(this, FolderTransferService.class)
                .putExtra("pause", true),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = new Notification.Builder(this, "folder-transfers")
            .setSmallIcon(R.drawable.channel_notification)
            .setContentTitle("私密通道 · 目录传输").setContentText(text).setContentIntent(open)
            .setVisibility(Notification.VISIBILITY_PRIVATE).setOngoing(busy && !systemTimedOut);
        if (busy && !systemTimedOut) {
            builder.addAction(new Notification.Action.Builder(null, "暂停", pause).build());
        }
        return builder.build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int id) {
        // A pause request with no running transfer just stops the service.
        if (intent != null && intent.getBooleanExtra("pause", false)) {
            pause = true;
            if (!busy) stopSelf();
            return START_NOT_STICKY;
        }
        // A second start while busy is ignored and does not replace activeKey.
        if (busy) return START_NOT_STICKY;
        String key = intent == null ? "" : intent.getStringExtra("key");
        // A folder task only starts while no other transfer is running.
        if (key == null || key.isEmpty() || TransferService.busy) {
            message = "请在其他传输结束后继续目录任务";
            stopSelf();
            return START_NOT_STICKY;
        }
        getSystemService(NotificationManager.class).createNotificationChannel(
            new NotificationChannel("folder-transfers", "目录传输",
                NotificationManager.IMPORTANCE_LOW)
        );
        busy = true;
        activeKey = key;
        pause = false;
        systemTimedOut = false;
        message = "正在连接目录来源…";
        startForeground(notificationId, notification(message));
        wake = ((PowerManager) getSystemService(POWER_SERVICE))
            .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "channel:folder-transfer");
        // Timeout is 6 × 60 × 60 × 1000 ms, so the lock releases itself even if the worker never
        // reaches releaseWake.
        wake.acquire(6L * 60 * 60 * 1000);
        new Thread(() -> {
            try {
                call(new JSONObject().put("action", "folder_control")
                    .put("key", key).put("resume", true));
                String state = "";
                while (!pause) {
                    long operationStarted = SystemClock.elapsedRealtime();
                    JSONObject progress = call(new JSONObject().put("action", "folder_tick")
                        .put("key", key));
                    // Throws if the response lacks this task; the catch reports that as resumable.
                    JSONObject task = progress.getJSONObject("tasks").getJSONObject(key);
                    state = task.optString("state");
                    ConnectionDiagnostics.task(this, key, task,
                        SystemClock.elapsedRealtime() - operationStarted);
                    // bytes 1572864 and size 3145728 give "name · 1.5 / 3.0 MiB"; Locale.ROOT
                    // fixes the decimal point.
                    message = task.optString("name") + " · " + String.format(Locale.ROOT,
                        "%.1f / %.1f MiB",
                        task.optLong("bytes") / 1048576.0,
                        task.optLong("size") / 1048576.0
                    );
                    getSystemService(NotificationManager.class).notify(notificationId,
                        notification(message));
                    if (state.equals("saved")) {
                        message = "目录传输已完成";
                        break;
                    }
                    if (state.equals("failed")) {
                        message = "传输未完成：" + task.optString("error");
                        break;
                    }
                    // A pause reported by the native side exits without sending resume false.
                    if (state.equals("paused")) break;
                }
                // Reached when pause was set by the notification, by a timeout or by onDestroy,
                // unless the last tick had already saved or failed the task.
                if (pause && !state.equals("saved") && !state.equals("failed")) {
                    call(new JSONObject().put("action", "folder_control")
                        .put("key", key).put("resume", false));
                    message = systemTimedOut
                        ? "后台时限已到，完整分块保留；打开软件后继续" : "已暂停，完整分块保留";
                }
            } catch (Exception error) {
                message = "传输未完成，可继续：" + error.getMessage();
            } finally {
                busy = false;
                activeKey = "";
                releaseWake();
                // DETACH keeps the notification visible, and the notify below then replaces its
                // text with the final message.
                stopForeground(STOP_FOREGROUND_DETACH);
                getSystemService(NotificationManager.class).notify(notificationId,
                    notification(message));
                stopSelf();
            }
        }, "channel-folder-transfer").start();
        return START_NOT_STICKY;
    }

    /**
     * Sends the files directory and the request JSON to the native bridge; any response without ok
     * true becomes an exception carrying its error text.
     */
    private JSONObject call(JSONObject request) throws Exception {
        JSONObject response = new JSONObject(NativeBridge.messages(
            getFilesDir().getAbsolutePath(), request.toString()));
        if (!response.optBoolean("ok")) throw new Exception(response.optString("error"));
        return response;
    }

    /**
     * Synchronized with LocalBinder.wakeHeld; the isHeld check lets the finally block, onTimeout
     * and onDestroy all call it safely.
     */
    private synchronized void releaseWake() {
        if (wake != null && wake.isHeld()) wake.release();
    }

    @Override
    public void onTimeout(int startId, int fgsType) {
        pause = true;
        systemTimedOut = true;
        message = "后台时限已到，完整分块保留；打开软件后继续";
        stopSelf();
        releaseWake();
        stopForeground(STOP_FOREGROUND_DETACH);
        new Thread(() -> {
            try {
                ConnectionDiagnostics.append(getFilesDir(), new JSONObject()
                    .put("schema", 1)
                    .put("event", "folder_service_timeout")
                    .put("time_ms", System.currentTimeMillis())
                    .put("monotonic_ms", android.os.SystemClock.elapsedRealtime())
                    .put("fgs_type", fgsType));
            } catch (Exception ignored) {}
        }, "channel-folder-timeout-log").start();
    }

    @Override
    public void onDestroy() {
        // Stops the worker loop after its current tick even when the service is destroyed without
        // a pause request.
        pause = true;
        releaseWake();
        super.onDestroy();
    }
}
