// Stand-in for the Umeng push SDK's PushAgent: keeps the on/off switch, the click handler and the
// aliases in memory, and makes a registration id itself; nothing is sent to a push server.
package com.umeng.message;

import android.content.Context;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class PushAgent {
	private static PushAgent instance;
	private boolean enabled;
	private String registrationId;
	private UmengNotificationClickHandler clickHandler;
	private final Map<String, Set<String>> aliases = new HashMap<String, Set<String>>();

	private PushAgent() {
	}

	public static synchronized PushAgent getInstance(Context context) {
		if (instance == null) {
			instance = new PushAgent();
		}
		return instance;
	}

	public void setNotificationClickHandler(UmengNotificationClickHandler handler) {
		clickHandler = handler;
	}

	/** Turns push on and reports this device's registration id, made on first registration. */
	public synchronized void enable(IUmengRegisterCallback callback) {
		enabled = true;
		if (registrationId == null) {
			// A random UUID without dashes, made once per process and kept only in memory; the SDK
			// gets the device token from the Umeng server.
			registrationId = UUID.randomUUID().toString().replace("-", "");
		}
		// Called synchronously before enable returns, unlike the SDK, which reports registration
		// once its server answers.
		callback.onRegistered(registrationId);
	}

	public synchronized void enable() {
		enabled = true;
	}

	public synchronized void disable() {
		enabled = false;
	}

	public synchronized boolean addAlias(String alias, String type) {
		aliasesOf(type).add(alias);
		// Always true, with no server call; the SDK's alias calls go to the Umeng server.
		return true;
	}

	/** Like addAlias, but the alias replaces any other of that type. */
	public synchronized boolean addExclusiveAlias(String alias, String type) {
		aliasesOf(type).clear();
		aliasesOf(type).add(alias);
		return true;
	}

	public synchronized boolean removeAlias(String alias, String type) {
		return aliasesOf(type).remove(alias);
	}

	private Set<String> aliasesOf(String type) {
		Set<String> set = aliases.get(type);
		if (set == null) {
			set = new HashSet<String>();
			aliases.put(type, set);
		}
		return set;
	}
}
