/*
 * Stand-in for the Hyphenate (Easemob) IM SDK's EMChatManager: conversations per peer, kept in
 * memory, and the message listeners. The SDK's sign-in and messaging servers are not rebuilt: a
 * sent message only joins its conversation, and receiveMessage stands for the server delivering
 * a message to this client.
 */
package com.hyphenate.chat;

import com.hyphenate.EMMessageListener;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class EMChatManager {

	private final Map<String, EMConversation> conversations = new HashMap<String, EMConversation>();
	private final List<EMMessageListener> listeners = new CopyOnWriteArrayList<EMMessageListener>();

	public void addMessageListener(EMMessageListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeMessageListener(EMMessageListener listener) {
		listeners.remove(listener);
	}

	/** Nothing to load: conversations live in memory only. */
	public void loadAllConversations() {
	}

	/** A copy of the conversations by peer id. */
	public synchronized Map<String, EMConversation> getAllConversations() {
		return new HashMap<String, EMConversation>(conversations);
	}

	/** The conversation with the peer id, or null when no message was exchanged. */
	public synchronized EMConversation getConversation(String id) {
		return conversations.get(id);
	}

	public synchronized int getUnreadMsgsCount() {
		int count = 0;
		for (EMConversation conversation : conversations.values()) {
			count += conversation.getUnreadMsgCount();
		}
		return count;
	}

	/** Adds a sent message, read, to the conversation with its receiver. */
	public void sendMessage(EMMessage message) {
		message.setUnread(false);
		conversationOf(message.getTo()).appendMessage(message);
	}

	/**
	 * Stands for the server delivering message to this client: it joins the conversation with its
	 * sender as unread, then each listener's onMessageReceived gets it on the calling thread.
	 */
	public void receiveMessage(EMMessage message) {
		message.setUnread(true);
		conversationOf(message.getFrom()).appendMessage(message);
		List<EMMessage> delivered = Collections.singletonList(message);
		for (EMMessageListener listener : listeners) {
			listener.onMessageReceived(delivered);
		}
	}

	private synchronized EMConversation conversationOf(String peer) {
		EMConversation conversation = conversations.get(peer);
		if (conversation == null) {
			conversation = new EMConversation(peer);
			conversations.put(peer, conversation);
		}
		return conversation;
	}
}
