/*
 * Lists the shared web services saved on this device and opens each one in ServiceViewerActivity.
 * New entries come from a scanned QR code, a pasted link, or a sync of items that other nodes have
 * shared. Every path checks the link with parts and stores it through save, which writes the whole
 * list to preferences, and then render rebuilds the rows. The saved JSONArray is the one list that
 * add, save, render and refresh all share, and each of them uses it on the UI thread.
 */
package com.galmetra.channel;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ServicesActivity extends Activity {
	private JSONArray saved=new JSONArray(); private LinearLayout list; private TextView status; private boolean busy;

	/**
	 * Returns the three colon-separated fields of a link, or null if any check fails. Text before
	 * the last '#' is allowed only when it is an http or https URL ending in /service.html.
	 */
	static String[] parts(String input){
		if(input==null)return null;
		String link=input.trim();
		int index=link.lastIndexOf('#');
		if(index>=0){
			String resource=link.substring(0,index);
			if(!resource.matches("https?://[^\\s]+/service\\.html")) return null;
			link=link.substring(index+1);
		}
		String[] p=link.split(":",-1);
		// Example: 52 characters from a-z and 2-7, then 16 hex digits, then 64 hex digits passes.
		// A stray extra colon makes more than three parts and fails.
		return p.length==3&&p[0].matches("[a-z2-7]{52}")&&p[1].matches("[a-fA-F0-9]{16}")&&p[2].matches("[a-fA-F0-9]{64}")?p:null;
	}
	private TextView text(LinearLayout parent,String value){ return ChannelUi.text(this,parent,value,14); }
	private void button(LinearLayout parent,String label,Runnable action){ ChannelUi.button(this,parent,label,action); }
	/**
	 * status and list are created before the saved list is loaded, because the catch block writes
	 * to status and render fills list. A stored list that fails to parse leaves saved empty.
	 */
	@Override public void onCreate(Bundle s){ super.onCreate(s); NativeBridge.initialize(getApplicationContext());
		LinearLayout root=ChannelUi.screen(this,"网站与工具","访问设备明确分享的网页；打开时验证权限。",0);
		text(root,"访问其他节点明确分享给你的网页与 HTTP 服务。添加设备不会自动开放服务；服务提供方需要在线。");
		button(root,"刷新节点分享",this::refresh); button(root,"扫码添加服务",this::scan); button(root,"粘贴服务链接",()->add(""));
		button(root,"返回",()->finish()); status=text(root,""); list=new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL); root.addView(list);
		try{saved=new JSONArray(getSharedPreferences("shared-services",MODE_PRIVATE).getString("items","[]"));}
		catch(Exception ignored){ status.setText("已保存的服务列表读取失败"); }
		render(); refresh(); }
	/**
	 * Request code 41 is shared by the camera permission request and the scanner result. Without
	 * permission, scan runs again from onRequestPermissionsResult once access is granted.
	 */
	private void scan(){ if(checkSelfPermission(Manifest.permission.CAMERA)!=PackageManager.PERMISSION_GRANTED){requestPermissions(new String[]{Manifest.permission.CAMERA},41);return;} startActivityForResult(new Intent(this,ScannerActivity.class).putExtra("hint","扫描其他节点“本机服务”中的服务二维码"),41); }
	@Override public void onRequestPermissionsResult(int r,String[] p,int[] g){ super.onRequestPermissionsResult(r,p,g); if(r==41&&g.length>0&&g[0]==PackageManager.PERMISSION_GRANTED)scan(); }
	@Override protected void onActivityResult(int request,int result,Intent data){ super.onActivityResult(request,result,data); if(request==41&&result==RESULT_OK&&data!=null)add(data.getStringExtra("link")); }
	/**
	 * A name that is blank is stored as "共享网页"; any other name is kept exactly as typed, while the
	 * link is trimmed.
	 */
	private void add(String initial){ LinearLayout form=new LinearLayout(this); form.setOrientation(LinearLayout.VERTICAL); EditText name=new EditText(this); name.setHint("服务名称（例如工作台）"); form.addView(name); EditText link=new EditText(this); link.setHint("粘贴服务链接"); link.setText(initial); form.addView(link); new AlertDialog.Builder(this).setTitle("保存共享服务").setView(form).setPositiveButton("保存",(d,w)->{ String l=link.getText().toString().trim(); if(parts(l)==null){status.setText("请使用服务链接，不是设备配对码或照片接收码"); return;} try{ save(name.getText().toString().isBlank()?"共享网页":name.getText().toString(),l); render(); }catch(Exception e){status.setText("保存失败");} }).setNegativeButton("取消",null).show(); }
	/**
	 * Entries match on the first two link fields. A link from the same source with a different
	 * third field therefore replaces the old entry in place, name included, rather than adding a
	 * duplicate. A stored entry whose link no longer parses is never matched.
	 */
	private void save(String name,String link) throws Exception { String[]p=parts(link); if(p==null)return; for(int n=0;n<saved.length();n++){ JSONObject old=saved.getJSONObject(n); String[] previous=parts(old.optString("link")); if(previous!=null&&previous[0].equals(p[0])&&previous[1].equals(p[1])){ saved.put(n,new JSONObject().put("name",name).put("link",link)); persist(); return; } } saved.put(new JSONObject().put("name",name).put("link",link)); persist(); }
	private void persist(){ if(!getSharedPreferences("shared-services",MODE_PRIVATE).edit().putString("items",saved.toString()).commit()) throw new IllegalStateException("保存失败"); }
	/**
	 * Entries that are not objects, or whose link fails parts, are skipped silently.
	 * substring(0,12) cannot fail because parts only returns a first field of 52 characters.
	 */
	private void render(){ list.removeAllViews(); if(saved.length()==0)text(list,"暂无共享服务。请让提供服务的节点发送服务分享，或扫码、粘贴链接添加。"); for(int n=0;n<saved.length();n++){ JSONObject item=saved.optJSONObject(n); if(item==null) continue; String link=item.optString("link"); String name=item.optString("name"); String[]p=parts(link); if(p==null) continue; String deviceId=p[0]; text(list,name+"\n来自设备："+deviceId.substring(0,12)+"…"); button(list,"打开 "+name,()->startActivity(new Intent(this,ServiceViewerActivity.class).putExtra("link",link).putExtra("name",name))); } }
	/**
	 * The native sync runs on a named background thread; all view and list work is posted back
	 * with runOnUiThread. An item is saved only if its resource parses, its content has no
	 * version, and the link's first field equals the envelope sender. Its title, defaulting to
	 * "服务", then overwrites any name given to a matching entry.
	 */
	private void refresh(){ if(busy) return; busy=true; status.setText("正在补收节点分享…"); new Thread(()->{ try{ JSONObject reply=new JSONObject(NativeBridge.messages(getFilesDir().getAbsolutePath(),"{\"action\":\"sync\"}")); runOnUiThread(()->{ busy=false; try{ if(!reply.optBoolean("ok")){status.setText(reply.optString("error"));return;} JSONObject incoming=reply.getJSONObject("state").getJSONObject("incoming"); Iterator<String> ids=incoming.keys(); while(ids.hasNext()){ JSONObject item=incoming.getJSONObject(ids.next()); JSONObject content=item.getJSONObject("content"); String link=content.optString("resource"); String[]p=parts(link); if(p!=null&&content.isNull("version")&&p[0].equals(item.getJSONObject("envelope").getJSONObject("body").optString("from"))) save(content.optString("title","服务"),link); } render(); status.setText("分享列表已更新；打开时验证访问权限"); }catch(Exception e){status.setText("分享列表更新失败");}}); }catch(Exception e){ runOnUiThread(()->{busy=false;status.setText("暂时无法获取分享，请重试");}); } },"channel-services-sync").start(); }
}
