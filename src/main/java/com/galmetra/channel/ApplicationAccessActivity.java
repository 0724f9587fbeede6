/*
 * Lets the user grant or revoke an app's access to a directory that a paired device shares with
 * this phone. If the "request" extra names a live entry in ApplicationAccessStore.REQUESTS, the
 * screen runs approval: pick a device from the snapshot, pick a share from that device's catalog,
 * optionally type a subdirectory, then approve. Approval re-checks the request and caller under
 * ApplicationAccessStore.LOCK and then appends a rule. Without a pending request, the screen lists
 * live requests and stored rules, and enabled rules can be revoked. Remote calls run one at a time
 * on a single worker thread, gated by busy, and their results are posted back to the UI thread.
 */
package com.galmetra.channel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ApplicationAccessActivity extends Activity {
    /**
     * Like Runnable but allowed to throw; run turns any exception into one generic failure
     * message.
     */
    private interface Work { void run() throws Exception; }

    /**
     * A single thread keeps remote calls in submission order; onDestroy shuts it down.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private LinearLayout body, choices;
    private TextView status;
    private EditText prefix;
    /**
     * The request for token, or null in management mode; it is fixed in onCreate and compared by
     * identity in approve.
     */
    private JSONObject pending;
    private String token = "";
    /**
     * Set by the device and share buttons; approve refuses while peer or share is empty.
     */
    private String peer = "", share = "", shareName = "", deviceName = "";
    /**
     * Read and written only on the UI thread; each task clears it via runOnUiThread when it ends.
     */
    private boolean busy;
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // FLAG_SECURE blocks screenshots and recording, and filtering obscured touches drops taps
        // made while another window overlays this one.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        getWindow().getDecorView().setFilterTouchesWhenObscured(true);
        token = getIntent().getStringExtra("request");
        // A missing extra becomes "", so the later isEmpty call and the REQUESTS lookup never see
        // null.
        if (token == null) token = "";
        synchronized (ApplicationAccessStore.LOCK) { pending = ApplicationAccessStore.REQUESTS.get(token); }
        body = ChannelUi.screen(this, "应用接入", "由你指定每个应用可以读取或投递成果的目录。", -1);
        status = ChannelUi.text(this, body, "", 14);
        if (pending == null) {
            ChannelUi.button(this, body, "查看应用成果同步", () -> startActivity(new Intent(this, ResultsActivity.class)));
            ChannelUi.button(this, body, "刷新授权", this::management);
        }
        choices = new LinearLayout(this);
        choices.setOrientation(LinearLayout.VERTICAL);
        body.addView(choices);
        if (pending == null) {
            // A non-empty token with no stored entry means the request is gone, so the screen
            // reports it as expired and falls back to the list.
            if (!token.isEmpty()) status.setText("授权请求已过期，请从应用重新申请。");
            management();
        } else if (pending.optLong("expires") < System.currentTimeMillis()) {
            status.setText("请求已过期，请从应用重新申请。");
        } else approval();
    }
    /**
     * Rebuilds the list when the user returns, for example from a request review; in approval mode
     * pending is non-null, so this is skipped.
     */
    @Override public void onResume() { super.onResume(); if (pending == null && choices != null) management(); }
    private void run(Work work) {
        // A second call while a task is still running is dropped, for example a double tap on a
        // device.
        if (busy) return;
        busy = true;
        status.setText("正在确认来源与权限…");
        // The error text and the busy reset are both posted to the UI thread, so they apply in
        // that order.
        worker.execute(() -> { try { work.run(); } catch (Exception e) { runOnUiThread(() -> status.setText("未完成：请确认设备在线且已向此手机开放目录。")); } finally { runOnUiThread(() -> busy = false); } });
    }
    /**
     * Results-sending mode changes the wording and requires a share whose mode is contribute or
     * manage.
     */
    private boolean sending() { return pending != null && pending.optString("slot").equals("results.send.v1"); }

    private void management() {
        choices.removeAllViews();
        try {
            synchronized (ApplicationAccessStore.LOCK) {
                for (var item : ApplicationAccessStore.REQUESTS.entrySet()) {
                    JSONObject request = item.getValue();
                    // Expired requests are hidden here but stay in REQUESTS.
                    if (request.optLong("expires") < System.currentTimeMillis()) continue;
                    String requestId = item.getKey();
                    String label = request.getJSONObject("caller").optString("label");
                    // Progress slots open ProgressAccessActivity; other slots reopen this activity
                    // in approval mode for that request id.
                    ChannelUi.button(this, choices, "审核 " + label + " 的申请", () -> startActivity(new Intent(this, ProgressAccess.slot(request.optString("slot")) ? ProgressAccessActivity.class : ApplicationAccessActivity.class).putExtra("request", requestId)));
                }
            }
            JSONArray rules; synchronized (ApplicationAccessStore.LOCK) { rules = ApplicationAccessStore.load(this); }
            if (rules.length() == 0) ChannelUi.text(this, choices, "暂无应用授权。请从需要接入的应用中申请。", 15);
            for (int index = 0; index < rules.length(); index++) {
                JSONObject rule = rules.getJSONObject(index);
                LinearLayout card = ChannelUi.card(this, choices);
                ChannelUi.text(this, card, rule.getJSONObject("caller").optString("label"), 20);
                String role = switch (rule.optString("slot")) {
                    case "progress.reading.v1" -> "个人阅读进度";
                    case "progress.audio.v1" -> "个人播放进度";
                    case "results.send.v1" -> "同步录音与文字成果";
                    case "library.books.v1" -> "读取书库";
                    case "library.audio.v1" -> "读取音频库";
                    default -> "读取文件";
                };
                // The third line shows the access kind only for enabled rules, for example "追加成果 ·
                // 已授权" for an enabled results.send.v1 rule; disabled rules show "已撤销".
                ChannelUi.text(this, card, rule.optString("name") + "\n" + role + "\n" + (rule.optBoolean("enabled") ? (ProgressAccess.slot(rule.optString("slot")) ? "个人进度 · 已授权" : rule.optString("slot").equals("results.send.v1") ? "追加成果 · 已授权" : "只读 · 已授权") : "已撤销"), 14);
                if (rule.optBoolean("enabled")) ChannelUi.button(this, card, "撤销此授权", () -> new AlertDialog.Builder(this).setTitle("撤销应用访问？").setMessage("将禁止继续交接和访问。已经接收的副本仍会保留，不能远程追回。").setNegativeButton("取消", null).setPositiveButton("撤销", (dialog, which) -> revoke(rule.optString("id"))).show());
            }
        } catch (Exception e) {
            status.setText("无法读取授权记录，已禁止应用访问。请保留数据并反馈问题。");
        }
    }

    private void revoke(String id) {
        try {
            synchronized (ApplicationAccessStore.LOCK) {
                JSONArray rules = ApplicationAccessStore.load(this);
                // Every rule with a matching id is disabled rather than deleted, so it still
                // appears as revoked; if none match, the rules are saved unchanged.
                for (int index = 0; index < rules.length(); index++) if (rules.getJSONObject(index).optString("id").equals(id)) rules.getJSONObject(index).put("enabled", false);
                // Load, change and save all happen under one lock, so an approve cannot interleave
                // with them and lose a write.
                ApplicationAccessStore.save(this, rules);
            }
            status.setText("已撤销；应用中的已下载副本仍保留。");
            management();
        } catch (Exception e) {
            status.setText("撤销未能保存，请重试。");
        }
    }

    private void approval() {
        JSONObject caller = pending.optJSONObject("caller");
        ChannelUi.text(this, body, "请求应用：" + caller.optString("label"), 20);
        ChannelUi.text(this, body, caller.optString("package") + "\n入口：" + (sending() ? "录音与文字成果投递" : pending.optString("slot").equals("library.books.v1") ? "私密书库" : pending.optString("slot").equals("library.audio.v1") ? "私密音频库" : "文件读取"), 14);
        ChannelUi.text(this, body, sending() ? "允许向选定目录追加录音与文字的新版本；不能读取、覆盖或删除电脑文件。撤销后停止新的同步，已保存的副本保留。" : "允许列出与下载所选目录。应用不能上传、改名或删除；导入后的本地副本在撤权后仍然保留。个人进度需单独选择自有设备并授权。", 14);
        ChannelUi.button(this, body, sending() ? "选择接收设备" : "选择来源设备", this::devices);
        prefix = new EditText(this);
        prefix.setSingleLine(true);
        prefix.setHint("子目录，可留空以使用整个共享目录");
        body.addView(prefix);
        ChannelUi.button(this, body, sending() ? "允许向此目录追加成果" : "确认来源并允许只读访问", this::approve).setFilterTouchesWhenObscured(true);
        ChannelUi.button(this, body, "拒绝", () -> { synchronized (ApplicationAccessStore.LOCK) { ApplicationAccessStore.REQUESTS.remove(token); } returnToCaller(); });
        // Loads the device list at once so the user can start choosing.
        devices();
    }

    private void devices() {
        run(() -> {
            JSONObject state = ChannelAccessService.nativeCall(this, new JSONObject().put("action", "snapshot")).getJSONObject("state");
            JSONObject contacts = state.getJSONObject("contacts");
            runOnUiThread(() -> {
                choices.removeAllViews();
                status.setText("请选择已配对且向此手机开放目录的设备。");
                var keys = contacts.keys();
                while (keys.hasNext()) {
                    String id = keys.next();
                    JSONObject contact = contacts.optJSONObject(id);
                    if (contact == null || !contact.optBoolean("enabled")) continue;
                    // Fallback label is the first 10 characters of the contact id; a name in
                    // card.body replaces it when present.
                    String name = id.substring(0, Math.min(id.length(), 10));
                    JSONObject card = contact.optJSONObject("card");
                    if (card != null && card.optJSONObject("body") != null) name = card.optJSONObject("body").optString("name", name);
                    String label = name;
                    // Picking a device clears the share, so approve cannot pair a new peer with a
                    // share chosen on another device.
                    ChannelUi.button(this, choices, label, () -> { peer = id; deviceName = label; share = ""; shares(); });
                }
            });
        });
    }

    private void shares() {
        run(() -> {
            JSONArray catalog = (JSONArray) ChannelAccessService.remote(this, peer, new JSONObject().put("action", "catalog"));
            runOnUiThread(() -> {
                choices.removeAllViews();
                status.setText("来源设备：" + deviceName + "；请选择共享目录。");
                for (int index = 0; index < catalog.length(); index++) {
                    JSONObject item = catalog.optJSONObject(index);
                    if (item == null || !item.optBoolean("available")) continue;
                    // In sending mode, only shares with mode contribute or manage are offered.
                    if (sending() && !java.util.Set.of("contribute", "manage").contains(item.optString("mode"))) continue;
                    String id = item.optString("id"); String name = item.optString("name");
                    ChannelUi.button(this, choices, name, () -> { share = id; shareName = name; status.setText("已选择：" + deviceName + " / " + name + "\n可填写其中的子目录，然后确认授权。"); });
                }
                // If the catalog is non-empty but every entry is filtered out, the earlier status
                // text stays.
                if (catalog.length() == 0) status.setText("此设备没有向手机开放目录，请先在来源端授权。");
            });
        });
    }

    private void approve() {
        if (peer.isEmpty() || share.isEmpty()) { status.setText("请先选择设备和共享目录。"); return; }
        // Values are copied before the task starts, so taps made during the remote calls do not
        // change what gets saved.
        String sourcePeer = peer, sourceShare = share, sub = prefix.getText().toString(), name = deviceName + " / " + shareName + (sub.isEmpty() ? "" : " / " + sub);
        run(() -> {
            // Runs before any remote call, so an exception here aborts the task with the generic
            // message.
            ApplicationAccessStore.relative(sub);
            if (sending()) {
                // The catalog is fetched again rather than reusing the listed buttons, so write
                // mode is checked against the device's current answer.
                JSONArray catalog = (JSONArray) ChannelAccessService.remote(this, sourcePeer, new JSONObject().put("action", "catalog"));
                boolean writable = false;
                for (int index = 0; index < catalog.length(); index++) {
                    JSONObject item = catalog.getJSONObject(index);
                    if (item.optString("id").equals(sourceShare) && item.optBoolean("available") && java.util.Set.of("contribute", "manage").contains(item.optString("mode"))) writable = true;
                }
                if (!writable) throw new SecurityException("接收目录没有追加权限");
            }
            // A listing of the chosen path, used only as a probe; its result is discarded, and a
            // failure throws before anything is saved.
            ChannelAccessService.remote(this, sourcePeer, new JSONObject().put("action", "list").put("id", sourceShare).put("path", sub));
            synchronized (ApplicationAccessStore.LOCK) {
                // The stored entry must still be this same object and unexpired, so a deny or a
                // replaced request makes approval fail.
                if (ApplicationAccessStore.REQUESTS.get(token) != pending || pending.optLong("expires") < System.currentTimeMillis()) throw new SecurityException();
                JSONObject original = pending.getJSONObject("caller");
                // The caller is looked up again by uid and must still match the recorded one.
                JSONObject current = ApplicationAccessStore.caller(this, original.getInt("uid"));
                if (!ApplicationAccessStore.same(original, current)) throw new SecurityException();
                JSONArray rules = ApplicationAccessStore.load(this);
                // The cap counts revoked rules too, since revoke keeps them.
                if (rules.length() >= 64) throw new SecurityException();
                rules.put(new JSONObject().put("id", ApplicationAccessStore.nonce()).put("epoch", ApplicationAccessStore.nonce()).put("enabled", true).put("caller", original).put("slot", pending.getString("slot")).put("name", name).put("peer", sourcePeer).put("share", sourceShare).put("prefix", sub));
                ApplicationAccessStore.save(this, rules);
                // The request is removed only after the rule is saved.
                ApplicationAccessStore.REQUESTS.remove(token);
            }
            runOnUiThread(() -> { if (!isFinishing() && !isDestroyed()) new AlertDialog.Builder(this).setTitle(sending() ? "已允许追加成果" : "已允许只读访问").setMessage("返回应用并刷新，即可看到新入口。").setPositiveButton("返回应用", (dialog, which) -> returnToCaller()).setCancelable(false).show(); });
        });
    }

    private void returnToCaller() {
        try {
            JSONObject caller = pending.getJSONObject("caller");
            // The caller app is launched only if its identity still matches; any failure is
            // ignored and finish always runs.
            if (ApplicationAccessStore.same(caller, ApplicationAccessStore.caller(this, caller.getInt("uid")))) { Intent intent = getPackageManager().getLaunchIntentForPackage(caller.getString("package")); if (intent != null) startActivity(intent); }
        } catch (Exception ignored) {}
        finish();
    }
    /**
     * shutdownNow interrupts a running task so that it stops with the activity.
     */
    @Override protected void onDestroy() { worker.shutdownNow(); super.onDestroy(); }
}
