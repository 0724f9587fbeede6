/*
 * Stand-in for the app's absent native core, libchannel_android (see README, "Stand-ins"). The JNI
 * shim stubs/channel_android.c forwards every NativeBridge native here. A node is a folder: the
 * directory given to messages(), or the files folder of the context last given to initialize().
 * Each node keeps its state as JSON in <folder>/native-v1/state.json, written atomically and
 * changed under one lock. The network is the folder named by the system property channel.network:
 * every node registers its id there, and work with another node (the user's computer, a friend's
 * phone) is done by reading and changing that node's state directly, as its own core would.
 */
package com.galmetra.channel;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeStandIn {
    static final Object LOCK = new Object();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static volatile String home;
    /** Counters of what the stand-in really did, reported by status(). */
    static final JSONObject STATUS = new JSONObject();
    /** When the running upload last moved a chunk, for status()'s no_ack_ms; under STATUS. */
    private static long lastChunk;
    /** Requests to other nodes made by the running call; on() adds them to status() when it ends. */
    private static final JSONArray REACHED = new JSONArray();

    private NativeStandIn() {}

    static String initialize(Context context) {
        home = context.getFilesDir().getAbsolutePath();
        synchronized (LOCK) {
            try {
                Node.open(home).save();
            } catch (Exception ignored) {
                // The next call reports the failure.
            }
        }
        return null;
    }

    static String home() {
        return home;
    }

    static String messages(String directory, String command) {
        if (command.contains("\"watch\"")) {
            try {
                JSONObject operation = new JSONObject(command).optJSONObject("operation");
                if (operation != null && "watch".equals(operation.optString("action"))) return StandInIot.watch(directory, command);
            } catch (Exception failure) {
                return failure(String.valueOf(failure.getMessage()));
            }
        }
        return call(directory, command);
    }

    /** Runs one command on the node of this folder, under the lock. */
    static String call(String directory, String command) {
        count("requests_handled", 1);
        return on(directory, node -> {
            JSONObject request = new JSONObject(command);
            return node.handle(request.optString("action"), request);
        });
    }

    static String status() {
        synchronized (STATUS) {
            try {
                JSONObject status = new JSONObject(STATUS.toString());
                if (!status.has("route")) status.put("route", "unknown");
                if (status.has("acked")) status.put("no_ack_ms", System.currentTimeMillis() - lastChunk);
                return status.toString();
            } catch (Exception failure) {
                return "{\"route\":\"unknown\"}";
            }
        }
    }

    /** Runs one call on the node of this folder, under the lock, and saves its state. */
    interface Work {
        JSONObject run(Node node) throws Exception;
    }

    static String on(String directory, Work work) {
        try {
            synchronized (LOCK) {
                long started = System.currentTimeMillis();
                try {
                    Node node = Node.open(directory);
                    JSONObject reply = work.run(node);
                    node.save();
                    return reply.toString();
                } finally {
                    finish(started);
                }
            }
        } catch (Exception failure) {
            return failure(failure.getMessage() == null ? failure.toString() : failure.getMessage());
        }
    }

    static String connect(String directory, String link) {
        return on(directory, node -> StandInPhotos.connect(node, link));
    }

    static String upload(String path, String nonce) {
        return on(home, node -> StandInPhotos.upload(node, new File(path), nonce));
    }

    static String openService(String request, String peer) {
        return on(home, node -> StandInServices.open(node, request, peer));
    }

    static String closeService(String request) {
        try {
            return StandInServices.close(request).toString();
        } catch (Exception failure) {
            return failure(String.valueOf(failure.getMessage()));
        }
    }

    static String networkChanged() {
        count("network_changes", 1);
        return null;
    }

    static void count(String key, long amount) {
        synchronized (STATUS) {
            try {
                STATUS.put(key, STATUS.optLong(key) + amount);
            } catch (Exception ignored) {
                // Counters are best effort.
            }
        }
    }

    /**
     * Records one request to another node in the counters; the call that makes it (on(), under
     * LOCK) adds it to the recent requests of status() when it ends.
     */
    static void exchange(String peer, boolean reached) {
        synchronized (STATUS) {
            try {
                REACHED.put(new JSONObject().put("request", hex(16)).put("peer_digest", sha256(peer).substring(0, 16))
                        .put("stage", reached ? "complete" : "failed"));
                STATUS.put(reached ? "probes" : "failed_probes", STATUS.optLong(reached ? "probes" : "failed_probes") + 1);
                // The route is that of the last request to another node.
                STATUS.put("route", reached ? "direct" : "disconnected");
            } catch (Exception ignored) {
                // Counters are best effort.
            }
        }
    }

    /** Adds the ended call's requests to status(), each with the time that call took. */
    private static void finish(long started) throws Exception {
        synchronized (STATUS) {
            JSONArray requests = array(STATUS, "requests");
            while (REACHED.length() > 0) requests.put(((JSONObject) REACHED.remove(0)).put("elapsed_ms", System.currentTimeMillis() - started));
            while (requests.length() > 128) requests.remove(0);
        }
    }

    /** Sets the live transfer counters of status() for the upload that started then. */
    static void progress(long acked, long total, long started) {
        synchronized (STATUS) {
            lastChunk = System.currentTimeMillis();
            try {
                STATUS.put("acked", acked).put("total", total).put("average_bps", acked * 1000.0 / Math.max(1, lastChunk - started));
            } catch (Exception ignored) {
                // Counters are best effort.
            }
        }
    }

    /** Copies a file to another node by chunks, keeping the live transfer counters of status(). */
    static void send(File from, File to, long started) throws Exception {
        long total = from.length(), acked = 0;
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[65536];
            for (int n; (n = in.read(buffer)) >= 0; ) {
                out.write(buffer, 0, n);
                acked += n;
                count("tx_bytes", n);
                progress(acked, total, started);
            }
        }
    }

    static String failure(String error) {
        try {
            return new JSONObject().put("ok", false).put("error", error).toString();
        } catch (Exception impossible) {
            return "{\"ok\":false}";
        }
    }

    static File network() {
        return new File(System.getProperty("channel.network",
                new File(System.getProperty("java.io.tmpdir"), "channel-network").getPath()));
    }

    static String randomId() {
        String alphabet = "abcdefghijklmnopqrstuvwxyz234567";
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 52; i++) id.append(alphabet.charAt(RANDOM.nextInt(32)));
        return id.toString();
    }

    static String hex(int bytes) {
        byte[] value = new byte[bytes];
        RANDOM.nextBytes(value);
        return hex(value);
    }

    static String hex(byte[] value) {
        StringBuilder text = new StringBuilder();
        for (byte b : value) text.append(String.format("%02x", b));
        return text.toString();
    }

    static String sha256(String text) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static JSONObject object(JSONObject parent, String key) throws Exception {
        JSONObject child = parent.optJSONObject(key);
        if (child == null) {
            child = new JSONObject();
            parent.put(key, child);
        }
        return child;
    }

    static JSONArray array(JSONObject parent, String key) throws Exception {
        JSONArray child = parent.optJSONArray(key);
        if (child == null) {
            child = new JSONArray();
            parent.put(key, child);
        }
        return child;
    }

    static void write(File file, String text) throws IOException {
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) throw new IOException("无法创建目录");
        File temporary = new File(parent, file.getName() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(temporary)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            out.getFD().sync();
        }
        Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
    }

    /** One node of the network: a folder with its state. */
    static final class Node {
        final String directory;
        final JSONObject state;

        private Node(String directory, JSONObject state) {
            this.directory = directory;
            this.state = state;
        }

        static File stateFile(String directory) {
            return new File(new File(directory, "native-v1"), "state.json");
        }

        static Node open(String directory) throws Exception {
            File file = stateFile(directory);
            JSONObject state;
            if (file.isFile()) {
                state = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            } else {
                state = new JSONObject().put("node", randomId()).put("name", new File(directory).getName())
                        .put("created", now());
            }
            Node node = new Node(directory, state);
            File entry = new File(network(), node.id());
            if (!entry.isFile()) write(entry, directory);
            return node;
        }

        /** The node with this id, when it is registered and not marked offline; else null. */
        static Node find(String id) throws Exception {
            if (id == null || !id.matches("[a-z2-7]{52}")) return null;
            File entry = new File(network(), id);
            if (!entry.isFile()) return null;
            String directory = new String(Files.readAllBytes(entry.toPath()), StandardCharsets.UTF_8);
            if (!stateFile(directory).isFile()) return null;
            Node node = open(directory);
            return node.state.optBoolean("offline") ? null : node;
        }

        void save() throws Exception {
            write(stateFile(directory), state.toString());
        }

        String id() {
            return state.optString("node");
        }

        String name() {
            return directory.equals(home) ? Build.MODEL : state.optString("name");
        }

        JSONObject card() throws Exception {
            return new JSONObject().put("body", new JSONObject().put("node", id()).put("name", name())
                    .put("created", state.optLong("created")));
        }

        JSONObject handle(String action, JSONObject request) throws Exception {
            switch (action) {
                case "snapshot":
                    return snapshot();
                case "network_offline":
                    state.put("offline", request.optBoolean("offline"));
                    return snapshot();
                default:
                    JSONObject reply = StandInMessages.handle(this, action, request);
                    if (reply == null) reply = StandInFiles.handle(this, action, request);
                    if (reply == null) reply = StandInFolders.handle(this, action, request);
                    if (reply == null) reply = StandInPeople.handle(this, action, request);
                    if (reply == null) reply = StandInPhotos.handle(this, action, request);
                    if (reply == null) reply = StandInIot.handle(this, action, request);
                    if (reply == null) reply = StandInServices.handle(this, action, request);
                    if (reply == null) reply = StandInProgress.handle(this, action, request);
                    return reply != null ? reply
                            : new JSONObject().put("ok", false).put("error", "不支持的操作：" + action);
            }
        }

        JSONObject snapshot() throws Exception {
            JSONObject body = new JSONObject();
            for (String key : new String[] {"contacts", "incoming", "outgoing", "person_outgoing"}) {
                body.put(key, object(state, key));
            }
            body.put("mailbox", state.opt("mailbox") == null ? JSONObject.NULL : state.opt("mailbox"));
            body.put("mailbox_setup", state.opt("mailbox_setup") == null ? JSONObject.NULL
                    : state.opt("mailbox_setup"));
            JSONObject people = new JSONObject().put("own", ownRoster()).put("bindings", object(state, "bindings"))
                    .put("known", object(state, "known")).put("revoked", state.opt("revoked") == null
                            ? JSONObject.NULL : state.opt("revoked"));
            return new JSONObject().put("ok", true).put("errors", new JSONArray()).put("card", card())
                    .put("state", body).put("people", people).put("downloads", object(state, "downloads"))
                    .put("presence", object(state, "presence"))
                    .put("identity_active", state.opt("revoked") == null);
        }

        Object ownRoster() {
            Object own = state.opt("own");
            return own == null ? JSONObject.NULL : own;
        }
    }

    static Iterable<String> keys(JSONObject object) {
        return () -> {
            Iterator<String> keys = object.keys();
            java.util.List<String> copy = new java.util.ArrayList<>();
            while (keys.hasNext()) copy.add(keys.next());
            return copy.iterator();
        };
    }
}
