package com.rensanix.dt.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.rensanix.dt.activity.DantengApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 版本更新：服务器版本高于已安装版本时提示，确认后下载 apk 并交给安装程序
 */
public class UpdateManager {

	private Context mContext;
	private ProgressDialog mDownloadDialog;
	private Handler mHandler = new Handler(Looper.getMainLooper());

	public UpdateManager(Context context) {
		this.mContext = context;
	}

	public void checkUpdate() {
		if (DantengApp.SERVER_VERSION > getVersionCode()) {
			showNoticeDialog();
		}
	}

	private int getVersionCode() {
		try {
			return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			return 0;
		}
	}

	private void showNoticeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("软件更新");
		builder.setMessage("检测到新版本，立即更新吗？");
		builder.setPositiveButton("更新", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				showDownloadDialog();
			}
		});
		builder.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	private void showDownloadDialog() {
		mDownloadDialog = new ProgressDialog(mContext);
		mDownloadDialog.setTitle("正在更新");
		mDownloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mDownloadDialog.setMax(100);
		mDownloadDialog.setCancelable(false);
		mDownloadDialog.show();
		final String url = DantengApp.mHashMap.get("url");
		final File apkFile = new File(Environment.getExternalStorageDirectory() + "/download", DantengApp.mHashMap.get("name"));
		new Thread(new Runnable() {
			@Override
			public void run() {
				final boolean ok = downloadApk(url, apkFile);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mDownloadDialog.dismiss();
						if (ok) {
							installApk(apkFile);
						} else {
							Toast.makeText(mContext, "下载失败", Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}).start();
	}

	private boolean downloadApk(String url, File apkFile) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			int length = conn.getContentLength();
			apkFile.getParentFile().mkdirs();
			InputStream is = conn.getInputStream();
			FileOutputStream fos = new FileOutputStream(apkFile);
			byte[] buf = new byte[8192];
			int count = 0;
			int len;
			while ((len = is.read(buf)) != -1) {
				fos.write(buf, 0, len);
				count += len;
				if (length > 0) {
					final int progress = (int) (count * 100L / length);
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							mDownloadDialog.setProgress(progress);
						}
					});
				}
			}
			fos.close();
			is.close();
			conn.disconnect();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	private void installApk(File apkFile) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}
}
