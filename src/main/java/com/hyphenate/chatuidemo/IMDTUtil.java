/*
 * Saves a chat peer's nickname and avatar into the local contact store through UserDao, taken
 * either from attributes on a received message or from a server lookup by user number. Each call
 * starts its own background thread and returns at once, so the caller cannot tell when the save
 * finishes, and failures are only logged.
 */
package com.hyphenate.chatuidemo;

import android.content.Context;
import android.util.Log;

import com.hyphenate.chat.EMMessage;
import com.hyphenate.chatuidemo.db.UserDao;
import com.hyphenate.easeui.domain.EaseUser;
import com.rensanix.dt.activity.DantengApp;
import com.rensanix.dt.util.HttpUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class IMDTUtil {
    //获取消息中携带的属性消息
    public static void updateUserByMessage(final EMMessage message,final Context context){
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (message != null) {
                    try {
                        String username = message.getFrom();
                        String getnick = message.getStringAttribute("usernick");
                        String getava = message.getStringAttribute("userhead");
                        // Saves only when sender, nick and avatar are all present and non-empty,
                        // so a message with a nick but an empty avatar changes nothing.
                        if (username != null
                                && getnick != null
                                && !getnick.equals("")
                                && getava != null
                                && !getava.equals("")) {
                            EaseUser user = new EaseUser(username);
                            Log.v("消息获取了属性消息nick=", getnick);
                            user.setNick(getnick);
                            Log.v("消息获取了属性消息ava=", getava);
                            user.setAvatar(getava);
                            UserDao dao = new UserDao(context);
                            dao.saveContact(user);
                        }
                    } catch (Exception e) {
                        Log.v("消息获取了属性消息报错", e.getMessage());
                    }
                }
            }
        }).start();


    }

    //从服务器获取用户的昵称和头像，并保存到数据库
    public static void saveUserByUsername(String username,final Context context){
        final String newname=username;//接收别人发消息时，获取对方的昵称,进行更新
        new Thread(new Runnable() {

            @Override
            public void run() {
                String url = DantengApp.getInstance().getServiceUrl()
                        + "/front_webim_frontWebIMAction_getChatUserByNum?UserNum="
                        + newname;
                HttpUtil ht = new HttpUtil();
                String back = ht.sendHttp(url);
                // A null reply or the literal string fail is treated as failure and dropped.
                if (back != null && !back.equals("fail")) {
                    String backnick;
                    try {
                        JSONArray jsonarray  = new JSONArray(back);
                        // Only the first array element is used; an empty array throws here and
                        // lands in the catch.
                        JSONObject jsonobject = jsonarray.getJSONObject(0);
                        String backname = jsonobject.getString("num");
                        // The value is discarded, but getString throws on a missing key, so a
                        // reply without id saves nothing.
                        jsonobject.getString("id");
                        backnick = jsonobject.getString("nick");
                        String backhead = jsonobject.getString("headNum");
                        Log.v("昵称和head",backnick+backhead);
                        // The contact is keyed by the reply's num field, not by the requested
                        // username.
                        EaseUser add = new EaseUser(backname);
                        add.setNick(backnick);
                        if (backhead != null) {
                            // getString returns a JSON null as the text null, so it is skipped
                            // like an empty string and the contact is saved with no avatar.
                            if (!backhead.equals("") && !backhead.equals("null")) {
                                add.setAvatar(backhead);
                            }
                        }
                        UserDao userDao = new UserDao(context);
                        userDao.saveContact(add);
                    } catch (Exception e) {
                        Log.v("webim", "获取失败");
                    }

                }


            }
        }).start();
    }



}
