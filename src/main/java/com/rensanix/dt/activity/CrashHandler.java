/*
 * Singleton default uncaught-exception handler that writes a crash report file and then hands the
 * exception to whichever handler was installed before it. init has to run before any crash is
 * handled, because it sets the log directory, the upload address and the context used to read
 * package info.
 */
package com.rensanix.dt.activity;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 未捕获异常处理：把崩溃信息写成日志文件，下次启动时由 DanTengUtil.initsendErrorLog 上传
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	// 崩溃日志目录，init 时设定
	public static String localFileUrl = "";
	// 日志上传地址，init 时按 DantengApp.serviceUrl 设定
	public static String uploadUrl = "";
	private static CrashHandler instance = new CrashHandler();
	private Thread.UncaughtExceptionHandler mDefaultHandler;
	private Context mContext;

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		return instance;
	}

	public void init(Context context) {
		mContext = context;
		localFileUrl = new File(context.getFilesDir(), "crashlog").getAbsolutePath();
		uploadUrl = DantengApp.serviceUrl + "/app/system/uploadErrorLog";
		Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
		// Skipping itself keeps a repeated init from chaining the handler to itself and looping.
		if (old != this) {
			mDefaultHandler = old;
		}
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		saveCrashLog(ex);
		// Passing the exception on lets the previous handler run after the log is written; with
		// none, the crashing thread just ends.
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}

	private void saveCrashLog(Throwable ex) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		// Missing package info only drops the version lines; the rest of the report is still
		// written.
		try {
			PackageInfo pi = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
			pw.println("versionName=" + pi.versionName);
			pw.println("versionCode=" + pi.versionCode);
		} catch (Exception e) {
		}
		pw.println("device=" + Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE);
		ex.printStackTrace(pw);
		pw.close();
		try {
			File dir = new File(localFileUrl);
			dir.mkdirs();
			// The millisecond clock in the name gives each crash its own file.
			FileOutputStream fos = new FileOutputStream(new File(dir, "crash-" + System.currentTimeMillis() + ".log"));
			fos.write(sw.toString().getBytes("UTF-8"));
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
