/*
 * Stand-in for the native core (see NativeStandIn and README, "Stand-ins"): person identities
 * (rosters of one person's devices, joined through the person's main device), group chats held by
 * the owner's node, and the pet that lives on one device of the person.
 */
package com.galmetra.channel;

import static com.galmetra.channel.NativeStandIn.array;
import static com.galmetra.channel.NativeStandIn.keys;
import static com.galmetra.channel.NativeStandIn.now;
import static com.galmetra.channel.NativeStandIn.object;
import static com.galmetra.channel.StandInMessages.fail;

import org.json.JSONArray;
import org.json.JSONObject;

final class StandInPeople {
    private StandInPeople() {}

    static JSONObject handle(NativeStandIn.Node me, String action, JSONObject request) throws Exception {
        if (action.startsWith("group_")) return group(me, action.substring(6), request);
        if (action.startsWith("pet_")) return pet(me, action, request.optString("name"));
        JSONObject s = me.state;
        switch (action) {
            case "people_snapshot":
                return people(me);
            case "people_create": {
                if (s.optJSONObject("own") != null) return fail("本机已有人员身份");
                String person = NativeStandIn.hex(16);
                JSONObject devices = new JSONObject().put(me.id(), device(me));
                s.put("own", new JSONObject().put("body", new JSONObject().put("name", request.getString("name"))
                        .put("revision", 1).put("person", person).put("controller", me.id()).put("devices", devices)));
                return people(me);
            }
            case "people_join_start": {
                if (s.optJSONObject("own") != null) return fail("本机已加入人员身份");
                NativeStandIn.Node main = reach(request.getString("peer"));
                JSONObject roster = main.state.optJSONObject("own");
                if (roster == null || !main.id().equals(roster.getJSONObject("body").optString("controller"))) {
                    return fail("这台设备不是人员主设备");
                }
                JSONObject body = new JSONObject().put("nonce", NativeStandIn.hex(16)).put("node", me.id())
                        .put("name", me.name()).put("created", now());
                object(main.state, "join_requests").put(me.id(), new JSONObject().put("body", body));
                main.save();
                s.put("pending", new JSONObject().put("peer", main.id()).put("request", new JSONObject().put("body", body)));
                return people(me);
            }
            case "people_approve": {
                JSONObject asked = object(s, "join_requests").optJSONObject(request.getString("node"));
                JSONObject roster = s.optJSONObject("own");
                if (asked == null || roster == null) return fail("没有这台设备的加入申请");
                JSONObject body = roster.getJSONObject("body");
                body.getJSONObject("devices").put(request.getString("node"), new JSONObject().put("enabled", true)
                        .put("request", asked));
                body.put("revision", body.getLong("revision") + 1);
                object(s, "join_requests").remove(request.getString("node"));
                return people(me);
            }
            case "people_join_poll": {
                JSONObject pending = s.optJSONObject("pending");
                if (pending == null) return people(me);
                if (pending.getJSONObject("request").getJSONObject("body").optLong("created") + 600 < now()) {
                    s.remove("pending");
                    return fail("加入申请已过期，请重新申请");
                }
                JSONObject roster = reach(pending.getString("peer")).state.optJSONObject("own");
                JSONObject mine = roster == null ? null
                        : roster.getJSONObject("body").getJSONObject("devices").optJSONObject(me.id());
                if (mine != null && mine.optBoolean("enabled")) {
                    s.put("own", new JSONObject(roster.toString()));
                    s.remove("pending");
                }
                return people(me);
            }
            case "people_cancel_join": {
                JSONObject pending = s.optJSONObject("pending");
                NativeStandIn.Node main = pending == null ? null : NativeStandIn.Node.find(pending.getString("peer"));
                if (main != null) {
                    object(main.state, "join_requests").remove(me.id());
                    main.save();
                }
                s.remove("pending");
                return people(me);
            }
            case "people_probe": {
                JSONObject roster = reach(request.getString("peer")).state.optJSONObject("own");
                if (roster == null) return fail("对方暂未提供人员身份");
                return new JSONObject().put("ok", true).put("roster", roster);
            }
            case "people_bind": {
                JSONObject roster = request.getJSONObject("roster");
                JSONObject body = roster.getJSONObject("body");
                String peer = request.getString("peer");
                if (!body.optString("person").equals(request.getString("person"))
                        || !body.getJSONObject("devices").has(peer)) {
                    return fail("名单校验失败，请核对身份");
                }
                object(s, "bindings").put(peer, body.getString("person"));
                object(s, "known").put(body.getString("person"), roster);
                return people(me);
            }
            case "people_refresh":
                return refresh(me, request.getString("peer"), request.getString("person"));
            default:
                return null;
        }
    }

    /** The reachable node with this id, or an error the app classifies as a connection failure. */
    static NativeStandIn.Node reach(String id) throws Exception {
        NativeStandIn.Node node = NativeStandIn.Node.find(id);
        NativeStandIn.exchange(id, node != null);
        if (node == null) throw new IllegalStateException("连接超时：设备暂时无法连接");
        return node;
    }

    static JSONObject device(NativeStandIn.Node node) throws Exception {
        return new JSONObject().put("enabled", true).put("request", new JSONObject().put("body",
                new JSONObject().put("name", node.name()).put("node", node.id())));
    }

    static Object nullable(Object value) {
        return value == null ? JSONObject.NULL : value;
    }

    static JSONObject people(NativeStandIn.Node me) throws Exception {
        JSONObject s = me.state;
        return new JSONObject().put("ok", true).put("node", me.id()).put("own", nullable(s.opt("own")))
                .put("revoked", nullable(s.opt("revoked"))).put("pending", nullable(s.opt("pending")))
                .put("contacts", object(s, "contacts")).put("bindings", object(s, "bindings"))
                .put("known", object(s, "known")).put("updates", object(s, "updates"));
    }

    static JSONObject refresh(NativeStandIn.Node me, String peer, String person) throws Exception {
        JSONObject s = me.state;
        JSONObject fresh = reach(peer).state.optJSONObject("own");
        JSONObject own = s.optJSONObject("own");
        boolean mine = own != null && person.equals(own.getJSONObject("body").optString("person"));
        JSONObject local = mine ? own : object(s, "known").optJSONObject(person);
        String status;
        if (fresh == null) status = "unsupported";
        else if (!person.equals(fresh.getJSONObject("body").optString("person"))) status = "rejected";
        else {
            long revision = fresh.getJSONObject("body").optLong("revision");
            long held = local == null ? 0 : local.getJSONObject("body").optLong("revision");
            status = revision > held ? "updated" : revision == held ? "current" : "stale";
            if (revision > held) {
                if (mine) s.put("own", fresh);
                else object(s, "known").put(person, fresh);
            }
            JSONObject enrolled = fresh.getJSONObject("body").getJSONObject("devices").optJSONObject(me.id());
            if (mine && (enrolled == null || !enrolled.optBoolean("enabled"))) {
                s.put("revoked", new JSONObject().put("person", person).put("at", now()));
                status = "revoked";
            }
        }
        object(s, "updates").put(peer, new JSONObject().put("status", status)
                .put("checked_at_ms", System.currentTimeMillis()));
        return people(me);
    }

    // Groups.

    static JSONObject groups(NativeStandIn.Node me) throws Exception {
        return new JSONObject().put("ok", true).put("node", me.id()).put("identity_active", me.state.opt("revoked") == null)
                .put("contacts", object(me.state, "contacts")).put("connections", object(me.state, "group_connections"))
                .put("groups", object(me.state, "groups"));
    }

    static JSONObject group(NativeStandIn.Node me, String action, JSONObject request) throws Exception {
        JSONObject all = object(me.state, "groups");
        if (action.equals("snapshot")) return groups(me);
        if (action.equals("sync")) return groupSync(me);
        if (action.equals("create")) {
            String id = NativeStandIn.hex(16);
            JSONObject members = new JSONObject().put(me.id(), new JSONObject().put("enabled", true).put("card", me.card()));
            all.put(id, new JSONObject().put("roster", new JSONObject().put("body", new JSONObject()
                    .put("name", request.getString("name")).put("revision", 1).put("owner", me.id()).put("members", members)))
                    .put("pending", JSONObject.NULL).put("declined", false).put("accepted", true).put("active", true)
                    .put("incoming", new JSONArray()).put("outgoing", new JSONArray()));
            return groups(me).put("created", id);
        }
        JSONObject group = all.optJSONObject(request.optString("group"));
        if (group == null) return fail("群聊不存在");
        JSONObject roster = group.getJSONObject("roster").getJSONObject("body");
        boolean owner = me.id().equals(roster.getString("owner"));
        switch (action) {
            case "invite": {
                String peer = request.getString("peer");
                JSONObject contact = object(me.state, "contacts").optJSONObject(peer);
                if (!owner) return fail("只有建群设备可以邀请");
                if (contact == null || !contact.optBoolean("enabled")) return fail("只能邀请已配对的设备");
                object(group, "invites").put(peer, contact.getJSONObject("card"));
                break;
            }
            case "accept":
            case "leave": {
                NativeStandIn.Node host = reach(roster.getString("owner"));
                JSONObject held = object(host.state, "groups").getJSONObject(request.getString("group"));
                JSONObject hostRoster = held.getJSONObject("roster").getJSONObject("body");
                boolean join = action.equals("accept");
                if (join && !object(held, "invites").has(me.id())) return fail("邀请已失效");
                object(held, "invites").remove(me.id());
                hostRoster.getJSONObject("members").put(me.id(), new JSONObject().put("enabled", join).put("card", me.card()));
                hostRoster.put("revision", hostRoster.getLong("revision") + 1);
                host.save();
                group.put("roster", new JSONObject(held.getJSONObject("roster").toString())).put("pending", JSONObject.NULL)
                        .put("accepted", true).put("active", join);
                break;
            }
            case "decline":
                group.put("declined", true).put("active", false);
                break;
            case "revoke": {
                JSONObject member = roster.getJSONObject("members").optJSONObject(request.getString("node"));
                if (!owner || member == null) return fail("只有建群设备可以移出成员");
                member.put("enabled", false);
                roster.put("revision", roster.getLong("revision") + 1);
                break;
            }
            case "read":
                for (int i = 0; i < group.getJSONArray("incoming").length(); i++) {
                    JSONObject message = group.getJSONArray("incoming").getJSONObject(i);
                    if (message.getString("id").equals(request.getString("id"))) message.put("read", true);
                }
                break;
            case "send": {
                if (!group.optBoolean("active")) return fail("群聊已停止");
                if (roster.getLong("revision") != request.getLong("revision")) return fail("群名单已变化，请刷新后重发");
                JSONArray outgoing = group.getJSONArray("outgoing");
                for (int i = 0; i < outgoing.length(); i++) {
                    if (outgoing.getJSONObject(i).optString("id").equals(request.getString("id"))) return groups(me);
                }
                JSONObject deliveries = new JSONObject();
                JSONObject members = roster.getJSONObject("members");
                for (String node : keys(members)) {
                    if (!node.equals(me.id()) && members.getJSONObject(node).optBoolean("enabled")) {
                        deliveries.put(node, new JSONObject().put("status", "pending"));
                    }
                }
                outgoing.put(new JSONObject().put("id", request.getString("id")).put("created", now())
                        .put("content", request.getJSONObject("content")).put("deliveries", deliveries));
                break;
            }
            default:
                return null;
        }
        return groups(me);
    }

    /** Carries invitations, roster changes and messages between the members of each group. */
    static JSONObject groupSync(NativeStandIn.Node me) throws Exception {
        JSONObject all = object(me.state, "groups");
        JSONObject connections = new JSONObject();
        me.state.put("group_connections", connections);
        for (String id : keys(all)) {
            JSONObject group = all.getJSONObject(id);
            JSONObject roster = group.getJSONObject("roster").getJSONObject("body");
            String ownerId = roster.getString("owner");
            if (me.id().equals(ownerId)) {
                for (String peer : keys(object(group, "invites"))) {
                    NativeStandIn.Node node = NativeStandIn.Node.find(peer);
                    if (node == null) {
                        connections.put(id + ":" + peer, new JSONObject().put("status", "retry").put("error", "连接超时"));
                    } else if (!object(node.state, "groups").has(id)) {
                        object(node.state, "groups").put(id, new JSONObject().put("roster", group.getJSONObject("roster"))
                                .put("pending", new JSONObject().put("from", me.id())).put("declined", false)
                                .put("accepted", false).put("active", false).put("incoming", new JSONArray())
                                .put("outgoing", new JSONArray()));
                        node.save();
                    }
                }
            } else if (group.optBoolean("accepted")) {
                NativeStandIn.Node host = NativeStandIn.Node.find(ownerId);
                JSONObject held = host == null ? null : object(host.state, "groups").optJSONObject(id);
                if (held == null) {
                    connections.put(id + ":" + ownerId, new JSONObject().put("status", "retry").put("error", "连接超时"));
                } else {
                    group.put("roster", new JSONObject(held.getJSONObject("roster").toString()));
                    JSONObject member = held.getJSONObject("roster").getJSONObject("body").getJSONObject("members")
                            .optJSONObject(me.id());
                    group.put("active", member != null && member.optBoolean("enabled"));
                    roster = group.getJSONObject("roster").getJSONObject("body");
                }
            }
            JSONArray outgoing = group.getJSONArray("outgoing");
            for (int i = 0; i < outgoing.length(); i++) {
                JSONObject message = outgoing.getJSONObject(i);
                JSONObject deliveries = message.getJSONObject("deliveries");
                for (String peer : keys(deliveries)) {
                    JSONObject delivery = deliveries.getJSONObject(peer);
                    if (!delivery.optString("status").equals("pending")) continue;
                    JSONObject member = roster.getJSONObject("members").optJSONObject(peer);
                    if (member == null || !member.optBoolean("enabled")) {
                        delivery.put("status", "revoked");
                        continue;
                    }
                    if (message.optLong("created") + StandInMessages.WEEK < now()) {
                        delivery.put("status", "expired");
                        continue;
                    }
                    NativeStandIn.Node node = NativeStandIn.Node.find(peer);
                    JSONObject copy = node == null ? null : object(node.state, "groups").optJSONObject(id);
                    if (copy == null || !copy.optBoolean("accepted")) {
                        connections.put(id + ":" + peer, new JSONObject().put("status", "retry").put("error", "连接超时"));
                        continue;
                    }
                    array(copy, "incoming").put(new JSONObject().put("id", message.getString("id")).put("from", me.id())
                            .put("created", message.getLong("created")).put("content", message.getJSONObject("content"))
                            .put("read", false));
                    delivery.put("status", "received");
                    node.save();
                }
            }
        }
        return groups(me);
    }

    // The pet.

    /** The node of this person that holds the pet, this one included, or null. */
    static NativeStandIn.Node holder(NativeStandIn.Node me, JSONObject own) throws Exception {
        if (me.state.optJSONObject("pet") != null) return me;
        JSONObject devices = own.getJSONObject("body").getJSONObject("devices");
        for (String node : keys(devices)) {
            NativeStandIn.Node other = node.equals(me.id()) ? null : NativeStandIn.Node.find(node);
            if (other != null && other.state.optJSONObject("pet") != null) return other;
        }
        return null;
    }

    static JSONObject pet(NativeStandIn.Node me, String action, String name) throws Exception {
        JSONObject own = me.state.optJSONObject("own");
        JSONObject mine = own == null ? null : own.getJSONObject("body").getJSONObject("devices").optJSONObject(me.id());
        boolean configured = mine != null && mine.optBoolean("enabled") && me.state.opt("revoked") == null;
        if (!configured) {
            if (!action.equals("pet_snapshot")) return fail("先设置“我的设备”");
            return new JSONObject().put("ok", true).put("configured", false).put("visible", false)
                    .put("node", me.id()).put("controller", "").put("head", JSONObject.NULL);
        }
        String controller = own.getJSONObject("body").optString("controller");
        NativeStandIn.Node holder = holder(me, own);
        if (action.equals("pet_create")) {
            if (!controller.equals(me.id())) return fail("只能在主设备领养");
            if (holder != null || me.state.optJSONObject("pet_seen") != null) return fail("已经领养过宠物");
            me.state.put("pet", new JSONObject().put("sequence", 1).put("name", name.isEmpty() ? "团团" : name)
                    .put("affection", 0).put("meals", 0));
            holder = me;
        } else if (action.equals("pet_call") && holder != me) {
            if (holder == null) return fail(me.state.optJSONObject("pet_seen") == null ? "还没有领养宠物，请先在主设备领养"
                    : "连接超时：它所在的设备暂时无法连接");
            JSONObject pet = holder.state.getJSONObject("pet");
            holder.state.remove("pet");
            holder.save();
            me.state.put("pet", pet.put("sequence", pet.getLong("sequence") + 1));
            holder = me;
        } else if (action.equals("pet_pat") || action.equals("pet_feed")) {
            if (holder != me) return fail("它不在这台设备上，先呼唤它过来");
            JSONObject pet = me.state.getJSONObject("pet");
            String counter = action.equals("pet_pat") ? "affection" : "meals";
            pet.put(counter, pet.getLong(counter) + 1).put("sequence", pet.getLong("sequence") + 1);
        }
        JSONObject head = holder == null ? me.state.optJSONObject("pet_seen") : holder.state.getJSONObject("pet");
        if (head != null) me.state.put("pet_seen", head);
        boolean visible = holder == me;
        return new JSONObject().put("ok", true).put("configured", true).put("visible", visible)
                .put("controller", controller).put("node", me.id())
                .put("visible_until_ms", visible ? System.currentTimeMillis() + 3000 : 0)
                .put("head", nullable(head));
    }
}
