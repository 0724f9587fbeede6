/*
 * Shares folders picked through the system document picker with remote peers, allowing only reads.
 * Configuration lives in an append-only journal of whole JSON states, each with a revision one
 * higher than the last, plus a one-byte gate file that can stop all sharing at once. The public
 * mutators (add, enabled, grant, disableAll) change this state under LOCK, and handle answers each
 * peer request. Every read first captures the tree entry through authorized and then compares it
 * again through unchanged, so a grant, epoch or gate change in the middle of a read turns the
 * reply into an error.
 */
package com.galmetra.channel;

import android.content.Context;
import android.content.UriPermission;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class ProvidedFolders {

    private static final String AUTHORITY = "com.android.externalstorage.documents";
    /**
     * Size of one chunk reply, 4 MiB; chunk offsets must be exact multiples of this value.
     */
    private static final int CHUNK = 4 * 1024 * 1024;
    /**
     * Serializes every journal and gate read-modify-write, so two mutators never append from the
     * same base revision.
     */
    private static final Object LOCK = new Object();
    /**
     * Projection order matters: from reads these columns by index 0 to 5.
     */
    private static final String[] COLUMNS = new String[]{
        "document_id",
        "_display_name",
        "mime_type",
        "_size",
        "last_modified",
        "flags"
    };
    /**
     * Metadata for one document inside a granted tree, built by from out of a single cursor row.
     */
    private static final class Doc {

        final Uri uri;
        final String id;
        final String name;
        final boolean directory;
        /**
         * Holds -1 when the provider reports no size; list and the file actions treat that as
         * unstable metadata.
         */
        final long size;
        /**
         * Holds 0 when the provider reports no modification time, which also blocks the item.
         */
        final long modified;
        final boolean virtual;

        Doc(Uri u, String i, String n, boolean d, long s, long m, boolean v) {
            uri = u;
            id = i;
            name = n;
            directory = d;
            size = s;
            modified = m;
            virtual = v;
        }

        /**
         * Fingerprint of id, size, modification time and directory flag joined by newlines, hashed
         * with SHA-256 as 64 hex characters. Any change to one of them gives a new value, which is
         * how a peer's expected revision is matched against the current file.
         */
        String revision() throws Exception {
            return hex(digest((id + "\n" + size + "\n" + modified + "\n" + directory).getBytes(StandardCharsets.UTF_8)));
        }
    }

    /**
     * Application context set by initialize; until then app() throws, so every journal, gate or
     * resolver call fails.
     */
    private static Context context;

    static void initialize(Context c) {
        synchronized (LOCK) {
            context = c.getApplicationContext();
        }
    }

    private static Context app() throws IOException {
        if (context == null) {
            throw new IOException("目录提供尚未初始化");
        }
        return context;
    }

    private static File journal() throws IOException {
        return new File(app().getFilesDir(), "provided-folders-v1.jsonl");
    }

    /**
     * Replays the journal and keeps the last line as the current state. The empty state has
     * revision 0, so the first line must carry revision 1, the next 2, and so on; a gap or a
     * repeat aborts the load rather than picking a line. Limits of 8 MiB per file, 1024 lines and
     * 64 KiB per line bound the work.
     */
    private static JSONObject load() throws Exception {
        JSONObject state = new JSONObject().put("trees", new JSONObject()).put("revision", 0);
        File file = journal();
        if (!file.exists()) {
            return state;
        }
        if (file.length() > 8L * 1024 * 1024) {
            throw new IOException("目录配置达到保留上限，请导出诊断");
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new FileInputStream(file), StandardCharsets.UTF_8))) {
            int count = 0;
            String line;
            while ((line = reader.readLine()) != null) {
                if (++count > 1024 || line.getBytes(StandardCharsets.UTF_8).length > 65536) {
                    throw new IOException("目录配置超限");
                }
                JSONObject next = new JSONObject(line);
                if (next.getLong("revision") != state.getLong("revision") + 1L) {
                    throw new IOException("目录配置序号损坏");
                }
                state = next;
            }
        }
        return state;
    }

    /**
     * Mutates the caller's state by bumping its revision, then appends it as one line and syncs
     * the descriptor so the new revision is on disk before the call returns. The same three limits
     * as load are checked first, so a full journal refuses the write and leaves earlier records
     * intact instead of growing past what load would accept.
     */
    private static void save(JSONObject state) throws Exception {
        state.put("revision", state.getLong("revision") + 1L);
        byte[] bytes = (state.toString() + "\n").getBytes(StandardCharsets.UTF_8);
        File file = journal();
        int records = 0;
        if (file.exists()) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    new FileInputStream(file), StandardCharsets.UTF_8))) {
                while (reader.readLine() != null) {
                    records++;
                }
            }
        }
        if (records >= 1024 || bytes.length > 65536 || file.length() + bytes.length > 8L * 1024 * 1024) {
            throw new IOException("目录配置保留空间已满，原记录保留");
        }
        try (FileOutputStream out = new FileOutputStream(file, true)) {
            out.write(bytes);
            out.getFD().sync();
        }
    }

    // One-byte file: 1 means sharing is open, 0 means it was stopped.
    private static File gate() throws IOException {
        return new File(app().getFilesDir(), "provided-folders-v1.gate");
    }

    /**
     * In-memory stop flag, checked before the gate file so a stop takes effect even while the file
     * write is in flight or has failed.
     */
    private static volatile boolean halted;

    /**
     * Sharing counts as open only when the flag is clear and the gate file is exactly one byte
     * equal to 1; a missing, empty or larger file reads as closed.
     */
    private static boolean gateOpen() throws Exception {
        if (halted) {
            return false;
        }
        File path = gate();
        if (!path.isFile() || path.length() != 1) {
            return false;
        }
        try (FileInputStream in = new FileInputStream(path)) {
            return in.read() == 1;
        }
    }

    /**
     * Unlike gateOpen, reports true only for an explicit stored 0, so a missing or unreadable gate
     * does not count as a durable stop.
     */
    static boolean stoppedDurably() {
        try {
            File path = gate();
            if (!path.isFile() || path.length() != 1) {
                return false;
            }
            try (FileInputStream in = new FileInputStream(path)) {
                return in.read() == 0;
            }
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * When closing, halted is raised before touching the file so readers see closed at once; it is
     * cleared again only after an opening write has synced. If the write throws while closing,
     * halted stays true.
     */
    private static void gateWrite(boolean open) throws Exception {
        if (!open) {
            halted = true;
        }
        try (RandomAccessFile file = new RandomAccessFile(gate(), "rw")) {
            file.seek(0);
            file.write(open ? 1 : 0);
            file.getFD().sync();
        }
        halted = !open;
    }

    /**
     * Round-trips through a string to hand out an independent copy, with the live gate state added
     * as paused.
     */
    static JSONObject snapshot() throws Exception {
        synchronized (LOCK) {
            return new JSONObject(load().toString()).put("paused", !gateOpen());
        }
    }

    /**
     * Accepts only tree URIs from the external storage documents provider, and only after a
     * persisted read grant exists for that exact URI.
     */
    static void add(Uri uri) throws Exception {
        if (!"content".equals(uri.getScheme())
                || !AUTHORITY.equals(uri.getAuthority())
                || !DocumentsContract.isTreeUri(uri)) {
            throw new IOException("目前仅支持系统文件选择器中的本机存储或 SD 卡目录");
        }
        if (!permission(uri)) {
            throw new IOException("未取得持久读取授权，请重新选择目录");
        }
        synchronized (LOCK) {
            JSONObject state = load();
            JSONObject trees = state.getJSONObject("trees");
            Iterator<String> i = trees.keys();
            // Adding a folder that is already listed does not create a second entry; it resets the
            // existing one to disabled with no peers and a fresh epoch, which revokes all current
            // grants on it.
            while (i.hasNext()) {
                JSONObject old = trees.getJSONObject(i.next());
                if (old.getString("uri").equals(uri.toString())) {
                    old.put("enabled", false)
                            .put("peers", new JSONObject())
                            .put("epoch", UUID.randomUUID().toString());
                    save(state);
                    return;
                }
            }
            // At most 16 trees; the check comes after the duplicate loop so re-adding an existing
            // folder still works at the cap.
            if (trees.length() >= 16) {
                throw new IOException("最多提供 16 个目录");
            }
            Uri root = DocumentsContract.buildDocumentUriUsingTree(uri,
                    DocumentsContract.getTreeDocumentId(uri));
            Doc d = metadata(uri, root);
            if (!d.directory) {
                throw new IOException("请选择目录");
            }
            // Tree ids are 32 hex characters, a random UUID with the dashes removed.
            String id = UUID.randomUUID().toString().replace("-", "");
            trees.put(id, new JSONObject()
                    .put("id", id)
                    .put("uri", uri.toString())
                    .put("name", d.name)
                    .put("enabled", false)
                    .put("peers", new JSONObject())
                    .put("epoch", UUID.randomUUID().toString()));
            save(state);
        }
    }

    /**
     * Throws a JSON exception when the id is unknown, because getJSONObject requires the key.
     */
    static void enabled(String id, boolean enabled) throws Exception {
        synchronized (LOCK) {
            JSONObject state = load();
            JSONObject entry = state.getJSONObject("trees").getJSONObject(id);
            if (enabled && !permission(Uri.parse(entry.getString("uri")))) {
                throw new IOException("系统读取授权已失效，请重新授权");
            }
            // Enabling while the gate is closed first resets every tree, so reopening after a stop
            // never revives old enables or peer grants; only this entry becomes enabled.
            if (enabled && !gateOpen()) {
                JSONObject trees = state.getJSONObject("trees");
                Iterator<String> i = trees.keys();
                while (i.hasNext()) {
                    trees.getJSONObject(i.next())
                            .put("enabled", false)
                            .put("peers", new JSONObject())
                            .put("epoch", UUID.randomUUID().toString());
                }
            }
            // A new epoch on every toggle makes any in-flight read of this tree fail its unchanged
            // check.
            entry.put("enabled", enabled).put("epoch", UUID.randomUUID().toString());
            if (!enabled) {
                entry.put("peers", new JSONObject());
            }
            save(state);
            // The gate opens only after the journal holds the reset state; if save throws, sharing
            // stays closed.
            if (enabled) {
                gateWrite(true);
            }
        }
    }

    static void grant(String id, String peer, boolean allow) throws Exception {
        // Peers are identified by exactly 52 characters from a-z and 2-7; anything else is
        // rejected before the lock is taken.
        if (!peer.matches("[a-z2-7]{52}")) {
            throw new IOException("设备标识无效");
        }
        synchronized (LOCK) {
            JSONObject state = load();
            JSONObject entry = state.getJSONObject("trees").getJSONObject(id);
            if (!gateOpen() || !entry.getBoolean("enabled")) {
                throw new IOException("请先启用目录");
            }
            JSONObject peers = entry.getJSONObject("peers");
            if (allow) {
                // At most 64 peers per tree, but re-granting a peer already present is allowed at
                // the cap. Revoking an absent peer is a no-op apart from the new epoch.
                if (peers.length() >= 64 && !peers.has(peer)) {
                    throw new IOException("设备授权达到上限");
                }
                peers.put(peer, true);
            } else {
                peers.remove(peer);
            }
            entry.put("epoch", UUID.randomUUID().toString());
            save(state);
        }
    }

    /**
     * The gate is closed before the journal is touched, so reads stop even if load or save later
     * fail on a full journal.
     */
    static void disableAll() throws Exception {
        synchronized (LOCK) {
            gateWrite(false);
            JSONObject state = load();
            JSONObject trees = state.getJSONObject("trees");
            Iterator<String> i = trees.keys();
            while (i.hasNext()) {
                trees.getJSONObject(i.next())
                        .put("enabled", false)
                        .put("peers", new JSONObject())
                        .put("epoch", UUID.randomUUID().toString());
            }
            save(state);
        }
    }

    /**
     * Matches the persisted grant by exact URI equality and requires read access; a grant on a
     * parent tree does not count.
     */
    private static boolean permission(Uri uri) throws Exception {
        for (UriPermission p : app().getContentResolver().getPersistedUriPermissions()) {
            if (p.isReadPermission() && p.getUri().equals(uri)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Succeeds only when the gate is open, the tree is enabled, this peer is granted and the
     * system read grant still exists. The returned copy is the baseline that unchanged compares
     * against.
     */
    private static JSONObject authorized(String id, String peer) throws Exception {
        synchronized (LOCK) {
            JSONObject entry = load().getJSONObject("trees").getJSONObject(id);
            if (!gateOpen() || !entry.getBoolean("enabled")
                    || !entry.getJSONObject("peers").optBoolean(peer)
                    || !permission(Uri.parse(entry.getString("uri")))) {
                throw new IOException("目录未开放或读取授权已失效");
            }
            return new JSONObject(entry.toString());
        }
    }

    /**
     * Compares serialized entries, so any change since the baseline, including a new epoch alone,
     * fails even if the peer is still granted.
     */
    private static void unchanged(JSONObject before, String peer) throws Exception {
        if (!before.toString().equals(
                authorized(before.getString("id"), peer).toString())) {
            throw new IOException("目录授权在读取期间发生变化，请重新获取");
        }
    }

    /**
     * Every failure, from bad JSON to a changed file, collapses into the same error reply so the
     * peer learns nothing about which check failed.
     */
    static String handle(String peer, String command) {
        try {
            if (!peer.matches("[a-z2-7]{52}") || command.getBytes(StandardCharsets.UTF_8).length > 65536) {
                throw new IOException("请求无效");
            }
            JSONObject request = new JSONObject(command);
            String action = request.getString("action");
            // Catalog lists only trees this peer may read right now; trees failing authorized are
            // silently left out rather than reported.
            if (action.equals("catalog")) {
                JSONArray array = new JSONArray();
                JSONObject trees = snapshot().getJSONObject("trees");
                Iterator<String> i = trees.keys();
                while (i.hasNext()) {
                    String id = i.next();
                    try {
                        JSONObject meta = authorized(id, peer);
                        array.put(new JSONObject()
                                .put("id", id)
                                .put("name", meta.getString("name"))
                                .put("mode", "read")
                                .put("available", true));
                    } catch (Exception ignored) {
                    }
                }
                return array.toString();
            }
            // Only list, stat and chunk are served; any other action is refused with the read-only
            // message.
            if (!action.matches("list|stat|chunk")) {
                throw new IOException("此目录仅允许读取");
            }
            JSONObject entry = authorized(request.getString("id"), peer);
            String path = request.optString("path", "");
            Uri treeUri = Uri.parse(entry.getString("uri"));
            Doc doc = resolve(treeUri, path);
            if (action.equals("list")) {
                if (!doc.directory) {
                    throw new IOException("不是目录");
                }
                JSONArray rows = new JSONArray();
                for (Doc child : children(treeUri, doc.uri)) {
                    // Names failing safeName are always blocked; files are also blocked when size,
                    // modification time or virtual status make their revision unreliable.
                    // Directories with missing size or time are not blocked.
                    boolean blocked = !safeName(child.name)
                            || !child.directory
                            && (child.size < 0 || child.modified <= 0 || child.virtual);
                    String childPath = path.isEmpty() ? child.name : path + "/" + child.name;
                    rows.put(new JSONObject()
                            .put("name", child.name)
                            .put("path", childPath)
                            .put("directory", child.directory)
                            .put("size", Math.max(0, child.size))
                            .put("revision", blocked ? "" : child.revision())
                            .put("blocked", blocked)
                            .put("can_modify", false));
                }
                JSONObject result = new JSONObject().put("items", rows).put("mode", "read");
                // The grant is rechecked after the listing is built, so a change during the
                // provider query turns the reply into an error.
                unchanged(entry, peer);
                return result.toString();
            }
            // Files over 64 GiB, directories, virtual documents and items without size or time are
            // refused for both stat and chunk.
            if (doc.directory || doc.virtual || doc.size < 0 || doc.size > 64L * 1024 * 1024 * 1024 || doc.modified <= 0) {
                throw new IOException("此文件缺少稳定元数据，无法提供");
            }
            // The peer must present the revision it saw in a listing; a file that changed since
            // gets no bytes.
            String expected = request.getString("expected");
            if (!doc.revision().equals(expected)) {
                throw new IOException("文件已更新，请刷新目录");
            }
            if (action.equals("stat")) {
                MessageDigest hash = MessageDigest.getInstance("SHA-256");
                long total = 0;
                // Hashing the whole file is bounded to 120 seconds of elapsed time.
                long deadline = SystemClock.elapsedRealtime() + 120000L;
                try (InputStream in = app().getContentResolver().openInputStream(doc.uri)) {
                    if (in == null) {
                        throw new IOException("无法读取");
                    }
                    byte[] buffer = new byte[65536];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        total += read;
                        // Reading more bytes than the recorded size means the file grew, so
                        // reading stops early instead of hashing to the end.
                        if (total > doc.size) {
                            throw new IOException("读取期间文件已更新");
                        }
                        hash.update(buffer, 0, read);
                        if (SystemClock.elapsedRealtime() > deadline) {
                            throw new IOException("文件校验超时，请改为发送文件");
                        }
                        // Re-check the grant roughly once per mebibyte read.
                        if (total % (1024 * 1024) < 65536) {
                            unchanged(entry, peer);
                        }
                    }
                }
                if (total != doc.size) {
                    throw new IOException("文件长度变化");
                }
                JSONObject result = new JSONObject()
                        .put("revision", expected)
                        .put("manifest", new JSONObject()
                                .put("id", hex(digest((entry.getString("id") + ":" + path).getBytes(StandardCharsets.UTF_8))).substring(0, 32))
                                .put("name", doc.name)
                                .put("size", doc.size)
                                .put("hash", hex(hash.digest())));
                // Metadata is read again after hashing; if size or time moved, the hash may mix
                // two versions and the result is dropped.
                if (!doc.revision().equals(metadata(treeUri, doc.uri).revision())) {
                    throw new IOException("读取期间文件已更新");
                }
                unchanged(entry, peer);
                return result.toString();
            }
            long offset = request.getLong("offset");
            // For a 10 MiB file the valid offsets are 0, 4 MiB and 8 MiB; an offset equal to the
            // size, past it, or off a 4 MiB boundary is rejected.
            if (offset < 0 || offset >= doc.size || offset % CHUNK != 0) {
                throw new IOException("分块偏移无效");
            }
            // The last chunk is shorter: at offset 8 MiB of a 10 MiB file the buffer is 2 MiB.
            byte[] data = new byte[(int) Math.min(CHUNK, doc.size - offset)];
            try (ParcelFileDescriptor pfd = app().getContentResolver().openFileDescriptor(doc.uri, "r")) {
                if (pfd == null) {
                    throw new IOException("无法打开文件");
                }
                try (FileInputStream in = new ParcelFileDescriptor.AutoCloseInputStream(pfd)) {
                    // Seeks the underlying channel so bytes before the offset are never read.
                    in.getChannel().position(offset);
                    int count = 0;
                    while (count < data.length) {
                        int got = in.read(data, count, data.length - count);
                        if (got <= 0) {
                            break;
                        }
                        count += got;
                    }
                    // A short read means the file shrank after its metadata was taken.
                    if (count != data.length) {
                        throw new IOException("读取期间文件已更新");
                    }
                }
            }
            JSONObject result = new JSONObject()
                    .put("offset", offset)
                    .put("sha256", hex(digest(data)))
                    .put("data", Base64.encodeToString(data, Base64.NO_WRAP));
            // The same metadata recheck as stat guards against the file changing while the chunk
            // was read.
            if (!doc.revision().equals(metadata(treeUri, doc.uri).revision())) {
                throw new IOException("读取期间文件已更新");
            }
            unchanged(entry, peer);
            return result.toString();
        } catch (Exception ex) {
            return "{\"error\":\"目录不可读取、文件已更新或授权已失效，请刷新后重试\"}";
        }
    }

    /**
     * Rejects empty names, names over 255 UTF-8 bytes, . and .., any of the characters <>:"/\|?*
     * or control characters, and names ending in a dot or space. For example a.txt passes while a.
     * and a?b fail.
     */
    static boolean safeName(String s) {
        return !s.isEmpty()
                && s.getBytes(StandardCharsets.UTF_8).length <= 255
                && !s.equals(".") && !s.equals("..")
                && !s.matches(".*[<>:\"/\\\\|?*\\p{Cntrl}].*")
                && !s.endsWith(".") && !s.endsWith(" ");
    }

    /**
     * An empty path means the tree root. Splitting with limit -1 keeps empty parts, so a leading,
     * trailing or doubled slash yields an empty component that safeName rejects; a/ fails, a/b
     * passes.
     */
    static String[] components(String path) throws IOException {
        if (path.isEmpty()) {
            return new String[0];
        }
        String[] parts = path.split("/", -1);
        if (path.length() > 4096 || parts.length > 64) {
            throw new IOException("路径过深");
        }
        for (String p : parts) {
            if (!safeName(p)) {
                throw new IOException("路径无效");
            }
        }
        return parts;
    }

    /**
     * Walks from the tree root one component at a time, listing each directory and matching names
     * exactly; a file in the middle of the path ends the walk with an error.
     */
    private static Doc resolve(Uri tree, String path) throws Exception {
        Uri root = DocumentsContract.buildDocumentUriUsingTree(tree,
                DocumentsContract.getTreeDocumentId(tree));
        Doc current = metadata(tree, root);
        for (String name : components(path)) {
            if (!current.directory) {
                throw new IOException("路径不是目录");
            }
            Doc next = null;
            for (Doc child : children(tree, current.uri)) {
                if (child.name.equals(name)) {
                    if (next != null) {
                        throw new IOException("目录内存在重名项，无法安全访问");
                    }
                    next = child;
                }
            }
            if (next == null) {
                throw new IOException("内容不存在");
            }
            current = next;
        }
        return current;
    }

    /**
     * Lists one directory through the tree URI. Exactly 1000 entries are allowed; the 1001st
     * aborts the whole listing.
     */
    private static ArrayList<Doc> children(Uri tree, Uri parent) throws Exception {
        ArrayList<Doc> rows = new ArrayList<>();
        HashSet<String> names = new HashSet<>();
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree,
                DocumentsContract.getDocumentId(parent));
        try (Cursor c = app().getContentResolver().query(children, COLUMNS, null, null, null)) {
            if (c == null) {
                throw new IOException("无法读取目录");
            }
            while (c.moveToNext()) {
                if (rows.size() >= 1000) {
                    throw new IOException("单层目录超过 1000 项，请缩小提供范围");
                }
                Doc d = from(tree, c);
                // Names are compared lower-cased, so A.txt and a.txt in one directory make the
                // directory unreadable rather than letting one shadow the other.
                if (!names.add(d.name.toLowerCase(Locale.ROOT))) {
                    throw new IOException("目录中存在不兼容的重名项");
                }
                rows.add(d);
            }
        }
        return rows;
    }

    private static Doc metadata(Uri tree, Uri uri) throws Exception {
        try (Cursor c = app().getContentResolver().query(uri, COLUMNS, null, null, null)) {
            if (c == null || !c.moveToFirst()) {
                throw new IOException("无法读取项目元数据");
            }
            return from(tree, c);
        }
    }

    /**
     * Column indices follow COLUMNS. A null size becomes -1 and a null modification time becomes
     * 0, markers that list and the file actions treat as unstable. The URI is rebuilt under the
     * tree so later queries stay within the granted tree.
     */
    private static Doc from(Uri tree, Cursor c) throws Exception {
        String id = c.getString(0);
        String name = c.getString(1);
        String type = c.getString(2);
        if (id == null || id.length() > 8192 || name == null || name.length() > 1024) {
            throw new IOException("项目元数据无效");
        }
        Uri uri = DocumentsContract.buildDocumentUriUsingTree(tree, id);
        return new Doc(uri, id, name, DocumentsContract.Document.MIME_TYPE_DIR.equals(type),
                c.isNull(3) ? -1 : c.getLong(3),
                c.isNull(4) ? 0 : c.getLong(4),
                (c.getInt(5) & DocumentsContract.Document.FLAG_VIRTUAL_DOCUMENT) != 0);
    }

    private static byte[] digest(byte[] b) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(b);
    }

    /**
     * Lower-case, two digits per byte, so a 32-byte SHA-256 digest becomes 64 characters.
     */
    private static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) {
            s.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        }
        return s.toString();
    }
}
