/*
 * Builds the settings screen as headed groups of rows, each of which opens another screen, with
 * one row inside a collapsible section.
 */
package com.galmetra.channel;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.LinearLayout;

public final class SettingsActivity extends Activity {
	/**
	 * Wraps ChannelUi.entry for rows that start an activity without extras.
	 */
	private void entry(LinearLayout parent,String title,String detail,Class<?> target){ ChannelUi.entry(this,parent,title,detail,()->startActivity(new Intent(this,target))); }
	@Override public void onCreate(Bundle saved){ super.onCreate(saved); LinearLayout root=ChannelUi.screen(this,"设置","管理接收规则、连接和软件运行方式。",4); ChannelUi.button(this,root,"‹ 返回我的",()->finish());
		// This row is built directly because it must pass the "view" extra set to "devices", which
		// entry cannot do.
		ChannelUi.text(this,root,"设备与接收",18); ChannelUi.entry(this,root,"设备与人员设置","配对、身份核对、消息往来和设备归属",()->startActivity(new Intent(this,MessagesActivity.class).putExtra("view","devices")));
		entry(root,"设备与朋友","确认自己的设备和朋友的归属",PeopleActivity.class);
		entry(root,"接收与权限","逐次确认、自动接收设备和导出",ReceivedFilesActivity.class);
		entry(root,"离线信箱","让同意代存的电脑帮助接收密文消息",MailboxActivity.class);
		ChannelUi.text(this,root,"运行与工具",18); entry(root,"连接诊断","检查连接状态与本机诊断记录",ConnectionDiagnosticsActivity.class);
		// Opens the system app-details page for this package rather than a screen of this app.
		ChannelUi.entry(this,root,"通知与后台运行","查看系统为私密通道提供的运行选项",()->startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,Uri.parse("package:"+getPackageName()))));
		LinearLayout advanced=ChannelUi.disclosure(this,root,"兼容功能"); entry(advanced,"旧版照片接收码","仅用于兼容旧版本的照片传输",LegacyPhotoActivity.class);
		ChannelUi.text(this,root,"设置不会自动扩大访问范围。共享内容、应用、宠物等日常功能在「我的」中。",12); } }
