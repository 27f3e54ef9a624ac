/**
 * Menu entry. Which fields get set depends on the constructor used.
 */
public class MenuItem extends BaseEntry {
  
  String text;
  
  int maxLength;
  
  String subtitle;
  
  int height = 0;
  
  int[] values;
  
  ChannelState owner = null;
  
  boolean visible;
  
  boolean enabled2;
  
  boolean pressed = false;
  
  boolean selected = false;
  
  MenuItem(int id, int maxLength, String text) {
    super(id);
    this.subtitle = "";
    this.visible = true;
    this.text = text;
    this.maxLength = maxLength;
  }
  
  /**
   * Here the int is stored as maxLength. Other constructors store their int as height.
   */
  MenuItem(int id, String text, String subtitle, int value) {
    super(id);
    this.visible = true;
    this.text = text;
    this.subtitle = subtitle;
    this.maxLength = value;
  }
  
  MenuItem(int id, String text, ChannelState owner) {
    super(id);
    this.subtitle = "";
    this.visible = true;
    this.text = text;
    this.owner = owner;
  }
  
  MenuItem(int id, String text, int maxLen) {
    super(id);
    this.subtitle = "";
    this.visible = true;
    this.text = text;
    this.height = maxLen;
  }
  
  MenuItem(int id, int maxLen, String text, ChannelState owner) {
    super(id);
    this.subtitle = "";
    this.visible = true;
    this.text = text;
    this.owner = owner;
    this.height = maxLen;
  }
  
  /**
   * The constructors that take only an id and one more value leave text null and visible false.
   */
  MenuItem(int id, int[] values) {
    super(id);
    this.values = values;
  }
  
  MenuItem(int id, int maxLen) {
    super(id);
    this.height = maxLen;
  }
  
  MenuItem(int id, boolean enabled) {
    super(id);
    this.enabled2 = enabled;
  }
  
  /**
   * Fighter must be assignable to ChannelState, because it is stored in the owner field.
   */
  void setOwner(Fighter owner) {
    this.owner = owner;
  }
  
}
