/*
 * Stand-in for the Hyphenate (Easemob) IM SDK's EMClient: the signed-in IM account of this
 * process. The SDK's sign-in and messaging servers are not rebuilt: login accepts the account and
 * reports success, and the state lives in memory only.
 */
package com.hyphenate.chat;

import com.hyphenate.EMCallBack;

public class EMClient {

	private static final EMClient instance = new EMClient();
	private final EMChatManager chatManager = new EMChatManager();
	private final EMGroupManager groupManager = new EMGroupManager();
	private volatile String currentUser;

	public static EMClient getInstance() {
		return instance;
	}

	/** Signs in as user (no server checks the password) and calls callback.onSuccess. */
	public void login(String user, String password, EMCallBack callback) {
		currentUser = user;
		// onSuccess runs on the caller's thread before login returns; the SDK signs in with its
		// server asynchronously and calls back from another thread.
		callback.onSuccess();
	}

	public boolean isLoggedInBefore() {
		return currentUser != null;
	}

	/** The signed-in user's id, or null before login. */
	public String getCurrentUser() {
		return currentUser;
	}

	/** The SDK sends the nick to its push server, which is not rebuilt; false when no one is signed in. */
	public boolean updateCurrentUserNick(String nick) {
		return currentUser != null;
	}

	public EMChatManager chatManager() {
		return chatManager;
	}

	public EMGroupManager groupManager() {
		return groupManager;
	}
}
