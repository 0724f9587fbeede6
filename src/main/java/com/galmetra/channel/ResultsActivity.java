/*
 * Shows each ResultsInbox record as a card with caller label, kind, state, target and size, plus a
 * dialog of delivery details. The retry button resets records not yet saved or awaiting
 * authorization and asks ResultsDeliveryService to run; both buttons call render again to rebuild
 * the screen.
 */
package com.galmetra.channel;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.widget.LinearLayout;

import java.util.Locale;

import org.json.JSONObject;

public final class ResultsActivity extends Activity {
  private LinearLayout body;

  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    render();
  }

  private void render() {
    body = ChannelUi.screen(this, "应用成果", "录音和文字由来源应用保留；只有收到电脑的校验回执才显示已保存。", -1);
    ChannelUi.button(this, body, "重试待同步成果", () -> {
      // Setting next_retry to 0 clears each record's wait time; any exception stops the remaining
      // records and skips the schedule call without a message.
      try { for (JSONObject item : ResultsInbox.all(this)) if (!item.optString("state").equals("needs_authorization") && !item.optString("state").equals("saved")) { item.put("next_retry", 0); ResultsInbox.save(this, item); } ResultsDeliveryService.schedule(this); } catch (Exception ignored) {}
      render();
    });
    ChannelUi.button(this, body, "刷新状态", this::render);
    try {
      for (JSONObject job : ResultsInbox.all(this)) {
        LinearLayout card = ChannelUi.card(this, body);
        // Missing or unknown states fall to the default label.
        String state = switch (job.optString("state")) {
          case "saved" -> "电脑已保存";
          case "sending" -> "正在同步";
          case "needs_authorization" -> "授权已失效，等待核对";
          case "retry" -> "Channel 已接收 · 等待重试";
          default -> "Channel 已接收 · 等待电脑";
        };
        ChannelUi.text(this, card, job.getJSONObject("caller").optString("label") + " · " + (job.optString("kind").equals("audio") ? "录音" : "文字结果"), 18);
        // Size is shown in MiB, for example 3145728 / 1048576 = 3.00 MiB; a missing size prints
        // 0.00.
        ChannelUi.text(this, card, state + "\n" + job.optString("target") + "\n" + String.format(Locale.ROOT, "%.2f MiB", job.optLong("size") / 1_048_576d), 14);
        ChannelUi.button(this, card, "查看同步详情", () -> new AlertDialog.Builder(this)
          .setTitle("同步详情")
          .setMessage("阶段：" + job.optString("stage", "等待处理")
            + "\n结果：" + job.optString("code", "正常")
            + "\n已确认：" + job.optLong("bytes") + " / " + job.optLong("size") + " 字节"
            + "\n本次耗时：" + job.optLong("elapsed_ms") + " ms"
            + "\n重试次数：" + job.optInt("attempts")
            + "\n路径：" + job.optString("route", "待连接"))
          .setPositiveButton("关闭", null)
          .show());
      }
    } catch (Exception failure) {
      // getJSONObject throws when caller is absent, so one such record ends the list and this
      // message follows the cards already added.
      ChannelUi.text(this, body, "记录未能读取，请保留数据并反馈。", 14);
    }
  }
}
