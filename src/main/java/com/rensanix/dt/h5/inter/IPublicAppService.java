/*
 * Native operations that the app's embedded web page can request: toasts and alerts, saving and
 * clearing login state, moving to native screens, payments, sharing, chat, push and map settings,
 * and downloads. MutualUtil.funcForJs creates one implementation per JavaScript call and maps each
 * function name onto one of these methods. The Properties getters return stored settings.
 * DanTengUtil.checkLogin reads the keys username, password, usernum and userid from getProObject,
 * and the jsGetUser reply adds deviceToken from getDeviceTokenProObject.
 */
package com.rensanix.dt.h5.inter;

import com.hyphenate.chatuidemo.dtUtil.UserFile;

import java.util.Properties;

public interface IPublicAppService {
	
	/**
	 * 显示提示
	 * @param message
	 * @param time
	 */
	void showToast(final String message, final int time);
	
	/**
	 * 显示提示框
	 * @param message
	 */
	void showAlert(String message);
	
	/**
	 * 保存登录状态
	 * @param data
	 */
	void checkLogin(String data);	
	
	/**
	 * Takes the five account fields that funcForJs reads from the depositInfo JSON; funcForJs
	 * ignores the boolean result.
	 */
	boolean depositInfo(String username, String password,String usernum, String userid, String isstaff);
	
	/**
	 * 进入首页
	 */
	void toIndex();
	
	/**
	 * 进入tab
	 */
	void toChat();
	
	/**
	 * 进入下载界面
	 */
	void toDownload(String id);
	
	/**
	 * 进入个人中心
	 */
	void toMycenter();
	
	/**
	 * 退出登陆
	 */
	void forgetUser();
	
	/**
	 * 显示地图
	 * @param entityName
	 * @param tel
	 * @param displayName
	 * @param isstaff
	 */
	void displayMap(String entityName, String tel, String displayName,String isstaff);
	
	/**
	 * 在线URL跳转
	 * @param url
	 */
	void LoadUrl(String url);
	
	/**
	 * 阿里pay
	 * @param url
	 */
	void aliPay(String url);
	
	/**
	 * 微信pay
	 * @param url
	 */
	void wxPay(String url);
	
	/**
	 * 分享
	 * @param title
	 * @param content
	 */
	void doShare(String title, String content);
	
	/**
	 * 获取用户信息
	 */
	void getUser();	
	
	/**
	 *  更新IM联系人信息
	 */
	void updateIM(String imaccount,String imusername,String imlogo);
	
	/**
	 * 和人聊天
	 */
	void chatSomeone(String imaccount, String imusername,String imlogo);
	
	/**
	 * 和ROBOT聊天
	 */
	void chatToRobot();
	/**
	 * 请求推送消息
	 * @param title
	 * @param content
	 */
	void pushMessage(String title,String content);
	
	/**
	 * get推送消息
	 * @param title
	 * @param content
	 */
	void getRadio(String title,String content);
	
	/**
	 * 添加下载任务
	 */
	void addDownload(UserFile downinfo);

	
	
	/**
	 * 保存设置
	 */
	void setPush(String token);
	
	/**
	 * 获取设置
	 */
	void getPush();
	
	/**
	 * 播放推送消息
	 */
	void playAudio();
	
	/**
	 * 保存设置
	 */
	void setMap(String token);
	
	/**
	 * 获取设置
	 */
	void getMap();
	
	/**
	 * 获取登陆信息
	 */
	Properties getProObject();
	/**
	 * 上传友盟
	 */
	String upUMdeviceToken();
	
	
	/**
	 * 保存Token
	 */
	boolean saveDeviceToken(String deviceInfo);
	/**
	 * 保存推送配置
	 */
	boolean saveIsPushMessage(Boolean isPushMessage);
	
	/**
	 * 保存地图配置
	 */
	boolean saveIsMapPush(Boolean isMapPush);
	
	/**
	 * 获取推送信息
	 */
	Properties getPushMessProObject();
	
	/**
	 * 获取地图推送信息
	 */
	Properties getMapPushProObject();
	
	/**
	 * 获取token信息
	 */
	Properties getDeviceTokenProObject();
	
}
