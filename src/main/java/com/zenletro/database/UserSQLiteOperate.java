/*
 * Reads and writes user profiles in table tb_userinfo through a DatabaseHelper, one row per
 * user_id. Each method opens the database into the shared mdb field and closes it before
 * returning, so one instance should not serve overlapping calls. insertAccount adds a row without
 * looking for an existing id, and updateAccount rewrites every profile column except user_id.
 * selectById first confirms the id with isExisteById, then copies the row's columns into a
 * UserInfoBean.
 */
package com.zenletro.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenletro.model.UserInfoBean;

public class UserSQLiteOperate {

    private DatabaseHelper mHelper;
    private SQLiteDatabase mdb;

    /**
     * Builds a new object, with its own DatabaseHelper, on every call; nothing is cached.
     */
    public static UserSQLiteOperate getInstance(Context context) {
        return new UserSQLiteOperate(context);
    }

    public UserSQLiteOperate(Context context) {
        this.mHelper = new DatabaseHelper(context);
    }

    /**
     * No existing-id check here; a duplicate fails only if the table's schema rejects it, in which
     * case insert returns -1 and this returns false.
     */
    public boolean insertAccount(UserInfoBean userInfoBean) {
        this.mdb = this.mHelper.getReadableDatabase();
        ContentValues values = new ContentValues();
        values.put("user_id", userInfoBean.getId());
        values.put("user_name", userInfoBean.getName());
        values.put("user_birthday", userInfoBean.getBirthday());
        values.put("user_height", userInfoBean.getHeight());
        values.put("user_weight", userInfoBean.getWeight());
        values.put("user_gender", userInfoBean.getGender());
        values.put("user_smoke", userInfoBean.getSmoke());
        values.put("user_emname", userInfoBean.getEmergencyName());
        values.put("user_emphone", userInfoBean.getEmergencyPhone());
        values.put("user_disease", userInfoBean.getIllness());
        values.put("user_serialnum", userInfoBean.getSerialNumber());
        values.put("user_type", userInfoBean.getType());
        values.put("user_createtime", userInfoBean.getCreateTime());
        values.put("user_edittime", userInfoBean.getEditTime());
        values.put("user_signendtime", userInfoBean.getSignEndDate());
        values.put("user_signstarttime", userInfoBean.getSignStartDate());
        // SQLiteDatabase.insert returns -1 instead of throwing when the row cannot be added.
        long result = this.mdb.insert("tb_userinfo", null, values);
        if (result != -1) {
            this.mdb.close();
            return true;
        }
        this.mdb.close();
        return false;
    }

    public boolean updateAccount(UserInfoBean userInfoBean) {
        this.mdb = this.mHelper.getReadableDatabase();
        ContentValues values = new ContentValues();
        values.put("user_name", userInfoBean.getName());
        values.put("user_birthday", userInfoBean.getBirthday());
        values.put("user_height", userInfoBean.getHeight());
        values.put("user_weight", userInfoBean.getWeight());
        values.put("user_gender", userInfoBean.getGender());
        values.put("user_smoke", userInfoBean.getSmoke());
        values.put("user_emname", userInfoBean.getEmergencyName());
        values.put("user_emphone", userInfoBean.getEmergencyPhone());
        values.put("user_disease", userInfoBean.getIllness());
        values.put("user_serialnum", userInfoBean.getSerialNumber());
        values.put("user_type", userInfoBean.getType());
        values.put("user_createtime", userInfoBean.getCreateTime());
        values.put("user_edittime", userInfoBean.getEditTime());
        values.put("user_signendtime", userInfoBean.getSignEndDate());
        values.put("user_signstarttime", userInfoBean.getSignStartDate());
        // The id is only the key and is not rewritten; the updated-row count is ignored, so an
        // unknown id still returns true.
        String[] whereArgs = {userInfoBean.getId()};
        try {
            this.mdb.update("tb_userinfo", values, "user_id=?", whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
            this.mdb.close();
            return false;
        }
        this.mdb.close();
        return true;
    }

    public UserInfoBean selectById(String userId) {
        // An unknown id returns null; a known id opens a second handle, because isExisteById
        // closed its own.
        if (isExisteById(userId)) {
            this.mdb = this.mHelper.getReadableDatabase();
            String[] selectionArgs = {userId};
            Cursor cursor = this.mdb.rawQuery("SELECT  * FROM tb_userinfo where user_id =?", selectionArgs);
            // Created before reading, so a null cursor still returns a bean with no fields set.
            UserInfoBean userInfoBean = new UserInfoBean();
            if (cursor != null) {
                // If several rows share the id, each one overwrites the same bean and the last row
                // read wins.
                while (cursor.moveToNext()) {
                    userInfoBean.setId(userId);
                    userInfoBean.setName(cursor.getString(cursor.getColumnIndex("user_name")));
                    userInfoBean.setBirthday(cursor.getString(cursor.getColumnIndex("user_birthday")));
                    // Height, weight and every other column are read as strings, matching the
                    // bean's setters.
                    userInfoBean.setHeight(cursor.getString(cursor.getColumnIndex("user_height")));
                    userInfoBean.setWeight(cursor.getString(cursor.getColumnIndex("user_weight")));
                    userInfoBean.setGender(cursor.getString(cursor.getColumnIndex("user_gender")));
                    userInfoBean.setSmoke(cursor.getString(cursor.getColumnIndex("user_smoke")));
                    userInfoBean.setEmergencyName(cursor.getString(cursor.getColumnIndex("user_emname")));
                    userInfoBean.setEmergencyPhone(cursor.getString(cursor.getColumnIndex("user_emphone")));
                    userInfoBean.setIllness(cursor.getString(cursor.getColumnIndex("user_disease")));
                    userInfoBean.setSerialNumber(cursor.getString(cursor.getColumnIndex("user_serialnum")));
                    userInfoBean.setType(cursor.getString(cursor.getColumnIndex("user_type")));
                    userInfoBean.setCreateTime(cursor.getString(cursor.getColumnIndex("user_createtime")));
                    userInfoBean.setEditTime(cursor.getString(cursor.getColumnIndex("user_edittime")));
                    userInfoBean.setSignEndDate(cursor.getString(cursor.getColumnIndex("user_signendtime")));
                    userInfoBean.setSignStartData(cursor.getString(cursor.getColumnIndex("user_signstarttime")));
                }
                cursor.close();
            }
            // The cursor is closed before the database, and the bean is returned after both are
            // closed.
            this.mdb.close();
            return userInfoBean;

        }
        return null;
    }

    /**
     * True when at least one row has this user_id; a null cursor counts as absent.
     */
    public boolean isExisteById(String userId) {
        this.mdb = this.mHelper.getReadableDatabase();
        String tableSql = "select * from tb_userinfo where user_id=?";
        Cursor cursor = this.mdb.rawQuery(tableSql, new String[]{userId});
        if (cursor == null || !cursor.moveToNext()) {
            if (cursor != null) {
                cursor.close();
            }
            this.mdb.close();
            return false;
        }
        // The cursor is closed and the handle released on the found path too, so selectById can
        // open its own.
        cursor.close();
        this.mdb.close();
        return true;
    }

}
