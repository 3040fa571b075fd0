package net.tsz.afinal.http;

/**
 * Stand-in for afinal's AjaxCallBack, part of a small working replacement for afinal's download
 * API (see FinalHttp). Callers override what they need; every method runs on the main thread.
 */
public class AjaxCallBack<T> {

	/** count is the whole length in bytes, current the bytes now in the file. */
	public void onLoading(long count, long current) {
	}

	public void onSuccess(T t) {
	}

	/** errorNo is the HTTP status when there was one, else 0. */
	public void onFailure(Throwable t, int errorNo, String strMsg) {
	}
}
