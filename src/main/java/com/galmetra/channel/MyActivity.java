/*
 * Builds the profile screen: a card with this device's name and node id, six tiles in three rows
 * and three list entries, each opening another activity. The layout is built synchronously in
 * onCreate. A background thread then asks NativeBridge for a message snapshot and posts the name
 * and node back to the UI thread. The node field links that post to the copy button, which does
 * nothing until the node arrives.
 */
package com.galmetra.channel;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

public final class MyActivity extends Activity {
/**
 * Stays empty until the snapshot loads; it is written and read only on the UI thread.
 */
private String node = "";

private LinearLayout tile(LinearLayout row, String title, String detail, String icon,
        Class<?> destination) {
    LinearLayout tile = new LinearLayout(this);
    tile.setOrientation(LinearLayout.VERTICAL);
    tile.setPadding(ChannelUi.dp(this, 15), ChannelUi.dp(this, 17), ChannelUi.dp(this, 15), ChannelUi.dp(this, 15));
    tile.setBackground(ChannelUi.background(this, -1));
    tile.setMinimumHeight(ChannelUi.dp(this, 146));
    // Zero width with weight 1 makes the tiles in a row share its width equally, and MATCH_PARENT
    // height keeps them the same height.
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
    params.setMargins(ChannelUi.dp(this, 4), ChannelUi.dp(this, 5), ChannelUi.dp(this, 4), ChannelUi.dp(this, 5));
    row.addView(tile, params);
    ImageView glyph = new ImageView(this);
    glyph.setImageDrawable(new ChannelGlyph(icon, ChannelUi.ACCENT, ChannelUi.dp(this, 23)));
    LinearLayout.LayoutParams glyphParams = new LinearLayout.LayoutParams(ChannelUi.dp(this, 30), ChannelUi.dp(this, 30));
    glyphParams.bottomMargin = ChannelUi.dp(this, 9);
    tile.addView(glyph, glyphParams);
    // Accessibility skips the glyph because the tile's content description already reads title and
    // detail together.
    glyph.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    TextView name = ChannelUi.text(this, tile, title, 15);
    name.setTextColor(ChannelUi.INK);
    name.setTypeface(null, Typeface.BOLD);
    name.setPadding(0, 0, 0, ChannelUi.dp(this, 3));
    TextView description = ChannelUi.text(this, tile, detail, 12);
    description.setPadding(0, 0, 0, 0);
    description.setLineSpacing(ChannelUi.dp(this, 3), 1);
    tile.setClickable(true);
    tile.setFocusable(true);
    tile.setContentDescription(title + "，" + detail);
    // Each tap starts a fresh activity of the destination class.
    tile.setOnClickListener(view -> startActivity(new Intent(this, destination)));
    return tile;
}

private LinearLayout row(LinearLayout content) {
    LinearLayout row = new LinearLayout(this);
    // Baseline alignment is off, so tiles with different text lengths stay top-aligned instead of
    // shifting to line up their first text baselines.
    row.setBaselineAligned(false);
    content.addView(row, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    return row;
}

@Override
public void onCreate(Bundle state) {
    super.onCreate(state);
    // Initialises the native side with the application context before this screen makes its native
    // snapshot call.
    NativeBridge.initialize(getApplicationContext());
    LinearLayout content = ChannelUi.screen(this, "我的", "管理自己的内容与应用。", 4);
    LinearLayout card = ChannelUi.card(this, content);
    card.setBackground(ChannelUi.background(this, Color.rgb(235, 241, 226)));
    TextView title = ChannelUi.text(this, card, "我的私人网络", 21);
    TextView nodeView = ChannelUi.text(this, card, "这台设备的内容由自己掌握", 12);
    ChannelUi.button(this, card, "复制设备编号", () -> {
        // A tap before the snapshot has delivered a node does nothing.
        if (node.isEmpty()) return;
        ClipboardManager clipboard = (ClipboardManager)
                getSystemService(CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("私密通道设备编号", node));
        Toast.makeText(this, "设备编号已复制", Toast.LENGTH_SHORT).show();
    }).setTextSize(12);

    ChannelUi.text(this, content, "我的内容与能力", 18);
    LinearLayout rowOne = row(content);
    tile(rowOne, "共享内容", "目录、文件和网站", "folder", LibraryActivity.class);
    tile(rowOne, "应用接入", "连接阅读、播放和录音", "apps",
            ApplicationAccessActivity.class);
    LinearLayout rowTwo = row(content);
    tile(rowTwo, "我已开放", "查看内容向谁开放", "files", ProvidedFoldersActivity.class);
    tile(rowTwo, "网页与服务", "访问其他设备的服务", "web", ServicesActivity.class);
    LinearLayout rowThree = row(content);
    tile(rowThree, "设备控制", "控制已授权的 IoT 设备", "iot", IotActivity.class);
    tile(rowThree, "我的宠物", "在自己的设备之间呼唤", "pet", PetActivity.class);

    ChannelUi.text(this, content, "记录与应用", 18);
    ChannelUi.entry(this, content, "阅读与播放进度", "自己的设备之间回流，授权由你决定",
            () -> startActivity(new Intent(this, ProgressAccessActivity.class)));
    ChannelUi.entry(this, content, "群聊", "多人消息与成员管理",
            () -> startActivity(new Intent(this, GroupsActivity.class)));
    ChannelUi.entry(this, content, "收到的文件", "查看本机文件，导出到自己选择的位置",
            () -> startActivity(new Intent(this, ReceivedFilesActivity.class)));
    ChannelUi.text(this, content, "文件和消息按设备保留。连接、接收方式与诊断可从右上角设置进入。", 12);

    // The snapshot is fetched off the UI thread because it goes through a native call. Any
    // exception, or a snapshot without card.body, leaves the placeholder texts in place.
    new Thread(() -> {
        try {
            String response = NativeBridge.messages(getFilesDir().getAbsolutePath(),
                    "{\"action\":\"snapshot\"}");
            JSONObject snapshot = new JSONObject(response);
            JSONObject snapshotCard = snapshot.optJSONObject("card");
            JSONObject body = snapshotCard == null ? null : snapshotCard.optJSONObject("body");
            if (body == null) return;
            String idValue = body.optString("node");
            String nameValue = body.optString("name", "我的私人网络");
            runOnUiThread(() -> {
                // Skips updating the views of an activity that is already closing.
                if (isFinishing()) return;
                node = idValue;
                title.setText(nameValue);
                // Shows at most the first 12 characters of the id, followed by an ellipsis; for
                // example, a 40-character id shows 12 characters and "…".
                nodeView.setText(idValue.isEmpty() ? "设备编号暂时不可用"
                        : "设备编号  " + idValue.substring(0, Math.min(12, idValue.length())) + "…");
            });
        } catch (Exception ignored) { }
    }, "channel-profile-ui").start();
}
}
