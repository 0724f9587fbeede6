/*
 * Lets the user approve a pending personal-progress request, named by the "request" extra, and
 * choose one enabled paired contact as its receiver. onCreate looks up the request under
 * ApplicationAccessStore.LOCK and rejects expired or non-progress ones. It then loads contacts
 * through a native snapshot on the worker and adds one button for each enabled contact. approve
 * checks again under the lock that the same request is still registered and unexpired and that the
 * caller's identity is unchanged. It then builds a grant, configures it natively, saves it,
 * removes the request, and offers to return to the calling app.
 */
package com.galmetra.channel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ProgressAccessActivity extends Activity {

    private String token = "";
    private JSONObject pending;
    private String peer = "", name = "";
    private boolean busy;
    private LinearLayout body, choices;
    private TextView status;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // FLAG_SECURE keeps the window out of screenshots and screen recording, and touches are
        // dropped while another window covers this one.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        getWindow().getDecorView().setFilterTouchesWhenObscured(true);
        token = getIntent().getStringExtra("request");
        synchronized (ApplicationAccessStore.LOCK) {
            pending = ApplicationAccessStore.REQUESTS.get(token);
        }
        body = ChannelUi.screen(this, "个人进度", "选择接收个人记录的自有电脑，独立于书库或音频来源。", -1);
        status = ChannelUi.text(this, body, "", 14);
        choices = new LinearLayout(this);
        choices.setOrientation(LinearLayout.VERTICAL);
        body.addView(choices);
        // A missing "expires" reads as 0 and so counts as expired.
        if (pending == null || pending.optLong("expires") < System.currentTimeMillis()
                || !ProgressAccess.slot(pending.optString("slot"))) {
            status.setText("申请已过期，请返回应用重新申请。");
            return;
        }
        ChannelUi.text(this, body, "请求应用：" + pending.optJSONObject("caller").optString("label"), 20);
        ChannelUi.text(this, body, "仅同步这一应用的阅读或播放位置，不发送正文、录音或媒体，也不授予文件操作。接收电脑须再次批准；请只选择自己的设备。", 14);
        ChannelUi.button(this, body, "确认个人进度目的地", this::approve)
                .setFilterTouchesWhenObscured(true);
        ChannelUi.button(this, body, "拒绝", () -> {
            synchronized (ApplicationAccessStore.LOCK) {
                ApplicationAccessStore.REQUESTS.remove(token);
            }
            finish();
        });
        // The snapshot is read off the main thread, and the buttons are built back on the UI
        // thread.
        worker.execute(() -> {
            try {
                JSONObject state = ChannelAccessService
                        .nativeCall(this, new JSONObject().put("action", "snapshot"))
                        .getJSONObject("state");
                JSONObject contacts = state.getJSONObject("contacts");
                runOnUiThread(() -> {
                    Iterator<String> keys = contacts.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        JSONObject contact = contacts.optJSONObject(key);
                        // Disabled or malformed contacts get no button; a card without a name
                        // shows a default label.
                        if (contact == null || !contact.optBoolean("enabled")) continue;
                        String label = contact.optJSONObject("card").optJSONObject("body")
                                .optString("name", "已配对设备");
                        ChannelUi.button(this, choices, label, () -> {
                            // Choosing only records the receiver; nothing is saved until approve.
                            peer = key;
                            name = label;
                            status.setText("已选：" + label + "。请确认这是自己的接收电脑。");
                        });
                    }
                });
            } catch (Exception e) {
                runOnUiThread(() -> status.setText("无法读取设备，请先在私密通道配对并启用自己的电脑。"));
            }
        });
    }

    private void approve() {
        // busy blocks a second submission until the finally block clears it.
        if (busy || peer.isEmpty()) {
            status.setText("请选择自己的接收电脑。");
            return;
        }
        busy = true;
        // Copies are taken so that tapping another contact after approve starts cannot change this
        // grant.
        String targetPeer = peer;
        String displayName = name;
        worker.execute(() -> {
            try {
                synchronized (ApplicationAccessStore.LOCK) {
                    // Compares object identity, so a request replaced or removed under the same
                    // token is refused.
                    if (ApplicationAccessStore.REQUESTS.get(token) != pending
                            || pending.optLong("expires") < System.currentTimeMillis()) {
                        throw new SecurityException();
                    }
                    JSONObject requestCaller = pending.getJSONObject("caller");
                    // Looks up the uid again so the grant uses the app's current package and
                    // signers.
                    JSONObject current = ApplicationAccessStore.caller(this,
                            requestCaller.getInt("uid"));
                    if (!ApplicationAccessStore.same(requestCaller, current)) {
                        throw new SecurityException();
                    }
                    JSONArray stored = ApplicationAccessStore.load(this);
                    // Refuses a new grant once 64 are stored.
                    if (stored.length() >= 64) throw new SecurityException();
                    // id and epoch are fresh nonces; the namespace is computed from the current
                    // caller so that ProgressAccess.execute's later recomputation matches.
                    JSONObject grant = new JSONObject()
                            .put("id", ApplicationAccessStore.nonce())
                            .put("epoch", ApplicationAccessStore.nonce())
                            .put("enabled", true)
                            .put("caller", requestCaller)
                            .put("slot", pending.getString("slot"))
                            .put("namespace", ProgressAccess.namespace(current,
                                    pending.getString("slot")))
                            .put("name", displayName + " / 个人进度")
                            .put("peer", targetPeer)
                            .put("share", "")
                            .put("prefix", "");
                    // Configures natively before saving; if this throws, nothing is stored and the
                    // request stays registered.
                    ChannelAccessService.nativeCall(this,
                            ProgressAccess.command(grant, "progress_configure"));
                    stored.put(grant);
                    ApplicationAccessStore.save(this, stored);
                    ApplicationAccessStore.REQUESTS.remove(token);
                }
                // Scheduled after the lock is released.
                ProgressDelivery.schedule(this);
                // The dialog appears only while the activity is still alive, and it cannot be
                // dismissed without the button.
                runOnUiThread(() -> { if (!isFinishing() && !isDestroyed()) new AlertDialog.Builder(this)
                        .setTitle("已保存进度目的地")
                        .setMessage("请在接收电脑的“应用接入 → 个人进度”批准此申请。批准前记录留在本机待同步，文件权限保持原样。")
                        .setPositiveButton("返回应用", (dialog, which) -> {
                            try {
                                Intent intent = getPackageManager()
                                        .getLaunchIntentForPackage(pending.getJSONObject("caller")
                                                .getString("package"));
                                if (intent != null) startActivity(intent);
                            } catch (Exception ignored) {}
                            finish();
                        }).setCancelable(false).show(); });
            } catch (Exception e) {
                runOnUiThread(() -> status.setText("未能保存，请确认设备仍启用，保留数据后重试。"));
            } finally {
                // Posted to the UI thread so busy is written on the same thread that reads it in
                // approve.
                runOnUiThread(() -> busy = false);
            }
        });
    }

    @Override
    public void onDestroy() {
        // shutdownNow interrupts a running task instead of waiting for it.
        worker.shutdownNow();
        super.onDestroy();
    }
}
