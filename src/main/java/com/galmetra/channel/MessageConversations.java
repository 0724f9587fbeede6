/*
 * Groups the message snapshot into chat conversations. device resolves each node to a person or a
 * lone device and to a conversation key. groups then fills one map in three passes: person sends,
 * then enabled contacts, then incoming and outgoing records. It then sorts rows and conversations.
 * The remaining static methods turn a record or a person-send plan into readable time and delivery
 * text. Every lookup goes through object, so absent levels read as empty objects; only the
 * getJSONObject and getString calls in groups can throw.
 */
package com.galmetra.channel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** Builds message conversations from snapshots, folding the outgoing rows of a person send into one row. */
final class MessageConversations {
/**
 * Never returns null: a null parent or a missing or non-object member yields a fresh empty object,
 * so chains such as object(object(snapshot, "state"), "contacts") read through absent levels
 * without checks.
 */
static JSONObject object(JSONObject parent, String name) {
    JSONObject result = parent == null ? null : parent.optJSONObject(name);
    return result == null ? new JSONObject() : result;
}

/**
 * The person is chosen in this order: the local owner's own device list, then the bindings entry
 * for node, then a scan of all known persons that is accepted only when exactly one of them lists
 * node.
 */
static Device device(JSONObject snapshot, String node) {
    Device device = new Device();
    device.node = node;
    JSONObject peer = object(object(object(snapshot, "state"), "contacts"), node);
    device.name = object(object(peer, "card"), "body").optString("name", "未记录设备");
    JSONObject person = object(snapshot, "people");
    JSONObject own = person.optJSONObject("own");
    // optString gives "" when node has no binding, which sends control to the scan branch below.
    String personId = object(person, "bindings").optString(node);
    JSONObject selected = object(person, "known").optJSONObject(personId);
    JSONObject mine = object(object(own, "body"), "devices").optJSONObject(node);
    boolean active = true;
    if (mine != null) {
        selected = own;
        active = mine.optBoolean("enabled");
    } else if (!personId.isEmpty()) {
        JSONObject ownerDevice = object(object(selected, "body"), "devices").optJSONObject(node);
        active = ownerDevice != null && ownerDevice.optBoolean("enabled");
    } else {
        // The scan marks the device inactive if any person listing it has it disabled, even when
        // several persons match and none is selected.
        JSONObject authorisation = object(person, "known");
        java.util.ArrayList<JSONObject> matches = new java.util.ArrayList<>();
        Iterator<String> names = authorisation.keys();
        while (names.hasNext()) {
            JSONObject candidate = authorisation.optJSONObject(names.next());
            JSONObject row = object(object(candidate, "body"), "devices").optJSONObject(node);
            if (row != null) {
                matches.add(candidate);
                if (!row.optBoolean("enabled")) active = false;
            }
        }
        // With zero, or two or more, matches no person is chosen, so the device falls back to its
        // own device: key.
        selected = matches.size() == 1 ? matches.get(0) : null;
    }
    JSONObject authorised = object(selected, "body");
    JSONObject set = object(authorised, "devices").optJSONObject(node);
    // person is true only if the chosen person's device list really contains node; a binding to a
    // person whose entry lacks node still falls back to a per-device conversation.
    device.person = set != null;
    device.personName = device.person ? authorised.optString("name") : device.name;
    // Devices of one person share the key person:<id> and so one Conversation; any other node gets
    // device:<node> on its own.
    device.key = device.person ? "person:" + authorised.optString("person") : "device:" + node;
    // Looks up this phone's own node, from snapshot.card.body.node, in the owner's device list.
    JSONObject localEnrolment = object(object(own, "body"), "devices").optJSONObject(object(object(snapshot, "card"), "body").optString("node"));
    // Enabled needs all of: the contact enabled, the person row active, people.revoked absent or
    // null, and, when an owner record exists, this phone itself enrolled and enabled in it.
    device.enabled = peer.optBoolean("enabled") && active
            && person.isNull("revoked") && (own == null || localEnrolment != null && localEnrolment.optBoolean("enabled"));
    return device;
}

static final class Device {
    String node;
    String name;
    String personName;
    String key;
    boolean person;
    boolean enabled;

    /**
     * Example: name "Tab" and node "abcdef123456" give "Tab · 123456"; a node shorter than six
     * characters is shown whole.
     */
    String label() { return name + " · " + node.substring(Math.max(0, node.length() - 6)); }
}

/**
 * One chat list entry: devices maps each member node to its Device in insertion order, last holds
 * the newest created time in seconds across its rows, and unread counts incoming rows without
 * read.
 */
static final class Conversation {
    String key;
    String name;
    boolean person;
    int unread;
    long last;
    final LinkedHashMap<String, Device> devices = new LinkedHashMap<>();
    final ArrayList<Row> rows = new ArrayList<>();

    String label() { return person ? name : name + " · " + key.substring(Math.max(0, key.length() - 6)); }
}

/**
 * Either a raw incoming or outgoing record, where value is the record and body its envelope body,
 * or a person-send row whose plan is set and whose body holds only created, from and seq 0.
 */
static final class Row {
    String id;
    boolean outgoing;
    JSONObject value;
    JSONObject body;
    JSONObject plan;
    String node;
}

/**
 * Finds or creates the conversation for the node's key. name and person come from the device that
 * created it, and every node passed later is added to devices.
 */
private static Conversation add(Map<String, Conversation> map, JSONObject snapshot, String node) {
    Device device = device(snapshot, node);
    Conversation value = map.get(device.key);
    if (value == null) {
        value = new Conversation();
        value.key = device.key;
        value.name = device.personName;
        value.person = device.person;
        map.put(value.key, value);
    }
    value.devices.put(node, device);
    return value;
}

static ArrayList<Conversation> groups(JSONObject snapshot) throws JSONException {
    JSONObject state = object(snapshot, "state");
    JSONObject contacts = object(state, "contacts");
    LinkedHashMap<String, Conversation> map = new LinkedHashMap<>();
    HashSet<String> used = new HashSet<>();
    JSONObject plans = object(state, "person_outgoing");
    Iterator<String> planNames = plans.keys();
    while (planNames.hasNext()) {
        // getJSONObject and getString throw JSONException on a missing or mistyped field, which
        // aborts the whole build.
        JSONObject plan = plans.getJSONObject(planNames.next());
        JSONObject targets = plan.getJSONObject("targets");
        String firstNode = null;
        Iterator<String> nodes = targets.keys();
        while (nodes.hasNext()) {
            String node = nodes.next();
            if (firstNode == null) firstNode = node;
            // Each target maps a node to the id of its outgoing record; collecting the ids lets
            // the last pass skip them, so one person send shows as one row.
            used.add(targets.getString(node));
        }
        // A plan with no targets produces no row.
        if (firstNode == null) continue;
        Row row = new Row();
        row.plan = plan;
        row.id = "person-send:" + plan.getString("id");
        row.node = firstNode;
        row.outgoing = true;
        row.value = new JSONObject().put("content", plan.getJSONObject("content"));
        row.body = new JSONObject()
                .put("created", plan.getLong("created"))
                .put("from", object(object(snapshot, "card"), "body").optString("node"))
                .put("seq", 0);
        // The row is filed under the first target's conversation; targets of one person share a
        // key, so it lands in that person's conversation.
        Conversation value = add(map, snapshot, firstNode);
        value.rows.add(row);
        value.last = Math.max(value.last, row.body.optLong("created"));
    }
    Iterator<String> names = contacts.keys();
    while (names.hasNext()) {
        String node = names.next();
        // Enabled contacts get a conversation even with no messages.
        if (contacts.getJSONObject(node).optBoolean("enabled")) add(map, snapshot, node);
    }
    for (boolean outgoing : new boolean[]{false, true}) {
        JSONObject table = object(state, outgoing ? "outgoing" : "incoming");
        Iterator<String> ids = table.keys();
        while (ids.hasNext()) {
            String id = ids.next();
            if (outgoing && used.contains(id)) continue;
            JSONObject value = table.getJSONObject(id);
            JSONObject body = value.getJSONObject("envelope").getJSONObject("body");
            Row row = new Row();
            row.id = id;
            row.value = value;
            row.body = body;
            row.outgoing = outgoing;
            // Outgoing records belong to the recipient's conversation, incoming ones to the
            // sender's.
            row.node = body.getString(outgoing ? "to" : "from");
            Conversation conversation = add(map, snapshot, row.node);
            conversation.rows.add(row);
            conversation.last = Math.max(conversation.last, body.optLong("created"));
            // Only incoming records without read count as unread.
            if (!outgoing && !value.optBoolean("read")) conversation.unread++;
        }
    }
    ArrayList<Conversation> result = new ArrayList<>(map.values());
    // Rows order by created, then sender node, then seq, then id, so ties always resolve the same
    // way. A person-send row with seq 0 sorts before the sender's same-second rows with higher
    // seq.
    for (Conversation conversation : result) conversation.rows.sort((a, b) -> {
        int order = Long.compare(a.body.optLong("created"), b.body.optLong("created"));
        if (order == 0) order = a.body.optString("from").compareTo(b.body.optString("from"));
        if (order == 0) order = Long.compare(a.body.optLong("seq"), b.body.optLong("seq"));
        return order == 0 ? a.id.compareTo(b.id) : order;
    });
    // Newest conversation first. Ties order by name with the default-locale Collator, then by key.
    // Conversations without rows keep last 0 and sort to the end.
    result.sort((a, b) -> {
        int order = Long.compare(b.last, a.last);
        if (order == 0) order = java.text.Collator.getInstance().compare(a.name, b.name);
        return order == 0 ? a.key.compareTo(b.key) : order;
    });
    return result;
}

/**
 * Takes Unix seconds and formats them in the default locale and time zone. For example, 1 becomes
 * 1000 ms after the epoch. Zero or a negative value returns the placeholder text.
 */
static String time(long seconds) {
    return seconds <= 0 ? "时间未记录" : new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault()).format(new java.util.Date(seconds * 1000));
}

/**
 * Counts targets whose outgoing record exists and has a non-null receipt; a missing record counts
 * as not received. For example, three targets with two receipts give "2 / 3 …".
 */
static String personStatus(JSONObject snapshot, JSONObject plan) {
    int received = 0;
    JSONObject targets = object(plan, "targets");
    JSONObject outgoing = object(object(snapshot, "state"), "outgoing");
    Iterator<String> nodes = targets.keys();
    while (nodes.hasNext()) {
        JSONObject row = outgoing.optJSONObject(targets.optString(nodes.next()));
        if (row != null && !row.isNull("receipt")) received++;
    }
    return received + " / " + targets.length() + " 台设备已收到";
}

/**
 * Writes one line per target, with the device label and its status. Without an outgoing record,
 * the line depends on the plan's expiry in seconds, then on whether the device is still enabled.
 * trim drops the last newline when no unpaired-device sentence follows.
 */
static String personDetail(JSONObject snapshot, JSONObject plan) {
    StringBuilder text = new StringBuilder();
    JSONObject targets = object(plan, "targets");
    JSONObject outgoing = object(object(snapshot, "state"), "outgoing");
    Iterator<String> nodes = targets.keys();
    while (nodes.hasNext()) {
        String node = nodes.next();
        JSONObject row = outgoing.optJSONObject(targets.optString(node));
        text.append(device(snapshot, node).label()).append("：")
                .append(row != null ? status(row)
                : plan.optLong("expires") < System.currentTimeMillis() / 1000 ? "已到期" : device(snapshot, node).enabled ? "等待生成投递记录" : "授权已撤销，停止投递")
                .append('\n');
    }
    if (plan.optInt("unpaired_devices") > 0) text.append(plan.optInt("unpaired_devices")).append(" 台名单设备未配对或未启用，未发送。");
    return text.toString().trim();
}

/**
 * The checks run in a fixed order: receipt before cancelled, cancelled before expiry, expiry
 * before deposited. A cancelled record that has a receipt still reads as received. Expiry compares
 * the envelope body's expires in seconds with the current time.
 */
static String status(JSONObject row) {
    if (!row.isNull("receipt")) return "对方设备已收到";
    if (row.optBoolean("cancelled")) return "已取消发送";
    JSONObject envelope = object(object(row, "envelope"), "body");
    if (envelope.optLong("expires") < System.currentTimeMillis() / 1000) return "已到期，未确认送达";
    return row.optBoolean("deposited") ? "信箱已代存，等待对方领取" : "等待送达";
}

/**
 * Runs the same checks in the same order as status, so the short status and this longer text
 * always agree.
 */
static String statusDetail(JSONObject row) {
    if (!row.isNull("receipt")) return "设备已确认接收；不代表人已阅读。";
    if (row.optBoolean("cancelled")) return "本机已停止后续发送，已经送出的内容无法收回。";
    JSONObject envelope = object(object(row, "envelope"), "body");
    if (envelope.optLong("expires") < System.currentTimeMillis() / 1000) return "消息已超过有效期，不再自动投递；本地记录仍保留。";
    if (row.optBoolean("deposited")) return "信箱已接受密文，尚未收到接收设备的回执。";
    return "已保存在本机发件箱，等待投递或回执。连接失败的具体记录见本页上方；不能仅凭等待判断对方是否在线。";
}
}
