/*
 * Records connection diagnostics as newline-delimited JSON rows in up to four rotating files of
 * about 1 MiB each under the app's files directory, and exports them. start() begins a
 * self-rescheduling sampler whose delay comes from DiagnosticCadence and which restarts whenever
 * an activity starts. sample(), task() and command() each build a row and pass it to append().
 * Every value they copy from native status, tasks or command replies goes through a type check, a
 * regex or a fixed word list first. The synchronized static methods share RUN, previous and the
 * segment files, so appends, rotation and export don't interleave.
 */
package com.galmetra.channel;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.TreeSet;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ConnectionDiagnostics {
  static final int SEGMENTS = 4;
  static final long SEGMENT_BYTES = 1024L * 1024L;
  /**
   * Random per-process identifier put into every row, so the rows from one process lifetime can be
   * grouped in an export.
   */
  private static final String RUN = UUID.randomUUID().toString();
  private static boolean started;
  /**
   * Elapsed-realtime of the last sample that was written; 0 means none yet, which makes the next
   * row report since_sample_ms as 0.
   */
  private static long previous;
  private static final DiagnosticCadence CADENCE = new DiagnosticCadence();

  static synchronized void start(final Context context, final Handler handler) {
    // Repeat calls return here, so only one lifecycle callback and one sampler Runnable are
    // installed per process.
    if (started) return;
    started = true;
    final Runnable sampler = new Runnable() {
      public void run() {
        sample(context, "sample");
        // Reschedules itself. The delay comes from CADENCE, given whether any transfer or results
        // delivery is running and whether source hosting is enabled.
        handler.postDelayed(this, CADENCE.interval(
            FolderTransferService.busy || TransferService.busy || ResultsDelivery.RUNNING.get(),
            SourceHostingService.enabled(context)));
      }
    };
    Application application = (Application) context.getApplicationContext();
    application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
      public void onActivityCreated(Activity a, Bundle b) {}
      public void onActivityStarted(Activity a) {
        CADENCE.started();
        // Removing the pending run before posting keeps a single sampler chain, and a sample is
        // taken right away when any activity starts.
        handler.removeCallbacks(sampler);
        handler.post(sampler);
      }
      public void onActivityResumed(Activity a) {}
      public void onActivityPaused(Activity a) {}
      // Each stop is reported to CADENCE, balancing the started() calls above.
      public void onActivityStopped(Activity a) { CADENCE.stopped(); }
      public void onActivitySaveInstanceState(Activity a, Bundle b) {}
      public void onActivityDestroyed(Activity a) {}
    });
    sample(context, "process_start");
    // The first scheduled delay passes false for the busy flag rather than reading the transfer
    // services.
    handler.postDelayed(sampler, CADENCE.interval(false, SourceHostingService.enabled(context)));
  }

  /**
   * Numeric keys that copyNumbers carries over from status objects; any other key is dropped.
   */
  private static final String[] COUNTERS = {
      "tx_bytes", "rx_bytes", "rtt_ms", "tx_datagrams", "lost_packets", "lost_bytes", "cwnd",
      "mtu", "probes", "failed_probes", "read_retries", "loaded_peers", "cached_probes",
      "readonly_retries", "acked", "resumed", "total", "elapsed_ms", "no_ack_ms", "average_bps",
      "automatic_retries", "inbound_accepted", "inbound_rejected", "inbound_requests",
      "initial_read_retries", "provided_requests", "provided_failures", "provided_bytes"};

  /**
   * Builds a reduced copy of a transport status. It keeps the route only if it is one of four
   * known values (else "unknown"), numeric counters, and well-formed request, relay and path
   * entries. Nothing from raw is copied without a regex or type check.
   */
  static JSONObject safeStatus(JSONObject raw) throws JSONException {
    JSONObject result = new JSONObject();
    String route = raw.optString("route");
    result.put("route", route.matches("direct|relay|disconnected|unknown") ? route : "unknown");
    copyNumbers(raw, result);
    JSONArray requests = raw.optJSONArray("requests");
    JSONArray safeRequests = new JSONArray();
    if (requests != null) {
      // Only the last 128 requests are kept. With 200 entries the loop starts at index 72 and
      // copies 72 to 199; with fewer than 128 it starts at 0.
      for (int index = Math.max(0, requests.length() - 128); index < requests.length(); index++) {
        JSONObject item = requests.optJSONObject(index);
        if (item != null) {
          String request = item.optString("request");
          String digest = item.optString("peer_digest");
          String stage = item.optString("stage");
          // An entry is dropped unless the request id is 32 lowercase hex digits, the digest is
          // 16, and the stage is a known name. A negative elapsed_ms is clamped to 0.
          if (request.matches("[a-f0-9]{32}") && digest.matches("[a-f0-9]{16}") &&
              stage.matches("start|cached_connection|dial|connected|open_stream|request_written_waiting_response|response_received|complete|failed|cancelled_or_deadline")) {
            safeRequests.put(new JSONObject().put("request", request)
                .put("peer_digest", digest).put("stage", stage)
                .put("elapsed_ms", Math.max(0, item.optLong("elapsed_ms"))));
          }
        }
      }
    }
    result.put("requests", safeRequests);
    // Each of these sections, when present, is reduced to its numeric counters only.
    for (String section : new String[]{"address_cache", "connection_recovery", "transfer",
        "incoming", "provided"}) {
      JSONObject source = raw.optJSONObject(section);
      if (source != null) {
        JSONObject safe = new JSONObject();
        copyNumbers(source, safe);
        result.put(section, safe);
      }
    }
    JSONArray homes = raw.optJSONArray("home_relays");
    JSONArray safeHomes = new JSONArray();
    if (homes != null) {
      // At most the first eight home relays are kept. Each keeps only its provider class and three
      // flags, which default to false when absent.
      for (int index = 0; index < Math.min(homes.length(), 8); index++) {
        JSONObject source = homes.optJSONObject(index);
        if (source != null) {
          String provider = source.optString("provider");
          safeHomes.put(new JSONObject()
              .put("provider", provider.matches("public-iroh|custom-relay") ? provider : "unknown")
              .put("connected", source.optBoolean("connected"))
              .put("has_error", source.optBoolean("has_error"))
              .put("admission_denied", source.optBoolean("admission_denied")));
        }
      }
    }
    result.put("home_relays", safeHomes);
    JSONArray paths = raw.optJSONArray("paths");
    JSONArray safePaths = new JSONArray();
    if (paths != null) {
      // Paths are capped at eight as well, keeping counters, the selected flag, and provider and
      // kind mapped onto fixed values.
      for (int index = 0; index < Math.min(paths.length(), 8); index++) {
        JSONObject source = paths.optJSONObject(index);
        if (source != null) {
          JSONObject safe = new JSONObject();
          copyNumbers(source, safe);
          safe.put("selected", source.optBoolean("selected"));
          String provider = source.optString("provider");
          safe.put("provider", provider.matches("direct|public-iroh|custom-relay") ? provider : "unknown");
          String kind = source.optString("kind");
          safe.put("kind", kind.matches("direct|relay") ? kind : "unknown");
          safePaths.put(safe);
        }
      }
    }
    return result.put("paths", safePaths);
  }

  /**
   * Copies a key only when its value is a JSON number, so a numeric string or null stays out; keys
   * outside COUNTERS are never read.
   */
  private static void copyNumbers(JSONObject source, JSONObject destination) throws JSONException {
    for (String key : COUNTERS) {
      Object value = source.opt(key);
      if (value instanceof Number) destination.put(key, value);
    }
  }

  /**
   * Writes one snapshot row for an allow-listed event, combining the reduced native status, the
   * active network's capabilities and power and battery state. Any exception, including a failed
   * append, is swallowed and leaves previous unchanged. The next row's since_sample_ms then also
   * spans the missed sample.
   */
  static synchronized void sample(Context context, String event) {
    try {
      if (!event.matches("sample|process_start|available|lost|capabilities|link_properties|power_connected|power_disconnected|screen_on|screen_off|user_present|idle_mode_changed")) return;
      long now = SystemClock.elapsedRealtime();
      JSONObject row = new JSONObject().put("schema", 1).put("event", event)
          .put("run", RUN).put("time_ms", System.currentTimeMillis()).put("monotonic_ms", now)
          .put("since_sample_ms", previous == 0 ? 0 : now - previous)
          .put("version_code", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode)
          .put("transport", safeStatus(new JSONObject(NativeBridge.status())));
      ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
      Network network = manager.getActiveNetwork();
      NetworkCapabilities caps = manager.getNetworkCapabilities(network);
      // available only means an active network exists; the other network fields are added only
      // when its capabilities can be read.
      JSONObject state = new JSONObject().put("available", network != null);
      if (caps != null) {
        state.put("validated", caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
            .put("vpn", caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN))
            .put("metered", !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED))
            .put("type", caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? "wifi"
                : caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? "cellular"
                : caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ? "ethernet" : "other");
      }
      PowerManager power = context.getSystemService(PowerManager.class);
      row.put("power", new JSONObject().put("interactive", power.isInteractive())
          .put("save_mode", power.isPowerSaveMode()).put("idle_mode", power.isDeviceIdleMode())
          .put("charging", context.getSystemService(BatteryManager.class).isCharging())
          .put("idle_exempt", power.isIgnoringBatteryOptimizations(context.getPackageName())));
      row.put("network", state);
      append(context.getFilesDir(), row);
      // Advanced only after the row is stored.
      previous = now;
    } catch (Exception ignored) {
    }
  }

  /**
   * Appends one JSON line to segment-0 and rotates when that would pass SEGMENT_BYTES. This keeps
   * at most SEGMENTS files, roughly 4 MiB in total.
   */
  static synchronized void append(File files, JSONObject row) throws IOException {
    File directory = new File(files, "connection-diagnostics-v1");
    if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Diagnostic directory unavailable");
    byte[] bytes = (row.toString() + "\n").getBytes(StandardCharsets.UTF_8);
    // Rows over 16 KiB are rejected rather than written, keeping each segment close to its cap.
    if (bytes.length > 16 * 1024) throw new IOException("Diagnostic entry too large");
    File current = new File(directory, "segment-0.jsonl");
    // Shift segments up by one when the current one is full; the oldest is overwritten.
    if (current.length() + bytes.length > SEGMENT_BYTES) {
      // Moving from the highest index down frees each destination before it is filled: 2 replaces
      // the oldest at 3, then 1 goes to 2, then 0 goes to 1. For example, a 700-byte row on a
      // 1,048,000-byte segment-0 gives 1,048,700, which is over 1,048,576, so rotation runs.
      for (int index = SEGMENTS - 1; index > 0; index--) {
        File source = new File(directory, "segment-" + (index - 1) + ".jsonl");
        if (source.exists()) Files.move(source.toPath(),
            new File(directory, "segment-" + index + ".jsonl").toPath(),
            StandardCopyOption.REPLACE_EXISTING);
      }
    }
    // Append mode; after a rotation segment-0 no longer exists and is created fresh here.
    try (FileOutputStream output = new FileOutputStream(current, true)) {
      output.write(bytes);
    }
  }

  /**
   * Builds a folder_step row for a transfer task. The key is kept only if it is 64 lowercase hex
   * digits, along with numeric progress fields, kind and state from a fixed word list, an error
   * class, and the task's own counters via safeStatus.
   */
  static JSONObject safeTask(String key, JSONObject task, long elapsed) throws JSONException {
    JSONObject result = new JSONObject().put("schema", 1).put("run", RUN)
        .put("event", "folder_step").put("time_ms", System.currentTimeMillis())
        .put("monotonic_ms", SystemClock.elapsedRealtime()).put("elapsed_ms", elapsed);
    if (key.matches("[a-f0-9]{64}")) result.put("task", key);
    for (String field : new String[]{"bytes", "size", "attempts", "resumed_bytes",
        "last_step_ms", "last_step_bytes"}) {
      if (task.opt(field) instanceof Number) result.put(field, task.get(field));
    }
    for (String field : new String[]{"kind", "state"}) {
      String value = task.optString(field);
      if (value.matches("upload|download|queued|running|saved|failed|paused")) result.put(field, value);
    }
    // Lower-casing lets the English keywords match in any case. The chain returns the first class
    // that matches, so a message holding both timeout and connection words counts as timeout.
    String error = task.optString("error").toLowerCase(Locale.ROOT);
    result.put("error_class", error.isEmpty() ? "none"
        : error.contains("超时") || error.contains("timeout") || error.contains("deadline") ? "timeout"
        : error.contains("授权") || error.contains("权限") ? "permission"
        : error.contains("版本") || error.contains("冲突") ? "conflict"
        : error.contains("校验") || error.contains("hash") ? "integrity"
        : error.contains("连接") || error.contains("connection") ? "connection" : "other");
    return result.put("transport", safeStatus(task));
  }

  /**
   * Any failure is dropped so that logging never throws into the caller.
   */
  static void task(Context context, String key, JSONObject task, long elapsed) {
    try { append(context.getFilesDir(), safeTask(key, task, elapsed)); }
    catch (Exception ignored) {}
  }

  /**
   * Same keyword chain as in safeTask, with an address class checked first, so an address message
   * that also mentions a timeout is classed as address.
   */
  private static String errorClass(String error) {
    String value = error.toLowerCase(Locale.ROOT);
    return value.isEmpty() ? "none" : value.contains("地址") || value.contains("no addressing") ? "address"
        : value.contains("超时") || value.contains("timeout") || value.contains("deadline") ? "timeout"
        : value.contains("授权") || value.contains("权限") ? "permission"
        : value.contains("版本") || value.contains("冲突") ? "conflict"
        : value.contains("校验") || value.contains("hash") ? "integrity"
        : value.contains("连接") || value.contains("connection") ? "connection" : "other";
  }

  /**
   * Returns null for actions outside the list, and command() then logs nothing. For example,
   * errors ["Timeout a", "deadline b"] with an empty error give error_count 2 and error_classes
   * ["timeout"], because the TreeSet removes duplicates and sorts.
   */
  static JSONObject safeCommand(JSONObject command, JSONObject reply, long elapsed) throws JSONException {
    String action = command.optString("action");
    if (!action.matches("sync|folder_remote|upload_file|pair_request|contact|pet_call|pet_create|pet_pat|pet_feed")) return null;
    JSONObject row = new JSONObject().put("schema", 1).put("run", RUN)
        .put("event", "native_command").put("time_ms", System.currentTimeMillis())
        .put("monotonic_ms", SystemClock.elapsedRealtime()).put("action", action)
        .put("elapsed_ms", elapsed).put("ok", reply.optBoolean("ok"));
    JSONArray errors = reply.optJSONArray("errors");
    TreeSet<String> classes = new TreeSet<>();
    if (!reply.optString("error").isEmpty()) classes.add(errorClass(reply.optString("error")));
    if (errors != null) {
      for (int index = 0; index < errors.length(); index++) classes.add(errorClass(errors.optString(index)));
    }
    row.put("error_count", (errors == null ? 0 : errors.length()) + (reply.optString("error").isEmpty() ? 0 : 1))
        .put("error_classes", new JSONArray(classes));
    if (action.equals("folder_remote")) {
      JSONObject operation = command.optJSONObject("operation");
      String op = operation == null ? "" : operation.optString("action");
      // Only folder_remote rows carry a sub-operation, and only one from a known set.
      if (op.matches("catalog|list|mkdir|rename|delete|trash_list|restore")) row.put("operation", op);
    }
    return row;
  }

  /**
   * Takes the base directory as a path string, and append() adds the diagnostics folder beneath
   * it. Malformed JSON or a write failure is ignored.
   */
  static void command(String directory, String command, String reply, long elapsed) {
    try {
      JSONObject row = safeCommand(new JSONObject(command), new JSONObject(reply), elapsed);
      if (row != null) append(new File(directory), row);
    } catch (Exception ignored) {}
  }

  /**
   * Copies segments from highest index to 0, which is oldest to newest, so the export reads in
   * time order. Being synchronized, it can't overlap a rotation in append().
   */
  static synchronized void export(Context context, OutputStream output) throws IOException {
    File directory = new File(context.getFilesDir(), "connection-diagnostics-v1");
    for (int index = SEGMENTS - 1; index >= 0; index--) {
      File segment = new File(directory, "segment-" + index + ".jsonl");
      if (segment.isFile()) Files.copy(segment.toPath(), output);
    }
  }
}
