/*
 * Stand-in for the native core (see NativeStandIn and README, "Stand-ins"): personal progress.
 * An app's namespace is configured with its receiving computer; records are kept locally and
 * progress_deliver hands pending ones to the receiver once it has approved the namespace.
 */
package com.galmetra.channel;

import static com.galmetra.channel.NativeStandIn.array;
import static com.galmetra.channel.NativeStandIn.keys;
import static com.galmetra.channel.NativeStandIn.object;
import static com.galmetra.channel.StandInMessages.fail;

import org.json.JSONArray;
import org.json.JSONObject;

final class StandInProgress {
    private StandInProgress() {}

    static JSONObject handle(NativeStandIn.Node me, String action, JSONObject request) throws Exception {
        JSONObject namespaces = object(me.state, "progress_namespaces");
        switch (action) {
            case "progress_configure": {
                JSONObject contact = object(me.state, "contacts").optJSONObject(request.getString("receiver"));
                if (contact == null || !contact.optBoolean("enabled")) return fail("接收电脑未配对或已停用");
                namespaces.put(request.getString("namespace"), new JSONObject().put("receiver", request.getString("receiver"))
                        .put("kind", request.getString("kind")).put("name", request.optString("name")).put("enabled", request.optBoolean("enabled")));
                return new JSONObject().put("ok", true);
            }
            case "progress_put":
            case "progress_get": {
                JSONObject namespace = namespaces.optJSONObject(request.getString("namespace"));
                if (namespace == null || !namespace.optBoolean("enabled") || !namespace.getString("receiver").equals(request.getString("receiver"))) {
                    return fail("个人进度未授权");
                }
                JSONArray records = array(object(object(me.state, "progress_records"), request.getString("namespace")), request.getString("content"));
                if (action.equals("progress_get")) {
                    return new JSONObject().put("ok", true).put("content", request.getString("content"))
                            .put("record", records.length() == 0 ? JSONObject.NULL : records.get(records.length() - 1)).put("count", records.length());
                }
                JSONObject record = new JSONObject().put("id", NativeStandIn.hex(16)).put("content", request.getString("content"))
                        .put("kind", request.getString("kind")).put("label", request.optString("label")).put("state", request.getJSONObject("state"))
                        .put("parents", request.getJSONArray("parents")).put("created_ms", System.currentTimeMillis()).put("delivered", false);
                records.put(record);
                return new JSONObject().put("ok", true).put("record", record);
            }
            case "progress_deliver":
                return deliver(me, namespaces);
            case "progress_approve": {
                JSONObject asked = object(me.state, "progress_requests").optJSONObject(request.getString("namespace"));
                if (asked == null) return fail("没有这个个人进度申请");
                asked.put("approved", true);
                return new JSONObject().put("ok", true);
            }
            default:
                return null;
        }
    }

    static JSONObject deliver(NativeStandIn.Node me, JSONObject namespaces) throws Exception {
        int delivered = 0, pending = 0;
        for (String id : keys(namespaces)) {
            JSONObject namespace = namespaces.getJSONObject(id);
            JSONObject stored = object(object(me.state, "progress_records"), id);
            NativeStandIn.Node receiver = NativeStandIn.Node.find(namespace.getString("receiver"));
            NativeStandIn.exchange(namespace.getString("receiver"), receiver != null);
            JSONObject asked = receiver == null ? null : object(receiver.state, "progress_requests").optJSONObject(id);
            if (receiver != null && asked == null) {
                object(receiver.state, "progress_requests").put(id, new JSONObject().put("from", me.id())
                        .put("name", namespace.optString("name")).put("kind", namespace.getString("kind")).put("approved", false));
            }
            boolean open = asked != null && asked.optBoolean("approved") && namespace.optBoolean("enabled");
            for (String content : keys(stored)) {
                JSONArray records = stored.getJSONArray(content);
                for (int i = 0; i < records.length(); i++) {
                    JSONObject record = records.getJSONObject(i);
                    if (record.optBoolean("delivered")) continue;
                    if (!open) { pending++; continue; }
                    array(object(object(receiver.state, "progress_received"), id), content).put(new JSONObject(record.toString()).put("from", me.id()));
                    record.put("delivered", true);
                    delivered++;
                }
            }
            if (receiver != null) receiver.save();
        }
        return new JSONObject().put("ok", true).put("delivered", delivered).put("pending", pending);
    }
}
