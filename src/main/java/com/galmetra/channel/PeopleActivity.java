/*
 * Shows this phone's person identity, any pending join request and its paired contacts, and sends
 * each user action as a JSON command to NativeBridge.messages on a worker thread. A busy flag lets
 * only one command run at a time, and results come back on the UI thread. A reply to people_probe
 * opens a confirmation dialog that then sends people_bind. Every other successful reply replaces
 * the stored snapshot, and the list is rebuilt from it. While the screen is visible, a ticker asks
 * for a fresh snapshot every five seconds.
 */
package com.galmetra.channel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Iterator;

import org.json.JSONObject;

public final class PeopleActivity extends Activity {
    /**
     * Bound to the main looper, so the ticker runs on the UI thread, the same thread that reads
     * and writes busy and visible.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LinearLayout root, list;
    private TextView status;
    /**
     * Last snapshot reply; render reads every section from it.
     */
    private JSONObject current;
    /**
     * busy is true while a command is in flight; visible gates the ticker.
     */
    private boolean busy, visible;

    /**
     * Reposts itself every 5000 ms while visible. When busy it skips the fetch but still reposts,
     * so a slow request only delays polling. Once paused it returns without reposting, which ends
     * the loop.
     */
    private final Runnable ticker = new Runnable() {
        @Override public void run() {
            if (!visible) return;
            if (!busy) request(obj("action", "people_snapshot"));
            handler.postDelayed(this, 5000);
        }
    };

    /**
     * Treats arguments as alternating key and value. With an odd count, pairs[i + 1] throws and
     * the catch drops only the trailing key, so keys already put remain.
     */
    private JSONObject obj(String... pairs) {
        JSONObject value = new JSONObject();
        try { for (int i = 0; i < pairs.length; i += 2) value.put(pairs[i], pairs[i + 1]); }
        catch (Exception ignored) {}
        return value;
    }

    private void text(LinearLayout parent, String value) {
        ChannelUi.text(this, parent, value, 15);
    }

    private void button(LinearLayout parent, String title, Runnable action) {
        ChannelUi.button(this, parent, title, action);
    }

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // The bridge is initialized before the first request below can reach it.
        NativeBridge.initialize(getApplicationContext());
        root = ChannelUi.screen(this, "人员与设备",
                "确认归属，分别授权内容和服务。", 3);
        status = ChannelUi.text(this, root, "", 14);
        button(root, "连接诊断", () -> startActivity(
                new Intent(this, ConnectionDiagnosticsActivity.class)));
        list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL);
        root.addView(list);
        // Loads at once instead of waiting five seconds for the first tick.
        request(obj("action", "people_snapshot"));
    }

    @Override public void onResume() {
        super.onResume();
        visible = true;
        // First tick comes 5000 ms after resume.
        handler.postDelayed(ticker, 5000);
    }

    @Override public void onPause() {
        super.onPause();
        visible = false;
        // Cancels any queued tick; clearing visible also stops a tick that is already running from
        // reposting.
        handler.removeCallbacks(ticker);
    }

    private void request(JSONObject command) {
        // A command issued while another runs is dropped silently, including button presses.
        if (busy) return;
        busy = true;
        // Snapshot polls leave the status line alone so a periodic refresh does not overwrite the
        // last message.
        final boolean quiet = "people_snapshot".equals(command.optString("action"));
        if (!quiet) status.setText("正在处理…");
        new Thread(() -> {
            try {
                JSONObject result = new JSONObject(NativeBridge.messages(
                        getFilesDir().getAbsolutePath(), command.toString()));
                // A reply without ok true becomes an exception carrying its error text, or the
                // default text.
                if (!result.optBoolean("ok"))
                    throw new Exception(result.optString("error", "请求失败"));
                // A probe reply carries a roster to confirm; every other reply is a snapshot.
                boolean probe = "people_probe".equals(command.optString("action"));
                runOnUiThread(() -> {
                    try {
                        // Any reply other than a probe is stored as the new snapshot, so refresh,
                        // bind and join replies are rendered as full snapshots.
                        if (probe) confirmContact(command.optString("peer"), result.getJSONObject("roster"));
                        else { current = result; render(); }
                        if (!quiet) status.setText("已完成");
                    } catch (Exception e) {
                        status.setText(e.getMessage());
                    } finally {
                        // busy clears only after the reply has been rendered or the dialog shown,
                        // even if handling throws.
                        busy = false;
                    }
                });
            } catch (Exception e) {
                // On failure, current is kept, so the list keeps showing the previous snapshot.
                runOnUiThread(() -> {
                    busy = false;
                    status.setText(e.getMessage());
                });
            }
        }, "channel-people").start();
    }

    private void render() throws Exception {
        // Rebuilt from scratch each time. A missing contacts, bindings or known section throws,
        // and request shows the message over a partly built list.
        list.removeAllViews();
        JSONObject own = current.optJSONObject("own");
        if (own == null) {
            text(list, "手机尚未加入人员身份。请先在电脑的“人员与设备”创建本人身份，然后在下方选择你自己的主设备。");
        } else {
            if (current.optJSONObject("revoked") != null)
                text(list, "本机已被主设备撤销，不能继续远程访问或恢复旧权限。");
            JSONObject body = own.getJSONObject("body");
            LinearLayout card = ChannelUi.card(this, list);
            text(card, body.optString("name") + " · 名单版本 " + body.optLong("revision"));
            text(card, "人员指纹：" + body.optString("person"));
            JSONObject devices = body.getJSONObject("devices");
            Iterator<String> keys = devices.keys();
            while (keys.hasNext()) {
                String node = keys.next();
                JSONObject item = devices.getJSONObject(node);
                String name = item.getJSONObject("request").getJSONObject("body")
                        .optString("name");
                // This node gets the local marker. A device counts as verified only when enabled,
                // and this node also needs no revoked entry. For example, if this node is enabled
                // but revoked is present, it shows as revoked.
                text(card, name + (node.equals(current.optString("node")) ? " · 本机" : "")
                        + " · " + (item.optBoolean("enabled")
                        && (current.optJSONObject("revoked") == null
                        || !node.equals(current.optString("node")))
                        ? "已验证归属" : "已撤销"));
            }
            // Refresh goes to the controller named in the roster.
            button(card, "从主设备更新名单", () -> request(obj("action", "people_refresh",
                    "peer", body.optString("controller"), "person",
                    body.optString("person"))));
        }

        org.json.JSONObject pending = current.optJSONObject("pending");
        if (pending != null) {
            LinearLayout card = ChannelUi.card(this, list);
            org.json.JSONObject request = pending.getJSONObject("request")
                    .getJSONObject("body");
            text(card, "等待主设备批准，核对码："
                    + request.optString("nonce").substring(0, 8) + "。十分钟内有效。");
            button(card, "检查加入结果", () -> request(obj("action", "people_join_poll")));
            button(card, "取消加入", () -> request(obj("action", "people_cancel_join")));
        }

        text(list, "已配对的设备");
        JSONObject contacts = current.getJSONObject("contacts");
        JSONObject bindings = current.getJSONObject("bindings");
        JSONObject known = current.getJSONObject("known");
        Iterator<String> keys = contacts.keys();
        while (keys.hasNext()) {
            String peer = keys.next();
            org.json.JSONObject contact = contacts.getJSONObject(peer);
            // Disabled contacts are hidden entirely.
            if (!contact.optBoolean("enabled")) continue;
            String device = contact.getJSONObject("card").getJSONObject("body")
                    .optString("name");
            LinearLayout card = ChannelUi.card(this, list);
            // bindings maps a peer to a person fingerprint, and known maps that fingerprint to a
            // roster. If the own roster lists the peer, it takes precedence.
            String person = bindings.optString(peer);
            JSONObject roster = known.optJSONObject(person);
            if (own != null && own.getJSONObject("body").getJSONObject("devices")
                    .has(peer)) roster = own;
            // Effectively final copy for the lambdas below.
            final JSONObject bound = roster;
            text(card, device + " · " + (bound == null ? "尚未确认人员归属"
                    : bound.getJSONObject("body").optString("name")
                    + (bound.getJSONObject("body").getJSONObject("devices")
                    .getJSONObject(peer).optBoolean("enabled") ? " · 已验证归属" : " · 已撤销")));
            text(card, peer);
            org.json.JSONObject update = current.optJSONObject("updates") == null
                    ? null : current.getJSONObject("updates").optJSONObject(peer);
            if (bound != null) {
                String updateText = "正常消息连接后会自动核对名单";
                if (update != null) {
                    switch (update.optString("status")) {
                        case "updated": updateText = "已自动更新签名名单"; break;
                        case "current": updateText = "签名名单已核对"; break;
                        case "stale": updateText = "保留本机较新名单"; break;
                        case "revoked": updateText = "本机身份已撤销"; break;
                        case "rejected": updateText = "名单校验失败，请核对身份"; break;
                        case "unsupported": updateText = "对方暂未提供自动名单更新"; break;
                        default: updateText = "请先核对人员身份"; break;
                    }
                    // Epoch milliseconds, formatted in the default locale; zero or missing is not
                    // shown.
                    if (update.optLong("checked_at_ms") > 0)
                        updateText += " · " + java.text.DateFormat.getDateTimeInstance()
                                .format(new java.util.Date(
                                        update.optLong("checked_at_ms")));
                }
                text(card, updateText);
            }
            // Offered only while the phone has no identity, and a dialog must be confirmed before
            // people_join_start is sent.
            if (own == null) button(card, "这是我的主设备，申请加入", () -> new AlertDialog
                    .Builder(PeopleActivity.this).setTitle("加入本人身份")
                    .setMessage("仅对你自己的主设备执行。加入后文件与服务仍需单独授权。")
                    .setNegativeButton("取消", null).setPositiveButton("申请加入",
                    (d, w) -> request(obj("action", "people_join_start",
                            "peer", peer)))
                    .show());
            // Without a roster, a probe is sent and its reply opens confirmContact. With one, a
            // refresh is sent for that person.
            button(card, bound == null ? "核对联系人身份" : "更新人员名单", () -> {
                try { request(bound == null
                        ? obj("action", "people_probe", "peer", peer)
                        : obj("action", "people_refresh", "peer", peer, "person",
                        bound.getJSONObject("body").optString("person"))); }
                catch (Exception e) { status.setText(e.getMessage()); }
            });
        }
        text(list, "加入不自动开放文件或服务。已确认名单会随正常消息往来自动核对；离线时仍显示最近获取版本，撤销需传到提供端后生效。此版手机作为加入端，电脑主设备负责批准与撤销。");
    }

    /**
     * Shows the roster's name and fingerprint. On confirm, it sends people_bind with the whole
     * roster embedded as a nested object, which obj cannot add. A roster without person throws
     * here, and request's handler shows the message.
     */
    private void confirmContact(String peer, JSONObject roster) throws Exception {
        JSONObject body = roster.getJSONObject("body");
        String person = body.getString("person");
        new AlertDialog.Builder(this).setTitle("核对联系人身份")
                .setMessage(body.optString("name") + "\n人员指纹：" + person +
                        "\n确认只记录归属，不扩大共享权限。")
                .setNegativeButton("取消", null).setPositiveButton("确认", (d, w) -> {
                    final JSONObject command = obj("action", "people_bind", "peer", peer,
                            "person", person);
                    try {
                        command.put("roster", roster);
                        request(command);
                    } catch (Exception e) { status.setText(e.getMessage()); }
                }).show();
    }
}
