/*
 * Robolectric tests for work that runs in the background of the phone app. They cover photos sent
 * through a legacy link, a link that only times out, the diagnostics screen and its log export,
 * and network and power callbacks. log() joins every segment under the phone's
 * connection-diagnostics-v1 folder, and waitFor() polls a condition for up to 10 seconds. Later
 * tests combine the two to wait for log lines written asynchronously.
 */
package com.galmetra.channel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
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
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
    private String computer;

    @Before
    public void network() throws Exception {
        Ui.freshNetwork();
        computer = Ui.device("书房电脑");
    }

    /**
     * Segments are appended in listFiles order, which is unsorted. A missing folder gives an empty
     * string rather than an error.
     */
    static String log() throws Exception {
        File folder = new File(Ui.phone(), "connection-diagnostics-v1");
        StringBuilder all = new StringBuilder();
        File[] segments = folder.listFiles();
        if (segments != null) for (File segment : segments) all.append(new String(Files.readAllBytes(segment.toPath()), StandardCharsets.UTF_8));
        return all.toString();
    }

    /**
     * Checks every 20 ms and fails the test if the condition is still false after 10 seconds.
     */
    static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.call()) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(20);
            Ui.idle();
        }
    }

    @Test
    public void sendsLegacyPhotosByTheComputersLink() throws Exception {
        // Opening the link as an ACTION_VIEW intent on MainActivity must hand off to
        // LegacyPhotoActivity, checked through the next started activity.
        String link = Ui.run(computer, "photo_link").getString("link");
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        Intent handed = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(LegacyPhotoActivity.class.getName(), handed.getComponent().getClassName());
        LegacyPhotoActivity page = Robolectric.buildActivity(LegacyPhotoActivity.class, handed).setup().get();
        Ui.serve(page, "已连接电脑，可以选择照片发送");
        File photo = Ui.file("海边.jpg", 4000);
        Ui.click(page, "选择照片发送");
        Ui.pickResult(page, Uri.fromFile(photo));
        Ui.until(page, "海边.jpg");
        Ui.serve(page, "对方已保存 · ");
        // Exactly one file must reach received-photos, byte for byte the picked photo.
        File[] received = new File(computer, "received-photos").listFiles();
        assertEquals(1, received.length);
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(received[0].toPath()));
        Ui.click(page, "清除旧版照片记录");
        Ui.until(page, "还没有照片记录");

        // Settings offers a second route to the same legacy screen, under the expandable "兼容功能"
        // section.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Ui.click(settings, "兼容功能  ＋");
        Ui.click(settings, "旧版照片接收码");
        assertEquals(LegacyPhotoActivity.class.getName(),
                Shadows.shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void legacyPhotosNeedAValidLink() throws Exception {
        // Built without a link, the screen refuses to pick a photo until a code is entered.
        LegacyPhotoActivity page = Robolectric.buildActivity(LegacyPhotoActivity.class).setup().get();
        Ui.click(page, "选择照片发送");
        Ui.until(page, "请先输入照片接收码");
        Ui.click(page, "输入照片接收码");
        // A link shaped like a pairing link, with 52 and 32 characters, reaches no device, so the
        // screen ends at "连接超时".
        Ui.input("channel://pair/" + "a".repeat(52) + "/" + "0".repeat(32));
        Ui.services();
        Ui.until(page, "连接超时");
    }

    @Test
    public void diagnosticsShowLiveStatusAndExportTheLog() throws Exception {
        Ui.pair(computer);
        ConnectionDiagnosticsActivity page = Robolectric.buildActivity(ConnectionDiagnosticsActivity.class).setup().get();
        // Waits until the live status JSON reports a direct route.
        Ui.until(page, "\"route\": \"direct\"");
        // A screen-on broadcast must come out as a "screen_on" log line, which the export later
        // has to contain along with pair_request.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        waitFor(() -> log().contains("screen_on"));
        Ui.click(page, "导出连接记录");
        File target = new File(Files.createTempDirectory("export").toFile(), "log.jsonl");
        Ui.pickResult(page, Uri.fromFile(target));
        waitFor(() -> "连接记录已导出".equals(ShadowToast.getTextOfLatestToast()));
        String exported = new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8);
        assertTrue(exported, exported.contains("screen_on") && exported.contains("pair_request"));
    }

    @Test
    public void networkAndPowerCallbacksReachTheCoreAndTheLog() throws Exception {
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Takes the callback the app registered with ConnectivityManager; the test fails if none
        // was registered.
        ConnectivityManager.NetworkCallback callback = Shadows.shadowOf(manager).getNetworkCallbacks().iterator().next();
        Network network = ShadowNetwork.newInstance(7);
        // Two onAvailable calls for the same network must raise network_changes by exactly one.
        // With before = 5 the wait ends at 6, yet the log keeps both "available" rows, as the last
        // assertion checks.
        long before = new JSONObject(NativeBridge.status()).optLong("network_changes");
        callback.onAvailable(network);
        callback.onAvailable(network);
        waitFor(() -> new JSONObject(NativeBridge.status()).optLong("network_changes") == before + 1);
        // Capabilities with INTERNET and VALIDATED, whose change must show up in the log as
        // "capabilities".
        NetworkCapabilities validated = ShadowNetworkCapabilities.newInstance();
        Shadows.shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        Shadows.shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        callback.onCapabilitiesChanged(network, validated);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        waitFor(() -> log().contains("power_connected") && log().contains("capabilities"));
        JSONArray rows = new JSONArray();
        for (String line : log().split("\n")) if (line.contains("\"event\":\"available\"")) rows.put(line);
        assertEquals(2, rows.length());
    }
}
