/*
 * Keeps one pending call record per phone number until the call ends, then writes it to the
 * history database. createItem or createItemDate stores a CallHistoryItem in a map keyed by
 * number, getItem and updateItem read and replace it during the call, and insertItem passes it to
 * CallHistoryManager.insertHistory and then drops it. The item's id field carries the Mode value,
 * which insertItem reads back to tell incoming calls from outgoing ones.
 */
package phone.fb.history;

import android.content.Context;

import com.lorberex.serversman050.SPhoneApiInterface;

import java.util.Date;
import java.util.HashMap;

import phone.fb.Mode;
import phone.fb.history.dial.DialHistoryItem;

/**
 *
 * CallHistoryを実際に作成します
 * Call Historyには、受信・送信・履歴削除の不完全な状態で保持します。
 *
 */
public class HistoryMaker {

    private static HistoryMaker m_inst = null;

    /**
     * Pending items by phone number; a second item for the same number replaces the first.
     */
    private HashMap<String, CallHistoryItem> m_itemMap;
    private Context m_context;

    private HistoryMaker(Context context)
    {
        m_itemMap = new HashMap<String, CallHistoryItem>();
        m_context = context;
    }
    /**
     * The context from the first call is kept and later contexts are ignored.
     */
    public static HistoryMaker getInstance(Context context)
    {
        if(m_inst == null)
            m_inst = new HistoryMaker(context);
        return m_inst;
    }

    /**
     * 番号とモードから現在時刻のアイテムを作成して保持する
     *
     * @param number
     * @param mode
     *
     * @return
     */
    public DialHistoryItem createItem(String number, Mode mode)
    {
        CallHistoryItem item;
        // Only Mode.ARRIVAL gives direction 0; any other mode gives 1. Both start at length 0 with
        // the missed flag set.
        if(mode == Mode.ARRIVAL)
        {
            // 受信の場合
            item = new CallHistoryItem(mode.getValue(), 0, number, new Date(), 0, true, false);
        }
        else
        {
            // 送信の場合
            item = new CallHistoryItem(mode.getValue(), 1,  number, new Date(), 0, true, false);
        }
        m_itemMap.put(number, item);
        return item;
    }

    /**
     * 番号とモードから指定日時のアイテムを作成して保持する
     *
     * @param number
     * @param mode
     *
     * @return
     */
    public DialHistoryItem createItemDate(String number, Mode mode, long unixtime)
    {
        // unixtime is taken as milliseconds, as the Date(long) constructor expects.
        Date date = new Date(unixtime);
        CallHistoryItem item;
        if(mode == Mode.ARRIVAL)
        {
            item = new CallHistoryItem(mode.getValue(), 0, number, date, 0, true, false);
        }
        else
        {
            item = new CallHistoryItem(mode.getValue(), 1,  number, date, 0, true, false);
        }
        m_itemMap.put(number, item);
        return item;
    }

    public CallHistoryItem getItem(String number)
    {
        return m_itemMap.get(number);
    }

    /**
     * Stored under the item's current number, so an entry under an older number stays.
     */
    public void updateItem(CallHistoryItem item)
    {
        m_itemMap.put(item.getNumber(), item);
    }

    /**
     * 作成されたアイテムをDBに書き込み、保持分から削除する
     *
     * @param number
     * @param absence
     */
    public void insertItem(String number, boolean absence) throws Exception {

        // Needs an item made for this number first; otherwise get returns null and getId throws
        // NullPointerException. Incoming items write their stored flags and ignore absence, while
        // outgoing ones take absence and no message. If insertHistory throws, the item stays
        // pending and no time is saved.
        CallHistoryItem item = m_itemMap.get(number);

        // 受信の場合は保持しているアイテムのデータを利用
        if(item.getId() == Mode.ARRIVAL.getValue()) {
            // 受信として、履歴書き込み
            CallHistoryManager.getInstance(m_context).insertHistory(
                    0, number, item.getDatetime(),
                    item.getLengthSecond(), item.getIsAbsence(),
                    item.getHaveRecord());

        } else {
            // 送信として、履歴書き込み
            CallHistoryManager.getInstance(m_context).insertHistory(
                    1, number, item.getDatetime(),
                    item.getLengthSecond(), absence, false);
        }

        // アイテムを消去
        m_itemMap.remove(number);

        // 現在時刻取得
        Date now = new Date();

        /* 最終発着信日時をプリファレンスに保存 */
        SPhoneApiInterface.saveCurrentTime(m_context, now);

    }

}
