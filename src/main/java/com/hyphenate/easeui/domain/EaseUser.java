/*
 * Contact record: the username is fixed at construction and serves as the key in the contacts
 * table and in the contact maps, while nick, avatar and the friend flag can change.
 */
package com.hyphenate.easeui.domain;

/**
 * 聊天联系人：用户名、昵称、头像，以及是否为好友
 */
public class EaseUser {
	public static final int friendno = 0;
	public static final int friendok = 1;

	private final String username;
	private String nick;
	private String avatar;
	private int isfriend = friendno;

	public EaseUser(String username) {
		this.username = username;
	}

	public String getUsername() {
		return username;
	}

	public String getNick() {
		return nick;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public int getIsfriend() {
		return isfriend;
	}

	public void setIsfriend(int isfriend) {
		this.isfriend = isfriend;
	}
}
