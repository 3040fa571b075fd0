// Stand-in for the Alipay SDK's PayTask: Alipay is not served here, so no payment is ever made
// and every order ends unpaid, as if the user cancelled it (resultStatus 6001).
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

	public PayTask(Activity activity) {
	}

	/** Answers in the SDK's result format: resultStatus={…};result={…};memo={…}. */
	public String pay(String orderInfo, boolean isShowPayLoading) {
		// Returns at once; the SDK's pay blocks its thread until the Alipay flow ends.
		return "resultStatus={6001};result={};memo={用户取消}";
	}
}
