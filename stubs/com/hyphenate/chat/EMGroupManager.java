/*
 * Stand-in for the Hyphenate (Easemob) IM SDK's EMGroupManager. The SDK's sign-in and messaging
 * servers are not rebuilt and this stand-in keeps no groups.
 */
package com.hyphenate.chat;

public class EMGroupManager {

	/** Nothing to load: this stand-in keeps no groups. */
	public void loadAllGroups() {
	}
}
