/*
 * Stand-in for the native core (see NativeStandIn and README, "Stand-ins"): the devices a node
 * provides (here the simulated ones), their grants per peer, and another node's use of them:
 * catalog, confirmed commands with receipts, and watching for state changes.
 */
package com.galmetra.channel;

import static com.galmetra.channel.NativeStandIn.keys;
import static com.galmetra.channel.NativeStandIn.object;
import static com.galmetra.channel.StandInMessages.fail;

import org.json.JSONArray;
import org.json.JSONObject;

final class StandInIot {
    /** How long one watch waits for a change before it returns. */
    static final long WATCH_MS = 3000;

    private StandInIot() {}

    static JSONObject handle(NativeStandIn.Node me, String action, JSONObject request) throws Exception {
        JSONObject devices = object(me.state, "iot_devices");
        switch (action) {
            case "iot_create": {
                String id = NativeStandIn.hex(16);
                devices.put(id, new JSONObject().put("id", id).put("name", request.getString("name"))
                        .put("adapter", request.optString("adapter")).put("properties", request.getJSONObject("properties"))
                        .put("state", request.getJSONObject("state")).put("enabled", false).put("revision", 1)
                        .put("grants", new JSONObject()).put("receipts", new JSONObject()));
                return new JSONObject().put("ok", true).put("id", id);
            }
            case "iot_enable":
            case "iot_grant": {
                JSONObject device = devices.optJSONObject(request.getString("id"));
                if (device == null) return fail("设备不存在");
                if (action.equals("iot_enable")) device.put("enabled", request.getBoolean("enabled"));
                else if (!request.optBoolean("read")) device.getJSONObject("grants").remove(request.getString("peer"));
                else device.getJSONObject("grants").put(request.getString("peer"), new JSONObject().put("read", true)
                        .put("control", request.optBoolean("control")));
                return new JSONObject().put("ok", true);
            }
            case "iot_snapshot": {
                JSONObject shown = new JSONObject();
                for (String id : keys(devices)) {
                    JSONObject device = devices.getJSONObject(id);
                    shown.put(id, new JSONObject().put("id", id).put("name", device.optString("name"))
                            .put("adapter", device.optString("adapter")).put("state", device.getJSONObject("state"))
                            .put("enabled", device.getBoolean("enabled")));
                }
                return new JSONObject().put("ok", true).put("devices", shown);
            }
            case "iot_remote": {
                NativeStandIn.Node provider = StandInPeople.reach(request.getString("peer"));
                JSONObject reply = remote(provider, me.id(), request.getJSONObject("operation"));
                provider.save();
                return reply;
            }
            default:
                return null;
        }
    }

    /** The device as the requester may see it, or null when it is off or not granted. */
    static JSONObject granted(NativeStandIn.Node provider, String requester, String id) {
        JSONObject device = provider.state.optJSONObject("iot_devices") == null ? null
                : provider.state.optJSONObject("iot_devices").optJSONObject(id);
        if (device == null || !device.optBoolean("enabled")) return null;
        JSONObject grant = device.optJSONObject("grants").optJSONObject(requester);
        return grant == null || !grant.optBoolean("read") ? null : device;
    }

    static JSONObject remote(NativeStandIn.Node provider, String requester, JSONObject operation) throws Exception {
        String action = operation.getString("action");
        if (action.equals("catalog")) {
            JSONArray shown = new JSONArray();
            for (String id : keys(object(provider.state, "iot_devices"))) {
                JSONObject device = granted(provider, requester, id);
                if (device == null) continue;
                shown.put(new JSONObject().put("id", id).put("name", device.optString("name"))
                        .put("state", device.getJSONObject("state")).put("revision", device.getLong("revision"))
                        .put("control", device.getJSONObject("grants").getJSONObject(requester).optBoolean("control"))
                        .put("properties", device.getJSONObject("properties")));
            }
            return new JSONObject().put("ok", true).put("devices", shown);
        }
        JSONObject device = granted(provider, requester, operation.getString("id"));
        if (device == null) return fail("设备未开放或授权已撤销");
        switch (action) {
            case "watch":
                return new JSONObject().put("ok", true).put("revision", device.getLong("revision"))
                        .put("changed", device.getLong("revision") != operation.optLong("revision"));
            case "receipt": {
                JSONObject receipt = device.getJSONObject("receipts").optJSONObject(operation.getString("command_id"));
                if (receipt == null) return fail("设备没有这条指令的记录，可能尚未送达");
                return new JSONObject().put("ok", true).put("receipt", receipt);
            }
            case "command":
                return new JSONObject().put("ok", true).put("receipt", command(device, requester, operation.getJSONObject("command")));
            default:
                return fail("不支持的设备操作");
        }
    }

    static JSONObject command(JSONObject device, String requester, JSONObject command) throws Exception {
        JSONObject receipts = device.getJSONObject("receipts");
        String id = command.getString("command_id");
        if (receipts.has(id)) return receipts.getJSONObject(id);
        if (!device.getJSONObject("grants").getJSONObject(requester).optBoolean("control")) {
            throw new SecurityException("未获控制授权，只能查看状态");
        }
        JSONObject receipt = new JSONObject().put("command_id", id);
        JSONObject values = command.getJSONObject("values");
        if (command.optLong("expires_ms") < System.currentTimeMillis()) receipt.put("status", "expired");
        else if (command.optLong("expected_revision") != device.getLong("revision")) receipt.put("status", "stale_revision");
        else {
            for (String key : keys(values)) {
                JSONObject property = device.getJSONObject("properties").optJSONObject(key);
                Object value = values.get(key);
                boolean fits = property != null && property.optBoolean("writable") && switch (property.optString("kind")) {
                    case "boolean" -> value instanceof Boolean;
                    case "number" -> value instanceof Number;
                    default -> value instanceof String;
                };
                if (!fits) {
                    receipt.put("status", "rejected");
                    break;
                }
            }
            if (!receipt.has("status")) {
                for (String key : keys(values)) device.getJSONObject("state").put(key, values.get(key));
                device.put("revision", device.getLong("revision") + 1);
                receipt.put("status", "applied");
            }
        }
        receipts.put(id, receipt.put("revision", device.getLong("revision")));
        return receipt;
    }

    /** Waits, outside the lock, until the watched device's revision changes or a few seconds pass. */
    static String watch(String directory, String command) throws Exception {
        long end = System.currentTimeMillis() + WATCH_MS;
        while (true) {
            String reply = NativeStandIn.call(directory, command);
            JSONObject parsed = new JSONObject(reply);
            if (!parsed.optBoolean("ok") || parsed.optBoolean("changed") || System.currentTimeMillis() > end) return reply;
            Thread.sleep(100);
        }
    }
}
