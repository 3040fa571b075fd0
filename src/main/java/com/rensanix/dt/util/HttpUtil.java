/*
 * Fetches a URL with a GET and returns the whole body decoded as UTF-8, buffered in memory in 4 KB
 * reads.
 */
package com.rensanix.dt.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * GET 请求，返回响应内容；出错时返回 "fail"
 */
public class HttpUtil {

	public String sendHttp(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// Any non-200 status or any exception yields the literal string fail, so callers
			// detect errors by comparing against it. The finally block disconnects in every case.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return "fail";
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			in.close();
			return out.toString("UTF-8");
		} catch (Exception e) {
			return "fail";
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
