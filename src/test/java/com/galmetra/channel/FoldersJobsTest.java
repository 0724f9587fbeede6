/*
 * Drives shared folders in both directions between the phone and a paired computer. For folders
 * the computer shares, it checks browsing, folder creation, downloads, uploads, the trash,
 * renaming, resumed downloads, and the limits of the read, contribute and manage modes. For
 * folders the phone provides, it checks read-only access by a granted device, the global stop,
 * keeping the service after a restart, and how the library page lists and filters both kinds.
 * network() pairs the computer and builds a fresh shared folder for each test, and share(mode)
 * offers it to the phone as "家庭资料".
 */
package com.galmetra.channel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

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
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class FoldersJobsTest {
    private String computer;
    private File shared;

    @Before
    public void network() throws Exception {
        computer = Ui.pairedComputer();
        // The shared folder holds 计划.txt with "第一版", and a subfolder 照片 with 海.jpg of 5000 zero
        // bytes.
        shared = Files.createTempDirectory("shared").toFile();
        Files.write(new File(shared, "计划.txt").toPath(), "第一版".getBytes(StandardCharsets.UTF_8));
        new File(shared, "照片").mkdir();
        Files.write(new File(shared, "照片/海.jpg").toPath(), new byte[5000]);
    }

    /**
     * The mode is "read", "contribute" or "manage". Sharing again with another mode changes what
     * the phone may do.
     */
    private void share(String mode) throws Exception {
        Ui.run(computer, new JSONObject().put("action", "folder_share").put("path", shared.getPath()).put("name", "家庭资料")
                .put("peer", Ui.id(Ui.phone())).put("mode", mode));
    }

    /**
     * Decodes the Uri's bytes as UTF-8.
     */
    private static String read(Uri uri) throws Exception {
        return new String(FilesJobsTest.read(uri), StandardCharsets.UTF_8);
    }

    @Test
    public void browsesManagesDownloadsAndUploads() throws Exception {
        share("manage");
        FoldersActivity page = Robolectric.buildActivity(FoldersActivity.class).setup().get();
        Ui.click(page, "打开目录");
        // The heading shows the mode: "管理内容" for manage.
        Ui.until(page, "家庭资料\n管理内容");
        Ui.click(page, "新建文件夹");
        Ui.input("报告");
        Ui.until(page, "报告");
        // A folder made on the phone appears as a real directory in the computer's shared folder.
        assertTrue(new File(shared, "报告").isDirectory());
        Ui.clickIn(page, "照片", "打开");
        Ui.until(page, "家庭资料 / 照片");
        Ui.click(page, "上一级");
        Ui.until(page, "计划.txt");
        // Download, open and save as.
        Ui.clickIn(page, "计划.txt", "下载到手机");
        Ui.serve(page, "已完成 · ");
        Ui.click(page, "打开文件");
        Intent view = Shadows.shadowOf(page).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("第一版", read(view.getData()));
        Ui.click(page, "另存到手机");
        File copy = new File(Files.createTempDirectory("save").toFile(), "计划.txt");
        Ui.pickResult(page, Uri.fromFile(copy));
        Ui.until(page, "已保存到你选择的位置");
        assertEquals("第一版", new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));
        // Upload a new version; the old one goes to the other device's trash.
        File picks = Files.createTempDirectory("picks").toFile();
        Files.write(new File(picks, "计划.txt").toPath(), "第二版".getBytes(StandardCharsets.UTF_8));
        // The new version is offered through HostDocuments, and the dialog's positive button
        // chooses replace.
        HostDocuments.serve(picks);
        Ui.click(page, "上传文件到此目录");
        Ui.pickResult(page, HostDocuments.document("计划.txt"));
        Ui.positive(); // 替换
        long end = System.currentTimeMillis() + 20_000;
        // Loops until the computer's copy of 计划.txt holds "第二版", failing after twenty seconds.
        while (!"第二版".equals(new String(Files.readAllBytes(new File(shared, "计划.txt").toPath()), StandardCharsets.UTF_8))) {
            assertTrue(System.currentTimeMillis() < end);
            Ui.services();
            Ui.idle();
        }
        Ui.click(page, "回收站");
        // The replaced version is listed in the trash with a restore action.
        assertTrue(Ui.text(Ui.dialog().getWindow().getDecorView()).contains("计划.txt\n恢复"));
        Ui.positive(); // 关闭
        // The row for 计划.txt is kept, so the loop can tell the refresh has run once a different
        // view shows the name.
        android.view.View listed = Ui.find(page.getWindow().getDecorView(), "计划.txt");
        Ui.click(page, "刷新目录");
        end = System.currentTimeMillis() + 10_000;
        while (Ui.find(page.getWindow().getDecorView(), "计划.txt") == listed) { assertTrue(System.currentTimeMillis() < end); Ui.idle(); }
        // Rename, move to trash and restore.
        Ui.clickIn(page, "计划.txt", "改名");
        Ui.dialog();
        ((android.widget.EditText) Ui.editText(Ui.dialog().getWindow().getDecorView())).setText("计划-定稿.txt");
        Ui.positive();
        Ui.until(page, "计划-定稿.txt");
        Ui.clickIn(page, "计划-定稿.txt", "移入回收站");
        Ui.positive();
        Ui.click(page, "刷新目录");
        end = System.currentTimeMillis() + 10_000;
        // Loops until moving to trash removes the file from the computer's folder.
        while (new File(shared, "计划-定稿.txt").exists()) { assertTrue(System.currentTimeMillis() < end); Ui.idle(); }
        Ui.click(page, "回收站");
        android.view.View entry = Ui.find(Ui.dialog().getWindow().getDecorView(), "计划-定稿.txt");
        android.view.ViewGroup box = (android.view.ViewGroup) entry.getParent();
        // The restore button is the view right after the entry's label in the same row.
        android.view.View restore = box.getChildAt(box.indexOfChild(entry) + 1);
        end = System.currentTimeMillis() + 10_000;
        while (!new File(shared, "计划-定稿.txt").exists()) {
            assertTrue(System.currentTimeMillis() < end);
            restore.performClick(); // refused while the page polls its tasks
            Thread.sleep(100);
            Ui.idle();
        }
    }

    @Test
    public void anInterruptedDownloadContinues() throws Exception {
        share("read");
        FoldersActivity page = Robolectric.buildActivity(FoldersActivity.class).setup().get();
        Ui.click(page, "打开目录");
        Ui.until(page, "计划.txt");
        Ui.run(computer, new JSONObject().put("action", "network_offline").put("offline", true));
        // With the computer offline, the first download ends in a connection timeout.
        Ui.clickIn(page, "计划.txt", "下载到手机");
        Ui.until(page, "未完成：连接超时");
        Ui.run(computer, new JSONObject().put("action", "network_offline").put("offline", false));
        Ui.clickIn(page, "计划.txt", "下载到手机");
        // Back online, a second click leaves the download waiting to continue.
        Ui.until(page, "待继续 · ");
        Ui.run(computer, new JSONObject().put("action", "network_offline").put("offline", true));
        // It fails again offline, then "继续" finishes it once the computer returns.
        Ui.serve(page, "未完成 · ");
        Ui.run(computer, new JSONObject().put("action", "network_offline").put("offline", false));
        Ui.click(page, "继续");
        Ui.serve(page, "已完成 · ");
    }

    @Test
    public void contributorsAndReadersAreHeldToTheirMode() throws Exception {
        share("read");
        FoldersActivity page = Robolectric.buildActivity(FoldersActivity.class).setup().get();
        Ui.click(page, "打开目录");
        // Read mode is shown as "查看与下载", with no upload or rename controls.
        Ui.until(page, "家庭资料\n查看与下载");
        assertFalse(Ui.screen(page).contains("上传文件到此目录") || Ui.screen(page).contains("改名"));
        // Lists the folder's root through folder_remote, using the id from the first catalog
        // entry, to show a reader may list.
        JSONObject list = Ui.run(Ui.phone(), new JSONObject().put("action", "folder_remote").put("peer", Ui.id(computer))
                .put("operation", new JSONObject().put("action", "list").put("id", Ui.run(Ui.phone(), new JSONObject()
                        .put("action", "folder_remote").put("peer", Ui.id(computer)).put("operation", new JSONObject().put("action", "catalog")))
                        .getJSONArray("result").getJSONObject(0).getString("id")).put("path", "")));
        assertTrue(list.getBoolean("ok"));
        share("contribute");
        Ui.click(page, "刷新目录");
        // In contribute mode the page says contributors manage their own files, and renaming stays
        // hidden.
        Ui.until(page, "贡献内容：可管理自己的文件");
        assertFalse(Ui.screen(page).contains("改名"));
        File picks = Files.createTempDirectory("picks").toFile();
        Files.write(new File(picks, "计划.txt").toPath(), "改写".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(picks, "bad:name.txt").toPath(), "x".getBytes(StandardCharsets.UTF_8));
        HostDocuments.serve(picks);
        Ui.click(page, "上传文件到此目录");
        Ui.pickResult(page, HostDocuments.document("bad:name.txt"));
        // A name with ':' is refused on the phone before upload.
        Ui.until(page, "文件名不兼容，请先改名");
        Ui.click(page, "上传文件到此目录");
        Ui.pickResult(page, HostDocuments.document("计划.txt"));
        // A contributor may not replace a file it did not upload, and the computer's copy stays
        // "第一版".
        Ui.until(page, "贡献权限只能替换自己的文件，请改名后上传");
        assertEquals("第一版", new String(Files.readAllBytes(new File(shared, "计划.txt").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void providesMyFolderReadOnlyToAGrantedDevice() throws Exception {
        Uri tree = HostDocuments.serve(shared);
        ProvidedFoldersActivity page = Robolectric.buildActivity(ProvidedFoldersActivity.class).setup().get();
        Ui.click(page, "选择要开放的目录");
        Ui.pickResult(page, tree);
        Ui.until(page, "已添加目录");
        Ui.click(page, "启用此目录");
        // Only the computer gets read access to the folder the phone provides.
        Ui.click(page, "允许 书房电脑 读取");
        Ui.until(page, "已授权 1 台设备");
        String phone = Ui.id(Ui.phone());
        JSONArray catalog = Ui.run(computer, new JSONObject().put("action", "folder_remote").put("peer", phone)
                .put("operation", new JSONObject().put("action", "catalog"))).getJSONArray("result");
        assertEquals(1, catalog.length());
        String id = catalog.getJSONObject(0).getString("id");
        JSONObject listed = Ui.run(computer, new JSONObject().put("action", "folder_remote").put("peer", phone)
                .put("operation", new JSONObject().put("action", "list").put("id", id).put("path", "照片")));
        JSONObject photo = listed.getJSONObject("result").getJSONArray("items").getJSONObject(0);
        // Listing "照片" gives item paths relative to the folder root.
        assertEquals("照片/海.jpg", photo.getString("path"));
        // mkdir is refused because the grant is read only.
        assertFalse(Ui.run(computer, new JSONObject().put("action", "folder_remote").put("peer", phone).put("operation",
                new JSONObject().put("action", "mkdir").put("id", id).put("path", "新"))).getBoolean("ok"));
        // The download names the revision seen in the listing, and is resumed and advanced with
        // folder_tick until "saved".
        JSONObject queued = Ui.run(computer, new JSONObject().put("action", "folder_enqueue").put("kind", "download").put("peer", phone)
                .put("id", id).put("path", "照片/海.jpg").put("expected", photo.getString("revision")));
        String key = queued.getString("key");
        Ui.run(computer, new JSONObject().put("action", "folder_control").put("key", key).put("resume", true));
        JSONObject task = Ui.run(computer, new JSONObject().put("action", "folder_tick").put("key", key)).getJSONObject("tasks").getJSONObject(key);
        assertEquals("saved", task.getString("state"));
        // The saved copy's directory name is SHA-256 of phone id, download id and hash joined by
        // colons.
        File copy = new File(computer, "folders-v1/downloads-v1/" + NativeStandIn.sha256(phone + ":" + task.getString("download_id") + ":" + task.getString("hash")) + "/received-file");
        assertArrayEquals(new byte[5000], Files.readAllBytes(copy.toPath()));
        Ui.click(page, "保持目录在后台可用");
        Ui.until(page, "后台提供已开启");
        Ui.services();
        // Stopping everything empties the computer's catalog of the phone.
        Ui.click(page, "全部停止提供");
        Ui.positive();
        Ui.until(page, "目前已全部停止提供。");
        assertEquals(0, Ui.run(computer, new JSONObject().put("action", "folder_remote").put("peer", phone)
                .put("operation", new JSONObject().put("action", "catalog"))).getJSONArray("result").length());
    }

    /** Plays a restart of the phone: BOOT_COMPLETED to the app; returns the service it starts, if any. */
    private static Intent restart() {
        // Drains services already recorded as started, so the one returned comes from the boot
        // broadcast.
        android.app.Application app = RuntimeEnvironment.getApplication();
        while (Shadows.shadowOf(app).getNextStartedService() != null) continue;
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Ui.idle();
        return Shadows.shadowOf(app).getNextStartedService();
    }

    @Test
    public void keepsServingAfterARestartOnlyWhenAskedTo() throws Exception {
        ProvidedFoldersActivity page = Robolectric.buildActivity(ProvidedFoldersActivity.class).setup().get();
        Ui.click(page, "保持目录在后台可用");
        Ui.until(page, "后台提供已开启");
        // Background hosting alone is not restarted after boot; "手机重启后继续提供" must be on.
        assertNull(restart());
        Ui.click(page, "停止后台提供");
        Ui.until(page, "后台提供未开启");
        Ui.click(page, "手机重启后继续提供");
        Ui.click(page, "保持目录在后台可用");
        Ui.until(page, "后台提供已开启");
        // With that option on, boot starts SourceHostingService.
        assertEquals(SourceHostingService.class.getName(), restart().getComponent().getClassName());
    }

    @Test
    public void libraryListsWhatIsOpenToMeAndWhatIProvide() throws Exception {
        share("read");
        Ui.run(computer, new JSONObject().put("action", "service_share").put("to", Ui.id(Ui.phone())).put("name", "记账本").put("url", "http://127.0.0.1:9"));
        Ui.run(computer, new JSONObject().put("action", "file_share").put("to", Ui.id(Ui.phone())).put("path", new File(shared, "计划.txt").getPath()).put("title", "计划.txt"));
        Ui.run(computer, "sync");
        Uri tree = HostDocuments.serve(Files.createTempDirectory("mine").toFile());
        org.robolectric.RuntimeEnvironment.getApplication().getContentResolver().takePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        ProvidedFolders.add(tree);
        LibraryActivity page = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        Ui.until(page, "家庭资料");
        Ui.until(page, "记账本");
        Ui.until(page, "计划.txt");
        android.widget.Spinner[] spinners = new android.widget.Spinner[3];
        int found = 0;
        // Collects the page's spinners in screen order; the page is taken to have three.
        for (android.view.View v : Ui.all(page)) if (v instanceof android.widget.Spinner) spinners[found++] = (android.widget.Spinner) v;
        // The second spinner at index 3 shows only folders, so the shared service disappears.
        spinners[1].setSelection(3); // 目录
        Ui.idle();
        assertTrue(Ui.screen(page).contains("家庭资料") && !Ui.screen(page).contains("记账本"));
        // The first spinner at index 1 shows only what this phone provides, so the computer's
        // folder disappears.
        spinners[0].setSelection(1); // 我已开放
        Ui.idle();
        assertTrue(Ui.screen(page).contains("本机目录 · 逐设备只读授权") && !Ui.screen(page).contains("家庭资料"));
    }
}
