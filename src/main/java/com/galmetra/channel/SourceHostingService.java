/*
 * Keeps a foreground service running while folder providing is switched on, and stops it through a
 * "stop" action. configure stores the enabled and boot flags and then starts or stops the service.
 * Restart starts the service after boot when the boot flag is set, and onStartCommand checks the
 * enabled flag before going to the foreground.
 */
package com.galmetra.channel;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import java.io.IOException;

public final class SourceHostingService extends Service {
 private static final String CHANNEL="provided_folders";
 static boolean enabled(Context c){return c.getSharedPreferences("source-hosting-v1",MODE_PRIVATE).getBoolean("enabled",false);} static boolean boot(Context c){return c.getSharedPreferences("source-hosting-v1",MODE_PRIVATE).getBoolean("boot",false);}
 /**
  * Both flags are committed before the service is started. If startForegroundService throws, both
  * flags are cleared and the exception is rethrown, so a refused start leaves the service neither
  * enabled nor set to start after boot.
  */
 static void configure(Context c,boolean running,boolean keepAfterRestart)throws Exception{if(!c.getSharedPreferences("source-hosting-v1",MODE_PRIVATE).edit().putBoolean("enabled",running).putBoolean("boot",running&&keepAfterRestart).commit()) throw new IOException("常驻设置保存失败"); if(running) try{c.startForegroundService(new Intent(c,SourceHostingService.class));}catch(RuntimeException denied){c.getSharedPreferences("source-hosting-v1",MODE_PRIVATE).edit().putBoolean("enabled",false).putBoolean("boot",false).commit();throw denied;} else c.startService(new Intent(c,SourceHostingService.class).setAction("stop"));}
 /** After the phone starts again, starts the service as configure does, but only when boot was kept. */
 public static final class Restart extends BroadcastReceiver{@Override public void onReceive(Context c,Intent i){if(Intent.ACTION_BOOT_COMPLETED.equals(i.getAction())&&boot(c))c.startForegroundService(new Intent(c,SourceHostingService.class));}}
 @Override public IBinder onBind(Intent i){return null;}
 /**
  * The channel must exist before onStartCommand posts its notifications; creating it again with
  * the same values has no effect.
  */
 @Override public void onCreate(){super.onCreate();getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(CHANNEL,"目录设备连接",NotificationManager.IMPORTANCE_LOW));}
 /**
  * The stop action runs disableAll off the main thread. If that fails and the stop was not stored
  * durably, an ongoing warning replaces notification 18, and both the flags and the service are
  * left as they are; otherwise the flags are cleared and the service stops. A null intent, as
  * after a sticky restart, takes the start path, which stops at once unless enabled is still set.
  * The reply to the snapshot call is not used.
  */
 @Override public int onStartCommand(Intent intent,int flags,int start){String action=intent==null?null:intent.getAction(); if("stop".equals(action)){new Thread(()->{try{ProvidedFolders.disableAll();}catch(Exception failure){if(!ProvidedFolders.stoppedDurably()){Notification failed=new Notification.Builder(this,CHANNEL).setSmallIcon(R.drawable.channel_notification).setContentTitle("目录已暂停，但停止状态未能保存").setContentText("请保持应用运行，检查存储空间后重新停止提供").setOngoing(true).build();getSystemService(NotificationManager.class).notify(18,failed);return;}}getSharedPreferences("source-hosting-v1",MODE_PRIVATE).edit().putBoolean("enabled",false).putBoolean("boot",false).commit();stopForeground(STOP_FOREGROUND_REMOVE);stopSelf();},"provided-folder-stop").start();return START_NOT_STICKY;} if(!enabled(this)){stopSelf();return START_NOT_STICKY;} PendingIntent open=PendingIntent.getActivity(this,0,new Intent(this,ProvidedFoldersActivity.class),PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE); PendingIntent stop=PendingIntent.getService(this,1,new Intent(this,SourceHostingService.class).setAction("stop"),PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE); Notification notice=new Notification.Builder(this,CHANNEL).setSmallIcon(R.drawable.channel_notification).setContentTitle("私密通道 · 目录设备连接").setContentText("已授权设备可读取选定目录；点击管理或停止提供").setContentIntent(open).setOngoing(true).addAction(new Notification.Action.Builder(null,"停止提供",stop).build()).build(); if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q)startForeground(18,notice,ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);else startForeground(18,notice); new Thread(()->NativeBridge.messages(getFilesDir().getAbsolutePath(),"{\"action\":\"snapshot\"}"),"provided-folder-listener").start(); return START_STICKY;} }
