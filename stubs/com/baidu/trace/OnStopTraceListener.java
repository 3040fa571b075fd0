// Replacement for the Baidu trace SDK's OnStopTraceListener: told when a trace has stopped.
package com.baidu.trace;

public interface OnStopTraceListener {

	void onStopTraceSuccess();

	void onStopTraceFailed(int code, String message);
}
