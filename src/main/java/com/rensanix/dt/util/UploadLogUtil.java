/*
 * Posts one log file to a URL as a hand-written multipart/form-data body. The file is deleted only
 * after the server answers 200, so a refused or failed upload leaves it for a later attempt.
 */
package com.rensanix.dt.util;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 上传错误日志
 */
public class UploadLogUtil {

	private static final String BOUNDARY = "----dtlogboundary";

	/**
	 * 以 multipart/form-data 上传文件，服务器返回 200 后删除本地文件，不再重复上传
	 */
	public static void uploadFile(File file, String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
			OutputStream out = conn.getOutputStream();
			out.write(("--" + BOUNDARY + "\r\n"
					+ "Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"\r\n"
					+ "Content-Type: text/plain\r\n\r\n").getBytes("UTF-8"));
			InputStream in = new FileInputStream(file);
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			in.close();
			// The closing boundary must follow the file bytes to complete the body;
			// getResponseCode then waits for the server's reply.
			out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
			out.close();
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				file.delete();
			}
		} catch (Exception e) {
			// Errors are only logged, never rethrown, and the file stays in place.
			Log.v("UploadLogUtil", "上传失败: " + e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
