/*
 * Exercises the chat side of the app under Robolectric: receiving messages, storing senders as
 * contacts, unread marks sent to the web view, the conversation list, the chat screen and
 * returning from it. Each test gets a fresh local HTTP server that answers user lookups, and poll
 * drives the main looper while waiting on work from other threads. receive injects an incoming
 * text message and adds nick and avatar attributes only when a nick is given, so tests cover both
 * the attribute path and the server lookup path.
 */
package com.hyphenate.chatuidemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chatuidemo.db.DemoDBManager;
import com.hyphenate.chatuidemo.ui.ChatActivity;
import com.hyphenate.easeui.domain.EaseUser;
import com.rensanix.dt.R;
import com.rensanix.dt.activity.DantengApp;
import com.rensanix.dt.activity.MainActivity;
import com.rensanix.dt.util.MutualUtil;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {
	private HttpServer server;

	/** Answers getChatUserByNum with one user per requested number. */
	static HttpServer startServer() throws Exception {
		// Port 0 lets the system pick a free port. That port is written into DantengApp.serviceUrl
		// so the app's lookups reach this server.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/front_webim_frontWebIMAction_getChatUserByNum", ex -> {
			StringBuilder sb = new StringBuilder("[");
			// The query is read as UserNum=a,b, and each number becomes one object; e.g. a1 gives
			// num a1, id 1, nick 昵称a1 and headNum h-a1. A comma goes before every object after the
			// first, since the builder holds only [ before the first.
			for (String num : ex.getRequestURI().getQuery().substring("UserNum=".length()).split(",")) {
				sb.append(sb.length() > 1 ? "," : "").append("{\"num\":\"").append(num).append("\",\"id\":\"1\",\"nick\":\"")
						.append("昵称").append(num).append("\",\"headNum\":\"h-").append(num).append("\"}");
			}
			byte[] body = sb.append("]").toString().getBytes("UTF-8");
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		DantengApp.serviceUrl = "http://127.0.0.1:" + server.getAddress().getPort();
		return server;
	}

	static void poll(Callable<Boolean> done) throws Exception {
		// Waits up to five seconds, idling the main looper on each pass so callbacks posted from
		// background threads run, and fails the test on timeout.
		long end = System.currentTimeMillis() + 5000;
		while (!done.call()) {
			if (System.currentTimeMillis() > end) fail("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	@Before
	public void setUp() throws Exception {
		server = startServer();
		RuntimeEnvironment.getApplication();
		DemoDBManager.getInstance().closeDB();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private static EaseUser contact(String name) {
		return DemoHelper.getInstance().getContactList().get(name);
	}

	private static EMMessage receive(String from, String text, String nick) {
		EMMessage m = EMMessage.createTxtReceiveMessage(text, from);
		if (nick != null) {
			m.setAttribute("usernick", nick);
			m.setAttribute("userhead", "head-" + from);
		}
		EMClient.getInstance().chatManager().receiveMessage(m);
		return m;
	}

	@Test
	public void noSignInWithoutSavedLogin() throws Exception {
		Robolectric.buildActivity(MainActivity.class).setup();
		// A fixed half-second pause gives any sign-in started at launch time a chance to happen
		// before asserting that none did.
		Thread.sleep(500);
		assertFalse(EMClient.getInstance().isLoggedInBefore());
	}

	@Test
	public void receivedMessageRaisesUnreadMarkAndStoresSender() throws Exception {
		WebView webView = Robolectric.buildActivity(MainActivity.class).setup().get().webView;
		receive("peer1", "你好", "小王");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("javascript:checkisunreadinfo(1)", shadowOf(webView).getLastLoadedUrl());
		// Blanking the page first proves the unread script is loaded again when mycenter.html
		// finishes, rather than left over from the message.
		webView.loadUrl("about:blank");
		shadowOf(webView).getWebViewClient().onPageFinished(webView, "file:///android_asset/mycenter.html");
		assertEquals("javascript:checkisunreadinfo(1)", shadowOf(webView).getLastLoadedUrl());
		poll(() -> contact("peer1") != null);
		// The stored nick and avatar match the message attributes, not the server's 昵称peer1, so
		// the attributes take priority.
		assertEquals("小王", contact("peer1").getNick());
		assertEquals("head-peer1", contact("peer1").getAvatar());
	}

	@Test
	public void contactSavesRaiseNoUnreadMarkAndMessagesShowTheSenderInTheList() throws Exception {
		WebView webView = Robolectric.buildActivity(MainActivity.class).setup().get().webView;
		webView.loadUrl("file:///android_asset/index.html");
		((MutualUtil) shadowOf(webView).getJavascriptInterface("contact")).funcForJs("updateIM", "{username:'bob',usernick:'鲍勃',userhead:''}");
		poll(() -> contact("bob") != null);
		shadowOf(Looper.getMainLooper()).idle();
		// Saving a contact from the page must not inject the unread script, so the last loaded URL
		// stays index.html.
		assertEquals("file:///android_asset/index.html", shadowOf(webView).getLastLoadedUrl());

		ListView listView = (ListView) Robolectric.buildActivity(com.hyphenate.chatuidemo.ui.MainActivity.class).setup().get()
				.findViewById(R.id.chat_conversation_list);
		receive("p4", "嗨", "小赵");
		// Waits up to five seconds for the sender to be stored without idling the looper, then
		// idles once so the list refreshes.
		for (int i = 0; i < 250 && contact("p4") == null; i++) {
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
		// The list row shows the sender's nick followed by the unread count.
		assertEquals("小赵 (1)", ((Map<?, ?>) listView.getAdapter().getItem(0)).get("name"));
	}

	@Test
	public void contactsAreRefreshedFromServer() throws Exception {
		// Both saveUserByUsername variants are used, the dtUtil one and the same-package one. Both
		// are expected to fill nick, friend state and avatar from the server.
		com.hyphenate.chatuidemo.dtUtil.IMDTUtil.saveUserByUsername("a1", null, true);
		IMDTUtil.saveUserByUsername("a2", RuntimeEnvironment.getApplication());
		poll(() -> contact("a1") != null && contact("a2") != null);
		assertEquals("昵称a1", contact("a1").getNick());
		assertEquals(EaseUser.friendok, contact("a1").getIsfriend());
		assertEquals("h-a2", contact("a2").getAvatar());

		final int[] groupDone = new int[1];
		Handler handler = new Handler(Looper.getMainLooper()) {
			public void handleMessage(android.os.Message msg) {
				groupDone[0] = msg.what;
			}
		};
		// a1 is already stored and g1 is not. The handler receiving what 100 marks the group
		// update as done.
		com.hyphenate.chatuidemo.dtUtil.IMDTUtil.updateGroupUser(Arrays.asList("a1", "g1"), handler);
		poll(() -> groupDone[0] == 100);
		assertEquals("昵称g1", contact("g1").getNick());

	}

	@Test
	public void messageListShowsConversationsAndOpensOne() throws Exception {
		receive("p2", "在吗", "老李");
		poll(() -> contact("p2") != null);
		com.hyphenate.chatuidemo.ui.MainActivity list =
				Robolectric.buildActivity(com.hyphenate.chatuidemo.ui.MainActivity.class).setup().get();
		ListView listView = (ListView) list.findViewById(R.id.chat_conversation_list);
		int row = -1;
		// Searching for the row by name and text keeps the check independent of other
		// conversations that may be listed.
		for (int i = 0; i < listView.getAdapter().getCount(); i++) {
			Map<?, ?> item = (Map<?, ?>) listView.getAdapter().getItem(i);
			if ("老李 (1)".equals(item.get("name")) && "在吗".equals(item.get("text"))) row = i;
		}
		assertTrue(row >= 0);
		shadowOf(listView).performItemClick(row);
		Intent opened = shadowOf(list).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("p2", opened.getStringExtra("userId"));
	}

	@Test
	public void chatScreenSendsShowsAndRefusesEmpty() throws Exception {
		receive("p3", "第一条", null);
		DantengApp.currentUserNick = "小张";
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("userId", "p3")).setup().get();
		ListView lines = (ListView) chat.findViewById(R.id.chat_message_list);
		EMConversation conversation = EMClient.getInstance().chatManager().getConversation("p3");
		assertEquals("p3: 第一条", lines.getAdapter().getItem(0));
		// Opening the chat marks its messages read.
		assertEquals(0, conversation.getUnreadMsgCount());

		// Sending with an empty input shows a toast and adds nothing to the conversation.
		chat.findViewById(R.id.chat_send).performClick();
		assertEquals("不能发送空消息", ShadowToast.getTextOfLatestToast());
		assertEquals(1, conversation.getAllMessages().size());

		((EditText) chat.findViewById(R.id.chat_input)).setText("回复");
		chat.findViewById(R.id.chat_send).performClick();
		EMMessage sent = conversation.getLastMessage();
		assertEquals("p3", sent.getTo());
		// Outgoing messages carry DantengApp.currentUserNick as usernick. The list prefixes the
		// user's own lines with 我 and other lines with the sender name.
		assertEquals("小张", sent.getStringAttribute("usernick"));
		assertEquals("我: 回复", lines.getAdapter().getItem(1));

		receive("p3", "第三条", null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("p3: 第三条", lines.getAdapter().getItem(2));
	}

	@Test
	public void backFromListReturnsToPageItLeft() throws Exception {
		ActivityController<MainActivity> shell = Robolectric.buildActivity(MainActivity.class).setup();
		WebView webView = shell.get().webView;
		// onPageStarted records mycenter.html as the page being left before toChat opens the
		// conversation list.
		shadowOf(webView).getWebViewClient().onPageStarted(webView, "file:///android_asset/mycenter.html", null);
		((MutualUtil) shadowOf(webView).getJavascriptInterface("contact")).funcForJs("toChat", "{}");
		shadowOf(Looper.getMainLooper()).idle();
		Intent toList = shadowOf(shell.get()).getNextStartedActivity();
		ActivityController<com.hyphenate.chatuidemo.ui.MainActivity> list =
				Robolectric.buildActivity(com.hyphenate.chatuidemo.ui.MainActivity.class, toList).setup();
		list.get().onBackPressed();
		Intent back = shadowOf(list.get()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
		int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
		// Only these two flags are compared, since others may also be set. With them, the existing
		// shell receives the intent and is expected to reload the page it left.
		assertEquals(flags, back.getFlags() & flags);
		webView.loadUrl("about:blank");
		shell.newIntent(back);
		assertEquals("file:///android_asset/mycenter.html", shadowOf(webView).getLastLoadedUrl());
	}
}
