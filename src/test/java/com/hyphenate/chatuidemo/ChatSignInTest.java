/*
 * Checks start-up with a login already saved. A first MainActivity launch readies the app,
 * depositInfo stores user number U100, and each test launches the shell again and expects the chat
 * client to be signed in. Nick and avatar come from ChatTest's local server, which builds them
 * from the number.
 */
package com.hyphenate.chatuidemo;

import static org.junit.Assert.assertEquals;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.domain.EaseUser;
import com.rensanix.dt.activity.DantengApp;
import com.rensanix.dt.activity.MainActivity;
import com.rensanix.dt.h5.impl.PublicAppServiceImpl;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The shell signs in at start; see ChatTest.noSignInWithoutSavedLogin for no saved login. */
@RunWith(RobolectricTestRunner.class)
public class ChatSignInTest {
	private HttpServer server;

	@Before
	public void setUp() throws Exception {
		server = ChatTest.startServer();
		Robolectric.buildActivity(MainActivity.class).setup();
		new PublicAppServiceImpl(null, null, null).depositInfo("张三", "pw", "U100", "ID7", "0");
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	@Test
	public void signsInAtStartWithSavedLogin() throws Exception {
		Robolectric.buildActivity(MainActivity.class).setup();
		// The number is expected in lower case as the chat user name, with nick and avatar exactly
		// as the server returns them for u100.
		ChatTest.poll(() -> EMClient.getInstance().isLoggedInBefore() && "昵称u100".equals(DantengApp.currentUserNick));
		assertEquals("u100", EMClient.getInstance().getCurrentUser());
		assertEquals("u100", DemoHelper.getInstance().getCurrentUserName());
		assertEquals("h-u100", DemoHelper.getInstance().getUserProfileManager().getCurrentUserAvatar());
	}

	@Test
	public void refreshesContactsAtStartWhenSignedIn() throws Exception {
		Robolectric.buildActivity(MainActivity.class).setup();
		ChatTest.poll(() -> EMClient.getInstance().isLoggedInBefore());
		EaseUser old = new EaseUser("a1");
		old.setNick("旧");
		DemoHelper.getInstance().updateContact(old);
		// Before the next start, one contact holds a stale nick and c1 exists only as a message
		// sender with no nick. The relaunch should refresh both from the server.
		EMClient.getInstance().chatManager().receiveMessage(EMMessage.createTxtReceiveMessage("无昵称", "c1"));
		Robolectric.buildActivity(MainActivity.class).setup();
		ChatTest.poll(() -> "昵称a1".equals(nick("a1")) && "昵称c1".equals(nick("c1")));
	}

	private static String nick(String name) {
		EaseUser user = DemoHelper.getInstance().getContactList().get(name);
		return user == null ? null : user.getNick();
	}
}
