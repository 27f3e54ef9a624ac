/*
 * Represents an owned item with a count, a cost of five per unit and two restore amounts, plus
 * static helpers over the shared itemTypes table. Most static helpers create a short-lived
 * SkillQuery for the given screen, forward one call and return its result, so the item rules live
 * in SkillQuery. The remaining helpers read itemTypes directly to list or filter type and item
 * ids. Only clearImageCache checks itemTypes for null, so the table must be assigned before any
 * other direct reader runs. Filtered lists are collected in a Vector of decimal strings and then
 * parsed back into an int array of exact size.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * An owned item plus static helpers over the shared itemTypes table.
 */
public class Weapon {
    GameScreen game;
    int itemId;
    int count;
    int cost;
    /**
     * Created empty for each instance; getPartCount reports its size.
     */
    Vector parts = new Vector();
    /**
     * Two slots, both 0 after construction. getTitle appends slot 0 for id 9 and slot 1 for id 10.
     */
    int[] restoreAmounts;
    /**
     * Indexed directly by type id or group in getCaption, getItemIds, getShownItemIds,
     * filterShopShow and isWeapon, none of which checks bounds.
     */
    static StageInfo[] itemTypes = null;
    static String defaultIconPath = null;
    static int onePrice = 40;
    static int idsPerType = 100;

    public static final int KIND_0 = 0;
    public static final int KIND_1 = 1;
    public static final int KIND_2 = 2;
    public static final int KIND_3 = 3;
    public static final int KIND_4 = 4;
    /**
     * DEFAULT_KIND has the same value as KIND_1.
     */
    public static final int DEFAULT_KIND = 1;
    public static final int STAT_0 = 0;
    public static final int STAT_1 = 1;
    public static final int STAT_2 = 2;
    public static final int STAT_3 = 3;
    public static final int STAT_4 = 4;
    public static final int STAT_5 = 5;

    public Weapon(GameScreen screen, int itemId, int count) {
        this.game = screen;
        this.itemId = itemId;
        this.count = count;
        // Cost grows linearly with count: count 3 gives cost 15.
        this.cost = this.count * 5;
        this.restoreAmounts = new int[2];
        this.restoreAmounts[0] = 0;
        this.restoreAmounts[1] = 0;
    }

    /**
     * Like every forwarding helper below, this creates a new SkillQuery for each call and releases
     * it afterwards, so no query state carries over between calls.
     */
    static int getGroup(int id, GameScreen screen) {
        SkillQuery query = new SkillQuery(screen);
        int ret = query.getGroup(id);
        query = null;
        return ret;
    }

    static int[] getTotalStats(Weapon item, int id, GameScreen screen) {
        SkillQuery query = new SkillQuery(screen);
        int[] ret = query.getTotalStats(item, id);
        query = null;
        return ret;
    }

    static int getForgeCount(int id, GameScreen screen) {
        SkillQuery query = new SkillQuery(screen);
        int ret = query.getForgeCount(id);
        query = null;
        return ret;
    }

    static boolean isEquip(int id, GameScreen screen) {
        SkillQuery query = new SkillQuery(screen);
        boolean ret = query.isEquip(id);
        query = null;
        return ret;
    }

    static StatusEffect findEffect(Weapon item, int id, GameScreen screen) {
        SkillQuery query = new SkillQuery(screen);
        StatusEffect ret = query.findEffect(item, id);
        query = null;
        return ret;
    }

    static String describe(Weapon item, int id, GameScreen screen) {
        SkillQuery query = new SkillQuery(screen);
        String ret = query.describe(item, id);
        query = null;
        return ret;
    }

    static int[] getColor(int id, GameScreen screen) {
        SkillQuery query = new SkillQuery(screen);
        int[] ret = query.getColor(id);
        query = null;
        return ret;
    }

    static int getImgId(int id, GameScreen screen) {
        SkillQuery query = new SkillQuery(screen);
        int ret = query.getImgId(id);
        query = null;
        return ret;
    }

    static boolean isStone(int id, GameScreen screen) {
        SkillQuery query = new SkillQuery(screen);
        boolean ret = query.isStone(id);
        query = null;
        return ret;
    }

    static boolean isUsable(int id, GameScreen screen) {
        SkillQuery query = new SkillQuery(screen);
        boolean ret = query.isUsable(id);
        query = null;
        return ret;
    }

    static Image getIcon(int id, GameScreen screen) {
        SkillQuery query = new SkillQuery(screen);
        Image ret = query.getIcon(id);
        query = null;
        return ret;
    }

    static int getTypeImgId(int id, GameScreen screen) {
        SkillQuery query = new SkillQuery(screen);
        int ret = query.getTypeImgId(id);
        query = null;
        return ret;
    }

    static int getPrice(int id, GameScreen screen) {
        SkillQuery query = new SkillQuery(screen);
        int ret = query.getPrice(id);
        query = null;
        return ret;
    }

    /**
     * Returns the amount SkillQuery computes for this item and unit; recovery itself is applied
     * through applyToUnit, which calls SkillQuery.applyRecovery.
     */
    static int computeHealAmount(Weapon item, GameScreen screen, BattleUnit unit) {
        SkillQuery query = new SkillQuery(screen);
        int ret = query.computeHealAmount(item, screen, unit);
        query = null;
        return ret;
    }

    static void applyToUnit(Weapon item, GameScreen screen, BattleUnit unit) {
        SkillQuery query = new SkillQuery(screen);
        query.applyRecovery(item, screen, unit);
        query = null;
    }


    static int getUseCount(int id, GameScreen screen) {
        SkillQuery query = new SkillQuery(screen);
        int ret = query.getUseCount(id);
        query = null;
        return ret;
    }

    /**
     * A negative level from the query is clamped to 0.
     */
    static int getLevel(int id, GameScreen screen) {
        SkillQuery query = new SkillQuery(screen);
        int ret = query.getLevel(id);
        query = null;
        if (ret < 0) {
            ret = 0;
        }

        return ret;
    }

    /**
     * itemTypes must be loaded and the group must be a valid index, or this throws.
     */
    static boolean isWeapon(int id, GameScreen screen) {
        int group = getGroup(id, screen);
        return itemTypes[group].isWeapon;
    }

    /**
     * Ids 9 and 10 get the matching restoreAmounts value appended, e.g. "(3)".
     */
    static String getTitle(Weapon item, int id, GameScreen screen) {
        SkillQuery query = new SkillQuery(screen);
        String ret = query.getTitle(item, id);
        // The suffix reads item.restoreAmounts, so item must be non-null for ids 9 and 10; for any
        // other id the item is only passed on to SkillQuery.getTitle.
        if (id == 9) {
            ret += "(" + item.restoreAmounts[0] + ")";
        } else if (id == 10) {
            ret += "(" + item.restoreAmounts[1] + ")";
        }

        query = null;
        return ret;
    }

    /**
     * -1 selects the all-weapons caption; any other id indexes itemTypes directly.
     */
    static String getCaption(int id) {
        return id == -1 ? "所有武器" : itemTypes[id].name;
    }

    /**
     * Keeps only type ids whose type is shown in shops, preserving input order; an empty input gives an empty
     * array.
     */
    static int[] filterShopShow(int[] ids) {
        Vector v = new Vector();

        // Example: input {3, 5, 8} where only type 5 is shown in shops gives {5}.
        for (byte n = 0; n < ids.length; ++n) {
            if (itemTypes[ids[n]].isShopShow) {
                v.addElement("" + ids[n]);
            }
        }

        // Assigning to the parameter only rebinds the local variable; the caller's array is not
        // changed.
        ids = new int[v.size()];

        for (int index = 0; index < ids.length; ++index) {
            ids[index] = Integer.parseInt((String) v.elementAt(index));
        }

        v = null;
        return ids;
    }

    static int[] getItemIds(int type) {
        int[] ids = null;
        // Unlike getShownItemIds, this returns every item id of the type, shown or not, in table
        // order.
        ids = new int[itemTypes[type].items.length];

        for (int n = 0; n < ids.length; ++n) {
            ids[n] = itemTypes[type].items[n].id;
        }

        return ids;
    }

    /**
     * Returns the ids of shown items only, in table order.
     */
    static int[] getShownItemIds(int type) {
        Vector shown = new Vector();

        for (int i = 0; i < itemTypes[type].items.length; ++i) {
            if (itemTypes[type].items[i].isShow) {
                shown.addElement("" + itemTypes[type].items[i].id);
            }
        }

        int[] ids = new int[shown.size()];

        for (int i = 0; i < ids.length; ++i) {
            ids[i] = Integer.parseInt((String) shown.elementAt(i));
        }

        shown = null;
        return ids;
    }

    /**
     * Collects the ids of types that are equipment but not weapons.
     */
    static int[] getArmorTypeIds() {
        Vector v = new Vector();

        for (int i = 0; i < itemTypes.length; ++i) {
            // A type that is both equipment and a weapon is left out, and so is any type with
            // isEquip false, whatever its isWeapon flag.
            if ((itemTypes[i]).isEquip && !(itemTypes[i]).isWeapon) {
                // Stores the type's own id field, not the loop index i.
                v.addElement("" + (itemTypes[i]).id);
            }
        }

        int[] ids = new int[v.size()];
        int i = 0;

        // Parses each collected string back into the array until it is full, then drops the
        // Vector.
        while (true) {
            if (i >= ids.length) {
                v = null;
                break;
            }

            ids[i] = Integer.parseInt((String) v.elementAt(i));
            ++i;
        }

        return ids;
    }

    /**
     * Returns 0 for a newly constructed item, since parts starts empty.
     */
    int getPartCount() {
        return this.parts.size();
    }

    /**
     * selectItemIds must return a non-empty array, or the random pick fails.
     */
    static int pickRandomItem(int type, int band, Random random, GameScreen screen) {
        int[] list = null;
        list = selectItemIds(type, band, screen);
        // The index comes from Util.randomInt with the list length as its bound and the caller's
        // Random as its source.
        int itemId = list[Util.randomInt(random, list.length)];
        list = null;
        return itemId;
    }

    static int[] selectItemIds(int type, int band, GameScreen screen) {
        SkillQuery query = new SkillQuery(screen);
        int[] ret = query.selectItemIds(type, band);
        query = null;
        return ret;
    }

    /**
     * Drops cached icons so the images can be reclaimed; does nothing before itemTypes is loaded.
     */
    static void clearImageCache() {
        if (itemTypes == null) {
            return;
        }

        for (int i = 0; i < itemTypes.length; ++i) {
            // Only the icon references are cleared; each type and its other fields stay in the
            // table.
            itemTypes[i].icon = null;
        }

        // Asks the VM to run garbage collection now; this is only a request and may not free
        // memory at once.
        System.gc();
    }
}
