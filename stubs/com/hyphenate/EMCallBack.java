/*
 * Stand-in for the Hyphenate (Easemob) IM SDK's EMCallBack: the result callback of a sign-in.
 * The SDK's sign-in and messaging servers are not rebuilt.
 */
package com.hyphenate;

public interface EMCallBack {

	void onSuccess();

	void onError(int code, String message);

	void onProgress(int progress, String status);
}
