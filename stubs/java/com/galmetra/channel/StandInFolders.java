/*
 * Stand-in for the native core (see NativeStandIn and README, "Stand-ins"): other nodes' shared
 * folders and the folder transfer tasks.
 */
package com.galmetra.channel;

import static com.galmetra.channel.NativeStandIn.object;

import org.json.JSONObject;

final class StandInFolders {
    private StandInFolders() {}

    static JSONObject handle(NativeStandIn.Node me, String action, JSONObject request) throws Exception {
        switch (action) {
            case "folder_snapshot":
                return new JSONObject().put("ok", true).put("tasks", object(me.state, "folder_tasks"));
            default:
                return null;
        }
    }
}
