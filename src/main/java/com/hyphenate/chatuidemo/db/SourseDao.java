/*
 * Stores one row per UserFile download record in the userfile table of the shared SQLite helper,
 * and rebuilds UserFile objects from those rows. addSourse inserts or overwrites a row keyed by
 * id, deleteSourse removes one, getUserFile returns all rows and getDownSourse picks the newest
 * unfinished one. Every method is synchronized on the instance. getInstance hands out one lazily
 * created instance, though the public constructor lets callers make more that share the same
 * helper.
 */
package com.hyphenate.chatuidemo.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.hyphenate.chatuidemo.dtUtil.DanTengOpenHelper;
import com.hyphenate.chatuidemo.dtUtil.UserFile;
import com.rensanix.dt.activity.DantengApp;

import java.util.ArrayList;
import java.util.List;

/**
 * 资源表dao
 */

public class SourseDao {
    /**
     * DanTengOpenHelper also uses these names to build its CREATE statement, so a rename changes
     * both. An existing database keeps its old columns because that helper's onUpgrade does
     * nothing.
     */
    public static final String TABLE_NAME = "userfile";
    public static final String COLUMN_NAME_ID = "id";
    public static final String COLUMN_NAME_FILENAME = "filename";
    public static final String COLUMN_NAME_FILEREAMRK = "fileremark";
    public static final String COLUMN_NAME_FILERLEN = "filelen";
    public static final String COLUMN_NAME_DOWNLEN = "downlen";
    public static final String COLUMN_NAME_ISDOWN = "isdown";
    public static final String COLUMN_NAME_FILEURL = "fileurl";
    public static final String COLUMN_NAME_FILEIMAGE = "imageurl";
    public static final String COLUMN_NAME_FILEID = "fileid";
    public static final String COLUMN_NAME_SYSTEMTIME = "systemtime";
    public static final String COLUMN_NAME_USERID = "userid";
    public static final String COLUMN_NAME_FILETITLE = "filetitle";
    public static final String COLUMN_NAME_FILETYPE = "filetype";

    /**
     * Shared helper obtained once in the constructor; every method opens its database through it.
     */
    private DanTengOpenHelper dbHelper;
    private static SourseDao instance=null;
    public static synchronized SourseDao getInstance(){
        if(instance==null){

            instance=new SourseDao();
        }
        return instance;
    }
    public SourseDao(){
        dbHelper=DanTengOpenHelper.getInstance(DantengApp.getInstance().getApplicationContext());
    }

    public synchronized void deleteSourse(String userfileid){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if(db.isOpen()){
            // Matches the row's primary key column id, not the fileid content column; an unknown
            // id deletes nothing.
            db.delete(TABLE_NAME,COLUMN_NAME_ID+"=?",new String[]{userfileid});
        }

    }
    /**
     * Writes the record with SQLite REPLACE: an existing row with the same id is deleted and a new
     * one inserted. Any field left null in file therefore becomes NULL in the row instead of
     * keeping its old value.
     */
    public synchronized  void addSourse(UserFile file){
        SQLiteDatabase db=dbHelper.getWritableDatabase();
        ContentValues values=new ContentValues();
        // id is always written, since it is the primary key that REPLACE matches on.
        values.put(COLUMN_NAME_ID, file.getId());//id
        // A Boolean isover is stored as 1 or 0. When it is null the column stays NULL, which
        // getDownSourse's isdown=0 filter does not match.
        if (file.getIsover() != null) {//是否下载结束
            if(file.getIsover()){
                values.put(COLUMN_NAME_ISDOWN, 1);
            }else{
                values.put(COLUMN_NAME_ISDOWN, 0);
            }
        }
        if (file.getDownlength() != null) {//已下载的内容
            values.put(COLUMN_NAME_DOWNLEN, file.getDownlength());
        }
        if (file.getFilelength() != null) {//文件总长度
            values.put(COLUMN_NAME_FILERLEN, file.getFilelength());
        }
        if (file.getFileurl() != null) {//文件本地存放路径
            values.put(COLUMN_NAME_FILEURL, file.getFileurl());
        }
        if (file.getImageurl() != null) {//图片本地存放路径
            values.put(COLUMN_NAME_FILEIMAGE, file.getImageurl());
        }
        if (file.getName() != null) {//文件名称
            values.put(COLUMN_NAME_FILENAME, file.getName());
        }
        if (file.getRemark() != null) {//文件信息
            values.put(COLUMN_NAME_FILEREAMRK, file.getRemark());
        }
        if (file.getFileid() != null) {//文件id
            values.put(COLUMN_NAME_FILEID, file.getFileid());
        }
        if (file.getFiletitle() != null) {//文件标题
            values.put(COLUMN_NAME_FILETITLE, file.getFiletitle());
        }
        if (file.getUserid() != null) {//文件所属人id
            values.put(COLUMN_NAME_USERID, file.getUserid());
        }
        if (file.getSystemtime() != null) {//文件创建时间
            values.put(COLUMN_NAME_SYSTEMTIME, file.getSystemtime());
        } else {
            // A missing creation time is stored as 0, which keeps the row out of getDownSourse
            // because that query skips systemtime 0.
            values.put(COLUMN_NAME_SYSTEMTIME, 0);
        }
        if (file.getFiletype() != null) {//文件类型
            values.put(COLUMN_NAME_FILETYPE, file.getFiletype());
        }
        // The values are built before the open check; if the database is not open nothing is
        // written and no error is reported.
        if(db.isOpen()){
            db.replace(TABLE_NAME, null, values);
        }

    }
    /**
     * Returns every row, or an empty list when the table is empty or the database is not open.
     */
    public  synchronized  List<UserFile> getUserFile(){
        SQLiteDatabase db=dbHelper.getReadableDatabase();
        List<UserFile> userfiles=new ArrayList<UserFile>();
        if(db.isOpen()){
            Cursor cursor = db.rawQuery("select * from " + TABLE_NAME, null);
            String id;
            String name;
            String remark;
            Long filelength;
            Long downlength;
            Integer isover;
            String url;
            String image;
            String fileid;
            String filetitle;
            String userid;
            Long systemtime;
            Long filetype;
            UserFile userfile;
            // The SQLite cursor returns 0 from getLong and getInt for a NULL column, so unset
            // lengths, time and type come back as 0 rather than null.
            while (cursor.moveToNext()) {
                id = cursor
                        .getString(cursor.getColumnIndex(COLUMN_NAME_ID));//文件id
                name = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_FILENAME));//文件名称
                remark = cursor
                        .getString(cursor.getColumnIndex(COLUMN_NAME_FILEREAMRK));//文件信息
                filelength = cursor.getLong(cursor.getColumnIndex(COLUMN_NAME_FILERLEN));//文件总长度
                downlength=cursor.getLong(cursor.getColumnIndex(COLUMN_NAME_DOWNLEN));//文件下载长度
                isover=cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_ISDOWN));//是否下载完
                image=cursor.getString(cursor.getColumnIndex(COLUMN_NAME_FILEIMAGE));//图片本地存放路径
                url=cursor.getString(cursor.getColumnIndex(COLUMN_NAME_FILEURL));//文件本地存放路径
                fileid=cursor.getString(cursor.getColumnIndex(COLUMN_NAME_FILEID));//文件内容id
                filetitle= cursor.getString(cursor.getColumnIndex(COLUMN_NAME_FILETITLE));//文件标题
                userid = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_USERID));//文件所属人id
                systemtime =cursor.getLong(cursor.getColumnIndex(COLUMN_NAME_SYSTEMTIME));//文件创建时间
                filetype=cursor.getLong(cursor.getColumnIndex(COLUMN_NAME_FILETYPE));//文件类型
                userfile = new UserFile();
                userfile.setDownlength(downlength);
                userfile.setFilelength(filelength);
                userfile.setFileurl(url);
                userfile.setId(id);
                userfile.setImageurl(image);
                userfile.setName(name);
                userfile.setRemark(remark);
                userfile.setFileid(fileid);
                userfile.setFiletitle(filetitle);
                userfile.setUserid(userid);
                userfile.setFiletype(filetype);
                userfile.setSystemtime(systemtime);
                // Any non-zero isdown reads as finished. A NULL isdown comes back from getInt as 0
                // and so reads as unfinished.
                if(isover!=null&&!isover.equals(0)){
                    userfile.setIsover(true);
                }else{
                    userfile.setIsover(false);
                }
                userfiles.add(userfile);
            }
            cursor.close();

        }
        return userfiles;
    }
    /**
     * Returns the unfinished download with the largest systemtime, or null if none qualifies. For
     * example, rows A (isdown 0, time 100), B (isdown 0, time 200), C (isdown 1, time 300) and D
     * (isdown 0, time 0) yield B: C is finished and D is excluded by systemtime!=0.
     */
    public synchronized UserFile getDownSourse(){
        SQLiteDatabase db=dbHelper.getReadableDatabase();
        if(db.isOpen()){
            // Rows whose isdown is NULL fail the isdown=0 test, so a record saved without an
            // isover value is never picked here. Because of limit 1, the loop below runs at most
            // once.
            Cursor cursor = db.rawQuery("select * from " + TABLE_NAME+" where "+COLUMN_NAME_ISDOWN+"=0 and "+COLUMN_NAME_SYSTEMTIME+"!=0  order by "+COLUMN_NAME_SYSTEMTIME+" desc limit 1", null);
            String id;
            String name;
            String remark;
            Long filelength;
            Long downlength;
            UserFile file;
            Integer isover;
            String url;
            String image;
            String fileid;
            String filetitle;
            String userid;
            Long systemtime;
            Long filetype;
            while (cursor.moveToNext()) {
                id =cursor
                        .getString(cursor.getColumnIndex(COLUMN_NAME_ID));
                name = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_FILENAME));//文件名称
                remark = cursor
                        .getString(cursor.getColumnIndex(COLUMN_NAME_FILEREAMRK));//文件信息
                filelength = cursor.getLong(cursor.getColumnIndex(COLUMN_NAME_FILERLEN));//文件总长度
                downlength=cursor.getLong(cursor.getColumnIndex(COLUMN_NAME_DOWNLEN));//文件下载长度
                isover=cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_ISDOWN));//是否下载完
                image=cursor.getString(cursor.getColumnIndex(COLUMN_NAME_FILEIMAGE));//图片本地存放路径
                url=cursor.getString(cursor.getColumnIndex(COLUMN_NAME_FILEURL));//文件本地存放路径
                fileid=cursor.getString(cursor.getColumnIndex(COLUMN_NAME_FILEID));//文件内容id
                filetitle= cursor.getString(cursor.getColumnIndex(COLUMN_NAME_FILETITLE));//文件标题
                userid = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_USERID));//文件所属人id
                systemtime =cursor.getLong(cursor.getColumnIndex(COLUMN_NAME_SYSTEMTIME));//文件创建时间
                filetype=cursor.getLong(cursor.getColumnIndex(COLUMN_NAME_FILETYPE));//文件类型
                file = new UserFile();
                file.setDownlength(downlength);
                file.setFilelength(filelength);
                file.setFileurl(url);
                file.setId(id);
                file.setImageurl(image);
                file.setName(name);
                file.setRemark(remark);
                file.setFileid(fileid);
                file.setFiletitle(filetitle);
                file.setUserid(userid);
                file.setFiletype(filetype);
                file.setSystemtime(systemtime);
                if(isover!=null&&!isover.equals(0)){
                    file.setIsover(true);
                }else{
                    file.setIsover(false);
                }
                // The cursor is closed before the early return because the close after the loop is
                // not reached on this path.
                cursor.close();
                return file;
            }
            cursor.close();
        }
        // Reached when the query matched no row or the database was not open.
        return null;

    }


}
