/*
 * Checks the rules behind the device, chat and conversation pages against hand-built JSON
 * snapshots shaped like the app's state, calling the app's static helpers directly. The builders
 * contact, message, roster and snapshot assemble the nested objects. Each test takes a fresh
 * snapshot and edits it in place before asserting, so tests share no mutable state. Every time is
 * in seconds, offset from NOW, which is fixed once when the class loads. Drafts are the one
 * exception, kept in the application's shared preferences.
 */
package com.galmetra.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that the device, chat and conversation pages rest on, in the app's own classes. */
@RunWith(RobolectricTestRunner.class)
public class MessageRulesTest {
    /**
     * Four distinct node ids of one length: ME is this device, A and B are contacts in snapshot(),
     * and C has no contact entry unless a test adds one.
     */
    static final String ME = "m".repeat(52), A = "a".repeat(52), B = "b".repeat(52), C = "c".repeat(52);
    /**
     * Seconds, to match created, expires and checked_at; fixed at class load, so a reading stamped
     * NOW - 80 is at least 80 seconds old when a test checks it.
     */
    static final long NOW = System.currentTimeMillis() / 1000;

    static JSONObject contact(String node, String name, boolean enabled) throws Exception {
        return new JSONObject().put("enabled", enabled)
                .put("card", new JSONObject().put("body", new JSONObject().put("node", node).put("name", name)));
    }

    /**
     * Builds a stored text message: expires is always created + 3600, resource and version are
     * JSON null, and there is no receipt yet and it is unread; tests then override read, receipt,
     * deposited, cancelled or expires on the result.
     */
    static JSONObject message(String from, String to, long created, long seq, String text) throws Exception {
        return new JSONObject().put("envelope", new JSONObject().put("body", new JSONObject().put("from", from)
                .put("to", to).put("created", created).put("seq", seq).put("expires", created + 3600)))
                .put("content", new JSONObject().put("title", "消息").put("text", text)
                        .put("resource", JSONObject.NULL).put("version", JSONObject.NULL))
                .put("receipt", JSONObject.NULL).put("read", false);
    }

    /**
     * devices is read as alternating node id and enabled flag, so roster("p1", name, 3, A, true,
     * C, true) lists two devices; an odd count fails on the last pair's index, and a non-String id
     * fails the cast.
     */
    static JSONObject roster(String person, String name, long revision, Object... devices) throws Exception {
        JSONObject listed = new JSONObject();
        for (int i = 0; i < devices.length; i += 2) {
            listed.put((String) devices[i], new JSONObject().put("enabled", devices[i + 1]));
        }
        return new JSONObject().put("body", new JSONObject().put("person", person).put("name", name)
                .put("revision", revision).put("devices", listed));
    }

    /**
     * Minimal state: this device is ME, A is an enabled contact and B a disabled one, the
     * incoming, outgoing and person_outgoing tables are empty, and people has no own roster,
     * bindings or known rosters and a null revoked.
     */
    static JSONObject snapshot() throws Exception {
        return new JSONObject().put("card", new JSONObject().put("body", new JSONObject().put("node", ME)))
                .put("state", new JSONObject().put("contacts", new JSONObject().put(A, contact(A, "电脑", true))
                        .put(B, contact(B, "旧手机", false))).put("incoming", new JSONObject())
                        .put("outgoing", new JSONObject()).put("person_outgoing", new JSONObject()))
                .put("people", new JSONObject().put("own", JSONObject.NULL).put("bindings", new JSONObject())
                        .put("known", new JSONObject()).put("revoked", JSONObject.NULL));
    }

    @Test
    public void presenceCountsOnlyReadingsWithinNinetySeconds() throws Exception {
        // A reading counts only by its age: A at 80 seconds is online, B at 10 seconds keeps its
        // unreachable state, C at 95 seconds is past the ninety-second window.
        JSONObject status = new JSONObject().put("presence", new JSONObject()
                .put(A, new JSONObject().put("state", "online").put("checked_at", NOW - 80))
                .put(B, new JSONObject().put("state", "unreachable").put("checked_at", NOW - 10))
                .put(C, new JSONObject().put("state", "online").put("checked_at", NOW - 95))
                .put(ME, new JSONObject().put("state", "online").put("checked_at", NOW + 100)));
        assertEquals("在线", ChannelUi.presence(status, A));
        assertEquals("暂时离线", ChannelUi.presence(status, B));
        assertEquals("状态未知", ChannelUi.presence(status, C));
        // A reading stamped 100 seconds in the future is not accepted and reads as unknown, the
        // same as a node with no entry at all.
        assertEquals("状态未知", ChannelUi.presence(status, ME));
        assertEquals("状态未知", ChannelUi.presence(status, "d".repeat(52)));
    }

    @Test
    public void conversationsGroupSortAndCountUnread() throws Exception {
        JSONObject snapshot = snapshot();
        JSONObject state = snapshot.getJSONObject("state");
        // i2 is inserted before i1 with the same created time, so the expected row order must come
        // from seq, not insertion order.
        state.getJSONObject("incoming").put("i2", message(A, ME, NOW - 50, 2, "second"))
                .put("i1", message(A, ME, NOW - 50, 1, "first").put("read", true))
                .put("i3", message(C, ME, NOW - 10, 1, "stranger"));
        state.getJSONObject("outgoing").put("o1", message(ME, A, NOW - 60, 1, "mine"))
                .put("o2", message(ME, B, NOW - 100, 2, "old phone"));
        ArrayList<MessageConversations.Conversation> all = MessageConversations.groups(snapshot);
        // C has no contact, yet its message still forms a conversation, named as an unrecorded
        // device; it comes first because its newest message (NOW - 10) is the latest, then A (NOW
        // - 50), then B (NOW - 100).
        assertEquals("device:" + C, all.get(0).key);
        assertEquals("未记录设备", all.get(0).name);
        MessageConversations.Conversation computer = all.get(1);
        assertEquals("device:" + A, computer.key);
        // Only i2 counts: i1 is already read, and outgoing rows never add to unread.
        assertEquals(1, computer.unread);
        // Rows run oldest first: the outgoing message at NOW - 60, then the two at NOW - 50 by seq
        // 1 and 2.
        assertEquals("mine", computer.rows.get(0).value.getJSONObject("content").getString("text"));
        assertEquals("first", computer.rows.get(1).value.getJSONObject("content").getString("text"));
        assertEquals("second", computer.rows.get(2).value.getJSONObject("content").getString("text"));
        assertFalse(all.get(2).devices.get(B).enabled);
    }

    @Test
    public void personPlansShowOneRowAndCountReceipts() throws Exception {
        JSONObject snapshot = snapshot();
        JSONObject state = snapshot.getJSONObject("state");
        state.getJSONObject("contacts").put(C, contact(C, "平板", true));
        // A and C are bound to p1, whose roster lists A, C and B, so all three fall into one
        // person conversation.
        snapshot.getJSONObject("people").put("bindings", new JSONObject().put(A, "p1").put(C, "p1"))
                .put("known", new JSONObject().put("p1", roster("p1", "小林", 3, A, true, C, true, B, true)));
        // t1 carries a receipt and t2 does not; B's target "missing" has no outgoing row at all.
        state.getJSONObject("outgoing").put("t1", message(ME, A, NOW, 1, "hi").put("receipt", new JSONObject()))
                .put("t2", message(ME, C, NOW, 2, "hi"));
        JSONObject plan = new JSONObject().put("id", "plan").put("content", new JSONObject().put("text", "hi"))
                .put("created", NOW).put("expires", NOW + 60).put("unpaired_devices", 1)
                .put("targets", new JSONObject().put(A, "t1").put(C, "t2").put(B, "missing"));
        state.getJSONObject("person_outgoing").put("plan", plan);
        ArrayList<MessageConversations.Conversation> all = MessageConversations.groups(snapshot);
        MessageConversations.Conversation person = all.get(0);
        assertEquals("person:p1", person.key);
        // The plan's two outgoing rows collapse into a single row keyed by the plan id.
        assertEquals(1, person.rows.size());
        assertEquals("person-send:plan", person.rows.get(0).id);
        // One receipt over three targets gives "1 / 3"; the detail lists one received, one waiting
        // and one stopped target, then appends the plan's unpaired_devices count as a closing
        // sentence.
        assertEquals("1 / 3 台设备已收到", MessageConversations.personStatus(snapshot, plan));
        String detail = MessageConversations.personDetail(snapshot, plan);
        assertTrue(detail, detail.contains("对方设备已收到") && detail.contains("等待送达")
                && detail.contains("授权已撤销，停止投递") && detail.endsWith("1 台名单设备未配对或未启用，未发送。"));
    }

    @Test
    public void deliveryStatusFollowsItsPriorityOrder() throws Exception {
        // Each step adds a state that outranks the previous one: deposited, then past expiry, then
        // cancelled, then a receipt.
        JSONObject row = message(ME, A, NOW, 1, "x").put("deposited", true);
        assertEquals("信箱已代存，等待对方领取", MessageConversations.status(row));
        row.getJSONObject("envelope").getJSONObject("body").put("expires", NOW - 1);
        assertEquals("已到期，未确认送达", MessageConversations.status(row));
        row.put("cancelled", true);
        assertEquals("已取消发送", MessageConversations.status(row));
        row.put("receipt", new JSONObject());
        assertEquals("对方设备已收到", MessageConversations.status(row));
        // With expires removed, even a deposited row with no receipt or cancellation is reported
        // as expired.
        row.getJSONObject("envelope").getJSONObject("body").remove("expires");
        row.put("receipt", JSONObject.NULL).put("cancelled", false);
        assertEquals("已到期，未确认送达", MessageConversations.status(row));
    }

    @Test
    public void personRulesDecideTheConversationAndWhetherItIsEnabled() throws Exception {
        JSONObject snapshot = snapshot();
        JSONObject people = snapshot.getJSONObject("people");
        // A node listed by exactly one known roster joins that person; by two, by none.
        people.put("known", new JSONObject().put("p1", roster("p1", "小林", 1, A, true)));
        // p1 is the only known roster listing A, so A joins it.
        assertEquals("person:p1", MessageConversations.device(snapshot, A).key);
        people.getJSONObject("known").put("p2", roster("p2", "小王", 1, A, true));
        // Two rosters now list A, so the match is ambiguous and A stays its own device
        // conversation.
        assertEquals("device:" + A, MessageConversations.device(snapshot, A).key);
        // A binding picks the roster; a device disabled there is not enabled.
        people.put("bindings", new JSONObject().put(A, "p2"));
        // Revision 2 replaces p2 and disables A there, which the binding-chosen conversation then
        // reports as not enabled.
        people.getJSONObject("known").put("p2", roster("p2", "小王", 2, A, false));
        assertEquals("person:p2", MessageConversations.device(snapshot, A).key);
        assertFalse(MessageConversations.device(snapshot, A).enabled);
        // My own roster wins over the binding, and this device must be enrolled in it.
        people.put("own", roster("me", "我", 1, A, true, ME, true));
        assertEquals("person:me", MessageConversations.device(snapshot, A).key);
        assertTrue(MessageConversations.device(snapshot, A).enabled);
        // The own roster without ME no longer enrols this device, so A is not enabled even though
        // it is listed.
        people.put("own", roster("me", "我", 2, A, true));
        assertFalse(MessageConversations.device(snapshot, A).enabled);
        // Any non-null revoked value disables the own roster's devices, even with ME enrolled.
        people.put("own", roster("me", "我", 1, A, true, ME, true)).put("revoked", new JSONObject());
        assertFalse(MessageConversations.device(snapshot, A).enabled);
    }

    @Test
    public void timelineBuildsRowsFromMessagesQueueAndReceivedFiles() throws Exception {
        JSONObject snapshot = snapshot();
        String version = "f".repeat(64);
        JSONObject file = message(A, ME, NOW - 5, 1, "照片");
        // A message with resource and version set is a file offer; its download entry is keyed
        // peer:resource:version and marked saved, so its row offers download-open.
        file.getJSONObject("content").put("title", "a.jpg").put("resource", "e".repeat(32)).put("version", version);
        snapshot.getJSONObject("state").getJSONObject("incoming").put("f1", file);
        snapshot.put("downloads", new JSONObject().put(A + ":" + "e".repeat(32) + ":" + version,
                new JSONObject().put("state", "saved")));
        JSONObject receive = new JSONObject()
                .put("files", new JSONArray().put(new JSONObject().put("key", "k1").put("peer", A).put("name", "b.pdf")
                        .put("size", 3).put("received_at", NOW - 3)))
                .put("requests", new JSONArray()
                        .put(new JSONObject().put("key", "k1").put("peer", A).put("state", "accepted"))
                        .put(new JSONObject().put("key", "k2").put("peer", A).put("state", "pending").put("created", NOW - 2)
                                .put("manifest", new JSONObject().put("name", "c.zip").put("size", 9))));
        JSONArray queue = new JSONArray().put(new JSONObject().put("nonce", "n1").put("recipient", A).put("kind", "file")
                .put("name", "d.txt").put("created", NOW - 1).put("status", "等待对方确认接收"))
                .put(new JSONObject().put("nonce", "n2").put("recipient", "not a node").put("kind", "file"));
        ArrayList<DeviceTimeline.Device> devices = DeviceTimeline.build(snapshot, receive, queue);
        DeviceTimeline.Device computer = devices.stream().filter(d -> d.peer.equals(A)).findFirst().get();
        assertTrue(computer.files && computer.messages);
        StringBuilder rows = new StringBuilder();
        // Rows are flattened to "id=action " so the asserts can search one string and print it on
        // failure.
        for (JSONObject row : computer.rows) rows.append(row.getString("id")).append('=').append(row.optString("action")).append(' ');
        String all = rows.toString();
        assertTrue(all, all.contains("message:f1=download-open"));
        assertTrue(all, all.contains("receive:k1=open") && !all.contains("request:k1"));
        assertTrue(all, all.contains("request:k2=decide") && all.contains("send:n1=send"));
        assertFalse(all, all.contains("send:n2"));
    }

    @Test
    public void draftsAreKeptPerOwnerAndConversation() {
        MessageDraftStore drafts = new MessageDraftStore(RuntimeEnvironment.getApplication()
                .getSharedPreferences("message-drafts-v1", Context.MODE_PRIVATE));
        // Drafts are keyed by owner and conversation, so owner A or conversation B sees an empty
        // string.
        assertTrue(drafts.put(ME, "device:" + A, "hello"));
        assertEquals("", drafts.get(A, "device:" + A));
        assertEquals("", drafts.get(ME, "device:" + B));
        assertTrue(drafts.put(ME, "device:" + A, "hello, more"));
        // Clearing with the stale text still returns true, but the newer draft stays; only a
        // matching text is cleared.
        assertTrue(drafts.clearIfMatches(ME, "device:" + A, "hello"));
        assertEquals("hello, more", drafts.get(ME, "device:" + A));
        assertTrue(drafts.clearIfMatches(ME, "device:" + A, "hello, more"));
        assertEquals("", drafts.get(ME, "device:" + A));
    }
}
