/*
 * Runs a foreground service that sends queued outgoing items one at a time through NativeBridge.
 * Items go either to the computer link saved in preferences or, in file mode, to a peer named in
 * the start intent. A lazily built, process-wide OutgoingQueue keeps the items in queue.json
 * through AtomicFile. Each item is patched to a sending status, then to done, waiting for
 * confirmation, or not finished, depending on the JSON the bridge returns. The static message and
 * busy fields share progress with other code, and the wake lock, executor and notification last
 * for one run and are released in the worker's finally block.
 */
package com.galmetra.channel;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TransferService extends Service {
    private static final String CHANNEL="photo_transfers";
    /**
     * Volatile because the worker thread writes it while other threads read it.
     */
    static volatile String message="选择收件设备和文件";
    /**
     * Set in onStartCommand and cleared only in the worker's finally block, so a start that
     * arrives during a run returns at once and does nothing.
     */
    static volatile boolean busy;
    private static OutgoingQueue store;
    private PowerManager.WakeLock wakeLock;

    static File queueFile(Context c){return new File(c.getFilesDir(),"queue.json");}
    /**
     * Synchronized so that concurrent first calls cannot build two queues over the same file.
     */
    static synchronized OutgoingQueue store(Context c){if(store==null){File q=queueFile(c);store=new OutgoingQueue(new OutgoingQueue.Storage(){
        public JSONArray read() throws Exception{
            AtomicFile file=new AtomicFile(q);
            try(FileInputStream in=file.openRead();ByteArrayOutputStream out=new ByteArrayOutputStream()){
                byte[]buffer=new byte[8192];
                for(int n;(n=in.read(buffer))!=-1;)out.write(buffer,0,n);
                return new JSONArray(out.toString(StandardCharsets.UTF_8.name()));
            }catch(FileNotFoundException missing){
                File backup=new File(q.getPath()+".bak");
                // A missing file means an empty queue only when neither queue.json nor its .bak
                // copy exists. Otherwise the exception propagates, so existing records are never
                // replaced by an empty list.
                if(q.exists()||backup.exists())throw missing;
                return new JSONArray();
            }
        }
        public void write(JSONArray value) throws Exception{
            AtomicFile file=new AtomicFile(q);
            FileOutputStream out=file.startWrite();
            // On failure, failWrite discards the partial write and keeps the previous file, and
            // the rethrow lets the queue see that the write did not happen.
            try{out.write(value.toString().getBytes(StandardCharsets.UTF_8));file.finishWrite(out);}
            catch(Exception e){file.failWrite(out);throw e;}
        }
    });}return store;}
    /**
     * A read failure yields an empty array plus a user message instead of an exception, so callers
     * see no items.
     */
    static JSONArray queue(Context c){try{return store(c).snapshot();}catch(Exception e){message="发送记录暂时无法读取，原记录保留，请查看诊断后重试";return new JSONArray();}}
    static String link(Context c){return c.getSharedPreferences("channel",MODE_PRIVATE).getString("link","");}
    /**
     * Uses the bridge's error text, or a default when there is none. Any text containing
     * "unsupported route" is replaced by a fixed hint about updating the receiver.
     */
    static String error(JSONObject r){String e=r.optString("error","暂时未完成，请重试");return e.contains("unsupported route")?"对方版本尚不支持直接接收文件，请更新收件端，或选择电脑后重新选择文件发送。":e;}
    @Override public void onCreate(){super.onCreate();NativeBridge.initialize(getApplicationContext());getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(CHANNEL,"文件传输",NotificationManager.IMPORTANCE_LOW));}
    private Notification notification(String text){PendingIntent p=PendingIntent.getActivity(this,0,new Intent(this,MainActivity.class),PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);return new Notification.Builder(this,CHANNEL).setSmallIcon(R.drawable.channel_notification).setContentTitle("私密通道").setContentText(text).setContentIntent(p).setOngoing(true).build();}
    @Override public int onStartCommand(Intent intent,int flags,int startId){
        // The service goes foreground before the worker starts, and the worker's finally block
        // removes it.
        if(busy)return START_NOT_STICKY;busy=true;startForeground(14,notification("正在连接收件设备"));
        // Keep the CPU awake while the queue is sent, for at most 20 minutes.
        wakeLock=((PowerManager)getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"channel:photos");wakeLock.acquire(20*60*1000L);
        // A null intent sets neither flag, so the run only connects to the saved link.
        boolean send=intent!=null&&intent.getBooleanExtra("send",false);boolean files=intent!=null&&intent.getBooleanExtra("files",false);
        // In link mode an empty string is used when no link is saved.
        String selectedLink=files?intent.getStringExtra("peer"):link(this);
        // When present, the list limits OutgoingQueue.selected to the items with these nonces.
        ArrayList<String>only=intent==null?null:intent.getStringArrayListExtra("onlyNonces");
        ExecutorService executor=Executors.newSingleThreadExecutor();
        executor.execute(()->{try{message="正在连接收件设备…";
            // Connecting happens only in link mode. Without the send flag the run ends here, and
            // the finally block still cleans up.
            if(!files){String state=NativeBridge.connect(getFilesDir().getAbsolutePath(),link(this));JSONObject connect=new JSONObject(state);if(!connect.optBoolean("ok"))throw new IOException(error(connect));if(!send){message="已连接电脑，可以选择照片发送";return;}}
            JSONArray items=OutgoingQueue.selected(store(this).snapshot(),files,selectedLink,only);int done=0,pending=0;
            // If the patch to the sending status returns false, the item is skipped and counted
            // neither as done nor as pending.
            for(int i=0;i<items.length();i++){JSONObject item=items.getJSONObject(i);message="正在发送第 "+(i+1)+" / "+items.length()+" 项";if(!store(this).patch(item,new JSONObject().put("status","正在发送…"),false))continue;try{JSONObject result=files?new JSONObject(NativeBridge.messages(getFilesDir().getAbsolutePath(),new JSONObject().put("action","upload_file").put("peer",selectedLink).put("path",new File(getFilesDir(),item.getString("file")).getAbsolutePath()).put("id",item.getString("nonce")).put("name",item.getString("name")).toString())):new JSONObject(NativeBridge.upload(new File(getFilesDir(),item.getString("file")).getAbsolutePath(),item.getString("nonce")));
                    // The status shows elapsed_ms in seconds with one decimal. For example, 2500
                    // with route "relay" shows 2.5 seconds and the relay label, and an unknown
                    // route shows the unknown-path label.
                    JSONObject patch=new JSONObject();if(result.optJSONObject("diagnostics")!=null)patch.put("diagnostics",result.getJSONObject("diagnostics"));                    if(result.optBoolean("ok")){patch.put("waiting_confirmation",false);done++;patch.put("done",true).put("receipt",result).put("status",String.format(Locale.CHINA,"对方已保存 · %.1f 秒 · 完成时%s",result.optDouble("elapsed_ms")/1000,"relay".equals(result.optString("route"))?"中继":"direct".equals(result.optString("route"))?"直连":"路径未知"));}
                    else if(result.optBoolean("pending")){patch.put("waiting_confirmation",true).put("request_manifest",result.getJSONObject("manifest"));patch.put("status","等待对方确认接收 · 确认后自动发送，离开应用后可重新打开继续");pending++;}else{patch.put("waiting_confirmation",false).put("status","未完成："+error(result));}
                    // The catch below records a per-item exception on that item, so one failure
                    // never stops the loop.
                    store(this).patch(item,patch,false);
                }catch(Exception e){store(this).patch(item,new JSONObject().put("status","未完成："+(e.getMessage()==null?"请重试":e.getMessage())),false);}}
            // Items that are neither done nor pending are the failures counted by the summary.
            message=OutgoingQueue.summary(items.length(),done,pending);
            }catch(Exception e){message=e.getMessage()==null?"操作未完成，请重试":e.getMessage();}finally{if(wakeLock!=null&&wakeLock.isHeld())wakeLock.release();stopForeground(STOP_FOREGROUND_REMOVE);stopSelf(startId);executor.shutdown();busy=false;}});
        return START_NOT_STICKY;
    }
    /**
     * Only sets the message and stops the service. busy stays true until the worker's finally
     * block runs.
     */
    @Override public void onTimeout(int startId,int type){message="后台传输超时，请打开软件重试";stopSelf();}
    @Override public IBinder onBind(Intent intent){return null;}
}
