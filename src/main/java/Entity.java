/*
 * Holds one record built on a BaseEntry: position, name, item index, owner, items, cell arrays,
 * battle target, label and flags. Each constructor passes its first argument to the BaseEntry
 * constructor and fills only the fields it takes. Fields it leaves alone keep their declared
 * defaults, so kind stays 2, name stays empty and visible stays false unless a constructor sets
 * them.
 */
import java.util.Vector;

public class Entity extends BaseEntry
{
    int kind = 2;
    String name = ""; 
    /**
     * Item index, separate from the index given to BaseEntry; the constructor parameter named
     * index goes to the superclass, not to this field.
     */
    int index;
    ChannelState owner;
    int x;
    int y;
    /**
     * Stays null unless the items constructor supplies a Vector; the field holds the caller's
     * reference, so later changes to that Vector show through here.
     */
    Vector items = null;
    int[] cells = null;
    int[] buffer = null;
    BattleUnit target = null;
    String label;
    boolean active = true;
    boolean visible = false;
    int flags;
    int extra;
    
    /* package private */Entity(int index, int itemIndex, int x, int y, int kind, String name)
    {
        super(index);
        this.index = itemIndex;
        this.x = x;
        this.y = y;
        this.kind = kind;
        this.name = name;
        // this form starts out inactive
        this.active = false;
    }
    
    /* package private */Entity(int index, int x, int y)
    {
        super(index);
        this.x = x;
        this.y = y;
    }
    
    /* package private */Entity(int index, Vector items, int x, int y, boolean active, boolean visible)
    {
        super(index);
        this.items = items;
        this.x = x;
        this.y = y;
        this.active = active;
        this.visible = visible;
    }
    
    Entity(int index, String label, int itemIndex, int x, int y)
    {
        super(index);
        this.label = label;
        this.index = itemIndex;
        this.x = x;
        this.y = y;
    }
    
    /* package private */Entity(int index, BattleUnit target)
    {
        // Only target is set, so x and y stay 0 and active stays true.
        super(index);
        this.target = target;
    }
    
    /* package private */Entity(int index, int x, int y, int flags, int extra)
    {
        super(index);
        this.x = x;
        this.y = y;
        this.flags = flags;
        this.extra = extra;
    }
    
    /* package private */ Entity(int index, int itemIndex, int x, int y)
    {
        super(index);
        this.index = itemIndex;
        this.x = x;
        this.y = y;
    }
    
    /* package private */Entity(int index, int value)
    {
        // This form puts its second argument into index, the same field other forms use for
        // itemIndex.
        super(index);
        this.index = value;
    }
    
    /* package private */Entity(int index, int itemIndex, ChannelState owner)
    {
        super(index);
        this.index = itemIndex;
        this.owner = owner;
    }
    
    /* package private */Entity(int index, int[] cells, int[] buffer, int x, int y)
    {
        super(index);
        // The caller's arrays are stored as references, and both stay null in every other form.
        this.cells = cells;
        this.buffer = buffer;
        this.x = x;
        this.y = y;
    }
    
    /* package private */Entity(int index, int itemIndex, int x, int y, ChannelState owner)
    {
        super(index);
        this.index = itemIndex;
        this.x = x;
        this.y = y;
        this.owner = owner;
    }
    
    public Entity(int row, int itemIndex, boolean visible)
    {
        super(row);
        this.index = itemIndex;
        this.visible = visible;
    }
    
    public Entity(int row, String label)
    {
        super(row);
        this.label = label;
        // this form starts out inactive
        this.active = false;
    }
}
