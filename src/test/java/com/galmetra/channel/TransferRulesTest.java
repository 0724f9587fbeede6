/*
 * Tests the queue, display and diagnostics rules directly on the app's classes, plus one queue
 * check and one content-provider check inside a running app. Queue tests run OutgoingQueue on the
 * in-memory Storage from queue(), and compare results as nonce lists built by nonces(). The
 * provider test writes files under the app's files folder and reads them back through content URIs
 * with FilesJobsTest.read. The display and diagnostics tests check the formatted text, the
 * scrubbed JSON and the sizes of the rotated log files.
 */
package com.galmetra.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that sending, receiving and diagnostics rest on, in the app's own classes. */
@RunWith(RobolectricTestRunner.class)
public class TransferRulesTest {
    /**
     * Two distinct 52-character recipients; A is also used as a path segment in the provider test.
     */
    static final String A = "a".repeat(52), B = "b".repeat(52);

    /**
     * The one-element array lets the anonymous Storage replace its contents. read parses a fresh
     * copy from text, so the queue only changes stored data through write.
     */
    static OutgoingQueue queue(JSONArray items) {
        JSONArray[] stored = {items};
        return new OutgoingQueue(new OutgoingQueue.Storage() {
            public JSONArray read() throws Exception { return new JSONArray(stored[0].toString()); }
            public void write(JSONArray value) { stored[0] = value; }
        });
    }

    /**
     * Builds a minimal queue entry whose file and name derive from the nonce, for example n1 gives
     * f-n1 and n1.txt.
     */
    static JSONObject item(String nonce, String recipient, String kind) throws Exception {
        return new JSONObject().put("nonce", nonce).put("recipient", recipient).put("kind", kind).put("file", "f-" + nonce).put("name", nonce + ".txt");
    }

    /**
     * A file entry for A that is waiting for confirmation, with a request manifest whose id is the
     * nonce; a later manifest change makes stillWaiting fail.
     */
    static JSONObject waiting(String nonce) throws Exception {
        return item(nonce, A, "file").put("waiting_confirmation", true).put("request_manifest",
                new JSONObject().put("id", nonce).put("name", "x").put("hash", "h").put("size", 3));
    }

    @Test
    public void queueAppendsOncePatchesOnlyItsKeysAndSelects() throws Exception {
        OutgoingQueue queue = queue(new JSONArray());
        queue.append(item("n1", A, "file"));
        try {
            // The nonce alone decides duplicates; a different recipient does not help.
            queue.append(item("n1", B, "file"));
            fail("a repeated nonce is refused");
        } catch (IllegalStateException expected) {}
        try {
            // Changing recipient throws, while done, status and waiting_confirmation are accepted
            // elsewhere in this class.
            queue.patch(item("n1", A, "file"), new JSONObject().put("recipient", B), false);
            fail("only status and delivery keys may change");
        } catch (IllegalArgumentException expected) {}
        assertTrue(queue.patch(item("n1", A, "file"), new JSONObject().put("done", true), false));
        assertFalse("a done item is not patched again", queue.patch(item("n1", A, "file"), new JSONObject().put("status", "x"), false));
        queue.append(item("n2", A, "file"));
        queue.append(item("n3", A, "photo"));
        // From here the queue holds n1 (done), n2 (file for A), n3 (photo for A) and n4 (invalid,
        // for B).
        queue.append(item("n4", B, "file").put("invalid", true));
        JSONArray all = queue.snapshot();
        // With true only the file-kind n2 is selected for A, and with false only the photo n3; n1
        // is left out because it is done.
        assertEquals("[n2]", nonces(OutgoingQueue.selected(all, true, A, null)));
        assertEquals("[n3]", nonces(OutgoingQueue.selected(all, false, A, null)));
        // For B nothing remains, because n4 is invalid.
        assertEquals("[]", nonces(OutgoingQueue.selected(all, true, B, null)));
        // A nonce list limits selection to those nonces, and n9 matches nothing.
        assertEquals("[]", nonces(OutgoingQueue.selected(all, true, A, Arrays.asList("n9"))));
        assertEquals("[]", nonces(OutgoingQueue.selected(all, true, "", null)));
        // Only the photo entry is cleared, leaving n1, n2 and n4, which is three.
        JSONArray removed = queue.clearLegacy();
        assertEquals("[n3]", nonces(removed));
        assertEquals(3, queue.snapshot().length());
    }

    /**
     * Renders the nonces as, for example, [n1,n2], so that results compare as one string.
     */
    static String nonces(JSONArray items) throws Exception {
        StringBuilder all = new StringBuilder("[");
        for (int i = 0; i < items.length(); i++) all.append(i == 0 ? "" : ",").append(items.getJSONObject(i).getString("nonce"));
        return all.append(']').toString();
    }

    @Test
    public void waitingRequestsArePolledInTurnAndMatchedByTheirManifest() throws Exception {
        // Order is w1, plain, w2, w3; the plain item is never polled.
        JSONArray all = new JSONArray().put(waiting("w1")).put(item("plain", A, "file")).put(waiting("w2")).put(waiting("w3"));
        OutgoingQueue.PollBatch first = OutgoingQueue.pending(all, 0, 2);
        assertEquals("[w1,w2]", nonces(first.items));
        // Starting from first.next, the batch takes w3 and then wraps round to w1.
        OutgoingQueue.PollBatch second = OutgoingQueue.pending(all, first.next, 2);
        assertEquals("[w3,w1]", nonces(second.items));
        OutgoingQueue queue = queue(all);
        JSONObject other = waiting("w1");
        // Same nonce but a changed manifest hash, so it no longer counts as the waiting request.
        other.getJSONObject("request_manifest").put("hash", "changed");
        assertFalse(queue.stillWaiting(other));
        // With the last argument true, a patch needs the matching waiting request and is refused
        // here.
        assertFalse("a changed request is not patched", queue.patch(other, new JSONObject().put("status", "x"), true));
        assertTrue(queue.stillWaiting(waiting("w1")));
        assertTrue(queue.patch(waiting("w1"), new JSONObject().put("waiting_confirmation", false), true));
        assertFalse(queue.stillWaiting(waiting("w1")));
    }

    @Test
    public void summaryCountsDoneWaitingAndFailedItems() {
        // With a total of zero, the other two counts change nothing.
        assertEquals(OutgoingQueue.summary(0, 0, 0), OutgoingQueue.summary(0, 3, 1));
        assertTrue(OutgoingQueue.summary(4, 4, 0).contains("4"));
        assertNotEquals(OutgoingQueue.summary(4, 4, 0), OutgoingQueue.summary(4, 3, 1));
        String mixed = OutgoingQueue.summary(6, 1, 2);
        // For 6, 1 and 2 the text must also show 3, which is 6 − 1 − 2.
        assertTrue(mixed, mixed.contains("1") && mixed.contains("2") && mixed.contains("3"));
        // A zero count is left out of the text rather than shown.
        assertFalse(OutgoingQueue.summary(2, 0, 2).contains("0"));
    }

    @Test
    public void aRequestTheReceiverNoLongerHoldsIsMarkedMissing() throws Exception {
        Ui.freshNetwork();
        String computer = Ui.device("书房电脑");
        Ui.pair(computer);
        JSONObject lost = waiting("c".repeat(32)).put("recipient", Ui.id(computer)).put("status", "等待");
        // Stores a waiting request that the computer never received, before MainActivity starts
        // polling.
        TransferService.store(RuntimeEnvironment.getApplication()).append(lost);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the main looper for up to 10 seconds, until the waiting flag is cleared.
        long end = System.currentTimeMillis() + 10_000;
        while (TransferService.queue(main).getJSONObject(0).optBoolean("waiting_confirmation")) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(50);
            Ui.idle();
        }
        assertEquals("接收请求暂不可用，可点击重试", TransferService.queue(main).getJSONObject(0).getString("status"));
    }

    @Test
    public void receivedProviderServesOnlyItsOwnFolders() throws Exception {
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        String key = "d".repeat(64);
        File inbox = new File(files, "received-v1/downloads-v1/" + key);
        inbox.mkdirs();
        Files.write(new File(inbox, "received-file").toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(inbox, "manifest.json").toPath(), "{\"name\":\"a.PDF\"}".getBytes(StandardCharsets.UTF_8));
        String base = "content://" + RuntimeEnvironment.getApplication().getPackageName() + ".received/";
        // An inbox URI maps to received-v1/downloads-v1/<key>/received-file.
        assertEquals("hello", new String(FilesJobsTest.read(Uri.parse(base + "inbox/" + key)), StandardCharsets.UTF_8));
        // The type comes from the name in manifest.json; the upper-case extension .PDF still
        // yields application/pdf.
        assertEquals("application/pdf", RuntimeEnvironment.getApplication().getContentResolver().getType(Uri.parse(base + "inbox/" + key)));
        String outside = "e".repeat(64);
        File linked = new File(files, "received-v1/downloads-v1/" + outside);
        linked.mkdirs();
        // This folder's received-file is a symbolic link to the first folder's file, and reading
        // it must fail.
        Files.createSymbolicLink(new File(linked, "received-file").toPath(), new File(inbox, "received-file").toPath());
        // Each of these variants must throw FileNotFoundException: an upper-case key, a parent
        // segment, the linked folder, and paths with the wrong prefix or shape.
        for (String refused : new String[] {"inbox/" + key.toUpperCase(), "inbox/..", "inbox/" + outside,
                A + "/" + "1".repeat(32) + "/" + key, "folder/" + A + "/" + "1".repeat(32), A + "/x/" + key}) {
            try {
                FilesJobsTest.read(Uri.parse(base + refused));
                fail(refused);
            } catch (FileNotFoundException expected) {}
        }
        String version = A + ":" + "1".repeat(32) + ":" + key;
        // The folder download lives in a directory named by the hash of the colon-joined version
        // string A:ones:key.
        File download = new File(files, "folders-v1/downloads-v1/" + NativeStandIn.sha256(version) + "/received-file");
        download.getParentFile().mkdirs();
        Files.write(download.toPath(), "folder".getBytes(StandardCharsets.UTF_8));
        assertEquals("folder", new String(FilesJobsTest.read(Uri.parse(base + "folder/" + A + "/" + "1".repeat(32) + "/" + key)), StandardCharsets.UTF_8));
    }

    @Test
    public void transferDisplayShowsProgressStallsAndRouteChanges() throws Exception {
        JSONObject progress = new JSONObject().put("acked", 512).put("total", 2048).put("average_bps", 1024.0).put("no_ack_ms", 6500);
        String text = TransferDisplay.progress(progress);
        // 512 of 2048 gives 25%, 1024 B/s shows as 1.0 KiB/s, and 6500 ms without an ack shows as
        // 6 seconds.
        assertTrue(text, text.startsWith("512.0 B / 2.0 KiB · 25%") && text.contains("本次平均 1.0 KiB/s") && text.endsWith("6 秒未收到新确认"));
        // At 4999 ms no stall is reported.
        assertFalse(TransferDisplay.progress(progress.put("no_ack_ms", 4999)).contains("未收到"));
        // A total of zero shows 0% instead of dividing by zero.
        assertTrue(TransferDisplay.progress(new JSONObject().put("acked", 5).put("total", 0)).contains("· 0%"));
        assertEquals("此记录没有诊断信息", TransferDisplay.details(new JSONObject()));
        JSONObject item = new JSONObject().put("name", "a.txt").put("status", "ok").put("diagnostics", new JSONObject()
                .put("elapsed_ms", 1500).put("omitted_events", 1).put("events", new JSONArray()
                        .put(new JSONObject().put("route", "direct").put("ms", 0)).put(new JSONObject().put("route", "direct").put("ms", 500))
                        .put(new JSONObject().put("route", "relay").put("ms", 1000))));
        String details = TransferDisplay.details(item);
        // The two consecutive direct events are reported once.
        assertEquals(1, details.split("直连").length - 1);
        // The relay event at 1000 ms shows as 1.0 seconds, elapsed_ms 1500 as 1.5 seconds, and one
        // omitted event gives the cap note.
        assertTrue(details, details.contains("1.0 秒 · 中继连接") && details.contains("本次尝试用时 1.5 秒") && details.contains("记录已达上限"));
        assertEquals("正在确认连接路径", TransferDisplay.routeName("other"));
    }

    @Test
    public void diagnosticsKeepCountersAndClassesButNoFreeText() throws Exception {
        JSONObject raw = new JSONObject().put("route", "carrier-pigeon").put("tx_bytes", 10).put("note", "secret").put("rtt_ms", "12")
                .put("requests", new JSONArray().put(new JSONObject().put("request", "1".repeat(32)).put("peer_digest", "2".repeat(16)).put("stage", "dial"))
                        .put(new JSONObject().put("request", "free text").put("peer_digest", "2".repeat(16)).put("stage", "dial")))
                .put("paths", new JSONArray().put(new JSONObject().put("provider", "my-relay").put("selected", true).put("remote_ip", "10.0.0.1")));
        JSONObject safe = ConnectionDiagnostics.safeStatus(raw);
        // An unknown route becomes unknown.
        assertEquals("unknown", safe.getString("route"));
        assertEquals(10, safe.getLong("tx_bytes"));
        // Counters such as tx_bytes stay; the free text, rtt_ms given as a string, and the remote
        // IP are dropped.
        assertFalse(safe.has("note") || safe.has("rtt_ms") || safe.toString().contains("10.0.0.1"));
        // The request whose id is free text is dropped, leaving one.
        assertEquals(1, safe.getJSONArray("requests").length());
        assertEquals("unknown", safe.getJSONArray("paths").getJSONObject(0).getString("provider"));
        JSONObject row = ConnectionDiagnostics.safeCommand(new JSONObject().put("action", "folder_remote")
                .put("operation", new JSONObject().put("action", "list").put("path", "私人/日记")),
                new JSONObject().put("ok", false).put("error", "连接超时").put("errors", new JSONArray().put("版本冲突").put("版本冲突")), 5);
        // One error plus two listed errors gives a count of 3.
        assertEquals(3, row.getInt("error_count"));
        // The classes are deduplicated and come out as conflict then timeout.
        assertEquals("[\"conflict\",\"timeout\"]", row.getJSONArray("error_classes").toString());
        assertEquals("list", row.getString("operation"));
        // The operation's action is kept, and its path is dropped.
        assertFalse(row.toString().contains("日记"));
        // A send command yields no row.
        assertNull(ConnectionDiagnostics.safeCommand(new JSONObject().put("action", "send"), new JSONObject(), 1));
    }

    @Test
    public void diagnosticSegmentsRotateAndCadenceFollowsVisibility() throws Exception {
        File files = Files.createTempDirectory("log").toFile();
        JSONObject row = new JSONObject().put("filler", "x".repeat(15_000));
        // 300 rows of about 15,000 characters each force the segments to rotate.
        for (int i = 0; i < 300; i++) ConnectionDiagnostics.append(files, row.put("n", i));
        File folder = new File(files, "connection-diagnostics-v1");
        assertEquals(ConnectionDiagnostics.SEGMENTS, folder.list().length);
        for (String name : folder.list()) assertTrue(name, new File(folder, name).length() <= ConnectionDiagnostics.SEGMENT_BYTES);
        // The newest row, 299, is in segment-0.
        assertTrue(new String(Files.readAllBytes(new File(folder, "segment-0.jsonl").toPath()), StandardCharsets.UTF_8).contains("\"n\":299"));
        try {
            // A row of 17,000 characters is refused with an IOException instead of being written.
            ConnectionDiagnostics.append(files, new JSONObject().put("filler", "x".repeat(17_000)));
            fail("an oversized row is refused");
        } catch (java.io.IOException expected) {}
        DiagnosticCadence cadence = new DiagnosticCadence();
        // The two flags give 60 s, 30 s or 5 s; after started(), 5 s applies even when the first
        // flag is false.
        assertEquals(60_000, cadence.interval(false, false));
        assertEquals(30_000, cadence.interval(false, true));
        assertEquals(5_000, cadence.interval(true, false));
        cadence.started();
        assertEquals(5_000, cadence.interval(false, true));
        cadence.stopped();
        // A second stopped() call still leaves the idle interval at 60 s.
        cadence.stopped();
        assertEquals(60_000, cadence.interval(false, false));
    }
}
