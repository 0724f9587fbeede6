/*
 * Keeps the list of outgoing send items in a Storage, and every mutating call reads the whole JSON
 * array, changes it and writes it all back. The instance methods are synchronized, so
 * read-modify-write cycles on one instance do not interleave. Items are matched by their nonce,
 * recipient, kind, file and name fields, and a file item can sit waiting for peer confirmation
 * with a request manifest. Static helpers work on a snapshot to pick items to send, page through
 * waiting items in round-robin order, and build a status summary.
 */
package com.galmetra.channel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Stored outgoing queue that only applies restricted patches to matching items. */
final class OutgoingQueue {
    interface Storage {
        JSONArray read() throws Exception;
        void write(JSONArray value) throws Exception;
    }

    /**
     * Result of pending: items holds the waiting entries, next is the slot after the last one
     * examined, and nextAfter gives, per returned item, the slot just after it so a caller that
     * stops early can resume there.
     */
    static final class PollBatch {
        final JSONArray items;
        final int next;
        final List<Integer> nextAfter;

        PollBatch(JSONArray items, int next, List<Integer> nextAfter) {
            this.items = items;
            this.next = next;
            this.nextAfter = nextAfter;
        }
    }

    private final Storage storage;

    OutgoingQueue(Storage storage) { this.storage = storage; }

    synchronized JSONArray snapshot() throws Exception { return storage.read(); }

    /**
     * Rejects a nonce already present by throwing before anything is written, so the stored list
     * stays as it was; getString also throws when the new item has no nonce.
     */
    synchronized void append(JSONObject item) throws Exception {
        JSONArray current = storage.read();
        for (int i = 0; i < current.length(); i++) {
            JSONObject existing = current.optJSONObject(i);
            if (existing != null && existing.optString("nonce").equals(item.getString("nonce"))) {
                throw new IllegalStateException("\u53d1\u9001\u8bb0\u5f55\u7f16\u53f7\u91cd\u590d\uff0c\u539f\u8bb0\u5f55\u5df2\u4fdd\u7559");
            }
        }
        current.put(item);
        storage.write(current);
    }

    /**
     * Missing fields read as "" and so match each other; because all five fields must be equal,
     * the non-empty check on the left's nonce and recipient covers the right item too.
     */
    static boolean sameItem(JSONObject left, JSONObject right) {
        for (String field : new String[] {"nonce", "recipient", "kind", "file", "name"}) {
            if (!left.optString(field).equals(right.optString(field))) return false;
        }
        return !left.optString("nonce").isEmpty() && !left.optString("recipient").isEmpty();
    }

    /**
     * A waiting item is an object of kind file that is flagged waiting_confirmation, is neither
     * done nor invalid, and carries a request_manifest object.
     */
    static boolean waiting(JSONObject item) {
        return item != null && item.optString("kind").equals("file")
                && item.optBoolean("waiting_confirmation")
                && !item.optBoolean("done")
                && !item.optBoolean("invalid")
                && item.optJSONObject("request_manifest") != null;
    }

    /**
     * Requires the same item, both waiting, and manifests that agree on id, name and hash (each
     * present in both) and on a size present in both and not negative; for example sizes 10 and 10
     * pass, while a missing size or -1 fails.
     */
    static boolean sameRequest(JSONObject left, JSONObject right) {
        if (!sameItem(left, right) || !waiting(left) || !waiting(right)) return false;
        JSONObject a = left.optJSONObject("request_manifest");
        JSONObject b = right.optJSONObject("request_manifest");
        for (String field : new String[] {"id", "name", "hash"}) {
            if (!a.has(field) || !b.has(field) || !a.optString(field).equals(b.optString(field))) return false;
        }
        return a.has("size") && b.has("size")
                && a.optLong("size", -1) >= 0
                && a.optLong("size", -1) == b.optLong("size", -1);
    }

    synchronized boolean stillWaiting(JSONObject expected) throws Exception {
        JSONArray current = storage.read();
        for (int i = 0; i < current.length(); i++) {
            JSONObject item = current.optJSONObject(i);
            if (item != null && sameRequest(item, expected)) return true;
        }
        return false;
    }

    /**
     * Only the first live item matching expected is a candidate: if requireWaiting is set and that
     * item is no longer the same waiting request, it returns false without looking further. It
     * also returns false when no live item matches.
     */
    synchronized boolean patch(JSONObject expected, JSONObject changes, boolean requireWaiting) throws Exception {
        JSONArray current = storage.read();
        for (int i = 0; i < current.length(); i++) {
            JSONObject item = current.optJSONObject(i);
            if (item == null || !sameItem(item, expected) || item.optBoolean("done")
                    || item.optBoolean("invalid")) continue;
            if (requireWaiting && !sameRequest(item, expected)) return false;
            // Every key is checked against the allowed set before any is applied, so a disallowed
            // key throws and leaves both the item and storage unchanged.
            Iterator<String> keys = changes.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (!Arrays.asList("status", "waiting_confirmation", "request_manifest",
                        "diagnostics", "done", "receipt").contains(key)) {
                    throw new IllegalArgumentException("Invalid queue patch");
                }
            }
            keys = changes.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                item.put(key, changes.get(key));
            }
            storage.write(current);
            return true;
        }
        return false;
    }

    /**
     * Keeps file items and non-object entries, writes that list back, and returns the removed
     * non-file items to the caller.
     */
    synchronized JSONArray clearLegacy() throws Exception {
        JSONArray current = storage.read();
        JSONArray keep = new JSONArray();
        JSONArray removed = new JSONArray();
        for (int i = 0; i < current.length(); i++) {
            JSONObject item = current.optJSONObject(i);
            if (item == null || item.optString("kind").equals("file")) keep.put(current.get(i));
            else removed.put(item);
        }
        storage.write(keep);
        return removed;
    }

    /**
     * An empty or null recipient selects nothing. sendFiles true picks kind file, and false picks
     * every other kind. A null onlyNonces applies no nonce filter.
     */
    static JSONArray selected(JSONArray current, boolean sendFiles, String recipient,
                              List<String> onlyNonces) throws Exception {
        JSONArray selected = new JSONArray();
        if (recipient == null || recipient.isEmpty()) return selected;
        for (int i = 0; i < current.length(); i++) {
            JSONObject item = current.optJSONObject(i);
            if (item == null || item.optBoolean("done") || item.optBoolean("invalid")) continue;
            if (sendFiles == item.optString("kind").equals("file")
                    && recipient.equals(item.optString("recipient"))
                    && (onlyNonces == null || onlyNonces.contains(item.optString("nonce")))) {
                selected.put(item);
            }
        }
        return selected;
    }

    /**
     * Walks the array once in a ring from start, stopping after limit waiting items. For example,
     * with length 5 and start 7, the origin is 2 and the visit order is 2, 3, 4, 0, 1. If slot 3
     * is waiting and limit is 1, next is 4.
     */
    static PollBatch pending(JSONArray current, int start, int limit) {
        JSONArray result = new JSONArray();
        List<Integer> next = new ArrayList<>();
        // floorMod keeps negative starts in range: start -1 with length 5 gives 4. An empty array
        // yields an origin of 0 and no visits.
        int index = current.length() == 0 ? 0 : Math.floorMod(start, current.length());
        int origin = index;
        for (int visited = 0; visited < current.length() && result.length() < limit; visited++) {
            int source = (origin + visited) % current.length();
            // index always ends one past the last slot visited, so a full lap returns next equal
            // to the origin.
            index = (source + 1) % current.length();
            JSONObject item = current.optJSONObject(source);
            if (waiting(item)) {
                result.put(item);
                next.add(index);
            }
        }
        return new PollBatch(result, index, next);
    }

    /**
     * A zero total and the all-done case each get a single message. Otherwise the parts for done,
     * waiting and remaining are joined, with a separator before remaining only when a waiting part
     * precedes it. For example, total 5, done 1 and waiting 2 leave remaining 2 and produce all
     * three parts.
     */
    static String summary(int total, int done, int waiting) {
        if (total == 0) return "\u8fd9\u53f0\u8bbe\u5907\u6ca1\u6709\u5f85\u53d1\u9001\u7684\u5185\u5bb9\uff0c\u53ef\u5148\u9009\u62e9\u6587\u4ef6";
        if (done == total) return "\u5bf9\u65b9\u5df2\u6536\u5230\u5168\u90e8 " + done + " \u4e2a\u6587\u4ef6";
        String text = "";
        if (done > 0) text += "\u5df2\u6536\u5230 " + done + " \u9879\uff1b";
        if (waiting > 0) text += "\u7b49\u5f85\u5bf9\u65b9\u786e\u8ba4 " + waiting + " \u9879\uff08\u4fdd\u6301\u5e94\u7528\u6253\u5f00\uff0c\u786e\u8ba4\u540e\u81ea\u52a8\u53d1\u9001\uff09";
        int remaining = total - done - waiting;
        if (remaining > 0) {
            text += (waiting > 0 ? "\uff1b" : "") + remaining + " \u9879\u672a\u5b8c\u6210\uff0c\u53ef\u67e5\u770b\u4e0b\u65b9\u539f\u56e0\u540e\u91cd\u8bd5";
        }
        return text;
    }
}
