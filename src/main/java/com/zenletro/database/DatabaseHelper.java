/*
 * Creates the local SQLite database with one table of ECG records and one of user profiles, both
 * with plain TEXT and INTEGER columns and no key. onCreate runs both CREATE statements when the
 * database file is first created. onUpgrade drops both tables and rebuilds them, so all stored
 * rows are lost.
 */
package com.zenletro.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 本地数据库：tb_ecgdata 保存心电记录，tb_userinfo 保存用户信息
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "zenletro.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, which wipes
     * both tables.
     */
    private static final int DB_VERSION = 1;

    /**
     * There is no primary or unique key, so duplicate rows can be stored; measure_result picks a
     * record by id and then by date.
     */
    private static final String CREATE_ECGDATA = "CREATE TABLE tb_ecgdata ("
            + "ecgdata_id TEXT, "
            + "ecgdata_date TEXT, "
            + "ecgdata_mark INTEGER, "
            + "ecgdata_cheifother TEXT, "
            + "ecgdata_result TEXT, "
            + "ecgdata_time INTEGER, "
            + "ecgdata_collect INTEGER, "
            + "ecgdata_report INTEGER, "
            + "ecgdata_diagdoc INTEGER, "
            + "ecgdata_filepost INTEGER, "
            + "ecgdata_docdown INTEGER, "
            + "ecgdata_address TEXT, "
            + "ecgdata_unicode TEXT)";

    private static final String CREATE_USERINFO = "CREATE TABLE tb_userinfo ("
            + "user_id TEXT, "
            + "user_name TEXT, "
            + "user_birthday TEXT, "
            + "user_height TEXT, "
            + "user_weight TEXT, "
            + "user_gender TEXT, "
            + "user_smoke TEXT, "
            + "user_emname TEXT, "
            + "user_emphone TEXT, "
            + "user_disease TEXT, "
            + "user_serialnum TEXT, "
            + "user_type TEXT, "
            + "user_createtime TEXT, "
            + "user_edittime TEXT, "
            + "user_signendtime TEXT, "
            + "user_signstarttime TEXT)";

    public DatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_ECGDATA);
        db.execSQL(CREATE_USERINFO);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // 升级时删表重建，旧数据不保留
        db.execSQL("DROP TABLE IF EXISTS tb_ecgdata");
        db.execSQL("DROP TABLE IF EXISTS tb_userinfo");
        // Reuses onCreate so a rebuilt schema matches a fresh install.
        onCreate(db);
    }
}
