/*
 * Stores a legacy pair link and sends photos to it. The link can come from the edit dialog or from
 * an intent whose URI host is "pair", whether the screen is launched with it or already open.
 * Picked photos are copied and queued with FileSendActivity's static helpers, with the link as the
 * recipient, and then TransferService is started with send set. A ticker redraws the link and
 * photo records once a second, skipping unchanged states. clear removes the legacy records and
 * their private copies on the worker thread.
 */
package com.galmetra.channel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Compatibility screen for sending photos to a computer by its legacy photo receive link
 * (channel://pair/...). The link is saved where TransferService.link reads it; TransferService in
 * link mode connects to it and uploads the queued photos.
 */
public final class LegacyPhotoActivity extends Activity {
    /**
     * One thread runs the photo copies and the clearing, in the order they were queued.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LinearLayout items;
    private TextView status, linkText;
    private String rendered = "";

    /**
     * Redraws every second while resumed, so service progress and statuses appear.
     */
    private final Runnable ticker = new Runnable() {
        @Override public void run() { render(); handler.postDelayed(this, 1000); }
    };

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        LinearLayout root = ChannelUi.screen(this, "旧版照片接收码", "仅用于兼容旧版本的照片传输。", 4);
        linkText = ChannelUi.text(this, root, "", 14);
        // Starts with the service's last message until the first render.
        status = ChannelUi.text(this, root, TransferService.message, 14);
        ChannelUi.button(this, root, "输入照片接收码", () -> {
            // The dialog is prefilled with the saved link; the entered text is trimmed before it
            // is saved.
            EditText value = new EditText(this); value.setSingleLine(true); value.setText(TransferService.link(this));
            new AlertDialog.Builder(this).setTitle("电脑上显示的照片接收码").setView(value)
                    .setPositiveButton("保存并连接", (d, w) -> save(value.getText().toString().trim())).setNegativeButton("取消", null).show();
        });
        ChannelUi.button(this, root, "连接电脑", () -> start(false));
        ChannelUi.primary(this, ChannelUi.button(this, root, "选择照片发送", this::pick));
        ChannelUi.button(this, root, "重新发送未完成的照片", () -> start(true));
        ChannelUi.button(this, root, "清除旧版照片记录", this::clear);
        ChannelUi.text(this, root, "照片记录", 20);
        items = new LinearLayout(this); items.setOrientation(LinearLayout.VERTICAL); root.addView(items);
        // A launching intent that carries a pair link saves it and connects at once; onNewIntent
        // does the same for a screen that is already open.
        accept(getIntent());
    }

    @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); accept(intent); }

    private void accept(Intent intent) {
        Uri data = intent.getData();
        // Only the host is checked here; save then checks the full prefix.
        if (data != null && "pair".equals(data.getHost())) save(data.toString());
    }

    private void save(String link) {
        if (!link.startsWith("channel://pair/")) { status.setText("请使用电脑上显示的照片接收码"); return; }
        // commit writes synchronously and reports failure, so a failed write stops before any
        // connection attempt.
        if (!getSharedPreferences("channel", MODE_PRIVATE).edit().putString("link", link).commit()) { status.setText("接收码保存失败"); return; }
        // Clears rendered so the new link text is drawn, then connects without sending.
        rendered = ""; start(false);
    }

    /** Starts TransferService in link mode: connect only, or connect and send the queued photos. */
    private void start(boolean send) {
        if (TransferService.link(this).isEmpty()) { status.setText("请先输入照片接收码"); return; }
        if (TransferService.busy || FolderTransferService.busy) { status.setText("当前传输结束后再试"); return; }
        // With no files extra, the service runs in link mode; send false connects only.
        try { startForegroundService(new Intent(this, TransferService.class).putExtra("send", send)); status.setText("正在连接电脑…"); }
        catch (RuntimeException denied) { status.setText("暂时无法启动传输，请稍后重试"); }
    }

    private void pick() {
        if (TransferService.link(this).isEmpty()) { status.setText("请先输入照片接收码"); return; }
        // Limited to images, with request code 81 to match in onActivityResult.
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true), 81);
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request != 81 || result != RESULT_OK || data == null) return;
        ArrayList<Uri> picked = FileSendActivity.picked(data);
        // Taken at pick time as the recipient. render shows only records whose recipient equals
        // the link saved at that moment.
        String link = TransferService.link(this);
        worker.execute(() -> {
            try {
                // Kind "photo" and the "photo-" prefix keep these records and copies apart from
                // file sends.
                FileSendActivity.queue(this, picked, link, "photo", "photo-");
                runOnUiThread(() -> start(true));
            } catch (Exception e) { runOnUiThread(() -> status.setText("未能加入发送队列：" + e.getMessage())); }
        });
    }

    /** Removes every legacy photo record and its private copy; file sends are kept. */
    private void clear() {
        // Clearing waits while TransferService is running.
        if (TransferService.busy) { status.setText("当前传输结束后再清除"); return; }
        worker.execute(() -> {
            try {
                JSONArray removed = TransferService.store(this).clearLegacy();
                // clearLegacy returns the removed records; each one's private copy is deleted by
                // its stored file name, and the result of delete is not checked.
                for (int i = 0; i < removed.length(); i++) new File(getFilesDir(), removed.getJSONObject(i).optString("file")).delete();
                runOnUiThread(() -> { rendered = ""; status.setText("已清除 " + removed.length() + " 条旧版照片记录"); });
            } catch (Exception e) { runOnUiThread(() -> status.setText("清除未完成：" + e.getMessage())); }
        });
    }

    private void render() {
        String link = TransferService.link(this);
        JSONArray queue = TransferService.queue(this);
        // The live progress is part of what is compared, so a running copy redraws every tick.
        String live = "";
        if (TransferService.busy) try { live = "\n" + TransferDisplay.progress(new JSONObject(NativeBridge.status())); } catch (Exception ignored) {}
        // The saved link is part of the key, so changing it redraws the list.
        String next = queue + TransferService.message + TransferService.busy + link + live;
        if (next.equals(rendered)) return; rendered = next;
        linkText.setText(link.isEmpty() ? "尚未保存照片接收码" : "已保存接收码：" + link);
        items.removeAllViews(); int shown = 0;
        for (int i = queue.length() - 1; i >= 0; i--) {
            JSONObject item = queue.optJSONObject(i);
            // Any record whose kind is not "file" counts as a photo here, and it is shown only
            // when its recipient equals the current link.
            if (item == null || item.optString("kind").equals("file") || !item.optString("recipient").equals(link)) continue; shown++;
            LinearLayout card = ChannelUi.card(this, items);
            ChannelUi.text(this, card, item.optString("name"), 17);
            ChannelUi.text(this, card, item.optString("status", item.optBoolean("done") ? "已发送" : "等待发送"), 13);
            if (item.optJSONObject("diagnostics") != null) ChannelUi.button(this, card, "传输详情", () -> new AlertDialog.Builder(this).setTitle("传输详情").setMessage(TransferDisplay.details(item)).setPositiveButton("关闭", null).show());
        }
        if (shown == 0) ChannelUi.text(this, items, "还没有照片记录", 15);
        // Always shows the service's message, with live progress appended while a transfer runs.
        status.setText(TransferService.message + live);
    }

    /**
     * Clearing rendered forces a redraw on the first tick after a resume.
     */
    @Override public void onResume() { super.onResume(); rendered = ""; handler.post(ticker); }
    @Override public void onPause() { handler.removeCallbacks(ticker); super.onPause(); }
    /**
     * Queued copies or clears still finish after shutdown, but no new ones are accepted.
     */
    @Override public void onDestroy() { worker.shutdown(); super.onDestroy(); }
}
