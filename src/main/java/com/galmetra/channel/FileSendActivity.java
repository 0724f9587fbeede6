/*
 * Lets the user choose an enabled device, pick documents and send them to it through
 * TransferService. At start the contacts snapshot is read on the single worker thread and then
 * drawn as device buttons. A pick result is copied and queued on the worker, and only then is the
 * service started. A ticker redraws the queue, filtered to the chosen device, once a second, and
 * skips the redraw when nothing it compares has changed. The field peer holds the chosen device:
 * the device buttons set it, send and render read it, and it is kept across recreation. The
 * helpers picked, queue, copy and displayName are static, so LegacyPhotoActivity reuses them for
 * photos.
 */
package com.galmetra.channel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen for sending files to one enabled device. Picked documents are copied into private files,
 * appended to the outgoing queue and sent by TransferService in files mode. A receiver that asks
 * first keeps the item waiting; PendingFileRequests sends it once the receiver accepts.
 */
public final class FileSendActivity extends Activity {
    /** One thread runs every copy and bridge call, in the order they were queued. */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper, so the ticker's render runs on the UI thread and may touch views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LinearLayout devices, items;
    private TextView status, target;
    /**
     * Starts empty, so no device buttons appear until the worker's snapshot replaces it.
     */
    private JSONObject contacts = new JSONObject();
    /**
     * An empty peer means no device is chosen. rendered holds the last compared key, and setting
     * it to "" forces the next render to redraw.
     */
    private String peer = "", rendered = "";

    /** Redraws the queue every second while resumed, so statuses from the services show up. */
    private final Runnable ticker = new Runnable() {
        @Override public void run() { render(); handler.postDelayed(this, 1000); }
    };

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        NativeBridge.initialize(getApplicationContext());
        // On recreation the saved peer wins over the launching intent. getStringExtra returns null
        // when the extra is absent, which the next line turns into "".
        peer = saved != null ? saved.getString("peer", "") : getIntent().getStringExtra("peer");
        if (peer == null) peer = "";
        LinearLayout root = ChannelUi.screen(this, "发送文件", "选择设备和文件；对方确认后开始发送。", 2);
        ChannelUi.fileTabs(this, root, false);
        status = ChannelUi.text(this, root, "正在读取设备…", 14);
        ChannelUi.text(this, root, "收件设备", 20);
        devices = new LinearLayout(this); devices.setOrientation(LinearLayout.VERTICAL); root.addView(devices);
        target = ChannelUi.text(this, root, "", 16);
        ChannelUi.primary(this, ChannelUi.button(this, root, "选择文件并发送", this::pick));
        ChannelUi.button(this, root, "重新发送未完成的文件", () -> send(null));
        ChannelUi.text(this, root, "发送记录", 20);
        items = new LinearLayout(this); items.setOrientation(LinearLayout.VERTICAL); root.addView(items);
        // A reply with ok false is turned into an exception whose message is the reply's error, so
        // the status line shows why no devices were read.
        worker.execute(() -> {
            try {
                JSONObject snapshot = new JSONObject(NativeBridge.messages(getFilesDir().getAbsolutePath(), "{\"action\":\"snapshot\"}"));
                if (!snapshot.optBoolean("ok")) throw new Exception(snapshot.optString("error"));
                JSONObject all = snapshot.getJSONObject("state").getJSONObject("contacts");
                // rendered is cleared so the queue list is redrawn now that device names can be
                // resolved, even if the queue itself has not changed.
                runOnUiThread(() -> { contacts = all; renderDevices(); rendered = ""; render(); });
            } catch (Exception e) { runOnUiThread(() -> status.setText("暂时无法读取设备：" + e.getMessage())); }
        });
    }

    /**
     * Falls back to "设备 " plus the first 8 characters of the node id when the contact has no card
     * body name.
     */
    private String name(String node) {
        JSONObject body = DeviceTimeline.object(DeviceTimeline.object(contacts.optJSONObject(node), "card"), "body");
        return body.optString("name", "设备 " + node.substring(0, 8));
    }

    private void renderDevices() {
        devices.removeAllViews(); int shown = 0;
        for (Iterator<String> it = contacts.keys(); it.hasNext(); ) {
            String node = it.next();
            // Disabled contacts are skipped before counting, so shown counts only the buttons
            // actually drawn.
            if (!contacts.optJSONObject(node).optBoolean("enabled")) continue; shown++;
            // A tap sets peer, redraws the buttons so the check mark moves, and clears rendered so
            // the queue is filtered again for the new device.
            ChannelUi.button(this, devices, (node.equals(peer) ? "✓ " : "") + name(node) + " · " + node.substring(0, 8), () -> { peer = node; renderDevices(); rendered = ""; render(); });
        }
        if (shown == 0) ChannelUi.text(this, devices, "还没有已启用的设备，请先在设备页连接设备。", 15);
        target.setText(peer.isEmpty() ? "请先选择收件设备" : "发给：" + name(peer));
    }

    private void pick() {
        // Also refuses when the chosen contact is no longer enabled.
        if (peer.isEmpty() || !DeviceTimeline.object(contacts, peer).optBoolean("enabled")) { status.setText("请先选择收件设备"); return; }
        // Request code 61 is what onActivityResult matches on. With multiple selection allowed,
        // the result may arrive as ClipData.
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true), 61);
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request != 61 || result != RESULT_OK || data == null) return;
        ArrayList<Uri> picked = picked(data);
        // Captured here so the items are addressed to the device chosen at pick time, even if peer
        // changes before the worker runs.
        String recipient = peer;
        status.setText("正在准备 " + picked.size() + " 个文件…");
        worker.execute(() -> {
            try {
                // queue appends each item right after its copy succeeds, so if a later copy
                // throws, the earlier items stay queued and send is not called.
                queue(this, picked, recipient, "file", "outgoing-");
                // A null list means no nonce filter, so every unfinished item for the chosen
                // device is sent.
                runOnUiThread(() -> send(null));
            } catch (Exception e) { runOnUiThread(() -> status.setText("未能加入发送队列：" + e.getMessage())); }
        });
    }

    /** The documents a picker returned, one or several. */
    static ArrayList<Uri> picked(Intent data) {
        ArrayList<Uri> picked = new ArrayList<>();
        // ClipData is preferred whenever it is present. If neither ClipData nor data is set, the
        // list is empty and queue adds nothing.
        if (data.getClipData() != null) for (int i = 0; i < data.getClipData().getItemCount(); i++) picked.add(data.getClipData().getItemAt(i).getUri());
        else if (data.getData() != null) picked.add(data.getData());
        return picked;
    }

    /**
     * Copies each picked document into its own private file and appends it to the outgoing queue.
     * Each pick gets its own copy, so the queue never depends on the original staying readable.
     */
    static void queue(Context context, ArrayList<Uri> picked, String recipient, String kind, String prefix) throws Exception {
        for (Uri uri : picked) {
            // The nonce is a random UUID with its dashes removed, 32 hex characters. The private
            // file name is the prefix followed by the nonce, for example "outgoing-" and then 32
            // hex characters.
            String nonce = UUID.randomUUID().toString().replace("-", ""), file = prefix + nonce;
            copy(context, uri, new File(context.getFilesDir(), file));
            // created is stored in whole seconds since the epoch.
            TransferService.store(context).append(new JSONObject().put("nonce", nonce).put("recipient", recipient).put("kind", kind)
                    .put("file", file).put("name", displayName(context, uri)).put("created", System.currentTimeMillis() / 1000).put("status", "等待发送"));
        }
    }

    /** Copies a picked document into a private file. */
    static void copy(Context context, Uri uri, File target) throws Exception {
        // Both streams are closed even when the copy fails. The output file is opened before the
        // input is checked for null.
        try (InputStream in = context.getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(target)) {
            if (in == null) throw new Exception("无法读取所选文件");
            byte[] buffer = new byte[65536];
            // Copies in 64 KiB chunks until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        }
    }

    static String displayName(Context context, Uri uri) {
        // Asks the provider for DISPLAY_NAME. A null cursor, an empty result, a null name or any
        // exception falls through to the URI path.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) return cursor.getString(0);
        } catch (Exception ignored) {}
        String last = uri.getLastPathSegment();
        // Takes the text after the last '/' of the last path segment; for example
        // "primary:Download/a.pdf" gives "a.pdf". With no segment at all, the name is "文件".
        return last == null ? "文件" : last.substring(last.lastIndexOf('/') + 1);
    }

    /** Starts TransferService for the chosen device, for all its unfinished items or only these. */
    private void send(ArrayList<String> only) {
        if (peer.isEmpty()) { status.setText("请先选择收件设备"); return; }
        // Only one transfer runs at a time across both transfer services.
        if (TransferService.busy || FolderTransferService.busy) { status.setText("当前传输结束后再发送"); return; }
        // The files extra selects files mode, and peer names the receiving device.
        Intent intent = new Intent(this, TransferService.class).putExtra("send", true).putExtra("files", true).putExtra("peer", peer);
        // onlyNonces limits the run to the listed items. The per-item resend button passes exactly
        // one.
        if (only != null) intent.putStringArrayListExtra("onlyNonces", only);
        // startForegroundService can throw a RuntimeException when the start is not allowed. The
        // status line reports this instead of the screen crashing.
        try { startForegroundService(intent); status.setText("正在发送…"); }
        catch (RuntimeException denied) { status.setText("暂时无法启动发送，请稍后重试"); }
    }

    private void render() {
        JSONArray queue = TransferService.queue(this);
        // The live progress is part of what is compared, so a running copy redraws every tick.
        String live = "";
        if (TransferService.busy) try { live = "\n" + TransferDisplay.progress(new JSONObject(NativeBridge.status())); } catch (Exception ignored) {}
        // The comparison key joins the queue, the service's message, its busy flag, the chosen
        // device and the live progress; a change in any of them redraws the list.
        String next = queue.toString() + TransferService.message + TransferService.busy + peer + live;
        if (next.equals(rendered)) return; rendered = next;
        items.removeAllViews(); int total = 0, done = 0, waiting = 0;
        // Walks the queue from its end, so the most recently appended items are shown first.
        for (int i = queue.length() - 1; i >= 0; i--) {
            JSONObject item = queue.optJSONObject(i);
            // Keeps only items of kind "file" addressed to the chosen device; photo records and
            // other devices' items are skipped.
            if (item == null || !item.optString("kind").equals("file") || !item.optString("recipient").equals(peer)) continue;
            // These counts feed OutgoingQueue.summary: all matching items, the finished ones, and
            // those OutgoingQueue.waiting reports as waiting.
            total++; if (item.optBoolean("done")) done++; else if (OutgoingQueue.waiting(item)) waiting++;
            LinearLayout card = ChannelUi.card(this, items);
            ChannelUi.text(this, card, item.optString("name"), 17);
            // A stored status text wins; otherwise the text is derived from done.
            ChannelUi.text(this, card, item.optString("status", item.optBoolean("done") ? "对方已保存" : "等待发送"), 13);
            if (item.optJSONObject("diagnostics") != null) ChannelUi.button(this, card, "传输详情", () -> new AlertDialog.Builder(this).setTitle("传输详情").setMessage(TransferDisplay.details(item)).setPositiveButton("关闭", null).show());
            // Resend is offered only for an item that is unfinished, not waiting, and only while
            // no transfer is running.
            if (!item.optBoolean("done") && !OutgoingQueue.waiting(item) && !TransferService.busy) {
                // A new list is built for each card, so each button keeps its own nonce.
                ArrayList<String> only = new ArrayList<>(); only.add(item.optString("nonce"));
                ChannelUi.button(this, card, "重新发送", () -> send(only));
            }
        }
        if (total == 0) ChannelUi.text(this, items, "还没有发给这台设备的文件", 15);
        // While a run is busy its message tells its progress; otherwise the chosen device's summary.
        status.setText((TransferService.busy || peer.isEmpty() ? TransferService.message : OutgoingQueue.summary(total, done, waiting)) + live);
    }

    /**
     * Clearing rendered makes the first tick after a resume redraw, even though nothing compared
     * has changed.
     */
    @Override public void onResume() { super.onResume(); rendered = ""; handler.post(ticker); }
    /**
     * Removing the ticker stops the once-a-second redraws until the next resume.
     */
    @Override public void onPause() { handler.removeCallbacks(ticker); super.onPause(); }
    @Override protected void onSaveInstanceState(Bundle out) { out.putString("peer", peer); super.onSaveInstanceState(out); }
    /**
     * shutdown lets already queued copies finish but accepts no new tasks.
     */
    @Override public void onDestroy() { worker.shutdown(); super.onDestroy(); }
}
