/*
 * Drives one Android screen that shows either conversations or confirmed devices, chosen by the
 * "view" extra, over state held by a native message store. Every command goes through request,
 * which calls NativeBridge.messages on a worker thread one command at a time and queues any
 * command that arrives while another is running. On success it replaces current with the response
 * and rebuilds the views through render. A 250 ms ticker, running only between onResume and
 * onPause, sends pending pairing requests, periodic syncs and download ticks. Drafts are saved to
 * MessageDraftStore on every edit, and clearing is attempted only after a send response reports
 * ok.
 */
package com.galmetra.channel;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONObject;

public final class MessagesActivity extends Activity {
    private LinearLayout root;
    private LinearLayout list;
    private TextView status;
    private TextView pairStatus;
    /**
     * Last successful native response. render, compose, showCard and hasReadyDownload read it, and
     * it stays null until the first ok reply.
     */
    private JSONObject current;
    private boolean deviceView;
    /**
     * Earliest wall-clock millisecond at which the ticker may resend the stored pairing link.
     */
    private long pairNext;
    /**
     * True from the moment request starts a worker until its result is handled on the UI thread.
     * While it is set, new commands wait in pending and the ticker sends nothing.
     */
    private boolean busy;
    private final ArrayDeque<JSONObject> pending = new ArrayDeque<>();
    /**
     * Time of the last finished sync, successful or not. The ticker starts another one once 15000
     * ms have passed.
     */
    private long lastSync;
    private boolean visible;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable ticker = new Runnable() { public void run() {
        // Once the screen is paused, the tick returns without reposting itself, so the loop stops
        // until onResume posts it again.
        if (!visible) return;
        if (!busy) {
            String link = getSharedPreferences("device-pairing", MODE_PRIVATE).getString("pending", "");
            // The link expires at the "until" time written by confirmPair, 600000 ms after
            // confirmation. A link confirmed at t=0 is dropped on the first tick after t=600000,
            // and the user is asked to scan again.
            if (!link.isEmpty() && System.currentTimeMillis() > getSharedPreferences("device-pairing", MODE_PRIVATE).getLong("until", 0)) {
                getSharedPreferences("device-pairing", MODE_PRIVATE).edit().putString("pending", "").commit();
                pairStatus.setText("配对等待已到期，请重新扫码");
                link = "";
            }
            // At most one command per tick, in priority order: a pair request (throttled to one
            // per 15 s), then a sync if 15 s have passed, then a download tick when a task is due.
            // Each of these sets busy, so later ticks skip until the reply arrives.
            if (!link.isEmpty() && System.currentTimeMillis() >= pairNext) {
                pairNext = System.currentTimeMillis() + 15000;
                request(obj("action","pair_request","link",link));
            } else if (System.currentTimeMillis() - lastSync > 15000) {
                lastSync = System.currentTimeMillis();
                request(obj("action","sync"));
            } else if (hasReadyDownload()) request(obj("action","download_tick"));
        }
        handler.postDelayed(this, 250); }};

    /**
     * Returns true when any download task is queued or retrying and its "next" time, in seconds,
     * has been reached. A task with next=1000 counts once currentTimeMillis()/1000 is 1000 or
     * more.
     */
    private boolean hasReadyDownload() {
        if (current == null) return false;
        JSONObject tasks = current.optJSONObject("downloads");
        if (tasks == null) return false;
        Iterator<String> keys = tasks.keys();
        while (keys.hasNext()) {
            JSONObject task = tasks.optJSONObject(keys.next());
            String state = task.optString("state");
            if ((state.equals("queued") || state.equals("retry")) &&
                task.optLong("next") <= System.currentTimeMillis() / 1000) return true;
        }
        return false;
    }

    /**
     * Builds the whole screen once. The static buttons come first, then the advanced panel, then
     * the list that render fills, and finally a snapshot request loads the initial state.
     */
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        NativeBridge.initialize(getApplicationContext());
        // Only the exact extra "devices" selects the device view. A missing or different extra
        // gives the messages view.
        deviceView = "devices".equals(getIntent().getStringExtra("view"));
        root = ChannelUi.screen(this, deviceView ? "设备" : "消息",
            deviceView ? "记住设备，分别授权你提供的内容。" : "查看会话与内容更新，发给联系人或指定设备。",
            deviceView ? 3 : 1); draftStore = new MessageDraftStore(getSharedPreferences("message-drafts-v1", MODE_PRIVATE));
        // ChannelUi.screen places root inside a ScrollView. latest and render scroll that parent
        // directly.
        pageScroll = (ScrollView) root.getParent();
        status = new TextView(this); root.addView(status);
        button(root,"连接并补收",()->request(obj("action","sync")));
        pairStatus = new TextView(this); root.addView(pairStatus);
        if (deviceView) {
            button(root,"人员与设备归属",()->startActivity(new Intent(this, PeopleActivity.class)));
            button(root,"扫码添加电脑",this::scanDevice);
            button(root,"输入设备配对链接",()->input("电脑设备页面中的配对链接","",this::confirmPair));
            // Refuses while a request is running. Otherwise it blanks the stored link, which stops
            // the ticker's pair requests, but it leaves existing device relations alone.
            button(root, "停止等待配对", () -> {
                if (busy) status.setText("当前请求结束后再停止等待");
                else { getSharedPreferences("device-pairing", MODE_PRIVATE)
                    .edit().putString("pending", "").commit();
                    pairStatus.setText("已停止等待；已有设备关系不会删除"); }
            });
        }
        // Collapsed panel holding the address-card and mailbox options. The button below toggles
        // it between GONE and VISIBLE.
        final LinearLayout advanced = new LinearLayout(this); advanced.setOrientation(LinearLayout.VERTICAL); advanced.setVisibility(View.GONE);
        button(root,"高级连接与离线设置",()->advanced.setVisibility(advanced.getVisibility()==View.GONE?View.VISIBLE:View.GONE));
        root.addView(advanced);
        button(advanced,"我的地址卡",this::showCard);
        button(advanced,"离线信箱 · 选择代收电脑",
            ()->startActivity(new Intent(this, MailboxActivity.class)));
        button(advanced,"添加设备地址卡",()->input("粘贴对方地址卡","",v->{
            // The pasted text must parse as JSON with a body carrying name and node. Anything else
            // throws and is shown through error before a dialog appears.
            try { JSONObject card = new JSONObject(v), b = card.getJSONObject("body");
                new android.app.AlertDialog.Builder(this).setTitle("核对设备身份")
                    .setMessage(b.getString("name")+"\n"+b.getString("node")+"\n仅允许消息往来，不授予文件访问权限。")
                    .setPositiveButton("确认添加",(d,w)-> { try { request(new JSONObject().put("action","contact").put("card",card).put("enabled",true)); } catch(Exception e){error(e);}})
                    .setNegativeButton("取消",null).show(); }
            catch(Exception e){error(e);}}));
        if (!deviceView) { button(root,"发送消息",this::compose); button(root,"群聊",()->startActivity(new Intent(this, GroupsActivity.class))); }
        // The prefill reads current when the button is tapped, not when it is built. An empty
        // entry is sent as node "" after trimming.
        button(advanced,"设置我的离线信箱",()->input("代收节点完整 ID，留空停用",
            current!=null?current.optJSONObject("state").optString("mailbox",""):"",
            v->request(obj("action","mailbox","node",v.trim()))));
        list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL);
        root.addView(list); request(obj("action","snapshot"));
    }
    /**
     * The ScrollView that wraps root, cached in onCreate.
     */
    private ScrollView pageScroll;

    private MessageDraftStore draftStore;

    /**
     * The open compose editor plus the owner and conversation under which its text is stored. It
     * is null when no editor is open.
     */
    private EditText draftEditor; private String draftEditorOwner, draftEditorKey;
    private boolean showTransferHistory;
    /**
     * Conversation key used by the previous render. Comparing it with conversationKey tells render
     * that the user switched views.
     */
    private String renderedConversation;
    /**
     * Incremented by every render, so a deferred scroll from an older render can see that it is
     * stale and skip.
     */
    private int renderGeneration;

    /**
     * Request code 31 serves both the camera permission request and the scanner result. Each
     * callback below checks for it.
     */
    private void scanDevice() {
        if (checkSelfPermission(android.Manifest.permission.CAMERA)
                != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{android.Manifest.permission.CAMERA}, 31);
        } else startActivityForResult(new Intent(this, ScannerActivity.class)
            .putExtra("hint", "扫描电脑“设备”页面生成的配对码"), 31);
    }

    private void confirmPair(String link) {
        link = link.trim();
        if (!link.matches("channel://device/[a-z2-7]{52}/[a-f0-9]{32}")) {
            status.setText("请使用电脑设备页面生成的设备配对链接");
            return;
        }
        final String accepted = link;
        new android.app.AlertDialog.Builder(this)
            .setTitle("请求记住这台电脑")
            .setMessage("仅允许消息往来，文件需要另外分享。"
                + "接下来请核对两端确认码，并在电脑确认。\n设备："
                + accepted.split("/")[3])
            .setPositiveButton("请求配对", (d, w) -> {
                // commit writes synchronously and reports failure. Without a saved link, neither
                // the ticker nor the expiry check would know a pairing is pending.
                if (!getSharedPreferences("device-pairing", MODE_PRIVATE).edit()
                        .putString("pending", accepted)
                        .putLong("until",
                            System.currentTimeMillis() + 600000L)
                        .commit()) {
                    status.setText("保存配对请求失败"); return;
                }
                // Pushes the next ticker resend 15 s out, because a request goes out immediately
                // below.
                pairNext = System.currentTimeMillis() + 15000;
                request(obj("action","pair_request","link",accepted));
            }).setNegativeButton("取消", null).show();
    }

    @Override public void onRequestPermissionsResult(int code, String[] p, int[] g) {
        super.onRequestPermissionsResult(code, p, g);
        // Once the user grants the permission, scanDevice runs again and now opens the scanner.
        if (code == 31 && g.length > 0 && g[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) scanDevice();
    }

    @Override protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        if (code == 31 && result == RESULT_OK && data != null)
            confirmPair(data.getStringExtra("link"));
    }
    private void button(LinearLayout p,String s,Runnable r){ChannelUi.button(this,p,s,r);} private void text(LinearLayout p,String s){ChannelUi.text(this,p,s,16);}
    /**
     * Opens a text prompt and passes the typed value to done when OK is pressed. A prefill of the
     * literal text "null", which org.json optString gives for a JSON null, is shown as empty.
     */
    private interface Input{void accept(String v);} private void input(String title,String value,Input done){final EditText e=new EditText(this); e.setText(value.equals("null")?"":value); new android.app.AlertDialog.Builder(this).setTitle(title).setView(e).setPositiveButton("确定",(d,w)->done.accept(e.getText().toString())).setNegativeButton("取消",null).show();}
    /**
     * Shows this device's own card JSON as selectable text, with a button that copies it to the
     * clipboard. It does nothing before the first snapshot.
     */
    private void showCard(){if(current==null)return; String c=current.optJSONObject("card").toString(); TextView t=new TextView(this); t.setText(c); t.setTextIsSelectable(true); t.setPadding(24,24,24,24); new android.app.AlertDialog.Builder(this).setTitle("我的地址卡").setView(t).setPositiveButton("复制",(d,w)->((ClipboardManager)getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("设备地址卡",c))).setNegativeButton("关闭",null).show();}
    /**
     * Key of the open conversation. Null means the conversation list is shown.
     */
    private String conversationKey;
    /**
     * Linear search of the grouped conversations for conversationKey. Returns null when no state
     * is loaded, when the key is null, or when the conversation no longer exists.
     */
    private MessageConversations.Conversation selectedConversation() throws Exception {
        if (current == null) return null;
        for (MessageConversations.Conversation conversation : 
                MessageConversations.groups(current))
            if (conversation.key.equals(conversationKey)) return conversation;
        return null;
    }
    /**
     * Writes the open editor's text under its owner and conversation. It is a no-op when no editor
     * is open, and a failed write is reported in the status line.
     */
    private void saveOpenDraft() { if (draftEditor != null &&
        !draftStore.put(draftEditorOwner, draftEditorKey, draftEditor.getText().toString()))
        status.setText("草稿保存失败，请保留输入并检查本机存储空间"); }
    /**
     * Card of the newest row in the open conversation. render resets it, and it stays null in list
     * or device view.
     */
    private View latestMessage;
    /**
     * Scrolls so the bottom of the newest card sits 16 dp above the viewport bottom, never below
     * 0. With list top 200, card bottom 1800, viewport 1000 and 16 dp = 48 px, it scrolls to 1048.
     */
    private void latest() {
        if (latestMessage != null)
            pageScroll.scrollTo(0, Math.max(0,
                list.getTop() + latestMessage.getBottom() - pageScroll.getHeight()
                    + ChannelUi.dp(this, 16)));
    }
    /**
     * Without an open conversation, offers the ones that have an enabled device. Picking one opens
     * it and calls compose again, which then reaches the recipient choice below.
     */
    private void compose(){try{if(current==null)return; MessageConversations.Conversation selected=selectedConversation();
        if(selected==null){java.util.ArrayList<MessageConversations.Conversation> choices=new java.util.ArrayList<>();
            for(MessageConversations.Conversation candidate:MessageConversations.groups(current))
                if(candidate.devices.values().stream().anyMatch(d->d.enabled))choices.add(candidate);
            if(choices.isEmpty()){status.setText("请先连接一台设备");return;}
            new android.app.AlertDialog.Builder(this).setTitle("选择会话")
                .setItems(choices.stream().map(MessageConversations.Conversation::label).toArray(String[]::new),
                    (d,i)->{conversationKey=choices.get(i).key;try{render();compose();}catch(Exception e){error(e);}}).show();
            return;}
        java.util.ArrayList<MessageConversations.Device> devices=new java.util.ArrayList<>();
        for(MessageConversations.Device d:selected.devices.values()) if(d.enabled)devices.add(d);
        if(devices.isEmpty()){status.setText("这段会话的设备已停用，可以查看历史消息");return;}
        java.util.ArrayList<String> labels=new java.util.ArrayList<>();
        // Person conversations get an extra first entry that targets all of the person's
        // authorised devices. Each enabled device follows as a separate choice.
        if(selected.person)labels.add("此人的已授权设备（"+devices.size()+" 台）");
        for(MessageConversations.Device d:devices)labels.add(d.label());
        final String conversation=selected.key;
        new android.app.AlertDialog.Builder(this).setTitle("选择接收范围")
            .setItems(labels.toArray(new String[0]),(d,i)->{
                // Maps the tapped index back to a device. With a person and devices A and B, the
                // labels are [all, A, B], so tapping 0 sends to the person with no node and
                // tapping 2 targets devices.get(1), which is B.
                final boolean person=selected.person&&i==0; final String to=person?"":devices.get(i-(selected.person?1:0)).node;
                // Drafts are filed under this device's own node and the conversation key, so each
                // local identity keeps its own drafts.
                final String owner=current.optJSONObject("card").optJSONObject("body").optString("node");
                final EditText e=new EditText(this); e.setText(draftStore.get(owner, conversation)); e.setMinLines(3); e.setHint("写一条消息；草稿仅保存在本机");
                // Generated once per editor dialog, so repeated Send taps within the same dialog
                // carry the same id. It is 32 hex characters, the UUID with its hyphens removed.
                final String localId=UUID.randomUUID().toString().replace("-","");
                // Registers this editor as the open one, so onPause and saveOpenDraft can save its
                // text.
                draftEditor = e; draftEditorOwner = owner; draftEditorKey = conversation;
                e.addTextChangedListener(new TextWatcher() {
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                    // Every edit persists the whole text at once, so a crash or pause loses at
                    // most the current keystroke.
                    public void onTextChanged(CharSequence s, int start, int before, int count) { saveOpenDraft(); }
                    public void afterTextChanged(Editable s) {}
                });
                android.app.AlertDialog editor = new android.app.AlertDialog.Builder(this)
                    .setTitle("发给 "+labels.get(i)).setView(e).setPositiveButton("发送",null)
                    .setNegativeButton("取消",(x,y)->saveOpenDraft()).create();
                editor.setOnCancelListener(x->saveOpenDraft());
                // Only the dialog that still owns draftEditor clears it. That way an older editor
                // closing late cannot detach a newer one.
                editor.setOnDismissListener(x->{ if (draftEditor == e) { saveOpenDraft(); draftEditor = null; } });
                // The Send click handler is attached after show, replacing the default one.
                // Validation failures therefore keep the dialog open, and only an explicit dismiss
                // closes it.
                editor.setOnShowListener(x->editor.getButton(android.app.AlertDialog.BUTTON_POSITIVE)
                    .setOnClickListener(v->{try{
                        String typed=e.getText().toString();
                        // The draft is written before sending. If the send fails or its result is
                        // unknown, the text is still stored.
                        if (!draftStore.put(owner, conversation, typed)) {
                            e.setError("草稿保存失败，请检查本机存储空间"); return;
                        }
                        if(typed.trim().isEmpty()) { e.setError("请填写消息内容"); return; }
                        JSONObject p=new JSONObject().put("ui_conversation",conversation).put("ui_owner",owner)
                            .put("content",new JSONObject().put("title","消息").put("text",typed)
                                .put("resource",JSONObject.NULL).put("version",JSONObject.NULL));
                        if(person){
                            // Person conversation keys carry a fixed 7-character prefix before the person id.
                            String targetId=conversation.substring(7);
                            // The person's roster is this device's own one when the target is its
                            // own person id, otherwise the entry under known. A missing roster
                            // throws and is reported, and its revision is sent with the message.
                            JSONObject people=current.getJSONObject("people");
                            JSONObject own=people.optJSONObject("own");
                            JSONObject roster;
                            if(own!=null&&targetId.equals(own.getJSONObject("body").optString("person")))roster=own;
                            else roster=people.getJSONObject("known").getJSONObject(targetId);
                            p.put("action","send_person").put("person",targetId)
                                .put("revision",roster.getJSONObject("body").getLong("revision")).put("id",localId);
                        } else {
                            MessageConversations.Device target =
                                MessageConversations.device(current, to);
                            // Looks the device up again at send time. If it was disabled or moved
                            // to another conversation since the dialog opened, the send is dropped
                            // and the saved draft stays.
                            if (!target.enabled || !conversation.equals(target.key)) {
                                status.setText("收件设备已停用或归属已变化，草稿已保留");
                                editor.dismiss(); return;
                            }
                            p.put("action","send").put("to",to);}
                        request(p);editor.dismiss();
                    }catch(Exception ex){error(ex);}}));
                editor.show();
            }).show();}catch(Exception x){error(x);}}

    /**
     * Runs one command on the "channel-messages" thread and handles the reply on the UI thread.
     * busy and pending are only touched on the UI thread, so commands run one after another in
     * arrival order.
     */
    private void request(JSONObject command) {
        if (busy) {
            pending.addLast(command);
            status.setText("操作已排队，当前分块结束后生效");
            return;
        }
        busy = true;
        boolean sync = command.optString("action").equals("sync");
        status.setText(sync ? "正在连接并补收…" : "正在保存…");
        new Thread(() -> {
            try {
                JSONObject response = new JSONObject(NativeBridge.messages(
                    getFilesDir().getAbsolutePath(), command.toString()));
                // The folder snapshot is fetched only after an ok reply. Its tasks are attached as
                // folder_tasks only if that second call is also ok.
                if (response.optBoolean("ok")) {
                    JSONObject folders = new JSONObject(NativeBridge.messages(
                        getFilesDir().getAbsolutePath(), "{\"action\":\"folder_snapshot\"}"));
                    if (folders.optBoolean("ok")) response.put("folder_tasks", folders.getJSONObject("tasks"));
                }
                runOnUiThread(() -> {
                    busy = false;
                    if (command.optString("action").equals("sync"))
                        lastSync = System.currentTimeMillis();
                    // An error reply leaves current and the views unchanged. Send failures add a
                    // warning, because the draft was not cleared and the message may still have
                    // been stored.
                    if (!response.optBoolean("ok")) {
                        status.setText((command.optString("action").equals("send")
                            || command.optString("action").equals("send_person")
                            ? "未确认本机保存结果，草稿已保留；请先补收并检查记录再重发。\n"
                            : "") + response.optString("error"));
                        runPending();
                        return;
                    }
                    current = response;
                    render();
                    // Until approval, the confirmation code is shown for the user to check against
                    // the computer. Approval blanks the stored link, which ends the ticker's
                    // retries.
                    JSONObject pairing = response.optJSONObject("pairing");
                    if (pairing != null) {
                        boolean approved = pairing.optBoolean("approved");
                        pairStatus.setText(approved ? "配对完成，已记住电脑"
                            : "确认码：" + pairing.optString("code") + "\n请核对电脑上的确认码并点击确认配对");
                        if (approved) getSharedPreferences("device-pairing", MODE_PRIVATE).edit()
                            .putString("pending", "").commit();
                    }
                    String action = command.optString("action");
                    if (action.equals("send") || action.equals("send_person")) {
                        // Asks the draft store to clear the draft for the sending owner and
                        // conversation, passing the text that was sent. A false result is reported
                        // but does not undo the send.
                        if (!draftStore.clearIfMatches(command.optString("ui_owner"),
                                command.optString("ui_conversation"),
                                command.optJSONObject("content").optString("text")))
                            status.setText("消息已保存，但草稿清理失败");
                        // The sync goes to the front of the queue, so runPending() starts it first
                        // and the queued commands keep their order.
                        pending.addFirst(obj("action","sync"));
                    }
                    // Each finished command starts the next queued one, so one call keeps the
                    // queue draining.
                    runPending();
                });
            } catch (Exception exception) {
                runOnUiThread(() -> {
                    busy = false;
                    if (command.optString("action").equals("sync"))
                        lastSync = System.currentTimeMillis();
                    error(exception);
                    runPending();
                });
            }
        }, "channel-messages").start();
    }

    /**
     * Starts only the head of the queue. The remaining commands follow one by one as each reply is
     * handled.
     */
    private void runPending() {
        if (!pending.isEmpty()) request(pending.removeFirst());
    }
    /**
     * Builds a JSON object from alternating keys and values. With an odd count, the final
     * pairs[i+1] throws, the catch swallows it, and the last key is left out.
     */
    private JSONObject obj(String... pairs){JSONObject o=new JSONObject();try{for(int i=0;i<pairs.length;i+=2)o.put(pairs[i],pairs[i+1]);}catch(Exception ignored){}return o;}
    private void render(){try{
        // Scroll position and anchor are captured before the list is cleared, because once the
        // views are removed their positions are gone.
        int myGeneration=++renderGeneration;
        int scroll=pageScroll.getScrollY();
        boolean wasConversation=!Objects.equals(renderedConversation, conversationKey);
        int content=latestMessage==null?0:list.getTop()+latestMessage.getBottom();
        // Follow the newest message when the conversation changed or the reader was already at the bottom.
        boolean nearLatest=wasConversation||latestMessage==null||scroll<=content
            &&scroll+pageScroll.getHeight()>=content-ChannelUi.dp(this,48);
        String anchor=null; int offset=0;
        // The anchor is the first message card whose bottom is below the scroll top, meaning at
        // least partly visible. offset is its top relative to the viewport and is negative when
        // the card is partly scrolled past.
        for(int i=0;i<list.getChildCount();i++){
            android.view.View child=list.getChildAt(i);
            if(child.getContentDescription()!=null&&list.getTop()+child.getBottom()>scroll)
            {anchor=child.getContentDescription().toString();offset=list.getTop()+child.getTop()-scroll;break;}
        }
        String savedAnchor=anchor; int savedOffset=offset;
        latestMessage=null; list.removeAllViews();
        // An errors array from the store replaces the success text. getJSONObject throws when
        // state or its incoming object is missing, and the catch at the end shows that exception
        // instead.
        org.json.JSONArray errors=current.optJSONArray("errors");status.setText(errors!=null&&errors.length()>0?errors.join("\n"):"已保存，消息状态已更新");JSONObject state=current.getJSONObject("state");state.getJSONObject("incoming");
        if(!deviceView){renderConversations(state); renderedConversation=conversationKey;
            // Scrolling is deferred with post so it reads positions from the rebuilt list. The
            // generation check drops the work if another render has started since.
            pageScroll.post(()->{if(myGeneration!=renderGeneration)return;
                // Going back to the list starts at the top. Staying in a conversation either
                // follows the newest message or puts the anchored card back at its old offset, and
                // falls back to the old scroll value when the anchor is gone.
                if(wasConversation&&conversationKey==null)pageScroll.scrollTo(0,0);
                else if(conversationKey!=null&&nearLatest)latest();
                else{int restored=scroll; for(int i=0;savedAnchor!=null&&i<list.getChildCount();i++){
                    android.view.View child=list.getChildAt(i);
                    if(savedAnchor.equals(child.getContentDescription())){restored=list.getTop()+child.getTop()-savedOffset;break;}}
                    pageScroll.scrollTo(0,restored);}});}
        if(deviceView){
        text(list,"已确认的设备");
        text(list,"在线表示最近90秒通信成功；暂时离线也可能是网络不通。可点“连接并补收”重新检查。");
        JSONObject contacts=state.getJSONObject("contacts");
        // One entry per contact with name and presence, or "stopped" when disabled. The toggle
        // sends the same card with enabled inverted.
        for(java.util.Iterator<String> i=contacts.keys();i.hasNext();){JSONObject c=contacts.getJSONObject(i.next()),card=c.getJSONObject("card");
            text(list,card.getJSONObject("body").optString("name")+" · "+(c.optBoolean("enabled")?ChannelUi.presence(current,card.getJSONObject("body").optString("node")):"已停用"));
            button(list,"查看设备身份",()->new android.app.AlertDialog.Builder(this).setTitle("设备身份")
                .setMessage(card.optJSONObject("body").optString("node"))
                .setPositiveButton("关闭",null).show());
            button(list,c.optBoolean("enabled")?"停止消息往来":"恢复消息往来",()->{try{
                request(new JSONObject().put("action","contact").put("card",card).put("enabled",!c.optBoolean("enabled")));
            }catch(Exception ex){error(ex);}});}}
    }catch(Exception e){error(e);}}
    private void renderConversations(JSONObject state) throws Exception {
        java.util.ArrayList<MessageConversations.Conversation> conversations=
            MessageConversations.groups(current);
        MessageConversations.Conversation selected=selectedConversation();
        // A conversation that vanished after a state change closes itself. Its draft stays stored
        // under the old key.
        if(conversationKey!=null&&selected==null){text(list,"会话归属已变化，请重新选择；草稿保留在原会话。");conversationKey=null;}
        if(selected==null){
            text(list,"会话"); if(conversations.isEmpty())text(list,"连接设备后即可开始会话");
            for(MessageConversations.Conversation conversation:conversations){
                LinearLayout card=ChannelUi.card(this,list);
                button(card,conversation.label()+(conversation.unread>0?" · "+conversation.unread+" 未读":""),
                    ()->{conversationKey=conversation.key;try{render();}catch(Exception e){error(e);}});
                text(card,(conversation.person
                    ? conversation.devices.size()+" 台已确认归属设备"
                    : "指定设备")+(conversation.last>0
                        ? " · "+MessageConversations.time(conversation.last) : " · 尚无消息"));
                if(!conversation.rows.isEmpty()){
                    MessageConversations.Row row=conversation.rows.get(conversation.rows.size()-1);
                    // Previews the last row, cut to 80 characters plus an ellipsis. A
                    // 100-character text shows its first 80 characters followed by "…".
                    String preview=row.value.getJSONObject("content").optString("text");
                    text(card,(row.outgoing?"我：":"")+(preview.length()>80
                        ? preview.substring(0,80)+"…" : preview));
                }
            }
        } else {
        button(list,"返回会话列表",()->{conversationKey=null;try{render();}catch(Exception e){error(e);}});
        ChannelUi.text(this,list,selected.label(),20);button(list,"回到最新消息",this::latest); text(list,selected.person
            ? "默认发给此人的已配对设备，也可指定一台；新增设备不补发旧消息。"
            : "这段会话对应一台设备。");
        if(selected.rows.isEmpty())text(list,"还没有消息");
        for(MessageConversations.Row row:selected.rows){
            JSONObject content=row.value.getJSONObject("content");LinearLayout card=ChannelUi.card(this,list);
            // Only the last row's card becomes latestMessage, which latest and the near-bottom
            // test measure.
            if (row == selected.rows.get(selected.rows.size() - 1))
                latestMessage = card;
            // The content description works as a stable id that render uses to find the same
            // message again after rebuilding.
            card.setContentDescription("消息 " + row.id);
            MessageConversations.Device device=MessageConversations.device(current,row.node);
            String sender;
            if (row.outgoing)
                sender = "我 · " + current.getJSONObject("card")
                    .getJSONObject("body").optString("name");
            else sender = !device.person ? device.label()
                : device.personName + " · " + device.label();
            text(card,sender+" · "+MessageConversations.time(row.body.optLong("created")));
            ChannelUi.text(this,card,content.optString("title"),18);text(card,content.optString("text"));
            // Person sends show their per-device plan status, other outgoing rows show their
            // delivery status, and incoming rows show whether they are read.
            String stateText = row.plan != null ? MessageConversations.personStatus(current,row.plan)
                : row.outgoing ? MessageConversations.status(row.value) : row.value.optBoolean("read")?"已读":"未读";
            text(card,stateText); if(row.plan!=null)text(card,MessageConversations.personDetail(current,row.plan)); else if(row.outgoing)text(card,MessageConversations.statusDetail(row.value));
            if(!row.outgoing){
                // A resource of the form folder:<32 hex> with a null version is a notice about a
                // shared folder, not a file. substring(7) drops the 7-character "folder:" prefix
                // to get the folder id.
                String resource=content.optString("resource",""); if(content.isNull("version") && resource.matches("folder:[a-f0-9]{32}"))
                    button(card,"打开共享目录",()->startActivity(new Intent(this,FoldersActivity.class)
                        .putExtra("peer",row.node).putExtra("id",resource.substring(7))));
                if(content.isNull("version") && resource.matches("folder:[a-f0-9]{32}"))
                    text(card,"查看当前内容；这条通知不是历史文件快照。");
                // Rows that have both a resource and a version offer to download that exact
                // version and to view the received copy.
                if(!content.isNull("resource")&&!content.isNull("version")){
                    String d=row.node,f=content.getString("resource"),v=content.getString("version");
                    button(card,"下载此版本",()->request(obj("action","download_enqueue","peer",d,"id",f,
                        "version",v,"name",content.optString("title","文件"))));
            button(card,"查看已下载文件",()->{
                try{
                    // The file is addressed through this app's ".received" content authority by
                    // peer, resource and version. Read permission is granted to whichever app the
                    // user picks.
                    android.net.Uri u=android.net.Uri.parse("content://"+getPackageName()
                        +".received/"+d+"/"+f+"/"+v);
                    startActivity(Intent.createChooser(
                        new Intent(Intent.ACTION_VIEW).setDataAndType(u,
                            getContentResolver().getType(u))
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),"查看文件"));
                }catch(Exception e){error(e);}
            });
                }
                if(!row.value.optBoolean("read")) button(card,"标记已读",
                    ()->request(obj("action","read","id",row.id)));
            }
        }
        button(list,"回复此会话",this::compose); text(list,"已收到表示对方设备已接收，不代表对方已阅读。");
        }
        // Counts folder tasks plus download tasks, and shows the toggle only when at least one
        // exists.
        int transfers = MessageConversations.object(current, "folder_tasks").length()
            + MessageConversations.object(current, "downloads").length();
        if (transfers > 0) {
            button(list, (showTransferHistory ? "收起" : "查看")
                + "传输任务（" + transfers + "）", () -> {
                showTransferHistory = !showTransferHistory; render(); });
            if (showTransferHistory) renderTransferHistory(list);
        }
    }
    private void renderTransferHistory(LinearLayout parent) throws Exception {
        JSONObject foldersAll=current.optJSONObject("folder_tasks");
        if(foldersAll!=null&&foldersAll.length()>0){text(parent,"目录传输");
            for(java.util.Iterator<String> keys=foldersAll.keys();keys.hasNext();){
                JSONObject t=foldersAll.getJSONObject(keys.next());LinearLayout m=ChannelUi.card(this,parent);
                ChannelUi.text(this,m,t.optString("name"),18);
                // A folder task reads as done when saved, unfinished when failed, and in transfer
                // when its key matches FolderTransferService.activeKey. Any other task is waiting
                // to continue.
                ChannelUi.text(this,m,(t.optString("state").equals("saved")?"已完成"
                    :t.optString("state").equals("failed")?"未完成"
                    :FolderTransferService.activeKey.equals(t.optString("key"))?"传输中":"待继续")
                    +" · "+(t.optLong("bytes")/1048576.0)+" / "+(t.optLong("size")/1048576.0)+" MiB",13);
                if(!t.optString("error").isEmpty())ChannelUi.text(this,m,t.optString("error"),13);
                button(m,"查看目录任务",()->startActivity(new Intent(this,FoldersActivity.class)
                    .putExtra("peer",t.optString("peer"))));}}
        text(parent,"下载任务");text(parent,"仅下载你已选择的版本。打开本页自动继续；离开后完成当前分块即暂停。暂停操作在当前分块结束后生效。");
        JSONObject downloads=current.optJSONObject("downloads");
        if(downloads!=null)for(Iterator<String> i=downloads.keys();i.hasNext();){String key=i.next();JSONObject d=downloads.getJSONObject(key);String s=d.optString("state");
            text(parent,d.optString("name")+" · "+(s.equals("saved")?"已保存":s.equals("paused")?"已暂停":s.equals("retry")?"等待自动重试":s.equals("failed")?"需手动重试":"等待 / 正在下载")+"\n"+d.optLong("bytes")/1048576.0+" / "+d.optLong("size")/1048576.0+" MiB"+(d.optString("error").isEmpty()?"":"\n"+d.optString("error")));
            // Saved downloads get no button. Paused or failed ones offer resume, and all others
            // offer pause, keyed by the task's map key.
            if(!s.equals("saved"))button(parent,s.equals("paused")||s.equals("failed")?"继续下载":"暂停下载",()->
                request(obj("action",s.equals("paused")||s.equals("failed")?"download_resume":"download_pause","key",key)));}
    }
    /**
     * Every caught failure ends up here and is shown in the status line with its message.
     */
    private void error(Exception e){status.setText("未完成："+e.getMessage());}
    /**
     * The first tick comes 1 s after resuming. onPause removes it, so each resume starts exactly
     * one loop.
     */
    @Override protected void onResume(){super.onResume();visible=true;handler.postDelayed(ticker,1000);}
    /**
     * The open draft is saved before the ticker stops, so leaving the screen keeps typed text.
     */
    @Override protected void onPause(){saveOpenDraft(); visible=false;handler.removeCallbacks(ticker);super.onPause();}
}
