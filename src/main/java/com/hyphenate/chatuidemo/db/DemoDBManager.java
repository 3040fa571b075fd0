/*
 * Keeps one SQLite helper for the contacts table and opens it lazily, naming the file after
 * DemoHelper's current user. UserDao sends every read and write through the synchronized
 * saveContactList and getContactList, so the helper is created and used under one lock. closeDB
 * drops the helper, and the next call opens whichever user's file is current then, so closeDB has
 * to run when the user changes or the old user's file stays in use.
 */
package com.hyphenate.chatuidemo.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.hyphenate.chatuidemo.DemoHelper;
import com.hyphenate.easeui.domain.EaseUser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 聊天联系人数据库：每个登录用户一个数据库文件
 */
public class DemoDBManager {
	private static final DemoDBManager instance = new DemoDBManager();
	/**
	 * Null until the first read or write and again after closeDB; only touched inside synchronized
	 * methods.
	 */
	private SQLiteOpenHelper dbHelper;

	public static DemoDBManager getInstance() {
		return instance;
	}

	/**
	 * Opens, on first use after closeDB, the database of the user that DemoHelper names then
	 * (contacts.db while no one is signed in).
	 */
	private SQLiteDatabase getDB(Context context) {
		if (dbHelper == null) {
			String user = DemoHelper.getInstance().getCurrentUserName();
			// For user "u1" the file is contacts_u1.db; with no user set it is contacts.db.
			String name = user == null ? "contacts.db" : "contacts_" + user + ".db";
			// Built on the application context, so the helper does not keep a reference to an
			// activity passed in.
			dbHelper = new SQLiteOpenHelper(context.getApplicationContext(), name, null, 1) {
				@Override
				public void onCreate(SQLiteDatabase db) {
					// Username is the primary key, which lets replace below overwrite a contact
					// instead of adding a second row.
					db.execSQL("CREATE TABLE " + UserDao.TABLE_NAME + " ("
							+ UserDao.COLUMN_NAME_ID + " TEXT PRIMARY KEY, "
							+ UserDao.COLUMN_NAME_NICK + " TEXT, "
							+ UserDao.COLUMN_NAME_AVATAR + " TEXT, "
							+ UserDao.COLUMN_NAME_ISFRIEND + " INTEGER);");
				}

				@Override
				public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				}
			};
		}
		// After the first open the helper hands back the same database.
		return dbHelper.getWritableDatabase();
	}

	/** Saves each contact, replacing the row of the same username. */
	public synchronized void saveContactList(Context context, List<EaseUser> contactList) {
		SQLiteDatabase db = getDB(context);
		for (EaseUser user : contactList) {
			ContentValues values = new ContentValues();
			values.put(UserDao.COLUMN_NAME_ID, user.getUsername());
			values.put(UserDao.COLUMN_NAME_NICK, user.getNick());
			values.put(UserDao.COLUMN_NAME_AVATAR, user.getAvatar());
			values.put(UserDao.COLUMN_NAME_ISFRIEND, user.getIsfriend());
			// replace deletes the conflicting row and inserts the new one, so all four columns
			// come from user and none are kept from the old row.
			db.replace(UserDao.TABLE_NAME, null, values);
		}
	}

	public synchronized Map<String, EaseUser> getContactList(Context context) {
		Map<String, EaseUser> users = new HashMap<String, EaseUser>();
		Cursor cursor = getDB(context).query(UserDao.TABLE_NAME, null, null, null, null, null, null);
		try {
			// An empty table gives an empty map, never null.
			while (cursor.moveToNext()) {
				EaseUser user = new EaseUser(cursor.getString(cursor.getColumnIndex(UserDao.COLUMN_NAME_ID)));
				user.setNick(cursor.getString(cursor.getColumnIndex(UserDao.COLUMN_NAME_NICK)));
				user.setAvatar(cursor.getString(cursor.getColumnIndex(UserDao.COLUMN_NAME_AVATAR)));
				user.setIsfriend(cursor.getInt(cursor.getColumnIndex(UserDao.COLUMN_NAME_ISFRIEND)));
				users.put(user.getUsername(), user);
			}
		} finally {
			// Closed in finally so a failing read does not leak the cursor.
			cursor.close();
		}
		return users;
	}

	/** Closes the database, so the next use opens the one of the user signed in then. */
	public synchronized void closeDB() {
		if (dbHelper != null) {
			dbHelper.close();
			dbHelper = null;
		}
	}
}
