/*
 * Opens the DialHistory SQLite database at schema version 1. The first time the database is
 * created, it builds the out_history table with an index on call_date.
 */
package phone.fb.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

public class DialHistoryDatabaseManager extends SQLiteOpenHelper {

    public DialHistoryDatabaseManager(Context context) {

        /*第3引数のnullはSQLiteDatabase.CursorFactoryのデフォルト設定
          第4引数はデータベースのバージョン管理用の数字
        */
        super(context, "DialHistory", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase DB) {

        //try文の間でSQL文を発行
        DB.beginTransaction();

        try{
        	DB.execSQL("CREATE TABLE out_history (history_id INTEGER PRIMARY KEY AUTOINCREMENT, phone_number TEXT, call_date TEXT NOT NULL, length_second INTEGER);");
            DB.execSQL("CREATE INDEX out_history_idx on out_history(call_date);");


            // The commit happens only after both statements succeed. If either throws, the
            // exception is printed and endTransaction rolls back, leaving neither the table nor
            // the index.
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
