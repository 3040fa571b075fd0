/*
 * Fans each connectivity-change broadcast out to every handler in the static mListeners list,
 * which callers add to and remove from directly. Other actions are ignored, and no network state
 * is passed to the handlers.
 */
package com.rensanix.dt.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import java.util.ArrayList;

/**
 * 网络变化广播：通知 mListeners 中的每个监听者
 */
public class NetBroadcastReceiver extends BroadcastReceiver {

	public static ArrayList<netEventHandler> mListeners = new ArrayList<netEventHandler>();

	@Override
	public void onReceive(Context context, Intent intent) {
		if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
			for (netEventHandler handler : mListeners) {
				handler.onNetChange();
			}
		}
	}

	public interface netEventHandler {
		void onNetChange();
	}
}
