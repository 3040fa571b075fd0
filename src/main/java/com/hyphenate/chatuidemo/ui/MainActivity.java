/*
 * Conversation list screen: one row per SDK conversation, newest first, and a tap opens
 * ChatActivity for that peer. The list is rebuilt on resume, for each received message batch, and
 * on every ACTION_CONTACT_CHANGED broadcast from DemoHelper, so names update once a sender's
 * contact is stored. peers and rows are filled in the same order, which lets a tap position pick
 * its peer id. Back returns to the web shell activity instead of the previous screen.
 */
package com.hyphenate.chatuidemo.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.hyphenate.EMMessageListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chatuidemo.DemoHelper;
import com.hyphenate.easeui.domain.EaseUser;
import com.rensanix.dt.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 消息列表
 */
public class MainActivity extends Activity {
	// The web shell sets 0 when it starts; 1 once this list was opened.
	public static int isentry = 0;
	// The shell page that back from this list returns to; the shell loads it.
	public static String indexbackUrl = null;

	/**
	 * Parallel to rows: peers.get(i) is the conversation id behind row i.
	 */
	private final List<String> peers = new ArrayList<String>();
	/**
	 * Backs the SimpleAdapter directly, so refresh edits it in place and then notifies.
	 */
	private final List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
	private SimpleAdapter adapter;
	private BroadcastReceiver contactReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isentry = 1;
		setContentView(R.layout.chat_list);
		ListView listView = (ListView) findViewById(R.id.chat_conversation_list);
		adapter = new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
				new String[] { "name", "text" }, new int[] { android.R.id.text1, android.R.id.text2 });
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				startActivity(new Intent(MainActivity.this, ChatActivity.class).putExtra("userId", peers.get(position)));
			}
		});
		// Registered from onCreate to onDestroy, unlike the message listener, so contact changes
		// also reach a paused list.
		contactReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				refresh();
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(contactReceiver,
				new IntentFilter(DemoHelper.ACTION_CONTACT_CHANGED));
	}

	@Override
	protected void onResume() {
		super.onResume();
		EMClient.getInstance().chatManager().addMessageListener(messageListener);
		refresh();
	}

	@Override
	protected void onPause() {
		EMClient.getInstance().chatManager().removeMessageListener(messageListener);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(contactReceiver);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Stores the shell's current page so the shell can reload it when it comes back.
		indexbackUrl = com.rensanix.dt.activity.MainActivity.currenturl;
		Intent intent = new Intent(this, com.rensanix.dt.activity.MainActivity.class);
		// CLEAR_TOP with SINGLE_TOP reuses a running shell instance and removes the activities
		// above it instead of starting a new one.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		finish();
	}

	/**
	 * One row per conversation, newest first: the peer's nick from the contacts (else the id)
	 * with the unread count, and the last message.
	 */
	private void refresh() {
		List<EMConversation> conversations = new ArrayList<EMConversation>();
		for (EMConversation conversation : EMClient.getInstance().chatManager().getAllConversations().values()) {
			// Conversations without a last message are left out, which also keeps the sort below
			// from dereferencing null.
			if (conversation.getLastMessage() != null) {
				conversations.add(conversation);
			}
		}
		Collections.sort(conversations, new Comparator<EMConversation>() {
			@Override
			public int compare(EMConversation a, EMConversation b) {
				long ta = a.getLastMessage().getMsgTime();
				long tb = b.getLastMessage().getMsgTime();
				// Compares without subtracting, so large long times cannot overflow an int result;
				// times 200 and 100 put 200 first.
				return ta > tb ? -1 : (ta < tb ? 1 : 0);
			}
		});
		// Loaded once per refresh, not once per row.
		Map<String, EaseUser> contacts = DemoHelper.getInstance().getContactList();
		peers.clear();
		rows.clear();
		for (EMConversation conversation : conversations) {
			String peer = conversation.conversationId();
			EaseUser user = contacts.get(peer);
			String name = user != null && user.getNick() != null && !user.getNick().equals("") ? user.getNick() : peer;
			int unread = conversation.getUnreadMsgCount();
			if (unread > 0) {
				// A nick "A" with 3 unread shows "A (3)"; zero unread adds nothing.
				name = name + " (" + unread + ")";
			}
			Map<String, String> row = new HashMap<String, String>();
			row.put("name", name);
			row.put("text", conversation.getLastMessage().getText());
			peers.add(peer);
			rows.add(row);
		}
		adapter.notifyDataSetChanged();
	}

	private final EMMessageListener messageListener = new EMMessageListener() {
		@Override
		public void onMessageReceived(List<EMMessage> messages) {
			// The listener may be called off the main thread, so the rows are rebuilt on the UI
			// thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					refresh();
				}
			});
		}
	};
}
