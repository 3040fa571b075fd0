/*
 * Thin facade over DemoDBManager's shared database: each instance only carries the context the
 * manager needs when it first opens a database. The column constants here are the ones
 * DemoDBManager uses to create and read the table.
 */
package com.hyphenate.chatuidemo.db;

import android.content.Context;

import com.hyphenate.easeui.domain.EaseUser;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * 联系人表dao
 */
public class UserDao {
	public static final String TABLE_NAME = "contacts";
	public static final String COLUMN_NAME_ID = "username";
	public static final String COLUMN_NAME_NICK = "nick";
	public static final String COLUMN_NAME_AVATAR = "avatar";
	public static final String COLUMN_NAME_ISFRIEND = "isfriend";

	private Context context;

	public UserDao(Context context) {
		this.context = context;
	}

	public void saveContact(EaseUser user) {
		// A one-element list reuses the batch save and its lock.
		DemoDBManager.getInstance().saveContactList(context, Collections.singletonList(user));
	}

	public void saveContactList(List<EaseUser> contactList) {
		DemoDBManager.getInstance().saveContactList(context, contactList);
	}

	public Map<String, EaseUser> getContactList() {
		return DemoDBManager.getInstance().getContactList(context);
	}
}
