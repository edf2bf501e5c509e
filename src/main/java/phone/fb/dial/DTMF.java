/*
 * Gives each keypad key the integer sent with its DTMF tone: digits keep their value, STAR is 10
 * and POUND 11.
 */
package phone.fb.dial;

public enum DTMF {

    NO0(0),
    NO1(1),
    NO2(2),
    NO3(3),
    NO4(4),
    NO5(5),
    NO6(6),
    NO7(7),
    NO8(8),
    NO9(9),
    STAR(10),
    POUND(11);

    private int m_value;

    private DTMF(int value) { 
        this.m_value = value;
    }

    public int getValue() { 
        return m_value;
    }
}
