/*
 * Stand-in for the native core (see NativeStandIn and README, "Stand-ins"): contacts, pairing,
 * messages, sync with presence, and the offline mailbox. Another node is reached by changing its
 * state directly; a node that is not registered or is marked offline is unreachable.
 */
package com.galmetra.channel;

import static com.galmetra.channel.NativeStandIn.array;
import static com.galmetra.channel.NativeStandIn.keys;
import static com.galmetra.channel.NativeStandIn.now;
import static com.galmetra.channel.NativeStandIn.object;

import org.json.JSONArray;
import org.json.JSONObject;

final class StandInMessages {
    static final long WEEK = 7 * 24 * 3600;

    private StandInMessages() {}

    static JSONObject handle(NativeStandIn.Node me, String action, JSONObject request) throws Exception {
        JSONObject s = me.state;
        switch (action) {
            case "contact": {
                JSONObject card = request.getJSONObject("card");
                String node = card.getJSONObject("body").getString("node");
                if (!node.matches("[a-z2-7]{52}")) return fail("地址卡无效");
                if (node.equals(me.id())) return fail("不能添加本机的地址卡");
                object(object(s, "contacts"), node).put("card", card).put("enabled", request.optBoolean("enabled"));
                return me.snapshot();
            }
            case "send": {
                String to = request.getString("to");
                JSONObject contact = object(s, "contacts").optJSONObject(to);
                if (contact == null || !contact.optBoolean("enabled")) return fail("这台设备未启用消息往来");
                message(me, to, request.getJSONObject("content"));
                return me.snapshot();
            }
            case "send_person":
                return sendPerson(me, request);
            case "read": {
                JSONObject message = object(s, "incoming").optJSONObject(request.getString("id"));
                if (message == null) return fail("消息不存在");
                message.put("read", true);
                return me.snapshot();
            }
            case "sync":
                return sync(me);
            case "pair_link": {
                String token = NativeStandIn.hex(16);
                object(s, "pair_tokens").put(token, now());
                return new JSONObject().put("ok", true).put("link", "channel://device/" + me.id() + "/" + token);
            }
            case "pair_request":
                return pairRequest(me, request.getString("link").trim());
            case "pair_approve": {
                JSONObject pending = object(s, "pair_requests").optJSONObject(request.getString("node"));
                if (pending == null) return fail("没有这台设备的配对请求");
                pending.put("approved", true);
                object(object(s, "contacts"), request.getString("node")).put("card", pending.getJSONObject("card"))
                        .put("enabled", true);
                return me.snapshot().put("pairing", new JSONObject().put("approved", true)
                        .put("code", pending.getString("code")));
            }
            case "mailbox": {
                Object node = request.opt("node");
                if (node == null || node == JSONObject.NULL || node.toString().isEmpty()) s.remove("mailbox");
                else if (!node.toString().matches("[a-z2-7]{52}")) return fail("代收节点 ID 无效");
                else s.put("mailbox", node.toString());
                return me.snapshot();
            }
            case "mailbox_setup": {
                String host = request.getString("node");
                if (!host.matches("[a-z2-7]{52}") || host.equals(me.id())) return fail("代收电脑无效");
                JSONArray senders = request.getJSONArray("senders");
                if (senders.length() == 0) return fail("请至少选择一台发送设备");
                s.put("mailbox_setup", new JSONObject().put("id", request.optString("id")).put("status", "pending")
                        .put("node", host).put("senders", senders).put("approved_senders", new JSONArray())
                        .put("expires", now() + 24 * 3600));
                return me.snapshot();
            }
            case "mailbox_setup_cancel": {
                JSONObject setup = s.optJSONObject("mailbox_setup");
                if (setup != null) {
                    NativeStandIn.Node host = NativeStandIn.Node.find(setup.optString("node"));
                    if (host != null) {
                        object(host.state, "mailbox_requests").remove(me.id());
                        host.save();
                    }
                    s.remove("mailbox_setup");
                }
                return me.snapshot();
            }
            case "mailbox_approve": {
                JSONObject asked = object(s, "mailbox_requests").optJSONObject(request.getString("node"));
                if (asked == null) return fail("没有这台设备的代收申请");
                asked.put("status", "approved").put("approved_senders", asked.getJSONArray("senders"));
                return me.snapshot();
            }
            default:
                return null;
        }
    }

    static JSONObject fail(String error) throws Exception {
        return new JSONObject().put("ok", false).put("error", error);
    }

    /** Stores one outgoing message and returns its id. */
    static String message(NativeStandIn.Node me, String to, JSONObject content) throws Exception {
        JSONObject s = me.state;
        long seq = s.optLong("seq") + 1;
        s.put("seq", seq);
        long created = now();
        String id = NativeStandIn.hex(16);
        JSONObject body = new JSONObject().put("from", me.id()).put("to", to).put("created", created)
                .put("seq", seq).put("expires", created + WEEK);
        object(s, "outgoing").put(id, new JSONObject().put("envelope", new JSONObject().put("body", body))
                .put("content", content).put("receipt", JSONObject.NULL).put("cancelled", false)
                .put("deposited", false));
        return id;
    }

    static JSONObject roster(JSONObject s, String person) {
        JSONObject own = s.optJSONObject("own");
        if (own != null && person.equals(own.optJSONObject("body").optString("person"))) return own;
        return s.optJSONObject("known") == null ? null : s.optJSONObject("known").optJSONObject(person);
    }

    static JSONObject sendPerson(NativeStandIn.Node me, JSONObject request) throws Exception {
        JSONObject s = me.state;
        String id = request.getString("id");
        if (object(s, "person_outgoing").has(id)) return me.snapshot();
        JSONObject roster = roster(s, request.getString("person"));
        if (roster == null) return fail("未找到此人的设备名单");
        JSONObject body = roster.getJSONObject("body");
        if (body.optLong("revision") != request.optLong("revision")) return fail("设备名单版本已变化，请刷新后重试");
        JSONObject targets = new JSONObject();
        int unpaired = 0;
        JSONObject devices = body.getJSONObject("devices");
        for (String node : keys(devices)) {
            if (node.equals(me.id()) || !devices.getJSONObject(node).optBoolean("enabled")) continue;
            JSONObject contact = object(s, "contacts").optJSONObject(node);
            if (contact == null || !contact.optBoolean("enabled")) unpaired++;
            else targets.put(node, message(me, node, request.getJSONObject("content")));
        }
        if (targets.length() == 0) return fail("此人没有已配对并启用的设备");
        long created = now();
        object(s, "person_outgoing").put(id, new JSONObject().put("id", id).put("person", request.getString("person"))
                .put("targets", targets).put("content", request.getJSONObject("content")).put("created", created)
                .put("expires", created + WEEK).put("unpaired_devices", unpaired));
        return me.snapshot();
    }

    static JSONObject pairRequest(NativeStandIn.Node me, String link) throws Exception {
        if (!link.matches("channel://device/[a-z2-7]{52}/[a-f0-9]{32}")) return fail("配对链接无效");
        String[] parts = link.substring("channel://device/".length()).split("/");
        String peerId = parts[0], token = parts[1];
        if (peerId.equals(me.id())) return fail("不能与本机配对");
        NativeStandIn.Node peer = NativeStandIn.Node.find(peerId);
        NativeStandIn.exchange(peerId, peer != null);
        if (peer == null) return fail("连接超时：电脑暂时无法连接，请确认电脑在线");
        if (!object(peer.state, "pair_tokens").has(token)) return fail("配对码无效或已过期，请在电脑上重新生成");
        String code = code(me.id(), peerId, token);
        JSONObject pending = object(object(peer.state, "pair_requests"), me.id());
        pending.put("card", me.card()).put("token", token).put("code", code);
        boolean approved = pending.optBoolean("approved");
        peer.save();
        if (approved) {
            object(object(me.state, "contacts"), peerId).put("card", peer.card()).put("enabled", true);
        }
        return me.snapshot().put("pairing", new JSONObject().put("approved", approved).put("code", code));
    }

    /** Six digits derived from both ids and the token, the same on both sides. */
    static String code(String a, String b, String token) {
        String joined = a.compareTo(b) < 0 ? a + ":" + b : b + ":" + a;
        long value = Long.parseLong(NativeStandIn.sha256(joined + ":" + token).substring(0, 12), 16);
        return String.format("%06d", value % 1_000_000);
    }

    static JSONObject sync(NativeStandIn.Node me) throws Exception {
        JSONObject s = me.state;
        JSONArray errors = new JSONArray();
        JSONObject contacts = object(s, "contacts");
        JSONObject presence = object(s, "presence");
        long now = now();
        mailbox(me, errors);
        for (String node : keys(contacts)) {
            NativeStandIn.Node peer = NativeStandIn.Node.find(node);
            NativeStandIn.exchange(node, peer != null);
            presence.put(node, new JSONObject().put("state", peer == null ? "unreachable" : "online").put("checked_at", now));
            if (peer == null) {
                if (contacts.getJSONObject(node).optBoolean("enabled")) {
                    errors.put(name(contacts.getJSONObject(node), node) + "：连接超时，设备暂时无法连接");
                }
                continue;
            }
            JSONObject back = object(peer.state, "contacts").optJSONObject(me.id());
            if (back != null && contacts.getJSONObject(node).optBoolean("enabled")) {
                // Tells the contact where messages for this node may be left while it is away.
                back.put("mailbox", s.optString("mailbox", ""));
                peer.save();
            }
        }
        JSONObject outgoing = object(s, "outgoing");
        for (String id : keys(outgoing)) {
            JSONObject message = outgoing.getJSONObject(id);
            JSONObject body = message.getJSONObject("envelope").getJSONObject("body");
            if (!message.isNull("receipt") || message.optBoolean("cancelled") || body.optLong("expires") < now) continue;
            String to = body.getString("to");
            NativeStandIn.Node peer = NativeStandIn.Node.find(to);
            if (peer != null) {
                JSONObject back = object(peer.state, "contacts").optJSONObject(me.id());
                boolean held = object(peer.state, "incoming").has(id);
                if (!held && (back == null || !back.optBoolean("enabled"))) {
                    errors.put(name(contacts.optJSONObject(to), to) + "：对方未启用与本机的消息往来");
                    continue;
                }
                if (!held) deliver(peer, id, message);
                message.put("receipt", new JSONObject().put("received", now));
                peer.save();
            } else if (!message.optBoolean("deposited")) {
                JSONObject contact = contacts.optJSONObject(to);
                NativeStandIn.Node host = contact == null ? null : NativeStandIn.Node.find(contact.optString("mailbox"));
                JSONObject hosted = host == null ? null : object(host.state, "mailbox_requests").optJSONObject(to);
                if (hosted != null && "approved".equals(hosted.optString("status"))
                        && hosted.getJSONArray("approved_senders").toString().contains("\"" + me.id() + "\"")) {
                    object(object(host.state, "mailbox_held"), to).put(id, message);
                    message.put("deposited", true);
                    host.save();
                }
            }
        }
        return me.snapshot().put("errors", errors);
    }

    static void deliver(NativeStandIn.Node peer, String id, JSONObject message) throws Exception {
        object(peer.state, "incoming").put(id, new JSONObject().put("envelope", message.getJSONObject("envelope"))
                .put("content", message.getJSONObject("content")).put("read", false));
        NativeStandIn.count("rx_bytes", message.toString().length());
        NativeStandIn.count("tx_bytes", message.toString().length());
    }

    /** Sends a pending mailbox request to its host, takes its answer and collects held messages. */
    static void mailbox(NativeStandIn.Node me, JSONArray errors) throws Exception {
        JSONObject s = me.state;
        JSONObject setup = s.optJSONObject("mailbox_setup");
        if (setup != null && "pending".equals(setup.optString("status"))) {
            NativeStandIn.Node host = NativeStandIn.Node.find(setup.getString("node"));
            if (setup.optLong("expires") < now()) setup.put("status", "expired");
            else if (host == null) errors.put("代收电脑：连接超时，申请将在下次补收时发送");
            else {
                JSONObject asked = object(host.state, "mailbox_requests").optJSONObject(me.id());
                if (asked == null || !asked.optString("id").equals(setup.optString("id"))) {
                    object(host.state, "mailbox_requests").put(me.id(), new JSONObject().put("id", setup.optString("id"))
                            .put("senders", setup.getJSONArray("senders")).put("status", "pending")
                            .put("card", me.card()));
                    host.save();
                } else if ("approved".equals(asked.optString("status"))) {
                    setup.put("status", "approved").put("approved_senders", asked.getJSONArray("approved_senders"));
                    s.put("mailbox", setup.getString("node"));
                }
            }
        }
        NativeStandIn.Node host = NativeStandIn.Node.find(s.optString("mailbox"));
        if (host == null) return;
        JSONObject held = object(host.state, "mailbox_held").optJSONObject(me.id());
        if (held == null) return;
        for (String id : keys(held)) {
            JSONObject message = held.getJSONObject(id);
            if (!object(s, "incoming").has(id)) deliver(me, id, message);
        }
        object(host.state, "mailbox_held").remove(me.id());
        host.save();
    }

    static String name(JSONObject contact, String node) {
        JSONObject card = contact == null ? null : contact.optJSONObject("card");
        JSONObject body = card == null ? null : card.optJSONObject("body");
        return body == null ? "设备 " + node.substring(0, 8) : body.optString("name", "设备 " + node.substring(0, 8));
    }
}
