/*
 * Extends DialHistoryItem with three call facts: an absence flag, a have-record flag and an int
 * direction, each with a getter and a setter. DummyActivity reads the absence flag to decide
 * whether to show its absence notification.
 */
package phone.fb.history;

import java.util.Date;

import phone.fb.history.dial.DialHistoryItem;

public class CallHistoryItem extends DialHistoryItem {

    private boolean m_isAbsence;
    private boolean m_haveRecord;
    private int m_direction;

    public CallHistoryItem(final int id,
                           final int direction,
                           final String number,
                           final Date datetime,
                           final int length_second,
                           final boolean is_absence,
                           final boolean have_record) {

        // The id, number, time and length in seconds go to the parent; only the three extra values
        // are stored in this class.
        super(id, number, datetime, length_second);
        m_isAbsence = is_absence;
        m_haveRecord = have_record;
        m_direction = direction;
    }

    public boolean getIsAbsence() { return m_isAbsence; }
    public void setIsAbsence(final boolean isAbsence) { m_isAbsence = isAbsence; }
    public boolean getHaveRecord() { return m_haveRecord; }
    public void setHaveRecord(final boolean haveRecord) { m_haveRecord = haveRecord; }
    public int getDirection() { return m_direction; }
    public void setDirection(final int direction) { m_direction = direction; }
}
