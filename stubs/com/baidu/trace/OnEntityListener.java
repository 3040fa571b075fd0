// Replacement for the Baidu trace SDK's OnEntityListener: answers to entity calls of LBSTraceClient.
package com.baidu.trace;

public interface OnEntityListener {

	void onRequestFailedCallback(String message);

	void onAddEntityCallback(String message);

	void onQueryEntityListCallback(String message);

	void onReceiveLocation(TraceLocation location);
}
