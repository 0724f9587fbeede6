/*
 * Builds a library screen listing content shared with this device and content it offers. The rows
 * are merged from the native message store, saved preferences and the provided-folder snapshot.
 * onResume calls refresh, which builds uniform JSON rows on a worker thread and hands them to the
 * UI thread; discoverFolders then asks each enabled contact for its folder catalog and swaps in
 * fresh incoming-folder rows. render filters and sorts the shared items list whenever the search
 * text, a spinner or a sort button changes. A generation counter lets stale worker results be
 * dropped, and a main-looper handler polls pending incoming-file requests while the screen is
 * resumed.
 */
package com.galmetra.channel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LibraryActivity extends Activity {
    private EditText search;
    private Spinner direction;
    private Spinner kind;
    private Spinner source;
    private LinearLayout list;
    private TextView status;
    /**
     * Every row built by refresh and discoverFolders; only replaced on the UI thread, and render
     * reads only this list, so filtering never reloads data.
     */
    private final ArrayList<JSONObject> items = new ArrayList<>();
    /**
     * Peer ids in the same order as the device spinner's labels; index 0 is the empty string for
     * all devices, so render maps a spinner position directly to a peer.
     */
    private final ArrayList<String> sources = new ArrayList<>();
    /**
     * Display names of enabled contacts keyed by contact id, filled from refresh and read by
     * name().
     */
    private final HashMap<String, String> names = new HashMap<>();
    /**
     * Incremented by each refresh and by onPause; workers capture it and discard results once it
     * moves on, and it is volatile because discoverFolders reads it from the worker thread.
     */
    private volatile int generation;
    /**
     * Set together with recentOnly by the sort buttons: button 0 clears both (sort by name),
     * button 1 sets grouped, button 2 sets recentOnly.
     */
    private boolean grouped;
    private boolean recentOnly;
    private TextView receiveNote;
    /**
     * Set before a count thread starts and cleared on the UI thread after its result is shown, so
     * a slow read makes later ticks skip instead of stacking threads.
     */
    private boolean readingReceive;
    private final Handler receiveHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs on the main looper and reposts itself every 5000 ms whether or not it started a read;
     * onPause removes it.
     */
    private final Runnable receiveTicker = new Runnable() {
        @Override
        public void run() {
            if (!readingReceive) {
                readingReceive = true;
                new Thread(() -> {
                    String text = "";
                    try {
                        // Counts only requests in the receive snapshot whose state is "pending"; a
                        // missing requests array counts as zero.
                        JSONObject snapshot = new JSONObject(NativeBridge.messages(getFilesDir().getAbsolutePath(), "{\"action\":\"receive_snapshot\"}"));
                        JSONArray requests = snapshot.optJSONArray("requests");
                        int pending = 0;
                        if (requests != null) {
                            for (int index = 0; index < requests.length(); index++) {
                                if ("pending".equals(requests.getJSONObject(index).optString("state"))) {
                                    pending += 1;
                                }
                            }
                        }
                        // With zero pending, or after any exception, text stays empty and the note
                        // below is hidden.
                        if (pending > 0) {
                            text = pending + " 个文件等待你确认接收";
                        }
                    } catch (Exception ignored) {}
                    // Copied to a final local so the UI lambda can capture it.
                    String result = text;
                    runOnUiThread(() -> {
                        receiveNote.setText(result);
                        receiveNote.setVisibility(result.isEmpty() ? View.GONE : View.VISIBLE);
                        readingReceive = false;
                    });
                }, "channel-incoming-count").start();
            }
            receiveHandler.postDelayed(this, 5000);
        }
    };

    /**
     * Empty peer means this device. An unknown peer gets a fallback label with at most the first
     * eight characters of its id, so "0123456789ab" shows "01234567" and a five-character id is
     * shown whole.
     */
    private String name(String peer) {
        return peer.isEmpty() ? "本机" : names.getOrDefault(peer, "设备 " + peer.substring(0, Math.min(8, peer.length())));
    }

    /**
     * Every list row has these eight fields; key identifies a row for deduplication and for the
     * recent-use preferences, and link carries what the open action needs.
     */
    private JSONObject item(String key, String name, String type, String direction, String peer, String permission, String status, String link) throws Exception {
        return new JSONObject()
            .put("key", key).put("name", name).put("type", type)
            .put("direction", direction).put("peer", peer)
            .put("permission", permission).put("status", status).put("link", link);
    }

    /**
     * Adds a labelled spinner whose every selection, including the initial one delivered after
     * layout, reruns render.
     */
    private Spinner filter(LinearLayout parent, String label, String[] labels) {
        ChannelUi.text(this, parent, label, 12);
        Spinner spinner = new Spinner(this);
        spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, labels));
        parent.addView(spinner);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { render(); }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
        return spinner;
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // The bridge is initialized here, before refresh or the ticker issue any
        // NativeBridge.messages call.
        NativeBridge.initialize(getApplicationContext());
        LinearLayout root = ChannelUi.screen(this, "共享内容", "访问已经开放给你的内容。", 4);
        LinearLayout starters = ChannelUi.card(this, root);
        ChannelUi.primary(this, ChannelUi.entry(this, starters, "发送文件", "发给自己的设备或朋友", () -> startActivity(new Intent(this, FileSendActivity.class))));
        ChannelUi.entry(this, starters, "收到的文件", "查看、打开或保存到手机", () -> startActivity(new Intent(this, ReceivedFilesActivity.class)));
        // Starts empty; the ticker fills it and toggles its visibility, and tapping it opens the
        // received-files screen.
        receiveNote = ChannelUi.text(this, starters, "", 15);
        receiveNote.setOnClickListener(view -> startActivity(new Intent(this, ReceivedFilesActivity.class)));

        ChannelUi.text(this, root, "共享内容", 20);
        status = ChannelUi.text(this, root, "正在读取本机记录…", 12);
        LinearLayout bar = ChannelUi.card(this, root);
        search = new EditText(this);
        search.setSingleLine(true); search.setTextSize(16);
        search.setHint("搜索内容名称或设备");
        bar.addView(search);
        // Each text change reruns render over the in-memory items without reloading.
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) { render(); }
            @Override public void afterTextChanged(Editable s) {}
        });
        // Positions are matched by index in render: 0 keeps incoming rows, 1 outgoing rows, 2
        // everything.
        direction = filter(bar, "查看范围", new String[] {"我能访问", "我已开放", "全部"});
        LinearLayout extra = ChannelUi.disclosure(this, bar, "筛选与排序");
        // In render, position 1 keeps files, 2 web pages, 3 folders, and 0 all types.
        kind = filter(extra, "类型", new String[] {"所有类型", "文件", "网页", "目录"});
        // Starts with only the all-devices label; refresh replaces the adapter with labels
        // parallel to sources.
        source = filter(extra, "设备", new String[] {"所有设备"});
        LinearLayout sort = new LinearLayout(this);
        extra.addView(sort);
        String[] sorts = new String[] {"按内容", "按来源", "最近使用"};
        // The first button is drawn as selected because grouped and recentOnly both start false,
        // which is the name sort.
        for (int index = 0; index < sorts.length; index++) {
            final int sortIndex = index;
            Button button = new Button(this);
            button.setText(sorts[index]); button.setAllCaps(false); button.setTextColor(ChannelUi.INK);
            button.setTextSize(12); button.setStateListAnimator(null); button.setElevation(0);
            button.setBackground(ChannelUi.background(this, index == 0 ? ChannelUi.INK : ChannelUi.SURFACE));
            button.setTextColor(index == 0 ? ChannelUi.SURFACE : ChannelUi.INK);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ChannelUi.dp(this, 46), 1);
            params.setMargins(ChannelUi.dp(this, 2), ChannelUi.dp(this, 12), ChannelUi.dp(this, 2), 0);
            sort.addView(button, params);
            // Sets the mode flags, then recolours every button in the row so only the clicked one
            // looks selected.
            button.setOnClickListener(view -> {
                recentOnly = sortIndex == 2;
                grouped = sortIndex == 1;
                for (int child = 0; child < sort.getChildCount(); child++) {
                    Button item = (Button) sort.getChildAt(child);
                    item.setTextColor(child == sortIndex ? ChannelUi.SURFACE : ChannelUi.INK);
                    item.setBackground(ChannelUi.background(this, child == sortIndex ? ChannelUi.INK : ChannelUi.SURFACE));
                }
                render();
            });
        }
        list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL);
        root.addView(list);
        ChannelUi.button(this, root, "刷新内容", this::refresh);
        LinearLayout tools = ChannelUi.disclosure(this, root, "开放内容与工具");
        ChannelUi.entry(this, tools, "浏览共享目录", "连接后读取最新目录列表", () -> startActivity(new Intent(this, FoldersActivity.class)));
        ChannelUi.entry(this, tools, "开放我的目录", "选择目录，再选择允许访问的设备", () -> startActivity(new Intent(this, ProvidedFoldersActivity.class)));
        ChannelUi.entry(this, tools, "网页与服务", "访问分享链接或已授权的服务", () -> startActivity(new Intent(this, ServicesActivity.class)));
        ChannelUi.entry(this, tools, "设备控制与宠物", "在设置与工具中打开", () -> startActivity(new Intent(this, SettingsActivity.class)));
        ChannelUi.text(this, root, "打开时验证权限；消息收到后不会自动下载文件。", 12);
        // The launching intent is checked here; onNewIntent handles intents delivered later.
        accept(getIntent());
    }

    /**
     * Only a data URI whose host is "pair" is forwarded, with the same data, to
     * LegacyPhotoActivity; any other intent is ignored.
     */
    private void accept(Intent intent) {
        if (intent.getData() != null && "pair".equals(intent.getData().getHost())) {
            startActivity(new Intent(this, LegacyPhotoActivity.class).setData(intent.getData()));
        }
    }

    @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); accept(intent); }
    /**
     * Each resume reloads the content and restarts polling.
     */
    @Override protected void onResume() { super.onResume(); refresh(); receiveHandler.post(receiveTicker); }
    /**
     * Bumping generation makes an in-flight refresh or discovery drop its results before polling
     * stops.
     */
    @Override protected void onPause() { generation += 1; receiveHandler.removeCallbacks(receiveTicker); super.onPause(); }

    private void refresh() {
        // Claims a new generation; the UI posts and discoverFolders below compare against this
        // captured version.
        int version = generation + 1; generation = version;
        status.setText("正在读取本机记录…");
        new Thread(() -> {
            try {
                JSONObject snapshot = new JSONObject(NativeBridge.messages(getFilesDir().getAbsolutePath(), "{\"action\":\"snapshot\"}"));
                // A snapshot without ok is turned into an exception so the catch shows its error
                // text in status.
                if (!snapshot.optBoolean("ok")) throw new Exception(snapshot.optString("error", "无法读取记录"));
                JSONObject state = snapshot.getJSONObject("state");
                JSONObject contacts = state.getJSONObject("contacts");
                HashMap<String, String> contactNames = new HashMap<>();
                // Only enabled contacts are collected, and membership in contactNames later gates
                // incoming messages, cached folders and folder discovery.
                for (Iterator<String> fields = contacts.keys(); fields.hasNext();) {
                    String key = fields.next(); JSONObject contact = contacts.getJSONObject(key);
                    if (contact.optBoolean("enabled")) contactNames.put(key, contact.getJSONObject("card").getJSONObject("body").getString("name"));
                }
                ArrayList<JSONObject> result = new ArrayList<>();
                // Keyed by row key so repeated messages about the same resource collapse into one
                // row.
                HashMap<String, JSONObject> receivedBySource = new HashMap<>();
                JSONObject incoming = state.getJSONObject("incoming");
                for (Iterator<String> fields = incoming.keys(); fields.hasNext();) {
                    JSONObject message = incoming.getJSONObject(fields.next());
                    JSONObject content = message.getJSONObject("content");
                    JSONObject envelope = message.getJSONObject("envelope").getJSONObject("body");
                    String peer = envelope.getString("from");
                    String resource = content.optString("resource");
                    String resourceVersion = content.optString("version");
                    // Messages whose sender is not an enabled contact are skipped.
                    if (!contactNames.containsKey(peer)) continue;
                    // A file share needs a non-null version, a 32-character lowercase-hex resource
                    // and a 64-character version. The key ignores the version, so shares of one
                    // resource from one peer merge, and the newer created wins: created 100 then
                    // 250 keeps 250 in either iteration order.
                    if (!content.isNull("version") && resource.matches("[a-f0-9]{32}") && resourceVersion.matches("[a-f0-9]{64}")) {
                        JSONObject received = item("file:" + peer + ":" + resource, content.optString("title", "分享的文件"), "file", "in", peer, "分享的版本 · 下载时核验权限", "待访问确认", "")
                            .put("created", envelope.optLong("created"));
                        String key = received.getString("key");
                        if (!receivedBySource.containsKey(key) || receivedBySource.get(key).optLong("created") < received.optLong("created")) {
                            receivedBySource.put(key, received);
                        }
                    }
                    else if (content.isNull("version") && ServicesActivity.parts(resource) != null) {
                        String[] parts = ServicesActivity.parts(resource);
                        if (parts[0].equals(peer)) receivedBySource.put("web:" + peer + ":" + parts[1],
                            item("web:" + peer + ":" + parts[1], content.optString("title", "共享网页"), "web", "in", peer, "凭分享链接访问", "打开时验证权限", resource));
                    }
                }
                // Saved services are added after the messages, so a saved link with the same web
                // key replaces the message row; these are not checked against contacts.
                JSONArray saved = new JSONArray(getSharedPreferences("shared-services", MODE_PRIVATE).getString("items", "[]"));
                for (int index = 0; index < saved.length(); index++) {
                    JSONObject service = saved.optJSONObject(index);
                    if (service == null) continue;
                    String link = service.optString("link");
                    String[] parts = ServicesActivity.parts(link);
                    if (parts != null) receivedBySource.put("web:" + parts[0] + ":" + parts[1],
                        item("web:" + parts[0] + ":" + parts[1], service.optString("name", "共享网页"), "web", "in", parts[0], "凭分享链接访问", "打开时验证权限", link));
                }
                result.addAll(receivedBySource.values());
                // Cached catalogs give an immediate folder list for enabled contacts; mode
                // "manage" or "contribute" picks the wider permission text, and anything else is
                // view and download.
                JSONArray folders = new JSONArray(getSharedPreferences("folder-catalogs", MODE_PRIVATE).getString("items", "[]"));
                for (int index = 0; index < folders.length(); index++) {
                    JSONObject folder = folders.getJSONObject(index);
                    String peer = folder.optString("peer");
                    if (contactNames.containsKey(peer)) result.add(item("folder:" + peer + ":" + folder.optString("id"), folder.optString("name"), "folder", "in", peer,
                        folder.optString("mode").equals("manage") ? "可查看、下载和管理内容" : folder.optString("mode").equals("contribute") ? "可上传并管理自己的文件" : "可查看与下载",
                        "上次可见 · 打开时检查权限", folder.optString("id")));
                }
                // A provided tree with no peers yields one row with an empty peer, which is shown
                // as this device; otherwise it yields one row per peer. A row counts as active
                // only when the tree is enabled and the whole snapshot is not paused.
                JSONObject provided = ProvidedFolders.snapshot();
                JSONObject trees = provided.getJSONObject("trees");
                for (Iterator<String> folderIds = trees.keys(); folderIds.hasNext();) {
                    String treeId = folderIds.next(); JSONObject tree = trees.getJSONObject(treeId);
                    JSONObject peers = tree.getJSONObject("peers");
                    boolean active = tree.optBoolean("enabled") && !provided.optBoolean("paused");
                    if (peers.length() == 0) result.add(item("provided:" + treeId, tree.optString("name"), "folder", "out", "", "本机目录 · 逐设备只读授权", active ? "已启用 · 尚未授权设备" : "已停用", treeId));
                    else for (Iterator<String> peerIds = peers.keys(); peerIds.hasNext();) {
                        String peer = peerIds.next();
                        result.add(item("provided:" + treeId + ":" + peer, tree.optString("name"), "folder", "out", peer, "向此设备提供只读访问", active ? "已启用 · 打开时检查权限" : "已停用", treeId));
                    }
                }
                // Applied only if no newer refresh or pause happened and the activity is not
                // finishing.
                runOnUiThread(() -> {
                    if (version != generation || isFinishing()) return;
                    items.clear(); items.addAll(result); names.clear(); names.putAll(contactNames);
                    // A TreeSet sorts and deduplicates peer ids, and the local empty peer is left
                    // out, so sources[0]="" lines up with the all-devices label. Setting a new
                    // adapter resets the selection to all devices.
                    sources.clear(); sources.add(""); ArrayList<String> sourceNames = new ArrayList<>();
                    sourceNames.add("所有设备"); TreeSet<String> dynamic = new TreeSet<>();
                    for (JSONObject item : items) dynamic.add(item.optString("peer"));
                    for (String peer : dynamic) if (!peer.isEmpty()) { sources.add(peer); sourceNames.add(name(peer)); }
                    source.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, sourceNames));
                    status.setText("内容保存在参与设备上 · " + items.size() + " 项记录");
                    render();
                });
                // Discovery runs on this same worker after the post, so the first list appears
                // before the per-contact catalog requests finish.
                discoverFolders(version, contactNames);
            } catch (Exception error) {
                runOnUiThread(() -> {
                    // The error is shown only while this refresh is still the current generation.
                    if (version == generation) status.setText("暂时无法读取：" + error.getMessage());
                });
            }
        }, "content-library").start();
    }

    private void render() {
        // Does nothing until list and all three spinners have been assigned in onCreate.
        if (list == null || direction == null || kind == null || source == null) return;
        list.removeAllViews();
        String query = search.getText().toString().trim().toLowerCase(Locale.ROOT);
        int directionIndex = direction.getSelectedItemPosition(), kindIndex = kind.getSelectedItemPosition();
        int sourceIndex = source.getSelectedItemPosition();
        // Position 0 or a position beyond sources means no device filter.
        String selectedSource = sourceIndex > 0 && sourceIndex < sources.size() ? sources.get(sourceIndex) : "";
        ArrayList<JSONObject> visible = new ArrayList<>();
        for (JSONObject item : items) {
            String itemDirection = item.optString("direction"), itemKind = item.optString("type");
            if ((directionIndex == 0 && !itemDirection.equals("in")) || (directionIndex == 1 && !itemDirection.equals("out"))) continue;
            if ((kindIndex == 1 && !itemKind.equals("file")) || (kindIndex == 2 && !itemKind.equals("web")) || (kindIndex == 3 && !itemKind.equals("folder"))) continue;
            if (!selectedSource.isEmpty() && !selectedSource.equals(item.optString("peer"))) continue;
            // Recent mode keeps only rows whose key has a stored open time in content-recent.
            if (recentOnly && !getSharedPreferences("content-recent", MODE_PRIVATE).contains(item.optString("key"))) continue;
            // Matches the lowercased name joined to the peer's display name, so "pho" finds a row
            // named "Photos" or one from a peer named "Phone"; an empty query matches everything.
            if (!(item.optString("name") + name(item.optString("peer"))).toLowerCase(Locale.ROOT).contains(query)) continue;
            visible.add(item);
        }
        // Recent mode puts the newest stored open time first, with a missing time treated as 0.
        // Grouped mode sorts by peer display name so each peer's rows are contiguous, and
        // otherwise rows sort by name; both use case-sensitive String.compareTo.
        visible.sort((first, second) -> recentOnly
            ? Long.compare(getSharedPreferences("content-recent", MODE_PRIVATE).getLong(second.optString("key"), 0),
                getSharedPreferences("content-recent", MODE_PRIVATE).getLong(first.optString("key"), 0))
            : (grouped ? name(first.optString("peer")).compareTo(name(second.optString("peer"))) : first.optString("name").compareTo(second.optString("name"))));
        if (visible.isEmpty()) {
            LinearLayout empty = ChannelUi.card(this, list); ChannelUi.text(this, empty, recentOnly ? "暂无最近使用" : "这里还没有内容", 20);
            ChannelUi.text(this, empty, "调整筛选，或让对方给这台设备发送文件或网页分享。", 14);
        }
        // In grouped mode a heading is emitted whenever the peer name changes, which relies on the
        // peer-name sort above.
        String heading = "";
        for (JSONObject item : visible) {
            String peerName = name(item.optString("peer"));
            if (grouped && !heading.equals(peerName)) { heading = peerName; ChannelUi.text(this, list, heading, 20); }
            LinearLayout card = ChannelUi.card(this, list);
            ChannelUi.text(this, card, item.optString("name"), 20);
            // Subtitle gives direction, then kind, then peer name; outgoing rows that are not
            // folders are labelled as sent records.
            ChannelUi.text(this, card, (item.optString("direction").equals("in") ? "对我开放" : item.optString("type").equals("folder") ? "我提供" : "已发送记录") + " · " +
                (item.optString("type").equals("web") ? "网页" : item.optString("type").equals("folder") ? "目录" : "文件") + " · " + peerName, 12);
            ChannelUi.text(this, card, item.optString("permission") + "\n" + item.optString("status"), 13);
            ChannelUi.button(this, card, item.optString("direction").equals("out") ? (item.optString("type").equals("folder") ? "管理目录授权" : "查看传输") :
                item.optString("type").equals("web") ? "访问网页" : item.optString("type").equals("folder") ? "打开目录" : "查看分享", () -> {
                // Opening stores the current time under the row key, which feeds the recent filter
                // and the recent sort.
                getSharedPreferences("content-recent", MODE_PRIVATE).edit().putLong(item.optString("key"), System.currentTimeMillis()).apply();
                Intent next;
                // Outgoing folders go to ProvidedFoldersActivity and other outgoing rows to
                // FileSendActivity. Incoming folders open FoldersActivity with the peer and the
                // folder id held in link, web rows open ServiceViewerActivity with link and name,
                // and files open MessagesActivity.
                if (item.optString("direction").equals("out")) next = new Intent(this, item.optString("type").equals("folder") ? ProvidedFoldersActivity.class : FileSendActivity.class);
                else if (item.optString("type").equals("folder")) next = new Intent(this, FoldersActivity.class).putExtra("peer", item.optString("peer")).putExtra("id", item.optString("link"));
                else if (item.optString("type").equals("web")) next = new Intent(this, ServiceViewerActivity.class).putExtra("link", item.optString("link")).putExtra("name", item.optString("name"));
                else next = new Intent(this, MessagesActivity.class).putExtra("view", "messages");
                startActivity(next);
            });
        }
    }

    /**
     * Runs on the refresh worker. It does nothing while either transfer service reports busy, and
     * it returns mid-loop if the generation changes or a transfer starts, leaving the cache and
     * the list untouched.
     */
    private void discoverFolders(int version, HashMap<String, String> contactNames) {
        if (FolderTransferService.busy || TransferService.busy) return;
        ArrayList<JSONObject> discoveredFolders = new ArrayList<>(); Set<String> onlineDevices = new HashSet<>();
        for (String peer : contactNames.keySet()) {
            if (version != generation || FolderTransferService.busy || TransferService.busy) return;
            try {
                // Sends one catalog request per enabled contact, one after another; a peer that
                // throws or answers without ok is not marked online.
                JSONObject request = new JSONObject().put("action", "folder_remote").put("peer", peer)
                    .put("operation", new JSONObject().put("action", "catalog"));
                JSONObject result = new JSONObject(NativeBridge.messages(getFilesDir().getAbsolutePath(), request.toString()));
                if (!result.optBoolean("ok")) continue;
                onlineDevices.add(peer); JSONArray found = result.getJSONArray("result");
                for (int index = 0; index < found.length(); index++)
                    discoveredFolders.add(new JSONObject(found.getJSONObject(index).toString()).put("peer", peer));
            } catch (Exception ignored) {}
        }
        try {
            JSONArray cached = new JSONArray(getSharedPreferences("folder-catalogs", MODE_PRIVATE).getString("items", "[]"));
            JSONArray merged = new JSONArray();
            for (int index = 0; index < cached.length(); index++) {
                JSONObject folder = cached.getJSONObject(index); String peer = folder.optString("peer");
                // Keep cached folders only for known contacts that were not refreshed in this pass.
                if (contactNames.containsKey(peer) && !onlineDevices.contains(folder.optString("peer"))) merged.put(folder);
            }
            // Fresh entries follow the retained cache, so a peer that answered has its cached
            // folders replaced as a whole, and folders it no longer lists disappear.
            for (JSONObject folder : discoveredFolders) merged.put(folder);
            // The generation is checked again before writing, so a paused or superseded pass never
            // overwrites the cache.
            if (version != generation) return;
            getSharedPreferences("folder-catalogs", MODE_PRIVATE).edit().putString("items", merged.toString()).apply();
            ArrayList<JSONObject> result = new ArrayList<>();
            for (int index = 0; index < merged.length(); index++) {
                JSONObject folder = merged.getJSONObject(index); String peer = folder.optString("peer");
                // The status text records whether the peer answered during this pass.
                result.add(item("folder:" + peer + ":" + folder.optString("id"), folder.optString("name"), "folder", "in", peer,
                    folder.optString("mode").equals("manage") ? "可查看、下载和管理内容" : folder.optString("mode").equals("contribute") ? "可上传并管理自己的文件" : "可查看与下载",
                    onlineDevices.contains(peer) ? "已核验授权" : "暂未更新 · 打开时检查权限", folder.optString("id")));
            }
            runOnUiThread(() -> {
                if (version != generation || isFinishing()) return;
                // Only incoming folder rows are replaced; file, web and provided rows from refresh
                // are kept.
                items.removeIf(item -> item.optString("type").equals("folder") && item.optString("direction").equals("in"));
                items.addAll(result);
                // A device first seen here is added to the device filter, keeping sources parallel.
                for (JSONObject item : result) if (!sources.contains(item.optString("peer"))) { sources.add(item.optString("peer")); ((ArrayAdapter<String>) source.getAdapter()).add(name(item.optString("peer"))); }
                // The count and list are refreshed to include the merged folders.
                status.setText("内容保存在参与设备上 · " + items.size() + " 项记录"); render();
            });
        } catch (Exception ignored) {}
    }

}
