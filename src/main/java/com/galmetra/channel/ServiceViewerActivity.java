/*
 * Checks the link, then on a background thread asks NativeBridge.openService to open the service,
 * using parts[1] as the service and parts[2] as the token, with parts[0] as the second argument.
 * The reply's url is loaded into a WebView on the UI thread. The reply's session is kept so
 * onDestroy can close it on another thread.
 */
package com.galmetra.channel;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Shows one shared web service. The link is checked with ServicesActivity.parts, the service is
 * opened through the native core, which answers with a local address for it, and it is closed
 * again when the screen goes away.
 */
public final class ServiceViewerActivity extends Activity {
    private TextView status;
    private WebView page;
    /**
     * Volatile because it is written by the service-open thread and read in onDestroy on the main
     * thread.
     */
    private volatile String session = "";

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        NativeBridge.initialize(getApplicationContext());
        String name = getIntent().getStringExtra("name");
        LinearLayout root = ChannelUi.screen(this, name == null ? "共享网页" : name, "", 0);
        ChannelUi.button(this, root, "返回", this::finish);
        status = ChannelUi.text(this, root, "正在验证权限并连接…", 14);
        page = new WebView(this);
        page.setWebViewClient(new WebViewClient());
        // With a WebViewClient set, links open inside this view rather than being handed to
        // another app.
        page.getSettings().setJavaScriptEnabled(true);
        root.addView(page, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ChannelUi.dp(this, 560)));
        String[] parts = ServicesActivity.parts(getIntent().getStringExtra("link"));
        // An invalid link starts no thread, so session stays empty and onDestroy has nothing to
        // close.
        if (parts == null) { status.setText("服务链接无效，请重新添加"); return; }
        new Thread(() -> {
            try {
                JSONObject reply = new JSONObject(NativeBridge.openService(new JSONObject().put("service", parts[1]).put("token", parts[2]).toString(), parts[0]));
                if (!reply.optBoolean("ok")) throw new Exception(reply.optString("error", "服务暂时无法打开"));
                session = reply.optString("session");
                runOnUiThread(() -> {
                    // Skips loading when the screen is already finishing.
                    if (isFinishing()) return;
                    // Shows only the first 12 characters of parts[0].
                    status.setText("已连接 · 来自设备 " + parts[0].substring(0, 12) + "…");
                    page.loadUrl(reply.optString("url"));
                });
            } catch (Exception e) { runOnUiThread(() -> status.setText("未能打开：" + e.getMessage())); }
        }, "service-open").start();
    }

    @Override public void onDestroy() {
        // Reads the session once. An empty value means the open never succeeded, so no close call
        // is made.
        String open = session;
        if (!open.isEmpty()) new Thread(() -> {
            try { NativeBridge.closeService(new JSONObject().put("session", open).toString()); } catch (Exception ignored) {}
        }, "service-close").start();
        // The page is destroyed right away, while the close call runs on its own thread.
        page.destroy();
        super.onDestroy();
    }
}
