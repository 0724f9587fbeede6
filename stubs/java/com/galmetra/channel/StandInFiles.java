/*
 * Stand-in for the native core (see NativeStandIn and README, "Stand-ins"): files offered to
 * another node and its receive decisions, and downloads of file versions shared in messages. A
 * received file is written where ReceivedProvider reads it, in the receiving node's folder.
 */
package com.galmetra.channel;

import static com.galmetra.channel.NativeStandIn.array;
import static com.galmetra.channel.NativeStandIn.keys;
import static com.galmetra.channel.NativeStandIn.now;
import static com.galmetra.channel.NativeStandIn.object;
import static com.galmetra.channel.StandInMessages.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONObject;

final class StandInFiles {
    /** Bytes one download_tick moves. */
    static final int CHUNK = 64 * 1024;

    private StandInFiles() {}

    static JSONObject handle(NativeStandIn.Node me, String action, JSONObject request) throws Exception {
        JSONObject receive = object(me.state, "receive");
        switch (action) {
            case "receive_snapshot":
                return new JSONObject().put("ok", true).put("mode", receive.optString("mode", "ask"))
                        .put("grants", object(receive, "grants")).put("files", array(receive, "files"))
                        .put("jobs", array(receive, "jobs")).put("requests", array(receive, "requests"));
            case "receive_decide": {
                JSONObject asked = find(receive, request.getString("key"));
                if (asked == null) return fail("接收请求不存在");
                String state = asked.getString("state");
                if (!state.equals("pending") && !state.equals("accepted")) return fail("接收请求已结束");
                asked.put("state", request.optBoolean("accept") ? "accepted" : "declined");
                if (request.optBoolean("accept") && request.optBoolean("always")) {
                    object(receive, "grants").put(asked.getString("peer"), true);
                }
                return new JSONObject().put("ok", true);
            }
            case "receive_grant":
                if (request.optBoolean("enabled")) object(receive, "grants").put(request.getString("peer"), true);
                else object(receive, "grants").remove(request.getString("peer"));
                return new JSONObject().put("ok", true);
            case "receive_mode": {
                String mode = request.getString("mode");
                if (!mode.equals("ask") && !mode.equals("trusted_only")) return fail("不支持的接收方式");
                receive.put("mode", mode);
                JSONArray requests = array(receive, "requests");
                for (int i = 0; i < requests.length(); i++) {
                    JSONObject asked = requests.getJSONObject(i);
                    if (asked.optString("state").equals("accepted")) asked.put("state", "declined");
                }
                return new JSONObject().put("ok", true);
            }
            case "upload_file":
                return upload(me, request.getString("peer"), new File(request.getString("path")),
                        request.getString("id"), request.getString("name"));
            case "file_request_status": {
                NativeStandIn.Node receiver = NativeStandIn.Node.find(request.getString("peer"));
                if (receiver == null) return fail("连接超时：收件设备暂时无法连接").put("state", "");
                JSONObject manifest = request.getJSONObject("manifest");
                JSONObject asked = find(object(receiver.state, "receive"),
                        key(me.id(), manifest.getString("id"), manifest.getString("hash")));
                String state = asked == null ? "missing" : asked.getString("state");
                if (state.equals("pending") && asked.optLong("created") + 24 * 3600 < now()) state = "expired";
                return new JSONObject().put("ok", true).put("state", state);
            }
            case "file_share": {
                File source = new File(request.getString("path"));
                String resource = NativeStandIn.hex(16), version = hash(source);
                File kept = new File(new File(me.directory, "native-v1/shared"), resource + "-" + version);
                kept.getParentFile().mkdirs();
                Files.copy(source.toPath(), kept.toPath(), StandardCopyOption.REPLACE_EXISTING);
                object(me.state, "shared_files").put(resource + ":" + version, kept.getPath());
                StandInMessages.message(me, request.getString("to"), new JSONObject()
                        .put("title", request.optString("title", source.getName())).put("text", "分享了一个文件")
                        .put("resource", resource).put("version", version));
                return me.snapshot();
            }
            case "download_enqueue": {
                String key = request.getString("peer") + ":" + request.getString("id") + ":" + request.getString("version");
                JSONObject downloads = object(me.state, "downloads");
                if (!downloads.has(key)) {
                    downloads.put(key, new JSONObject().put("state", "queued").put("next", 0).put("bytes", 0)
                            .put("size", 0).put("name", request.optString("name", "文件")).put("error", "")
                            .put("peer", request.getString("peer")));
                }
                return me.snapshot();
            }
            case "download_tick":
                tick(me);
                return me.snapshot();
            case "download_pause":
            case "download_resume": {
                JSONObject download = object(me.state, "downloads").optJSONObject(request.getString("key"));
                if (download == null) return fail("下载任务不存在");
                if (!download.getString("state").equals("saved")) {
                    if (action.equals("download_pause")) download.put("state", "paused");
                    else download.put("state", "queued").put("next", 0).put("error", "");
                }
                return me.snapshot();
            }
            default:
                return null;
        }
    }

    static String key(String sender, String id, String hash) {
        return NativeStandIn.sha256(sender + ":" + id + ":" + hash);
    }

    static JSONObject find(JSONObject receive, String key) throws Exception {
        JSONArray requests = array(receive, "requests");
        for (int i = 0; i < requests.length(); i++) {
            if (requests.getJSONObject(i).optString("key").equals(key)) return requests.getJSONObject(i);
        }
        return null;
    }

    static String hash(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[CHUNK];
            for (int n; (n = in.read(buffer)) != -1; ) digest.update(buffer, 0, n);
        }
        return NativeStandIn.hex(digest.digest());
    }

    /** Offers a file to another node, and hands it over once that node allows it. */
    static JSONObject upload(NativeStandIn.Node me, String peer, File file, String id, String name) throws Exception {
        long started = System.currentTimeMillis();
        NativeStandIn.Node receiver = NativeStandIn.Node.find(peer);
        NativeStandIn.exchange(peer, receiver != null);
        if (receiver == null) return fail("连接超时：收件设备暂时无法连接");
        long reached = System.currentTimeMillis() - started;
        if (!file.isFile()) return fail("待发送的文件已不存在，请重新选择");
        NativeStandIn.progress(0, file.length(), started);
        JSONObject receive = object(receiver.state, "receive");
        JSONObject contact = object(receiver.state, "contacts").optJSONObject(me.id());
        boolean granted = object(receive, "grants").optBoolean(me.id());
        if (!granted && (contact == null || !contact.optBoolean("enabled"))) return fail("对方未添加本机，无法接收文件");
        String hash = hash(file);
        JSONObject manifest = new JSONObject().put("id", id).put("name", name).put("size", file.length()).put("hash", hash);
        String key = key(me.id(), id, hash);
        JSONObject asked = find(receive, key);
        if (!granted && (asked == null || !asked.getString("state").equals("accepted"))) {
            if (receive.optString("mode", "ask").equals("trusted_only")) return fail("对方只接收预先授权的设备，本机未获授权");
            if (asked != null && asked.getString("state").equals("declined")) return fail("对方已拒绝接收");
            if (asked == null || !asked.getString("state").equals("pending")) {
                if (asked != null) array(receive, "requests").remove(indexOf(receive, asked));
                array(receive, "requests").put(new JSONObject().put("key", key).put("peer", me.id()).put("state", "pending")
                        .put("created", now()).put("manifest", manifest));
                receiver.save();
            }
            return new JSONObject().put("ok", false).put("pending", true).put("manifest", manifest);
        }
        File folder = new File(receiver.directory, "received-v1/downloads-v1/" + key);
        folder.mkdirs();
        NativeStandIn.send(file, new File(folder, "received-file"), started);
        NativeStandIn.write(new File(folder, "manifest.json"), new JSONObject().put("name", name).toString());
        if (asked != null) asked.put("state", "completed");
        array(receive, "files").put(new JSONObject().put("key", key).put("name", name).put("size", file.length())
                .put("peer", me.id()).put("received_at", now()));
        receiver.save();
        long elapsed = Math.max(1, System.currentTimeMillis() - started);
        JSONObject diagnostics = new JSONObject().put("acked", file.length()).put("total", file.length())
                .put("average_bps", file.length() * 1000.0 / elapsed).put("elapsed_ms", elapsed).put("resumed", 0)
                .put("automatic_retries", 0).put("no_ack_ms", 0)
                .put("events", new JSONArray().put(new JSONObject().put("route", "direct").put("ms", reached)));
        return new JSONObject().put("ok", true).put("elapsed_ms", elapsed).put("route", "direct")
                .put("manifest", manifest).put("diagnostics", diagnostics);
    }

    static int indexOf(JSONObject receive, JSONObject asked) throws Exception {
        JSONArray requests = array(receive, "requests");
        for (int i = 0; i < requests.length(); i++) if (requests.get(i) == asked) return i;
        return -1;
    }

    /** Moves one chunk of the first ready download. */
    static void tick(NativeStandIn.Node me) throws Exception {
        JSONObject downloads = object(me.state, "downloads");
        for (String key : keys(downloads)) {
            JSONObject download = downloads.getJSONObject(key);
            String state = download.getString("state");
            if (!state.equals("queued") && !state.equals("retry") || download.optLong("next") > now()) continue;
            String[] parts = key.split(":");
            NativeStandIn.Node source = NativeStandIn.Node.find(parts[0]);
            NativeStandIn.exchange(parts[0], source != null);
            String kept = source == null ? null : object(source.state, "shared_files").optString(parts[1] + ":" + parts[2], null);
            if (source == null || kept == null || !new File(kept).isFile()) {
                download.put("state", "retry").put("next", now() + 30)
                        .put("error", source == null ? "连接超时：来源设备暂时无法连接" : "来源设备已不再提供此版本");
                return;
            }
            File folder = new File(me.directory, "downloads-v1/" + NativeStandIn.sha256(key));
            folder.mkdirs();
            File part = new File(folder, "received-file.part");
            long size = new File(kept).length(), offset = Math.min(download.optLong("bytes"), part.length());
            byte[] buffer = new byte[(int) Math.min(CHUNK, size - offset)];
            try (RandomAccessFile in = new RandomAccessFile(kept, "r"); RandomAccessFile out = new RandomAccessFile(part, "rw")) {
                in.seek(offset);
                in.readFully(buffer);
                out.seek(offset);
                out.write(buffer);
                out.setLength(offset + buffer.length);
            }
            offset += buffer.length;
            NativeStandIn.count("rx_bytes", buffer.length);
            // Between steps a download waits as queued, so the next download_tick picks it up.
            download.put("state", "queued").put("bytes", offset).put("size", size).put("error", "");
            if (offset < size) return;
            if (!hash(part).equals(parts[2])) {
                part.delete();
                download.put("state", "failed").put("bytes", 0).put("error", "校验失败：文件与分享的版本不一致");
                return;
            }
            Files.move(part.toPath(), new File(folder, "received-file").toPath(), StandardCopyOption.REPLACE_EXISTING);
            NativeStandIn.write(new File(folder, "manifest.json"), new JSONObject().put("name", download.optString("name")).toString());
            download.put("state", "saved");
            return;
        }
    }
}
