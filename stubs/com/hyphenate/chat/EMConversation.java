/*
 * Stand-in for the Hyphenate (Easemob) IM SDK's EMConversation: the messages exchanged with one
 * peer, kept in memory. The SDK's sign-in and messaging servers are not rebuilt.
 */
package com.hyphenate.chat;

import java.util.ArrayList;
import java.util.List;

public class EMConversation {

	private final String conversationId;
	private final List<EMMessage> messages = new ArrayList<EMMessage>();

	EMConversation(String conversationId) {
		this.conversationId = conversationId;
	}

	/** The peer's user id. */
	public String conversationId() {
		return conversationId;
	}

	/** A copy of the messages, oldest first. */
	public synchronized List<EMMessage> getAllMessages() {
		return new ArrayList<EMMessage>(messages);
	}

	/** The newest message, or null when there is none. */
	public synchronized EMMessage getLastMessage() {
		return messages.isEmpty() ? null : messages.get(messages.size() - 1);
	}

	public synchronized int getUnreadMsgCount() {
		int count = 0;
		for (EMMessage message : messages) {
			if (message.isUnread()) {
				count++;
			}
		}
		return count;
	}

	public synchronized void markAllMessagesAsRead() {
		for (EMMessage message : messages) {
			message.setUnread(false);
		}
	}

	synchronized void appendMessage(EMMessage message) {
		messages.add(message);
	}
}
