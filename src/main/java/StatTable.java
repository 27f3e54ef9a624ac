/**
 * Looks up rows in a static table keyed by id.
 */
public class StatTable {
    GameScreen game;
    /**
     * Shared by all instances; it must be filled before findRow is called.
     */
    static Entry[] entries;

    public StatTable(GameScreen screen) {
        this.game = screen;
    }

    /**
     * Scans linearly and returns the first row with the matching id, or null.
     */
    static Entry findRow(int id) {
        for (int i = 0; i < entries.length; ++i) {
            if (entries[i].id == id) {
                return entries[i];
            }
        }
        return null;
    }

    /**
     * Builds the Animation once and caches it on the row, so all templates with the same imageId
     * share one instance; a missing row throws.
     */
    Animation getAnimation(int index) {
        Entry row = findRow(BattleUnit.templates[index].imageId);
        if (row.animation == null) {
            row.animation = new Animation(row.path);
        }
        return row.animation;
    }

    int[] getStats(int index) {
        int i;
        int[] stats = null;
        // Copies the template's first six base stats, so callers can change the returned array
        // without touching the template.
        stats = new int[6];
        for (i = 0; i < stats.length; i++) {
            stats[i] = BattleUnit.templates[index].baseStats[i];
        }
        return stats;
    }

    int getTier(int index) {
        int[] stats = getStats(index);
        int max = 0;
        int ret = 0;
        // The loop starts at index 2, so the first two stats never affect the tier. Example: stats
        // 2 to 5 of 40, 70, 55 and 10 give a max of 70 and tier 1.
        for (int i = 2; i < stats.length; i++) {
            if (stats[i] > max) {
                max = stats[i];
            }
        }
        // A max of 0 fails every earlier test and ends up in tier 3, the same as a max of 95 or
        // more.
        if (max > 0 && max < 60) {
            ret = 0;
        } else if (max >= 60 && max < 80) {
            ret = 1;
        } else if (max >= 80 && max < 95) {
            ret = 2;
        } else {
            ret = 3;
        }
        return ret;
    }

}
