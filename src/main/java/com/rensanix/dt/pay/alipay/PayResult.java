/*
 * Splits a payment result string of key={value} parts joined by ';' into resultStatus, result and
 * memo. The constructor calls getValue once per key and leaves all three null for null or empty
 * input.
 */
package com.rensanix.dt.pay.alipay;

import android.text.TextUtils;

/**
 * 支付宝支付结果：解析 resultStatus={…};result={…};memo={…}
 */
public class PayResult {
	private static final String[] KEYS = {"resultStatus", "result", "memo"};
	private String resultStatus;
	private String result;
	private String memo;

	public PayResult(String rawResult) {
		if (TextUtils.isEmpty(rawResult)) {
			return;
		}
		resultStatus = getValue(rawResult, "resultStatus");
		result = getValue(rawResult, "result");
		memo = getValue(rawResult, "memo");
	}

	/**
	 * 取 key={…} 中的值；值本身可能带有“}”或“;”，所以到下一个 “};键={” 或最后一个 “}” 为止
	 */
	private static String getValue(String raw, String key) {
		String prefix = key + "={";
		int start;
		if (raw.startsWith(prefix)) {
			start = prefix.length();
		} else {
			start = raw.indexOf(";" + prefix);
			if (start < 0) {
				return null;
			}
			// For resultStatus={1};result={x}};memo={m}, the result value starts after ';result={'
			// and ends at the following '};memo={', giving x}. A missing key returns null, and
			// memo={} gives an empty string.
			start += prefix.length() + 1;
		}
		int end = raw.lastIndexOf("}");
		for (String next : KEYS) {
			int i = raw.indexOf("};" + next + "={", start);
			if (i >= 0 && i < end) {
				end = i;
			}
		}
		return end < start ? null : raw.substring(start, end);
	}

	public String getResultStatus() {
		return resultStatus;
	}

	public String getResult() {
		return result;
	}

	public String getMemo() {
		return memo;
	}
}
