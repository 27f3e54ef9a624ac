/**
 * Integer key codes: navigation, fire, soft, clear and menu keys take negative values, while the
 * digit, star and pound keys take their symbols' character codes.
 */
public class KeyCodes {
    
    public static final int KEY_UP = -1;
    
    public static final int KEY_DOWN = -2;
    
    public static final int KEY_LEFT = -3;
    
    public static final int KEY_RIGHT = -4;
    
    public static final int KEY_FIRE = -5;
    
    public static final int KEY_SOFT_LEFT = -6;
    
    public static final int KEY_SOFT_RIGHT = -7;
    
    public static final int KEY_CLEAR = -10;
    
    public static final int KEY_MENU = -11;
    
    /**
     * Digit codes equal the digit's character code, so KEY_NUM0 to KEY_NUM9 run 48 to 57.
     */
    static final int KEY_NUM5 = 53;
    
    static final int KEY_NUM0 = 48;
    
    static final int KEY_NUM1 = 49;
    
    static final int KEY_NUM2 = 50;
    
    static final int KEY_NUM3 = 51;
    
    static final int KEY_NUM4 = 52;
    
    static final int KEY_NUM6 = 54;
    
    static final int KEY_NUM7 = 55;
    
    static final int KEY_NUM8 = 56;
    
    static final int KEY_NUM9 = 57;
    
    static final int KEY_STAR = '*';
    
    static final int KEY_POUND = '#';
    
}
