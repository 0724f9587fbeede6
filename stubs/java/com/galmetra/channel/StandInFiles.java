/*
 * Stand-in for the native core (see NativeStandIn and README, "Stand-ins"): files offered to this
 * node and their receive decisions, and downloads of shared file versions.
 */
package com.galmetra.channel;

import static com.galmetra.channel.NativeStandIn.array;
import static com.galmetra.channel.NativeStandIn.object;

import org.json.JSONObject;

final class StandInFiles {
    private StandInFiles() {}

    static JSONObject handle(NativeStandIn.Node me, String action, JSONObject request) throws Exception {
        JSONObject receive = object(me.state, "receive");
        switch (action) {
            case "receive_snapshot":
                return new JSONObject().put("ok", true).put("mode", receive.optString("mode", "ask"))
                        .put("grants", object(receive, "grants")).put("files", array(receive, "files"))
                        .put("jobs", array(receive, "jobs")).put("requests", array(receive, "requests"));
            default:
                return null;
        }
    }
}
