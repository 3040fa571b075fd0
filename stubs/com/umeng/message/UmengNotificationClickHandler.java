// Stand-in for the Umeng push SDK's click handler: the app overrides dealWithCustomAction; the
// stand-in agent only keeps it, since no push notification arrives.
package com.umeng.message;

import android.content.Context;

import com.umeng.message.entity.UMessage;

public class UmengNotificationClickHandler {

	/** Called for a notification with a custom action; nothing to do by default. */
	public void dealWithCustomAction(Context context, UMessage msg) {
	}
}
