/*
 * Checks a caller app's personal-progress request against its stored binding and forwards it as a
 * native command. Only two slot names are accepted. namespace derives a per-app, per-slot id by
 * hashing a fixed prefix with the caller's package, signers and slot. execute rejects a binding
 * whose slot is not accepted or whose namespace no longer matches the current caller, builds the
 * command, adds the fields specific to progress_put, calls the native side, then updates the
 * binding and schedules delivery.
 */
package com.galmetra.channel;

import android.content.Context;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class ProgressAccess {
    static boolean slot(String value) {
        return value.equals("progress.reading.v1") || value.equals("progress.audio.v1");
    }

    static String namespace(JSONObject caller, String slot) throws Exception {
        // Newline separators keep the fields apart, so a change in package, signers or slot gives
        // a different namespace.
        return ApplicationAccessStore.hash(("channel/progress-app/v1\n"
                + caller.getString("package") + "\n"
                + caller.getString("signers") + "\n"
                + slot).getBytes(StandardCharsets.UTF_8));
    }

    static String kind(JSONObject binding) {
        // Any slot other than the reading one maps to "audio", so callers check the slot with
        // slot() first.
        return binding.optString("slot").equals("progress.reading.v1") ? "reading" : "audio";
    }

    static JSONObject command(JSONObject binding, String action)
            throws Exception {
        return new JSONObject()
                .put("action", action)
                .put("namespace", binding.getString("namespace"))
                .put("receiver", binding.getString("peer"))
                .put("kind", kind(binding))
                .put("name", binding.getJSONObject("caller")
                        .optString("label", "应用进度"))
                .put("enabled", true);
    }

    static JSONObject execute(Context context, JSONObject caller,
                              JSONObject binding, JSONObject request)
            throws Exception {
        if (!slot(binding.optString("slot"))) {
            throw new SecurityException("此入口没有个人进度权限");
        }
        // Recomputing from the current caller rejects the request if the app's package or signers
        // changed after the grant.
        if (!binding.getString("namespace").equals(
                namespace(caller, binding.getString("slot")))) {
            throw new SecurityException("应用命名空间不匹配");
        }
        String action = request.getString("action");
        JSONObject command = command(binding, action).put("content",
                request.getString("content"));
        // Only progress_put carries, and checks, kind, label, state and parents; other actions
        // send just the content.
        if (action.equals("progress_put")) {
            if (!request.getString("kind").equals(kind(binding))) {
                throw new SecurityException("进度用途与授权不一致");
            }
            command.put("label", request.getString("label"))
                    .put("state", request.getJSONObject("state"))
                    .put("parents", request.getJSONArray("parents"));
        }
        JSONObject response =
                ChannelAccessService.nativeCall(context, command);
        // Runs only after the native call returned without throwing.
        ApplicationAccessStore.binding(context, caller,
                binding.getString("id"), binding.getString("epoch"));
        ProgressDelivery.schedule(context);
        return response;
    }
}
