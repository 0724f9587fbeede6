/*
 * Robolectric tests that drive the people, messages, groups and pet pages end to end, with the
 * other devices played through Ui.run JSON actions. Before each test, a computer is paired with
 * the phone and holds a person identity, so it can approve joins as the main device. The static
 * helpers join and friend build shared setups and are also used by PeopleRulesTest. Each test
 * alternates page clicks with direct actions, and then waits for the expected page text with
 * Ui.until.
 */
package com.galmetra.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PeopleJobsTest {
    private String computer;

    /**
     * Runs before every test; creating the person on the computer is what lets it approve the
     * phone later.
     */
    @Before
    public void network() throws Exception {
        computer = Ui.pairedComputer();
        Ui.run(computer, new JSONObject().put("action", "people_create").put("name", "王小明"));
    }

    /**
     * Order matters: the device asks the main device to join, the main device approves by node id,
     * and only then does the device's poll pick up the approval.
     */
    static void join(String device, String main) throws Exception {
        Ui.run(device, new JSONObject().put("action", "people_join_start").put("peer", Ui.id(main)));
        Ui.run(main, new JSONObject().put("action", "people_approve").put("node", Ui.id(device)));
        Ui.run(device, "people_join_poll");
    }

    /** A friend with a person identity over two devices, both paired with the phone. */
    static String[] friend() throws Exception {
        String phone = Ui.device("小林的手机"), tablet = Ui.device("小林的平板");
        Ui.run(phone, new JSONObject().put("action", "people_create").put("name", "小林"));
        join(tablet, phone);
        // The phone's card is read once and then handed to both of the friend's devices.
        JSONObject card = Ui.run(Ui.phone(), "snapshot").getJSONObject("card");
        // Cards are exchanged both ways for each device, so the phone ends up with the friend's
        // phone and tablet as enabled contacts.
        for (String device : new String[] {phone, tablet}) {
            Ui.run(device, new JSONObject().put("action", "contact").put("enabled", true).put("card", card));
            Ui.run(Ui.phone(), new JSONObject().put("action", "contact").put("enabled", true)
                    .put("card", Ui.run(device, "snapshot").getJSONObject("card")));
        }
        return new String[] {phone, tablet};
    }

    @Test
    public void joinsMyIdentityAndBindsAContactsPerson() throws Exception {
        friend();
        PeopleActivity page = Robolectric.buildActivity(PeopleActivity.class).setup().get();
        Ui.until(page, "书房电脑 · 尚未确认人员归属");
        Ui.click(page, "这是我的主设备，申请加入");
        Ui.positive();
        Ui.until(page, "等待主设备批准，核对码：");
        // Cancelling the first request must bring the join button back, which is why the request
        // is made twice.
        Ui.click(page, "取消加入");
        Ui.until(page, "这是我的主设备，申请加入");
        Ui.click(page, "这是我的主设备，申请加入");
        Ui.positive();
        Ui.until(page, "等待主设备批准，核对码：");
        // The computer approves outside the page, so the page only learns of it after 检查加入结果 is
        // clicked.
        Ui.run(computer, new JSONObject().put("action", "people_approve").put("node", Ui.id(Ui.phone())));
        Ui.click(page, "检查加入结果");
        Ui.until(page, "王小明 · 名单版本 2");
        Ui.until(page, " · 本机 · 已验证归属");
        Ui.click(page, "从主设备更新名单");
        Ui.until(page, "签名名单已核对");
        // Checking contact identities binds the friend's devices to their person; the confirm
        // dialog has to be accepted.
        Ui.click(page, "核对联系人身份");
        Ui.positive(); // 确认
        Ui.until(page, "小林的手机 · 小林 · 已验证归属");
        Ui.click(page, "更新人员名单");
        Ui.until(page, "签名名单已核对");
        MessagesActivity messages = Robolectric.buildActivity(MessagesActivity.class).setup().get();
        // The two confirmed devices are the friend's phone and tablet.
        Ui.until(messages, "2 台已确认归属设备");
    }

    @Test
    public void sendsToAllOfAPersonsDevices() throws Exception {
        String[] friend = friend();
        // This binds each friend device directly, without the page: the phone probes the device
        // for its roster and binds it to the person id in the roster body.
        for (String device : friend) {
            JSONObject roster = Ui.run(Ui.phone(), new JSONObject().put("action", "people_probe").put("peer", Ui.id(device)))
                    .getJSONObject("roster");
            Ui.run(Ui.phone(), new JSONObject().put("action", "people_bind").put("peer", Ui.id(device))
                    .put("person", roster.getJSONObject("body").getString("person")).put("roster", roster));
        }
        MessagesActivity page = Robolectric.buildActivity(MessagesActivity.class).setup().get();
        Ui.until(page, "\n会话\n");
        Ui.click(page, "发送消息");
        Ui.choose("小林");
        Ui.choose("此人的已授权设备（2 台）");
        Ui.input("周末一起爬山");
        Ui.click(page, "小林");
        // The page has to report that both devices received the message before the per-device
        // check below.
        Ui.until(page, "2 / 2 台设备已收到");
        for (String device : friend) {
            assertTrue(Ui.run(device, "snapshot").getJSONObject("state").getJSONObject("incoming").toString()
                    .contains("周末一起爬山"));
        }
    }

    @Test
    public void groupChatInvitesSendsAndRemoves() throws Exception {
        GroupsActivity page = Robolectric.buildActivity(GroupsActivity.class).setup().get();
        Ui.click(page, "创建群聊");
        Ui.input("家庭");
        Ui.until(page, "名单版本 1");
        Ui.click(page, "邀请已配对设备");
        Ui.choose("书房电脑");
        Ui.click(page, "连接并补收");
        Ui.until(page, "本机已保存");
        JSONObject invited = Ui.run(computer, "group_snapshot").getJSONObject("groups");
        // Takes the first key, which relies on the computer holding only this one group.
        String group = invited.keys().next();
        // A non-null pending entry shows the invitation arrived but has not yet been accepted.
        assertTrue(!invited.getJSONObject(group).isNull("pending"));
        Ui.run(computer, new JSONObject().put("action", "group_accept").put("group", group));
        Ui.click(page, "连接并补收");
        Ui.until(page, "名单版本 2");
        Ui.click(page, "发送群消息");
        Ui.positive(); // empty text is refused and the dialog stays
        Ui.input("晚饭七点");
        Ui.until(page, "1 / 1 台设备已收到");
        JSONObject copy = Ui.run(computer, "group_snapshot").getJSONObject("groups").getJSONObject(group);
        // The id of the first received message is used to mark it read on the computer.
        String id = copy.getJSONArray("incoming").getJSONObject(0).getString("id");
        assertEquals("晚饭七点", copy.getJSONArray("incoming").getJSONObject(0).getJSONObject("content").getString("text"));
        Ui.run(computer, new JSONObject().put("action", "group_read").put("group", group).put("id", id));
        Ui.click(page, "移出此设备");
        Ui.positive();
        Ui.until(page, " · 已移出");
        // The computer syncs before its snapshot is checked, so that it sees its removal.
        Ui.run(computer, "group_sync");
        assertTrue(!Ui.run(computer, "group_snapshot").getJSONObject("groups").getJSONObject(group).getBoolean("active"));
    }

    @Test
    public void petIsCalledHerePattedAndFed() throws Exception {
        PetActivity page = Robolectric.buildActivity(PetActivity.class).setup().get();
        Ui.until(page, "先设置“我的设备”，再到主设备领养。");
        join(Ui.phone(), computer);
        Ui.until(page, "还没有领养宠物。");
        Ui.run(computer, new JSONObject().put("action", "pet_create").put("name", "年糕"));
        Ui.until(page, "它在你的另一台设备上，呼唤它过来吧。");
        Ui.click(page, "呼唤到这台设备");
        Ui.until(page, "它在这台手机陪着你。");
        Ui.click(page, "摸摸它");
        Ui.until(page, "摸摸 1 次 · 喂食 0 次");
        Ui.click(page, "喂一口");
        Ui.until(page, "摸摸 1 次 · 喂食 1 次");
        // Once the pet has been called to the phone, the computer reports it as not visible.
        assertTrue(!Ui.run(computer, "pet_snapshot").getBoolean("visible"));
    }
}
