// Stand-in for the Umeng share SDK's share service: no share platform or sign-in is set up, so
// sharing opens Android's own share chooser with the text, and there is never an SSO handler.
package com.umeng.socialize.controller;

import android.app.Activity;
import android.content.Intent;

import com.umeng.socialize.sso.UMSsoHandler;

public class UMSocialService {
	private final Config config = new Config();

	UMSocialService() {
	}

	public Config getConfig() {
		return config;
	}

	/** Opens the system share chooser with the text. */
	public void openShare(Activity activity, String content) {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_TEXT, content);
		activity.startActivity(Intent.createChooser(send, null));
	}

	public static class Config {
		/** The handler of the sign-in started with this request code: none here. */
		public UMSsoHandler getSsoHandler(int requestCode) {
			// Always null here; the SDK returns the single-sign-on handler registered for that
			// request code.
			return null;
		}
	}
}
