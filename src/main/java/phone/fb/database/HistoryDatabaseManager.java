/*
 * Opens the CallHistory SQLite database at schema version 1. On first creation it builds
 * call_history, whose direction, is_absence and have_record columns are required integers, plus an
 * index on call_date.
 */
package phone.fb.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

public class HistoryDatabaseManager extends SQLiteOpenHelper {

    public HistoryDatabaseManager(Context context) {

        /*第3引数のnullはSQLiteDatabase.CursorFactoryのデフォルト設定
          第4引数はデータベースのバージョン管理用の数字
        */
        super(context, "CallHistory", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase DB) {

        //try文の間でSQL文を発行
        DB.beginTransaction();

        try{
            DB.execSQL("CREATE TABLE call_history (history_id INTEGER PRIMARY KEY AUTOINCREMENT, direction INTEGER NOT NULL, phone_number TEXT, call_date TEXT NOT NULL, length_second INTEGER, is_absence INTEGER NOT NULL, have_record INTEGER NOT NULL);");
            DB.execSQL("CREATE INDEX call_history_idx on call_history(call_date);");


            // Reached only when both statements succeed. On an SQLiteException the error is
            // printed and endTransaction rolls back both.
            DB.setTransactionSuccessful();
        } catch (SQLiteException se){
            se.printStackTrace();
        } finally{
            DB.endTransaction();
        }

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
