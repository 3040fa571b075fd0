/*
 * Opens the local SQLite file userfile.db at schema version 6 and creates the single userfile
 * table on first use, with column names taken from SourseDao. One helper is cached in a static
 * field; closeDB closes its database and clears that field, so the next getInstance builds a fresh
 * helper.
 */
package com.hyphenate.chatuidemo.dtUtil;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.hyphenate.chatuidemo.db.SourseDao;

/**
 * 向数据库版本内新加表或字段时，请把版本号向上改一下
 * <p/>
 * 描述: 等待下载资源表创建
 */

public class DanTengOpenHelper extends SQLiteOpenHelper {
    private static final int DATABASE_VERSION = 6;
    private static DanTengOpenHelper instance;

    /**
     * id is the TEXT primary key, which SourseDao's REPLACE uses to overwrite an existing record.
     */
    private static final String USERFILE_TABLE_CREATE = "CREATE TABLE "
            + SourseDao.TABLE_NAME + " ("
            + SourseDao.COLUMN_NAME_FILEURL + " TEXT, "//文件本地存放路径
            + SourseDao.COLUMN_NAME_FILEIMAGE + " TEXT, "//图片本地存放路径
            + SourseDao.COLUMN_NAME_ISDOWN + " INTEGER, "//是否下载结束
            + SourseDao.COLUMN_NAME_DOWNLEN + " INTEGER, "//已下载的内容
            + SourseDao.COLUMN_NAME_FILERLEN + " INTEGER, "//文件总长度
            + SourseDao.COLUMN_NAME_FILEREAMRK + " TEXT, "//文件信息
            + SourseDao.COLUMN_NAME_FILENAME + " TEXT, "//文件名称
            + SourseDao.COLUMN_NAME_FILEID +" TEXT, "//文件id
            + SourseDao.COLUMN_NAME_FILETITLE +" TEXT, "//文件标题
            + SourseDao.COLUMN_NAME_USERID +" TEXT, "//文件所属人id
            + SourseDao.COLUMN_NAME_SYSTEMTIME +" INTEGER, "//文件创建时间
            + SourseDao.COLUMN_NAME_FILETYPE +" INTEGER, "//文件类型
            + SourseDao.COLUMN_NAME_ID +" TEXT PRIMARY KEY);";

    private DanTengOpenHelper(Context context) {
        super(context, getUserDatabaseName(), null, DATABASE_VERSION);
    }

    public static DanTengOpenHelper getInstance(Context context) {
        if (instance == null) {
            // The application context is used so the cached helper does not keep the caller's
            // context alive.
            instance = new DanTengOpenHelper(context.getApplicationContext());
        }
        return instance;
    }

    private static String getUserDatabaseName() {
        return "userfile.db";
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(USERFILE_TABLE_CREATE);
    }

    /**
     * Runs when the stored version is below DATABASE_VERSION but does nothing, so an existing
     * database keeps its old table and columns; only a fresh database gets the current CREATE
     * statement.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void closeDB() {
        if (instance != null) {
            try {
                SQLiteDatabase db = instance.getWritableDatabase();
                db.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            instance = null;
        }
    }
}
