/*
 * Robolectric tests that walk a separate calling app through ChannelAccessService's access flow.
 * The app asks for a slot, the user approves on the screen that the returned PendingIntent opens,
 * and every later request carries the saved binding's id and epoch. The @Before method builds a
 * new temporary folder for each test, holding one UTF-8 book under a subfolder. share() then
 * offers that folder to the phone in the mode a test needs. The cases cover reading until the user
 * revokes access, approvals confirmed after the screen finished, result deposits that wait out an
 * offline computer, and progress records sent once the computer approves their namespace.
 */
package com.galmetra.channel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppAccessJobsTest {
    /**
     * The computer handle is also a directory path: the progress test reads native-v1/state.json
     * beneath it.
     */
    private String computer;
    /**
     * A fresh temporary directory per test, so files written by one test, such as delivered
     * results, never show up in another.
     */
    private File shared;
    private CallingApp app;

    @Before
    public void network() throws Exception {
        computer = Ui.pairedComputer();
        shared = Files.createTempDirectory("shared").toFile();
        new File(shared, "书").mkdir();
        // The read test compares the fetched bytes with exactly this text, so the two must stay in
        // step.
        Files.write(new File(shared, "书/三体.epub").toPath(), "正文".getBytes(StandardCharsets.UTF_8));
        // uid 1010234 is 10 × 100000 + 10234, which is app id 10234 of user 10, a uid Robolectric
        // never gives the app itself.
        app = new CallingApp("com.galmetra.transcake", 1010234);
    }

    /**
     * The mode is "read" for the read tests and "contribute" for the results test; "资料" is the
     * entry the approval screens click.
     */
    private void share(String mode) throws Exception {
        Ui.run(computer, new JSONObject().put("action", "folder_share").put("path", shared.getPath()).put("name", "资料")
                .put("peer", Ui.id(Ui.phone())).put("mode", mode));
    }

    /** Asks for a slot and returns the approval screen the app's PendingIntent opens. */
    private <T extends android.app.Activity> T ask(String slot, Class<T> screen) throws Exception {
        // prepare_access must answer ok and leave the approval PendingIntent on app; the screen
        // class is checked before the activity is built from that same intent.
        JSONObject prepared = app.call(new JSONObject().put("action", "prepare_access").put("slot", slot));
        assertTrue(prepared.toString(), prepared.getBoolean("ok"));
        assertEquals(screen.getName(), app.approvalIntent().getComponent().getClassName());
        return Robolectric.buildActivity(screen, app.approvalIntent()).setup().get();
    }

    /**
     * Exactly one binding must exist for the slot; its "id" and "epoch" go on every later request.
     */
    private JSONObject binding(String slot) throws Exception {
        JSONArray bindings = app.call(new JSONObject().put("action", "bindings").put("slot", slot)).getJSONArray("bindings");
        assertEquals(1, bindings.length());
        return bindings.getJSONObject(0);
    }

    /** Runs the delivery service the app schedules, refreshing the results screen, until it shows the text. */
    private static void deliverUntil(ResultsActivity results, String expected) throws Exception {
        // The loop gives up after 20 seconds and reports the screen text as the failure message.
        long end = System.currentTimeMillis() + 20_000;
        while (!Ui.screen(results).contains(expected)) {
            assertTrue(Ui.screen(results), System.currentTimeMillis() < end);
            // Services run and the loop sleeps before it clicks refresh, so the screen rereads a
            // status that has had time to change.
            Ui.services();
            Thread.sleep(50);
            Ui.click(results, "刷新状态");
        }
    }

    @Test
    public void anAppReadsAnApprovedFolderUntilRevoked() throws Exception {
        share("read");
        ApplicationAccessActivity page = ask("files.read.v1", ApplicationAccessActivity.class);
        Ui.click(page, "书房电脑");
        Ui.click(page, "资料");
        // The subfolder "书" becomes the root of the binding, so listing path "" returns "三体.epub"
        // rather than "书/三体.epub".
        Ui.field(page, "子目录，可留空以使用整个共享目录").setText("书");
        Ui.click(page, "确认来源并允许只读访问");
        Ui.positive(); // 返回应用
        JSONObject binding = binding("files.read.v1");
        JSONObject listed = app.call(new JSONObject().put("action", "list").put("binding", binding.getString("id"))
                .put("epoch", binding.getString("epoch")).put("path", ""));
        JSONObject book = listed.getJSONArray("items").getJSONObject(0);
        assertEquals("三体.epub", book.getString("path"));
        // The fetch passes the revision from the listing as "expected" and returns a content URI,
        // which read() opens with the app's uid set on the binder.
        JSONObject fetched = app.call(new JSONObject().put("action", "fetch").put("binding", binding.getString("id"))
                .put("epoch", binding.getString("epoch")).put("path", "三体.epub").put("expected", book.getString("revision")));
        assertTrue(fetched.toString(), fetched.getBoolean("ok"));
        assertEquals("正文", new String(app.read(Uri.parse(fetched.getString("uri"))), StandardCharsets.UTF_8));
        // Built without the approval intent, the same activity shows the management page, where
        // the grant is revoked.
        ApplicationAccessActivity manage = Robolectric.buildActivity(ApplicationAccessActivity.class).setup().get();
        Ui.click(manage, "撤销此授权");
        Ui.positive();
        Ui.until(manage, "已撤销");
        // After the revoke, the same id and epoch are refused with PERMISSION_DENIED.
        JSONObject refused = app.call(new JSONObject().put("action", "list").put("binding", binding.getString("id"))
                .put("epoch", binding.getString("epoch")).put("path", ""));
        assertFalse(refused.getBoolean("ok"));
        assertEquals("PERMISSION_DENIED", refused.getString("code"));
    }

    @Test
    public void approvalsThatEndAfterTheUserLeftAreSavedWithoutADialog() throws Exception {
        share("read");
        ApplicationAccessActivity page = ask("files.read.v1", ApplicationAccessActivity.class);
        Ui.click(page, "书房电脑");
        Ui.click(page, "资料");
        // The screen finishes before the confirm click, yet the binding must still be saved and no
        // dialog may appear.
        page.finish();
        Ui.click(page, "确认来源并允许只读访问");
        savedWithoutADialog("files.read.v1");
        ProgressAccessActivity progress = ask("progress.reading.v1", ProgressAccessActivity.class);
        Ui.click(progress, "书房电脑");
        progress.finish();
        Ui.click(progress, "确认个人进度目的地");
        savedWithoutADialog("progress.reading.v1");
    }

    private void savedWithoutADialog(String slot) throws Exception {
        // Polls the bindings for up to 10 seconds, then waits another 200 ms and idles again so a
        // late dialog would exist before the null check.
        long end = System.currentTimeMillis() + 10_000;
        while (app.call(new JSONObject().put("action", "bindings").put("slot", slot)).getJSONArray("bindings").length() == 0) {
            assertTrue(System.currentTimeMillis() < end);
            Ui.idle();
        }
        Thread.sleep(200);
        Ui.idle();
        assertNull(org.robolectric.shadows.ShadowDialog.getLatestDialog());
    }

    @Test
    public void resultsAreTakenOverAndSavedOnTheComputer() throws Exception {
        // Contribute mode is what the results.send.v1 slot asks for.
        share("contribute");
        ApplicationAccessActivity page = ask("results.send.v1", ApplicationAccessActivity.class);
        Ui.click(page, "书房电脑");
        Ui.click(page, "资料");
        Ui.click(page, "允许向此目录追加成果");
        Ui.positive();
        JSONObject binding = binding("results.send.v1");
        File take = Ui.file("会议录音.m4a", 30_000);
        // The computer goes offline before the deposit, so the first delivery fails. The screen
        // then shows "等待重试" and the details dialog reads "结果：SOURCE_OFFLINE".
        Ui.run(computer, new JSONObject().put("action", "network_offline").put("offline", true));
        JSONObject deposited;
        // The descriptor travels in the message bundle as "input" and is closed once the answer
        // arrives. hash and size come from the same file bytes.
        try (ParcelFileDescriptor input = ParcelFileDescriptor.open(take, ParcelFileDescriptor.MODE_READ_ONLY)) {
            deposited = app.call(new JSONObject().put("action", "results_deposit").put("binding", binding.getString("id"))
                    .put("epoch", binding.getString("epoch")).put("record", "meeting-1").put("kind", "audio")
                    .put("name", "会议录音.m4a").put("mime", "audio/mp4").put("hash", ApplicationAccessStore.hash(Files.readAllBytes(take.toPath())))
                    .put("size", take.length()).put("status", "complete").put("created", System.currentTimeMillis()), input);
        }
        assertTrue(deposited.toString(), deposited.getBoolean("ok"));
        ResultsActivity results = Robolectric.buildActivity(ResultsActivity.class).setup().get();
        deliverUntil(results, "等待重试");
        Ui.click(results, "查看同步详情");
        assertTrue(org.robolectric.Shadows.shadowOf((android.app.AlertDialog) Ui.dialog()).getMessage().toString().contains("结果：SOURCE_OFFLINE"));
        Ui.positive();
        // Back online, the retry click must carry the held result through to "电脑已保存".
        Ui.run(computer, new JSONObject().put("action", "network_offline").put("offline", false));
        Ui.click(results, "重试待同步成果");
        deliverUntil(results, "电脑已保存");
        // Results land under a folder named after the app label "翻译年糕" that CallingApp installs,
        // in exactly one batch subfolder whose first file is the .m4a with identical bytes.
        File[] batches = new File(shared, "翻译年糕").listFiles();
        assertEquals(1, batches.length);
        File saved = batches[0].listFiles()[0];
        assertTrue(saved.getName().endsWith(".m4a"));
        assertArrayEquals(Files.readAllBytes(take.toPath()), Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void progressIsStoredAndDeliveredOnceTheComputerApproves() throws Exception {
        // No share is needed: the progress destination is chosen on the computer alone.
        ProgressAccessActivity page = ask("progress.reading.v1", ProgressAccessActivity.class);
        Ui.click(page, "书房电脑");
        Ui.click(page, "确认个人进度目的地");
        Ui.positive(); // 返回应用
        JSONObject binding = binding("progress.reading.v1");
        JSONObject put = app.call(new JSONObject().put("action", "progress_put").put("binding", binding.getString("id"))
                .put("epoch", binding.getString("epoch")).put("content", "book-1").put("kind", "reading").put("label", "第 12 页")
                .put("state", new JSONObject().put("page", 12)).put("parents", new JSONArray()));
        assertTrue(put.toString(), put.getBoolean("ok"));
        JSONObject got = app.call(new JSONObject().put("action", "progress_get").put("binding", binding.getString("id"))
                .put("epoch", binding.getString("epoch")).put("content", "book-1"));
        assertEquals(12, got.getJSONObject("record").getJSONObject("state").getInt("page"));
        File state = new File(computer, "native-v1/state.json");
        long end = System.currentTimeMillis() + 10_000;
        // Waits up to 10 seconds for the computer state file to record a progress request.
        while (!new String(Files.readAllBytes(state.toPath()), StandardCharsets.UTF_8).contains("progress_requests")) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
        // Takes the first key of progress_requests as the namespace; this test produces a single
        // request.
        String namespace = new JSONObject(new String(Files.readAllBytes(state.toPath()), StandardCharsets.UTF_8))
                .getJSONObject("progress_requests").keys().next();
        Ui.run(computer, new JSONObject().put("action", "progress_approve").put("namespace", namespace));
        // The next record the app stores schedules delivery again, and both go out.
        app.call(new JSONObject().put("action", "progress_put").put("binding", binding.getString("id"))
                .put("epoch", binding.getString("epoch")).put("content", "book-1").put("kind", "reading").put("label", "第 30 页")
                .put("state", new JSONObject().put("page", 30)).put("parents", new JSONArray()));
        // "第 12 页" is the label of the first record, so finding it proves the record stored before
        // approval was also delivered.
        end = System.currentTimeMillis() + 10_000;
        while (!new String(Files.readAllBytes(state.toPath()), StandardCharsets.UTF_8).contains("第 12 页")) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }
}
