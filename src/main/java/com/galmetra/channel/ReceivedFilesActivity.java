/*
 * Shows the private-channel inbox: incoming file requests to accept or refuse, files already
 * saved, transfers still running, and the receive mode with its per-device auto-receive switches.
 * Every action is a JSON message with an "action" field, sent by call() to NativeBridge on a
 * single worker thread; the reply's "ok" flag decides success. While the screen is resumed, a
 * ticker calls refresh() every 3 seconds, and the main thread redraws only when the inbox or
 * contacts differ from the last drawn state. Viewing and exporting read the file through a content
 * URI ending in inbox/<key>, and export goes through the system document picker.
 */
package com.galmetra.channel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.MimeTypeMap;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ReceivedFilesActivity extends Activity {
    /**
     * One worker thread runs every bridge call and export copy in the order submitted; onDestroy
     * shuts it down.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LinearLayout files;
    private LinearLayout grants;
    private LinearLayout requests;
    private LinearLayout settings;
    private TextView status;
    /**
     * Key of the file whose save-document picker is open, or empty when none is open; it is kept
     * in the instance state so a recreated activity still knows which file to copy.
     */
    private String exportKey = "";
    private boolean busy;
    /**
     * Signature of the last drawn state; it starts empty, and a real signature always contains a
     * newline, so the first successful refresh always draws.
     */
    private String rendered = "";

    /**
     * The ticker reposts itself; onResume starts it and onPause removes it, so the inbox is polled
     * only while the screen is in front.
     */
    private final Runnable ticker = new Runnable() {
        @Override public void run() { refresh(); handler.postDelayed(this, 3000); }
    };

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // The bridge is initialized before any view can trigger call().
        NativeBridge.initialize(getApplicationContext());
        if (saved != null) exportKey = saved.getString("exportKey", "");
        // The settings disclosure holds the grants container, so mode and device rows are built
        // inside it.
        LinearLayout root = ChannelUi.screen(this, "收到的文件", "先确认，再接收；已保存的文件随时可以查看。", 2);
        ChannelUi.fileTabs(this, root, true);
        status = ChannelUi.text(this, root, "", 14);
        ChannelUi.button(this, root, "刷新收件箱", this::refresh);
        ChannelUi.text(this, root, "等待你确认", 20);
        requests = new LinearLayout(this);
        requests.setOrientation(LinearLayout.VERTICAL);
        root.addView(requests);
        ChannelUi.text(this, root, "已收到", 20);
        files = new LinearLayout(this);
        files.setOrientation(LinearLayout.VERTICAL);
        root.addView(files);
        settings = ChannelUi.disclosure(this, root, "接收方式与自动接收设备");
        grants = new LinearLayout(this);
        grants.setOrientation(LinearLayout.VERTICAL);
        settings.addView(grants);
    }

    /**
     * Runs on the worker thread for every caller. The app files directory is passed with each
     * message; a reply whose "ok" is not true becomes an IOException carrying the reply's "error"
     * text, or a default message.
     */
    private JSONObject call(JSONObject input) throws Exception {
        JSONObject output = new JSONObject(NativeBridge.messages(getFilesDir().getAbsolutePath(), input.toString()));
        if (!output.optBoolean("ok")) throw new IOException(output.optString("error", "操作未完成"));
        return output;
    }

    private void refresh() {
        // At most one refresh is in flight. busy is cleared on the main thread after the worker
        // finishes, so taps and ticks during a refresh are dropped. After onDestroy nothing runs.
        if (busy || worker.isShutdown()) return;
        busy = true;
        worker.execute(() -> {
            try {
                // Both snapshots must succeed; if either throws, the current views stay as they
                // are and only the status line changes.
                JSONObject snapshot = call(new JSONObject().put("action", "receive_snapshot"));
                JSONObject conversation = call(new JSONObject().put("action", "snapshot"));
                JSONObject contacts = conversation.getJSONObject("state").getJSONObject("contacts");
                // Rebuild the views only when the inbox or contacts actually changed.
                String signature = snapshot.toString() + "\n" + contacts.toString();
                runOnUiThread(() -> {
                    try {
                        // rendered is set only after render() returns, so a failed render gives a
                        // mismatch and is retried on the next tick.
                        if (!signature.equals(rendered)) { render(snapshot, contacts); rendered = signature; status.setText("已刷新，文件保存在私密通道收件箱。"); }
                    } catch (Exception error) { status.setText("读取收件记录失败，原文件保留。"); }
                });
            } catch (Exception error) {
                runOnUiThread(() -> status.setText("暂时无法读取收件箱，原文件保留。"));
            } finally { runOnUiThread(() -> busy = false); }
        });
    }

    /**
     * Clears all three containers and rebuilds them from the snapshot; missing required fields
     * throw, and the caller reports the failure.
     */
    private void render(JSONObject snapshot, JSONObject contacts) throws Exception {
        files.removeAllViews(); grants.removeAllViews(); requests.removeAllViews();
        JSONArray saved = snapshot.getJSONArray("files");
        JSONArray active = snapshot.getJSONArray("jobs");
        // A missing mode counts as "ask"; any other value is shown as trusted-only. The toggle
        // sends the opposite value, so in "ask" mode it sends receive_mode with mode
        // "trusted_only".
        String mode = snapshot.optString("mode", "ask");
        ChannelUi.text(this, grants, "当前方式：" + (mode.equals("ask") ? "每次确认（自动接收设备除外）" : "只接收预先授权的设备"), 16);
        ChannelUi.button(this, grants, mode.equals("ask") ? "改为只接收预先授权的设备" : "改为每次确认", () -> command("receive_mode", "mode", mode.equals("ask") ? "trusted_only" : "ask"));
        ChannelUi.text(this, grants, "每次确认：对方发出请求后，你点击接收才传文件。自动接收授权仅适用于下方设备，不授予读取你文件的权限。切换方式将取消尚未完成的单次接收许可。", 14);
        // Requests are optional; only "pending" and "accepted" items get a card and count toward
        // waiting, and other states are skipped.
        JSONArray incoming = snapshot.optJSONArray("requests");
        int waiting = 0;
        if (incoming != null) for (int i = 0; i < incoming.length(); i++) {
            JSONObject item = incoming.getJSONObject(i);
            String state = item.optString("state");
            if (!state.equals("pending") && !state.equals("accepted")) continue;
            String peer = item.getString("peer");
            String key = item.getString("key");
            JSONObject manifest = item.getJSONObject("manifest");
            LinearLayout box = ChannelUi.card(this, requests);
            waiting++;
            ChannelUi.text(this, box, manifest.getString("name"), 18);
            // The peer id is shown shortened to its first 8 characters.
            ChannelUi.text(this, box, manifest.getLong("size") + " 字节 · 来自 " + deviceName(contacts, peer) + " · " + peer.substring(0, 8), 14);
            // A pending request offers accept with the auto-receive checkbox value; an accepted
            // one only explains that it is waiting. The second button calls decide(key, false,
            // false) in both cases, refusing a pending request or cancelling an accepted one.
            if (state.equals("pending")) {
                android.widget.CheckBox always = new android.widget.CheckBox(this);
                always.setText("以后自动接收这台设备的文件");
                box.addView(always);
                ChannelUi.button(this, box, "接收", () -> decide(key, true, always.isChecked()));
            } else ChannelUi.text(this, box, "已同意，等待发送方开始；若对方已离开应用，请他重新打开。", 14);
            ChannelUi.button(this, box, state.equals("pending") ? "拒绝" : "取消本次接收", () -> decide(key, false, false));
        }
        if (waiting == 0) ChannelUi.text(this, requests, "没有待确认的文件。对方发送后，请求会显示在这里。", 15);
        if (saved.length() == 0) ChannelUi.text(this, files, "暂时没有收到文件", 16);
        for (int i = 0; i < saved.length(); i++) {
            JSONObject file = saved.getJSONObject(i);
            final String key = file.getString("key");
            final String name = file.getString("name");
            LinearLayout box = ChannelUi.card(this, files);
            ChannelUi.text(this, box, name, 18);
            ChannelUi.text(this, box, "已保存 · " + file.getLong("size") + " 字节 · " + deviceName(contacts, file.getString("peer")), 13);
            ChannelUi.button(this, box, "查看文件", () -> open(key));
            // Only one export can run at a time: taps while exportKey is set are ignored. The key
            // is stored before the picker opens, and 73 is the request code that onActivityResult
            // checks.
            ChannelUi.button(this, box, "保存到手机文件夹", () -> {
                if (!exportKey.isEmpty()) return;
                exportKey = key;
                startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).setType(type(name)).addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_TITLE, name), 73);
            });
        }
        // Running jobs are listed under the saved files as text only, and a missing byte count
        // shows as 0.
        for (int i = 0; i < active.length(); i++) {
            JSONObject job = active.getJSONObject(i);
            ChannelUi.text(this, files, "接收中 / 待继续：" + job.getString("name") + " · " + job.optLong("bytes") + " / " + job.getLong("size") + " 字节", 14);
        }
        // The grants object maps each device id to its auto-receive flag.
        final JSONObject grantSnapshot = snapshot.getJSONObject("grants");
        int shown = 0; java.util.Iterator<String> identifiers = contacts.keys();
        while (identifiers.hasNext()) {
            String device = identifiers.next();
            JSONObject contact = contacts.getJSONObject(device);
            // A contact is listed if it is enabled or still holds a grant, so a disabled device
            // that can auto-receive can still have its grant turned off.
            if (!contact.optBoolean("enabled") && !grantSnapshot.optBoolean(device)) continue;
            shown++;
            final String name = deviceName(contacts, device);
            final boolean allowed = grantSnapshot.optBoolean(device);
            LinearLayout row = ChannelUi.card(this, grants);
            ChannelUi.text(this, row, name + " · " + device.substring(0, 8), 16);
            // For example, with no grant in trusted-only mode the row reads "未授权，无法接收".
            ChannelUi.text(this, row, allowed ? "自动接收" : (mode.equals("ask") ? "每次询问" : "未授权，无法接收"), 13);
            // Confirming the dialog sends the inverted flag, so an allowed device is switched off.
            ChannelUi.button(this, row, allowed ? "关闭自动接收" : "允许自动接收", () -> new AlertDialog.Builder(this)
                    .setTitle(allowed ? "关闭自动接收？" : "允许自动接收？")
                    .setMessage(allowed ? "停止此设备继续发送，已有文件和分块保留。" : "允许“" + name + "”向这台手机发送文件。请确认对方身份，并留足手机空间。")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("确认", (dialog, button) -> grant(device, !allowed)).show());
        }
        if (shown == 0) ChannelUi.text(this, grants, "请先在设备页面添加并确认对方设备", 15);
    }

    /**
     * An unknown id falls back to its first 8 characters; a known contact uses card.body.name, or
     * a generic paired-device label.
     */
    private String deviceName(JSONObject contacts, String id) {
        JSONObject contact = contacts.optJSONObject(id);
        return contact == null ? id.substring(0, 8) : contact.optJSONObject("card").optJSONObject("body").optString("name", "已配对设备");
    }

    /**
     * After a successful save, refresh is queued; if a refresh is already running it is dropped,
     * and the next tick picks up the change.
     */
    private void grant(String id, boolean enabled) {
        worker.execute(() -> {
            try { call(new JSONObject().put("action", "receive_grant").put("peer", id).put("enabled", enabled)); runOnUiThread(this::refresh); }
            catch (Exception error) { runOnUiThread(() -> status.setText("授权未能保存，请刷新后重试。")); }
        });
    }

    /**
     * Sends one field with the action; on failure the bridge's error text is shown as is.
     */
    private void command(String action, String name, String value) {
        worker.execute(() -> {
            try { call(new JSONObject().put("action", action).put(name, value)); runOnUiThread(this::refresh); }
            catch (Exception error) { runOnUiThread(() -> status.setText(error.getMessage())); }
        });
    }

    /**
     * With accept false, the always flag is always false.
     */
    private void decide(String key, boolean accept, boolean always) {
        worker.execute(() -> {
            try { call(new JSONObject().put("action", "receive_decide").put("key", key).put("accept", accept).put("always", always)); runOnUiThread(this::refresh); }
            catch (Exception error) { runOnUiThread(() -> status.setText(error.getMessage())); }
        });
    }

    /**
     * The file key goes straight into the path, in the inbox/<key> form.
     */
    private Uri uri(String key) { return Uri.parse("content://" + getPackageName() + ".received/inbox/" + key); }

    /**
     * The extension after the last dot is lower-cased, so "Report.PDF" looks up "pdf". Without a
     * dot an empty extension is looked up, and an extension with no match falls back to
     * application/octet-stream.
     */
    private String type(String name) {
        String extension = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT) : "";
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return mime == null ? "application/octet-stream" : mime;
    }

    /**
     * The content resolver supplies the type; read permission on the URI goes with the intent, and
     * any failure to start the chooser becomes a hint to export instead.
     */
    private void open(String key) {
        try {
            Uri uri = uri(key);
            startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, getContentResolver().getType(uri))
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), "查看文件"));
        } catch (Exception error) { status.setText("没有可打开此格式的应用，可保存到手机文件夹。"); }
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // exportKey is read and cleared before the result is checked, so cancelling the picker
        // also frees the export button.
        if (request != 73) return;
        String key = exportKey; exportKey = "";
        if (result != RESULT_OK || data == null || data.getData() == null) return;
        Uri target = data.getData();
        // Copies on the worker in 64 KiB chunks; try-with-resources closes both streams, and a
        // null stream counts as a failure.
        worker.execute(() -> {
            try (InputStream input = getContentResolver().openInputStream(uri(key));
                 OutputStream output = getContentResolver().openOutputStream(target)) {
                if (input == null || output == null) throw new IOException();
                byte[] buffer = new byte[65536]; int read;
                while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
                runOnUiThread(() -> status.setText("已保存到选择的位置，收件箱原件保留。"));
            } catch (Exception error) { runOnUiThread(() -> status.setText("导出未完成，收件箱原件保留。")); }
        });
    }

    /**
     * Posting the ticker right away makes a refresh start as soon as the screen resumes.
     */
    @Override public void onResume() { super.onResume(); handler.post(ticker); }
    @Override protected void onSaveInstanceState(Bundle out) { out.putString("exportKey", exportKey); super.onSaveInstanceState(out); }
    @Override public void onPause() { handler.removeCallbacks(ticker); super.onPause(); }
    @Override public void onDestroy() { worker.shutdown(); super.onDestroy(); }
}
