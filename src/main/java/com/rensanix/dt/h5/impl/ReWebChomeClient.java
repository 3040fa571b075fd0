/*
 * Routes every WebView file-picker request, whether from the older openFileChooser overloads or
 * from onShowFileChooser, into one OpenFileChooserCallBack call that receives a single-Uri
 * callback and one accept type.
 */
package com.rensanix.dt.h5.impl;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * 把网页的选择文件请求交给 OpenFileChooserCallBack
 */
public class ReWebChomeClient extends WebChromeClient {

	private OpenFileChooserCallBack mOpenFileChooserCallBack;

	public ReWebChomeClient(OpenFileChooserCallBack openFileChooserCallBack) {
		mOpenFileChooserCallBack = openFileChooserCallBack;
	}

	// Android 3.0+
	public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
		mOpenFileChooserCallBack.openFileChooserCallBack(uploadMsg, acceptType);
	}

	// Android 4.1+
	public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
		openFileChooser(uploadMsg, acceptType);
	}

	// Android 5.0+
	@Override
	public boolean onShowFileChooser(WebView webView, final ValueCallback<Uri[]> filePathCallback,
			FileChooserParams fileChooserParams) {
		String[] types = fileChooserParams == null ? null : fileChooserParams.getAcceptTypes();
		String acceptType = types != null && types.length > 0 ? types[0] : "";
		openFileChooser(new ValueCallback<Uri>() {
			@Override
			public void onReceiveValue(Uri value) {
				// The adapter wraps a chosen Uri in a one-element array and passes null through
				// unchanged, which WebView treats as a cancelled pick.
				filePathCallback.onReceiveValue(value == null ? null : new Uri[] { value });
			}
		}, acceptType);
		return true;
	}

	public interface OpenFileChooserCallBack {
		void openFileChooserCallBack(ValueCallback<Uri> uploadMsg, String acceptType);
	}
}
