/*
 * Stand-in for the native core (see NativeStandIn and README, "Stand-ins"): shared folders and
 * folder transfer tasks. Another node's shares are real folders on this machine, each open to a
 * peer in mode read, contribute or manage; trash and ownership notes live in a .channel-files-v1
 * folder inside the share and are never listed. The app's own node answers through
 * NativeBridge.readProvidedFolder, read only, as ProvidedFolders does. Tasks move 4 MiB a tick.
 */
package com.galmetra.channel;

import static com.galmetra.channel.NativeStandIn.keys;
import static com.galmetra.channel.NativeStandIn.object;
import static com.galmetra.channel.StandInMessages.fail;

import android.util.Base64;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.json.JSONArray;
import org.json.JSONObject;

final class StandInFolders {
    static final int CHUNK = 4 * 1024 * 1024;
    static final String META = ".channel-files-v1";

    private StandInFolders() {}

    static JSONObject handle(NativeStandIn.Node me, String action, JSONObject request) throws Exception {
        JSONObject tasks = object(me.state, "folder_tasks");
        switch (action) {
            case "folder_snapshot":
                return new JSONObject().put("ok", true).put("tasks", tasks);
            case "folder_share": {
                File folder = new File(request.getString("path"));
                if (!folder.isDirectory()) return fail("目录不存在");
                JSONObject shares = object(me.state, "shares"), share = null;
                for (String id : keys(shares)) if (shares.getJSONObject(id).getString("path").equals(folder.getPath())) share = shares.getJSONObject(id);
                if (share == null) {
                    String id = NativeStandIn.hex(16);
                    share = new JSONObject().put("id", id).put("path", folder.getPath()).put("peers", new JSONObject());
                    shares.put(id, share);
                }
                share.put("name", request.optString("name", folder.getName()));
                share.getJSONObject("peers").put(request.getString("peer"), request.optString("mode", "read"));
                return new JSONObject().put("ok", true).put("id", share.getString("id"));
            }
            case "folder_remote": {
                NativeStandIn.Node owner = StandInPeople.reach(request.getString("peer"));
                Object result = remote(owner, me, request.getJSONObject("operation"));
                owner.save();
                return new JSONObject().put("ok", true).put("result", result);
            }
            case "folder_enqueue":
                return enqueue(me, tasks, request);
            case "folder_control": {
                JSONObject task = tasks.getJSONObject(request.getString("key"));
                if (!task.getString("state").equals("saved")) {
                    task.put("state", request.optBoolean("resume") ? "queued" : "paused");
                    if (request.optBoolean("resume")) task.put("error", "");
                }
                return new JSONObject().put("ok", true);
            }
            case "folder_tick": {
                JSONObject task = tasks.getJSONObject(request.getString("key"));
                if (task.getString("state").equals("queued") || task.getString("state").equals("running")) tick(me, task);
                return new JSONObject().put("ok", true).put("tasks", tasks);
            }
            case "folder_archive": {
                Object task = tasks.remove(request.getString("key"));
                if (task != null) object(me.state, "folder_archive").put(request.getString("key"), task);
                return new JSONObject().put("ok", true);
            }
            default:
                return null;
        }
    }

    /** The owner's answer to one folder operation, or an exception whose text the app shows. */
    static Object remote(NativeStandIn.Node owner, NativeStandIn.Node me, JSONObject operation) throws Exception {
        if (owner.directory.equals(NativeStandIn.home())) {
            String reply = NativeBridge.readProvidedFolder(me.id(), operation.toString());
            Object parsed = reply.trim().startsWith("[") ? new JSONArray(reply) : new JSONObject(reply);
            if (parsed instanceof JSONObject && ((JSONObject) parsed).has("error")) {
                throw new IOException(((JSONObject) parsed).getString("error"));
            }
            return parsed;
        }
        String action = operation.getString("action");
        JSONObject shares = object(owner.state, "shares");
        if (action.equals("catalog")) {
            JSONArray catalog = new JSONArray();
            for (String id : keys(shares)) {
                JSONObject share = shares.getJSONObject(id);
                String mode = share.getJSONObject("peers").optString(me.id(), "");
                if (!mode.isEmpty()) catalog.put(new JSONObject().put("id", id).put("name", share.getString("name"))
                        .put("mode", mode).put("available", new File(share.getString("path")).isDirectory()));
            }
            return catalog;
        }
        JSONObject share = shares.optJSONObject(operation.getString("id"));
        String mode = share == null ? "" : share.getJSONObject("peers").optString(me.id(), "");
        if (mode.isEmpty()) throw new SecurityException("目录未开放或授权已撤销");
        Share root = new Share(share.getString("path"), mode, me);
        switch (action) {
            case "list":
                return root.list(operation.optString("path"));
            case "trash_list":
                return root.trash();
            case "mkdir": {
                root.writable();
                File folder = root.file(operation.getString("path"));
                if (folder.exists()) throw new IOException("已存在同名项目");
                if (!folder.mkdir()) throw new IOException("无法新建文件夹");
                root.note(operation.getString("path"), "owner");
                break;
            }
            case "rename": {
                String from = operation.getString("path"), to = operation.getString("to");
                root.modifiable(from, operation.optString("expected"));
                if (root.file(to).exists()) throw new IOException("已存在同名项目");
                Files.move(root.file(from).toPath(), root.file(to).toPath());
                root.move(from, to);
                break;
            }
            case "delete":
                root.modifiable(operation.getString("path"), operation.optString("expected"));
                root.discard(operation.getString("path"));
                break;
            case "restore":
                root.restore(operation.getString("trash"));
                break;
            default:
                throw new IOException("不支持的目录操作");
        }
        root.save();
        return new JSONObject();
    }

    static JSONObject enqueue(NativeStandIn.Node me, JSONObject tasks, JSONObject request) throws Exception {
        String kind = request.getString("kind"), peer = request.getString("peer"), id = request.getString("id");
        String path = request.getString("path"), expected = request.optString("expected");
        JSONObject task = new JSONObject().put("kind", kind).put("direction", kind).put("peer", peer).put("share", id)
                .put("path", path).put("expected", expected).put("name", path.substring(path.lastIndexOf('/') + 1))
                .put("bytes", 0).put("state", "queued").put("error", "").put("route", "direct").put("attempts", 0);
        String key;
        if (kind.equals("upload")) {
            File source = new File(request.getString("source"));
            String hash = StandInFiles.hash(source);
            key = NativeStandIn.sha256("upload:" + peer + ":" + id + ":" + path + ":" + expected + ":" + hash);
            task.put("source", source.getPath()).put("hash", hash).put("size", source.length());
        } else {
            NativeStandIn.Node owner = StandInPeople.reach(peer);
            JSONObject stat = stat(owner, me, new JSONObject().put("action", "stat").put("id", id).put("path", path).put("expected", expected));
            JSONObject manifest = stat.getJSONObject("manifest");
            key = NativeStandIn.sha256("download:" + peer + ":" + id + ":" + path + ":" + expected);
            task.put("manifest", manifest).put("hash", manifest.getString("hash")).put("download_id", manifest.getString("id"))
                    .put("size", manifest.getLong("size")).put("name", manifest.getString("name"));
        }
        if (!tasks.has(key)) tasks.put(key, task.put("key", key).put("created", NativeStandIn.now()));
        return new JSONObject().put("ok", true).put("key", key).put("tasks", tasks);
    }

    /** stat and chunk of a file, as the owner answers them. */
    static JSONObject stat(NativeStandIn.Node owner, NativeStandIn.Node me, JSONObject operation) throws Exception {
        if (owner.directory.equals(NativeStandIn.home())) return (JSONObject) remote(owner, me, operation);
        JSONObject share = object(owner.state, "shares").optJSONObject(operation.getString("id"));
        if (share == null || share.getJSONObject("peers").optString(me.id(), "").isEmpty()) throw new SecurityException("目录未开放或授权已撤销");
        Share root = new Share(share.getString("path"), "read", me);
        String path = operation.getString("path");
        File file = root.file(path);
        if (!file.isFile() || !Share.revision(path, file).equals(operation.getString("expected"))) throw new IOException("文件已更新，版本已变化，请刷新目录");
        if (operation.getString("action").equals("stat")) {
            return new JSONObject().put("revision", operation.getString("expected")).put("manifest", new JSONObject()
                    .put("id", NativeStandIn.sha256(operation.getString("id") + ":" + path).substring(0, 32))
                    .put("name", file.getName()).put("size", file.length()).put("hash", StandInFiles.hash(file)));
        }
        long offset = operation.getLong("offset");
        byte[] data = read(file, offset, (int) Math.min(CHUNK, file.length() - offset));
        return new JSONObject().put("offset", offset).put("data", Base64.encodeToString(data, Base64.NO_WRAP));
    }

    static byte[] read(File file, long offset, int length) throws IOException {
        byte[] data = new byte[length];
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(offset);
            in.readFully(data);
        }
        return data;
    }

    static void append(File part, long offset, byte[] data) throws IOException {
        try (RandomAccessFile out = new RandomAccessFile(part, "rw")) {
            out.setLength(offset);
            out.seek(offset);
            out.write(data);
        }
    }

    /** Moves one chunk of a task; a finished task is checked against its hash and put in place. */
    static void tick(NativeStandIn.Node me, JSONObject task) throws Exception {
        task.put("attempts", task.optLong("attempts") + 1);
        long started = System.currentTimeMillis(), offset = task.optLong("bytes"), size = task.getLong("size"), before = offset;
        NativeStandIn.Node owner = NativeStandIn.Node.find(task.getString("peer"));
        NativeStandIn.exchange(task.getString("peer"), owner != null);
        try {
            if (owner == null) throw new IOException("连接超时：对方设备暂时无法连接，完整分块保留");
            if (task.getString("kind").equals("download")) {
                File folder = new File(me.directory, "folders-v1/downloads-v1/"
                        + NativeStandIn.sha256(task.getString("peer") + ":" + task.getString("download_id") + ":" + task.getString("hash")));
                folder.mkdirs();
                File part = new File(folder, "received-file.part");
                if (offset < size) {
                    JSONObject chunk = stat(owner, me, new JSONObject().put("action", "chunk").put("id", task.getString("share"))
                            .put("path", task.getString("path")).put("expected", task.getString("expected")).put("offset", offset));
                    byte[] data = Base64.decode(chunk.getString("data"), Base64.NO_WRAP);
                    append(part, offset, data);
                    offset += data.length;
                }
                if (offset >= size) {
                    if (!hashOf(part).equals(task.getString("hash"))) throw new IOException("校验失败：下载内容与文件版本不一致");
                    Files.move(part.toPath(), new File(folder, "received-file").toPath(), StandardCopyOption.REPLACE_EXISTING);
                    NativeStandIn.write(new File(folder, "manifest.json"), new JSONObject().put("name", task.getString("name")).toString());
                    task.put("state", "saved");
                }
            } else {
                JSONObject share = object(owner.state, "shares").optJSONObject(task.getString("share"));
                String mode = share == null ? "" : share.getJSONObject("peers").optString(me.id(), "");
                if (mode.isEmpty()) throw new SecurityException("目录未开放或授权已撤销");
                Share root = new Share(share.getString("path"), mode, me);
                root.writable();
                File part = new File(root.meta, "incoming/" + task.getString("key"));
                part.getParentFile().mkdirs();
                if (offset < size) {
                    byte[] data = read(new File(task.getString("source")), offset, (int) Math.min(CHUNK, size - offset));
                    append(part, offset, data);
                    offset += data.length;
                }
                if (offset >= size) {
                    if (!hashOf(part).equals(task.getString("hash"))) throw new IOException("校验失败：上传内容与副本不一致");
                    root.place(task.getString("path"), task.getString("expected"), part, task.getString("hash"));
                    root.save();
                    owner.save();
                    task.put("state", "saved");
                }
            }
            task.put("bytes", offset).put("last_step_bytes", offset - before).put("error", "");
            if (!task.getString("state").equals("saved")) task.put("state", "queued");
            NativeStandIn.count("tx_bytes", offset - before);
        } catch (Exception failure) {
            task.put("state", "failed").put("error", String.valueOf(failure.getMessage()));
        }
        long elapsed = System.currentTimeMillis() - started;
        task.put("last_step_ms", elapsed).put("elapsed_ms", task.optLong("elapsed_ms") + elapsed);
    }

    static String hashOf(File part) throws Exception {
        return part.isFile() ? StandInFiles.hash(part) : "";
    }

    /** One share as one requester sees it, with its notes. */
    static final class Share {
        final File root, meta;
        final String mode;
        final NativeStandIn.Node requester;
        final JSONObject notes;

        Share(String path, String mode, NativeStandIn.Node requester) throws Exception {
            this.root = new File(path);
            this.meta = new File(root, META);
            this.mode = mode;
            this.requester = requester;
            File file = new File(meta, "notes.json");
            notes = file.isFile() ? new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)) : new JSONObject();
        }

        void save() throws Exception {
            NativeStandIn.write(new File(meta, "notes.json"), notes.toString());
        }

        File file(String path) throws IOException {
            for (String part : path.isEmpty() ? new String[0] : path.split("/", -1)) {
                if (!ProvidedFolders.safeName(part) || part.equals(META)) throw new IOException("路径无效");
            }
            return path.isEmpty() ? root : new File(root, path);
        }

        static String revision(String path, File file) {
            return NativeStandIn.sha256(path + ":" + file.length() + ":" + file.lastModified());
        }

        JSONObject list(String path) throws Exception {
            File folder = file(path);
            if (!folder.isDirectory()) throw new IOException("目录不存在");
            JSONArray items = new JSONArray();
            File[] children = folder.listFiles();
            if (children != null) for (File child : children) {
                if (path.isEmpty() && child.getName().equals(META)) continue;
                String childPath = path.isEmpty() ? child.getName() : path + "/" + child.getName();
                boolean blocked = Files.isSymbolicLink(child.toPath()) || !ProvidedFolders.safeName(child.getName());
                JSONObject owner = object(notes, "owner").optJSONObject(childPath);
                items.put(new JSONObject().put("name", child.getName()).put("path", childPath).put("directory", child.isDirectory())
                        .put("size", child.isDirectory() ? 0 : child.length()).put("revision", blocked ? "" : revision(childPath, child))
                        .put("blocked", blocked).put("can_modify", canModify(childPath))
                        .put("owner", owner == null ? JSONObject.NULL : owner)
                        .put("modified_by", object(notes, "modified_by").opt(childPath) == null ? JSONObject.NULL
                                : object(notes, "modified_by").get(childPath)));
            }
            return new JSONObject().put("mode", mode).put("items", items);
        }

        boolean canModify(String path) throws Exception {
            JSONObject owner = object(notes, "owner").optJSONObject(path);
            return mode.equals("manage") || mode.equals("contribute") && owner != null && requester.id().equals(owner.optString("node"));
        }

        void writable() {
            if (!mode.equals("manage") && !mode.equals("contribute")) throw new SecurityException("对方只开放了查看与下载，没有修改权限");
        }

        void modifiable(String path, String expected) throws Exception {
            writable();
            File file = file(path);
            if (!file.exists()) throw new IOException("内容不存在，请刷新目录");
            if (!revision(path, file).equals(expected)) throw new IOException("文件版本已变化，请刷新目录");
            if (!canModify(path)) throw new SecurityException("贡献权限只能管理自己的文件");
        }

        void note(String path, String kind) throws Exception {
            object(notes, kind).put(path, new JSONObject().put("name", requester.name()).put("node", requester.id()));
        }

        void move(String from, String to) throws Exception {
            for (String kind : new String[] {"owner", "modified_by"}) {
                Object value = object(notes, kind).remove(from);
                if (value != null) object(notes, kind).put(to, value);
            }
            note(to, "modified_by");
        }

        void discard(String path) throws Exception {
            String id = NativeStandIn.hex(16);
            File trash = new File(meta, "trash/" + id);
            trash.getParentFile().mkdirs();
            Files.move(file(path).toPath(), trash.toPath());
            object(notes, "trash").put(id, new JSONObject().put("path", path).put("by", requester.id())
                    .put("owner", object(notes, "owner").opt(path) == null ? JSONObject.NULL : object(notes, "owner").get(path)));
            object(notes, "owner").remove(path);
        }

        JSONArray trash() throws Exception {
            JSONArray shown = new JSONArray();
            JSONObject trash = object(notes, "trash");
            for (String id : keys(trash)) {
                JSONObject entry = trash.getJSONObject(id);
                if (mode.equals("manage") || mode.equals("contribute") && requester.id().equals(entry.optString("by"))) {
                    shown.put(new JSONObject().put("id", id).put("path", entry.getString("path")));
                }
            }
            return shown;
        }

        void restore(String id) throws Exception {
            writable();
            JSONObject entry = object(notes, "trash").optJSONObject(id);
            if (entry == null || !trash().toString().contains(id)) throw new IOException("回收站中没有这个项目");
            File target = file(entry.getString("path"));
            if (target.exists()) throw new IOException("原位置已有同名项目");
            target.getParentFile().mkdirs();
            Files.move(new File(meta, "trash/" + id).toPath(), target.toPath());
            if (!entry.isNull("owner")) object(notes, "owner").put(entry.getString("path"), entry.get("owner"));
            object(notes, "trash").remove(id);
        }

        /** Puts an uploaded file in place; a replaced version goes to the trash. */
        void place(String path, String expected, File part, String hash) throws Exception {
            File target = file(path);
            if (target.isDirectory()) throw new IOException("目标名称已被目录使用，冲突");
            if (target.exists()) {
                if (expected.isEmpty()) {
                    if (!StandInFiles.hash(target).equals(hash)) throw new IOException("冲突：目标已有不同内容的同名文件");
                    Files.delete(part.toPath());
                    return;
                }
                modifiable(path, expected);
                Object owner = object(notes, "owner").opt(path);
                discard(path);
                Files.move(part.toPath(), target.toPath());
                if (owner != null) object(notes, "owner").put(path, owner);
                note(path, "modified_by");
                return;
            }
            if (!expected.isEmpty()) throw new IOException("文件版本已变化：原文件已不存在");
            target.getParentFile().mkdirs();
            Files.move(part.toPath(), target.toPath());
            note(path, "owner");
        }
    }
}
