/*
 * Holds one history entry: id, number, time and call length are set at construction, while the
 * name, kana readings, delete flag and photo id are optional and set later.
 */
package phone.fb.history.dial;

import java.util.Date;

/**
 *
 * <p> アドレスの１件分の情報保持クラス </p>
 *
 */
public class DialHistoryItem {

    // 必須
    private int m_id;
    private String m_number;
    private Date m_datetime;
    private int m_length_second;

    // 追加情報
    private String m_name;
    private String m_familyname_kana;
    private String m_firstname_kana;
    private boolean m_isDelete;
    private long m_photoId;

    /**
     * No argument is checked, so a null number or datetime is stored as given.
     */
    public DialHistoryItem(int id, String number, Date datetime, int length_second)
    {
        // 必須のデータ
        m_id = id;
        m_number = number;
        m_datetime = datetime;
        m_length_second = length_second;

        // オプション
        m_name = null;
        // Optional fields start as null, false and -1 until their setters are called.
        m_familyname_kana = null;
        m_firstname_kana = null;
        m_isDelete = false;
        m_photoId = -1;
    }

    /**
     * The id has no setter, so it stays as given at construction.
     */
    public int getId() { return m_id;}

    public String getNumber() { return m_number; }

    public void setNumber(String number) { m_number = number; }

    public String getName() { return m_name; }

    public void setName(String name) { m_name = name; }

    public String getFamilyNameKana() { return m_familyname_kana; }

    public void setFamilyNameKana(String familynameKana) { m_familyname_kana = familynameKana; }

    public String getFirstNameKana() { return m_firstname_kana; }

    public void setFirstNameKana(String firstnameKana) { m_firstname_kana = firstnameKana; }

    /**
     * Returns the stored Date itself, not a copy, so changing it changes this item.
     */
    public Date getDatetime() { return m_datetime;}

    public void setDatetime(Date datetime) {m_datetime = datetime;}

    public int getLengthSecond() { return m_length_second;}

    public void setLengthSecond(int lengthSecond) {m_length_second = lengthSecond;}

    public boolean isDelete() {return m_isDelete;}

    public void setIsDelete(boolean flag) { m_isDelete = flag;}

    public long getPhotoId() { return m_photoId; }

    public void setPhotoId(long id) {m_photoId = id; }

}
