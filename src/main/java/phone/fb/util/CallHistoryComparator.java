/*
 * Orders call history items newest first by their time in milliseconds.
 */
package phone.fb.util;

import java.util.Comparator;

import phone.fb.history.CallHistoryItem;

/**
 * Call History のソート用comparator
 *　時間順(新しい順)にソートする。
 */
public class CallHistoryComparator implements Comparator<CallHistoryItem>
{
    @Override
    public int compare(CallHistoryItem item_1st, CallHistoryItem item_2nd) {
        // Equal times return 0, so the stable Collections.sort keeps such items in their incoming
        // order.
        long date_1st = item_1st.getDatetime().getTime();
        long date_2nd = item_2nd.getDatetime().getTime();

        /* 大きい値に関しては、-1を返して前にくるようにソートを行う */
        return (date_1st < date_2nd ? 1 : (date_1st == date_2nd ? 0 : -1));
    }
}
