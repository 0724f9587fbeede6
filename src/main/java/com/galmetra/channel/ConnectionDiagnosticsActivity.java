/*
 * Shows the reduced native transport status, refreshed every five seconds while the screen is
 * resumed, and saves all diagnostic segments to a document the user picks. The export button sends
 * a create-document request with code 71. onActivityResult then writes
 * ConnectionDiagnostics.export to that location on a background thread and reports the outcome
 * with a toast.
 */
package com.galmetra.channel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONObject;

public final class ConnectionDiagnosticsActivity extends Activity {
  private final Handler handler = new Handler(Looper.getMainLooper());
  private TextView state;
  private final Runnable refresh = new Runnable() {
    public void run() {
      try {
        // toString(2) pretty-prints with a two-space indent. On any failure a fixed message is
        // shown and polling still continues.
        state.setText(ConnectionDiagnostics.safeStatus(new JSONObject(NativeBridge.status())).toString(2));
      } catch (Exception ignored) {
        state.setText("暂时无法读取状态");
      }
      handler.postDelayed(this, 5_000);
    }
  };

  @Override
  public void onCreate(Bundle saved) {
    super.onCreate(saved);
    LinearLayout root = ChannelUi.screen(this,
        "连接诊断", "查看当前连接，导出有容量上限的本机记录。", 3);
    ChannelUi.text(this, root,
        "运行期间每 5 秒采样，换网时补记。最多保留约 4 MiB，旧记录自动轮换。应用被系统停止期间没有采样；这里显示最近一次活动连接，不代表所有设备都在线。记录不含消息正文、文件内容、IP 地址或密钥。",
        14);
    ChannelUi.button(this, root, "导出连接记录", () ->
        startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
            .setType("application/x-ndjson").addCategory(Intent.CATEGORY_OPENABLE)
            .putExtra(Intent.EXTRA_TITLE, "channel-connection-" + System.currentTimeMillis() + ".jsonl"), 71));
    state = ChannelUi.text(this, root, "正在读取…", 12);
    state.setTextIsSelectable(true);
  }

  @Override
  protected void onResume() {
    super.onResume();
    handler.post(refresh);
  }

  @Override
  protected void onPause() {
    // Stops the polling loop while the screen is not resumed; onResume restarts it at once.
    handler.removeCallbacks(refresh);
    super.onPause();
  }

  @Override
  protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    if (request != 71 || result != RESULT_OK || data == null || data.getData() == null) return;
    new Thread(() -> {
      // "wt" opens the document with truncation, so exporting over an existing file leaves no old
      // bytes at its end. The copy runs off the main thread because it can read several MiB.
      try (OutputStream out = getContentResolver().openOutputStream(data.getData(), "wt")) {
        if (out == null) throw new IOException();
        ConnectionDiagnostics.export(this, out);
        runOnUiThread(() -> Toast.makeText(this, "连接记录已导出", Toast.LENGTH_SHORT).show());
      } catch (Exception ignored) {
        runOnUiThread(() -> Toast.makeText(this, "导出失败，请重新选择保存位置", Toast.LENGTH_LONG).show());
      }
    }, "diagnostic-export").start();
  }
}
