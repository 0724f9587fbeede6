/*
 * Checks three sets of rules. First, how ServicesActivity.parts turns pasted text into node,
 * service and token parts. Second, that saving a service replaces an earlier entry with the same
 * node and service. Third, what the IoT page offers and reports as the device's revision and
 * grants change. The first test calls the static parser directly. The other two build activities
 * under Robolectric, and devices change state through Ui.run actions between the page's clicks.
 */
package com.galmetra.channel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of web service links and of what the IoT screen shows and allows. */
@RunWith(RobolectricTestRunner.class)
public class ControlRulesTest {
    /**
     * NODE is 52 characters, SERVICE 16 lowercase hex characters and TOKEN 64 characters. The
     * cases below show that parts rejects an uppercased NODE and a 63-character token, but accepts
     * an uppercased SERVICE.
     */
    static final String NODE = "n".repeat(52), SERVICE = "0123456789abcdef", TOKEN = "f".repeat(64);

    @Test
    public void serviceLinksAreBareOrAServicePageFragment() {
        String bare = NODE + ":" + SERVICE + ":" + TOKEN;
        // Leading and trailing spaces do not stop the match, and the result is node, service and
        // token in that order.
        assertArrayEquals(new String[] {NODE, SERVICE, TOKEN}, ServicesActivity.parts("  " + bare + " "));
        // A link to service.html with the three parts after '#' gives the same parts, and the
        // service keeps the case it was given.
        assertArrayEquals(new String[] {NODE, SERVICE.toUpperCase(), TOKEN}, ServicesActivity.parts("https://a.example/x/service.html#" + NODE + ":" + SERVICE.toUpperCase() + ":" + TOKEN));
        for (String bad : new String[] {null, "", bare + ":", "https://a.example/index.html#" + bare, "ftp://a/service.html#" + bare,
                "channel://device/" + NODE + "/" + "1".repeat(32), NODE.toUpperCase() + ":" + SERVICE + ":" + TOKEN, NODE + ":" + SERVICE + ":" + TOKEN.substring(1)}) {
            assertNull(bad, ServicesActivity.parts(bad));
        }
    }

    @Test
    public void aSavedServiceIsReplacedByTheSameNodeAndServiceOnly() throws Exception {
        Ui.freshNetwork();
        ServicesActivity page = Robolectric.buildActivity(ServicesActivity.class).setup().get();
        // first and renewed share node and service but differ in token, while other shares node
        // and token but has a different service.
        String first = NODE + ":" + SERVICE + ":" + TOKEN, renewed = NODE + ":" + SERVICE + ":" + "e".repeat(64), other = NODE + ":" + "1".repeat(16) + ":" + TOKEN;
        // The last entry has no name and an unparsable link, so it must not be saved.
        for (String[] added : new String[][] {{"相册", first}, {"记账", other}, {"新相册", renewed}, {"", "not a link"}}) {
            Ui.click(page, "粘贴服务链接");
            android.view.View form = Ui.dialog().getWindow().getDecorView();
            ((android.widget.EditText) Ui.editText(form, "服务名称（例如工作台）")).setText(added[0]);
            ((android.widget.EditText) Ui.editText(form, "粘贴服务链接")).setText(added[1]);
            Ui.positive();
        }
        // Saved services live as a JSON array under "items" in the "shared-services" preferences.
        JSONArray saved = new JSONArray(RuntimeEnvironment.getApplication().getSharedPreferences("shared-services", Context.MODE_PRIVATE).getString("items", "[]"));
        // Four adds leave two entries: renewed replaced first, and the bad link added nothing.
        assertEquals(2, saved.length());
        // Index 0 holds the renewed entry, with the name given at its own add, not the name of the
        // one it replaced.
        assertEquals("新相册", saved.getJSONObject(0).getString("name"));
        assertEquals(renewed, saved.getJSONObject(0).getString("link"));
        // The bad link leaves a message on the page saying it is neither a pairing code nor a
        // photo receiving code.
        assertTrue(Ui.screen(page).contains("请使用服务链接，不是设备配对码或照片接收码"));
    }

    @Test
    public void staleCommandsAndReadOnlyGrantsAreShownAsSuch() throws Exception {
        Ui.freshNetwork();
        String computer = Ui.device("书房电脑");
        Ui.pair(computer);
        // target is a writable number and mode a read-only text, and target starts at 20; the
        // reply's id names the IoT entry in later actions.
        String id = Ui.run(computer, new JSONObject().put("action", "iot_create").put("name", "温度").put("adapter", "serial")
                .put("properties", new JSONObject().put("target", new JSONObject().put("kind", "number").put("writable", true))
                        .put("mode", new JSONObject().put("kind", "text").put("writable", false)))
                .put("state", new JSONObject().put("target", 20))).getString("id");
        Ui.run(computer, new JSONObject().put("action", "iot_enable").put("id", id).put("enabled", true));
        // The phone needs both read and control to see the state and get "设置" controls.
        Ui.run(computer, new JSONObject().put("action", "iot_grant").put("id", id).put("peer", Ui.id(Ui.phone())).put("read", true).put("control", true));
        IotActivity page = Robolectric.buildActivity(IotActivity.class).setup().get();
        Ui.click(page, "连接设备");
        Ui.until(page, "设置 target");
        assertFalse("a property that is not writable gets no control", Ui.screen(page).contains("设置 mode"));
        // The device moves on before the screen sends: the command names a stale revision.
        Ui.run(computer, new JSONObject().put("action", "iot_enable").put("id", id).put("enabled", true));
        // The command expects revision 1, sets target to 21 and stays valid for ten seconds from
        // now.
        JSONObject bump = new JSONObject().put("id", id).put("command_id", "2".repeat(32)).put("issued_ms", System.currentTimeMillis())
                .put("expires_ms", System.currentTimeMillis() + 10_000).put("expected_revision", 1).put("values", new JSONObject().put("target", 21.0));
        String tablet = Ui.device("平板");
        // The tablet needs its own control grant, or its remote command would not change the
        // device.
        Ui.run(computer, new JSONObject().put("action", "iot_grant").put("id", id).put("peer", Ui.id(tablet)).put("read", true).put("control", true));
        Ui.run(tablet, new JSONObject().put("action", "iot_remote").put("peer", Ui.id(computer))
                .put("operation", new JSONObject().put("action", "command").put("id", id).put("command", bump)));
        // Every text field gets 25, so the value the phone sends differs from the tablet's 21.
        for (android.view.View field : Ui.all(page)) if (field instanceof android.widget.EditText) ((android.widget.EditText) field).setText("25");
        Ui.click(page, "设置 target");
        Ui.positive(); // 发送
        // The phone's command still carries the revision its page last showed, so the device
        // refuses it as stale_revision.
        Ui.until(page, "指令状态：stale_revision");
        Ui.until(page, "{\"target\":21} · 版本 2"); // the watch brings the device's move
        // After the page shows revision 2, a second send carries the current revision and the
        // device confirms it.
        Ui.click(page, "设置 target");
        Ui.positive();
        Ui.until(page, "设备已确认执行");
        // Taking away the phone's read and control ends the page's state stream, and the page then
        // asks to reconnect.
        Ui.run(computer, new JSONObject().put("action", "iot_grant").put("id", id).put("peer", Ui.id(Ui.phone())).put("read", false).put("control", false));
        Ui.until(page, "状态连接中断或授权已变更，请重新连接设备。");
    }
}
