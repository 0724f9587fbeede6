/*
 * Drives file sending and receiving between the phone and a paired computer through the
 * activities. This covers choosing files to send, the receiver's accept or decline, the once,
 * always and pre-authorized-only receive modes, and decisions that arrive after their screen was
 * destroyed. It also covers opening and exporting received files, paused and resumed downloads of
 * shared versions, and resending after a failure. Each test starts from the computer set up in
 * network(), and offers are driven from the computer with Ui.run actions. Results are checked in
 * receive snapshots and by comparing saved bytes.
 */
package com.galmetra.channel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FilesJobsTest {
    /**
     * The computer is passed to Ui.id as a peer and also used as the parent directory when a test
     * builds the path of a file that device saved.
     */
    private String computer;

    @Before
    public void network() throws Exception {
        computer = Ui.pairedComputer();
    }

    /**
     * Reads the whole content behind a content or file Uri through the application's resolver;
     * try-with-resources closes the stream even when reading fails.
     */
    static byte[] read(Uri uri) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    /** The computer offers a file to the phone and returns the reply. */
    private JSONObject offer(File file) throws Exception {
        // Uses an id from NativeStandIn.hex(16) instead of a fixed one, for tests that never offer
        // the same file twice.
        return offer(file, NativeStandIn.hex(16));
    }

    private JSONObject offer(File file, String id) throws Exception {
        // The reply says "ok" when the phone took the file at once and "pending" when it must ask
        // first; a refused offer has neither.
        return Ui.run(computer, new JSONObject().put("action", "upload_file").put("peer", Ui.id(Ui.phone()))
                .put("path", file.getPath()).put("id", id).put("name", file.getName()));
    }

    @Test
    public void sendsFilesThatTheReceiverAcceptsOrDeclines() throws Exception {
        File report = Ui.file("季度报告.pdf", 5000), photo = Ui.file("合影.jpg", 300);
        FileSendActivity page = Robolectric.buildActivity(FileSendActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FileSendActivity.class).putExtra("peer", Ui.id(computer))).setup().get();
        Ui.until(page, "发给：书房电脑");
        Ui.click(page, "选择文件并发送");
        Ui.pickResult(page, Uri.fromFile(report));
        Ui.until(page, "正在发送…");
        Ui.services();
        Ui.until(page, "等待对方确认接收");
        Ui.click(page, "选择文件并发送");
        Ui.pickResult(page, Uri.fromFile(photo));
        Ui.until(page, "合影.jpg");
        long end = System.currentTimeMillis() + 10_000;
        JSONArray requests;
        // Loops until the computer has both requests, failing once ten seconds pass.
        while ((requests = Ui.run(computer, "receive_snapshot").getJSONArray("requests")).length() < 2) {
            assertTrue(System.currentTimeMillis() < end);
            Ui.services();
        }
        for (int i = 0; i < 2; i++) {
            JSONObject asked = requests.getJSONObject(i);
            // Only the report is accepted and the photo declined, and "always" stays false, so
            // neither sets up auto receive.
            boolean accept = asked.getJSONObject("manifest").getString("name").equals("季度报告.pdf");
            Ui.run(computer, new JSONObject().put("action", "receive_decide").put("key", asked.getString("key"))
                    .put("accept", accept).put("always", false));
        }
        // PendingFileRequests polls while a screen is visible and starts the transfer once accepted.
        end = System.currentTimeMillis() + 20_000;
        // Both outcomes must appear, the report saved and the photo refused, before the
        // twenty-second limit.
        while (!Ui.screen(page).contains("对方已保存 · ") || !Ui.screen(page).contains("对方已拒绝接收")) {
            assertTrue(Ui.screen(page), System.currentTimeMillis() < end);
            Ui.until(page, "发送记录");
            Ui.services();
        }
        JSONArray files = Ui.run(computer, "receive_snapshot").getJSONArray("files");
        // Exactly one file arrived, because the photo was declined.
        assertEquals(1, files.length());
        // A received file is stored at received-v1/downloads-v1/<key>/received-file under the
        // computer's directory, so the byte comparison proves the report arrived whole.
        File saved = new File(computer, "received-v1/downloads-v1/" + files.getJSONObject(0).getString("key") + "/received-file");
        assertArrayEquals(Files.readAllBytes(report.toPath()), Files.readAllBytes(saved.toPath()));
        Ui.click(page, "传输详情");
        assertTrue(Shadows.shadowOf((android.app.AlertDialog) Ui.dialog()).getMessage().toString().contains("季度报告.pdf"));
    }

    @Test
    public void acceptsOnceAlwaysOrRefusesUngrantedSenders() throws Exception {
        File plan = Ui.file("旅行计划.txt", 100);
        // The phone has not granted the computer yet, so the first offer waits for a decision.
        JSONObject first = offer(plan, "1".repeat(32));
        assertTrue(first.getBoolean("pending"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.until(main, "旅行计划.txt");
        Ui.click(main, "接收本次");
        Ui.positive();
        long end = System.currentTimeMillis() + 10_000;
        // Loops until the phone's request list mentions "accepted".
        while (!Ui.run(Ui.phone(), "receive_snapshot").getJSONArray("requests").toString().contains("accepted")) {
            assertTrue(System.currentTimeMillis() < end);
            Ui.idle();
        }
        // Offering again with the same id, after it was accepted, is taken at once.
        assertTrue(offer(plan, "1".repeat(32)).getBoolean("ok"));

        ReceivedFilesActivity inbox = Robolectric.buildActivity(ReceivedFilesActivity.class).setup().get();
        assertTrue(offer(Ui.file("第二份.txt", 10)).getBoolean("pending"));
        Ui.until(inbox, "第二份.txt");
        // Ticking auto receive before accepting makes the computer's next offer arrive as "ok"
        // without asking.
        Ui.click(inbox, "以后自动接收这台设备的文件");
        Ui.click(inbox, "接收");
        Ui.until(inbox, "已同意，等待发送方开始");
        assertTrue(offer(Ui.file("第三份.txt", 10)).getBoolean("ok"));
        // Turning auto receive off goes back to "每次询问". Switching to pre-authorized devices only
        // then marks the computer as not authorized.
        Ui.click(inbox, "接收方式与自动接收设备  ＋");
        Ui.click(inbox, "关闭自动接收");
        Ui.positive();
        Ui.until(inbox, "每次询问");
        Ui.click(inbox, "改为只接收预先授权的设备");
        Ui.until(inbox, "未授权，无法接收");
        JSONObject refused = offer(Ui.file("第四份.txt", 10));
        // In that mode an ungranted sender is refused outright, not left pending.
        assertFalse(refused.optBoolean("ok") || refused.optBoolean("pending"));
        // Allowing auto receive again makes the next offer "ok".
        Ui.click(inbox, "允许自动接收");
        Ui.positive();
        Ui.until(inbox, "关闭自动接收");
        assertTrue(offer(Ui.file("第五份.txt", 10)).getBoolean("ok"));
    }

    @Test
    public void decisionsThatReturnAfterTheScreenClosedAreKept() throws Exception {
        assertTrue(offer(Ui.file("周报.txt", 10)).getBoolean("pending"));
        ActivityController<ReceivedFilesActivity> inbox = Robolectric.buildActivity(ReceivedFilesActivity.class).setup();
        Ui.until(inbox.get(), "周报.txt");
        // The accept button is clicked directly and the activity destroyed before the decision
        // completes, so the decision must survive its screen.
        Ui.find(inbox.get().getWindow().getDecorView(), "接收").performClick();
        inbox.pause().stop().destroy();
        acceptedAfterClosing(1);
        assertTrue(offer(Ui.file("月报.txt", 10)).getBoolean("pending"));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Ui.click(main.get(), "接收本次");
        ((android.app.AlertDialog) Ui.dialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs one main-looper task to deliver the dialog's answer before main is destroyed.
        Shadows.shadowOf(android.os.Looper.getMainLooper()).runOneTask(); // the dialog's answer
        main.pause().stop().destroy();
        acceptedAfterClosing(2);
    }

    /** Waits for the decisions, then runs the refresh each one posts to its closed screen. */
    private static void acceptedAfterClosing(int count) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (Ui.run(Ui.phone(), "receive_snapshot").getJSONArray("requests").toString().split("\"accepted\"", -1).length <= count) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        Thread.sleep(200);
        Ui.idle();
    }

    @Test
    public void receivedFilesOpenAndExport() throws Exception {
        File notes = Ui.file("会议记录.txt", 2000);
        // The phone grants the computer first, so the offer is taken without a prompt.
        Ui.run(Ui.phone(), new JSONObject().put("action", "receive_grant").put("peer", Ui.id(computer)).put("enabled", true));
        assertTrue(offer(notes).getBoolean("ok"));
        ReceivedFilesActivity inbox = Robolectric.buildActivity(ReceivedFilesActivity.class).setup().get();
        Ui.until(inbox, "会议记录.txt");
        Ui.click(inbox, "查看文件");
        // "查看文件" starts a chooser, and the view intent it wraps is in EXTRA_INTENT. A .txt file is
        // typed text/plain.
        Intent chooser = Shadows.shadowOf(inbox).getNextStartedActivity();
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", view.getType());
        assertArrayEquals(Files.readAllBytes(notes.toPath()), read(view.getData()));
        Ui.click(inbox, "保存到手机文件夹");
        File target = new File(Files.createTempDirectory("export").toFile(), "copy.txt");
        Ui.pickResult(inbox, Uri.fromFile(target));
        // Export writes a copy to the picked place and keeps the inbox original.
        Ui.until(inbox, "已保存到选择的位置，收件箱原件保留。");
        assertArrayEquals(Files.readAllBytes(notes.toPath()), Files.readAllBytes(target.toPath()));
    }

    @Test
    public void downloadsASharedVersionWithPauseAndResume() throws Exception {
        File album = Ui.file("相册.zip", 200_000);
        Ui.run(computer, new JSONObject().put("action", "file_share").put("to", Ui.id(Ui.phone()))
                .put("path", album.getPath()).put("title", "相册.zip"));
        Ui.run(computer, "sync");
        MessagesActivity messages = Robolectric.buildActivity(MessagesActivity.class).setup().get();
        Ui.until(messages, "\n书房电脑");
        // Clicks the first screen line that starts with the computer's name, which opens the share
        // it sent.
        Ui.click(messages, Ui.screen(messages).lines().filter(l -> l.startsWith("书房电脑")).findFirst().get());
        // With the computer offline, the download cannot start and waits for automatic retry,
        // which lets the test pause it.
        Ui.run(computer, new JSONObject().put("action", "network_offline").put("offline", true));
        Ui.click(messages, "下载此版本");
        Ui.click(messages, "查看传输任务（1）");
        Ui.until(messages, "等待自动重试");
        Ui.click(messages, "暂停下载");
        Ui.until(messages, "已暂停");
        Ui.run(computer, new JSONObject().put("action", "network_offline").put("offline", false));
        Ui.click(messages, "继续下载");
        // After the computer is back online and the download resumes, the whole file is saved, and
        // the chat then offers to open it.
        Ui.until(messages, "相册.zip · 已保存");

        MainActivity chat = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("peer", Ui.id(computer))).setup().get();
        Ui.until(chat, "已保存到本机");
        Ui.click(chat, "查看文件");
        Intent view = Shadows.shadowOf(chat).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(Files.readAllBytes(album.toPath()), read(view.getData()));
    }

    @Test
    public void chatReceivesAVersionStepByStep() throws Exception {
        File song = Ui.file("歌.mp3", 150_000);
        Ui.run(computer, new JSONObject().put("action", "file_share").put("to", Ui.id(Ui.phone()))
                .put("path", song.getPath()).put("title", "歌.mp3"));
        Ui.run(computer, "sync");
        MainActivity chat = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("peer", Ui.id(computer))).setup().get();
        Ui.click(chat, "接收此版本");
        Ui.until(chat, "已保存到本机");
        // Downloads are keyed by the sender's id followed by a colon.
        String key = Ui.id(computer) + ":";
        JSONObject downloads = Ui.run(Ui.phone(), "snapshot").getJSONObject("downloads");
        String found = downloads.keys().next();
        assertTrue(found.startsWith(key));
        // The recorded byte count equals the 150,000 bytes of the shared file.
        assertEquals(150_000, downloads.getJSONObject(found).getLong("bytes"));
    }

    @Test
    public void aFailedSendCanBeSentAgain() throws Exception {
        // The computer grants the phone, so a send that reaches it is saved without waiting for a
        // decision.
        Ui.run(computer, new JSONObject().put("action", "receive_grant").put("peer", Ui.id(Ui.phone())).put("enabled", true));
        Ui.run(computer, new JSONObject().put("action", "network_offline").put("offline", true));
        FileSendActivity page = Robolectric.buildActivity(FileSendActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FileSendActivity.class).putExtra("peer", Ui.id(computer))).setup().get();
        Ui.until(page, "发给：书房电脑");
        Ui.click(page, "选择文件并发送");
        Ui.pickResult(page, Uri.fromFile(Ui.file("清单.txt", 64)));
        // While the computer is offline the send ends with a connection timeout. "重新发送" after it
        // returns delivers exactly one file.
        Ui.serve(page, "未完成：连接超时");
        Ui.run(computer, new JSONObject().put("action", "network_offline").put("offline", false));
        Ui.click(page, "重新发送");
        Ui.serve(page, "对方已保存 · ");
        assertEquals(1, Ui.run(computer, "receive_snapshot").getJSONArray("files").length());
    }
}
