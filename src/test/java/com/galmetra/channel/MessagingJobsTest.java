/*
 * Drives the app's activities under Robolectric together with JSON actions issued on other nodes:
 * send, sync, pair_link, pair_approve, contact, mailbox_approve, network_offline and snapshot.
 * Each test checks on-screen text and the nodes' snapshots. Covered are device list presence and
 * search, chat ordering and per-device drafts, the files and messages tabs, pairing by link,
 * address cards, conversations, the offline mailbox and the My page. Tests that need the computer
 * as a contact pair it first; others add contacts by card or link.
 */
package com.galmetra.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Intent;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessagingJobsTest {
    /**
     * Reassigned before every test, so no test sees another's computer node.
     */
    private String computer;

    /**
     * JUnit runs this before each test; network setup comes first, then the computer named 书房电脑 is
     * created.
     */
    @Before
    public void network() throws Exception {
        Ui.freshNetwork();
        computer = Ui.device("书房电脑");
    }

    /**
     * Sends a plain-text message (fixed title, null resource and version) from one node to a node
     * id; callers read the reply's ok flag.
     */
    private static JSONObject send(String from, String to, String text) throws Exception {
        return Ui.run(from, new JSONObject().put("action", "send").put("to", to).put("content",
                new JSONObject().put("title", "消息").put("text", text).put("resource", JSONObject.NULL)
                        .put("version", JSONObject.NULL)));
    }

    @Test
    public void devicesPageShowsPresenceSearchAndRefresh() throws Exception {
        Ui.pair(computer);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first row is this phone itself, labelled by Build.MODEL and a ready state.
        Ui.until(main, android.os.Build.MODEL + "  ·  本机已就绪");
        Ui.click(main, "刷新状态与补收");
        Ui.until(main, "书房电脑  ·  在线");
        Ui.field(main, "搜索设备").setText("没有这台");
        Ui.until(main, "还没有连接过设备");
        Ui.field(main, "搜索设备").setText("书房");
        Ui.until(main, "书房电脑  ·  在线");
        // After the computer goes offline, the first refresh only reports the partial-reachability
        // notice; the row turns to temporarily offline on the next refresh.
        Ui.run(computer, new JSONObject().put("action", "network_offline").put("offline", true));
        Ui.click(main, "刷新状态与补收");
        Ui.until(main, "部分设备暂时未连通，已有记录仍可查看");
        Ui.click(main, "刷新状态与补收");
        Ui.until(main, "书房电脑  ·  暂时离线");
    }

    @Test
    public void chatSendsInOrderAndKeepsDraftsPerDevice() throws Exception {
        Ui.pair(computer);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.click(main, "书房电脑  ·  在线");
        Ui.until(main, "还没有聊天记录");
        EditText draft = Ui.field(main, "写一条消息");
        draft.setText("今晚备份照片");
        Ui.click(main, "发送");
        // The composer is expected to be empty only once the receipt shows.
        Ui.until(main, "对方设备已收到");
        assertEquals("", draft.getText().toString());
        Thread.sleep(1100); // the reply comes a second later
        // The reply is created a second after the sent message, so the screen must list the sent
        // text before the reply.
        send(computer, Ui.id(Ui.phone()), "好的，已开机");
        Ui.run(computer, "sync");
        Ui.click(main, "发送"); // an empty draft sends nothing
        Ui.until(main, "好的，已开机");
        String screen = Ui.screen(main);
        assertTrue(screen.indexOf("今晚备份照片") < screen.indexOf("好的，已开机"));
        draft.setText("还没写完");
        Ui.click(main, "‹ 返回设备列表");
        Ui.click(main, "书房电脑  ·  在线");
        // draft is the same EditText found earlier, so the page is expected to reuse its composer
        // and restore the unsent text for this device.
        assertEquals("还没写完", draft.getText().toString());
        Ui.click(main, "查看收件与导出");
        // Opening received files must start ReceivedFilesActivity, read from the next started
        // intent.
        Intent next = org.robolectric.Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(ReceivedFilesActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void filesAndMessagesTabsFilterDevicesAndNewMessageChoosesOne() throws Exception {
        Ui.pair(computer);
        send(Ui.phone(), Ui.id(computer), "只有消息");
        MainActivity files = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("view", "files")).setup().get();
        // Only a message has passed between the two, so the files view has nothing to list while
        // the messages view shows it prefixed by the sender.
        Ui.until(files, "还没有文件往来");
        MainActivity messages = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("view", "messages")).setup().get();
        Ui.until(messages, "我：只有消息");
        Ui.click(messages, "新消息");
        Ui.choose("书房电脑");
        Ui.until(messages, "发给：书房电脑");
    }

    @Test
    public void pairsAComputerByLink() throws Exception {
        // The computer issues the link that is typed into the phone's pairing dialog.
        String link = Ui.run(computer, "pair_link").getString("link");
        MessagesActivity page = Robolectric.buildActivity(MessagesActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MessagesActivity.class).putExtra("view", "devices")).setup().get();
        Ui.click(page, "输入设备配对链接");
        Ui.input(link);
        Ui.positive(); // 请求配对
        Ui.until(page, "请核对电脑上的确认码");
        JSONObject approved = Ui.run(computer, new JSONObject().put("action", "pair_approve").put("node", Ui.id(Ui.phone())));
        // The phone must show the same confirmation code the computer's approval returned;
        // afterwards each side lists the other as an enabled contact.
        Ui.until(page, "确认码：" + approved.getJSONObject("pairing").getString("code"));
        Ui.until(page, "配对完成，已记住电脑");
        assertTrue(Ui.run(Ui.phone(), "snapshot").getJSONObject("state").getJSONObject("contacts")
                .getJSONObject(Ui.id(computer)).getBoolean("enabled"));
        assertTrue(approved.getJSONObject("state").getJSONObject("contacts").getJSONObject(Ui.id(Ui.phone()))
                .getBoolean("enabled"));
        Ui.click(page, "停止等待配对");
        // Stopping the wait keeps the pairing just made.
        Ui.until(page, "已停止等待；已有设备关系不会删除");
    }

    @Test
    public void addressCardsAddAndPauseAContact() throws Exception {
        String friend = Ui.device("小林的手机");
        MessagesActivity page = Robolectric.buildActivity(MessagesActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MessagesActivity.class).putExtra("view", "devices")).setup().get();
        Ui.until(page, "已确认的设备");
        Ui.click(page, "高级连接与离线设置");
        Ui.click(page, "我的地址卡");
        Ui.positive(); // 复制
        ClipboardManager clipboard = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class);
        // The copied address card is JSON whose body.node is this phone's id.
        JSONObject myCard = new JSONObject(clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(Ui.id(Ui.phone()), myCard.getJSONObject("body").getString("node"));
        Ui.click(page, "添加设备地址卡");
        // The friend's card is pasted as text to add it as a contact.
        Ui.input(Ui.run(friend, "snapshot").getJSONObject("card").toString());
        Ui.positive(); // 确认添加
        Ui.until(page, "停止消息往来");
        Ui.click(page, "停止消息往来");
        Ui.until(page, "小林的手机 · 已停用");
        // While paused, a send to the friend is refused with ok false.
        assertFalse(send(Ui.phone(), Ui.id(friend), "停用后").getBoolean("ok"));
        Ui.click(page, "恢复消息往来");
        Ui.until(page, "停止消息往来");
    }

    @Test
    public void conversationsOpenMarkReadAndReply() throws Exception {
        Ui.pair(computer);
        send(computer, Ui.id(Ui.phone()), "会议纪要在桌面");
        Ui.run(computer, "sync");
        MessagesActivity page = Robolectric.buildActivity(MessagesActivity.class).setup().get();
        Ui.until(page, " · 1 未读");
        // The conversation label is not known in advance, so the screen line ending in the unread
        // count is found and clicked.
        Ui.click(page, Ui.screen(page).lines().filter(l -> l.endsWith(" · 1 未读")).findFirst().get());
        Ui.click(page, "标记已读");
        Ui.until(page, "\n已读\n");
        Ui.click(page, "发送消息");
        Ui.choose("书房电脑");
        Ui.input("收到，谢谢");
        Ui.until(page, "对方设备已收到");
        assertTrue(Ui.run(computer, "snapshot").getJSONObject("state").getJSONObject("incoming").toString()
                .contains("收到，谢谢"));
    }

    @Test
    public void offlineMailboxHoldsMessagesForTheNextSync() throws Exception {
        String friend = Ui.device("小林的手机");
        Ui.pair(computer);
        JSONObject phoneCard = Ui.run(Ui.phone(), "snapshot").getJSONObject("card");
        // The friend and the phone add each other's cards, so the friend can address the phone
        // directly.
        Ui.run(friend, new JSONObject().put("action", "contact").put("enabled", true).put("card", phoneCard));
        Ui.run(Ui.phone(), new JSONObject().put("action", "contact").put("enabled", true)
                .put("card", Ui.run(friend, "snapshot").getJSONObject("card")));
        MailboxActivity page = Robolectric.buildActivity(MailboxActivity.class).setup().get();
        Ui.until(page, "代收电脑");
        android.widget.Spinner chosen = Ui.view(page, android.widget.Spinner.class);
        for (int i = 0; i < chosen.getCount(); i++) {
            // Picks the computer in the spinner by its label prefix.
            if (chosen.getItemAtPosition(i).toString().startsWith("书房电脑")) chosen.setSelection(i);
        }
        Ui.idle();
        for (android.view.View v : page.getWindow().getDecorView().getTouchables()) {
            // Marks the friend as a sender the mailbox should hold messages for.
            if (v instanceof android.widget.CheckBox && ((android.widget.CheckBox) v).getText().toString().startsWith("小林的手机")) {
                ((android.widget.CheckBox) v).setChecked(true);
            }
        }
        Ui.click(page, "向这台电脑申请代收");
        Ui.until(page, "等待连接或等待代收电脑批准");
        Ui.click(page, "取消本机等待");
        long end = System.currentTimeMillis() + 10_000;
        // Polls for up to ten seconds until the waiting text clears; the deadline assert fails the
        // test if it never does.
        while (Ui.screen(page).contains("等待连接或等待代收电脑批准")) { assertTrue(System.currentTimeMillis() < end); Ui.idle(); }
        assertFalse(Ui.screen(page).contains("申请保存在本机"));
        // After cancelling, the computer has no request to approve.
        assertFalse(Ui.run(computer, new JSONObject().put("action", "mailbox_approve").put("node", Ui.id(Ui.phone()))).getBoolean("ok"));
        Ui.click(page, "向这台电脑申请代收");
        Ui.until(page, "等待连接或等待代收电脑批准");
        end = System.currentTimeMillis() + 10_000; // the sync that follows the request carries it to the computer
        // Polls approval on the computer until it succeeds, again within ten seconds.
        while (!Ui.run(computer, new JSONObject().put("action", "mailbox_approve").put("node", Ui.id(Ui.phone()))).getBoolean("ok")) {
            assertTrue(System.currentTimeMillis() < end);
            Ui.idle();
        }
        Ui.click(page, "连接并核对申请");
        // The approved computer is shown with the tail of its id from index 46.
        Ui.until(page, "书房电脑 · " + Ui.id(computer).substring(46) + "：已批准并启用");
        Ui.until(page, "已获准代收 1 / 1 台发送设备。");
        Ui.until(page, "当前代收电脑：书房电脑");
        // With the phone offline, the friend's message must be deposited with the mailbox, visible
        // as deposited in the friend's outgoing table after sync.
        Ui.run(Ui.phone(), new JSONObject().put("action", "network_offline").put("offline", true));
        send(friend, Ui.id(Ui.phone()), "你不在时留言");
        JSONObject outgoing = Ui.run(friend, "sync").getJSONObject("state").getJSONObject("outgoing");
        assertTrue(outgoing.toString().contains("\"deposited\":true"));
        Ui.run(Ui.phone(), new JSONObject().put("action", "network_offline").put("offline", false));
        Ui.click(page, "连接并核对申请");
        end = System.currentTimeMillis() + 10_000;
        // Back online, the check loops until the deposited message reaches the phone's incoming
        // table.
        while (!Ui.run(Ui.phone(), "snapshot").getJSONObject("state").getJSONObject("incoming").toString()
                .contains("你不在时留言")) { assertTrue(System.currentTimeMillis() < end); Ui.idle(); }
        Ui.click(page, "停用我的代收地址");
        Ui.until(page, "尚未设置代收电脑");
    }

    @Test
    public void myPageShowsThisDeviceAndOpensItsScreens() throws Exception {
        MyActivity page = Robolectric.buildActivity(MyActivity.class).setup().get();
        String id = Ui.id(Ui.phone());
        // The page shows only the first 12 characters of the id plus an ellipsis, while copying
        // puts the full id on the clipboard.
        Ui.until(page, "设备编号  " + id.substring(0, 12) + "…");
        Ui.until(page, android.os.Build.MODEL);
        Ui.click(page, "复制设备编号");
        ClipboardManager clipboard = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class);
        assertEquals(id, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Each pair is a button label and the activity it must start, checked in order; the label
        // doubles as the assertion message.
        String[][] opens = {{"共享内容", "LibraryActivity"}, {"我已开放", "ProvidedFoldersActivity"}, {"设备控制", "IotActivity"},
                {"我的宠物", "PetActivity"}, {"群聊", "GroupsActivity"}, {"设置", "SettingsActivity"}};
        for (String[] open : opens) {
            Ui.click(page, open[0]);
            assertEquals(open[0], "com.galmetra.channel." + open[1],
                    org.robolectric.Shadows.shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
