/*
 * Every folder change, snapshot read and the contacts load run on one worker thread, and their
 * results are drawn on the main thread. Each button goes through change, which runs its work and
 * then calls render. render queues a ProvidedFolders.snapshot read behind that work, so the
 * drawing shows the state after the change. show rebuilds the folder cards: each folder has an
 * enable toggle, and each enabled folder has a grant toggle for every enabled contact. Contacts
 * are read once at start, and folders drawn before they arrive have no device buttons.
 */
package com.galmetra.channel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Screen for the folders this phone provides: pick a folder with the system picker, enable it,
 * grant it to enabled devices, stop everything, and keep serving in the background.
 */
public final class ProvidedFoldersActivity extends Activity {
    /** One thread runs every change, so each render sees the change queued before it. */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private LinearLayout trees;
    private TextView status;
    private CheckBox keep;
    /**
     * Stays empty if the contacts read fails, and enabled folders then show no grant buttons.
     */
    private JSONObject contacts = new JSONObject();

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        NativeBridge.initialize(getApplicationContext());
        LinearLayout root = ChannelUi.screen(this, "我已开放", "选择目录，再选择允许访问的设备。对方只能查看与下载。", 4);
        status = ChannelUi.text(this, root, "正在读取…", 14);
        // Request code 91 opens the system folder picker; onActivityResult matches this code.
        ChannelUi.primary(this, ChannelUi.button(this, root, "选择要开放的目录", () ->
                startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 91)));
        trees = new LinearLayout(this); trees.setOrientation(LinearLayout.VERTICAL); root.addView(trees);
        ChannelUi.text(this, root, "后台提供", 20);
        // The checkbox starts from the stored restart choice.
        keep = new CheckBox(this); keep.setText("手机重启后继续提供"); keep.setChecked(SourceHostingService.boot(this)); root.addView(keep);
        // The checkbox is read when the button is tapped, so changing it alone has no effect until
        // this or the stop button runs.
        ChannelUi.button(this, root, "保持目录在后台可用", () -> change(() -> SourceHostingService.configure(this, true, keep.isChecked()), "已在后台提供目录"));
        // The service's stop disables every folder on its own thread; doing it here first lets the
        // render after this change show the folders as they are once stopped.
        ChannelUi.button(this, root, "停止后台提供", () -> change(() -> { ProvidedFolders.disableAll(); SourceHostingService.configure(this, false, false); }, "已停止后台提供"));
        // Asks for confirmation first, because disabling all folders cuts off every device at
        // once.
        ChannelUi.button(this, root, "全部停止提供", () -> new AlertDialog.Builder(this).setTitle("停止提供全部目录？")
                .setMessage("所有设备立即无法读取；之后需逐个重新启用和授权。").setNegativeButton("取消", null)
                .setPositiveButton("全部停止", (d, w) -> change(ProvidedFolders::disableAll, "已停止提供全部目录")).show());
        // Queued before render's snapshot read on the same thread, and both post to the main
        // thread in that order, so contacts are set before the first show when the read succeeds.
        worker.execute(() -> {
            try {
                JSONObject snapshot = new JSONObject(NativeBridge.messages(getFilesDir().getAbsolutePath(), "{\"action\":\"snapshot\"}"));
                // A reply without state or contacts throws here, and the status line shows the
                // error.
                JSONObject all = snapshot.getJSONObject("state").getJSONObject("contacts");
                runOnUiThread(() -> contacts = all);
            } catch (Exception e) { runOnUiThread(() -> status.setText("暂时无法读取设备：" + e.getMessage())); }
        });
        render("");
    }

    /**
     * Lets a change throw checked exceptions, which change turns into a failure message.
     */
    private interface Change { void run() throws Exception; }

    /** Runs a change off the main thread, then shows its result and the current folders. */
    private void change(Change work, String done) {
        worker.execute(() -> {
            // render is called from the worker thread and queues its snapshot read after this
            // task. A failed change still triggers a redraw, with the message prefixed by "未完成：".
            try { work.run(); render(done); }
            catch (Exception e) { render("未完成：" + e.getMessage()); }
        });
    }

    private void render(String message) {
        // May be called from any thread: only the snapshot read runs on the worker, and show runs
        // on the main thread.
        worker.execute(() -> {
            try {
                JSONObject snapshot = ProvidedFolders.snapshot();
                runOnUiThread(() -> show(snapshot, message));
            } catch (Exception e) { runOnUiThread(() -> status.setText("目录记录暂时无法读取：" + e.getMessage())); }
        });
    }

    private void show(JSONObject snapshot, String message) {
        trees.removeAllViews();
        boolean paused = snapshot.optBoolean("paused");
        // For example, after "全部停止" with background hosting off, the status reads "已停止提供全部目录",
        // then on a new line "目前已全部停止提供。后台提供未开启".
        status.setText((message.isEmpty() ? "" : message + "\n") + (paused ? "目前已全部停止提供。" : "")
                + (SourceHostingService.enabled(this) ? "后台提供已开启" : "后台提供未开启"));
        JSONObject all = DeviceTimeline.object(snapshot, "trees");
        if (all.length() == 0) ChannelUi.text(this, trees, "还没有开放目录", 16);
        for (Iterator<String> it = all.keys(); it.hasNext(); ) {
            String id = it.next();
            JSONObject tree = all.optJSONObject(id);
            boolean enabled = tree.optBoolean("enabled");
            LinearLayout card = ChannelUi.card(this, trees);
            ChannelUi.text(this, card, tree.optString("name"), 18);
            // The grant count is the number of keys in the folder's peers object.
            ChannelUi.text(this, card, enabled ? "已启用 · 已授权 " + DeviceTimeline.object(tree, "peers").length() + " 台设备" : "未启用", 13);
            // enabled is captured for each card, so the button always sets the opposite of the
            // state that was drawn.
            ChannelUi.button(this, card, enabled ? "停用此目录" : "启用此目录", () -> change(() -> ProvidedFolders.enabled(id, !enabled), enabled ? "已停用" : "已启用"));
            if (!enabled) continue;
            for (Iterator<String> nodes = contacts.keys(); nodes.hasNext(); ) {
                String node = nodes.next();
                JSONObject contact = contacts.optJSONObject(node);
                if (!contact.optBoolean("enabled")) continue;
                // Without a card name, the device is labelled with the first 8 characters of its
                // node id.
                String name = DeviceTimeline.object(DeviceTimeline.object(contact, "card"), "body").optString("name", node.substring(0, 8));
                // A device counts as granted when its node id maps to true in the folder's peers
                // object.
                boolean granted = DeviceTimeline.object(tree, "peers").optBoolean(node);
                ChannelUi.button(this, card, (granted ? "取消 " : "允许 ") + name + " 读取", () -> change(() -> ProvidedFolders.grant(id, node, !granted), granted ? "已取消授权" : "已授权"));
            }
        }
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // A result without a folder URI is ignored, as is a result for any other request code.
        if (request != 91 || result != RESULT_OK || data == null || data.getData() == null) return;
        Uri tree = data.getData();
        change(() -> {
            // Persisting the read grant keeps access to the folder across restarts. If it throws,
            // add is skipped and the failure is shown.
            getContentResolver().takePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            ProvidedFolders.add(tree);
        }, "已添加目录，启用后再选择允许读取的设备");
    }

    /**
     * Changes already queued still run after shutdown; new ones are refused.
     */
    @Override public void onDestroy() { worker.shutdown(); super.onDestroy(); }
}
