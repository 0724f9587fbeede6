/*
 * Stand-in for the native core (see NativeStandIn and README, "Stand-ins"): the legacy photo
 * transfer. A computer gives out a photo receive link channel://pair/<node>/<token>; connect()
 * checks it and remembers it, and upload() copies a photo into that computer's received photos.
 */
package com.galmetra.channel;

import static com.galmetra.channel.NativeStandIn.object;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

final class StandInPhotos {
    private StandInPhotos() {}

    static JSONObject handle(NativeStandIn.Node me, String action, JSONObject request) throws Exception {
        if (!action.equals("photo_link")) return null;
        String token = NativeStandIn.hex(16);
        object(me.state, "photo_tokens").put(token, NativeStandIn.now());
        return new JSONObject().put("ok", true).put("link", "channel://pair/" + me.id() + "/" + token);
    }

    /** The computer a photo link names, when the link is valid and the computer reachable. */
    static NativeStandIn.Node computer(String link) throws Exception {
        if (link == null || !link.trim().matches("channel://pair/[a-z2-7]{52}/[a-f0-9]{32}")) {
            throw new IllegalArgumentException("照片接收码无效，请在电脑上重新生成");
        }
        String[] parts = link.trim().substring("channel://pair/".length()).split("/");
        NativeStandIn.Node computer = NativeStandIn.Node.find(parts[0]);
        NativeStandIn.exchange(parts[0], computer != null);
        if (computer == null) throw new IllegalStateException("连接超时：电脑暂时无法连接");
        if (!object(computer.state, "photo_tokens").has(parts[1])) throw new IllegalArgumentException("照片接收码已失效，请在电脑上重新生成");
        return computer;
    }

    static JSONObject connect(NativeStandIn.Node me, String link) throws Exception {
        computer(link);
        me.state.put("photo_link", link.trim());
        return new JSONObject().put("ok", true).put("route", "direct");
    }

    static JSONObject upload(NativeStandIn.Node me, File photo, String nonce) throws Exception {
        long started = System.currentTimeMillis();
        NativeStandIn.Node computer = computer(me.state.optString("photo_link", null));
        long reached = System.currentTimeMillis() - started;
        if (!photo.isFile()) return new JSONObject().put("ok", false).put("error", "照片已不存在，请重新选择");
        NativeStandIn.progress(0, photo.length(), started);
        File target = new File(computer.directory, "received-photos/" + nonce + "-" + photo.getName());
        target.getParentFile().mkdirs();
        NativeStandIn.send(photo, target, started);
        JSONArray photos = NativeStandIn.array(computer.state, "photos");
        photos.put(new JSONObject().put("nonce", nonce).put("path", target.getPath()).put("from", me.id()));
        computer.save();
        long elapsed = Math.max(1, System.currentTimeMillis() - started);
        return new JSONObject().put("ok", true).put("route", "direct").put("elapsed_ms", elapsed)
                .put("diagnostics", new JSONObject().put("acked", photo.length()).put("total", photo.length())
                        .put("average_bps", photo.length() * 1000.0 / elapsed).put("elapsed_ms", elapsed)
                        .put("events", new JSONArray().put(new JSONObject().put("route", "direct").put("ms", reached))));
    }
}
