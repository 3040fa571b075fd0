/*
 * Stand-in for the Hyphenate (Easemob) IM SDK's EMMessageListener: what EMChatManager tells its
 * listeners. The SDK's sign-in and messaging servers are not rebuilt; in this stand-in only
 * onMessageReceived is ever called (by EMChatManager.receiveMessage).
 */
package com.hyphenate;

import com.hyphenate.chat.EMMessage;

import java.util.List;

public interface EMMessageListener {

	void onMessageReceived(List<EMMessage> messages);

	void onCmdMessageReceived(List<EMMessage> messages);

	void onMessageReadAckReceived(List<EMMessage> messages);

	void onMessageDeliveryAckReceived(List<EMMessage> messages);

	void onMessageChanged(EMMessage message, Object change);
}
