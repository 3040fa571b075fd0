/*
 * Keeps local contact records in step with the chat server's user directory. Each public method
 * starts its own background thread, joins user numbers with commas, calls the getChatUserByNum
 * endpoint under the service URL, parses the JSON array reply and hands EaseUser objects to
 * DemoHelper. loginIM is the entry point: if not yet logged in, it reads stored properties, logs
 * in through EMClient and then, when asked, runs updateUser. No method returns a value or blocks
 * its caller; results reach callers only through an optional Handler, and errors are logged and
 * dropped.
 */
package com.hyphenate.chatuidemo.dtUtil;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chatuidemo.DemoHelper;
import com.hyphenate.chatuidemo.db.DemoDBManager;
import com.hyphenate.easeui.domain.EaseUser;
import com.rensanix.dt.activity.DantengApp;
import com.rensanix.dt.h5.impl.PublicAppServiceImpl;
import com.rensanix.dt.util.HttpUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class IMDTUtil {
	/**
	 * Takes the nickname and avatar a sender attached to a message under the usernick and userhead
	 * attributes, and stores them as that sender's contact entry. The existing friend flag is kept
	 * if the sender is already a contact; otherwise the entry is marked friendno. Nothing is
	 * stored unless both attributes are non-empty, and any exception from reading them is only
	 * logged.
	 */
	public static void updateUserByMessage(final EMMessage message,
			final Context context) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (message != null) {
					try {
						// 取消息发送者
						String username = null;
						// 群组消息或者聊天室消息
						if (message.getChatType() == EMMessage.ChatType.GroupChat
								|| message.getChatType() == EMMessage.ChatType.ChatRoom) {
							username = message.getFrom();
						} else {
							// 单聊消息
							username = message.getFrom();
						}
						String getnick = message.getStringAttribute("usernick");
						String getava = message.getStringAttribute("userhead");
						if(username != null && getnick!= null && !getnick.equals("") && getava!= null && !getava.equals("")){
						EaseUser tempuser = DemoHelper.getInstance()
								.getContactList().get(username);
						// A fresh EaseUser is built rather than editing tempuser, so only the
						// name, friend flag, nick and avatar set here are passed to updateContact.
						EaseUser user = new EaseUser(username);
						if(tempuser == null){
							user.setIsfriend(EaseUser.friendno);
						}else{
							user.setIsfriend(tempuser.getIsfriend());
						}
						Log.v("消息获取了属性消息nick=", getnick);
						user.setNick(getnick);
						Log.v("消息获取了属性消息ava=", getava);
						// Beyond the emptiness test above, this also skips the literal text
						// "null", so a sender whose userhead is that string gets a record with no
						// avatar.
						if (getava != null && !getava.equals("")
								&& !getava.equals("null")) {
							user.setAvatar(getava);
						}
						DemoHelper.getInstance().updateContact(user);
						}
					} catch (Exception e) {
						Log.v("消息获取了属性消息报错", e.getMessage());
					}
				}
			}
		}).

		start();
	}

	/**
	 * Looks up one user number on the server and stores the first reply element as a contact,
	 * under the requested username rather than the returned num. The friend flag comes from
	 * isfriend. The handler receives what 2 only after a successful parse and update; a null or
	 * "fail" reply, or a JSON error, sends nothing, so callers must not wait on it.
	 */
	public static void saveUserByUsername(final String username,
			final Handler handler, final boolean isfriend) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String url = DantengApp.getInstance().getServiceUrl()
						+ "/front_webim_frontWebIMAction_getChatUserByNum?UserNum="
						+ username;
				HttpUtil ht = new HttpUtil();
				String back = ht.sendHttp(url);
				if(back!= null && !back.equals("fail")){
					try{
						JSONArray jsonarr = new JSONArray(back);
						// Only index 0 is read; an empty array makes getJSONObject throw, which
						// lands in the catch and skips the handler message.
						JSONObject jsonobject = jsonarr.getJSONObject(0);
						String backname = jsonobject.getString("num");
						String id = jsonobject.getString("id");
						String backnick = jsonobject.getString("nick");
						String backhead = jsonobject.getString("headNum");
						Log.v("昵称和head", backnick + backhead);
						EaseUser add = new EaseUser(username);
						add.setNick(backnick);
						// A headNum that is empty or the text "null" leaves the avatar unset
						// instead of being stored.
						if (backhead == null
								|| backhead.equals("")
								|| backhead.equals("null")) {
						}else{
							add.setAvatar(backhead);
						}
						if(isfriend){
							add.setIsfriend(EaseUser.friendok);
						}else{
							add.setIsfriend(EaseUser.friendno);
						}
						DemoHelper.getInstance().updateContact(add);
						if(handler != null){
							handler.sendEmptyMessage(2);
						}
					}catch (Exception e) {
						Log.v("webim", "获取失败");
					}
				}
			}
		}).

		start();
	}

	/**
	 * When already logged in, this only refreshes contacts, and only if isupdateUser is set.
	 * Otherwise it reads usernum and userid from the saved properties, lowercases both, and passes
	 * userid as the password argument to EMClient login.
	 */
	public static void loginIM(final boolean isupdateUser) {

		new Thread(new Runnable() {

			public void run() {

				if (DemoHelper.getInstance().isLoggedIn()) {
					if(isupdateUser){
						updateUser();
					}
				} else {
					//未登陆过环信要登陆
					PublicAppServiceImpl patemp = new PublicAppServiceImpl(
							null, null, null);
					Properties pro = patemp.getProObject();
					// A missing or empty usernum skips login entirely, and the thread ends with no
					// refresh.
					if (pro != null && pro.getProperty("usernum") != null && !pro.getProperty("usernum").equals("")) {
						final String usernum = pro.getProperty("usernum")
								.toLowerCase();
						String userid = pro.getProperty("userid").toLowerCase();
						DemoDBManager.getInstance().closeDB();
						DemoHelper.getInstance().setCurrentUserName(usernum);
						// 调用sdk登陆方法登陆聊天服务器
						EMClient.getInstance().login(usernum, userid,
								new EMCallBack() {
							// Groups and conversations are loaded before updateUser runs, so its
							// second pass, which reads getAllConversations, sees this account's
							// local conversations.
							@Override
									public void onSuccess() {
							// 登陆成功
								Log.d("环信聊天", "login: onSuccess");

								// ** 第一次登录或者之前logout后再登录，加载所有本地群和回话
								// ** manually load all local groups and
								// conversations
								EMClient.getInstance().groupManager()
										.loadAllGroups();
								EMClient.getInstance().chatManager()
										.loadAllConversations();

								// ** 设置当前用户的昵称
								boolean updatenick = EMClient.getInstance()
										.updateCurrentUserNick(
												usernum.trim());
								// A failed nickname update is only logged; login still counts as
								// successful and the remaining steps continue.
								if (!updatenick) {
									Log.e("LoginActivity",
											"update current user nick fail");
								}
								// ** 获取当前用户详情
								DemoHelper
										.getInstance()
										.getUserProfileManager()
										.asyncGetCurrentUserInfo();

								if(isupdateUser){
									updateUser();
								}

							}

							@Override
									public void onProgress(int progress,
										String status) {

									Log.d("环信聊天", "login: onProgress");

							}

							// Login errors are only logged: there is no retry and no contact
							// refresh.
							@Override
									public void onError(final int code,
										final String message) {

									Log.d("环信聊天",
										"login: onError: " + code);
								}
							});
						}

					}
			}
		}).

		start();

	}

	/**
	 * Runs two independent threads. The first refreshes every existing contact from the server;
	 * the second looks up one-to-one conversation partners who are not yet contacts and stores
	 * them as friendno. The threads do not coordinate, so either may call updateContactList first.
	 */
	public static void updateUser(){

		new Thread(new Runnable() {
			@Override
			public void run() {
				Map<String, EaseUser> user = DemoHelper.getInstance()
						.getContactList();
				if (user != null && user.size() > 0) {
					String usernum = "";
					int tenpint = 0;
					// tenpint only marks whether a name has already been written; keys a, b and c
					// give "a,b,c", with no leading comma.
					for (String key : user.keySet()) {
						if (tenpint == 0) {
							usernum = usernum + key;
							tenpint++;
						} else {
							usernum = usernum + "," + key;
						}
					}
					// All contact numbers go into a single GET query without URL encoding, so the
					// request grows with the size of the contact list.
					String url = DantengApp.getInstance().getServiceUrl()
							+ "/front_webim_frontWebIMAction_getChatUserByNum?UserNum="
							+ usernum;
					HttpUtil ht = new HttpUtil();
					String back = ht.sendHttp(url);
					if(back!= null && !back.equals("fail")){
						try{
							JSONArray jsonarr = new JSONArray(back);
							List<EaseUser> contactList = new ArrayList<EaseUser>();
							for (int i = 0; i < jsonarr.length(); i++) {
								JSONObject jsonobject = jsonarr.getJSONObject(i);
								String backname = jsonobject.getString("num");
								String id = jsonobject.getString("id");
								String backnick = jsonobject.getString("nick");
								String backhead = jsonobject.getString("headNum");
								Log.v("昵称和head", backnick + backhead);
								// Records are keyed by the returned num, so a contact the server
								// leaves out of the reply is simply not updated. Unlike the other
								// batch paths, no friend flag is set here.
								EaseUser add = new EaseUser(backname);
								add.setNick(backnick);
								if (backhead == null
										|| backhead.equals("")
										|| backhead.equals("null")) {
								}else{
									add.setAvatar(backhead);
								}
								contactList.add(add);
							}
							DemoHelper.getInstance().updateContactList(contactList);
						}catch (Exception e) {
							Log.v("webim", "获取失败");
						}
					}
				}
			}
		}).start();
		new Thread(new Runnable() {
			@Override
			public void run() {
				Map<String, EMConversation> emcon = EMClient.getInstance().chatManager().getAllConversations();
				Map<String, EaseUser> userMap = DemoHelper.getInstance()
						.getContactList();
				if(emcon != null && emcon.size() > 0){
					String usernum = "";
					int tenpint = 0;
					// Only conversations whose first message is a non-CMD one-to-one message with
					// both sender and receiver set are considered, and the conversation key is
					// what gets queried.
					for (String key : emcon.keySet()){
						EMConversation conversation = emcon.get(key);
						List<EMMessage> listme = conversation.getAllMessages();
						if(listme.size()!=0){
							EMMessage meone = listme.get(0);
							EMMessage.Type type = meone.getType();
							if(!type.equals(EMMessage.Type.CMD)){
								if(meone.getChatType().equals(EMMessage.ChatType.Chat)){
									String from = meone.getFrom();
									String  to = meone.getTo();
									if(from != null && !from.equals("") && to != null && !to.equals("")){
										// A null contact map means nothing is known yet, so every
										// qualifying key is queried.
										if(userMap == null || !userMap.containsKey(key)){
											if (tenpint == 0) {
												usernum = usernum + key;
												tenpint++;
											} else {
												usernum = usernum + "," + key;
											}
										}
									}
								}
							}
						}
					}
					// If every conversation partner is already a contact, no request is made.
					if(usernum != null && !usernum.equals("")){
						String url = DantengApp.getInstance().getServiceUrl()
								+ "/front_webim_frontWebIMAction_getChatUserByNum?UserNum="
								+ usernum;
						HttpUtil ht = new HttpUtil();
						String back = ht.sendHttp(url);
						if(back!= null && !back.equals("fail")){
							try{
								JSONArray jsonarr = new JSONArray(back);
								List<EaseUser> contactList = new ArrayList<EaseUser>();
								for (int i = 0; i < jsonarr.length(); i++) {
									JSONObject jsonobject = jsonarr.getJSONObject(i);
									String backname = jsonobject.getString("num");
									String id = jsonobject.getString("id");
									String backnick = jsonobject.getString("nick");
									String backhead = jsonobject.getString("headNum");
									Log.v("昵称和head", backnick + backhead);
									EaseUser add = new EaseUser(backname);
									add.setNick(backnick);
									add.setIsfriend(EaseUser.friendno);
									if (backhead == null
											|| backhead.equals("")
											|| backhead.equals("null")) {
									}else{
										add.setAvatar(backhead);
									}
									contactList.add(add);
								}
								DemoHelper.getInstance().updateContactList(contactList);
							}catch (Exception e) {
								Log.v("webim", "获取失败");
							}
						}
					}

				}

			}
		}).

		start();
	}

	/**
	 * Only moves updateContact off the calling thread; the caller gets no completion signal.
	 */
	public static void saveUser(final EaseUser user) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				DemoHelper.getInstance().updateContact(user);
			}
		}).start();
	}

	/**
	 * Fetches profiles for group members who are missing from the contact list and stores them as
	 * friendno, then sends what 100 to the handler.
	 */
	public static void updateGroupUser(final List<String> members, final Handler handler) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Map<String, EaseUser> userMap = DemoHelper.getInstance()
						.getContactList();
				// A null or empty members list ends the thread with no request and no message to
				// the handler.
				if (members != null && members.size() > 0) {
					String usernum = "";
					int tenpint = 0;
					for (String key : members) {
						if(userMap != null && userMap.containsKey(key)){

						}else{
							if (tenpint == 0) {
								usernum = usernum + key;
								tenpint++;
							} else {
								usernum = usernum + "," + key;
							}
						}
					}
					// When every member is already a contact, usernum stays empty and the request
					// still goes out with an empty UserNum.
					String url = DantengApp.getInstance().getServiceUrl()
							+ "/front_webim_frontWebIMAction_getChatUserByNum?UserNum="
							+ usernum;
					HttpUtil ht = new HttpUtil();
					String back = ht.sendHttp(url);
					if(back!= null && !back.equals("fail")){
						try{
							JSONArray jsonarr = new JSONArray(back);

							List<EaseUser> contactList = new ArrayList<EaseUser>();
							for (int i = 0; i < jsonarr.length(); i++) {
								JSONObject jsonobject = jsonarr.getJSONObject(i);
								String backname = jsonobject.getString("num");
								String id = jsonobject.getString("id");
								String backnick = jsonobject.getString("nick");
								String backhead = jsonobject.getString("headNum");
								Log.v("昵称和head", backnick + backhead);
								EaseUser add = new EaseUser(backname);
								add.setNick(backnick);
								if (backhead == null
										|| backhead.equals("")
										|| backhead.equals("null")) {
								}else{
									add.setAvatar(backhead);
								}
								add.setIsfriend(EaseUser.friendno);
								contactList.add(add);
							}
							DemoHelper.getInstance().updateContactList(contactList);
						}catch (Exception e) {
							Log.v("webim", "获取失败");
						}
					}
					// The caller hears 100 once the lookup is over, whether or not it succeeded.
					if(handler != null){
						Message msg = new Message();
						msg.what  =100;
						handler.sendMessage(msg);
					}
				}
			}
		}).start();
	}





}
