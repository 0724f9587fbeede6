/*
 * Lists enabled contacts as peers, fetches the devices a chosen peer shares with us, draws
 * controls for their writable properties, and lets the user grant read or control access to their
 * own devices. Each backend call goes through query, which hands a JSON operation to
 * NativeBridge.messages and turns a reply without ok into an exception; calls to a peer go through
 * request, which wraps the operation in an iot_remote envelope. User actions run on one worker
 * thread guarded by busy, while a second thread polls the first shown remote device and re-reads
 * its catalog. A generation counter, raised by every clearRemote, lets results that arrive after a
 * reselection, pause or new catalog be dropped. The last sent command is saved in preferences so
 * its receipt can still be queried after the activity is recreated.
 */
package com.galmetra.channel;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Device catalog, access grants and confirmed remote control of IoT devices. */
public final class IotActivity extends Activity {
    /**
     * Lets task bodies throw checked JSON and bridge exceptions, which task turns into status
     * text.
     */
    interface Work { void run() throws Exception; }

    private TextView status;
    private Spinner peers;
    private LinearLayout mine;
    private LinearLayout remote;
    private TextView receipt;
    /**
     * Parallel to peerNames: index i of each list describes the same contact, and both match
     * spinner positions because the adapter is built from the same names list.
     */
    private final ArrayList<String> peerIds = new ArrayList<String>();
    private final ArrayList<String> peerNames = new ArrayList<String>();
    /**
     * A separate watcher thread keeps a long-running watch request from blocking user-triggered
     * work on worker.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final ExecutorService watcher = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set on the UI thread by task and cleared on the worker in finally; a task started while
     * another runs is dropped without notice.
     */
    private volatile boolean busy;
    /**
     * True between onResume and onPause; background results check it before touching views.
     */
    private volatile boolean active;
    private volatile boolean watching;
    private volatile String watchedPeer = "";
    /**
     * An empty id makes the watch loop exit at its next check.
     */
    private volatile String watchedId = "";
    private volatile long revision;
    /**
     * Each remote result carries the value it was issued under and is ignored once this has moved
     * on.
     */
    private volatile long generation;
    /**
     * JSON text of the last drawn catalog, so a re-read with no change skips rebuilding the views.
     */
    private String rendered = "";
    /**
     * Peer, device id and command id of the last sent command, used by queryReceipt.
     */
    private JSONObject pending;

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        NativeBridge.initialize(getApplicationContext());
        LinearLayout root = ChannelUi.screen(this, "设备控制",
                "状态与控制分别授权，操作须由设备确认。", 0);
        status = ChannelUi.text(this, root, "正在读取…", 14);
        ChannelUi.text(this, root, "对方向我开放的设备", 20);
        peers = new Spinner(this);
        root.addView(peers);
        // A new selection clears the remote panel, so controls drawn for one peer cannot be used
        // while another is selected.
        peers.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(android.widget.AdapterView<?> parent, android.view.View view,
                                                 int position, long id) { clearRemote(); }
            @Override public void onNothingSelected(android.widget.AdapterView<?> parent) { clearRemote(); }
        });
        ChannelUi.button(this, root, "连接设备", () -> catalog());
        remote = new LinearLayout(this);
        remote.setOrientation(LinearLayout.VERTICAL);
        root.addView(remote);
        receipt = ChannelUi.text(this, root, "", 14);
        ChannelUi.button(this, root, "查询上一条指令回执", () -> queryReceipt());

        ChannelUi.text(this, root, "我提供的设备", 20);
        mine = new LinearLayout(this);
        mine.setOrientation(LinearLayout.VERTICAL);
        root.addView(mine);
        // Adds a virtual device with one writable boolean power property, starting at false.
        ChannelUi.button(this, root, "添加模拟开关", () -> new AlertDialog.Builder(this)
                .setTitle("添加模拟设备？")
                .setMessage("用于验证连接和权限，不操作真实电器。默认不向任何设备开放。")
                .setNegativeButton("取消", null)
                .setPositiveButton("添加", (d, w) -> task(() -> {
                    query(new JSONObject().put("action", "iot_create")
                            .put("name", "模拟开关").put("adapter", "virtual")
                            .put("properties", new JSONObject().put("power",
                                    new JSONObject().put("kind", "boolean").put("writable", true)))
                            .put("state", new JSONObject().put("power", false)));
                    loadMine();
                })).show());
        ChannelUi.text(this, root,
                "实际硬件由本地适配器接入。指令超时代表结果未确认，请先查询回执，避免重复操作。",
                13);
        // Stored text that cannot be parsed is ignored and pending stays null.
        try {
            String previous = getSharedPreferences("channel-iot", MODE_PRIVATE)
                    .getString("last-command", "");
            if (!previous.isEmpty()) pending = new JSONObject(previous);
        } catch (Exception ignored) {}
        load();
    }

    /**
     * The bridge receives the files directory path and the operation as JSON text; a reply whose
     * ok is missing or false becomes an exception carrying its error, or a generic message if
     * error is absent.
     */
    private JSONObject query(JSONObject op) throws Exception {
        JSONObject v = new JSONObject(NativeBridge.messages(
                getFilesDir().getAbsolutePath(), op.toString()));
        if (!v.optBoolean("ok")) throw new Exception(v.optString("error", "操作未完成"));
        return v;
    }
    private JSONObject request(String peer, JSONObject op) throws Exception {
        return query(new JSONObject().put("action", "iot_remote").put("peer", peer).put("operation", op));
    }
    /**
     * Called on the UI thread; status shows progress, then either an updated message or the
     * exception text.
     */
    private void task(Work work) {
        if (busy) return;
        busy = true; status.setText("正在连接…");
        worker.execute(() -> {
            try {
                work.run();
                runOnUiThread(() -> { if (active) status.setText("已更新"); });
            } catch (Exception error) {
                runOnUiThread(() -> { if (active) status.setText(error.getMessage()); });
            } finally { busy = false; }
        });
    }
    /**
     * Keeps only contacts with enabled true, labelled as the card name plus the first eight
     * characters of the peer id. The lists are swapped on the UI thread so selected and grant see
     * them together with the new adapter.
     */
    private void load() {
        task(() -> {
            JSONObject contacts = query(new JSONObject().put("action", "snapshot"))
                    .getJSONObject("state").getJSONObject("contacts");
            ArrayList<String> ids = new ArrayList<String>(); ArrayList<String> names = new ArrayList<String>();
            for (java.util.Iterator<String> it = contacts.keys(); it.hasNext();) {
                String peer = it.next(); JSONObject c = contacts.getJSONObject(peer);
                if (c.optBoolean("enabled")) {
                    ids.add(peer);
                    names.add(c.getJSONObject("card").getJSONObject("body").optString("name")
                            + " · " + peer.substring(0, 8));
                }
            }
            runOnUiThread(() -> {
                peerIds.clear(); peerIds.addAll(ids); peerNames.clear(); peerNames.addAll(names);
                peers.setAdapter(new ArrayAdapter<String>(this,
                        android.R.layout.simple_spinner_dropdown_item, names));
            });
            loadMine();
        });
    }
    /**
     * Returns an empty string when nothing is selected or the position lies outside the list.
     */
    private String selected() {
        int i = peers.getSelectedItemPosition();
        return i < 0 || i >= peerIds.size() ? "" : peerIds.get(i);
    }
    /**
     * Blocks on query, so it runs on the worker; the cards are built on the UI thread. The toggle
     * sends the inverse of the enabled value captured when the card was drawn.
     */
    private void loadMine() throws Exception {
        JSONObject devices = query(new JSONObject().put("action", "iot_snapshot")).getJSONObject("devices");
        runOnUiThread(() -> {
            if (!active) return;
            mine.removeAllViews();
            for (java.util.Iterator<String> it = devices.keys(); it.hasNext();) {
                JSONObject d = devices.optJSONObject(it.next());
                LinearLayout card = ChannelUi.card(this, mine);
                ChannelUi.text(this, card, d.optString("name"), 18);
                ChannelUi.text(this, card, d.optString("adapter").equals("virtual") ? "模拟设备" : "本地设备适配器", 13);
                ChannelUi.text(this, card, d.optJSONObject("state").toString(), 16);
                ChannelUi.button(this, card, d.optBoolean("enabled") ? "停用设备" : "启用设备", () ->
                        task(() -> {
                            query(new JSONObject().put("action", "iot_enable")
                                    .put("id", d.getString("id"))
                                    .put("enabled", !d.getBoolean("enabled")));
                            loadMine();
                        }));
                ChannelUi.button(this, card, "设置访问权限", () -> grant(d));
            }
        });
    }
    /**
     * Choice index 0 grants nothing, 1 read-only and 2 control; only control asks for a further
     * confirmation.
     */
    private void grant(JSONObject d) {
        if (peerIds.isEmpty()) { status.setText("请先添加并确认设备"); return; }
        new AlertDialog.Builder(this).setTitle("选择访问设备")
                .setItems(peerNames.toArray(new String[0]), (dialog, i) ->
                new AlertDialog.Builder(this).setTitle("向 " + peerNames.get(i) + " 开放")
                    .setItems(new String[]{"不开放", "只读状态", "允许控制"}, (w, mode) -> {
                        if (mode == 2) {
                            new AlertDialog.Builder(this).setTitle("允许远程控制？")
                                .setMessage(peerNames.get(i) + " 将能操作 " + d.optString("name"))
                                .setNegativeButton("取消", null)
                                .setPositiveButton("允许", (x, y) -> setGrant(d, peerIds.get(i), mode)).show();
                        } else setGrant(d, peerIds.get(i), mode);
                    }).show()).show();
    }
    /**
     * Mode 0 sends read false and control false, mode 1 read true and control false, mode 2 both
     * true.
     */
    private void setGrant(JSONObject d, String peer, int mode) {
        task(() -> {
            query(new JSONObject().put("action", "iot_grant").put("id", d.getString("id"))
                    .put("peer", peer).put("read", mode > 0).put("control", mode == 2));
            loadMine();
        });
    }
    /**
     * Touches views, so it must run on the UI thread; clearing watchedId also ends the watch loop.
     */
    private void clearRemote() {
        generation += 1;
        watchedId = ""; rendered = "";
        remote.removeAllViews();
    }
    private void catalog() {
        // Checked before clearRemote so an ignored press leaves the panel as it was.
        if (busy) return;
        String peer = selected();
        if (peer.isEmpty()) { status.setText("请先选择已确认的设备"); return; }
        clearRemote();
        // Read after clearRemote, so this catalog's result matches the current generation.
        final long token = generation;
        task(() -> renderRemote(peer,
                request(peer, new JSONObject().put("action", "catalog")).getJSONArray("devices"), token));
    }
    private void renderRemote(String peer, JSONArray devices) {
        // Uses the generation current at call time, so only a clear made after this call drops the
        // result.
        renderRemote(peer, devices, generation);
    }
    private void renderRemote(final String peer, final JSONArray devices, final long token) {
        runOnUiThread(() -> {
            // Drops the result if paused, cleared since it was issued, or if its peer is no longer
            // selected.
            if (!active || token != generation || !peer.equals(selected())) return;
            String snapshot = devices.toString();
            // Skipping identical JSON keeps watch re-reads from rebuilding edit fields while the
            // user is typing.
            if (snapshot.equals(rendered)) return;
            rendered = snapshot; remote.removeAllViews(); watchedId = "";
            if (devices.length() == 0) ChannelUi.text(this, remote, "对方尚未开放设备", 15);
            for (int i = 0; i < devices.length(); i++) {
                JSONObject d = devices.optJSONObject(i);
                // Only the first device is watched; its revision becomes the baseline sent with
                // watch.
                if (i == 0) {
                    watchedPeer = peer;
                    watchedId = d.optString("id");
                    revision = d.optLong("revision");
                }
                LinearLayout card = ChannelUi.card(this, remote);
                ChannelUi.text(this, card, d.optString("name"), 18);
                ChannelUi.text(this, card, d.optJSONObject("state").toString() + " · 版本 " + d.optLong("revision"), 16);
                JSONObject props = d.optJSONObject("properties");
                // Devices without control show their state but no buttons.
                if (!d.optBoolean("control")) {
                    ChannelUi.text(this, card, "只读状态", 13);
                    continue;
                }
                for (java.util.Iterator<String> it = props.keys(); it.hasNext();) {
                    String key = it.next(); JSONObject prop = props.optJSONObject(key);
                    if (!prop.optBoolean("writable")) continue;
                    if (prop.optString("kind").equals("boolean")) {
                        ChannelUi.button(this, card, key + "：开启", () -> confirm(peer, d, key, true));
                        ChannelUi.button(this, card, key + "：关闭", () -> confirm(peer, d, key, false));
                    } else {
                        // Non-boolean kinds get a text field filled with the current value; for
                        // kind number, "21.5" is sent as 21.5, while "abc" fails to parse and
                        // reports an invalid number. Other kinds are sent as text.
                        EditText value = new EditText(this); value.setSingleLine(); value.setHint(key);
                        value.setText(d.optJSONObject("state").optString(key)); card.addView(value);
                        ChannelUi.button(this, card, "设置 " + key, () -> {
                            try {
                                Object v = prop.optString("kind").equals("number")
                                        ? Double.valueOf(value.getText().toString())
                                        : value.getText().toString();
                                confirm(peer, d, key, v);
                            } catch (Exception error) { status.setText("请输入有效数值"); }
                        });
                    }
                }
            }
            // Does nothing if a watch loop is already running.
            startWatch();
        });
    }
    private void confirm(String peer, JSONObject device, String key, Object value) {
        new AlertDialog.Builder(this).setTitle("确认设备操作")
                .setMessage(device.optString("name") + " · " + key + " → " + value)
                .setNegativeButton("取消", null)
                .setPositiveButton("发送", (d, w) -> task(() -> {
                    // Taken before the request, so a clear while it runs drops the re-read below.
                    final long token = generation;
                    // The command has a random 32-character id (a UUID without dashes), expires
                    // 10000 ms after issue, and carries the revision the user saw when the card
                    // was drawn.
                    long now = System.currentTimeMillis();
                    String id = java.util.UUID.randomUUID().toString().replace("-", "");
                    JSONObject command = new JSONObject().put("id", device.getString("id"))
                            .put("command_id", id).put("issued_ms", now).put("expires_ms", now + 10_000)
                            .put("expected_revision", device.getLong("revision"))
                            .put("values", new JSONObject().put(key, value));
                    pending = new JSONObject().put("peer", peer).put("id", device.getString("id"))
                            .put("command_id", id);
                    // commit writes synchronously; if the save fails, the task throws before any
                    // request, so no command goes out without a way to query its receipt.
                    if (!getSharedPreferences("channel-iot", MODE_PRIVATE)
                            .edit().putString("last-command", pending.toString()).commit())
                        throw new Exception("无法保存回执查询信息，指令未发送");
                    runOnUiThread(() -> receipt.setText("正在等待设备回执 · " + id.substring(0, 8)));
                    JSONObject v = request(peer, new JSONObject().put("action", "command")
                            .put("id", device.getString("id")).put("command", command));
                    showReceipt(v);
                    // Re-reads the catalog to show the state after the command.
                    renderRemote(peer, request(peer, new JSONObject().put("action", "catalog")).getJSONArray("devices"), token);
                })).show();
    }
    private void showReceipt(JSONObject v) {
        // Applied and pending get their own messages; any other status is shown as is.
        String s = v.optJSONObject("receipt").optString("status");
        runOnUiThread(() -> { if (active) receipt.setText(s.equals("applied") ? "设备已确认执行" :
                s.equals("pending") ? "指令已送达，等待设备确认" : "指令状态：" + s); });
    }
    private void queryReceipt() {
        // Uses the saved peer, so no spinner selection is needed.
        if (pending == null) { status.setText("尚无待查询指令"); return; }
        task(() -> showReceipt(request(pending.getString("peer"), new JSONObject()
                .put("action", "receipt").put("id", pending.getString("id"))
                .put("command_id", pending.getString("command_id")))));
    }
    private void startWatch() {
        if (watching || !active || watchedId.isEmpty()) return;
        // Set before submitting, so repeated ticks never queue a second loop; finally clears it
        // when the loop ends.
        watching = true;
        watcher.execute(() -> {
            long token = generation;
            try {
                while (active && !watchedId.isEmpty()) {
                    String peer = watchedPeer, id = watchedId;
                    token = generation;
                    long rev = revision;
                    // Sends the last rendered revision; the catalog is then re-read unless a clear
                    // or a change of watched device happened while the request was outstanding.
                    request(peer, new JSONObject().put("action", "watch").put("id", id).put("revision", rev));
                    // continue goes back to the loop condition, which ends the loop after a pause
                    // or clear.
                    if (!active || token != generation || !id.equals(watchedId)) continue;
                    renderRemote(peer, request(peer, new JSONObject().put("action", "catalog")).getJSONArray("devices"), token);
                }
            } catch (Exception error) {
                // The panel is cleared only if no newer generation has started, so a failure in an
                // old loop cannot wipe a catalog opened later.
                final long failed = token;
                runOnUiThread(() -> { if (active && failed == generation) {
                    clearRemote(); status.setText("状态连接中断或授权已变更，请重新连接设备。");
                } });
            } finally { watching = false; }
        });
    }
    @Override protected void onResume() { super.onResume(); active = true; handler.post(watchTick); }
    /**
     * clearRemote empties watchedId and raises generation, so the watch loop ends once its current
     * request returns.
     */
    @Override protected void onPause() { active = false; clearRemote(); handler.removeCallbacks(watchTick); super.onPause(); }
    private final Runnable watchTick = new Runnable() {
        // Restarts the watcher every second while active, for example after a loop has ended.
        @Override public void run() { if (active) { startWatch(); handler.postDelayed(this, 1000); } }
    };
    /**
     * shutdown lets queued work finish; active is already false, so their UI updates are skipped.
     */
    @Override protected void onDestroy() { worker.shutdown(); watcher.shutdown(); super.onDestroy(); }
}
