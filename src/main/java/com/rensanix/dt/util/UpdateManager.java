/*
 * When DantengApp.SERVER_VERSION is above the installed versionCode, asks the user first. On
 * consent it downloads the apk named by the name and url entries of DantengApp.mHashMap into the
 * download folder, showing a progress bar, and then hands the file to the package installer. The
 * progress dialog field is set when the download starts and is used by its callbacks, which
 * dismiss it on success or failure.
 */
package com.rensanix.dt.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import com.rensanix.dt.activity.DantengApp;

import java.io.File;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

/**
 * 版本更新：服务器版本高于已安装版本时提示，确认后下载 apk 并交给安装程序
 */
public class UpdateManager {

	private Context mContext;
	private ProgressDialog mDownloadDialog;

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
			// If the package lookup fails, the installed version counts as 0, so any positive
			// server version triggers the prompt.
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
		File apkFile = new File(Environment.getExternalStorageDirectory() + "/download", DantengApp.mHashMap.get("name"));
		// The download folder is created first so the file can be written into it.
		apkFile.getParentFile().mkdirs();
		new FinalHttp().download(DantengApp.mHashMap.get("url"), apkFile.getAbsolutePath(), false, new AjaxCallBack<File>() {
			@Override
			public void onLoading(long count, long current) {
				// count is 0 when the total size is unknown; skipping then avoids dividing by
				// zero. Otherwise, e.g. 50 of 200 bytes sets 25.
				if (count > 0) {
					mDownloadDialog.setProgress((int) (current * 100 / count));
				}
			}

			@Override
			public void onSuccess(File file) {
				mDownloadDialog.dismiss();
				installApk(file);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				mDownloadDialog.dismiss();
				Toast.makeText(mContext, "下载失败", Toast.LENGTH_SHORT).show();
			}
		});
	}

	private void installApk(File apkFile) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
		// NEW_TASK is required when mContext is not an Activity, since starting an activity from
		// another context needs it.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}
}
