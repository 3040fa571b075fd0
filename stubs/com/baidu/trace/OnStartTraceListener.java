// Replacement for the Baidu trace SDK's OnStartTraceListener: told when a trace has started.
package com.baidu.trace;

public interface OnStartTraceListener {

	void onTraceCallback(int code, String message);

	void onTracePushCallback(byte type, String message);
}
