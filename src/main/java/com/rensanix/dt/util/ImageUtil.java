/*
 * Supplies the intents a web page upload uses to pick an image from the gallery or take a photo,
 * then turns the result into a file path. The capture intent must be kept and passed back to
 * retrievePath, because the photo's location is held in that intent's EXTRA_OUTPUT.
 */
package com.rensanix.dt.util;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 网页上传图片：选图、拍照、取路径、复制
 */
public class ImageUtil {

	/**
	 * 拍照图片的存放目录
	 */
	public static String getDirPath() {
		return Environment.getExternalStorageDirectory().getPath() + "/dtimage";
	}

	/**
	 * 从相册选择图片
	 */
	public static Intent choosePicture() {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		return intent;
	}

	/**
	 * 拍照，图片写入 getDirPath() 下
	 */
	public static Intent takeBigPicture() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// Each shot is named from the current time in milliseconds, so repeated captures do not
		// overwrite one another.
		File file = new File(getDirPath(), System.currentTimeMillis() + ".jpg");
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		return intent;
	}

	/**
	 * 拍照时返回照片的路径，选图时返回所选图片的路径
	 * （启动拍照时系统可能已把 EXTRA_OUTPUT 换成媒体库的 content: 地址）
	 */
	public static String retrievePath(Context context, Intent sourceIntent, Intent data) {
		Uri uri = null;
		if (sourceIntent != null && MediaStore.ACTION_IMAGE_CAPTURE.equals(sourceIntent.getAction())) {
			uri = sourceIntent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		} else if (data != null) {
			uri = data.getData();
		}
		if (uri == null) {
			return null;
		}
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		String path = null;
		Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				path = cursor.getString(0);
			}
			cursor.close();
		}
		return path;
	}

	/**
	 * 复制文件，返回复制后的文件
	 */
	public static File copyFile(File source, File target) throws IOException {
		InputStream in = new FileInputStream(source);
		OutputStream out = new FileOutputStream(target);
		try {
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
		} finally {
			// Both streams are closed even when a read or write throws; an existing target is
			// overwritten.
			in.close();
			out.close();
		}
		return target;
	}
}
