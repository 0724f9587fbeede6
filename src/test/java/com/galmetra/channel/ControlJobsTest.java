/*
 * Robolectric tests for reaching things across paired devices. They cover IoT switches the
 * computer grants to the phone, a switch the phone offers to the computer, a web service opened
 * through a local proxy, and QR scanning of service and pairing links. scan() is the shared helper
 * for the scanning case. It takes the scanner the calling screen started for a result, feeds its
 * preview callback generated QR frames, and passes the scanner's result back to the caller.
 */
package com.galmetra.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.webkit.WebView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ControlJobsTest {
    private String computer;

    @Before
    public void network() throws Exception {
        computer = Ui.pairedComputer();
    }

    /**
     * Reads the whole body as UTF-8; a refused connection throws IOException, which the proxy test
     * waits for.
     */
    static String fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Shows the scanner a camera frame holding a QR code of this text, and returns its result. */
    static Intent scan(Activity caller, String text) throws Exception {
        // Takes the activity the caller started for a result and checks that it is the scanner and
        // that its "hint" extra appears on screen.
        ShadowActivity.IntentForResult asked = Shadows.shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(ScannerActivity.class.getName(), asked.intent.getComponent().getClassName());
        org.robolectric.android.controller.ActivityController<ScannerActivity> controller =
                Robolectric.buildActivity(ScannerActivity.class, asked.intent).setup();
        ScannerActivity scanner = controller.get();
        assertTrue(Ui.screen(scanner).contains(asked.intent.getStringExtra("hint")));
        Camera.Size size = scanner.camera.getParameters().getPreviewSize();
        // The code is square and as large as the shorter side, so a 640 by 480 preview gets a 480
        // by 480 code in the top-left corner.
        int side = Math.min(size.width, size.height);
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        // Frames come as the phone turns; the detector misses a few codes in one orientation.
        for (int turn = 0; turn < 4 && !scanner.isFinishing(); turn++) {
            // A YUV 4:2:0 preview frame: width × height luma bytes followed by half as many chroma
            // bytes, 460800 in all for 640 by 480. Filling with 128 leaves the chroma neutral, and
            // the loop writes only the luma plane.
            byte[] frame = new byte[size.width * size.height * 3 / 2];
            java.util.Arrays.fill(frame, (byte) 128);
            for (int y = 0; y < size.height; y++) {
                for (int x = 0; x < size.width; x++) {
                    // Turns 1, 2 and 3 sample the code rotated by 90, 180 and 270 degrees. For
                    // example, turn 2 reads (side-1-x, side-1-y). Pixels outside the square stay
                    // white.
                    int cx = turn == 0 ? x : turn == 1 ? y : turn == 2 ? side - 1 - x : side - 1 - y;
                    int cy = turn == 0 ? y : turn == 1 ? side - 1 - x : turn == 2 ? side - 1 - y : x;
                    boolean dark = x < side && y < side && code.get(cx, cy);
                    frame[y * size.width + x] = (byte) (dark ? 0 : 255);
                }
            }
            Shadows.shadowOf(scanner.camera).invokePreviewCallback(frame);
        }
        // The scanner must have finished within four frames.
        assertTrue(scanner.isFinishing());
        Intent result = Shadows.shadowOf(scanner).getResultIntent();
        // Delivers the scanner's result code and intent to the caller, then idles so the caller
        // can act on it.
        Shadows.shadowOf(caller).receiveResult(asked.intent, Shadows.shadowOf(scanner).getResultCode(), result);
        Ui.idle();
        return result;
    }

    @Test
    public void iotControlsAGrantedSwitchAndWatchesIt() throws Exception {
        // A second device with the same grants later switches the lamp off, to show that the
        // phone's watch picks up changes made elsewhere.
        String tablet = Ui.device("平板");
        String me = Ui.id(Ui.phone());
        String id = Ui.run(computer, new JSONObject().put("action", "iot_create").put("name", "台灯").put("adapter", "virtual")
                .put("properties", new JSONObject().put("power", new JSONObject().put("kind", "boolean").put("writable", true)))
                .put("state", new JSONObject().put("power", false))).getString("id");
        Ui.run(computer, new JSONObject().put("action", "iot_enable").put("id", id).put("enabled", true));
        Ui.run(computer, new JSONObject().put("action", "iot_grant").put("id", id).put("peer", me).put("read", true).put("control", true));
        Ui.run(computer, new JSONObject().put("action", "iot_grant").put("id", id).put("peer", Ui.id(tablet)).put("read", true).put("control", true));
        IotActivity page = Robolectric.buildActivity(IotActivity.class).setup().get();
        Ui.click(page, "连接设备");
        // Revision 1 is the starting state. The phone's command makes it 2, and the tablet's
        // command, which expects revision 2, makes it 3.
        Ui.until(page, "{\"power\":false} · 版本 1");
        Ui.click(page, "power：开启");
        Ui.positive(); // 发送
        Ui.until(page, "设备已确认执行");
        Ui.until(page, "{\"power\":true} · 版本 2");
        Ui.click(page, "查询上一条指令回执");
        Ui.until(page, "设备已确认执行");
        // Another device switches it off; the watch brings the change here.
        JSONObject off = new JSONObject().put("id", id).put("command_id", NativeStandIn.hex(16)).put("issued_ms", System.currentTimeMillis())
                .put("expires_ms", System.currentTimeMillis() + 10_000).put("expected_revision", 2).put("values", new JSONObject().put("power", false));
        assertEquals("applied", Ui.run(tablet, new JSONObject().put("action", "iot_remote").put("peer", Ui.id(computer))
                .put("operation", new JSONObject().put("action", "command").put("id", id).put("command", off)))
                .getJSONObject("receipt").getString("status"));
        Ui.until(page, "{\"power\":false} · 版本 3");
        // Taking away control leaves read access, so after reconnecting the page shows "只读状态" and
        // no switch button.
        Ui.run(computer, new JSONObject().put("action", "iot_grant").put("id", id).put("peer", me).put("read", true).put("control", false));
        Ui.click(page, "连接设备");
        Ui.until(page, "只读状态");
        assertTrue(!Ui.screen(page).contains("power：开启"));
    }

    @Test
    public void iotOffersMySwitchToADevice() throws Exception {
        IotActivity page = Robolectric.buildActivity(IotActivity.class).setup().get();
        Ui.click(page, "添加模拟开关");
        Ui.positive(); // 添加
        Ui.until(page, "模拟设备");
        Ui.click(page, "启用设备");
        Ui.until(page, "停用设备");
        Ui.click(page, "设置访问权限");
        Ui.choose("书房电脑");
        Ui.choose("允许控制");
        Ui.positive(); // 允许
        JSONObject op = new JSONObject().put("action", "iot_remote").put("peer", Ui.id(Ui.phone())).put("operation", new JSONObject().put("action", "catalog"));
        // The computer asks the phone for its catalog for up to 10 seconds until the switch it was
        // granted shows up.
        long end = System.currentTimeMillis() + 10_000;
        JSONArray seen;
        while ((seen = Ui.run(computer, op).getJSONArray("devices")).length() == 0) {
            assertTrue(System.currentTimeMillis() < end);
            Ui.idle();
        }
        assertTrue(seen.getJSONObject(0).getBoolean("control"));
        assertEquals("模拟开关", seen.getJSONObject(0).getString("name"));
    }

    @Test
    public void opensASharedWebServiceThroughTheLocalProxy() throws Exception {
        // Port 0 lets the system pick a free port, read back when the service URL is built. The
        // handler echoes the request path into the page.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = ("<h1>家庭相册 " + exchange.getRequestURI().getPath() + "</h1>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            Ui.run(computer, new JSONObject().put("action", "service_share").put("to", Ui.id(Ui.phone())).put("name", "家庭相册")
                    .put("url", "http://127.0.0.1:" + server.getAddress().getPort()));
            Ui.run(computer, "sync");
            ServicesActivity services = Robolectric.buildActivity(ServicesActivity.class).setup().get();
            Ui.click(services, "打开 家庭相册");
            Intent open = Shadows.shadowOf(services).getNextStartedActivity();
            org.robolectric.android.controller.ActivityController<ServiceViewerActivity> viewer =
                    Robolectric.buildActivity(ServiceViewerActivity.class, open).setup();
            Ui.until(viewer.get(), "已连接");
            WebView web = Ui.view(viewer.get(), WebView.class);
            // The WebView must load a loopback URL. Appending "photos" yields the path /photos, so
            // that URL ends in a slash and the proxy forwards the path unchanged.
            String local = Shadows.shadowOf(web).getLastLoadedUrl();
            assertTrue(local, local.startsWith("http://127.0.0.1:"));
            assertEquals("<h1>家庭相册 /photos</h1>", fetch(local + "photos"));
            // Destroying the viewer must close the proxy. The loop polls for up to 5 seconds until
            // a fetch fails with IOException.
            viewer.pause().stop().destroy();
            long end = System.currentTimeMillis() + 5_000;
            boolean closed = false;
            while (!closed && System.currentTimeMillis() < end) {
                try { fetch(local); Thread.sleep(50); } catch (java.io.IOException refused) { closed = true; }
            }
            assertTrue(closed);
        } finally {
            // Stopped in finally so the local server does not outlive a failed test.
            server.stop(0);
        }
    }

    @Test
    public void scansAServiceLinkAndAPairingLink() throws Exception {
        // The scanner needs the camera permission before it can open the camera.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Port 9 is never fetched here; only the returned link matters, and it must come back from
        // the scan unchanged.
        String link = Ui.run(computer, new JSONObject().put("action", "service_share").put("to", Ui.id(Ui.phone()))
                .put("name", "记账本").put("url", "http://127.0.0.1:9")).getString("link");
        ServicesActivity services = Robolectric.buildActivity(ServicesActivity.class).setup().get();
        Ui.click(services, "扫码添加服务");
        assertEquals(link, scan(services, link).getStringExtra("link"));
        // After the scan, a dialog asks for the service name before the entry "打开 记账本" appears.
        android.widget.EditText name = (android.widget.EditText) Ui.editText(Ui.dialog().getWindow().getDecorView(), "服务名称（例如工作台）");
        name.setText("记账本");
        Ui.positive();
        Ui.until(services, "打开 记账本");

        // A second computer is paired by scanning its link, after which the page asks the user to
        // compare the confirmation code.
        String other = Ui.device("客厅电脑");
        String pairing = Ui.run(other, "pair_link").getString("link");
        MessagesActivity page = Robolectric.buildActivity(MessagesActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MessagesActivity.class).putExtra("view", "devices")).setup().get();
        Ui.click(page, "扫码添加电脑");
        scan(page, pairing);
        Ui.positive(); // 请求配对
        Ui.until(page, "请核对电脑上的确认码");
    }
}
