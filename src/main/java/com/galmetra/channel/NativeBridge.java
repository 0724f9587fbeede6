/*
 * Links Java to the native channel library. The static block loads the library when the class is
 * first used, the native methods do the channel work, and a few static helpers supply platform
 * data: free space, local network addresses and provided-folder reads. The context sits in a
 * volatile field so helpers can read it from any thread; until it is set they return -1 or an
 * empty list. messages wraps its native call with timing for diagnostics.
 */
package com.galmetra.channel;

import android.content.Context;
import android.os.SystemClock;

import java.net.Inet6Address;
import java.net.InetAddress;

import org.json.JSONArray;

final class NativeBridge {
static {
    System.loadLibrary("channel_android");
}

private static volatile Context application;

static void setApplicationContext(Context context) {
    // Stores the application context rather than the caller's, so no activity is held.
    application = context.getApplicationContext();
}

static long usableSpace() {
    Context context = application;
    // -1 means no context has been set yet; otherwise returns the usable bytes in the app's files
    // directory.
    return context == null ? -1 : context.getFilesDir().getUsableSpace();
}

/**
 * Lists private addresses of the active network, only when it is Wi-Fi or
 * Ethernet and not a VPN.
 */
static String localAddresses() {
    return localNetworkHints(false);
}

static String localNetworks() {
    return localNetworkHints(true);
}

/**
 * Returns a JSON array string. Any exception, such as a missing connectivity service or network,
 * yields the empty array.
 */
private static String localNetworkHints(boolean withPrefixLength) {
    JSONArray addresses = new JSONArray();
    try {
        Context context = application;
        if (context == null) return addresses.toString();
        android.net.ConnectivityManager manager =
                context.getSystemService(android.net.ConnectivityManager.class);
        android.net.Network network = manager.getActiveNetwork();
        android.net.NetworkCapabilities capabilities =
                manager.getNetworkCapabilities(network);
        android.net.LinkProperties link = manager.getLinkProperties(network);
        if (capabilities == null || link == null
                || capabilities.hasTransport(android.net.NetworkCapabilities
                        .TRANSPORT_VPN)
                || !capabilities.hasTransport(android.net.NetworkCapabilities
                        .TRANSPORT_WIFI) && !capabilities.hasTransport(
                        android.net.NetworkCapabilities.TRANSPORT_ETHERNET)) {
            return addresses.toString();
        }
        for (android.net.LinkAddress link_address : link.getLinkAddresses()) {
            InetAddress address = link_address.getAddress();
            // Counts as private if it is site-local as InetAddress defines it, or an IPv6 unique
            // local address in fc00::/7, found by masking the first byte with 0xfe.
            boolean private_address = address.isSiteLocalAddress()
                    || address instanceof Inet6Address && (address.getAddress()[0]
                            & 0xfe) == 0xfc;
            if (private_address && !address.isLoopbackAddress()
                    && !address.isLinkLocalAddress() && addresses.length() < 16) {
                addresses.put(address.getHostAddress() + (withPrefixLength
                        ? "/" + link_address.getPrefixLength() : ""));
            }
        }
    } catch (Exception ignored) {
        // Any failure is treated as "no local network", not an app error.
    }
    return addresses.toString();
}

static native void initialize(Context context);
static native String status();
static native String connect(String request, String peer);
static native String openService(String request, String peer);
static native String closeService(String request);
static native String upload(String request, String file);
static native void networkChanged();
static native String configureDiagnosticRelay(String relay, String token);

static String readProvidedFolder(String peer, String request) {
    return ProvidedFolders.handle(peer, request);
}

static String messages(String directory, String command) {
    // elapsedRealtime is monotonic, so clock changes cannot skew the measured duration. The
    // response is handed unchanged to ConnectionDiagnostics together with the command and the
    // elapsed milliseconds.
    long start = SystemClock.elapsedRealtime();
    String response = messagesNative(directory, command);
    ConnectionDiagnostics.command(directory, command, response,
            SystemClock.elapsedRealtime() - start);
    return response;
}

private static native String messagesNative(String directory, String command);
}
