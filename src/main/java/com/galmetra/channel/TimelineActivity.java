/*
 * Runs one screen in one of three modes (devices, files or messages), taken from the intent. It
 * lists devices built from native snapshots and turns into a per-device conversation with a bottom
 * composer once a peer is chosen. refresh() calls the native bridge on a single worker thread,
 * builds the device list there, then posts to the UI thread to replace snapshot, receive, devices
 * and owner and to call render(). While the screen is visible, a ticker repeats refresh every 5
 * seconds; onResume starts it and onPause stops it. Drafts are stored per owner and peer, and
 * actions such as accept, decline or enqueue go through command(), which forces a fresh render.
 */
package com.galmetra.channel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class TimelineActivity extends Activity {
  private LinearLayout root, list, actions, composer;
  private EditText search, draft;
  private TextView status, chatTarget;
  /**
   * Latest native replies, replaced only on the UI thread after a refresh succeeds.
   */
  private JSONObject snapshot = new JSONObject(), receive = new JSONObject();
  private ArrayList<DeviceTimeline.Device> devices = new ArrayList<>();
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private final Handler handler = new Handler(Looper.getMainLooper());
  private MessageDraftStore drafts;
  /**
   * Static, so it is shared by every instance of this activity. It is merged into each snapshot as
   * folder_tasks before devices are built, so a refresh uses folder data fetched by the previous
   * one.
   */
  private static JSONObject cachedFolders = new JSONObject();
  /**
   * An empty peer means list mode and a non-empty one means a chat is open. rendered is the
   * fingerprint of the last applied data, and setting it to "" forces the next refresh to render.
   * owner is the local node id read from card.body.node.
   */
  private String peer = "", tab = "devices", rendered = "", owner = "";
  /**
   * volatile because the worker thread reads it during refresh.
   */
  private volatile boolean visible;
  private boolean busy, downloadReady, sending;
  /**
   * Wall-clock milliseconds of the last sync; a timed sync needs more than 20000 ms to have
   * passed.
   */
  private long lastSync;

  @Override
  public void onCreate(Bundle saved) {
    super.onCreate(saved);
    NativeBridge.initialize(getApplicationContext());
    tab = getIntent().getStringExtra("view");
    // A missing or unknown view extra falls back to devices.
    if (!("files".equals(tab) || "messages".equals(tab))) tab = "devices";
    // Saved state wins over the intent extra, so a recreated activity reopens the same chat.
    peer = saved != null ? saved.getString("peer", "") : getIntent().getStringExtra("peer");
    if (peer == null) peer = "";
    drafts = new MessageDraftStore(getSharedPreferences("message-drafts-v1", MODE_PRIVATE));
    String title = tab.equals("files") ? "文件" : tab.equals("messages") ? "消息" : "设备";
    root = ChannelUi.screen(this, title, tab.equals("devices") ? "所有设备都在这里，离线时也保留。" : tab.equals("files") ? "与这些设备传过文件。点开即可继续交流。" : "与这些设备聊过天。文件和消息按时间一起显示。", tab.equals("devices") ? 3 : tab.equals("files") ? 2 : 1);
    actions = new LinearLayout(this); actions.setOrientation(LinearLayout.VERTICAL); root.addView(actions);
    if (tab.equals("devices")) ChannelUi.entry(this, actions, "＋ 连接设备", "扫码配对或输入设备地址", () -> startActivity(new Intent(this, MessagesActivity.class).putExtra("view", "devices")));
    else if (tab.equals("files")) ChannelUi.button(this, actions, "发送文件", () -> startActivity(new Intent(this, FileSendActivity.class)));
    else ChannelUi.button(this, actions, "新消息", () -> newMessage());
    search = new EditText(this); search.setSingleLine(true); search.setHint("搜索设备"); root.addView(search);
    // Every keystroke re-renders the list with the new filter.
    search.addTextChangedListener(new TextWatcher(){ public void beforeTextChanged(CharSequence s,int a,int b,int c){} public void onTextChanged(CharSequence s,int a,int b,int c){ render(); } public void afterTextChanged(Editable e){} });
    LinearLayout refreshBar = new LinearLayout(this); root.addView(refreshBar);
    ChannelUi.button(this, refreshBar, "刷新状态与补收", () -> refresh(true));
    status = ChannelUi.text(this, root, "正在读取本机记录…", 13);
    list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL); root.addView(list);

    composer = new LinearLayout(this); composer.setOrientation(LinearLayout.VERTICAL);
    composer.setPadding(ChannelUi.dp(this,16), ChannelUi.dp(this,8), ChannelUi.dp(this,16), ChannelUi.dp(this,8));
    composer.setBackgroundColor(ChannelUi.SURFACE);
    chatTarget = ChannelUi.text(this, composer, "", 12); LinearLayout line = new LinearLayout(this); line.setGravity(Gravity.CENTER_VERTICAL); composer.addView(line);
    Button file = new Button(this); file.setText("＋"); file.setContentDescription("向这台设备发送文件"); line.addView(file, new LinearLayout.LayoutParams(ChannelUi.dp(this,50), ChannelUi.dp(this,48)));
    file.setOnClickListener(v -> sendFile());
    draft = new EditText(this); draft.setHint("写一条消息"); draft.setMaxLines(3); line.addView(draft, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    Button send = new Button(this); send.setText("发送"); line.addView(send, new LinearLayout.LayoutParams(ChannelUi.dp(this,68), ChannelUi.dp(this,48)));
    send.setOnClickListener(v -> sendMessage());
    // Each edit is written to the draft store at once.
    draft.addTextChangedListener(new TextWatcher(){ public void beforeTextChanged(CharSequence s,int a,int b,int c){} public void onTextChanged(CharSequence s,int a,int b,int c){ saveDraft(); } public void afterTextChanged(Editable e){} });
    // The composer goes into root's grandparent, just before its last child, so it stays outside
    // the scroll view and remains on screen. This needs root's parent to be a view inside a
    // LinearLayout, and render also casts that parent to ScrollView. The composer stays hidden
    // until a chat opens.
    LinearLayout frame = (LinearLayout) ((View) root.getParent()).getParent(); frame.addView(composer, frame.getChildCount()-1); composer.setVisibility(View.GONE);
    if (getIntent().getData() != null && "pair".equals(getIntent().getData().getHost()))
      startActivity(new Intent(this, LegacyPhotoActivity.class).setData(getIntent().getData()));
  }

  private JSONObject call(JSONObject cmd) throws Exception {
    // The bridge receives the app files directory and the command as a JSON string; its reply
    // string is parsed back into an object.
    JSONObject out = new JSONObject(NativeBridge.messages(getFilesDir().getAbsolutePath(), cmd.toString()));
    // Any reply without ok:true becomes an exception carrying its error text, so callers only ever
    // see successful replies.
    if (!out.optBoolean("ok")) throw new Exception(out.optString("error", "操作未完成"));
    return out;
  }
  private void refresh(boolean syncNow) {
    // Only one refresh at a time. busy is cleared on the UI thread in the finally block, after the
    // result has been applied. After onDestroy nothing runs.
    if (busy || worker.isShutdown()) return; busy = true;
    worker.execute(() -> {
      try {
        // The three reads run in order, and if any of them fails the rest of the cycle is skipped
        // and the error goes to the status line.
        JSONObject snap = call(new JSONObject().put("action", "snapshot"));
        JSONObject recv = call(new JSONObject().put("action", "receive_snapshot"));
        org.json.JSONArray queue = TransferService.store(this).snapshot();
        snap.put("folder_tasks", cachedFolders);
        downloadReady = false;
        JSONObject downloads = DeviceTimeline.object(snap, "downloads");
        java.util.Iterator<String> keys = downloads.keys();
        // a download is ready once it is queued or retrying and its wait time has passed
        while (keys.hasNext()) {
          JSONObject t = downloads.getJSONObject(keys.next());
          String state = t.optString("state");
          // next is compared in whole seconds. With next=1000, a retry is not ready at 999.9 s,
          // because integer division gives 999, but it is ready at 1000.0 s. A missing next reads
          // as 0, so such a queued task is ready at once.
          if ((state.equals("queued") || state.equals("retry")) && t.optLong("next") <= System.currentTimeMillis()/1000L) downloadReady = true;
        }
        java.util.ArrayList<DeviceTimeline.Device> built = DeviceTimeline.build(snap, recv, queue);
        // Fingerprint of everything rendered. If it equals rendered, the UI step skips render,
        // which keeps the views and scroll position untouched.
        String next = snap.toString() + recv.toString() + queue.toString();
        // When owner changes, for example from "" to the node id on the first refresh, an open
        // chat loads its stored draft, because saveDraft can do nothing until owner is known.
        runOnUiThread(() -> { if (isFinishing()) return; String prev = owner; snapshot = snap; receive = recv; devices = built; owner = DeviceTimeline.object(DeviceTimeline.object(snapshot, "card"), "body").optString("node"); if (!prev.equals(owner) && !peer.isEmpty()) draft.setText(drafts.get(owner, "device:" + peer)); if (!next.equals(rendered)) { rendered = next; render(); } status.setText("本机记录已更新 · 在线状态为最近 90 秒通信结果"); });
        // Folder tasks are fetched only while visible and are used by the next refresh.
        if (visible) { JSONObject folders = call(new JSONObject().put("action","folder_snapshot")).optJSONObject("tasks"); if (folders != null) cachedFolders = folders; }
        // A due download takes priority over sync. Only one tick runs per cycle, and the finally
        // block then schedules another refresh 250 ms later, so ticks chain until no download is
        // ready.
        if (visible && downloadReady && !TransferService.busy && !FolderTransferService.busy) call(new JSONObject().put("action", "download_tick"));
        else if (visible && (syncNow || System.currentTimeMillis()-lastSync > 20000)) {
          lastSync = System.currentTimeMillis();
          JSONObject later = call(new JSONObject().put("action", "sync"));
          runOnUiThread(() -> { org.json.JSONArray errs = later.optJSONArray("errors"); status.setText(errs == null || errs.length() == 0 ? "已连接并补收，记录已更新" : "部分设备暂时未连通，已有记录仍可查看"); });
          // Forces the next applied snapshot to render even when its fingerprint is unchanged.
          rendered = "";
        }
      } catch (Exception e) { runOnUiThread(() -> status.setText("暂时无法更新：" + e.getMessage() + "；本机记录保留")); }
      finally { runOnUiThread(() -> { busy = false; if (visible && downloadReady) handler.postDelayed(() -> { if (visible) refresh(false); }, 250); }); }
    });
  }

  /**
   * Linear search; returns null when the current peer is not in the latest list.
   */
  private DeviceTimeline.Device selected() { for (DeviceTimeline.Device d: devices) if (d.peer.equals(peer)) return d; return null; }
  /**
   * The current text is saved under the old peer before switching, and then the new peer's draft
   * is loaded.
   */
  private void choose(String value) { saveDraft(); peer = value; draft.setText(drafts.get(owner, "device:" + peer)); render(); scrollLatest(); }
  /**
   * Does nothing when no chat is open or owner is still unknown. The status line changes only when
   * the store reports a failed write.
   */
  private void saveDraft() { if (draft != null && !peer.isEmpty() && !owner.isEmpty() && !drafts.put(owner, "device:" + peer, draft.getText().toString()) && status != null) status.setText("草稿保存失败，请保留输入并检查空间"); }
  private void newMessage() {
    ArrayList<DeviceTimeline.Device> enabled = new ArrayList<>();
    // Only enabled devices are offered as targets.
    for (DeviceTimeline.Device d: devices) if (d.enabled) enabled.add(d);
    if (enabled.isEmpty()) { status.setText("先在设备页连接一台设备"); return; }
    // Each label shows the device name and the first eight characters of its peer id.
    new AlertDialog.Builder(this).setTitle("选择设备").setItems(enabled.stream().map((d)->d.name+" · "+d.peer.substring(0,8)).toArray(String[]::new), (d,i)->choose(enabled.get(i).peer)).setNegativeButton("取消",null).show();
  }
  private void sendFile() { if (peer.isEmpty()) return; startActivity(new Intent(this, FileSendActivity.class).putExtra("peer", peer)); }
  private void sendMessage() {
    DeviceTimeline.Device d = selected(); if (d == null || !d.enabled) { status.setText("设备未启用，请先在设备连接设置中确认"); return; }
    // Peer and owner are captured now, so switching chats during the send cannot change the target
    // or the draft key.
    String value = draft.getText().toString(); String targetPeer = peer; String targetOwner = owner; if (sending || value.trim().isEmpty()) return;
    // The text is persisted before sending, so it survives a failed or interrupted send.
    if (!drafts.put(targetOwner, "device:" + targetPeer, value)) { status.setText("无法保存草稿，请检查存储空间"); return; }
    sending = true; status.setText("正在保存消息…");
    worker.execute(() -> { try { call(new JSONObject().put("action","send").put("to",targetPeer).put("content",new JSONObject().put("title","消息").put("text",value).put("resource",JSONObject.NULL).put("version",JSONObject.NULL)));
      // Clears the stored draft only if it still equals the sent text, which keeps any edits typed
      // during the send.
      boolean cleared = drafts.clearIfMatches(targetOwner, "device:" + targetPeer, value);
      // The input box is emptied only if the same chat is still open, its text is unchanged and
      // the stored draft was cleared.
      runOnUiThread(() -> { if (peer.equals(targetPeer) && draft.getText().toString().equals(value) && cleared) draft.setText(""); status.setText("已存入本机发件箱，送达状态显示在消息下方"); sending = false; refresh(true); }); }
    catch(Exception e){ runOnUiThread(() -> { sending = false; status.setText("尚未确认保存结果，草稿保留；请先补收检查记录："+e.getMessage()); }); } });
  }
  /**
   * On success, rendered is reset and a refresh follows, so the action's effect appears even if
   * the fingerprint would otherwise match.
   */
  private void command(JSONObject cmd) { worker.execute(() -> { try { call(cmd); runOnUiThread(() -> { rendered=""; refresh(false);}); } catch(Exception e){ runOnUiThread(() -> status.setText(e.getMessage())); } }); }
  private void render() {
    // follow is true when the view is within 100 dp of the bottom. For example, content 2000 px
    // tall, y=1500 and a 450 px viewport leave 50 px, which is under 100 dp, so the view sticks to
    // the bottom after rendering.
    if (list == null) return; ScrollView scroll = (ScrollView) root.getParent(); int y=scroll.getScrollY(); boolean follow=scroll.getChildAt(0).getHeight()-y-scroll.getHeight()<ChannelUi.dp(this,100); list.removeAllViews();
    // Chat mode shows the composer and hides the search box and action entries; list mode does the
    // reverse.
    boolean chatOpen = !peer.isEmpty(); composer.setVisibility(chatOpen?View.VISIBLE:View.GONE); search.setVisibility(chatOpen?View.GONE:View.VISIBLE); actions.setVisibility(chatOpen?View.GONE:View.VISIBLE);
    if (chatOpen) {
      ChannelUi.button(this, list, "‹ 返回" + (tab.equals("files")?"文件":tab.equals("messages")?"消息":"设备") + "列表", () -> { saveDraft(); peer=""; render(); });
      // With no matching device, only the back button and a notice are shown.
      DeviceTimeline.Device d = selected(); if (d == null) { ChannelUi.text(this, list, "暂未找到这台设备的记录", 18); return; }
      ChannelUi.text(this, list, d.name, 22); ChannelUi.text(this, list, ChannelUi.presence(snapshot, d.peer) + " · " + d.peer.substring(0,8) + (d.enabled?"":" · 未启用消息往来"), 13);
      chatTarget.setText("发给：" + d.name + " · " + d.peer.substring(0,8) + (d.enabled?"":" · 未启用"));
      if (d.rows.isEmpty()) ChannelUi.text(this, list, "还没有聊天记录。发送一条消息或一个文件开始。", 15);
      for (JSONObject row: d.rows) {
        // Outgoing rows align to the end with a tinted card, and incoming rows align to the start.
        LinearLayout frame=new LinearLayout(this); frame.setGravity(row.optBoolean("out")?Gravity.END:Gravity.START); list.addView(frame); LinearLayout card=ChannelUi.card(this, frame); card.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)); card.setBackground(ChannelUi.background(this, row.optBoolean("out")?0xffe9f0df:ChannelUi.SURFACE)); card.setMinimumWidth(ChannelUi.dp(this,180));
        // A created value of 0 or a missing one shows a placeholder instead of a time.
        ChannelUi.text(this, card, (row.optBoolean("out")?"我":"对方") + " · " + (row.optLong("created")>0?MessageConversations.time(row.optLong("created")):"较早记录 · 时间未记录"), 11);
        // The title is hidden when it equals the fixed title that sendMessage gives plain
        // messages.
        if(!row.optString("title").equals("消息")) ChannelUi.text(this, card, (row.optString("type").equals("file")?"▤ ":"")+row.optString("title"), 17);
        TextView msg=ChannelUi.text(this, card, row.optString("text"), 16); msg.setMaxWidth(ChannelUi.dp(this,270)); msg.setTextIsSelectable(true);
        ChannelUi.text(this, card, row.optString("status"), 12); String act=row.optString("action"); JSONObject source=DeviceTimeline.object(row,"source");
        // Opens a received inbox item by its key through the app's received content authority,
        // granting the chooser target read access.
        if(act.equals("open")) ChannelUi.button(this, card, "查看文件", () -> { try { Uri uri=Uri.parse("content://"+getPackageName()+".received/inbox/"+source.optString("key")); startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, getContentResolver().getType(uri)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),"查看文件")); } catch(Exception e){ status.setText("没有可打开此格式的应用，可在收到的文件中导出"); } });
        if(act.equals("decide")) { ChannelUi.button(this, card, "接收", () -> decide(source.optString("key"), true)); ChannelUi.button(this, card, "拒绝", () -> decide(source.optString("key"), false)); }
        if(act.equals("send")) ChannelUi.button(this, card, "查看发送进度 / 重试", this::sendFile);
        // getString throws if resource or version is missing, and the message then goes to the
        // status line.
        if(act.equals("download")) ChannelUi.button(this, card, "接收此版本", () -> { try { JSONObject c=row.getJSONObject("content"); command(new JSONObject().put("action","download_enqueue").put("peer",d.peer).put("id",c.getString("resource")).put("version",c.getString("version")).put("name",c.optString("title","文件"))); } catch(Exception e){ status.setText(e.getMessage()); } });
        // The URI path is peer/resource/version under the app's received content authority.
        if(act.equals("download-open")) ChannelUi.button(this, card, "查看文件", () -> { try { JSONObject c=row.getJSONObject("content"); Uri uri=Uri.parse("content://"+getPackageName()+".received/"+d.peer+"/"+c.getString("resource")+"/"+c.getString("version")); startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, getContentResolver().getType(uri)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),"查看文件")); } catch(Exception e){ status.setText(e.getMessage()); } });
        if(act.equals("folder")) ChannelUi.button(this, card, "查看目录任务", () -> startActivity(new Intent(this, FoldersActivity.class).putExtra("peer", d.peer)));
        if(act.equals("tasks")) ChannelUi.button(this, card, "查看下载任务", () -> startActivity(new Intent(this, MessagesActivity.class)));
      }
      ChannelUi.button(this, list, "查看收件与导出", () -> startActivity(new Intent(this, ReceivedFilesActivity.class).putExtra("peer", peer)));
      // Posted so that scrolling happens after layout: it either follows to the bottom or restores
      // the earlier offset.
      scroll.post(() -> { if(follow) scroll.fullScroll(View.FOCUS_DOWN); else scroll.scrollTo(0,y); }); return;
    }
    // The query is lowercased with Locale.ROOT and matched against the device name plus its peer
    // id.
    String q=search.getText().toString().trim().toLowerCase(Locale.ROOT); int shown=0;
    if(tab.equals("devices")) {
      renderReceiveRequests();
      JSONObject own=DeviceTimeline.object(DeviceTimeline.object(snapshot,"card"),"body");
      String ownName=own.optString("name","这台设备");
      // The local device card also matches on the owner id, and an empty query always shows it.
      if(q.isEmpty() || (ownName+" "+owner).toLowerCase(Locale.ROOT).contains(q)) {
        ChannelUi.text(this, list, "我的设备", 18);
        LinearLayout mine=ChannelUi.card(this, list); mine.setBackground(ChannelUi.background(this,0xffebf1e2));
        TextView nameText=ChannelUi.text(this, mine, ownName+"  ·  本机已就绪", 17); nameText.setTextColor(ChannelUi.INK);
        // Math.min keeps substring in range when owner is shorter than eight characters, including
        // while it is still empty.
        ChannelUi.text(this, mine, "此设备 · "+owner.substring(0,Math.min(8,owner.length())), 12);
        ChannelUi.entry(this, mine, "管理我的共享", "查看自己的内容向谁开放", ()->startActivity(new Intent(this, ProvidedFoldersActivity.class)));
      }
      ChannelUi.text(this, list, "已连接与历史设备", 18);
    }
    for(DeviceTimeline.Device d: devices) {
      // && binds tighter than ||. A device is skipped on the files tab if it has no files, on the
      // messages tab if it has no messages, or on any tab if the query does not match.
      if(tab.equals("files") && !d.files || tab.equals("messages") && !d.messages || !(d.name+" "+d.peer).toLowerCase(Locale.ROOT).contains(q)) continue; shown++; LinearLayout card=ChannelUi.card(this, list);
      String presence=ChannelUi.presence(snapshot, d.peer); ChannelUi.entry(this, card, d.name+"  ·  "+presence, (d.enabled?"已连接 / 已记住":"历史设备 · 未启用")+" · "+d.peer.substring(0,8), ()->choose(d.peer));
      // The preview is the last row, shown as its file title or its text.
      if(!d.rows.isEmpty()) { JSONObject last=d.rows.get(d.rows.size()-1); ChannelUi.text(this, card, (last.optBoolean("out")?"我：":"")+(last.optString("type").equals("file")?"文件 · "+last.optString("title"):last.optString("text")), 13); }
    }
    // shown counts only listed devices, so the empty notice can appear on the devices tab
    // alongside the local device card.
    if(shown==0) { ChannelUi.text(this, list, tab.equals("devices")?"还没有连接过设备":tab.equals("files")?"还没有文件往来":"还没有消息往来", 20); ChannelUi.text(this, list, "在设备页连接设备后，就可以发送文件和消息。", 14); }
  }

  private void renderReceiveRequests() {
    ChannelUi.text(this, list, "等待接收", 18);
    org.json.JSONArray requests = DeviceTimeline.array(receive, "requests"); int shown=0;
    for(int i=0;i<requests.length();i++) {
      // Only pending and accepted requests are listed.
      JSONObject r=requests.optJSONObject(i); if(r==null) continue; String state=r.optString("state"); if(!state.equals("pending") && !state.equals("accepted")) continue; shown++;
      String from=r.optString("peer"), key=r.optString("key"); JSONObject m=DeviceTimeline.object(r,"manifest"); String sender="设备 "+from.substring(0,Math.min(8,from.length()));
      // A known device name replaces the short id; if several devices match, the last one wins.
      for(DeviceTimeline.Device d: devices) if(d.peer.equals(from)) sender=d.name; String name=m.optString("name","文件"), info="来自 "+sender+" · "+m.optLong("size")+" 字节";
      LinearLayout card=ChannelUi.card(this, list); card.setBackground(ChannelUi.background(this,0xfffbf9f1)); TextView title=ChannelUi.text(this, card, name, 17); title.setTextColor(ChannelUi.INK); ChannelUi.text(this, card, info, 12);
      // A pending request needs confirmation in a dialog before it is accepted.
      if(state.equals("pending")) ChannelUi.primary(this, ChannelUi.button(this, card, "接收本次", () -> new AlertDialog.Builder(this).setTitle("接收本次文件").setMessage(name+"\n\n"+info+"\n\n仅接收本次，不会自动永久授权或开放其他内容。").setNegativeButton("取消",null).setPositiveButton("接收本次",(dialog,item)->decide(key,true)).show()));
      else ChannelUi.text(this, card, "已同意，等待发送方开始", 13);
      // The same button declines a pending request or withdraws an accepted one, in both cases
      // after confirmation.
      ChannelUi.button(this, card, state.equals("pending")?"拒绝":"取消本次接收", () -> new AlertDialog.Builder(this).setTitle("取消这次发送？").setMessage(name).setNegativeButton("返回",null).setPositiveButton("确认",(dialog,item)->decide(key,false)).show());
    }
    if(shown==0) ChannelUi.text(this, list, "暂无待接收文件。新的发送请求会出现在这里。", 13);
  }
  /**
   * always is sent as false, so every decision covers this request only.
   */
  private void decide(String key, boolean accept) { try { command(new JSONObject().put("action","receive_decide").put("key",key).put("accept",accept).put("always",false)); } catch(Exception e){ status.setText(e.getMessage()); } }
  private void scrollLatest(){ root.post(() -> ((ScrollView)root.getParent()).fullScroll(View.FOCUS_DOWN)); }
  /**
   * Back closes an open chat first and leaves the screen only from list mode.
   */
  @Override public void onBackPressed(){ if(!peer.isEmpty()){ saveDraft(); peer=""; render(); } else super.onBackPressed(); }
  /**
   * Clearing rendered makes the first refresh after resume redraw the screen; the ticker runs
   * right away.
   */
  @Override public void onResume(){ super.onResume(); visible=true; rendered=""; handler.post(ticker); }
  /**
   * The draft is saved before visible drops, and removing the callback stops the ticker loop.
   */
  @Override public void onPause(){ saveDraft(); visible=false; handler.removeCallbacks(ticker); super.onPause(); }
  @Override protected void onSaveInstanceState(Bundle out){ out.putString("peer", peer); super.onSaveInstanceState(out); }
  /**
   * After shutdown the executor rejects new work, and refresh checks isShutdown to return early.
   */
  @Override public void onDestroy(){worker.shutdown(); super.onDestroy();}
  /**
   * Reschedules itself only while visible, so onPause and the visible flag together end the loop.
   */
  private final Runnable ticker=new Runnable(){public void run(){if(visible){refresh(false); handler.postDelayed(this,5000);}}};
}
