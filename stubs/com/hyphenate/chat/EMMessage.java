/*
 * Stand-in for the Hyphenate (Easemob) IM SDK's EMMessage: a text message with sender, receiver,
 * string attributes and a read mark. The SDK's sign-in and messaging servers are not rebuilt.
 */
package com.hyphenate.chat;

import com.hyphenate.exceptions.HyphenateException;

import java.util.HashMap;
import java.util.Map;

public class EMMessage {

	public enum ChatType {
		Chat, GroupChat, ChatRoom
	}

	public enum Type {
		TXT, IMAGE, VIDEO, LOCATION, VOICE, FILE, CMD
	}

	private final String from;
	private final String to;
	private final String text;
	private final long msgTime = System.currentTimeMillis();
	private final Map<String, String> attributes = new HashMap<String, String>();
	private volatile boolean unread;

	private EMMessage(String from, String to, String text) {
		this.from = from;
		this.to = to;
		this.text = text;
	}

	/** A text message from the signed-in user to the user id to. */
	public static EMMessage createTxtSendMessage(String content, String to) {
		return new EMMessage(EMClient.getInstance().getCurrentUser(), to, content);
	}

	/** A text message that the user id from sent to the signed-in user. */
	public static EMMessage createTxtReceiveMessage(String content, String from) {
		return new EMMessage(from, EMClient.getInstance().getCurrentUser(), content);
	}

	public String getFrom() {
		return from;
	}

	public String getTo() {
		return to;
	}

	/** The text of this text message. */
	public String getText() {
		return text;
	}

	public long getMsgTime() {
		return msgTime;
	}

	public ChatType getChatType() {
		// Always Chat in this stub, whatever the message; the SDK returns the chat type the
		// message was created with.
		return ChatType.Chat;
	}

	public Type getType() {
		// Always TXT here, since only text messages are made; in the SDK it is the type of the
		// message's body.
		return Type.TXT;
	}

	public synchronized void setAttribute(String name, String value) {
		attributes.put(name, value);
	}

	public synchronized String getStringAttribute(String name) throws HyphenateException {
		if (!attributes.containsKey(name)) {
			throw new HyphenateException("attribute " + name + " not found");
		}
		return attributes.get(name);
	}

	public boolean isUnread() {
		return unread;
	}

	void setUnread(boolean unread) {
		this.unread = unread;
	}
}
