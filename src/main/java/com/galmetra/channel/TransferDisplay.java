/*
 * Turns transfer progress JSON into Chinese display text: byte sizes, percent, stall notices,
 * route names and a route history with repeats collapsed. route labels a direct connection as
 * local-network only when the active network and its routing table confirm it.
 */
package com.galmetra.channel;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.RouteInfo;

import java.net.InetAddress;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Formats transfer progress and route diagnostics for display. */
final class TransferDisplay {
	/**
	 * Divides by 1024 until the value is below 1024 or the unit is GiB. For example, 1536 gives
	 * "1.5 KiB" and 3 TiB stays "3072.0 GiB".
	 */
	static String bytes(double value) {
		final String[] units = {"B", "KiB", "MiB", "GiB"};
		int unit = 0;
		while (value >= 1024 && unit < units.length - 1) { value /= 1024; unit++; }
		return String.format(Locale.CHINA, "%.1f %s", value, units[unit]);
	}
	static String routeName(String kind) {
		return switch (kind) {
			case "direct" -> "直连";
			case "relay" -> "中继连接";
			case "disconnected" -> "正在连接 / 等待恢复";
			default -> "正在确认连接路径";
		};
	}
	static String route(Context context, JSONObject progress) {
		final String kind = progress.optString("route");
		if (!kind.equals("direct")) return routeName(kind);
		try {
			final ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
			final Network network = manager.getActiveNetwork();
			final NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
			final LinkProperties links = manager.getLinkProperties(network);
			// A local route is confirmed only over Wi-Fi without a VPN. Any other network, or
			// missing capabilities or link data, gives the unconfirmed label.
			if (capabilities == null || links == null || !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
					|| capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return "直连（未确认局域网）";
			final JSONArray paths = progress.optJSONArray("paths");
			if (paths == null) return "直连（未确认局域网）";
			for (int index = 0; index < paths.length(); index++) {
				JSONObject path = paths.getJSONObject(index);
				if (!path.optBoolean("selected")) continue;
				String address = path.optString("remote_ip");
				// Any address with characters other than hex digits, dots and colons is skipped
				// before it reaches getByName.
				if (!address.matches("[0-9a-fA-F:.]+")) continue;
				InetAddress remote = InetAddress.getByName(address);
				// A route with a real gateway, or the default route with prefix length 0, does not
				// count. Only a directly attached subnet that contains the selected peer's address
				// confirms a local network.
				for (RouteInfo route : links.getRoutes()) {
					// an on-link route (no real gateway) covering the peer means it is on the local network
					if ((route.getGateway() == null || route.getGateway().isAnyLocalAddress())
							&& route.getDestination().getPrefixLength() > 0
							&& route.getDestination().contains(remote)) return "局域网直连";
				}
			}
		} catch (Exception ignored) {}
		// Any exception, such as one from a path that is not an object or an address that fails to
		// resolve, also ends here.
		return "直连（未确认局域网）";
	}
	static String progress(JSONObject progress) {
		final long acked = progress.optLong("acked");
		final long total = progress.optLong("total");
		// Example: acked=750 and total=1000 gives 75%. A total of zero or less gives 0%, and acked
		// above total is capped at 100%.
		final long percent = total <= 0 ? 0 : Math.min(100, acked * 100 / total);
		String text = bytes(acked) + " / " + bytes(total)
				+ " · " + percent + "%\n本次平均 " + bytes(progress.optDouble("average_bps")) + "/s";
		final long seconds = progress.optLong("no_ack_ms") / 1000;
		// The stall note needs at least 5 seconds without an acknowledgement and an unfinished
		// transfer. For example, 7400 ms is shown as 7 seconds.
		if (seconds >= 5 && acked < total) text += " · " + seconds + " 秒未收到新确认";
		return text;
	}
	static String details(JSONObject item) {
		final JSONObject progress = item.optJSONObject("diagnostics");
		if (progress == null) return "此记录没有诊断信息";
		final StringBuilder text = new StringBuilder()
				.append(item.optString("name")).append("\n").append(item.optString("status")).append("\n\n")
				.append(progress(progress)).append("\n已复用 ").append(bytes(progress.optLong("resumed")))
				.append("\n自动续传 ").append(progress.optInt("automatic_retries")).append(" 次\n")
				.append("本次尝试用时 ").append(String.format(Locale.CHINA, "%.1f 秒", progress.optLong("elapsed_ms") / 1000.0))
				.append("\n\n连接记录（约每半秒观察）\n");
		String last = "";
		JSONArray events = progress.optJSONArray("events");
		if (events != null) for (int index = 0; index < events.length(); index++) {
			final JSONObject event = events.optJSONObject(index);
			if (event == null) continue;
			final String kind = event.optString("route");
			// Consecutive events with the same route are collapsed, so direct, direct, relay
			// prints two lines. Because last starts empty, a leading event with no route is
			// skipped.
			if (kind.equals(last)) continue;
			last = kind;
			text.append(String.format(Locale.CHINA, "%.1f 秒 · %s\n", event.optLong("ms") / 1000.0, routeName(kind)));
		}
		if (progress.optLong("omitted_events") > 0) text.append("记录已达上限，后续变化未完整记录\n");
		text.append("\n进度按对端确认更新；100% 后仍需完成文件校验与保存。连接记录不是逐字节路由审计。");
		return text.toString();
	}
}
