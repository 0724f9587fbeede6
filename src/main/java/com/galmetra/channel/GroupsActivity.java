/*
 * Manages group chats by sending JSON commands to a native messaging backend and drawing the
 * snapshot it returns. Each button or dialog builds a command with command(), and request() runs
 * it on a background thread through NativeBridge.messages. Only one command runs at a time; the
 * others wait in a first-in, first-out queue that next() drains on the UI thread. A successful
 * result replaces current, and render() rebuilds groups, members, invitations and messages from
 * it. A timer polls while the screen is visible, and compose() keeps unsent text in a draft store
 * that a confirmed send clears.
 */
package com.galmetra.channel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GroupsActivity extends Activity {
    /**
     * Lets click lambdas throw checked exceptions, such as JSONException from put; button() and
     * input() catch them and show the message in status.
     */
    private interface Work { void run() throws Exception; }
    private interface Input { void run(String value) throws Exception; }
    /**
     * current holds the last successful backend result; render() reads groups, contacts,
     * connections, node and identity_active from it.
     */
    private TextView status; private LinearLayout root, list; private JSONObject current;
    private MessageDraftStore drafts; private String selected = "";
    /**
     * busy is set and cleared only on the UI thread and marks a command in flight; visible is true
     * only between onResume and onPause, which limits polling.
     */
    private boolean busy, visible; private final Handler timer = new Handler(android.os.Looper.getMainLooper());
    private final java.util.ArrayDeque<JSONObject> pending = new java.util.ArrayDeque<>();
    /**
     * Prefixes the action, so command("sync") yields {"action":"group_sync"}; callers add further
     * fields with put.
     */
    private JSONObject command(String action) {
        JSONObject value = new JSONObject();
        try { value.put("action", "group_" + action); } catch (JSONException ignored) {}
        return value;
    }
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // Drafts are kept per local node under the key "group:" plus the group id, so text
        // survives closing the screen.
        drafts = new MessageDraftStore(getSharedPreferences("group-drafts-v1", MODE_PRIVATE));
        ScrollView scroll = new ScrollView(this); root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL); root.setPadding(24, 24, 24, 40); scroll.addView(root); setContentView(scroll);
        ChannelUi.text(this, root, "群聊", 26);
        ChannelUi.text(this, root, "加入群组不开放私人文件或服务；新成员不补收旧消息。当前按设备邀请成员。", 14);
        status = ChannelUi.text(this, root, "正在读取…", 14);
        button(root, "返回消息", () -> finish());
        button(root, "创建群聊", () -> input("群名称", "", value -> request(command("create").put("name", value.trim()))));
        button(root, "连接并补收", () -> request(command("sync")));
        // The first snapshot is requested only after list exists, because render() writes into it.
        list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL); root.addView(list); request(command("snapshot"));
    }
    /**
     * If the snapshot from onCreate is still running, this sync waits in the queue behind it; the
     * poll is scheduled again on each resume and removed on pause.
     */
    @Override protected void onResume() { super.onResume(); visible = true; timer.postDelayed(poll, 10_000); request(command("sync")); }
    @Override protected void onPause() { visible = false; timer.removeCallbacks(poll); super.onPause(); }
    private final Runnable poll = new Runnable() { public void run() {
        // Skips while busy because request() would drop a snapshot anyway; it reposts itself every
        // 10 seconds either way.
        if (visible && !busy) request(command("snapshot"));
        timer.postDelayed(this, 10_000);
    }};
    private void button(LinearLayout parent, String label, Work work) {
        // The empty action passed to ChannelUi.button is replaced here so that exceptions from
        // work end up in status and are not thrown from the click handler.
        Button b = ChannelUi.button(this, parent, label, () -> {}); b.setOnClickListener(v -> { try { work.run(); } catch (Exception e) { status.setText(e.getMessage()); } });
    }
    private void input(String title, String initial, Input work) {
        EditText value = new EditText(this); value.setText(initial);
        new AlertDialog.Builder(this).setTitle(title).setView(value).setPositiveButton("确定", (d, w) -> {
            try { work.run(value.getText().toString()); } catch (Exception e) { status.setText(e.getMessage()); }
        }).setNegativeButton("取消", null).show();
    }
    private void request(JSONObject command) {
        // While busy, snapshot commands are dropped because a later poll or result refreshes the
        // view; every other command is queued so user actions run in order.
        if (busy) { if (!"group_snapshot".equals(command.optString("action"))) pending.addLast(command); return; }
        busy = true; status.setText("group_sync".equals(command.optString("action")) ? "正在连接并补收…" : "正在读取或保存…");
        new Thread(() -> { try {
            // The backend receives the app's files directory and the command as JSON text and
            // returns a JSON string; parse errors land in the catch below.
            JSONObject result = new JSONObject(NativeBridge.messages(getFilesDir().getAbsolutePath(), command.toString()));
            // On failure, current and the drafts stay untouched, so the screen still shows the
            // last good state.
            runOnUiThread(() -> { busy = false; if (!result.optBoolean("ok")) status.setText("未完成，原消息与草稿保留：" + result.optString("error")); else {
                // A create result carries the new group id, which becomes the selection so
                // render() opens it.
                current = result; if (result.has("created")) selected = result.optString("created");
                // After a send, the draft is cleared only if it still matches the sent text, which
                // keeps newer edits; a sync is then queued and run by next() right away.
                status.setText("本机已保存；送达不代表人已阅读。"); try { render(); } catch (Exception e) { status.setText(e.getMessage()); } if ("group_send".equals(command.optString("action"))) { JSONObject content = command.optJSONObject("content"); drafts.clearIfMatches(result.optString("node"), "group:" + command.optString("group"), content.optString("text")); pending.addLast(command("sync")); }
            } next(); });
        } catch (Exception e) { runOnUiThread(() -> { busy = false; status.setText("连接或保存结果未确认，记录保留："+e.getMessage()); next(); }); } }, "channel-groups").start();
    }
    /**
     * Runs after busy is cleared, so the queued command starts at once instead of being queued
     * again.
     */
    private void next() { if (!pending.isEmpty()) request(pending.removeFirst()); }
    private String name(JSONObject roster, String node) {
        JSONObject m = roster.optJSONObject("body").optJSONObject("members").optJSONObject(node);
        // Uses the member's card name, or "设备" if the node is not a member, plus the node's last
        // six characters; for example "abcdef123456" gives "… · 123456", and Math.max keeps
        // shorter ids whole.
        return (m == null ? "设备" : m.optJSONObject("card").optJSONObject("body").optString("name"))+" · "+node.substring(Math.max(0,node.length()-6));
    }
    private void render() throws Exception {
        list.removeAllViews(); JSONObject groups = current.getJSONObject("groups");
        // A selection whose group is gone falls back to the first group, or to "" when there are
        // none.
        if (!groups.has(selected)) selected = groups.keys().hasNext()?groups.keys().next():"";
        // The suffix reflects one state, checked in order: declined, then a pending invitation,
        // then inactive.
        for (Iterator<String> it = groups.keys(); it.hasNext(); ) { String id=it.next(); JSONObject g=groups.getJSONObject(id); button(list,g.getJSONObject("roster").getJSONObject("body").optString("name")+(g.optBoolean("declined")?" · 已拒绝":!g.isNull("pending")?" · 待确认":!g.optBoolean("active")?" · 已停止":""),()->{selected=id;render();}); }
        if (selected.isEmpty()) { ChannelUi.text(this,list,"创建群聊，或等待已配对设备向你发出邀请。",16); return; }
        String group=selected; JSONObject g=groups.getJSONObject(group); JSONObject roster=g.getJSONObject("roster"); JSONObject body=roster.getJSONObject("body"); JSONObject members=body.getJSONObject("members");
        ChannelUi.text(this,list,body.getString("name"),23); ChannelUi.text(this,list,"名单版本 "+body.getLong("revision")+" · 成员最多保留32台设备历史",14);
        // An undeclined pending invitation offers accept, behind a confirmation dialog, and
        // decline without one.
        if (!g.isNull("pending") && !g.optBoolean("declined")) { ChannelUi.text(this,list,"邀请来自 "+name(roster,body.getString("owner"))+"。只加入群消息，不开放私人资源。",15); button(list,"接受并加入",()->new AlertDialog.Builder(this).setTitle("确认加入群聊").setMessage("加入“"+body.getString("name")+"”？成员可以向本机发送群消息。文件与服务授权保持独立。").setPositiveButton("加入",(d,w)->{try{request(command("accept").put("group",group));}catch(Exception e){status.setText(e.getMessage());}}).setNegativeButton("取消",null).show()); button(list,"拒绝邀请",()->request(command("decline").put("group",group))); }
        if (g.optBoolean("accepted") && !g.optBoolean("active")) ChannelUi.text(this,list,"已移出群组。已收到的副本保留，不再收发新内容。",16);
        // This device owns the group when its node equals the roster owner; owners may revoke and
        // invite, and other members may leave.
        boolean owner = current.optString("node").equals(body.getString("owner"));
        if (!current.optBoolean("identity_active", true)) ChannelUi.text(this,list,"本机人员身份已撤销，群消息网络收发已停止；历史内容保留。",16);
        if (g.optBoolean("active") && !owner) button(list,"退出群聊",()->new AlertDialog.Builder(this).setTitle("退出群聊").setMessage("停止接收新群消息，已接收副本保留；需要建群设备在线确认。").setPositiveButton("退出",(d,w)->{try{request(command("leave").put("group",group));}catch(Exception e){status.setText(e.getMessage());}}).setNegativeButton("取消",null).show());
        // Removal is offered only to the owner of an active group, for enabled members other than
        // the owner.
        for (Iterator<String> it = members.keys(); it.hasNext(); ) { String node=it.next(); JSONObject m=members.getJSONObject(node); LinearLayout card=ChannelUi.card(this,list); ChannelUi.text(this,card,name(roster,node)+(m.optBoolean("enabled")?"":" · 已移出"),15); if (owner && g.optBoolean("active") && !node.equals(body.getString("owner")) && m.optBoolean("enabled")) button(card,"移出此设备",()->new AlertDialog.Builder(this).setTitle("移出成员").setMessage("停止向该设备收发新群消息；已经收到的内容无法收回。").setPositiveButton("移出",(d,w)->{try{request(command("revoke").put("group",group).put("node",node));}catch(Exception e){status.setText(e.getMessage());}}).setNegativeButton("取消",null).show()); }
        // peers and labels are filled together, so the index i chosen in the dialog picks the
        // matching node; only enabled contacts that are not yet members are listed.
        if (owner && g.optBoolean("active")) button(list,"邀请已配对设备",()->{ ArrayList<String> peers=new ArrayList<>(), labels=new ArrayList<>(); JSONObject contacts=current.getJSONObject("contacts"); for(Iterator<String> it=contacts.keys();it.hasNext();){String node=it.next();JSONObject c=contacts.getJSONObject(node);if(c.optBoolean("enabled")&&!members.has(node)){peers.add(node);labels.add(c.getJSONObject("card").getJSONObject("body").optString("name")+" · "+node.substring(node.length()-6));}} if(peers.isEmpty()){status.setText("没有可邀请的新设备，请先配对。");return;} new AlertDialog.Builder(this).setTitle("邀请设备").setItems(labels.toArray(new String[0]),(d,i)->{try{request(command("invite").put("group",group).put("peer",peers.get(i)));}catch(Exception e){status.setText(e.getMessage());}}).show(); });
        ArrayList<JSONObject> rows=new ArrayList<>(); JSONArray incoming=g.getJSONArray("incoming"), outgoing=g.getJSONArray("outgoing");
        // Copies each message before adding "out", so current is left unchanged; List.sort is
        // stable, so messages with the same created time keep incoming before outgoing.
        for(int i=0;i<incoming.length();i++){JSONObject m=new JSONObject(incoming.getJSONObject(i).toString());m.put("out",false);rows.add(m);} for(int i=0;i<outgoing.length();i++){JSONObject m=new JSONObject(outgoing.getJSONObject(i).toString());m.put("out",true);rows.add(m);} rows.sort(java.util.Comparator.comparingLong(v->v.optLong("created")));
        // Outgoing messages count their received deliveries; with three devices and two received
        // this shows "2 / 3 台设备已收到" plus a line per device. Unread incoming messages get a
        // mark-read button.
        for(JSONObject m:rows){LinearLayout card=ChannelUi.card(this,list);boolean out=m.optBoolean("out");ChannelUi.text(this,card,(out?"我":name(roster,m.getString("from")))+" · "+MessageConversations.time(m.optLong("created")),13);ChannelUi.text(this,card,m.getJSONObject("content").optString("text"),17);if(out){JSONObject d=m.getJSONObject("deliveries");int received=0;StringBuilder details=new StringBuilder();for(Iterator<String> it=d.keys();it.hasNext();){String node=it.next();String state=d.getJSONObject(node).optString("status");if("received".equals(state))received++;details.append(name(roster,node)).append("：").append("received".equals(state)?"已收到":"revoked".equals(state)?"已移出或授权停止":"expired".equals(state)?"已到期":"等待送达").append('\n');}ChannelUi.text(this,card,received+" / "+d.length()+" 台设备已收到\n"+details,13);}else if(!m.optBoolean("read"))button(card,"标记已读",()->request(command("read").put("group",group).put("id",m.getString("id"))));}
        // Sending needs an active group and an active identity; the roster revision seen at render
        // time is passed into the send command.
        if(g.optBoolean("active") && current.optBoolean("identity_active", true)) button(list,"发送群消息",()->compose(group,body.getLong("revision")));
        // Connection keys start with the group id and a colon; only entries in retry status are
        // shown for this group.
        JSONObject connections=current.optJSONObject("connections"); if(connections!=null)for(Iterator<String> it=connections.keys();it.hasNext();){String key=it.next();JSONObject c=connections.getJSONObject(key);if(key.startsWith(group+":")&&c.optString("status").equals("retry"))ChannelUi.text(this,list,"连接等待重试："+c.optString("error"),13);}
        ChannelUi.text(this,list,"离线群消息保存在发送设备，七天内补发；首版不经过密文信箱。",13);
    }
    /**
     * The message id is made once per dialog as 32 hex characters. Every edit is saved as a draft,
     * up to 1500 characters. The send button is wired on show so that empty text or a failed draft
     * save keeps the dialog open, and the text is saved before the request so a failed send leaves
     * it as a draft.
     */
    private void compose(String group,long revision){String node=current.optString("node"),key="group:"+group;EditText value=new EditText(this);value.setMinLines(3);value.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1500)});value.setText(drafts.get(node,key));String intent=java.util.UUID.randomUUID().toString().replace("-","");value.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int b,int c){}public void onTextChanged(CharSequence s,int a,int b,int c){drafts.put(node,key,s.toString());}public void afterTextChanged(Editable s){}});AlertDialog dialog=new AlertDialog.Builder(this).setTitle("发送给当前群成员").setView(value).setPositiveButton("发送",null).setNegativeButton("取消",null).create();dialog.setOnShowListener(d->dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v->{try{String text=value.getText().toString();if(text.trim().isEmpty()){value.setError("请填写消息");return;}if(!drafts.put(node,key,text)){value.setError("草稿保存失败");return;}request(command("send").put("group",group).put("revision",revision).put("id",intent).put("content",new JSONObject().put("title","群消息").put("text",text).put("resource",JSONObject.NULL).put("version",JSONObject.NULL)));dialog.dismiss();}catch(Exception e){status.setText(e.getMessage());}}));dialog.show();}
}
