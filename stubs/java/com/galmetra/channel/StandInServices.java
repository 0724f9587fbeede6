/*
 * Stand-in for the native core (see NativeStandIn and README, "Stand-ins"): web services another
 * node shares. openService checks the link's token against the sharing node's service and opens a
 * loopback HTTP proxy to the URL that node shares (a URL on this machine); closeService stops it.
 */
package com.galmetra.channel;

import static com.galmetra.channel.NativeStandIn.object;
import static com.galmetra.channel.StandInMessages.fail;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

final class StandInServices {
    private static final Map<String, ServerSocket> SESSIONS = new ConcurrentHashMap<>();

    private StandInServices() {}

    static JSONObject handle(NativeStandIn.Node me, String action, JSONObject request) throws Exception {
        if (!action.equals("service_share")) return null;
        String id = NativeStandIn.hex(8), token = NativeStandIn.hex(32), to = request.getString("to");
        object(me.state, "services").put(id, new JSONObject().put("name", request.getString("name"))
                .put("url", request.getString("url")).put("token", token).put("peer", to));
        String link = me.id() + ":" + id + ":" + token;
        StandInMessages.message(me, to, new JSONObject().put("title", request.getString("name")).put("text", "分享了一个网页服务")
                .put("resource", link).put("version", JSONObject.NULL));
        return me.snapshot().put("link", link);
    }

    /** request is {"service":HEX16,"token":HEX64}; peer is the sharing node. */
    static JSONObject open(NativeStandIn.Node me, String request, String peer) throws Exception {
        JSONObject asked = new JSONObject(request);
        NativeStandIn.Node provider = StandInPeople.reach(peer);
        JSONObject service = object(provider.state, "services").optJSONObject(asked.getString("service").toLowerCase());
        if (service == null || !service.getString("token").equalsIgnoreCase(asked.getString("token"))
                || !service.getString("peer").equals(me.id())) {
            return fail("服务链接无效或授权已撤销");
        }
        String target = service.getString("url").replaceAll("/+$", "");
        ServerSocket server = new ServerSocket(0, 16, InetAddress.getLoopbackAddress());
        String session = NativeStandIn.hex(16);
        SESSIONS.put(session, server);
        Thread serving = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket client = server.accept()) {
                    forward(client, target);
                } catch (Exception ignored) {
                    // A closed server ends the loop; a failed request only ends that connection.
                }
            }
        }, "service-proxy-" + session.substring(0, 6));
        serving.setDaemon(true);
        serving.start();
        return new JSONObject().put("ok", true).put("session", session)
                .put("url", "http://127.0.0.1:" + server.getLocalPort() + "/").put("name", service.getString("name"));
    }

    static JSONObject close(String request) throws Exception {
        ServerSocket server = SESSIONS.remove(new JSONObject(request).optString("session"));
        if (server == null) return fail("服务已关闭");
        server.close();
        return new JSONObject().put("ok", true);
    }

    /**
     * Answers one HTTP request on the loopback socket: forwards its method, headers and body to the
     * shared URL, and passes back that service's status line, headers and body.
     */
    static void forward(Socket client, String target) throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
        String[] line = in.readLine().split(" ");
        HttpURLConnection connection = (HttpURLConnection) new URL(target + line[1]).openConnection();
        connection.setRequestMethod(line[0]);
        connection.setInstanceFollowRedirects(false);
        int length = 0;
        for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {
            String name = header.substring(0, header.indexOf(':')).trim(), value = header.substring(header.indexOf(':') + 1).trim();
            if (name.equalsIgnoreCase("Content-Length")) length = Integer.parseInt(value);
            else if (!name.equalsIgnoreCase("Host") && !name.equalsIgnoreCase("Connection")) connection.addRequestProperty(name, value);
        }
        if (length > 0) {
            // ISO-8859-1 maps each byte to one char, so the body is read back byte for byte.
            char[] body = new char[length];
            int read = 0;
            for (int n; read < length && (n = in.read(body, read, length - read)) >= 0; ) read += n;
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(new String(body, 0, read).getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        int code = connection.getResponseCode();
        InputStream body = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
        byte[] bytes = body == null ? new byte[0] : body.readAllBytes();
        StringBuilder answer = new StringBuilder(connection.getHeaderField(0)).append("\r\n");
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            String name = header.getKey();
            if (name == null || name.equalsIgnoreCase("Content-Length") || name.equalsIgnoreCase("Transfer-Encoding")
                    || name.equalsIgnoreCase("Connection")) continue;
            for (String value : header.getValue()) answer.append(name).append(": ").append(value).append("\r\n");
        }
        OutputStream out = client.getOutputStream();
        out.write((answer + "Content-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(bytes);
        out.flush();
        NativeStandIn.count("rx_bytes", bytes.length);
    }
}
