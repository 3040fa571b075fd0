/*
 * Checks bridge calls that reach beyond the web view. Contacts are saved to DemoHelper and chat
 * screens open, and downloads are stored in DanTengHelper and handed to DownloadService. Alipay
 * and WeChat Pay orders are fetched from the local server, and sharing opens the chooser. Results
 * that appear later are awaited with waitFor, which also runs posted main-thread work between
 * checks.
 */
package com.rensanix.dt.h5.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.hyphenate.chatuidemo.DemoHelper;
import com.hyphenate.chatuidemo.ui.ChatActivity;
import com.hyphenate.easeui.domain.EaseUser;
import com.rensanix.dt.activity.DanTengHelper;
import com.rensanix.dt.activity.DantengApp;
import com.rensanix.dt.activity.DownloadService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

/** Chat, downloads, payments and sharing asked for by the pages. */
@RunWith(RobolectricTestRunner.class)
public class BridgeServicesTest extends BridgeTestBase {
	{
		// Instance initialisers run before the @Before method, so version.xml is served from the
		// first request on; its imrootid is the id that chatToRobot is expected to open below.
		pages.put("/app/system/version.xml", "<update><imrootid>robot</imrootid></update>");
	}

	private EaseUser contact(String name) throws Exception {
		waitFor(() -> DemoHelper.getInstance().getContactList().get(name) != null);
		return DemoHelper.getInstance().getContactList().get(name);
	}

	private boolean toastShows(String text) throws Exception {
		return waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void contactsAreSavedAndChatsOpen() throws Exception {
		js("updateIM", "{username:'t1',usernick:'王老师',userhead:'" + base + "/t1.png'}");
		assertEquals("王老师", contact("t1").getNick());
		assertEquals(base + "/t1.png", contact("t1").getAvatar());

		js("chatSomeone", "{username:'s2',usernick:'同学',userhead:''}");
		Intent chat = shadowOf(activity).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("s2", chat.getStringExtra("userId"));
		assertEquals("同学", contact("s2").getNick());

		// The root id is read from the served version.xml, so chatToRobot is called only once it
		// is set.
		assertTrue(waitFor(() -> DantengApp.getInstance().getIMRootId() != null));
		js("chatToRobot", "");
		assertEquals("robot", shadowOf(activity).getNextStartedActivity().getStringExtra("userId"));
	}

	@Test
	public void addDownloadStoresTheFileOnceAndStartsTheService() throws Exception {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		String file = "{fileurl:'" + base + "/a.pdf',fileimage:'',filename:'a.pdf',fileremark:'',userid:'id1',"
				+ "filetitle:'讲义',fileid:'f1',filetype:'1'}";
		js("addDownload", file);
		assertEquals(DownloadService.class.getName(), app.getNextStartedService().getComponent().getClassName());
		// Same fileid a second time: no second service start, and the stored list keeps one entry.
		js("addDownload", file);
		assertNull(app.getNextStartedService());
		assertEquals(1, DanTengHelper.getInstance().getUserFileNew().size());
		assertEquals("讲义", DanTengHelper.getInstance().getUserFileNew().get(0).getFiletitle());
	}

	@Test
	public void aliPayEndsUnpaid() throws Exception {
		pages.put("/order", "partner=\"p1\"&out_trade_no=\"o1\"&sign=\"s\"");
		// The /missing path has no page, so the server answers 404 and the bridge shows its order
		// failure toast.
		js("aliPay", "{url:'" + base + "/missing'}");
		assertTrue(toastShows("订单获取失败"));

		// Clears the first toast so the null check at the end proves the second order shows none.
		ShadowToast.reset();
		js("aliPay", "{url:'" + base + "/order'}");
		// Polls without idle() for up to 10 s, so message 1 stays queued on the activity's handler
		// for the check below; idle() then handles it, with PayTask.pay answering resultStatus
		// 6001.
		for (int i = 0; i < 200 && !activity.handler.hasMessages(1); i++) {
			Thread.sleep(50);
		}
		assertTrue(activity.handler.hasMessages(1));
		idle();
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void wxPaySendsThePayRequestToWeChat() throws Exception {
		pages.put("/wx", "{appid:'wx1',partnerid:'p1',prepayid:'pp1',package:'Sign=WXPay',noncestr:'n1',timestamp:'1',sign:'s1'}");
		pages.put("/wxbad", "<html>");
		// /wxbad serves HTML that cannot be read as an order, giving the failure toast; /wx is a
		// complete order, and it ends at the toast for WeChat Pay not opening.
		js("wxPay", "{url:'" + base + "/wxbad'}");
		assertTrue(toastShows("订单获取失败"));
		js("wxPay", "{url:'" + base + "/wx'}");
		assertTrue(toastShows("无法调起微信支付"));
	}

	@Test
	public void doShareOpensTheShareChooser() throws Exception {
		js("doShare", "{title:'蛋腾学院',url:'" + base + "/s'}");
		idle();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The shared text is the title, one space, then the URL.
		assertEquals("蛋腾学院 " + base + "/s", send.getStringExtra(Intent.EXTRA_TEXT));
	}
}
