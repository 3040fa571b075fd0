/*
 * Stand-in for the Hyphenate (Easemob) IM SDK's EMMessageListener: what EMChatManager tells its
 * listeners. The SDK's sign-in and messaging servers are not rebuilt; in this stand-in only
 * onMessageReceived is ever called (by EMChatManager.receiveMessage), so the others default to nothing.
 */
package com.hyphenate;

import com.hyphenate.chat.EMMessage;

import java.util.List;

public interface EMMessageListener {

	void onMessageReceived(List<EMMessage> messages);

	default void onCmdMessageReceived(List<EMMessage> messages) {
	}

	default void onMessageReadAckReceived(List<EMMessage> messages) {
	}

	default void onMessageDeliveryAckReceived(List<EMMessage> messages) {
	}

	default void onMessageChanged(EMMessage message, Object change) {
	}
}
