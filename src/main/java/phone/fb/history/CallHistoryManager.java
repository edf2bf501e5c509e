package phone.fb.history;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ListView;

import com.lorberex.serversman050.HistoryArrayAdapter;
import com.lorberex.serversman050.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import phone.fb.database.HistoryDatabaseManager;
import phone.fb.util.CallHistoryComparator;

/**
 * 通話・送受信履歴の管理クラス
 * DBと直接やりとりします。
 */
public class CallHistoryManager {

    /**
     * Singleton created on first getInstance call; later calls ignore their context argument and
     * reuse the first one.
     */
    private static CallHistoryManager m_inst = null;

    private Context m_context;

    /**
     * Static and shared: every query clears and refills this same list, so a list returned earlier
     * changes under the caller on the next query.
     */
    private static ArrayList<CallHistoryItem> m_items;
    private static HistoryDatabaseManager DBManager;
    private static SQLiteDatabase DB;

    private BackgroundLoading back;

    /**
     * コンストラクタ
     *
     * @param context The current context
     */
    private CallHistoryManager(Context context)
    {
        // Reassigning the static fields here is safe only because getInstance constructs at most
        // one instance.
        m_items = new ArrayList<CallHistoryItem>();
        DBManager = new HistoryDatabaseManager(context);
        DB = DBManager.getWritableDatabase();
        m_context = context;
    }

    /**
     * 自分のインスタンス取得
     *
     * @param context
     * @return
     */
    public static synchronized CallHistoryManager getInstance(Context context)
    {
        // Synchronized, so the UI and a record sync never build two instances that would open the
        // database twice and lock each other out.
        if(m_inst == null)
            m_inst = new CallHistoryManager(context);
        return m_inst;
    }

    /**
     * すべてのリストを返す
     * @return
     */
    public List<CallHistoryItem> getAll()
    {
        // Reloads from the database on every call and returns the shared list, not a copy.
        updateList(null, null);
        return m_items;
    }

    public void getAllAsync(Context context, ListView targetListView)
    {
        // Cancelling a running task does not interrupt updateList; the old and new tasks fill
        // m_items one after the other, as updateList is synchronized.
        if(back != null)
        {
            back.cancel(true);
        }

        back = new BackgroundLoading(targetListView, null, null);
        back.execute();

    }

    /**
     * IDから履歴を取得する
     * @param id The database item's identifier.
     * @return
     */
    public CallHistoryItem getHistory(int id)
    {
        // Reloads the whole table just to find one row; returns null when no row has this id.
        updateList(null, null);
        CallHistoryItem ret = null;
        for(CallHistoryItem item : m_items)
        {
            if(item.getId() == id) {
                ret = item;
                break;
            }
        }
        return ret;
    }

    /**
     *よく電話するコール履歴リストを返す
     * @return
     */
    public List<CallHistoryItem> getUseful()
    {
        String groupby = "phone_number";
        // The most called number comes first; updateList keeps this order.
        String orderby = "count(phone_number) DESC";
        updateList(groupby, orderby);
        return m_items;
    }

    /**
     * DBに履歴を追加する
     *
     * @param direction
     * @param number
     * @param datetime
     * @param lengthSecond
     * @param isMissed
     * @param isMessage
     * @throws Exception
     */
    public void insertHistory(int direction, final String number, Date datetime,
                              int lengthSecond, boolean isMissed, boolean isMessage) throws Exception{


        String strIsMissed = (isMissed) ? "1" : "0";
        String strIsMessage = (isMessage) ? "1" : "0";

        DB.beginTransaction();
        try
        {
            // Every value is bound as a string; call_date holds milliseconds since the epoch, e.g.
            // 1000 ms after the epoch is stored as "1000".
            DB.execSQL("INSERT INTO call_history" +
                    "(phone_number,direction,call_date,length_second,is_absence,have_record) VALUES" +
                    "(?, ?, ?, ?, ?, ?);",
                    new Object[] {String.valueOf(number), String.valueOf(direction),
                            String.valueOf(datetime.getTime()), String.valueOf(lengthSecond),
                            strIsMissed, strIsMessage});
            DB.setTransactionSuccessful();
        }
        catch (SQLiteException e)
        {
            // Wraps the SQLite error with a localized message; the original stays available as the
            // cause.
            throw new Exception(m_context.getString(R.string.errorAddHistory), e);
        }
        finally
        {
            DB.endTransaction();
        }
    }

    /**
     * 履歴の削除
     *
     * @param targetIds  削除対象の History ID
     * @throws Exception
     */
    public void deleteTargetHistory(List<Integer> targetIds) throws Exception{

        // Each id gets its own transaction, so a failure partway leaves earlier ids already
        // deleted.
        for(int i=0; i < targetIds.size(); i++)
        {
            DB.beginTransaction();
            try
            {
                // The id is joined into the SQL text; this is workable only because
                // Integer.toString produces digits alone.
                DB.execSQL("DELETE FROM call_history WHERE history_id = " +
                        String.valueOf(targetIds.get(i)) + ";");
                DB.setTransactionSuccessful();
            }
            catch (SQLiteException e)
            {
                throw new Exception(m_context.getString(R.string.errorDeleteHistory), e);
            }
            finally
            {
                DB.endTransaction();
            }
        }
    }

    /**
     * 指定の番号の履歴をすべて削除する
     * @param targetNumber
     * @throws Exception
     */
    public void deleteTargetNumber(String targetNumber) throws Exception
    {
        DB.beginTransaction();
        try
        {
            DB.execSQL("DELETE FROM call_history WHERE phone_number = ?",
                    new Object[] {String.valueOf(targetNumber)});
            DB.setTransactionSuccessful();
        }
        catch (SQLiteException e)
        {
            throw e;
        }
        finally
        {
            DB.endTransaction();
        }
    }

    /**
     * 100件以上のものを削除
     */
    public void deleteOldItems() throws SQLiteException
    {
        DB.beginTransaction();
        try
        {
            // Keeps the 100 newest rows by history_id. With ids 1..150 the subquery returns 50,
            // and ids 1..50 are removed. With 100 rows or fewer the subquery is NULL and nothing
            // is deleted.
            DB.execSQL("DELETE FROM call_history WHERE history_id <= (SELECT history_id FROM call_history ORDER BY history_id DESC LIMIT 1 OFFSET 100)");
            DB.setTransactionSuccessful();
        }
        catch (SQLiteException e)
        {
            throw e;
        }
        finally
        {
            DB.endTransaction();
        }
    }

    public void deleteAllItems() throws SQLiteException
    {
        DB.beginTransaction();
        try
        {
            DB.execSQL("DELETE FROM call_history");
            DB.setTransactionSuccessful();
        }
        catch (SQLiteException e)
        {
            throw e;
        }
        finally
        {
            DB.endTransaction();
        }
    }

    /**
     * DBからデータを取得し、lisetを更新する
     */
    private synchronized void updateList(String groupby, String orderby)
    {
        Log.d("CallHistoryManager", "updateList IN----");
        // Clearing first means a failed query leaves the list empty.
        m_items.clear();
        Cursor c = null;

        // 履歴が存在するテーブルからの取得
        DB.beginTransaction();
        try
        {
            // If the query throws, c stays null and the list stays empty.
            c = DB.query("call_history",
                    new String[] {"history_id", "direction", "phone_number",
                            "call_date", "length_second", "is_absence", "have_record"},
                    null, null, groupby, null, orderby);
            DB.setTransactionSuccessful();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            DB.endTransaction();
        }
        if (c != null && c.moveToFirst()) {
            do {
                int id = c.getInt(c.getColumnIndex("history_id"));
                int direction = c.getInt(c.getColumnIndex("direction"));
                String number = c.getString(c.getColumnIndex("phone_number"));
                // call_date is parsed from its stored string form; a non-numeric value throws
                // NumberFormatException.
                long longDate = Long.parseLong(c.getString(c.getColumnIndex("call_date")));
                int callLength = c.getInt(c.getColumnIndex("length_second"));
                boolean isMissed;
                // Flags are stored as "1"/"0" text by insertHistory; any value other than "1"
                // reads as false.
                if(c.getString(c.getColumnIndex("is_absence")).equals("1"))
                    isMissed = true;
                else
                    isMissed = false;
                boolean isMessage = (c.getString(c.getColumnIndex("have_record")).equals("1")) ? true : false;

                Date date = new Date(longDate);
                CallHistoryItem item = new CallHistoryItem(id, direction, number, date, callLength,
                        isMissed, isMessage);

                m_items.add(item);

            } while (c.moveToNext());

        }

        Log.d("CallHistoryManager", "updateList MIDDLE----");
        // アイテムのソート (a given order is kept)
        if (orderby == null) {
            Collections.sort(m_items, new CallHistoryComparator());
        }
        if (c != null) {
            c.close();
        }
        Log.d("CallHistoryManager", "updateList OUT----");
    }

    /**
     * 履歴テーブルを削除する
     */
    public void deleteTargetTable()
    {
        DB.beginTransaction();
        try
        {
            // After the table is dropped, every other method here fails until something recreates
            // it.
            DB.execSQL("DROP TABLE call_history;");
            DB.setTransactionSuccessful();
        }
        catch (SQLiteException e)
        {
            // The SQLite cause is dropped; only this fixed message reaches the caller.
            throw new SQLiteException("ERROR_DB_DELETE_MESSAGE");
        }
        finally
        {
            DB.endTransaction();
        }
    }

    /**
     * 非同期で履歴を読み込むように
     */
    private class BackgroundLoading extends AsyncTask<String, Void, Void> {


        private ListView listView;
        private String groupby;
        private String orderby;
        private List<CallHistoryItem> items;

        public BackgroundLoading(ListView listview, String groupby, String orderby)
        {
            listView = listview;
            this.groupby = groupby;
            this.orderby = orderby;
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... arg0) {
            // Runs on a worker thread and writes to the shared static m_items, so the adapter
            // gets its own copy, taken under the same lock as updateList.
            synchronized (CallHistoryManager.this) {
                updateList(groupby, orderby);
                items = new ArrayList<CallHistoryItem>(m_items);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);

            // The adapter is handed this task's copy, so a later updateList does not change the
            // data the adapter shows.
            HistoryArrayAdapter adapter =
                    new HistoryArrayAdapter(m_context, R.layout.history_item, items);

            // Runs on the UI thread; the lock only matters if other code also synchronizes on this
            // context.
            synchronized (m_context)
            {
                listView.setAdapter(adapter);
            }
        }
    }

}
