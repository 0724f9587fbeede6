/*
 * Wires up process-wide services at startup. It initializes the native bridge, folders, file
 * requests and delivery scheduling, and checks for pending result deliveries on a separate named
 * thread. A dedicated handler thread then receives power, screen and idle broadcasts and
 * default-network callbacks, and each of these records a diagnostic sample. Network changes are
 * debounced into NativeBridge.networkChanged, and result and progress delivery resume only after a
 * network reports both internet and validated capabilities.
 */
package com.galmetra.channel;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;

public final class ChannelApplication extends Application {
    private ConnectivityManager.NetworkCallback callback;
    private BroadcastReceiver powerCallback;
    @Override
    public void onCreate() {
        super.onCreate();
        NativeBridge.setApplicationContext(this);
        ProvidedFolders.initialize(this);
        NativeBridge.initialize(this);
        PendingFileRequests.start(this);
        new Thread(() -> {
            // This check runs on its own named thread, so onCreate does not wait for it.
            if (ResultsDelivery.pending(this)) ResultsDeliveryService.schedule(this);
        }, "channel-result-recovery").start();
        ProgressDelivery.schedule(this);
        HandlerThread diagnosticsThread = new HandlerThread("channel-network");
        diagnosticsThread.start();
        android.os.Handler diagnosticsHandler = new android.os.Handler(diagnosticsThread.getLooper());
        ConnectionDiagnostics.start(this, diagnosticsHandler);
        powerCallback = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Actions outside the filtered set map to an empty reason and are not sampled.
                String reason = Intent.ACTION_POWER_CONNECTED.equals(action) ? "power_connected"
                    : Intent.ACTION_POWER_DISCONNECTED.equals(action) ? "power_disconnected"
                    : Intent.ACTION_SCREEN_ON.equals(action) ? "screen_on"
                    : Intent.ACTION_SCREEN_OFF.equals(action) ? "screen_off"
                    : Intent.ACTION_USER_PRESENT.equals(action) ? "user_present"
                    : PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED.equals(action) ? "idle_mode_changed" : "";
                if (!reason.isEmpty()) ConnectionDiagnostics.sample(ChannelApplication.this, reason);
            }
        };
        IntentFilter powerFilter = new IntentFilter();
        for (String action: new String[] {Intent.ACTION_POWER_CONNECTED, Intent.ACTION_POWER_DISCONNECTED,
            Intent.ACTION_SCREEN_ON, Intent.ACTION_SCREEN_OFF, Intent.ACTION_USER_PRESENT,
            PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED}) powerFilter.addAction(action);
        // onReceive runs on the diagnostics thread. From API 33 the receiver is registered with
        // RECEIVER_NOT_EXPORTED.
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(powerCallback, powerFilter, null, diagnosticsHandler,
            Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(powerCallback, powerFilter, null, diagnosticsHandler);
        // Each Runnable is a single fixed instance, so removeCallbacks can cancel an earlier post
        // of the same one.
        Runnable notify = NativeBridge::networkChanged;
        Runnable resume = () -> {
            ResultsDelivery.networkAvailable(this);
            ProgressDelivery.schedule(this);
        };
        callback = new ConnectivityManager.NetworkCallback() {
            // Holds the network that last became ready. Every callback runs on
            // diagnosticsHandler's thread, so this field is only touched from that one thread.
            private Network validated;
            private void changed() {
                // Debounce: a burst of callbacks within 300 ms produces a single networkChanged
                // call, made 300 ms after the last one.
                diagnosticsHandler.removeCallbacks(notify);
                diagnosticsHandler.postDelayed(notify, 300);
            }
            @Override public void onAvailable(Network network) {
                ConnectionDiagnostics.sample(ChannelApplication.this, "available");
                changed();
            }
            @Override public void onLost(Network network) {
                ConnectionDiagnostics.sample(ChannelApplication.this, "lost");
                if (network.equals(validated)) { validated = null; diagnosticsHandler.removeCallbacks(resume); }
                changed();
            }
            @Override public void onCapabilitiesChanged(Network network, NetworkCapabilities caps) {
                ConnectionDiagnostics.sample(ChannelApplication.this, "capabilities");
                boolean ready = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
                // resume is posted 750 ms after a network first becomes ready, and later updates
                // for the same network do not repost it. If that network loses readiness or is
                // lost, the pending resume is cancelled.
                if (ready && !network.equals(validated)) {
                    validated = network;
                    diagnosticsHandler.removeCallbacks(resume);
                    diagnosticsHandler.postDelayed(resume, 750);
                } else if (!ready && network.equals(validated)) {
                    validated = null; diagnosticsHandler.removeCallbacks(resume);
                }
            }
            @Override public void onLinkPropertiesChanged(Network network, LinkProperties properties) {
                ConnectionDiagnostics.sample(ChannelApplication.this, "link_properties");
                changed();
            }
        };
        getSystemService(ConnectivityManager.class).registerDefaultNetworkCallback(
            callback, diagnosticsHandler);
    }
}
