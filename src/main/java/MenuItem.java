/**
 * Holds one entry on top of BaseEntry's id: display text, a subtitle, a length or value, a height,
 * an int array, an owner state and several flags. Each constructor fills only some of these
 * fields, and the rest keep Java defaults or their initializers.
 */
public class MenuItem extends BaseEntry {
  
  String text;
  
  int maxLength;
  
  String subtitle;
  
  int height = 0;
  
  int[] values;
  
  ChannelState owner = null;
  
  boolean visible;
  
  boolean rejected;
  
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
   * The fourth argument is stored in maxLength.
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
  
  MenuItem(int id, String text, int height) {
    super(id);
    this.subtitle = "";
    this.visible = true;
    this.text = text;
    this.height = height;
  }
  
  MenuItem(int id, int height, String text, ChannelState owner) {
    super(id);
    this.subtitle = "";
    this.visible = true;
    this.text = text;
    this.owner = owner;
    this.height = height;
  }
  
  /**
   * Constructors without text, like this one, leave text and subtitle null and visible false.
   */
  MenuItem(int id, int[] values) {
    super(id);
    this.values = values;
  }
  
  MenuItem(int id, int height) {
    super(id);
    this.height = height;
  }
  
  MenuItem(int id, boolean rejected) {
    super(id);
    this.rejected = rejected;
  }
  
  /**
   * The Fighter is stored in the ChannelState field owner.
   */
  void setOwner(Fighter owner) {
    this.owner = owner;
  }
  
}
