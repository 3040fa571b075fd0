/*
 * Stand-in for the Hyphenate (Easemob) IM SDK's HyphenateException, thrown by
 * EMMessage.getStringAttribute for a missing attribute. The SDK's servers are not rebuilt.
 */
package com.hyphenate.exceptions;

public class HyphenateException extends Exception {

	public HyphenateException(String message) {
		super(message);
	}
}
