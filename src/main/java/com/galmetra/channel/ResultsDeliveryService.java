/*
 * Runs ResultsDelivery as a foreground service holding a partial wake lock, updating one
 * notification that opens ResultsActivity. schedule is the entry point: it queues job 817 as a
 * fallback, records a diagnostic event, then tries to start this service. A start request that
 * arrives while a worker runs sets rerun, and the main-thread cleanup after each pass starts
 * another pass instead of stopping. The stop flag, set by onDestroy or onTimeout, ends the current
 * pass and blocks a rerun.
 */
package com.galmetra.channel;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class ResultsDeliveryService extends Service {
  private final AtomicBoolean stop = new AtomicBoolean();
  private PowerManager.WakeLock wake;
  private boolean started;
  private boolean rerun;
  private int latestStartId;

  static void schedule(Context context) {
    schedule(context, false);
  }
  static void schedule(Context context, boolean networkRecovery) {
    Context app = context.getApplicationContext();
    try {
      JobScheduler scheduler = app.getSystemService(JobScheduler.class);
      // On network recovery, replace the pending job unless the worker is
      // already running.
      if (scheduler.getPendingJob(817) == null || (networkRecovery && !ResultsDelivery.RUNNING.get())) {
        // Reusing id 817 replaces any pending job; the 15-minute override deadline runs it even
        // without a network, and failed runs back off from one minute, doubling.
        scheduler.schedule(new JobInfo.Builder(817,
            new ComponentName(app, ResultsDeliveryJob.class))
          .setMinimumLatency(networkRecovery ? 0 : 60_000)
          .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
          .setOverrideDeadline(15 * 60_000)
          .setBackoffCriteria(60_000, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
          .build());
      }
    } catch (RuntimeException ignored) {}
    try { ApplicationAccessDiagnostics.record(app, new JSONObject().put("event", "result_schedule").put("network_recovery", networkRecovery).put("worker_running", ResultsDelivery.RUNNING.get())); } catch (Exception ignored) {}
    try {
      // A start from the background can be refused; the job scheduled above then remains the path
      // to delivery.
      app.startForegroundService(new Intent(app, ResultsDeliveryService.class));
    } catch (RuntimeException background) {
      Log.i("ChannelResults", "Background delivery deferred; durable copy retained");
    }
  }

  private Notification notification(String text) {
    NotificationManager manager = getSystemService(NotificationManager.class);
    manager.createNotificationChannel(new NotificationChannel("app-results",
        "应用成果同步", NotificationManager.IMPORTANCE_LOW));
    PendingIntent open = PendingIntent.getActivity(this, 817,
      new Intent(this, ResultsActivity.class),
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    return new Notification.Builder(this, "app-results")
      .setSmallIcon(R.drawable.channel_notification)
      .setContentTitle("私密通道 · 应用成果")
      .setContentText(text)
      .setContentIntent(open)
      .setVisibility(Notification.VISIBILITY_PRIVATE)
      .setOngoing(true)
      .build();
  }

  @Override public IBinder onBind(Intent intent) { return null; }

  @Override public int onStartCommand(Intent intent, int flags, int id) {
    latestStartId = id;
    // Called on every start, including reruns, because a service started with
    // startForegroundService must promptly promote itself; id 817 keeps a single notification.
    startForeground(817, notification("正在检查待同步成果…"));
    if (started) { rerun = true; return START_NOT_STICKY; }
    startWorker();
    return START_NOT_STICKY;
  }

  private void startWorker() {
    started = true;
    rerun = false;
    stop.set(false);
    PowerManager power = (PowerManager) getSystemService(Context.POWER_SERVICE);
    wake = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "channel:app-results");
    // The 30-minute timeout frees the lock if the worker hangs; the cleanup releases it sooner.
    wake.acquire(30 * 60_000L);
    new Thread(() -> {
      try {
        ResultsDelivery.run(this, stop, text ->
          getSystemService(NotificationManager.class).notify(
            817, notification(text)));
      } finally {
        // Posting to the main looper keeps started, rerun and wake on the thread that runs
        // onStartCommand.
        new Handler(Looper.getMainLooper()).post(() -> {
          if (wake != null && wake.isHeld()) wake.release();
          started = false;
          // Run again if another start request arrived while the worker ran.
          if (rerun && !stop.get()) { startWorker(); return; }
          stopForeground(STOP_FOREGROUND_REMOVE);
          // stopSelf with latestStartId does nothing if a newer start arrived meanwhile.
          stopSelf(latestStartId);
        });
      }
    }, "channel-app-results").start();
  }

  @Override public void onDestroy() { stop.set(true); super.onDestroy(); }

  /**
   * Setting stop lets the worker end and prevents a rerun when the foreground time limit is
   * reached.
   */
  @Override public void onTimeout(int startId, int fgsType) {
    stop.set(true);
    stopSelf();
  }
}
