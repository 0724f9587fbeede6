/*
 * Builds a per-device activity timeline for display from several JSON sources: contacts and
 * incoming and outgoing messages in app state, folder send tasks, received file records, pending
 * requests, in-flight jobs, downloads and folder tasks. Each source is turned into a row by
 * event(), then routed by row() to a Device found or created through device(), all kept in one
 * LinkedHashMap keyed by peer. Peers not matching the 52-character pattern are dropped silently.
 * At the end each device's rows are sorted by time, and devices are sorted by most recent
 * activity.
 */
package com.galmetra.channel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class DeviceTimeline {
    /**
     * Accumulates every row for one peer; last is the largest created value seen (0 if none), and
     * files and messages become true once any row qualifies.
     */
    static final class Device {
        String peer, name;
        boolean enabled, messages, files;
        long last;
        final ArrayList<JSONObject> rows = new ArrayList<>();
    }

    /**
     * Never returns null, so lookups can be chained: object(object(app, "state"), "contacts")
     * yields an empty object when app is null or either key is missing.
     */
    static JSONObject object(JSONObject source, String key) {
        JSONObject value = source == null ? null : source.optJSONObject(key);
        return value == null ? new JSONObject() : value;
    }

    /**
     * Array counterpart of object(); a null source or a missing key gives an empty array, so loops
     * over it run zero times.
     */
    static JSONArray array(JSONObject source, String key) {
        JSONArray value = source == null ? null : source.optJSONArray(key);
        return value == null ? new JSONArray() : value;
    }

    /**
     * Returns null for a peer that is not exactly 52 characters from a-z and 2-7, otherwise the
     * cached Device or a new one. The new one is named from the contact card, defaulting to "设备 "
     * plus the first eight characters of the peer.
     */
    static Device device(Map<String, Device> all, JSONObject app, String peer) {
        if (!peer.matches("[a-z2-7]{52}")) return null;
        Device value = all.get(peer);
        if (value != null) return value;
        JSONObject contact = object(object(object(app, "state"), "contacts"), peer);
        value = new Device();
        value.peer = peer;
        value.name = object(object(contact, "card"), "body").optString(
            "name", "设备 " + peer.substring(0, 8)
        );
        value.enabled = MessageConversations.device(app, peer).enabled;
        all.put(peer, value);
        return value;
    }

    static void row(Map<String, Device> all, JSONObject app, String peer, JSONObject row)
        throws Exception {
        Device value = device(all, app, peer);
        if (value == null) return;
        value.rows.add(row);
        // For rows created at 100 and then at 40, last stays 100; rows without created add 0 and
        // never lower it.
        value.last = Math.max(value.last, row.optLong("created"));
        if (row.optString("type").equals("file")) value.files = true;
        if (row.optBoolean("message")) value.messages = true;
    }

    /**
     * Shared row shape for all sources; callers then attach action, source, message or content as
     * needed.
     */
    static JSONObject event(
        String id,
        boolean out,
        String type,
        long created,
        String title,
        String text,
        String status
    ) throws Exception {
        return new JSONObject()
            .put("id", id)
            .put("out", out)
            .put("type", type)
            .put("created", created)
            .put("title", title)
            .put("text", text)
            .put("status", status);
    }

    static ArrayList<Device> build(JSONObject app, JSONObject files, JSONArray folders)
        throws Exception {
        // Insertion order only matters for ties, because List.sort is stable and devices with
        // equal last and name keep the order in which they were added.
        LinkedHashMap<String, Device> all = new LinkedHashMap<>();
        JSONObject appState = object(app, "state");
        JSONObject contacts = object(appState, "contacts");
        // Keys of incoming file messages, so the downloads loop further down does not add a second
        // row for the same download.
        Set<String> downloadedRequests = new HashSet<>();
        // Registers every contact up front so devices with no activity still appear, with last 0.
        for (Iterator<String> iterator = contacts.keys(); iterator.hasNext(); ) {
            device(all, app, iterator.next());
        }
        for (boolean out : new boolean[] {false, true}) {
            JSONObject source = object(appState, out ? "outgoing" : "incoming");
            for (Iterator<String> iterator = source.keys(); iterator.hasNext(); ) {
                String id = iterator.next();
                JSONObject message = source.getJSONObject(id);
                JSONObject envelope = object(message, "envelope");
                JSONObject body = object(envelope, "body");
                JSONObject content = object(message, "content");
                String peer = body.optString(out ? "to" : "from");
                // A message counts as a file only when resource is non-null and version is 64
                // lowercase hex characters.
                boolean file = !content.isNull("resource")
                    && !content.isNull("version") && content.optString("version").matches(
                        "[a-f0-9]{64}");
                JSONObject row = event(
                    "message:" + id,
                    out,
                    file ? "file" : "message",
                    body.optLong("created"),
                    content.optString("title"),
                    content.optString("text"),
                    out ? MessageConversations.status(message) : "已收到"
                ).put("message", true).put("content", content).put("message_id", id);
                if (file && !out) {
                    // Key format peer:resource:version, matching the keys under app.downloads.
                    String key = peer + ":" + content.optString("resource") + ":"
                        + content.optString("version");
                    downloadedRequests.add(key);
                    JSONObject download = object(object(app, "downloads"), key);
                    boolean saved = download.optString("state").equals("saved");
                    row.put("action", saved ? "download-open" : "download");
                    // Status is replaced only when a download record exists; state "running" with
                    // bytes 10 and size 40 gives "running · 10 / 40 字节".
                    if (download.length() > 0) {
                        row.put("status", saved ? "已保存到本机" : download.optString("state")
                            + " · " + download.optLong("bytes") + " / "
                            + download.optLong("size") + " 字节");
                    }
                }
                row(all, app, peer, row);
            }
        }
        for (int i = 0; i < folders.length(); i++) {
            JSONObject task = folders.optJSONObject(i);
            if (task == null) continue;
            String peer = task.optString("recipient");
            // For non-file kinds only the text before the first ':' is used, so "abc:x" routes to
            // peer "abc"; an empty recipient splits to [""] without error.
            if (!task.optString("kind").equals("file")) peer = peer.split(":")[0];
            row(
                all,
                app,
                peer,
                event(
                    "send:" + task.optString("nonce"),
                    true,
                    "file",
                    task.optLong("created"),
                    task.optString("name"),
                    "文件",
                    task.optString(
                        "status",
                        task.optBoolean("done") ? "对方已保存" : "等待发送"
                    )
                ).put("action", task.optBoolean("done") ? "" : "send").put("source", task)
            );
        }
        // Keys of fully received files, used to hide requests whose file is already saved.
        Set<String> completed = new HashSet<>();
        for (int i = 0; i < array(files, "files").length(); i++) {
            JSONObject record = array(files, "files").getJSONObject(i);
            completed.add(record.optString("key"));
            row(
                all,
                app,
                record.optString("peer"),
                event(
                    "receive:" + record.optString("key"),
                    false,
                    "file",
                    record.optLong("received_at"),
                    record.optString("name"),
                    record.optLong("size") + " 字节",
                    "已保存到本机"
                ).put("action", "open").put("source", record)
            );
        }
        for (int i = 0; i < array(files, "requests").length(); i++) {
            JSONObject request = array(files, "requests").getJSONObject(i);
            if (completed.contains(request.optString("key"))
                || request.optString("state").equals("completed")) continue;
            JSONObject manifest = object(request, "manifest");
            String state = request.optString("state");
            // pending maps to "等待你确认" and is the only state given the "decide" action; accepted
            // has its own label; any other state is shown raw after "接收请求 · ".
            String label = state.equals("pending")
                ? "等待你确认"
                : state.equals("accepted")
                ? "已同意，等待发送方"
                : "接收请求 · " + state;
            row(
                all,
                app,
                request.optString("peer"),
                event(
                    "request:" + request.optString("key"),
                    false,
                    "file",
                    request.optLong("created"),
                    manifest.optString("name"),
                    manifest.optLong("size") + " 字节",
                    label
                ).put("action", state.equals("pending") ? "decide" : "").put(
                    "source",
                    request
                )
            );
        }
        // A job is shown only when no request shares its key; created is 0, so it sorts first
        // among that device's rows.
        for (int i = 0; i < array(files, "jobs").length(); i++) {
            JSONObject job = array(files, "jobs").getJSONObject(i);
            boolean matched = false;
            if (array(files, "requests").length() > 0) {
                for (int j = 0; j < array(files, "requests").length(); j++) {
                    if (array(files, "requests").getJSONObject(j).optString("key")
                        .equals(job.optString("key"))) {
                        matched = true;
                    }
                }
            }
            if (matched) continue;
            row(
                all,
                app,
                job.optString("peer"),
                event(
                    "job:" + job.optString("key"),
                    false,
                    "file",
                    0,
                    job.optString("name"),
                    job.optLong("bytes") + " / " + job.optLong("size") + " 字节",
                    "接收中 / 待继续"
                )
            );
        }
        // Downloads not already attached to an incoming file message get their own row; the peer
        // comes from the record, else from the key text before the first ':'.
        JSONObject downloads = object(app, "downloads");
        for (Iterator<String> iterator = downloads.keys(); iterator.hasNext(); ) {
            String key = iterator.next();
            if (downloadedRequests.contains(key)) continue;
            JSONObject d = downloads.getJSONObject(key);
            String[] parts = key.split(":");
            row(
                all,
                app,
                d.optString("peer", parts.length > 0 ? parts[0] : ""),
                event(
                    "download:" + key,
                    false,
                    "file",
                    0,
                    d.optString("name", "文件"),
                    d.optLong("bytes") + " / " + d.optLong("size") + " 字节",
                    d.optString("state").equals("saved")
                        ? "已保存到本机"
                        : "下载任务 · " + d.optString("state")
                ).put("action", "tasks")
            );
        }
        // A folder task counts as outgoing only when direction is "upload"; its error text, if
        // any, replaces the default description.
        JSONObject folderTasks = object(app, "folder_tasks");
        for (Iterator<String> iterator = folderTasks.keys(); iterator.hasNext(); ) {
            String key = iterator.next();
            JSONObject d = folderTasks.getJSONObject(key);
            row(
                all,
                app,
                d.optString("peer"),
                event(
                    "folder:" + key,
                    d.optString("direction").equals("upload"),
                    "file",
                    0,
                    d.optString("name", "文件夹"),
                    d.optString("error", "目录传输"),
                    d.optString("state").equals("saved")
                        ? "已完成"
                        : "目录任务 · " + d.optString("state")
                ).put("action", "folder")
            );
        }
        // Rows sort by ascending created, then id; devices by descending last, then name, so idle
        // devices (last 0) end up last.
        ArrayList<Device> value = new ArrayList<>(all.values());
        for (Device device : value) {
            device.rows.sort((left, right) -> {
                int result = Long.compare(left.optLong("created"), right.optLong("created"));
                return result == 0 ? left.optString("id").compareTo(right.optString("id")) : result;
            });
        }
        value.sort((left, right) -> {
            int result = Long.compare(right.last, left.last);
            return result == 0 ? left.name.compareTo(right.name) : result;
        });
        return value;
    }
}
