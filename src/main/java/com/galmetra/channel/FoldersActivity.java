/*
 * Lets the user pick an enabled peer, load the folders that peer shares, browse and manage one
 * folder, and queue uploads and downloads that a foreground service carries out. Every command is
 * a JSON object sent through request to NativeBridge.messages on a worker thread, and only one may
 * run at a time. The reply callback then rebuilds the relevant layout on the UI thread. Browsing
 * depends on share, sharePeer and path, and each reply redraws the location, tools and entries
 * panels from those values. An upload goes through a document picker, a name check, a fresh
 * listing, a private copy, an enqueue command and finally start.
 */
package com.galmetra.channel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FoldersActivity extends Activity {
 private Spinner peers; private TextView status, location; private LinearLayout catalog, tools, entries, jobs;
 /**
  * peerIds is parallel to the spinner's names, so a spinner position is also an index into it.
  * busy allows one command at a time. quietPending records whether the most recently started
  * command was a quiet task poll.
  */
 private final ArrayList<String> peerIds = new ArrayList<>(); private boolean busy, visible, quietPending;
 /**
  * share is the catalog entry being browsed and sharePeer is the peer it came from, which can
  * differ from the spinner selection. path is relative to the share root, with "" meaning the
  * root. pendingUpload and saveKey carry context across the picker activities for request codes 51
  * and 52.
  */
 private JSONObject share, pendingUpload; private String sharePeer = "", path = "", saveKey = "";
 private final Handler handler = new Handler(Looper.getMainLooper());
 // Polls the transfer task list while the screen is visible and no command is running.
 private final Runnable ticker = new Runnable() { public void run() { if (visible) { if (!busy) loadJobs(); handler.postDelayed(this, 1600); } } };

 @Override public void onCreate(Bundle b) {
  super.onCreate(b); NativeBridge.initialize(getApplicationContext());
  LinearLayout root=ChannelUi.screen(this,"目录内容","浏览其他设备开放的目录，操作范围由对方授权。",0);
  button(root,"返回内容列表",this::finish); ChannelUi.text(this,root,"设备",12);
  peers=new Spinner(this); root.addView(peers); status=ChannelUi.text(this,root,"正在读取设备…",13);
  button(root,"查看共享目录",this::loadCatalog); catalog=new LinearLayout(this); catalog.setOrientation(LinearLayout.VERTICAL); root.addView(catalog);
  location=ChannelUi.text(this,root,"",18); tools=new LinearLayout(this); tools.setOrientation(LinearLayout.VERTICAL); root.addView(tools);
  // Drops the last path segment, so "a/b/c" becomes "a/b" and "a" becomes "" because lastIndexOf
  // returns -1. At the root the button does nothing.
  button(root,"上一级",()->{ if(!path.isEmpty()){int i=path.lastIndexOf('/'); path=i<0?"":path.substring(0,i); browse();}});
  button(root,"刷新目录",()->{ if(share==null) loadCatalog(); else browse(); });
  entries=new LinearLayout(this); entries.setOrientation(LinearLayout.VERTICAL); root.addView(entries);
  ChannelUi.text(this,root,"目录传输任务",20); ChannelUi.text(this,root,"传输可在后台继续；暂停在当前分块结束后生效，已完成分块保留。",12);
  jobs=new LinearLayout(this); jobs.setOrientation(LinearLayout.VERTICAL); root.addView(jobs);
  // Changing the peer discards the open share and clears every panel, so no later action can
  // target a folder from the previous peer.
  peers.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){public void onItemSelected(AdapterView<?>p,View v,int i,long id){share=null;path="";sharePeer="";entries.removeAllViews();tools.removeAllViews();location.setText("");catalog.removeAllViews();}public void onNothingSelected(AdapterView<?>p){}});
  // Only contacts whose enabled flag is true are added, to peerIds and names at the same index,
  // which is what peer() relies on.
  request(obj("action","snapshot"),reply->{JSONObject contacts=reply.getJSONObject("state").getJSONObject("contacts");ArrayList<String>names=new ArrayList<>();Iterator<String>it=contacts.keys();while(it.hasNext()){String id=it.next();JSONObject p=contacts.getJSONObject(id);if(p.optBoolean("enabled")){peerIds.add(id);names.add(p.getJSONObject("card").getJSONObject("body").getString("name"));}}
   // A "peer" extra preselects that device if it is listed. The catalog load is posted so it runs
   // after this reply handler, and its status update, have finished.
   peers.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,names));String pending=getIntent().getStringExtra("peer");if(peerIds.contains(pending))peers.setSelection(peerIds.indexOf(pending));handler.post(()->{if(!peer().isEmpty())loadCatalog();else status.setText("请先在“设备”连接另一台设备");});});
 }
 /**
  * Takes alternating key and value arguments. A non-String key at an even position throws inside
  * the try, so the keys put before it are returned and the rest are dropped.
  */
 private JSONObject obj(Object...v){JSONObject o=new JSONObject();try{for(int i=0;i<v.length;i+=2)o.put((String)v[i],v[i+1]);}catch(Exception ignored){}return o;}
 /**
  * peer() returns "" when nothing is selected or the position falls outside peerIds.
  */
 private Button button(LinearLayout p,String s,Runnable r){return ChannelUi.button(this,p,s,r);} private String peer(){int i=peers.getSelectedItemPosition();return i>=0&&i<peerIds.size()?peerIds.get(i):"";}
 private interface Done{void accept(JSONObject reply)throws Exception;}
 /**
  * Returns at once with a wait message if another command is running. A folder_snapshot command is
  * quiet: it neither disables the spinner nor shows the processing text. A reply whose ok is false
  * becomes an exception whose message is shown. busy is cleared before done runs so the callback
  * can chain another request. Afterwards the status is replaced with the service message only if
  * nothing new was started, or if the new command is quiet. For example, a chained browse keeps
  * its processing text, but start followed by loadJobs does not.
  */
 private void request(JSONObject command,Done done){if(busy){status.setText("请等待当前操作完成");return;}boolean quiet=command.optString("action").equals("folder_snapshot");busy=true;quietPending=quiet;if(!quiet)peers.setEnabled(false);if(!quiet)status.setText("正在处理…");new Thread(()->{try{JSONObject reply=new JSONObject(NativeBridge.messages(getFilesDir().getAbsolutePath(),command.toString()));if(!reply.optBoolean("ok"))throw new Exception(reply.optString("error"));runOnUiThread(()->{busy=false;peers.setEnabled(true);try{done.accept(reply);if(!quiet&&(!busy||quietPending))status.setText(FolderTransferService.busy?FolderTransferService.message:"");}catch(Exception e){status.setText("未完成："+e.getMessage());}});}catch(Exception e){runOnUiThread(()->{busy=false;peers.setEnabled(true);status.setText("未完成："+e.getMessage());});}},"folder-command").start();}
 /**
  * Wraps a folder operation for peer p inside a folder_remote command.
  */
 private void remote(String p,JSONObject operation,Done done){request(obj("action","folder_remote","peer",p,"operation",operation),done);}
 /**
  * p is captured before the call, so the reply's buttons bind to the peer that was asked even if
  * the spinner changes. The old catalog cards stay visible until the reply arrives. An "id" extra
  * opens the matching share once; removing the extra stops later reloads from reopening it, and
  * return exits the callback early.
  */
 private void loadCatalog(){if(peer().isEmpty()){status.setText("请先连接设备");return;}String p=peer();share=null;entries.removeAllViews();tools.removeAllViews();remote(p,obj("action","catalog"),r->{JSONArray a=r.getJSONArray("result");catalog.removeAllViews();for(int i=0;i<a.length();i++){JSONObject item=a.getJSONObject(i);LinearLayout c=ChannelUi.card(this,catalog);ChannelUi.text(this,c,item.getString("name"),20);ChannelUi.text(this,c,item.optString("mode").equals("manage")?"可查看、下载和管理内容":item.optString("mode").equals("contribute")?"可上传并管理自己的文件":"可查看与下载",13);button(c,"打开目录",()->{share=item;sharePeer=p;path="";browse();});} if(a.length()==0)ChannelUi.text(this,catalog,"这台设备尚未向你开放目录。",14);cacheCatalog(p,a);String pending=getIntent().getStringExtra("id");if(pending!=null)for(int i=0;i<a.length();i++)if(a.getJSONObject(i).getString("id").equals(pending)){share=a.getJSONObject(i);sharePeer=p;path="";getIntent().removeExtra("id");handler.post(this::browse);return;}});}
 /**
  * Replaces every cached entry for peer p with copies of the fresh items tagged with "peer", so an
  * empty reply removes that peer's cache. Copying through toString keeps the "peer" key out of the
  * live item objects that the open buttons hold as share.
  */
 private void cacheCatalog(String p,JSONArray a)throws Exception{JSONArray old=new JSONArray(getSharedPreferences("folder-catalogs",MODE_PRIVATE).getString("items","[]"));JSONArray merged=new JSONArray();for(int i=0;i<old.length();i++)if(!old.getJSONObject(i).optString("peer").equals(p))merged.put(old.getJSONObject(i));for(int i=0;i<a.length();i++){JSONObject item=new JSONObject(a.getJSONObject(i).toString());item.put("peer",p);merged.put(item);}getSharedPreferences("folder-catalogs",MODE_PRIVATE).edit().putString("items",merged.toString()).apply();}
 /**
  * p, id and at are captured before the listing is sent, and each action closes over them. Sizes
  * are bytes divided by 1048576, so 5242880 shows as 5.0 MiB. can_modify falls back to the manage
  * flag when absent. Rename, delete and download send the item's revision as expected. Rename
  * joins the new name to the current folder, so it never moves the item. Blocked items get no
  * buttons.
  */
 private void browse(){if(share==null)return;String p=sharePeer,id=share.optString("id"),at=path;remote(p,obj("action","list","id",id,"path",at),r->{JSONObject d=r.getJSONObject("result");boolean manage=d.optString("mode").equals("manage"),contribute=d.optString("mode").equals("contribute");location.setText(share.optString("name")+(at.isEmpty()?"":" / "+at)+"\n"+(manage?"管理内容":contribute?"贡献内容：可管理自己的文件":"查看与下载"));tools.removeAllViews();if(manage||contribute){button(tools,"上传文件到此目录",()->selectUpload(p,id,at));button(tools,"新建文件夹",()->input("文件夹名称","",n->remote(p,obj("action","mkdir","id",id,"path",join(at,n)),x->browse())));button(tools,"回收站",()->trash(p,id));}entries.removeAllViews();JSONArray items=d.getJSONArray("items");for(int i=0;i<items.length();i++){JSONObject item=items.getJSONObject(i);LinearLayout c=ChannelUi.card(this,entries);ChannelUi.text(this,c,item.getString("name"),18);ChannelUi.text(this,c,item.optBoolean("directory")?"文件夹":String.format(Locale.ROOT,"%.1f MiB",item.optLong("size")/1048576.0),12);JSONObject creator=item.optJSONObject("owner"),modifier=item.optJSONObject("modified_by");ChannelUi.text(this,c,creator==null?"本地添加或贡献者未记录":"最初上传："+creator.optString("name")+(modifier==null?"":" · 最近修改："+modifier.optString("name")),12);if(item.optBoolean("blocked"))ChannelUi.text(this,c,"链接或不兼容名称，不能访问",12);else{if(item.optBoolean("directory"))button(c,"打开",()->{path=item.optString("path");browse();});else button(c,"下载到手机",()->request(obj("action","folder_enqueue","kind","download","peer",p,"id",id,"path",item.optString("path"),"expected",item.optString("revision")),x->start(x.getString("key"))));if(item.optBoolean("can_modify",manage)){button(c,"改名",()->{String old=item.optString("name");input("新名称",old,n->remote(p,obj("action","rename","id",id,"path",item.optString("path"),"to",join(at,n),"expected",item.optString("revision")),x->browse()));});button(c,"移入回收站",()->new AlertDialog.Builder(this).setTitle("移入对方设备回收站？").setMessage(item.optString("name")+"\n可以从该目录的回收站恢复。").setPositiveButton("移入回收站",(d2,w)->remote(p,obj("action","delete","id",id,"path",item.optString("path"),"expected",item.optString("revision")),x->browse())).setNegativeButton("取消",null).show());}}}
 if(items.length()==0)ChannelUi.text(this,entries,"这个目录还是空的。",14);});}
 /**
  * join("", "x") gives "x" and join("docs", "x") gives "docs/x".
  */
 private String join(String base,String name){return base.isEmpty()?name:base+"/"+name;}
 private interface Input{void accept(String value);}
 /**
  * The value is trimmed, and an empty entry closes the dialog without calling done.
  */
 private void input(String title,String current,Input done){EditText e=new EditText(this);e.setSingleLine(true);e.setText(current);new AlertDialog.Builder(this).setTitle(title).setView(e).setPositiveButton("确定",(d,w)->{String v=e.getText().toString().trim();if(!v.isEmpty())done.accept(v);}).setNegativeButton("取消",null).show();}
 // Request code 51: pick the file to upload into the remote folder.
 private void selectUpload(String p,String id,String at){pendingUpload=obj("peer",p,"id",id,"base",at);startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE),51);}
 /**
  * If either transfer service is busy, the task stays queued and the user resumes it later from
  * the task list. On API 33 and above, notification permission is requested without waiting for
  * the answer, because a non-zero check means it is not granted. loadJobs runs immediately so the
  * new task appears.
  */
 private void start(String key){if(TransferService.busy||FolderTransferService.busy){status.setText("任务已保存，请在当前传输结束后点击继续");return;}if(Build.VERSION.SDK_INT>=33&&checkSelfPermission("android.permission.POST_NOTIFICATIONS")!=0)requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"},54);startForegroundService(new Intent(this,FolderTransferService.class).putExtra("key",key));loadJobs();}
 /**
  * Reads the picked document's display name column and throws if the cursor returns no row.
  */
 private String displayName(Uri u)throws Exception{try(Cursor c=getContentResolver().query(u,new String[]{"_display_name"},null,null,null)){if(c!=null&&c.moveToFirst())return c.getString(0);}throw new IOException("无法读取文件名");}
 // Copies the picked document into a private temp file, then queues the upload from that copy.
 private void prepare(Uri source,JSONObject target,String name,String expected){if(busy){status.setText("请等待当前操作完成");return;}busy=true;status.setText("正在准备上传副本，原文件保持不变…");new Thread(()->{File temp=new File(getFilesDir(),"folder-upload-"+UUID.randomUUID().toString().replace("-",""));try{long total=0;try(InputStream in=getContentResolver().openInputStream(source);OutputStream out=new BufferedOutputStream(new FileOutputStream(temp))){if(in==null)throw new IOException("无法读取文件");byte[] buffer=new byte[65536];for(int n;(n=in.read(buffer))!=-1;){total+=n;if(total>68719476736L)throw new IOException("文件超过 64 GiB");out.write(buffer,0,n);}} runOnUiThread(()->{busy=false;request(obj("action","folder_enqueue","kind","upload","peer",target.optString("peer"),"id",target.optString("id"),"path",join(target.optString("base"),name),"expected",expected,"source",temp.getAbsolutePath()),r->start(r.getString("key")));});}catch(Exception e){temp.delete();runOnUiThread(()->{busy=false;status.setText("准备未完成："+e.getMessage()+"；原文件保持不变");});}},"folder-upload-prepare").start();}
 /**
  * Names containing <>:"/\|?*, control characters, a trailing dot or space, or equal to "." or
  * ".." are rejected before any remote call. The target folder is listed again so that mode and
  * existing names are current. Matching ignores case, so "Report.PDF" collides with "report.pdf".
  * A collision with a folder or blocked item fails. In contribute mode the user may replace only a
  * file with can_modify set. A replacement needs confirmation and passes the old revision. For
  * code 52, the finished task is read from a fresh snapshot and streamed into the chosen document
  * opened with mode "w".
  */
 @Override protected void onActivityResult(int requestCode,int resultCode,Intent data){super.onActivityResult(requestCode,resultCode,data);if(resultCode!=RESULT_OK||data==null||data.getData()==null)return;Uri uri=data.getData();if(requestCode==51&&pendingUpload!=null){JSONObject target=pendingUpload;pendingUpload=null;try{String name=displayName(uri);if(name.matches(".*[<>:\"/\\\\|?*\\p{Cntrl}].*")||name.endsWith(".")||name.endsWith(" ")||name.equals(".")||name.equals(".."))throw new IOException("文件名不兼容，请先改名");remote(target.optString("peer"),obj("action","list","id",target.optString("id"),"path",target.optString("base")),r->{JSONObject d=r.getJSONObject("result");if(!d.optString("mode").equals("manage")&&!d.optString("mode").equals("contribute"))throw new IOException("上传权限已变化，请刷新目录");JSONArray items=d.getJSONArray("items");JSONObject same=null;for(int i=0;i<items.length();i++)if(items.getJSONObject(i).optString("name").equalsIgnoreCase(name)){same=items.getJSONObject(i);break;}if(same!=null){if(same.optBoolean("directory")||same.optBoolean("blocked"))throw new IOException("目标名称已被目录或不可访问项目使用");if(d.optString("mode").equals("contribute")&&!same.optBoolean("can_modify"))throw new IOException("贡献权限只能替换自己的文件，请改名后上传");String expected=same.getString("revision");new AlertDialog.Builder(this).setTitle("替换对方同名文件？").setMessage(name+"\n旧版本会留在对方回收站。").setPositiveButton("替换",(x,y)->prepare(uri,target,name,expected)).setNegativeButton("取消",null).show();}else prepare(uri,target,name,"");});}catch(Exception e){status.setText(e.getMessage());}}else if(requestCode==52&&!saveKey.isEmpty()){String key=saveKey;saveKey="";new Thread(()->{try{JSONObject item=snapshot().getJSONObject("tasks").getJSONObject(key);Uri source=downloadUri(item);try(InputStream in=getContentResolver().openInputStream(source);OutputStream out=getContentResolver().openOutputStream(uri,"w")){if(in==null||out==null)throw new IOException("无法保存文件");byte[] b=new byte[65536];for(int n;(n=in.read(b))!=-1;)out.write(b,0,n);}runOnUiThread(()->status.setText("已保存到你选择的位置"));}catch(Exception e){runOnUiThread(()->status.setText("保存未完成："+e.getMessage()));}},"folder-export").start();}}
 /**
  * Calls NativeBridge.messages directly on the calling thread, so neither the busy guard nor the
  * ok check in request applies.
  */
 private JSONObject snapshot()throws Exception{return new JSONObject(NativeBridge.messages(getFilesDir().getAbsolutePath(),"{\"action\":\"folder_snapshot\"}"));}
 /**
  * The URI is built from the task's peer, download_id and hash under this package's ".received"
  * authority.
  */
 private Uri downloadUri(JSONObject t){return Uri.parse("content://"+getPackageName()+".received/folder/"+t.optString("peer")+"/"+t.optString("download_id")+"/"+t.optString("hash"));}
 /**
  * Tasks that are not saved, failed or paused show as transferring only when their key equals the
  * service's active key; otherwise they wait to be continued. The active task's button sends a
  * pause extra to the service, and any other unfinished task's button calls start. Only saved
  * downloads get open and save-as, and save-as records the key for request code 52. The details
  * dialog shows the raw task JSON.
  */
 private void loadJobs(){request(obj("action","folder_snapshot"),r->{jobs.removeAllViews();JSONObject all=r.getJSONObject("tasks");Iterator<String>it=all.keys();while(it.hasNext()){String key=it.next();JSONObject t=all.getJSONObject(key);LinearLayout card=ChannelUi.card(this,jobs);ChannelUi.text(this,card,t.optString("name"),18);String state=t.optString("state");ChannelUi.text(this,card,(state.equals("saved")?"已完成":state.equals("failed")?"未完成":state.equals("paused")?"已暂停":(FolderTransferService.activeKey.equals(key)?"传输中":"待继续"))+" · "+String.format(Locale.ROOT,"%.1f / %.1f MiB",t.optLong("bytes")/1048576.0,t.optLong("size")/1048576.0),13);if(!t.optString("error").isEmpty())ChannelUi.text(this,card,t.optString("error"),13);if(!state.equals("saved"))button(card,FolderTransferService.activeKey.equals(key)?"暂停":"继续",FolderTransferService.activeKey.equals(key)?(()->startService(new Intent(this,FolderTransferService.class).putExtra("pause",true))):(()->start(key)));else if(t.optString("kind").equals("download")){button(card,"打开文件",()->{try{Uri u=downloadUri(t);startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW).setDataAndType(u,getContentResolver().getType(u)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),"打开文件"));}catch(Exception e){status.setText("可使用另存到手机："+e.getMessage());}});button(card,"另存到手机",()->{saveKey=key;startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).setType(getContentResolver().getType(downloadUri(t))).addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_TITLE,t.optString("name")),52);});}button(card,"传输详情",()->{ScrollView s=new ScrollView(this);TextView x=new TextView(this);x.setTextIsSelectable(true);x.setText(t.toString());x.setPadding(24,24,24,24);s.addView(x);new AlertDialog.Builder(this).setTitle("目录传输详情").setView(s).setPositiveButton("关闭",null).show();});}if(all.length()==0)ChannelUi.text(this,jobs,"暂无目录任务",14);});}
 /**
  * The dialog is created before the rows so each restore callback can dismiss it, and then the
  * current folder is reloaded.
  */
 private void trash(String p,String id){remote(p,obj("action","trash_list","id",id),r->{JSONArray a=r.getJSONArray("result");LinearLayout box=new LinearLayout(this);box.setOrientation(LinearLayout.VERTICAL);ScrollView s=new ScrollView(this);s.addView(box);AlertDialog d=new AlertDialog.Builder(this).setTitle("对方设备的回收站").setView(s).setPositiveButton("关闭",null).create();for(int i=0;i<a.length();i++){JSONObject item=a.getJSONObject(i);ChannelUi.text(this,box,item.optString("path"),14);button(box,"恢复",()->remote(p,obj("action","restore","id",id,"trash",item.optString("id")),x->{d.dismiss();browse();}));} if(a.length()==0)ChannelUi.text(this,box,"回收站为空",14);d.show();});}
 /**
  * The first poll waits 1800 ms after resume. onPause clears visible and removes the pending
  * ticker, so polling stops until the next resume.
  */
 @Override protected void onResume(){super.onResume();visible=true;handler.postDelayed(ticker,1800);} @Override protected void onPause(){visible=false;handler.removeCallbacks(ticker);super.onPause();}
}
