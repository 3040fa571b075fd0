/*
 * Static helpers for the download and map screens. They format progress ratios and byte sizes,
 * create and delete files in a download folder on external storage, save and reload the last map
 * position in the app's private files, check stored login fields, and upload crash logs.
 * putlocation and initsendErrorLog do their I/O on new threads and return at once; the others run
 * on the caller's thread.
 */
package com.rensanix.dt.util;

import android.os.Environment;
import android.util.Log;

import com.baidu.mapapi.model.LatLng;
import com.rensanix.dt.activity.CrashHandler;
import com.rensanix.dt.activity.DantengApp;
import com.rensanix.dt.h5.impl.PublicAppServiceImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Properties;

public class DanTengUtil {

	public DanTengUtil() {
	}

	/**
	 * 求百分比
	 */
	public static String getPercent(long x,long total){ 
        // Formats x/total as a locale percent with at least two decimals: x=1, total=3 gives
        // 0.3333, printed as 33.33%. A total of 0 does not throw, because double division yields a
        // non-finite value.
        String result="";//接受百分比的值 
        double x_double = x * 1.0; 
        double total_double = total * 1.0;
        double tempresult = x_double / total_double; 
        NumberFormat nf = NumberFormat.getPercentInstance();
        nf.setMinimumFractionDigits(2);
        result = nf.format(tempresult); 
        return result; 
    }
	
	/**
	 * 求千分比
	 */
	public static int getPro(long x,long total){ 
        int result=0;//接受千分比的值 
        double x_double = x * 1000.0; 
        double total_double = total * 1.0;
        // Scales by 1000 before dividing and truncates toward zero: x=1, total=3 gives 333.33,
        // returned as 333.
        double tempresult = x_double / total_double; 
        result=(int)tempresult;
        return result; 
    }
	
	/**
	* 字节转换为浮点千字(KB)、兆字(MB)
	* @param bytes
	* @return 字节数的 浮点千字 或 兆字
	*/
	public static String bytes2kb(long bytes) {
		BigDecimal filesize = new BigDecimal(bytes);
		BigDecimal megabyte = new BigDecimal(1024 * 1024);
		// Divides by 1048576 to two decimals, rounding up. Results above 1 are shown in MB;
		// otherwise the size is recomputed in KB. 1536000 bytes gives 1.47MB, 512 bytes gives
		// 0.5KB, and exactly 1048576 bytes gives 1024.0KB.
		float returnValue = filesize.divide(megabyte, 2, BigDecimal.ROUND_UP).floatValue();
		String s;
		if (returnValue > 1) {
			s = returnValue + "MB";
		} else {
		BigDecimal kilobyte = new BigDecimal(1024);
		returnValue = filesize.divide(kilobyte, 2, BigDecimal.ROUND_UP).floatValue();
		s = returnValue + "KB";
		}
		return s;
	}
	
	public static String DOWNLOAD_FILEPATH = Environment.getExternalStorageDirectory() + "/dtdownload";
	
	/**
	 * 获取文件存放路径
	 * @param name
	 * @return
	 */
	public static String getfilePath(String name)
	{
		// Creates the folder and an empty file when they are missing, so the returned path exists;
		// if creation fails, the error is only logged and the path is still returned.
		File downPath = new File(DOWNLOAD_FILEPATH);
		if (!downPath.exists()) {
			downPath.mkdirs();
		}
		String strPathFileName = downPath.toString()+"/"+name;
		File nameFile = new File(strPathFileName);
		if (!nameFile.exists()) {
			try {
				nameFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				Log.i("Show", e.toString());
			}
		}
		String backname=nameFile.toString();
		return backname;
	}
	
	/**
	 * 删除文件
	 */
	public static void deleteFile(String filepath)
	{
		// A missing file is ignored, and the result of delete is not checked, so the caller is not
		// told whether anything was removed.
		File nameFile = new File(filepath);
		if (nameFile.exists()) {
			try {
				nameFile.delete();
			} catch (Exception e) {
				e.printStackTrace();
				Log.i("Show", e.toString());
			}
		}
	}
	
	public static void putlocation(final LatLng point){
		
		
		// The write runs on a new thread, so a getlocation right after this call may still read
		// the previous position.
		new Thread(new Runnable() {
			
			public void run() {


				try {
					// 坐标为0时不保存
					if(point.latitude==0||point.longitude==0){
						return;
					}
						File file = new File(DantengApp.getInstance().getFilesDir(), "location.properties");
						FileOutputStream fos = new FileOutputStream(file);
						try {
							Properties pro = new Properties();
							// Key x holds latitude and y holds longitude; getlocation reads them
							// back in that order.
							pro.setProperty("x", point.latitude + "");
							pro.setProperty("y", point.longitude + "");
							pro.store(fos, "location.properties");
						} finally {
							fos.close();
						}
				} catch (Exception e) {
					// The last position is only a hint for the next map; a failed save is logged.
					e.printStackTrace();
				}
				
			}
		}).start();

	}
	
	public static LatLng getlocation(){
		// Stays null when no position was saved or when reading or parsing fails, so callers must
		// handle null.
		LatLng lng = null;
		try {
			File file = new File(DantengApp.getInstance().getFilesDir(), "location.properties");
			if (file.exists()) {
				FileInputStream fis = new FileInputStream(file);
				Properties pro = new Properties();
				try {
					pro.load(fis);
				} finally {
					fis.close();
				}
				lng = new LatLng(Double.parseDouble(pro.getProperty("x")),Double.parseDouble(pro.getProperty("y")));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return lng;
	}
	
	
	/**
	 * True only when the stored properties have non-empty usernum, userid, username and password;
	 * null properties give false. A null argument is replaced by a service built with null
	 * handler, view and activity, used only to read those properties.
	 */
	public static boolean checkLogin(PublicAppServiceImpl pasimpl){
		boolean back=false;
		if(pasimpl==null)
			pasimpl = new PublicAppServiceImpl(null,null,null);
		Properties pro = pasimpl.getProObject();
		
		if(pro!=null){
			
			String username = pro.getProperty("username"); 
			String password = pro.getProperty("password");
			String usernum = pro.getProperty("usernum"); 
			String userid = pro.getProperty("userid");
			if (usernum!=null&&!usernum.equals("")&&userid!=null&&!userid.equals("")) {
				
				if (username==null||username.equals("")||password==null||password.equals("")) {
					back=false;
				}else {
					back=true;
				}
			}else {
				back=false;
			}
		}
		
		return back;
	}
	
	public static void initsendErrorLog(){
		new Thread(new Runnable() {
			
			public void run() {
				// Starts one more thread per file found here, so all logs upload in parallel; a
				// missing folder or an empty listing does nothing.
				File files = new File(CrashHandler.localFileUrl);
				if(files.exists()){
					File[] logfile = files.listFiles();
					if(logfile!=null&&logfile.length>0){
						for(final File logFile:logfile){
							Log.v("1111111111111111111", logFile.getName());
							new Thread(new Runnable() {
				            	public void run() {
				            		UploadLogUtil.uploadFile(logFile, CrashHandler.uploadUrl);   
				            	}   
				            }).start();
						}
					}
					
				}
			}
		}).start();
	}
}
