/*
 * Stores ECG records in table tb_ecgdata through a DatabaseHelper, with each row addressed by the
 * pair ecgdata_id and ecgdata_date. Every method opens the database into the shared mdb field and
 * closes it before returning, so calls on one instance must not overlap. Inserts check the key
 * first with isExisteByIdandDate, which opens and closes its own handle. The update methods change
 * one or two columns of the matching row, the select methods rebuild ECGData objects from the full
 * column set, and the deletes remove rows by the same id and date pair.
 */
package com.zenletro.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenletro.model.ECGData;
import com.orhanobut.logger.Logger;

import java.util.ArrayList;

public class ECGSQLiteOperate {

    private DatabaseHelper mHelper;
    /**
     * Holds only the handle of the call in progress; each method reassigns it and closes it before
     * returning.
     */
    private SQLiteDatabase mdb;

    public ECGSQLiteOperate(Context context) {
        this.mHelper = new DatabaseHelper(context);
    }

    public boolean insertAccount(ECGData ecgData) {
        // An existing id and date pair returns false without touching the table.
        if (!isExisteByIdandDate(ecgData.getECGDATA_id(), ecgData.getECGDIAG_date())) {
            Logger.i("数据库插入新的数据");
            // Opened after the check, because the check closes mdb before returning.
            this.mdb = this.mHelper.getReadableDatabase();
            ContentValues values = new ContentValues();
            values.put("ecgdata_id", ecgData.getECGDATA_id());
            values.put("ecgdata_date", ecgData.getECGDIAG_date());
            values.put("ecgdata_mark", ecgData.getECGDATA_mark());
            values.put("ecgdata_cheifother", ecgData.getECGDATA_cheifother());
            values.put("ecgdata_result", ecgData.getECGDATA_result());
            values.put("ecgdata_time", ecgData.getECGDATA_time());
            values.put("ecgdata_collect", ecgData.getECGDATA_collect());
            values.put("ecgdata_report", ecgData.getECGDATA_report());
            values.put("ecgdata_diagdoc", ecgData.getECGDATA_diagdoc());
            values.put("ecgdata_filepost", ecgData.getECGDATA_filepost());
            values.put("ecgdata_docdown", ecgData.getECGDATA_docdownl());
            values.put("ecgdata_address", ecgData.getECGDATA_address());
            values.put("ecgdata_unicode", ecgData.getEcgDataUnicode());
            // SQLiteDatabase.insert reports failure as -1 instead of throwing, and that case
            // returns false.
            long result = this.mdb.insert("tb_ecgdata", null, values);
            if (result != -1) {
                this.mdb.close();
                return true;
            }
            this.mdb.close();
            return false;
        }
        return false;
    }

    public boolean updateECGMark(ECGData data) {
        this.mdb = this.mHelper.getReadableDatabase();
        ContentValues values = new ContentValues();
        values.put("ecgdata_mark", data.getECGDATA_mark());
        values.put("ecgdata_cheifother", data.getECGDATA_cheifother());
        String[] whereArgs = {data.getECGDATA_id(), data.getECGDIAG_date()};
        try {
            // The updated-row count is ignored, so a key matching no row still returns true; only
            // an exception gives false.
            this.mdb.update("tb_ecgdata", values, "ecgdata_id=? and ecgdata_date=?", whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
            this.mdb.close();
            return false;
        }
        this.mdb.close();
        return true;
    }

    public boolean updateECGCollect(ECGData data) {
        this.mdb = this.mHelper.getReadableDatabase();
        ContentValues values = new ContentValues();
        values.put("ecgdata_collect", data.getECGDATA_collect());
        String[] whereArgs = {data.getECGDATA_id(), data.getECGDIAG_date()};
        try {
            // Writes only ecgdata_collect; the other columns of the row keep their values.
            this.mdb.update("tb_ecgdata", values, "ecgdata_id=? and ecgdata_date=?", whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
            this.mdb.close();
            return false;
        }
        this.mdb.close();
        return true;
    }

    public boolean updateECGReport(ECGData data) {
        this.mdb = this.mHelper.getReadableDatabase();
        ContentValues values = new ContentValues();
        // Writes the constant "1" whatever data holds, which is the value selectReportById and
        // selectById(userId, 1) filter on.
        values.put("ecgdata_report", "1");
        String[] whereArgs = {data.getECGDATA_id(), data.getECGDIAG_date()};
        try {
            this.mdb.update("tb_ecgdata", values, "ecgdata_id=? and ecgdata_date=?", whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
            this.mdb.close();
            return false;
        }
        this.mdb.close();
        Logger.i("更新云报告成功");
        return true;
    }

    public boolean updateECGDiagdoc(ECGData data) {
        this.mdb = this.mHelper.getReadableDatabase();
        ContentValues values = new ContentValues();
        // Same pattern as updateECGMark, for the ecgdata_diagdoc column only.
        values.put("ecgdata_diagdoc", data.getECGDATA_diagdoc());
        String[] whereArgs = {data.getECGDATA_id(), data.getECGDIAG_date()};
        try {
            this.mdb.update("tb_ecgdata", values, "ecgdata_id=? and ecgdata_date=?", whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
            this.mdb.close();
            return false;
        }
        this.mdb.close();
        Logger.i("更新医生诊断报告标记");
        return true;
    }

    public boolean updateECGFilepost(ECGData data) {
        this.mdb = this.mHelper.getReadableDatabase();
        ContentValues values = new ContentValues();
        // Same pattern, for ecgdata_filepost only.
        values.put("ecgdata_filepost", data.getECGDATA_filepost());
        String[] whereArgs = {data.getECGDATA_id(), data.getECGDIAG_date()};
        try {
            this.mdb.update("tb_ecgdata", values, "ecgdata_id=? and ecgdata_date=?", whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
            this.mdb.close();
            return false;
        }
        this.mdb.close();
        Logger.i("更新信息上传标记");
        return true;
    }

    public boolean updateECGDataUnicode(ECGData data) {
        this.mdb = this.mHelper.getReadableDatabase();
        ContentValues values = new ContentValues();
        // Same pattern, for ecgdata_unicode only; the row is still found by id and date, not by
        // this code.
        values.put("ecgdata_unicode", data.getEcgDataUnicode());
        String[] whereArgs = {data.getECGDATA_id(), data.getECGDIAG_date()};
        try {
            this.mdb.update("tb_ecgdata", values, "ecgdata_id=? and ecgdata_date=?", whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
            this.mdb.close();
            return false;
        }
        this.mdb.close();
        Logger.i("更新心电数据唯一码");
        return true;
    }

    public boolean updateECGDocDownl(ECGData data) {
        this.mdb = this.mHelper.getReadableDatabase();
        ContentValues values = new ContentValues();
        // Same pattern; the getter getECGDATA_docdownl feeds the column ecgdata_docdown.
        values.put("ecgdata_docdown", data.getECGDATA_docdownl());
        String[] whereArgs = {data.getECGDATA_id(), data.getECGDIAG_date()};
        try {
            this.mdb.update("tb_ecgdata", values, "ecgdata_id=? and ecgdata_date=?", whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
            this.mdb.close();
            return false;
        }
        this.mdb.close();
        Logger.i("更新医生报告获取到本地标记");
        return true;
    }


    /**
     * Returns every row for userId, or an empty list when none exist; null comes back only if
     * rawQuery gives no cursor.
     */
    public ArrayList<ECGData> selectById(String userId) {
        this.mdb = this.mHelper.getReadableDatabase();
        String[] selectionArgs = {userId};
        Cursor cursor = this.mdb.rawQuery("SELECT  * FROM tb_ecgdata where ecgdata_id =?", selectionArgs);
        ArrayList<ECGData> arrayList = null;

        if (cursor != null) {
            arrayList = new ArrayList<>();
            while (cursor.moveToNext()) {
                ECGData ecgData = new ECGData();
                // The id is taken from the argument, not read from the cursor; the query
                // guarantees they match.
                ecgData.setECGDATA_id(userId);
                // Columns are looked up by name, so their order in the table does not matter.
                ecgData.setECGDIAG_date(cursor.getString(cursor.getColumnIndex("ecgdata_date")));
                ecgData.setECGDATA_mark(cursor.getInt(cursor.getColumnIndex("ecgdata_mark")));
                ecgData.setECGDATA_cheifother(cursor.getString(cursor.getColumnIndex("ecgdata_cheifother")));
                ecgData.setECGDATA_result(cursor.getString(cursor.getColumnIndex("ecgdata_result")));
                ecgData.setECGDATA_time(cursor.getInt(cursor.getColumnIndex("ecgdata_time")));
                ecgData.setECGDATA_collect(cursor.getInt(cursor.getColumnIndex("ecgdata_collect")));
                ecgData.setECGDATA_report(cursor.getInt(cursor.getColumnIndex("ecgdata_report")));
                ecgData.setECGDATA_diagdoc(cursor.getInt(cursor.getColumnIndex("ecgdata_diagdoc")));
                ecgData.setECGDATA_filepost(cursor.getInt(cursor.getColumnIndex("ecgdata_filepost")));
                ecgData.setECGDATA_docdownl(cursor.getInt(cursor.getColumnIndex("ecgdata_docdown")));
                ecgData.setECGDATA_address(cursor.getString(cursor.getColumnIndex("ecgdata_address")));
                ecgData.setEcgDataUnicode(cursor.getString(cursor.getColumnIndex("ecgdata_unicode")));
                arrayList.add(ecgData);
            }
            // Closed before the database so the cursor never outlives its handle.
            cursor.close();
        }
        this.mdb.close();

        return arrayList;
    }

    /**
     * who picks the column that must equal "1": 0 is ecgdata_collect, 1 is ecgdata_report and 2 is
     * ecgdata_diagdoc. Example: selectById(id, 1) runs "...ecgdata_id =? and ecgdata_report =?"
     * with {id, "1"}, giving the same rows as selectReportById.
     */
    public ArrayList<ECGData> selectById(String userId, int who) {
        String column = "";
        switch (who) {
            case 0:
                column = "ecgdata_collect";
                break;
            case 1:
                column = "ecgdata_report";
                break;
            case 2:
                column = "ecgdata_diagdoc";
                break;
        }
        ArrayList<ECGData> arrayList = null;
        this.mdb = this.mHelper.getReadableDatabase();
        // The column name is concatenated because placeholders bind values, not identifiers; it
        // comes from the switch, never from caller strings.
        String tableSql = "SELECT  * FROM tb_ecgdata where ecgdata_id =? and " + column + " =?";
        String[] selectionArgs = {userId, "1"};
        Cursor cursor = this.mdb.rawQuery(tableSql, selectionArgs);
        if (cursor != null) {
            arrayList = new ArrayList<>();
            while (cursor.moveToNext()) {
                ECGData ecgData = new ECGData();
                ecgData.setECGDATA_id(userId);
                ecgData.setECGDIAG_date(cursor.getString(cursor.getColumnIndex("ecgdata_date")));
                ecgData.setECGDATA_mark(cursor.getInt(cursor.getColumnIndex("ecgdata_mark")));
                ecgData.setECGDATA_cheifother(cursor.getString(cursor.getColumnIndex("ecgdata_cheifother")));
                ecgData.setECGDATA_result(cursor.getString(cursor.getColumnIndex("ecgdata_result")));
                ecgData.setECGDATA_time(cursor.getInt(cursor.getColumnIndex("ecgdata_time")));
                ecgData.setECGDATA_collect(cursor.getInt(cursor.getColumnIndex("ecgdata_collect")));
                ecgData.setECGDATA_report(cursor.getInt(cursor.getColumnIndex("ecgdata_report")));
                ecgData.setECGDATA_diagdoc(cursor.getInt(cursor.getColumnIndex("ecgdata_diagdoc")));
                ecgData.setECGDATA_filepost(cursor.getInt(cursor.getColumnIndex("ecgdata_filepost")));
                ecgData.setECGDATA_docdownl(cursor.getInt(cursor.getColumnIndex("ecgdata_docdown")));
                ecgData.setECGDATA_address(cursor.getString(cursor.getColumnIndex("ecgdata_address")));
                ecgData.setEcgDataUnicode(cursor.getString(cursor.getColumnIndex("ecgdata_unicode")));
                arrayList.add(ecgData);

            }
            cursor.close();
        }
        this.mdb.close();
        return arrayList;
    }

    /**
     * Rows for userId whose ecgdata_report is "1"; an empty list when none match.
     */
    public ArrayList<ECGData> selectReportById(String userId) {
        this.mdb = this.mHelper.getReadableDatabase();
        ArrayList<ECGData> arrayList = null;
        String[] selectionArgs = {userId, "1"};
        Cursor cursor = this.mdb.rawQuery("SELECT  * FROM tb_ecgdata where ecgdata_id =? and ecgdata_report =?", selectionArgs);
        if (cursor != null) {
            arrayList = new ArrayList<>();
            while (cursor.moveToNext()) {
                ECGData ecgData = new ECGData();
                ecgData.setECGDATA_id(userId);
                ecgData.setECGDIAG_date(cursor.getString(cursor.getColumnIndex("ecgdata_date")));
                ecgData.setECGDATA_mark(cursor.getInt(cursor.getColumnIndex("ecgdata_mark")));
                ecgData.setECGDATA_cheifother(cursor.getString(cursor.getColumnIndex("ecgdata_cheifother")));
                ecgData.setECGDATA_result(cursor.getString(cursor.getColumnIndex("ecgdata_result")));
                ecgData.setECGDATA_time(cursor.getInt(cursor.getColumnIndex("ecgdata_time")));
                ecgData.setECGDATA_collect(cursor.getInt(cursor.getColumnIndex("ecgdata_collect")));
                ecgData.setECGDATA_report(cursor.getInt(cursor.getColumnIndex("ecgdata_report")));
                ecgData.setECGDATA_diagdoc(cursor.getInt(cursor.getColumnIndex("ecgdata_diagdoc")));
                ecgData.setECGDATA_filepost(cursor.getInt(cursor.getColumnIndex("ecgdata_filepost")));
                ecgData.setECGDATA_docdownl(cursor.getInt(cursor.getColumnIndex("ecgdata_docdown")));
                ecgData.setECGDATA_address(cursor.getString(cursor.getColumnIndex("ecgdata_address")));
                ecgData.setEcgDataUnicode(cursor.getString(cursor.getColumnIndex("ecgdata_unicode")));
                arrayList.add(ecgData);
            }
            cursor.close();
        }
        this.mdb.close();
        return arrayList;
    }

    /**
     * All deletes share one handle with no transaction around them, so an exception midway returns
     * false after earlier rows are already gone.
     */
    public boolean deleteID(ArrayList<ECGData> arrayList) {
        if (arrayList != null && arrayList.size() > 0) {
            this.mdb = this.mHelper.getReadableDatabase();
            try {
                for (int i = 0; i < arrayList.size(); i++) {
                    ECGData data = arrayList.get(i);
                    this.mdb.delete("tb_ecgdata", " ecgdata_id=? and ecgdata_date=?", new String[]{data.getECGDATA_id(), data.getECGDIAG_date()});
                }
            } catch (Exception e) {
                e.printStackTrace();
                this.mdb.close();
                return false;
            }
            this.mdb.close();
            return true;

        }
        // A null or empty list returns false without opening the database.
        return false;
    }

    /**
     * Returns true even when no row matched, since delete's count is ignored; null data returns
     * false.
     */
    public boolean deleteID(ECGData data) {
        if (data != null) {
            this.mdb = this.mHelper.getReadableDatabase();
            try {
                this.mdb.delete("tb_ecgdata", " ecgdata_id=? and ecgdata_date=?", new String[]{data.getECGDATA_id(), data.getECGDIAG_date()});
            } catch (Exception e) {
                e.printStackTrace();
                this.mdb.close();
                return false;
            }
            this.mdb.close();
            return true;

        }
        return false;
    }

    /**
     * Only checks whether a first matching row exists; no columns are read.
     */
    public boolean isExisteByIdandDate(String id, String date) {
        this.mdb = this.mHelper.getReadableDatabase();
        String tableSql = "select * from tb_ecgdata where ecgdata_id=? and ecgdata_date=?";
        Cursor cursor = this.mdb.rawQuery(tableSql, new String[]{id, date});
        // A null cursor counts as not found, and whichever cursor exists is closed before
        // returning.
        if (cursor == null || !cursor.moveToNext()) {
            if (cursor != null) {
                cursor.close();
            }
            this.mdb.close();
            return false;
        }
        cursor.close();
        this.mdb.close();
        return true;
    }

}
