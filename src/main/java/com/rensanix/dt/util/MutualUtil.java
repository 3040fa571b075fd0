/*
 * Bridges JavaScript in the app's WebView to native features. funcForJs is exposed through
 * @JavascriptInterface and takes a function name and a JSON parameter string. It builds a fresh
 * PublicAppServiceImpl from the stored activity, handler and WebView, then passes the parsed
 * fields to the matching service method. Only getDeviceToken and jsGetUser return data; every
 * other name, including unknown ones, returns "fail".
 */
package com.rensanix.dt.util;

import android.os.Handler;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.hyphenate.chatuidemo.dtUtil.UserFile;
import com.rensanix.dt.activity.MainActivity;
import com.rensanix.dt.h5.impl.PublicAppServiceImpl;

import java.util.Properties;

import org.json.JSONObject;

/**
 * 
 * 后缀：方向，功能	[WebView JavaScript]代表接收webview方法
 *
 */
public class MutualUtil {
	/**
	 * These three are only handed to each PublicAppServiceImpl that funcForJs creates; this class
	 * never uses them itself.
	 */
	private MainActivity mainactivity;
	private Handler handler = null;
	private WebView webView = null;
	public MutualUtil(MainActivity main,Handler handler,WebView webView) {
		mainactivity = main;
		this.webView=webView;
		this.handler=handler;
	}
	/**
	 * 供前端JS调用的入口
	 * @return
	 * @throws Exception
	 */
	@JavascriptInterface
	public String funcForJs(String funcName,String params) throws Exception
	{
		// Only the getDeviceToken and jsGetUser branches overwrite this, so for other calls "fail"
		// does not mean the action failed.
		String back="fail";
		// A new service object is built per call, so this object carries nothing from one
		// JavaScript call to the next.
		PublicAppServiceImpl pasi = new PublicAppServiceImpl(handler,webView,mainactivity);
		if(funcName.equals("showToast")){//原生功能，提示信息
			// The JSONObject constructor, getString and getInt throw JSONException on malformed
			// JSON or on a missing or mistyped key. funcForJs declares Exception, so the error
			// leaves the bridge instead of returning "fail".
			JSONObject jsonobject = new JSONObject(params);
			String msg = jsonobject.getString("msg");
			int time = jsonobject.getInt("time");
			pasi.showToast(msg,time);
			
		}else if(funcName.equals("checkLogin")){//原生功能，自动登录
			JSONObject jsonobject = new JSONObject(params);
			String data = jsonobject.getString("data");
			pasi.checkLogin(data);
			
		}else if(funcName.equals("depositInfo")){//原生功能，保存个人信息
			JSONObject jsonobject = new JSONObject(params);
			pasi.depositInfo(jsonobject.getString("username"), jsonobject.getString("password"), jsonobject.getString("usernum"), jsonobject.getString("userid"), jsonobject.getString("isstaff"));
			
		}else if (funcName.equals("toIndex")) {//原生功能，跳转首页
			pasi.toIndex();// 跳转
			
		}else if (funcName.equals("toPerson")) {//原生功能，跳转个人
			pasi.toMycenter();// 跳转
		}else if (funcName.equals("showAlert")) {//原生功能，显示提示框
			JSONObject jsonobject = new JSONObject(params);
			pasi.showAlert(jsonobject.getString("msg"));
		}else if (funcName.equals("download")) {//原生功能，资料下载
			JSONObject jsonobject = new JSONObject(params);
		}else if (funcName.equals("aliPay")) {//原生功能，阿里pay
			Log.v("aliPay",params);
			JSONObject jsonobject = new JSONObject(params);
			pasi.aliPay(jsonobject.getString("url"));// 阿里支付
		}
		else if (funcName.equals("forgetUser")) {//原生功能，消除掉用户登陆信息
			pasi.forgetUser();// 消除用户信息
		}else if (funcName.equals("doShare")) {//原生功能，分享
			JSONObject jsonobject = new JSONObject(params);
			// The JSON key url is passed as the share content argument.
			pasi.doShare(jsonobject.getString("title"),jsonobject.getString("url"));// 分享
		}else if (funcName.equals("wxPay")) {//原生功能，微信Pay
			Log.v(params,"asewdfas");
			JSONObject jsonobject = new JSONObject(params);
			pasi.wxPay(jsonobject.getString("url"));// 微信支付
		
		}else if (funcName.equals("getRadio")) {//原生功能，通用推送
			JSONObject jsonobject = new JSONObject(params);
			// The token and id keys are passed as the title and content arguments of getRadio.
			pasi.getRadio(jsonobject.getString("token"),jsonobject.getString("id"));// 获取消息
		
		}else if (funcName.equals("pushMessage")) {//原生功能，请求推送消息
			
			JSONObject jsonobject = new JSONObject(params);
			pasi.pushMessage(jsonobject.getString("msghead"),jsonobject.getString("msgcontent"));
		
		}else if (funcName.equals("setPush")) {//原生功能，设置工作信息配置
			// setPush and setMap receive the raw params string, not parsed fields.
			pasi.setPush(params);
		
		}else if (funcName.equals("getPush")) {//原生功能，获取工作信息配置
			pasi.getPush();
		}else if (funcName.equals("setMap")) {//原生功能，设置地图配置
			pasi.setMap(params);
		
		}else if (funcName.equals("getMap")) {//原生功能，获取地图配置
			pasi.getMap();
		}else if (funcName.equals("playAudio")) {//原生功能，播放预备铃声
			pasi.playAudio();
		}else if (funcName.equals("toChat")) {//原生功能，跳转至消息列表
			pasi.toChat();// 跳转
		}else if (funcName.equals("displayMap")) {//原生功能，显示某个用户目前所在的位置
			JSONObject jsonobject = new JSONObject(params);
			pasi.displayMap(jsonobject.getString("entityName"), jsonobject.getString("tel"), jsonobject.getString("displayName"), jsonobject.getString("isstaff"));// 跳转
		
		}else if (funcName.equals("getDeviceToken")) {//原生功能，获取友盟token并上传
			
			back = pasi.upUMdeviceToken();
			
		}else if (funcName.equals("jsGetUser")) {//原生功能，获取用户信息
			Log.v("))))))))))))))))))","(((((((((((((((((((((");
			Properties pro = pasi.getProObject();
			Properties pro2 = pasi.getDeviceTokenProObject();
			// Replies "username,password,1,deviceToken": user a, password b and token t give
			// "a,b,1,t". No stored properties, an empty username, or the literal text "null" leave
			// the reply as "fail".
			if(pro!=null){
				String usertemp = pro.getProperty("username");
				if (usertemp==null||usertemp.equals("")||usertemp.equals("null")) {
				}else {
					//账号,密码,是否自动,设备token
					back=pro.getProperty("username")+","+pro.getProperty("password")+",1,"+pro2.getProperty("deviceToken");
				}
			}
			
		}else if (funcName.equals("updateIM")) {//原生功能，更新IM联系人
			JSONObject jsonobject = new JSONObject(params);
			pasi.updateIM(jsonobject.getString("username"), jsonobject.getString("usernick"), jsonobject.getString("userhead"));
			
		}else if (funcName.equals("chatSomeone")) {//原生功能，和某人聊天
			JSONObject jsonobject = new JSONObject(params);
			pasi.chatSomeone(jsonobject.getString("username"), jsonobject.getString("usernick"), jsonobject.getString("userhead"));
			
		}else if (funcName.equals("chatToRobot")) {//原生功能，和机器人聊天
			pasi.chatToRobot();
		}else if (funcName.equals("toDownload")) {//原生功能，跳转至下载管理	
			JSONObject jsonobject = new JSONObject(params);
			pasi.toDownload(jsonobject.getString("userid"));
			
		}else if (funcName.equals("addDownload")) {//原生功能，添加下载任务
			JSONObject jsonobject = new JSONObject(params);
			// Fresh download record: lengths start at 0 and isover at false, and the id and
			// systemtime come from two separate reads of the current time in milliseconds.
			UserFile userfile = new UserFile();
			userfile.setDownlength(0L); 
			userfile.setFilelength(0L);
			userfile.setFileurl(jsonobject.getString("fileurl"));
			userfile.setId(System.currentTimeMillis()+"");
			userfile.setImageurl(jsonobject.getString("fileimage"));
			userfile.setIsover(false);
			userfile.setName(jsonobject.getString("filename"));
			userfile.setRemark(jsonobject.getString("fileremark"));
			userfile.setUserid(jsonobject.getString("userid"));
			userfile.setFiletitle(jsonobject.getString("filetitle"));
			userfile.setFileid(jsonobject.getString("fileid"));
			// filetype arrives as text and is parsed to long; non-numeric text throws
			// NumberFormatException out of funcForJs.
			userfile.setFiletype(Long.parseLong(jsonobject.getString("filetype")));
			userfile.setSystemtime(System.currentTimeMillis());
			
			pasi.addDownload(userfile);
			
		}
		return back;
	}
}
