/*
 * Delivers result records from ResultsInbox to a share on a bound peer: it creates an app folder
 * and a batch folder, enqueues a native upload task, then ticks that task until it is saved. Each
 * record is saved back to the inbox after every step, so a later run can pick up from its
 * native_task key instead of uploading again. run is guarded by RUNNING and makes at most four
 * passes. networkAvailable raises NETWORK_READY; each pass consumes the flag, and the finally
 * block uses it to schedule the service again while records remain pending. Caller identity and
 * binding are checked again before each remote step, and failures become retry or
 * needs_authorization states with a backoff.
 */
package com.galmetra.channel;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All state is static, so every caller shares one RUNNING guard and one NETWORK_READY flag.
 */
final class ResultsDelivery {
    /**
     * Set only while run is executing, and cleared in its finally block even when run throws.
     */
    static final java.util.concurrent.atomic.AtomicBoolean RUNNING=new java.util.concurrent.atomic.AtomicBoolean();
    /**
     * Receives status text to show while a record is being sent.
     */
    interface Progress{void update(String text);}
    /**
     * Set when the network comes back. run takes and clears it once per pass and passes it to the
     * retry policy, so a pass can send before next_retry.
     */
    private static final java.util.concurrent.atomic.AtomicBoolean NETWORK_READY=new java.util.concurrent.atomic.AtomicBoolean();
    static void networkAvailable(Context context){
        Context app=context.getApplicationContext();
        // Nothing is flagged or scheduled when every record is already saved or waiting for
        // authorization.
        if(!pending(app))return;
        NETWORK_READY.set(true);
        try{ApplicationAccessDiagnostics.record(app,new JSONObject().put("event","result_network_ready"));}catch(Exception ignored){}
        ResultsDeliveryService.schedule(app,true);
    }

    /**
     * Stores the stage on the record and saves the record before logging, so a crash keeps the
     * last stage reached.
     */
    private static void stage(Context c,JSONObject j,String s)throws Exception{j.put("stage",s);ResultsInbox.save(c,j);ApplicationAccessDiagnostics.record(c,new JSONObject().put("event","result_delivery").put("stage",s).put("bytes",j.optLong("bytes")).put("size",j.optLong("size")).put("attempts",j.optInt("attempts")));}
    /**
     * Runs at most once per record: it needs a native_task key and no native_archived mark. Any
     * failure is ignored and leaves the mark unset, so the next pass tries again.
     */
    private static void archive(Context c,JSONObject j){if(!j.optBoolean("native_archived")&&!j.optString("native_task").isEmpty())try{ChannelAccessService.nativeCall(c,new JSONObject().put("action","folder_archive").put("key",j.getString("native_task")));j.put("native_archived",true);ResultsInbox.save(c,j);}catch(Exception ignored){}}
    /**
     * A record counts as pending unless its state is saved or needs_authorization. Any error
     * reading the inbox yields false.
     */
    static boolean pending(Context c){try{for(JSONObject j:ResultsInbox.all(c))if(!java.util.Set.of("saved","needs_authorization").contains(j.optString("state")))return true;}catch(Exception ignored){}return false;}
    /**
     * Throws SecurityException if the caller's identity for the stored uid no longer matches the
     * frozen one, or if the binding's slot is not results.send.v1. That exception is what later
     * marks the record needs_authorization.
     */
    static JSONObject authorized(Context c,JSONObject j)throws Exception{JSONObject frozen=j.getJSONObject("caller");JSONObject now=ApplicationAccessStore.caller(c,frozen.getInt("uid"));if(!ApplicationAccessStore.same(frozen,now))throw new SecurityException("应用身份已经变化");JSONObject binding=ApplicationAccessStore.binding(c,now,j.getString("binding"),j.getString("epoch"));if(!binding.getString("slot").equals("results.send.v1"))throw new SecurityException("不是成果投递入口");return binding;}
    // Only one run at a time; at most four passes over the inbox.
    static void run(Context c,java.util.concurrent.atomic.AtomicBoolean stop,Progress progress){
        // A second concurrent call returns at once rather than waiting.
        if(!RUNNING.compareAndSet(false,true))return;
        try{
            for(int pass=0;pass<4&&!stop.get();pass++){
                // The flag is cleared here, so a network event that arrives during this pass is
                // seen by the next pass or by the finally block.
                boolean networkReady=NETWORK_READY.getAndSet(false);
                // On stop, the consumed network flag is put back so the finally block can still
                // schedule the service.
                for(JSONObject j:ResultsInbox.all(c)){if(stop.get()){if(networkReady)NETWORK_READY.set(true);break;}
                    // Records already saved only need their native task archived.
                    if(j.optString("state").equals("saved")){archive(c,j);continue;}
                    // Skip records that ResultsRetryPolicy says are not due, judged by their
                    // state, code, next_retry time and the network flag.
                    if(!ResultsRetryPolicy.ready(j.optString("state"),j.optString("code"),j.optLong("next_retry"),System.currentTimeMillis(),networkReady))continue;
                    long started=SystemClock.elapsedRealtime();
                    try{
                        JSONObject binding=authorized(c,j);
                        // Marked sending and saved before any remote work, so an interrupted
                        // attempt is visible in the journal.
                        j.put("state","sending").put("code","");ResultsInbox.save(c,j);
                        if(networkReady)ApplicationAccessDiagnostics.record(c,new JSONObject().put("event","result_network_retry").put("attempts",j.optInt("attempts")));
                        stage(c,j,"preflight");progress.update("正在同步应用成果到电脑…");
                        String key;
                        // With no native task yet, the folders and upload are set up. Otherwise
                        // the stored key is reused so the transfer resumes.
                        if(j.optString("native_task").isEmpty()){
                            String peer=binding.getString("peer"),share=binding.getString("share"),base=binding.getString("prefix");
                            // The batch name comes from the first 24 characters of a hash of
                            // package:record:epoch, so the same record and epoch always map to the
                            // same folder.
                            String appName=j.getJSONObject("caller").getString("package").startsWith("com.galmetra.transcake")?"翻译年糕":j.getJSONObject("caller").getString("package").startsWith("com.galmetra.audiobox")?"音频盒子":"应用成果";String batch="录音-"+ApplicationAccessStore.hash((j.getJSONObject("caller").getString("package")+":"+j.getString("record")+":"+binding.getString("epoch")).getBytes(java.nio.charset.StandardCharsets.UTF_8)).substring(0,24);
                            // Create each missing directory level; an existing entry must be an unblocked directory.
                            for(String part:new String[]{appName,batch}){authorized(c,j);JSONArray entries=((JSONObject)ChannelAccessService.remote(c,peer,new JSONObject().put("action","list").put("id",share).put("path",base))).getJSONArray("items");JSONObject found=null;for(int i=0;i<entries.length();i++)if(entries.getJSONObject(i).optString("name").equals(part))found=entries.getJSONObject(i);String child=base.isEmpty()?part:base+"/"+part;if(found!=null){if(!found.optBoolean("directory")||found.optBoolean("blocked"))throw new java.io.IOException("目标目录冲突，请在电脑核对");}else ChannelAccessService.remote(c,peer,new JSONObject().put("action","mkdir").put("id",share).put("path",child));base=child;}
                            // For audio, the extension is the lower-cased part of the name after
                            // the last dot, kept only if it is on the list. For example, Take.M4A
                            // gives m4a, clip.xyz gives bin and a name with no dot gives bin.
                            // Other kinds use json.
                            String ext="json";if(j.getString("kind").equals("audio")){String n=j.getString("name");ext=n.contains(".")?n.substring(n.lastIndexOf('.')+1).toLowerCase(java.util.Locale.ROOT):"bin";if(!java.util.Set.of("wav","m4a","aac","ogg","opus","mp3","flac","mp4","bin").contains(ext))ext="bin";}String target=base+"/"+(j.getString("kind").equals("audio")?"录音-":"结果-")+j.getString("hash")+"."+ext;
                            // Only upload the app-owned copy, and only if its size matches the record.
                            String source=j.getString("source");if(!source.matches("folder-upload-[a-f0-9]{32}"))throw new SecurityException("成果副本标识无效");java.io.File local=new java.io.File(c.getFilesDir(),source);if(!local.isFile()||local.length()!=j.getLong("size"))throw new java.io.IOException("已接管副本不完整，保留记录待检查");JSONObject listed=(JSONObject)ChannelAccessService.remote(c,peer,new JSONObject().put("action","list").put("id",share).put("path",target.substring(0,target.lastIndexOf('/'))));JSONObject existing=null;JSONArray items=listed.getJSONArray("items");for(int i=0;i<items.length();i++)if(items.getJSONObject(i).optString("path").equals(target))existing=items.getJSONObject(i);if(existing!=null&&(existing.optBoolean("directory")||existing.optBoolean("blocked")||existing.optLong("size")!=j.getLong("size")))throw new java.io.IOException("成果目标发生冲突");authorized(c,j);stage(c,j,"enqueue");JSONObject queued=ChannelAccessService.nativeCall(c,new JSONObject().put("action","folder_enqueue").put("kind","upload").put("peer",peer).put("id",share).put("path",target).put("source",local.getAbsolutePath()).put("expected",""));key=queued.getString("key");JSONObject task=queued.getJSONObject("tasks").getJSONObject(key);if(!task.optString("hash").equals(j.getString("hash")))throw new java.io.IOException("成果副本校验变化");j.put("native_task",key);ResultsInbox.save(c,j);
                        }else key=j.optString("native_task");
                        // Resume the native task and tick it until it is saved, fails, pauses or the run is stopped.
                        JSONObject task=ChannelAccessService.nativeCall(c,new JSONObject().put("action","folder_snapshot")).getJSONObject("tasks").getJSONObject(key);
                        // A task that is already saved is not resumed and goes straight to
                        // finishing.
                        if(!task.optString("state").equals("saved"))ChannelAccessService.nativeCall(c,new JSONObject().put("action","folder_control").put("key",key).put("resume",true));
                        // Each tick authorizes again and saves the byte count. A failed or paused
                        // task throws, so the catch block schedules a retry and keeps the chunks
                        // already sent.
                        while(true){if(!stop.get()&&!task.optString("state").equals("saved")){authorized(c,j);stage(c,j,"transfer");task=ChannelAccessService.nativeCall(c,new JSONObject().put("action","folder_tick").put("key",key)).getJSONObject("tasks").getJSONObject(key);j.put("bytes",task.optLong("bytes"));ResultsInbox.save(c,j);if(task.optString("state").equals("failed")||task.optString("state").equals("paused"))throw new java.io.IOException(task.optString("error","传输未完成，完整分块保留"));continue;}
                            // Leaving the loop without saved means the run was stopped, so the
                            // record becomes accepted with BACKGROUND_PAUSED rather than failed.
                            boolean saved=task.optString("state").equals("saved");if(saved)j.put("state","saved").put("code","").put("computer_saved_at",System.currentTimeMillis());else j.put("state","accepted").put("code","BACKGROUND_PAUSED");j.put("elapsed_ms",SystemClock.elapsedRealtime()-started).put("route",task.optString("route","unknown"));stage(c,j,saved?"computer_saved":"background_paused");if(saved)archive(c,j);
                            break;
                        }
                    }catch(Exception ex){
                        // The message is lower-cased, and a null message becomes the text null.
                        // SecurityException maps to REAUTH_REQUIRED. Otherwise keywords for
                        // permission, timeout or connection, and conflict or checksum pick a code,
                        // and anything else is DELIVERY_PENDING.
                        String message=String.valueOf(ex.getMessage()).toLowerCase(java.util.Locale.ROOT);String code=ex instanceof SecurityException?"REAUTH_REQUIRED":message.contains("权限")||message.contains("授权")?"SOURCE_PERMISSION_DENIED":message.contains("超时")||message.contains("连接")||message.contains("连不上")||message.contains("connection")||message.contains("no addressing information")?"SOURCE_OFFLINE":message.contains("冲突")||message.contains("校验")?"VERSION_CONFLICT":"DELIVERY_PENDING";
                        // attempts is raised before next_retry is computed, so the delay is
                        // 2^min(6,attempts) minutes, capped at one hour. The first failure waits 2
                        // minutes, the third waits 8, and from the sixth on it waits 60. The finer
                        // code and elapsed time are then written and saved again.
                        j.put("state",ex instanceof SecurityException?"needs_authorization":"retry").put("code",ex instanceof SecurityException?"REAUTH_REQUIRED":"DELIVERY_PENDING").put("attempts",j.optInt("attempts")+1).put("next_retry",System.currentTimeMillis()+Math.min(3600000L,(1L<<Math.min(6,j.optInt("attempts")))*60000L));ResultsInbox.save(c,j);j.put("code",code).put("elapsed_ms",SystemClock.elapsedRealtime()-started);ResultsInbox.save(c,j);ApplicationAccessDiagnostics.record(c,new JSONObject().put("event","result_delivery").put("result",j.optString("code")).put("stage",j.optString("stage")).put("elapsed_ms",j.optLong("elapsed_ms")).put("bytes",j.optLong("bytes")).put("size",j.optLong("size")));
                    }
                }
            }
        }catch(Exception ignored){Log.w("ChannelResults","Delivery journal requires review");}finally{RUNNING.set(false);if(NETWORK_READY.get()&&pending(c))ResultsDeliveryService.schedule(c,true);}
    }
}
