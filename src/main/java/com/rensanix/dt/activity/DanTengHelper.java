/*
 * Keeps one cached list of the current user's download records, backed by SourseDao.
 * getUserFileNew reloads that cache from the database, filtered by the logged-in user id, and
 * getUserFile returns the cache as last loaded. saveUserFile and deleteUserFile change both the
 * cache and the database, while updateUserFile writes only to the database.
 */
package com.rensanix.dt.activity;

import android.content.Context;

import com.hyphenate.chatuidemo.db.SourseDao;
import com.hyphenate.chatuidemo.dtUtil.UserFile;
import com.rensanix.dt.h5.impl.PublicAppServiceImpl;
import com.rensanix.dt.util.DanTengUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 下载管理器
 * 
 * */
public class DanTengHelper {
	private Context appContext;
	private static DanTengHelper instance = null;
	private List<UserFile> userfileList;
	/**
	 * Lazily creates the single instance; it is synchronized so two threads cannot each create
	 * one.
	 */
	public static synchronized DanTengHelper getInstance() {
		if (instance == null) {
			instance = new DanTengHelper();
		}
		return instance;
	}
	
	/**
	 * init helper
	 * 
	 * @param context
	 *            application context
	 */
	public void init(Context context) {
		appContext = context;
	}
	
	/**
	 * 从数据库获取资源列表
	 * 
	 * */
	public List<UserFile> getUserFileNew(){
		// If the user id cannot be read, the exception is swallowed and userid stays null, so the
		// unfiltered list is returned.
		String userid=null;
		try {
			PublicAppServiceImpl pasimpl=new PublicAppServiceImpl(null, null,null);
			userid=pasimpl.getProObject().getProperty("userid");
		} catch (Exception e) {
		}
		userfileList=SourseDao.getInstance().getUserFile();
		List<UserFile> back=null;
		// A null DAO result becomes an empty list, so neither the cache nor the return value is
		// null after this call.
		if(userfileList==null){
			back=new ArrayList<UserFile>();
		}else{
			if(userid==null){
				back=userfileList;
			}else{
				back=new ArrayList<UserFile>();
				for (UserFile i : userfileList) {
					if(i.getUserid().equals(userid)){
						back.add(i);
					}
				}
			}
		}
		userfileList=back;
		return back;
	}
	
	
	/**
	 * 从缓存获取资源列表
	 * 
	 * */
	public List<UserFile> getUserFile(){
		return this.userfileList;
	}
	
	/**
	 * 储存资源
	 * */
	public boolean saveUserFile(UserFile userFile){
		// Reloads from the database first so the duplicate check sees stored records; a record
		// whose file id is already present is not added, and false is returned.
		userfileList=getUserFileNew();
		boolean  isadd=true;
		if(this.userfileList!=null&&this.userfileList.size()>0){
			for (UserFile i : this.userfileList) {
				 if(i.getFileid().equals(userFile.getFileid())){
					 isadd=false;
					 break;
				 }
			}
		}else{
			if(this.userfileList==null){
				this.userfileList = new ArrayList<UserFile>();
			}
		}
		// A new file is added to the cache as well as stored.
		if(isadd){
			 this.userfileList.add(userFile);
			 SourseDao.getInstance().addSourse(userFile);
			 return true;
		}else{
			return false;
		}
	}
	
	/**
	 * 删除资源
	 * */
	public void deleteUserFile(String id){
		 if(userfileList!=null&&userfileList.size()>0){
			 for (UserFile i : userfileList) {
				 if(i.getId().equals(id)){
					 String path= DanTengUtil.getfilePath(i.getName());
					 DanTengUtil.deleteFile(path);
					 // Removing inside the for-each works only because the loop breaks right
					 // after; only the first record with a matching id is removed.
					 userfileList.remove(i);
					 break;
				 }
			 }
		 }
		 // The database row is deleted even when the cache had no match.
		 SourseDao.getInstance().deleteSourse(id);
	}
	
	/**
	 * 获取下载资源
	 * */
	public UserFile getDownUserFile(){
		return SourseDao.getInstance().getDownSourse();
	}
	
	/**
	 * 更新资源
	 * */
	public void updateUserFile(UserFile userFile){
		 if(userfileList!=null&&userfileList.size()>0){
			 for (UserFile i : userfileList) {
				 if(i.getId().equals(userFile.getId())){
				      break;
				 }
			 }
		 }
		 // Writes the record through addSourse, the same call saveUserFile uses; the cached list
		 // is not changed here.
		 SourseDao.getInstance().addSourse(userFile);
	}
	
	
}
