/*
 * Android screen for choosing an always-online contact computer to hold this device's messages
 * while it is offline, and for choosing which senders that computer may store messages for. Every
 * action is a JSON command run on a background thread through NativeBridge.messages. Each
 * successful reply replaces the held state and rebuilds the list below the fixed header. Only one
 * command runs at a time and the others queue in order, except that a snapshot requested during
 * work is dropped. While the screen is in the foreground, a snapshot is refreshed every ten
 * seconds.
 */
package com.galmetra.channel;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MailboxActivity extends Activity {
    private LinearLayout root, list;
    private TextView status;
    private JSONObject current;
    /**
     * host is the chosen spinner entry, where an empty string means the placeholder is selected.
     * intent is a request id that is kept while the host-plus-senders choice (intentSelection)
     * stays the same, so pressing the button again resends the same id.
     */
    private String host = "", intent = "", intentSelection = "";
    private Spinner hosts;
    /**
     * Keeps the checkbox choices across rebuilds of the list. It can hold peers that are no longer
     * listed; those are filtered out when a request is made.
     */
    private final HashSet<String> senders = new HashSet<>();
    private final ArrayDeque<JSONObject> pending = new ArrayDeque<>();
    private final Handler timer = new Handler(Looper.getMainLooper());
    /**
     * busy is true from the moment a command is sent until its reply is handled on the UI thread.
     */
    private boolean busy, visible;
    // 前台且空闲时每 10 秒刷新一次快照
    private final Runnable poll = new Runnable(){public void run(){
        // The runnable reposts itself on every run, even when it skips the request, so the chain
        // only ends when onPause removes it.
        if(visible&&!busy)request(command("snapshot"));timer.postDelayed(this,10000);
    }};

    @Override public void onCreate(Bundle state){
        super.onCreate(state);
        ScrollView scroll=new ScrollView(this);root=new LinearLayout(this);root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(24,24,24,40);scroll.addView(root);setContentView(scroll);
        ChannelUi.text(this,root,"离线信箱",26);
        ChannelUi.text(this,root,"选一台同意代存的常在线电脑。信箱只存密文消息；文件仍从来源设备下载，群消息暂不通过信箱。安卓当前作为收件端。",14);
        status=ChannelUi.text(this,root,"正在读取…",14);
        button(root,"返回",()->finish());button(root,"连接并核对申请",()->request(command("sync")));
        list=new LinearLayout(this);list.setOrientation(LinearLayout.VERTICAL);root.addView(list);
        // The first snapshot fills the list before any polling starts.
        request(command("snapshot"));
    }

    @Override protected void onResume(){
        super.onResume();visible=true;timer.postDelayed(poll,10000);
    }

    @Override protected void onPause(){
        // Removing the callback here means each onResume starts exactly one poll chain.
        visible=false;timer.removeCallbacks(poll);super.onPause();
    }

    private interface Work {
        void run()throws Exception;
    }

    /**
     * Any exception from the action is shown in the status line instead of crashing the click
     * handler.
     */
    private void button(LinearLayout parent,String title,Work work){ChannelUi.button(this,parent,title,()->{try{work.run();}catch(Exception e){status.setText(e.getMessage());}});}

    private static JSONObject command(String action){JSONObject v=new JSONObject();try{v.put("action",action);}catch(JSONException ignored){}return v;}

    private String name(String peer){
        JSONObject contact=current.optJSONObject("state").optJSONObject("contacts").optJSONObject(peer);
        // Shows the contact's card name, or a generic label for an unknown peer, plus the last six
        // characters of the id. For example, id "ab12cd34ef56" ends in "· 34ef56". Ids shorter
        // than six characters are shown in full.
        return (contact==null?"设备":contact.optJSONObject("card").optJSONObject("body").optString("name"))+" · "+peer.substring(Math.max(0,peer.length()-6));
    }

    private void request(JSONObject command){
        // While busy, a snapshot is simply dropped because the next poll repeats it; any other
        // command waits in the queue.
        if(busy){if(!command.optString("action").equals("snapshot"))pending.addLast(command);return;}busy=true;
        status.setText(command.optString("action").equals("sync")?"正在连接并核对…":"正在读取或保存…");
        new Thread(()->{
            try{JSONObject reply=new JSONObject(NativeBridge.messages(getFilesDir().getAbsolutePath(),command.toString()));
                // busy is cleared before next() so that the queued command can be dispatched.
                runOnUiThread(()->{busy=false;if(!reply.optBoolean("ok")){status.setText("未完成，申请及旧收件地址保留："+reply.optString("error"));}
                    else{current=reply;status.setText(MessageConversations.object(MessageConversations.object(reply,"state"),"mailbox_setup").optString("status").equals("pending")?"申请保存在本机，代收电脑批准后自动启用。":"已更新");try{render();}catch(Exception e){status.setText(e.getMessage());}
                        // After a setup request is stored, a sync is queued so the chosen computer
                        // is contacted.
                        if(command.optString("action").equals("mailbox_setup"))pending.addLast(command("sync"));}
                    // The queue is drained after both success and failure replies.
                    next();});
            }catch(Exception e){runOnUiThread(()->{busy=false;status.setText("结果未确认，原申请保留："+e.getMessage());next();});}
        },"channel-mailbox").start();
    }

    private void next(){if(!pending.isEmpty())request(pending.removeFirst());}

    private void render()throws Exception{
        list.removeAllViews();JSONObject state=current.getJSONObject("state");
        String address=state.optString("mailbox","");
        // optString turns a JSON null into the text "null", so that value counts as no mailbox.
        if(address.equals("null"))address="";
        ChannelUi.text(this,list,address.isEmpty()?"当前消息保存在发送方本机，尚未设置代收电脑。":"当前代收电脑："+name(address),16);
        // Sending a null node clears the current receiving address.
        if(!address.isEmpty())button(list,"停用我的代收地址",()->request(command("mailbox").put("node",JSONObject.NULL)));
        JSONObject setup=state.optJSONObject("mailbox_setup");
        if(setup!=null){String label=switch(setup.optString("status")){case "approved"->"已批准并启用";case "denied"->"代收电脑已拒绝";case "expired"->"申请已到期";case "revoked"->"代存授权已撤销";default->"等待连接或等待代收电脑批准";};
            ChannelUi.text(this,list,name(setup.optString("node"))+"："+label,17);
            if(setup.optString("status").equals("approved"))ChannelUi.text(this,list,"已获准代收 "+setup.getJSONArray("approved_senders").length()+" / "+setup.getJSONArray("senders").length()+" 台发送设备。",14);
            if(setup.optString("status").equals("pending")){ChannelUi.text(this,list,"申请到期："+MessageConversations.time(setup.optLong("expires")),14);button(list,"取消本机等待",()->request(command("mailbox_setup_cancel")));}}
        ArrayList<String>peers=new ArrayList<>();ArrayList<String>labels=new ArrayList<>();labels.add("选择常在线电脑");JSONObject contacts=state.getJSONObject("contacts");
        // Only contacts whose device entry is enabled are offered as hosts and senders.
        for(java.util.Iterator<String>it=contacts.keys();it.hasNext();){String peer=it.next();if(MessageConversations.device(current,peer).enabled){peers.add(peer);labels.add(name(peer));}}
        ChannelUi.text(this,list,"代收电脑",18);hosts=new Spinner(this);hosts.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,labels));root.setFocusableInTouchMode(true);list.addView(hosts);
        // Spinner position 0 is the placeholder, so peer positions are shifted by one. A host that
        // is no longer listed gives indexOf -1, which becomes position 0.
        hosts.setSelection(host.isEmpty()?0:Math.max(0,peers.indexOf(host)+1));hosts.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            public void onItemSelected(AdapterView<?> parent,View view,int at,long id){host=at==0?"":peers.get(at-1);}public void onNothingSelected(AdapterView<?> parent){}});
        ChannelUi.text(this,list,"谁发来的消息可以代存",18);
        for(String peer:peers){CheckBox row=new CheckBox(this);row.setText(name(peer));row.setChecked(senders.contains(peer));
            row.setOnCheckedChangeListener((view,checked)->{if(checked)senders.add(peer);else senders.remove(peer);});list.addView(row);}
        button(list,"向这台电脑申请代收",()->{if(host.isEmpty()){status.setText("请选择代收电脑");return;}ArrayList<String>selected=new ArrayList<>();for(String peer:senders)if(peers.contains(peer))selected.add(peer);Collections.sort(selected);
            // Example: host "h1" with senders [a, b] gives "h1[a, b]". Because the list is sorted,
            // the same choice always yields the same string, and a new id is generated only when
            // that string changes.
            if(selected.isEmpty()){status.setText("请选择允许代存的发送设备");return;}String choice=host+selected;if(!choice.equals(intentSelection)){intentSelection=choice;intent=UUID.randomUUID().toString().replace("-","");}
            request(command("mailbox_setup").put("node",host).put("senders",new JSONArray(selected)).put("id",intent));});
        JSONArray errors=current.optJSONArray("errors");if(errors!=null)for(int i=0;i<errors.length();i++)ChannelUi.text(this,list,errors.optString(i),14);
        ChannelUi.text(this,list,"在代收电脑的“设置 → 离线信箱”开启代存，勾选并批准该申请。申请一天内可处理；单条消息七天后停止投递，原始记录保留。",14);
        // A missing identity_active field counts as active.
        if(!current.optBoolean("identity_active",true))ChannelUi.text(this,list,"本机人员身份已撤销，网络收发已停止。",16);
    }
}
