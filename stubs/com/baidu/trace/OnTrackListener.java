// Replacement for the Baidu trace SDK's OnTrackListener: answers to track queries (none are made).
package com.baidu.trace;

public abstract class OnTrackListener {

	public abstract void onRequestFailedCallback(String message);

	public void onQueryHistoryTrackCallback(String message) {
	}
}
