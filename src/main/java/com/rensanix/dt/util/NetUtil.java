/*
 * Reports connectivity as 0 when there is no connected active network or no ConnectivityManager, 1
 * for Wi-Fi and 2 for any other type such as mobile. checkNet is true for 1 or 2.
 */
package com.rensanix.dt.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态
 */
public class NetUtil {

	/**
	 * 无网络返回 0，WIFI 返回 1，其他网络返回 2
	 */
	public static int getNetworkState(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return 0;
		}
		return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
	}

	public static boolean checkNet(Context context) {
		return getNetworkState(context) != 0;
	}
}
