package net.tsz.afinal;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.HttpHandler;

/**
 * Stand-in for afinal's FinalHttp: a small working replacement for afinal's download API.
 * download() fetches url into the file target on a worker thread with HttpURLConnection; with
 * resume set, a partial file is continued through an HTTP Range request and appended to. The
 * callback runs on the main thread: onLoading(total, current) as bytes arrive, then onSuccess(file)
 * or onFailure(throwable, code, message).
 */
public class FinalHttp {
	private static final String USER_STOP = "user stop download thread";
	private static final long LOADING_RATE = 500;

	/**
	 * Only this download method exists here; afinal's FinalHttp also has get, post and settings
	 * for headers, cookies and timeouts, so no timeout is set on this connection.
	 */
	public HttpHandler<File> download(final String url, final String target, final boolean resume,
			final AjaxCallBack<File> callBack) {
		final HttpHandler<File> handler = new HttpHandler<File>();
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				final File file = new File(target);
				int code = 0;
				OutputStream out = null;
				HttpURLConnection con = null;
				try {
					long start = resume ? file.length() : 0;
					con = (HttpURLConnection) new URL(url).openConnection();
					if (start > 0) {
						con.setRequestProperty("Range", "bytes=" + start + "-");
					}
					code = con.getResponseCode();
					if (code == HttpURLConnection.HTTP_OK) {
						start = 0;
					} else if (code != HttpURLConnection.HTTP_PARTIAL) {
						throw new IOException("HTTP " + code);
					}
					long len = con.getContentLength();
					InputStream in = con.getInputStream();
					out = new FileOutputStream(file, start > 0);
					byte[] buf = new byte[8192];
					long current = start;
					long last = 0;
					int n;
					while (!handler.isStop() && (n = in.read(buf)) != -1) {
						out.write(buf, 0, n);
						current += n;
						if (System.currentTimeMillis() - last >= LOADING_RATE) {
							last = System.currentTimeMillis();
							loading(main, callBack, len < 0 ? current : start + len, current);
						}
					}
					if (handler.isStop() || (len >= 0 && current < start + len)) {
						throw new IOException("download ended at " + current);
					}
					out.close();
					loading(main, callBack, current, current);
					main.post(new Runnable() {
						@Override
						public void run() {
							callBack.onSuccess(file);
						}
					});
				} catch (final Exception e) {
					final int errorNo = code;
					final String msg = handler.isStop() ? USER_STOP : e.getMessage();
					main.post(new Runnable() {
						@Override
						public void run() {
							callBack.onFailure(e, errorNo, msg);
						}
					});
				} finally {
					handler.stop();
					try {
						if (out != null) {
							out.close();
						}
					} catch (IOException e) {
					}
					if (con != null) {
						con.disconnect();
					}
				}
			}
		}).start();
		return handler;
	}

	private static void loading(Handler main, final AjaxCallBack<File> callBack, final long count,
			final long current) {
		main.post(new Runnable() {
			@Override
			public void run() {
				callBack.onLoading(count, current);
			}
		});
	}
}
