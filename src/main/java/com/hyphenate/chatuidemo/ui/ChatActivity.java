/*
 * Shows one conversation as plain text lines and sends text messages to the peer named by the
 * userId extra. The peer's display name is resolved once in onCreate from the contacts, while
 * refresh rebuilds the list from the SDK conversation on resume, after each send and for each
 * received batch. The message listener is registered only between onResume and onPause, so
 * messages that arrive while the screen is hidden show on the next resume.
 */
package com.hyphenate.chatuidemo.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.hyphenate.EMMessageListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chatuidemo.DemoHelper;
import com.hyphenate.easeui.domain.EaseUser;
import com.rensanix.dt.R;
import com.rensanix.dt.activity.DantengApp;

import java.util.ArrayList;
import java.util.List;

/**
 * 聊天界面：和一个人(intent 的 userId)的消息
 */
public class ChatActivity extends Activity {
	private String toChatUsername;
	private String toChatNick;
	private final List<String> lines = new ArrayList<String>();
	private ArrayAdapter<String> adapter;
	private EditText inputText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_activity);
		toChatUsername = getIntent().getStringExtra("userId");
		EaseUser user = DemoHelper.getInstance().getContactList().get(toChatUsername);
		// Falls back to the id when the contact is missing or its nick is null or empty; with no
		// saved contact for "u2" the title is "u2".
		toChatNick = user != null && user.getNick() != null && !user.getNick().equals("") ? user.getNick() : toChatUsername;
		setTitle(toChatNick);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, lines);
		((ListView) findViewById(R.id.chat_message_list)).setAdapter(adapter);
		inputText = (EditText) findViewById(R.id.chat_input);
		findViewById(R.id.chat_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendText();
			}
		});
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

	/** Sends the typed text with the signed-in user's nick and avatar; empty text is refused. */
	private void sendText() {
		String content = inputText.getText().toString();
		// Whitespace-only input counts as empty, but non-empty text is sent untrimmed.
		if (content.trim().length() == 0) {
			Toast.makeText(this, "不能发送空消息", Toast.LENGTH_SHORT).show();
			return;
		}
		EMMessage message = EMMessage.createTxtSendMessage(content, toChatUsername);
		// Nick and avatar travel with each message as attributes, taking whatever values are
		// current at send time.
		message.setAttribute("usernick", DantengApp.currentUserNick);
		message.setAttribute("userhead", DemoHelper.getInstance().getUserProfileManager().getCurrentUserAvatar());
		EMClient.getInstance().chatManager().sendMessage(message);
		inputText.setText("");
		// Redraws at once so the sent message shows without waiting for a listener callback.
		refresh();
	}

	/** Shows the conversation's messages, oldest first, and marks them read. */
	private void refresh() {
		lines.clear();
		EMConversation conversation = EMClient.getInstance().chatManager().getConversation(toChatUsername);
		if (conversation != null) {
			// Viewing the conversation marks all of it read, so MainActivity's unread count for
			// this peer drops to zero.
			conversation.markAllMessagesAsRead();
			for (EMMessage message : conversation.getAllMessages()) {
				// Any sender other than the peer, meaning this user, is labelled "我".
				String who = toChatUsername.equals(message.getFrom()) ? toChatNick : "我";
				lines.add(who + ": " + message.getText());
			}
		}
		adapter.notifyDataSetChanged();
	}

	private final EMMessageListener messageListener = new EMMessageListener() {
		@Override
		public void onMessageReceived(List<EMMessage> messages) {
			// The listener may be called off the main thread, so the list is rebuilt on the UI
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
