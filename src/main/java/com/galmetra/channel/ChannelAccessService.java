/*
 * Serves other apps through a bound Messenger. The main-thread handler checks each incoming JSON
 * request and hands it to a small worker pool. Each worker runs execute, which resolves the caller
 * from its uid, checks the action and its fields against a whitelist, and then dispatches to
 * approval requests, binding lists, progress, results deposit, remote listing or download. Replies
 * go through respond and carry the request's sequence in arg1. Pending requests and leases live in
 * ApplicationAccessStore maps guarded by its LOCK. A one-permit semaphore serializes downloads,
 * and every request leaves a started and a finished audit record.
 */
package com.galmetra.channel;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Bounded authorization and download endpoint for application access. */
public final class ChannelAccessService extends Service {
    /**
     * Two threads and a queue of 16, so at most 18 requests are accepted at once; a 19th makes
     * execute throw RejectedExecutionException, which the handler answers as UNAVAILABLE.
     */
    private final ExecutorService workers;
    /**
     * Single permit taken with tryAcquire, so a second concurrent fetch fails at once with
     * QUOTA_EXCEEDED instead of waiting.
     */
    private final Semaphore download=new Semaphore(1);
    /**
     * Assigned in onCreate, which Android runs before onBind reads it.
     */
    private Messenger messenger;

    public ChannelAccessService(){
        workers=new ThreadPoolExecutor(2,2,0,TimeUnit.MILLISECONDS,new ArrayBlockingQueue<>(16));
    }

    @Override public void onCreate(){
        super.onCreate();
        // Initialized before the handler exists, so no request can reach native code first.
        NativeBridge.initialize(getApplicationContext());
        // The handler runs on the main looper and only validates and enqueues; all native and
        // remote work happens on the worker threads.
        messenger=new Messenger(new Handler(Looper.getMainLooper(),message->{
            // Only code 1 with a reply Messenger is served; anything else is dropped, since there
            // is nowhere to answer.
            if(message.what!=1||message.replyTo==null)return true;
            // The uid is captured here because it is what later identifies the caller.
            int uid=message.sendingUid,sequence=message.arg1;Messenger reply=message.replyTo;
            String text;ParcelFileDescriptor input;
            try{
                // A missing "json" entry defaults to empty text, which later fails JSON parsing
                // and is answered as INVALID_REQUEST.
                text=message.getData().getString("json","");
                input=(ParcelFileDescriptor)message.getData().getParcelable("input");
            }catch(RuntimeException ignored){
                respond(reply,sequence,failure("INVALID_REQUEST","请求格式不正确"),null);return true;
            }
            // The limit counts chars, not bytes: 16 * 1024 = 16384. The descriptor is closed here
            // because no worker will take ownership of it.
            if(text.length()>16*1024){closeInput(input);respond(reply,sequence,failure("INVALID_REQUEST","请求过大"),null);return true;}
            try{
                // From here the worker owns the input; the finally block in execute closes it.
                workers.execute(()->execute(uid,sequence,reply,text,input));
            }catch(RejectedExecutionException busy){
                closeInput(input);respond(reply,sequence,failure("UNAVAILABLE","通道繁忙，请稍后重试"),null);
            }
            return true;
        }));
    }

    @Override public IBinder onBind(Intent ignored){return messenger.getBinder();}
    /**
     * shutdownNow interrupts the running workers; fetch's polling loop checks for interruption and
     * ends with a timeout error.
     */
    @Override public void onDestroy(){workers.shutdownNow();super.onDestroy();}

    /**
     * Builds the common error shape {ok:false, code, error}. Only a boolean and strings are put,
     * so the JSONException branch is treated as unreachable.
     */
    static JSONObject failure(String code,String message){
        try{return new JSONObject().put("ok",false).put("code",code).put("error",message);}
        catch(JSONException impossible){throw new IllegalStateException(impossible);}
    }

    /**
     * Serializes once to measure the UTF-8 size, swapping any reply over 180,000 bytes for a
     * QUOTA_EXCEEDED failure. A RemoteException, meaning the caller is gone, is swallowed.
     */
    private void respond(Messenger reply,int sequence,JSONObject value,PendingIntent approval){
        try{
            JSONObject safe=value.toString().getBytes(StandardCharsets.UTF_8).length>180_000?
                    failure("QUOTA_EXCEEDED","目录过大，请在私密通道选择更小的子目录"):value;
            // What is 1, matching the request code, and arg1 echoes the sequence so the caller can
            // match replies to requests.
            Message result=Message.obtain(null,1);
            result.arg1=sequence;
            Bundle data=new Bundle();data.putString("json",safe.toString());
            if(approval!=null)data.putParcelable("approval",approval);
            result.setData(data);
            reply.send(result);
        }catch(RemoteException ignored){}
    }

    /**
     * Passes the files directory and the request text to native code. Any reply without ok:true
     * becomes an IOException carrying the native error or a default, so callers only ever handle
     * one failure type.
     */
    static JSONObject nativeCall(Context context,JSONObject request) throws Exception{
        JSONObject result=new JSONObject(NativeBridge.messages(context.getFilesDir().getAbsolutePath(),request.toString()));
        if(!result.optBoolean("ok"))throw new IOException(result.optString("error","来源未响应"));
        return result;
    }

    /**
     * Wraps an operation as a folder_remote native call and returns its "result". There are at
     * most two attempts: a retry happens only for list or catalog, only after the first attempt
     * fails, and only when the message mentions a timeout or connection in Chinese or English. For
     * example, a list that times out once is tried again; if the second attempt also fails,
     * attempt is 1 and the failure is rethrown.
     */
    static Object remote(Context context,String peer,JSONObject operation) throws Exception{
        for(int attempt=0;;attempt++){
            try{
                return nativeCall(context,new JSONObject().put("action","folder_remote").put("peer",peer).put("operation",operation)).get("result");
            }catch(IOException failure){
                // String.valueOf turns a null message into "null", so the contains checks never
                // see null.
                String text=String.valueOf(failure.getMessage()).toLowerCase(Locale.ROOT);
                boolean transient_=text.contains("超时")||text.contains("connection")||text.contains("timed out")||text.contains("连接");
                if(attempt!=0||!transient_||!Set.of("list","catalog").contains(operation.optString("action")))throw failure;
            }
        }
    }

    /**
     * Tolerates a null descriptor and ignores close errors.
     */
    private static void closeInput(ParcelFileDescriptor input){
        if(input!=null)try{input.close();}catch(IOException ignored){}
    }

    private void execute(int uid,int sequence,Messenger reply,String text,ParcelFileDescriptor input){
        // These defaults are what the finally block reports when a failure happens before the
        // action is parsed.
        long started=SystemClock.elapsedRealtime();String action="invalid",result="failed";JSONObject audit=new JSONObject();
        try{
            // The stage is advanced as work proceeds, so the finished audit shows how far a failed
            // request got.
            audit.put("request",ApplicationAccessStore.nonce()).put("uid",uid).put("stage","identity");
            // The caller is resolved from the uid before the body is parsed; if this throws, the
            // action stays "invalid".
            JSONObject caller=ApplicationAccessStore.caller(this,uid);
            JSONObject request=new JSONObject(text);action=request.getString("action");
            // Only lowercase letters and underscores reach audits and logs; for example "List!"
            // becomes "ist".
            audit.put("action",action.replaceAll("[^a-z_]","")).put("event","started");
            // Records a copy made by reparsing the text, leaving audit free to change afterwards.
            ApplicationAccessDiagnostics.record(this,new JSONObject(audit.toString()));
            audit.put("stage","policy");
            // The allowed keys for each action; an unknown action becomes PERMISSION_DENIED.
            Set<String> fields=switch(action){
                case "bindings","prepare_access"->Set.of("action","slot");
                case "list"->Set.of("action","binding","epoch","path");
                case "fetch"->Set.of("action","binding","epoch","path","expected");
                case "results_deposit"->Set.of("action","binding","epoch","record","kind","name","mime","hash","size","status","created");
                case "results_status"->Set.of("action","job");
                case "progress_put"->Set.of("action","binding","epoch","content","kind","label","state","parents");
                case "progress_get"->Set.of("action","binding","epoch","content");
                default->throw new SecurityException("不支持此应用操作");
            };
            // Extra keys are rejected, but missing keys are not; those fail later in getString
            // with a JSONException, which is answered as INVALID_REQUEST.
            for(Iterator<String> keys=request.keys();keys.hasNext();)
                if(!fields.contains(keys.next()))throw new SecurityException("请求包含未授权字段");
            // Only results_deposit may carry a file descriptor.
            if(input!=null&&!action.equals("results_deposit"))throw new SecurityException("此操作不接收文件描述符");
            // Needs only the caller and the job, so it is answered before any binding lookup.
            if(action.equals("results_status")){
                respond(reply,sequence,ResultsInbox.receipt(this,caller,request.getString("job")),null);
                result="ok";
                return;
            }
            if(action.equals("prepare_access")){
                String slot=request.getString("slot");
                if(!ApplicationAccessStore.slot(slot))throw new SecurityException("不支持此入口");
                String id=ApplicationAccessStore.nonce();
                synchronized(ApplicationAccessStore.LOCK){
                    long now=System.currentTimeMillis();
                    // Drops expired entries and any earlier request from this caller, so each
                    // caller has at most one pending approval; the cap of 32 is checked after this
                    // pruning.
                    ApplicationAccessStore.REQUESTS.entrySet().removeIf(item->item.getValue().optLong("expires")<now||ApplicationAccessStore.same(item.getValue().optJSONObject("caller"),caller));
                    if(ApplicationAccessStore.REQUESTS.size()>=32)throw new IOException("授权请求过多，请稍后再试");
                    // Each request expires after 600,000 ms, which is ten minutes.
                    ApplicationAccessStore.REQUESTS.put(id,new JSONObject().put("caller",caller).put("slot",slot).put("expires",now+600_000L));
                }
                // The request id goes into the data URI and the request code, so each approval
                // gets its own PendingIntent. FLAG_ONE_SHOT makes it usable only once.
                Intent intent=new Intent(this,ProgressAccess.slot(slot)?ProgressAccessActivity.class:ApplicationAccessActivity.class)
                        .setData(Uri.parse("channel-access://request/"+id)).putExtra("request",id);
                PendingIntent approval=PendingIntent.getActivity(this,id.hashCode(),intent,PendingIntent.FLAG_ONE_SHOT|PendingIntent.FLAG_IMMUTABLE);
                respond(reply,sequence,new JSONObject().put("ok",true),approval);result="approval_required";return;
            }
            // Returns only enabled bindings for this slot owned by the same caller, and exposes
            // just id, name, slot and epoch.
            if(action.equals("bindings")){
                String slot=request.getString("slot");
                if(!ApplicationAccessStore.slot(slot))throw new SecurityException("不支持此入口");
                JSONArray available=new JSONArray();
                synchronized(ApplicationAccessStore.LOCK){
                    JSONArray bindings=ApplicationAccessStore.load(this);
                    for(int index=0;index<bindings.length();index++){
                        JSONObject item=bindings.getJSONObject(index);
                        if(item.optBoolean("enabled")&&item.getString("slot").equals(slot)&&ApplicationAccessStore.same(item.getJSONObject("caller"),caller))
                            available.put(new JSONObject().put("id",item.getString("id")).put("name",item.getString("name")).put("slot",slot).put("epoch",item.getString("epoch")));
                    }
                }
                respond(reply,sequence,new JSONObject().put("ok",true).put("bindings",available),null);result="ok";return;
            }
            String id=request.getString("binding"),epoch=request.getString("epoch");
            // Later calls to ApplicationAccessStore.binding ignore its return value, so they act
            // only through any exception they throw.
            JSONObject binding=ApplicationAccessStore.binding(this,caller,id,epoch);
            audit.put("binding",id).put("epoch",epoch).put("stage","source");
            if(action.equals("progress_put")||action.equals("progress_get")){
                respond(reply,sequence,ProgressAccess.execute(this,caller,binding,request),null);result="accepted";return;
            }
            // Progress slots cannot list, fetch or deposit files.
            if(ProgressAccess.slot(binding.optString("slot")))throw new SecurityException("个人进度入口不允许文件操作");
            if(action.equals("results_deposit")){
                if(!binding.getString("slot").equals("results.send.v1"))throw new SecurityException("此入口没有成果投递权限");
                JSONObject receipt=ResultsInbox.accept(this,caller,binding,request,input);
                respond(reply,sequence,receipt,null);result="accepted";
                // Delivery is scheduled on the main thread, only after the receipt has been sent.
                new Handler(Looper.getMainLooper()).post(()->ResultsDeliveryService.schedule(this));
                return;
            }
            if(binding.getString("slot").equals("results.send.v1"))throw new SecurityException("成果投递入口不允许读取远端目录");
            String path=ApplicationAccessStore.fullPath(binding,request.optString("path",""));
            if(action.equals("list")){
                // A timeout on this list gets one retry inside remote.
                JSONObject value=(JSONObject)remote(this,binding.getString("peer"),new JSONObject().put("action","list").put("id",binding.getString("share")).put("path",path));
                JSONArray items=value.getJSONArray("items"),safe=new JSONArray();
                // More than 500 entries ends the listing instead of returning a partial page.
                if(items.length()>500)throw new IOException("目录过大，请在私密通道选择更小的子目录");
                String prefix=binding.getString("prefix");
                for(int index=0;index<items.length();index++){
                    JSONObject item=items.getJSONObject(index);
                    if(item.optBoolean("blocked"))continue;
                    String full=ApplicationAccessStore.relative(item.getString("path"));
                    // Every entry must lie under the binding prefix. With prefix "docs",
                    // "docs/a.txt" is shown as "a.txt", while "docsx/a" is rejected; an empty
                    // prefix passes paths through unchanged.
                    if(!prefix.isEmpty()&&!full.startsWith(prefix+"/"))throw new SecurityException("来源返回了范围外路径");
                    String visible=prefix.isEmpty()?full:full.substring(prefix.length()+1);
                    // The result is discarded; the call acts only through any exception it throws
                    // on the trimmed path.
                    ApplicationAccessStore.relative(visible);
                    // The entry's parent must equal the requested path. For example, "docs/a.txt"
                    // has parent "docs", and a top-level name has parent "".
                    String parent=full.contains("/")?full.substring(0,full.lastIndexOf('/')):"";
                    if(!parent.equals(path))throw new SecurityException("来源返回了其他目录");
                    // Blocked entries are skipped, and each reply entry carries only its name,
                    // visible path, directory flag, size and revision.
                    safe.put(new JSONObject().put("name",item.getString("name")).put("path",visible).put("directory",item.getBoolean("directory")).put("size",item.optLong("size")).put("revision",item.getString("revision")));
                }
                // The binding is checked again after the remote call, before any entries are
                // returned.
                ApplicationAccessStore.binding(this,caller,id,epoch);
                respond(reply,sequence,new JSONObject().put("ok",true).put("items",safe),null);
            }else{
                if(request.optString("path").isEmpty())throw new SecurityException("请选择文件");
                // This return happens before result is set, so the finished audit records "failed"
                // for a busy download.
                if(!download.tryAcquire()){respond(reply,sequence,failure("QUOTA_EXCEEDED","另一个应用正在下载，请稍后再试"),null);return;}
                // The permit is released in finally, so a failing fetch cannot block later
                // downloads.
                try{respond(reply,sequence,fetch(caller,binding,request,path,audit),null);}finally{download.release();}
            }
            result="ok";
        }catch(SecurityException denied){result="PERMISSION_DENIED";respond(reply,sequence,failure(result,denied.getMessage()),null);}
        catch(JSONException malformed){result="INVALID_REQUEST";respond(reply,sequence,failure(result,"应用请求格式不正确"),null);}
        catch(Exception sourceFailure){
            String message=String.valueOf(sourceFailure.getMessage());
            // The first matching text wins. Fetch's revision-change error becomes
            // VERSION_CONFLICT, its "读取超时" timeout becomes SOURCE_OFFLINE, and the "授权请求过多" cap
            // error from prepare_access becomes SOURCE_PERMISSION_DENIED. The caller sees a
            // generic message rather than the raw one.
            result=message.contains("版本")||message.contains("变化")?"VERSION_CONFLICT":message.contains("授权")||message.contains("权限")?"SOURCE_PERMISSION_DENIED":message.contains("超时")||message.contains("连接")?"SOURCE_OFFLINE":"SOURCE_UNAVAILABLE";
            respond(reply,sequence,failure(result,action.equals("results_deposit")?"投递未完成，原件仍在来源应用；请检查手机空间和授权后重试":"读取未完成，请刷新目录并确认来源在线及共享授权；已完成的分块会保留"),null);
        }finally{
            // Runs on every path, including early returns, so the descriptor is always closed
            // here.
            closeInput(input);
            try{audit.put("event","finished").put("action",action.replaceAll("[^a-z_]","")).put("result",result)
                .put("elapsed_ms",SystemClock.elapsedRealtime()-started);}catch(JSONException ignored){}
            ApplicationAccessDiagnostics.record(this,audit);
            Log.i("ChannelAppAccess","action="+action.replaceAll("[^a-z_]","")+" uid="+uid+" result="+result+" elapsed_ms="+(SystemClock.elapsedRealtime()-started));
        }
    }

    /**
     * Looks up the file's current revision, has native code download that exact revision, and
     * polls until it is saved. It then checks the cached file, records a 15-minute lease, and
     * grants the caller read access to a content URI keyed by that lease.
     */
    private JSONObject fetch(JSONObject caller,JSONObject binding,JSONObject request,String path,JSONObject audit) throws Exception{
        String id=binding.getString("id"),epoch=binding.getString("epoch"),peer=binding.getString("peer");
        String expected=request.optString("expected","");
        audit.put("stage","preflight").put("event","progress");
        ApplicationAccessDiagnostics.record(this,new JSONObject(audit.toString()));
        // For example, "docs/a.txt" gives "docs", and "a.txt" gives "".
        String parent=path.contains("/")?path.substring(0,path.lastIndexOf('/')):"";
        JSONObject listed=(JSONObject)remote(this,peer,new JSONObject().put("action","list").put("id",binding.getString("share")).put("path",parent));
        JSONArray listing=listed.getJSONArray("items");String actual="";
        for(int index=0;index<listing.length();index++){
            JSONObject item=listing.getJSONObject(index);
            // The last entry that matches and is neither a directory nor blocked supplies the
            // revision; with no match, actual stays "".
            if(item.optString("path").equals(path)&&!item.optBoolean("directory")&&!item.optBoolean("blocked"))actual=item.getString("revision");
        }
        // An empty expected value skips this comparison, but the next line still rejects an empty
        // or malformed revision.
        if(!expected.isEmpty()&&!expected.equals(actual))throw new IOException("文件版本变化，请刷新目录");
        if(!actual.matches("[a-f0-9]{64}"))throw new SecurityException("文件版本无效，请刷新目录");
        audit.put("stage","manifest");
        ApplicationAccessStore.binding(this,caller,id,epoch);
        ApplicationAccessDiagnostics.record(this,new JSONObject(audit.toString()));
        // The download is pinned to the revision just checked.
        JSONObject created=nativeCall(this,new JSONObject().put("action","folder_enqueue").put("peer",peer).put("id",binding.getString("share")).put("path",path).put("expected",actual).put("kind","download"));
        String key=created.getString("key");JSONObject task=created.getJSONObject("tasks").getJSONObject(key);
        // reused_bytes is the byte count the task already held when it was enqueued.
        audit.put("task",key).put("size",task.optLong("size")).put("reused_bytes",task.optLong("bytes")).put("stage","chunks");
        ApplicationAccessDiagnostics.record(this,new JSONObject(audit.toString()));
        // A task that is already saved skips both resuming and polling.
        if(!task.optString("state").equals("saved"))nativeCall(this,new JSONObject().put("action","folder_control").put("key",key).put("resume",true));
        // The deadline is 19 × 60,000 = 1,140,000 ms of elapsed time.
        long limit=SystemClock.elapsedRealtime()+19*60_000L;
        while(!task.optString("state").equals("saved")){
            if(Thread.currentThread().isInterrupted()||SystemClock.elapsedRealtime()>limit)throw new IOException("读取超时");
            ApplicationAccessStore.binding(this,caller,id,epoch);
            task=nativeCall(this,new JSONObject().put("action","folder_tick").put("key",key)).getJSONObject("tasks").getJSONObject(key);
            audit.put("bytes",task.optLong("bytes")).put("route",task.optString("route")).put("native_elapsed_ms",task.optLong("elapsed_ms"));
            // A failed or paused task ends the read, using the native error text when it gives
            // one.
            if(task.optString("state").equals("failed")||task.optString("state").equals("paused"))throw new IOException(task.optString("error","读取中断"));
        }
        ApplicationAccessStore.binding(this,caller,id,epoch);
        audit.put("stage","cache");
        // The cache id is a hash of "peer:manifestId:manifestHash". The received file must exist
        // at the path built from it and have exactly the manifest size.
        JSONObject manifest=task.getJSONObject("manifest");String cacheId=ApplicationAccessStore.hash((peer+":"+manifest.getString("id")+":"+manifest.getString("hash")).getBytes(StandardCharsets.UTF_8));
        File file=new File(getFilesDir(),"folders-v1/downloads-v1/"+cacheId+"/received-file");
        if(!file.isFile()||file.length()!=manifest.getLong("size"))throw new IOException("缓存未完整保存");
        String lease=ApplicationAccessStore.nonce();
        synchronized(ApplicationAccessStore.LOCK){
            // Expired leases are pruned first, then at most 128 may be live.
            long now=System.currentTimeMillis();ApplicationAccessStore.LEASES.entrySet().removeIf(item->item.getValue().optLong("expires")<now);
            if(ApplicationAccessStore.LEASES.size()>=128)throw new IOException("读取句柄过多");
            // The lease lasts 900,000 ms, which is 15 minutes, and ties the cached file to this
            // caller, binding and epoch.
            ApplicationAccessStore.LEASES.put(lease,new JSONObject().put("caller",caller).put("binding",id).put("epoch",epoch).put("expires",now+15*60_000L)
                    .put("cache",cacheId).put("name",manifest.getString("name")).put("size",file.length()));
        }
        Uri uri=Uri.parse("content://"+getPackageName()+".application-cache/"+lease);
        // Read access is granted only to the caller's package, for this one lease URI.
        grantUriPermission(caller.getString("package"),uri,Intent.FLAG_GRANT_READ_URI_PERMISSION);
        audit.put("stage","ready").put("bytes",file.length());
        return new JSONObject().put("ok",true).put("uri",uri.toString()).put("name",manifest.getString("name"))
                .put("size",manifest.getLong("size")).put("hash",manifest.getString("hash")).put("revision",actual).put("binding",id).put("epoch",epoch);
    }
}
