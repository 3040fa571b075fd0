/*
 * A foreground service that downloads one file at a time. onStartCommand asks DanTengHelper for
 * the file to fetch and chooses between starting it, pausing it, restarting it or switching away
 * from the running one. initThread starts a FinalHttp download and records its handler in the
 * static filehandle map by file id. The callbacks save progress through updateUserFile, broadcast
 * DownActivity.ACTION_UPDATEUI with a broadnum code (100 progress, 200 done, 300 failed, 400
 * stopped) and refresh the notification. After success or a real failure the service restarts
 * itself so the next file is picked up.
 */
package com.rensanix.dt.activity;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import com.hyphenate.chatuidemo.dtUtil.UserFile;
import com.rensanix.dt.R;
import com.rensanix.dt.util.DanTengUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.HttpHandler;

public class DownloadService extends Service {

	/**
	 * downUserFile is the file whose handler is current. stopUserFile is the file most recently
	 * told to stop, so onFailure can reset it even after downUserFile has moved on.
	 */
	public static UserFile downUserFile, stopUserFile;
	public static int notificationId = 2016;
	/**
	 * Static, so entries outlive a service instance. initThread puts the current file's entry, and
	 * onStartCommand removes it when it restarts or switches.
	 */
	public static Map<String, DownEntity> filehandle = new HashMap<String, DownEntity>();
	NotificationManager mnotiManager;
	RemoteViews remoteView;
	Notification noti;
	private Context serviceContext;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		serviceContext = this;
		// 1 is the value of START_STICKY. Only some branches replace it with super's result.
		int i = 1;
		Boolean isstartall = false;
		try {
			// When the system restarts the service with a null intent, this call throws, and
			// isstartall stays false.
			isstartall = intent.getBooleanExtra("isstartall", false);
		} catch (Exception e) {
		}
		final UserFile userfile = DanTengHelper.getInstance().getDownUserFile();
		// No file left to fetch, so the service takes down its notification and stops itself.
		if (userfile == null) {
			stopForeground(true);
			Intent service = new Intent(this, DownloadService.class);
			stopService(service);
			i = super.onStartCommand(intent, flags, startId);
		} else {
			// This is the first request this process has seen, so the current file and the stopped
			// file point at the same object.
			if (downUserFile == null) {
				downUserFile = userfile;
				stopUserFile = userfile;
				initThread();
			} else {
				if (downUserFile.getId().equals(userfile.getId())) {
					// Same file requested again: pause if running, otherwise restart it
					DownEntity dentity = filehandle.get(downUserFile.getId());
					if (!dentity.getHandler().isStop()) {
						// When isstartall is set, a running download of the same file is left
						// untouched.
						if (!isstartall) {
							stopUserFile = downUserFile;
							dentity.getHandler().stop();
						}
					} else {
						// The old handler has finished or been stopped, so its entry is dropped
						// and a fresh download of the same file begins.
						filehandle.remove(downUserFile.getId());
						downUserFile = userfile;
						initThread();
					}
					i = super.onStartCommand(intent, flags, startId);
				} else if (!isstartall || filehandle.get(downUserFile.getId()).getHandler().isStop()) {
					// Another file requested: stop the current download and switch. With
					// isstartall a running download keeps running; onSuccess starts the next file.
					DownEntity dentity = filehandle.get(downUserFile.getId());
					// stopUserFile must be set before stop(), so the resulting "user stop" failure
					// is credited to the old file and not the new one.
					stopUserFile = downUserFile;
					dentity.getHandler().stop();
					filehandle.remove(downUserFile.getId());

					downUserFile = userfile;
					initThread();
				}

			}

		}

		return i;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		serviceContext = this;
		// onCreate runs before the first onStartCommand, so noti, remoteView and mnotiManager
		// exist before any callback calls updateNotification.
		showCustomizeNotification();
		startForeground(notificationId, noti);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancel(notificationId);
		stopForeground(true);
	}

	private void initThread() {
		if (downUserFile != null) {
			FinalHttp fh = new FinalHttp();
			HttpHandler<File> handler = fh.download(downUserFile.getFileurl(), DanTengUtil.getfilePath(downUserFile.getName()), true,
					new AjaxCallBack<File>() {
						@Override
						public void onLoading(long count, long current) {
							// count is the total length and current is the bytes received so far.
							// Both are saved on every progress tick, then sent to DownActivity.
							downUserFile.setDownlength(current);
							downUserFile.setFilelength(count);
							DanTengHelper.getInstance().updateUserFile(downUserFile);
							Log.v("++++__________AjaxCallBack", count + "");
							Log.v("++++__________AjaxCallBack", current + "");
							Intent intent = new Intent();
							intent.setAction(DownActivity.ACTION_UPDATEUI);
							intent.putExtra("broadnum", 100);
							intent.putExtra("count", count);
							intent.putExtra("current", current);
							sendBroadcast(intent);
							updateNotification(100);
						}

						@Override
						public void onSuccess(File t) {
							super.onSuccess(t);
							Log.v("++++__________", "下载成功");
							// The received length is forced to the total, so the percentage shows
							// complete.
							downUserFile.setDownlength(downUserFile.getFilelength());
							downUserFile.setIsover(true);
							DanTengHelper.getInstance().updateUserFile(downUserFile);
							Intent intent = new Intent();
							intent.setAction(DownActivity.ACTION_UPDATEUI);
							intent.putExtra("broadnum", 200);
							sendBroadcast(intent);
							Intent service = new Intent(serviceContext, DownloadService.class);
							// Restarting makes onStartCommand ask DanTengHelper for the next file.
							// If there is none, the service stops.
							startService(service);
							updateNotification(200);
						}

						@Override
						public void onFailure(Throwable t, int errorNo, String strMsg) {
							super.onFailure(t, errorNo, strMsg);
							// This message marks a stop() call on the handler rather than a
							// network or file error. It is broadcast as 400 instead of 300.
							// Either way only the file that ended is reset.
							if ("user stop download thread".equals(strMsg)) {
								stopUserFile.setSystemtime(0L);
								DanTengHelper.getInstance().updateUserFile(stopUserFile);
								Intent brointent = new Intent();
								brointent.setAction(DownActivity.ACTION_UPDATEUI);
								brointent.putExtra("broadnum", 400);
								brointent.putExtra("userfileid", stopUserFile.getId());
								sendBroadcast(brointent);
								updateNotification(400);
							} else {
								downUserFile.setSystemtime(0L);
								DanTengHelper.getInstance().updateUserFile(downUserFile);
								if (strMsg != null)
									Log.v("++++__________", strMsg);
								Log.v("++++__________", errorNo + "");
								Intent intent = new Intent();
								intent.setAction(DownActivity.ACTION_UPDATEUI);
								intent.putExtra("broadnum", 300);
								sendBroadcast(intent);
								updateNotification(300);
								Intent service = new Intent(serviceContext, DownloadService.class);
								// A failed file does not halt the queue; the service restarts to
								// move on.
								startService(service);
							}

						}
					});
			filehandle.put(downUserFile.getId(), new DownEntity(fh, handler));
			showCustomizeNotification();
		}
	}

	/**
	 * Builds a new notification and replaces noti and remoteView. initThread calls it for each new
	 * download, so the bar starts again at 0.
	 */
	private void showCustomizeNotification() {
		CharSequence tickerText = "蛋腾学院-文件下载";
		Notification.Builder builder = new Notification.Builder(serviceContext);
		builder.setTicker(tickerText);
		builder.setSmallIcon(R.drawable.ic_launcher);
		builder.setWhen(System.currentTimeMillis());
		Intent notificationIntent = new Intent(serviceContext, DownActivity.class);
		builder.setContentIntent(PendingIntent.getActivity(this, 0, notificationIntent, 0));
		noti = builder.build();
		noti.flags |= Notification.FLAG_NO_CLEAR;
		remoteView = new RemoteViews(getPackageName(), R.layout.downnotification);
		// Progress is drawn on a scale of 1000, so DanTengUtil.getPro's result is read against
		// that maximum.
		remoteView.setProgressBar(R.id.progress_horizontal, 1000, 0, false);
		remoteView.setImageViewResource(R.id.image, R.drawable.huancun1);
		noti.contentView = remoteView;
		mnotiManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * type uses the same codes as broadnum. All four branches draw the current file's progress and
	 * name, and differ only in the status text. Any other value changes nothing.
	 */
	private void updateNotification(int type) {
		if (type == 100) {
			remoteView.setProgressBar(R.id.progress_horizontal, 1000,
					DanTengUtil.getPro(downUserFile.getDownlength(), downUserFile.getFilelength()), false);
			remoteView.setTextViewText(R.id.text1, downUserFile.getName());
			remoteView.setTextViewText(R.id.text2, "已下载" + DanTengUtil.getPercent(downUserFile.getDownlength(), downUserFile.getFilelength()));
			noti.contentView = remoteView;
			mnotiManager.notify(notificationId, noti);
		}
		if (type == 200) {
			remoteView.setProgressBar(R.id.progress_horizontal, 1000,
					DanTengUtil.getPro(downUserFile.getDownlength(), downUserFile.getFilelength()), false);
			remoteView.setTextViewText(R.id.text1, downUserFile.getName());
			remoteView.setTextViewText(R.id.text2, "下载成功");
			noti.contentView = remoteView;
			mnotiManager.notify(notificationId, noti);
		}
		if (type == 300) {
			remoteView.setProgressBar(R.id.progress_horizontal, 1000,
					DanTengUtil.getPro(downUserFile.getDownlength(), downUserFile.getFilelength()), false);
			remoteView.setTextViewText(R.id.text1, downUserFile.getName());
			remoteView.setTextViewText(R.id.text2, "下载失败");
			noti.contentView = remoteView;
			mnotiManager.notify(notificationId, noti);
		}
		if (type == 400) {
			remoteView.setProgressBar(R.id.progress_horizontal, 1000,
					DanTengUtil.getPro(downUserFile.getDownlength(), downUserFile.getFilelength()), false);
			remoteView.setTextViewText(R.id.text1, downUserFile.getName());
			remoteView.setTextViewText(R.id.text2, "暂停下载");
			noti.contentView = remoteView;
			mnotiManager.notify(notificationId, noti);
		}
	}

	/**
	 * Holds a download's FinalHttp and its handler. onStartCommand uses the handler to test
	 * isStop() and to call stop().
	 */
	class DownEntity {
		private FinalHttp fh;
		private HttpHandler handler;

		public FinalHttp getFh() {
			return fh;
		}

		public void setFh(FinalHttp fh) {
			this.fh = fh;
		}

		public HttpHandler getHandler() {
			return handler;
		}

		public void setHandler(HttpHandler handler) {
			this.handler = handler;
		}

		public DownEntity(FinalHttp fh, HttpHandler handler) {
			super();
			this.fh = fh;
			this.handler = handler;
		}
	}
}
