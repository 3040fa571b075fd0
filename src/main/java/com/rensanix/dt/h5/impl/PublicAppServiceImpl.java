/*
 * Native side of the web page bridge. Each method either does the work, posts a numbered message
 * to the owning activity's handler, or loads a URL or a javascript: call into the WebView. Login,
 * push, map and device-token settings live in separate properties files, written through save and
 * read through the get...ProObject methods. Network-backed calls such as the payment ones run on
 * their own threads and report failures as toasts.
 */
package com.rensanix.dt.h5.impl;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.hyphenate.chatuidemo.DemoHelper;
import com.hyphenate.chatuidemo.dtUtil.IMDTUtil;
import com.hyphenate.chatuidemo.dtUtil.UserFile;
import com.hyphenate.chatuidemo.ui.ChatActivity;
import com.hyphenate.easeui.domain.EaseUser;
import com.rensanix.dt.R;
import com.rensanix.dt.activity.DanTengHelper;
import com.rensanix.dt.activity.DantengApp;
import com.rensanix.dt.activity.DownActivity;
import com.rensanix.dt.activity.DownloadService;
import com.rensanix.dt.activity.MainActivity;
import com.rensanix.dt.h5.inter.IPublicAppService;
import com.rensanix.dt.util.DanTengUtil;
import com.rensanix.dt.util.HttpUtil;
import com.rensanix.dt.util.PropertiesUtil;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.message.PushAgent;

import java.io.File;
import java.io.IOException;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * 供前端JS调用的原生功能。funcForJs不在UI线程上运行，界面操作都交给UI线程。
 * 设置保存在应用files目录下的Properties文件中。
 */
public class PublicAppServiceImpl implements IPublicAppService {
	private static final String USER_FILE = "userinfo.properties";
	private static final String PUSH_FILE = "pushmessage.properties";
	private static final String MAP_FILE = "mappush.properties";
	private static final String TOKEN_FILE = "devicetoken.properties";
	/**
	 * Order has to match the values array in depositInfo; forgetUser clears the same keys.
	 */
	private static final String[] USER_KEYS = {"username", "password", "usernum", "userid", "isstaff"};
	private static final int SDK_PAY_FLAG = 1;
	/** 每条消息一个通知；从下载通知的id往后数，不会覆盖下载通知 */
	private static final AtomicInteger notifyId = new AtomicInteger(DownloadService.notificationId);

	/**
	 * Receives the numbered what codes; what each one does is up to the handler's owner.
	 */
	private Handler handler;
	private WebView webView;
	private MainActivity mainactivity;

	public PublicAppServiceImpl(Handler handler, WebView webView, MainActivity mainactivity) {
		this.handler = handler;
		this.webView = webView;
		this.mainactivity = mainactivity;
	}

	/** 在UI线程上执行 */
	private void runOnUi(Runnable runnable) {
		// Queued when called off the UI thread, so the caller returns before the UI work runs.
		mainactivity.runOnUiThread(runnable);
	}

	private void sendMessage(int what, Object obj) {
		Message msg = new Message();
		msg.what = what;
		msg.obj = obj;
		handler.sendMessage(msg);
	}

	private void loadPage(final String url) {
		runOnUi(new Runnable() {
			public void run() {
				// Used for page URLs and for javascript: calls back into the page alike.
				webView.loadUrl(url);
			}
		});
	}

	private static String filePath(String name) {
		return new File(DantengApp.getInstance().getFilesDir(), name).getAbsolutePath();
	}

	/** PropertiesUtil只读取已存在的文件，所以第一次保存时先建文件 */
	private static boolean save(String name, String key, String value) {
		File file = new File(filePath(name));
		try {
			// Creates an empty file on the first save; if creation fails, save returns false
			// without writing.
			if (!file.exists() && !file.createNewFile()) {
				return false;
			}
		} catch (IOException e) {
			return false;
		}
		return new PropertiesUtil().setProperty(file.getAbsolutePath(), key, value);
	}

	private static String savedValue(Properties pro, String key) {
		// Lets readers pass the result for a missing file without their own null check.
		return pro == null ? null : pro.getProperty(key);
	}

	@Override
	public void showToast(final String message, final int time) {
		runOnUi(new Runnable() {
			public void run() {
				Toast.makeText(mainactivity, message, time).show();
			}
		});
	}

	@Override
	public void showAlert(final String message) {
		runOnUi(new Runnable() {
			public void run() {
				new AlertDialog.Builder(mainactivity).setMessage(message).setPositiveButton("确定", null).show();
			}
		});
	}

	@Override
	public void checkLogin(String data) {
		// data is the page to open once a login is found.
		if (DanTengUtil.checkLogin(this)) {
			loadPage(data);
		} else {
			sendMessage(800, null);
		}
	}

	@Override
	public boolean depositInfo(String username, String password, String usernum, String userid, String isstaff) {
		String[] values = {username, password, usernum, userid, isstaff};
		boolean back = true;
		for (int i = 0; i < USER_KEYS.length; i++) {
			// save comes before && back, so every key is still saved after a failure; the result
			// is true only if all five saves succeeded.
			back = save(USER_FILE, USER_KEYS[i], values[i]) && back;
		}
		return back;
	}

	@Override
	public void toIndex() {
		loadPage("file:///android_asset/index.html");
	}

	@Override
	public void toChat() {
		sendMessage(400, null);
	}

	@Override
	public void toDownload(String id) {
		mainactivity.startActivity(new Intent(mainactivity, DownActivity.class));
	}

	@Override
	public void toMycenter() {
		loadPage("file:///android_asset/mycenter.html");
	}

	@Override
	public void forgetUser() {
		Properties pro = getProObject();
		// Read before clearing so the handler still gets the old userid.
		String userid = savedValue(pro, "userid");
		if (pro != null) {
			// Keys are overwritten with empty strings, not removed; nothing is written when the
			// file could not be read.
			for (String key : USER_KEYS) {
				save(USER_FILE, key, "");
			}
		}
		// Sent even when no settings file exists, with a null userid then.
		sendMessage(900, userid);
	}

	@Override
	public void displayMap(String entityName, String tel, String displayName, String isstaff) {
		Intent intent = new Intent(mainactivity, com.rensanix.dt.baidu.trackshow.MainActivity.class);
		intent.putExtra("entityName", entityName);
		intent.putExtra("tel", tel);
		intent.putExtra("displayName", displayName);
		// Only the exact text "1" becomes true; anything else, null included, is false.
		intent.putExtra("isstaff", "1".equals(isstaff));
		mainactivity.startActivity(intent);
	}

	@Override
	public void LoadUrl(String url) {
		loadPage(url);
	}

	@Override
	public void aliPay(final String url) {
		new Thread(new Runnable() {
			public void run() {
				// The order is fetched and paid on this worker thread, and pay's result is posted
				// to the handler with SDK_PAY_FLAG.
				String orderInfo = new HttpUtil().sendHttp(url);
				if (orderInfo == null || orderInfo.equals("fail")) {
					showToast("订单获取失败", Toast.LENGTH_SHORT);
					return;
				}
				PayTask alipay = new PayTask(mainactivity);
				sendMessage(SDK_PAY_FLAG, alipay.pay(orderInfo, true));
			}
		}).start();
	}

	@Override
	public void wxPay(final String url) {
		new Thread(new Runnable() {
			public void run() {
				try {
					// A reply that is not a JSON object throws here and ends in the catch's toast.
					JSONObject json = new JSONObject(new HttpUtil().sendHttp(url));
					PayReq req = new PayReq();
					req.appId = json.getString("appid");
					req.partnerId = json.getString("partnerid");
					req.prepayId = json.getString("prepayid");
					req.packageValue = json.getString("package");
					req.nonceStr = json.getString("noncestr");
					req.timeStamp = json.getString("timestamp");
					req.sign = json.getString("sign");
					IWXAPI api = WXAPIFactory.createWXAPI(mainactivity, req.appId);
					// Registration uses the app id carried in the order reply.
					api.registerApp(req.appId);
					// 未安装微信等原因无法调起支付时，SDK返回false
					if (!api.sendReq(req)) {
						showToast("无法调起微信支付", Toast.LENGTH_SHORT);
					}
				} catch (Exception e) {
					Log.v("wxPay", String.valueOf(e.getMessage()));
					showToast("订单获取失败", Toast.LENGTH_SHORT);
				}
			}
		}).start();
	}

	@Override
	public void doShare(final String title, final String content) {
		runOnUi(new Runnable() {
			public void run() {
				MainActivity.mController.openShare(mainactivity, title + " " + content);
			}
		});
	}

	@Override
	public void getUser() {
		Properties pro = getProObject();
		if (pro != null) {
			// Calls the page's getusermessage with the saved userid; nothing happens when the user
			// file cannot be read.
			loadPage("javascript:getusermessage('" + pro.getProperty("userid") + "')");
		}
	}

	@Override
	public void updateIM(String imaccount, String imusername, String imlogo) {
		EaseUser tempuser = DemoHelper.getInstance().getContactList().get(imaccount);
		EaseUser user = new EaseUser(imaccount);
		// Keeps the stored friend flag, since saving replaces the whole row; a contact not yet
		// stored starts as friendno.
		user.setIsfriend(tempuser == null ? EaseUser.friendno : tempuser.getIsfriend());
		user.setNick(imusername);
		// Avatar stays null for an empty or literal "null" logo, the same way the profile fetch
		// treats headNum.
		if (imlogo != null && !imlogo.equals("") && !imlogo.equals("null")) {
			user.setAvatar(imlogo);
		}
		IMDTUtil.saveUser(user);
	}

	@Override
	public void chatSomeone(String imaccount, String imusername, String imlogo) {
		// Updates the contact before opening the chat, whose title comes from the stored contact.
		updateIM(imaccount, imusername, imlogo);
		openChat(imaccount);
	}

	@Override
	public void chatToRobot() {
		openChat(DantengApp.getInstance().getIMRootId());
	}

	private void openChat(String userId) {
		// Both chat entry points come through here, so a null or empty id shows a toast instead of
		// opening a chat with no peer.
		if (userId == null || userId.equals("")) {
			showToast("聊天对象不存在", Toast.LENGTH_SHORT);
			return;
		}
		mainactivity.startActivity(new Intent(mainactivity, ChatActivity.class).putExtra("userId", userId));
	}

	@Override
	public void pushMessage(String title, String content) {
		Notification.Builder builder = new Notification.Builder(mainactivity);
		builder.setSmallIcon(R.drawable.ic_launcher);
		builder.setTicker(title);
		builder.setContentTitle(title);
		builder.setContentText(content);
		builder.setWhen(System.currentTimeMillis());
		builder.setAutoCancel(true);
		NotificationManager manager = (NotificationManager) mainactivity.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(notifyId.incrementAndGet(), builder.build());
	}

	@Override
	public void getRadio(String title, String content) {
		pushMessage(title, content);
	}

	@Override
	public void addDownload(UserFile downinfo) {
		if (DanTengHelper.getInstance().saveUserFile(downinfo)) {
			mainactivity.startService(new Intent(mainactivity, DownloadService.class));
		}
	}

	@Override
	public void setPush(String token) {
		// Only "true", in any letter case, turns push on; null or other text turns it off.
		boolean on = Boolean.parseBoolean(token);
		// The choice is saved before the agent is switched.
		saveIsPushMessage(on);
		PushAgent agent = PushAgent.getInstance(DantengApp.applicationContext);
		if (on) {
			agent.enable();
		} else {
			agent.disable();
		}
	}

	@Override
	public void getPush() {
		// The handler gets the raw saved text, such as "false", or null when it was never saved.
		sendMessage(200, savedValue(getPushMessProObject(), "isPushMessage"));
	}

	@Override
	public void playAudio() {
		// create gives null when the sound cannot be prepared, and then nothing plays.
		MediaPlayer player = MediaPlayer.create(mainactivity, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		if (player != null) {
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					// Released on completion, since no reference to the player is kept.
					mp.release();
				}
			});
			player.start();
		}
	}

	/** 保存后按MainActivity.initBaiDuYY的规则运行或停止TrackService */
	@Override
	public void setMap(String token) {
		// Same parsing as setPush: only "true", in any letter case, counts as on.
		saveIsMapPush(Boolean.parseBoolean(token));
		mainactivity.initBaiDuYY();
	}

	@Override
	public void getMap() {
		// The handler gets the raw saved text, or null when it was never saved.
		sendMessage(300, savedValue(getMapPushProObject(), "isMapPush"));
	}

	@Override
	public Properties getProObject() {
		return PropertiesUtil.getPro(filePath(USER_FILE));
	}

	@Override
	public String upUMdeviceToken() {
		String token = savedValue(getDeviceTokenProObject(), "deviceToken");
		// With no saved token this gives the same "fail" marker the class checks on HTTP replies.
		return token == null ? "fail" : token;
	}

	@Override
	public boolean saveDeviceToken(String deviceInfo) {
		return save(TOKEN_FILE, "deviceToken", deviceInfo);
	}

	@Override
	public boolean saveIsPushMessage(Boolean isPushMessage) {
		// Stored as the text "true" or "false"; a null Boolean is stored as "null".
		return save(PUSH_FILE, "isPushMessage", String.valueOf(isPushMessage));
	}

	@Override
	public boolean saveIsMapPush(Boolean isMapPush) {
		// Stored as text the same way as isPushMessage, so a null Boolean becomes "null".
		return save(MAP_FILE, "isMapPush", String.valueOf(isMapPush));
	}

	@Override
	public Properties getPushMessProObject() {
		return PropertiesUtil.getPro(filePath(PUSH_FILE));
	}

	@Override
	public Properties getMapPushProObject() {
		return PropertiesUtil.getPro(filePath(MAP_FILE));
	}

	@Override
	public Properties getDeviceTokenProObject() {
		return PropertiesUtil.getPro(filePath(TOKEN_FILE));
	}
}
