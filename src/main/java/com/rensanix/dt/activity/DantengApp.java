/*
 * Sets up process-wide state when the application starts: it records the installed version code,
 * stores static references to itself, and initializes the crash handler, the chat helper and the
 * download helper. It also starts a background thread that fetches version.xml from serviceUrl.
 * That thread fills mHashMap and may overwrite SERVER_VERSION and IMRootId, so both hold their
 * local values until the fetch finishes.
 */
package com.rensanix.dt.activity;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.multidex.MultiDex;

import com.hyphenate.chatuidemo.DemoHelper;
import com.hyphenate.chatuidemo.dtUtil.DTClass;
import com.rensanix.dt.util.ParseXmlService;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

public class DantengApp extends Application {

	public static Context applicationContext;
	private static DantengApp instance;
	private DTClass dtClass=null;
    public static String YM_alitype="SINA_WEIBO";
    public static String serviceUrl="http://www.app-server.example";
    public static String SHAREDPREFERENCES_NAME = "first_pref";
    public static int SERVER_VERSION=0;
    private String IMRootId;
    /**
     * Stays null until the background thread parses version.xml, and stays null if the request
     * fails.
     */
    public static HashMap<String, String> mHashMap = null;
    public final String PREF_USERNAME = "username";
    public static String currentUserNick = "";
	@Override
	public void onCreate() {
		super.onCreate();
		try {
			// Starts as the installed version code, or 0 if the package is not found.
			SERVER_VERSION=this.getPackageManager().getPackageInfo("com.rensanix.dt",0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			SERVER_VERSION=0;
		}
		MultiDex.install(this);
		super.onCreate();
		// instance must be set before getInfoFromServer, because its thread reads the URL through
		// DantengApp.getInstance().
		applicationContext = this;
		instance = this;
		getInfoFromServer();
		CrashHandler.getInstance().init(this);
		DemoHelper.getInstance().init(applicationContext);
		DanTengHelper.getInstance().init(applicationContext);
	}
    
	public static DantengApp getInstance(){
		return instance;
	}
	public String getServiceUrl() {
		return serviceUrl;
	}
	public String getIMRootId() {
		return IMRootId;
	}

	public void setIMRootId(String iMRootId) {
		IMRootId = iMRootId;
	}
	public DTClass getDtClass() {
		return dtClass;
	}

	public void setDtClass(DTClass dtClass) {
		this.dtClass = dtClass;
	}
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		MultiDex.install(this);
	}

	private void getInfoFromServer() {
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				InputStream in = null;
				try {
					URL versionurl = new URL(DantengApp.getInstance().getServiceUrl()+"/app/system/version.xml");
					URLConnection con = versionurl.openConnection();
					con.connect();
					in = con.getInputStream();
                    ParseXmlService service = new ParseXmlService();
                    mHashMap = service.parseXml(in);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					try {
						if (in != null) {
							in.close();
						}
					} catch (Exception e) {
					}
				}
			
				if (mHashMap != null && mHashMap.get("imrootid") != null) {
					IMRootId = mHashMap.get("imrootid");
				}
				if (mHashMap != null && mHashMap.get("versioncode") != null) {
					// For example, a versioncode of "12" makes SERVER_VERSION 12, replacing the
					// installed value.
					int serviceCode = Integer.valueOf(mHashMap.get("versioncode"));
					SERVER_VERSION=serviceCode;
				}
			}
		});
		thread.start();
	}
}
