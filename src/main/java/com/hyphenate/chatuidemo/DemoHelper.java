/*
 * Process-wide singleton that keeps the application context and the signed-in username, registers
 * one chat message listener, and reaches the per-user contact database through UserDao. init must
 * run before the contact methods or the broadcast, since they all pass appContext on. The username
 * set here decides which database file DemoDBManager opens, and UserProfileManager reads it when
 * building its fetch URL. Contact changes from received messages reach screens only as a local
 * broadcast of ACTION_CONTACT_CHANGED.
 */
package com.hyphenate.chatuidemo;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.hyphenate.EMMessageListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chatuidemo.db.UserDao;
import com.hyphenate.chatuidemo.dtUtil.IMDTUtil;
import com.hyphenate.easeui.domain.EaseUser;
import com.rensanix.dt.activity.DantengApp;
import com.rensanix.dt.util.HttpUtil;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 聊天助手：当前用户、联系人，以及收到消息时保存发送者的昵称和头像
 */
public class DemoHelper {
	public static final String ACTION_CONTACT_CHANGED = "action_contact_changed";
	/**
	 * Created lazily under the class lock in getInstance, so concurrent first calls still share
	 * one helper.
	 */
	private static DemoHelper instance = null;
	/**
	 * volatile so other threads, such as UserProfileManager's worker, see the latest value written
	 * on the main thread.
	 */
	private volatile Context appContext;
	private volatile String username;
	/**
	 * Non-null marks that init already registered; a later init only replaces appContext.
	 */
	private EMMessageListener messageListener;
	private final UserProfileManager userProManager = new UserProfileManager();

	public static synchronized DemoHelper getInstance() {
		if (instance == null) {
			instance = new DemoHelper();
		}
		return instance;
	}

	/**
	 * Keeps the application context. The listener that hands each received message to IMDTUtil,
	 * which stores its sender as a contact, then sends ACTION_CONTACT_CHANGED (contact saves send
	 * nothing), is registered once per process.
	 */
	public synchronized void init(Context context) {
		appContext = context;
		if (messageListener == null) {
			messageListener = new EMMessageListener() {
				@Override
				public void onMessageReceived(List<EMMessage> messages) {
					for (EMMessage message : messages) {
						// Reads appContext at each delivery, so a later init with a new context
						// takes effect here too.
						IMDTUtil.updateUserByMessage(message, appContext);
					}
					// One broadcast per delivered batch, sent after all of its messages were
					// handled.
					notifyContactChanged();
				}
			};
			EMClient.getInstance().chatManager().addMessageListener(messageListener);
		}
	}

	public boolean isLoggedIn() {
		// Reports the SDK's login state only; it does not check that username was set.
		return EMClient.getInstance().isLoggedInBefore();
	}

	/** The user whose contacts DemoDBManager opens next. */
	public void setCurrentUserName(String username) {
		this.username = username;
	}

	public String getCurrentUserName() {
		return username;
	}

	/** The signed-in user's contacts by username. */
	public Map<String, EaseUser> getContactList() {
		// Each call builds a fresh map from the database, so edits to the returned map are not
		// saved.
		return new UserDao(appContext).getContactList();
	}

	public void updateContact(EaseUser user) {
		// Replaces any stored row with the same username, so fields left null on user overwrite
		// stored values.
		new UserDao(appContext).saveContact(user);
	}

	public void updateContactList(List<EaseUser> contactList) {
		new UserDao(appContext).saveContactList(contactList);
	}

	private void notifyContactChanged() {
		LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent(ACTION_CONTACT_CHANGED));
	}

	public UserProfileManager getUserProfileManager() {
		return userProManager;
	}

	/**
	 * 当前用户的昵称和头像
	 */
	public static class UserProfileManager {
		/**
		 * Starts empty, so messages sent before the first successful fetch carry an empty avatar.
		 */
		private volatile String currentUserAvatar = "";

		/**
		 * Fetches the signed-in user's nick into DantengApp.currentUserNick and the avatar into
		 * getCurrentUserAvatar, on a worker thread. A failed fetch keeps both.
		 */
		public void asyncGetCurrentUserInfo() {
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Reads the current username when the thread runs; a null username becomes the
					// text "null" in the URL.
					String url = DantengApp.getInstance().getServiceUrl()
							+ "/front_webim_frontWebIMAction_getChatUserByNum?UserNum="
							+ DemoHelper.getInstance().getCurrentUserName();
					String back = new HttpUtil().sendHttp(url);
					// Null or the text "fail" from HttpUtil leaves both values as they were.
					if (back != null && !back.equals("fail")) {
						try {
							// Only the first element of the JSON array is used; an empty array or
							// a missing key throws and is only logged.
							JSONObject jsonobject = new JSONArray(back).getJSONObject(0);
							String nick = jsonobject.getString("nick");
							String head = jsonobject.getString("headNum");
							DantengApp.currentUserNick = nick;
							// The literal text "null" is stored as an empty avatar: headNum "null"
							// gives "", while headNum "a.png" stays "a.png".
							currentUserAvatar = head.equals("null") ? "" : head;
						} catch (Exception e) {
							Log.v("webim", "获取失败");
						}
					}
				}
			}).start();
		}

		public String getCurrentUserAvatar() {
			return currentUserAvatar;
		}
	}
}
