package net.tsz.afinal.http;

/**
 * Stand-in for afinal's HttpHandler, part of a small working replacement for afinal's download
 * API (see FinalHttp): the handle of one download. stop() ends it, which is reported as
 * onFailure with the message "user stop download thread". isStop() is true once the download
 * was stopped or has ended.
 */
public class HttpHandler<T> {
	private volatile boolean stop;

	public void stop() {
		stop = true;
	}

	public boolean isStop() {
		return stop;
	}
}
