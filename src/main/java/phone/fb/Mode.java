/*
 * Call direction with a fixed integer code: DIAL is 1 and ARRIVAL is 2.
 */
package phone.fb;

public enum Mode {
    
    // 発信
    DIAL(1),
    
    // 着信
    ARRIVAL(2);

    private int m_value = 0;
    
    private Mode(int value){
        m_value = value;
    }
    
    public int getValue(){
        return m_value;
    }
}
