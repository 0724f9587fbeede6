/*
 * Robolectric tests that set up group and pet states on the paired computer through JSON actions,
 * then check which buttons the phone's pages show, using Ui.screen and Ui.find. Unlike
 * PeopleJobsTest, setup here only pairs the devices; any person identity is created inside the
 * test that needs it.
 */
package com.galmetra.channel;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** What the group and pet screens show and allow in each state. */
@RunWith(RobolectricTestRunner.class)
public class PeopleRulesTest {
    private String computer;

    @Before
    public void network() throws Exception {
        computer = Ui.pairedComputer();
    }

    /** The computer creates a group and invites the phone. */
    private String invite(String name) throws Exception {
        // The computer owns the group; group_sync pushes the invitation out so the phone can see
        // it. Returns the created group id.
        String group = Ui.run(computer, new JSONObject().put("action", "group_create").put("name", name)).getString("created");
        Ui.run(computer, new JSONObject().put("action", "group_invite").put("group", group).put("peer", Ui.id(Ui.phone())));
        Ui.run(computer, "group_sync");
        return group;
    }

    @Test
    public void invitationsDeclinesAndRemovalsLimitWhatAMemberMayDo() throws Exception {
        invite("读书会");
        GroupsActivity page = Robolectric.buildActivity(GroupsActivity.class).setup().get();
        Ui.until(page, "读书会 · 待确认");
        Ui.until(page, "拒绝邀请");
        // While an invitation is pending, neither sending nor inviting is offered.
        assertFalse(Ui.screen(page).contains("发送群消息") || Ui.screen(page).contains("邀请已配对设备"));
        Ui.click(page, "拒绝邀请");
        Ui.until(page, "读书会 · 已拒绝");
        assertFalse(Ui.screen(page).contains("接受并加入"));
        String kept = invite("家庭");
        // The second invitation only appears after this sync.
        Ui.click(page, "连接并补收");
        Ui.click(page, "家庭 · 待确认");
        Ui.click(page, "接受并加入");
        Ui.positive(); // 加入
        Ui.until(page, "退出群聊");
        assertTrue(Ui.screen(page).contains("发送群消息"));
        // An accepted member may send but may not invite or remove.
        assertFalse("only the owner invites or removes", Ui.screen(page).contains("邀请已配对设备") || Ui.screen(page).contains("移出此设备"));
        // The owner revokes the phone; the page only reflects this after the next sync.
        Ui.run(computer, new JSONObject().put("action", "group_revoke").put("group", kept).put("node", Ui.id(Ui.phone())));
        Ui.click(page, "连接并补收");
        Ui.until(page, "已移出群组。已收到的副本保留，不再收发新内容。");
        assertFalse(Ui.screen(page).contains("发送群消息") || Ui.screen(page).contains("退出群聊"));
        assertTrue(Ui.screen(page).contains("家庭 · 已停止"));
    }

    @Test
    public void onlyTheMainDeviceAdoptsAndOnlyTheHolderPatsAndFeeds() throws Exception {
        Ui.run(computer, new JSONObject().put("action", "people_create").put("name", "王小明"));
        PeopleJobsTest.join(Ui.phone(), computer);
        PetActivity page = Robolectric.buildActivity(PetActivity.class).setup().get();
        Ui.until(page, "还没有领养宠物。");
        // The computer, not this phone, is the main device, so no adopt button may exist.
        assertTrue("this phone is not the main device", Ui.find(page.getWindow().getDecorView(), "领养") == null);
        assertFalse(Ui.screen(page).contains("摸摸它"));
        Ui.run(computer, new JSONObject().put("action", "pet_create").put("name", "年糕"));
        Ui.until(page, "它在你的另一台设备上，呼唤它过来吧。");
        assertFalse(Ui.screen(page).contains("摸摸它") || Ui.screen(page).contains("喂一口"));
        // The phone does not hold the pet, so a direct pat action reports ok as false.
        assertFalse(Ui.run(Ui.phone(), new JSONObject().put("action", "pet_pat").put("name", "")).getBoolean("ok"));
        // With the computer offline, calling the pet must time out and leave it away from the
        // phone.
        Ui.run(computer, new JSONObject().put("action", "network_offline").put("offline", true));
        Ui.click(page, "呼唤到这台设备");
        Ui.until(page, "连接超时");
        assertFalse(Ui.screen(page).contains("它在这台手机陪着你。"));
    }
}
