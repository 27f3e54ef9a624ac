import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * A weapon instance plus static helpers over the shared itemTypes table.
 */
public class Weapon {
    GameScreen game;
    int itemId;
    int count;
    int cost;
    Vector items = new Vector();
    int[] extraStats;
    static StageInfo[] itemTypes = null;
    static String defaultIconPath = null;
    static int onePrice = 40;
    static int idsPerType = 100;

    public static final int KIND_0 = 0;
    public static final int KIND_1 = 1;
    public static final int KIND_2 = 2;
    public static final int KIND_3 = 3;
    public static final int KIND_4 = 4;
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
        this.extraStats = new int[2];
        this.extraStats[0] = 0;
        this.extraStats[1] = 0;
    }

    /**
     * Each helper builds a fresh SkillQuery for one call and drops it.
     */
    static int getGroup(int id, GameScreen screen) {
        SkillQuery load = new SkillQuery(screen);
        int ret = load.getGroup(id);
        load = null;
        return ret;
    }

    static int[] getTotalStats(Weapon _this, int id, GameScreen screen) {
        SkillQuery load = new SkillQuery(screen);
        int[] ret = load.getTotalStats(_this, id);
        load = null;
        return ret;
    }

    static int getDuration(int id, GameScreen screen) {
        SkillQuery load = new SkillQuery(screen);
        int ret = load.getDuration(id);
        load = null;
        return ret;
    }

    static boolean isSpecial(int id, GameScreen screen) {
        SkillQuery load = new SkillQuery(screen);
        boolean ret = load.isSpecial(id);
        load = null;
        return ret;
    }

    static StatusEffect findEffect(Weapon _this, int id, GameScreen screen) {
        SkillQuery load = new SkillQuery(screen);
        StatusEffect ret = load.findEffect(_this, id);
        load = null;
        return ret;
    }

    static String describe(Weapon _this, int id, GameScreen screen) {
        SkillQuery load = new SkillQuery(screen);
        String ret = load.describe(_this, id);
        load = null;
        return ret;
    }

    static int[] getAttributes(int id, GameScreen screen) {
        SkillQuery load = new SkillQuery(screen);
        int[] ret = load.getAttributes(id);
        load = null;
        return ret;
    }

    static int getCost(int id, GameScreen screen) {
        SkillQuery load = new SkillQuery(screen);
        int ret = load.getCost(id);
        load = null;
        return ret;
    }

    static boolean isUsable(int id, GameScreen screen) {
        SkillQuery load = new SkillQuery(screen);
        boolean ret = load.isUsable(id);
        load = null;
        return ret;
    }

    static boolean isPassive(int id, GameScreen screen) {
        SkillQuery load = new SkillQuery(screen);
        boolean ret = load.isPassive(id);
        load = null;
        return ret;
    }

    static Image getIcon(int id, GameScreen screen) {
        SkillQuery load = new SkillQuery(screen);
        Image ret = load.getIcon(id);
        load = null;
        return ret;
    }

    static int getSize(int id, GameScreen screen) {
        SkillQuery load = new SkillQuery(screen);
        int ret = load.getSize(id);
        load = null;
        return ret;
    }

    static int getKind(int id, GameScreen screen) {
        SkillQuery load = new SkillQuery(screen);
        int ret = load.getKind(id);
        load = null;
        return ret;
    }

    static int computeHealAmount(Weapon _this, GameScreen screen, BattleUnit unit) {
        SkillQuery load = new SkillQuery(screen);
        int ret = load.computeHealAmount(_this, screen, unit);
        load = null;
        return ret;
    }

    static void applyToUnit(Weapon _this, GameScreen screen, BattleUnit unit) {
        SkillQuery load = new SkillQuery(screen);
        load.applyRecovery(_this, screen, unit);
        load = null;
    }


    static int getLevel(int id, GameScreen screen) {
        SkillQuery load = new SkillQuery(screen);
        int ret = load.getLevel(id);
        load = null;
        return ret;
    }

    /**
     * A negative slot from the query is clamped to 0.
     */
    static int getSlot(int id, GameScreen screen) {
        SkillQuery load = new SkillQuery(screen);
        int ret = load.getSlot(id);
        load = null;
        if (ret < 0) {
            ret = 0;
        }

        return ret;
    }

    /**
     * itemTypes must be loaded and the group must be a valid index, or this throws.
     */
    static boolean isItemEnabled(int id, GameScreen screen) {
        int group = getGroup(id, screen);
        return itemTypes[group].isWeapon;
    }

    /**
     * Ids 9 and 10 get the matching extraStats value appended, e.g. "(3)".
     */
    static String getTitle(Weapon _this, int id, GameScreen screen) {
        SkillQuery load = new SkillQuery(screen);
        String ret = load.getTitle(_this, id);
        if (id == 9) {
            ret += "(" + _this.extraStats[0] + ")";
        } else if (id == 10) {
            ret += "(" + _this.extraStats[1] + ")";
        }

        load = null;
        return ret;
    }

    /**
     * -1 selects the all-weapons caption; any other id indexes itemTypes directly.
     */
    static String getCaption(int id) {
        return id == -1 ? "所有武器" : itemTypes[id].name;
    }

    /**
     * Keeps only ids whose entry is busy, preserving input order; an empty input gives an empty
     * array.
     */
    static int[] filterBusy(int[] ids) {
        Vector v = new Vector();

        // The byte counter wraps past 127, so inputs longer than that loop forever.
        for (byte n = 0; n < ids.length; ++n) {
            if (itemTypes[ids[n]].isShopShow) {
                v.addElement("" + ids[n]);
            }
        }

        ids = new int[v.size()];

        for (int index = 0; index < ids.length; ++index) {
            ids[index] = Integer.parseInt((String) v.elementAt(index));
        }

        v = null;
        return ids;
    }

    static int[] getUnitLevels(int columnIndex) {
        int[] extendedMatchers = null;
        extendedMatchers = new int[itemTypes[columnIndex].items.length];

        for (int n = 0; n < extendedMatchers.length; ++n) {
            extendedMatchers[n] = itemTypes[columnIndex].items[n].id;
        }

        return extendedMatchers;
    }

    /**
     * Returns the levels of equipped units only, in table order.
     */
    static int[] getSelectedUnitIds(int columnIndex) {
        Vector extendedMatchers = new Vector();

        for (int i = 0; i < itemTypes[columnIndex].items.length; ++i) {
            if (itemTypes[columnIndex].items[i].isShow) {
                extendedMatchers.addElement("" + itemTypes[columnIndex].items[i].id);
            }
        }

        int[] extendedMatchers1 = new int[extendedMatchers.size()];

        for (int i = 0; i < extendedMatchers1.length; ++i) {
            extendedMatchers1[i] = Integer.parseInt((String) extendedMatchers.elementAt(i));
        }

        extendedMatchers = null;
        return extendedMatchers1;
    }

    /**
     * Collects the ids of types that are equipment but not weapons.
     */
    static int[] getSelectableIds() {
        Vector v = new Vector();

        for (int i = 0; i < itemTypes.length; ++i) {
            if ((itemTypes[i]).isEquip && !(itemTypes[i]).isWeapon) {
                v.addElement("" + (itemTypes[i]).id);
            }
        }

        int[] img = new int[v.size()];
        int i = 0;

        while (true) {
            if (i >= img.length) {
                v = null;
                break;
            }

            img[i] = Integer.parseInt((String) v.elementAt(i));
            ++i;
        }

        return img;
    }

    int getItemCount() {
        return this.items.size();
    }

    /**
     * selectStats must return a non-empty array, or the random pick fails.
     */
    static int pickRandomItem(int max, int min, Random random, GameScreen screen) {
        int[] list = null;
        int idx = 0;
        list = selectStats(max, min, screen);
        int max1 = list[Util.randomInt(random, list.length)];
        list = null;
        return max1;
    }

    static int[] selectStats(int max, int min, GameScreen screen) {
        SkillQuery load = new SkillQuery(screen);
        int[] ret = load.selectStats(max, min);
        load = null;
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
            itemTypes[i].icon = null;
        }

        System.gc();
    }
}
