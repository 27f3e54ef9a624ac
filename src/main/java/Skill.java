/**
 * Skill wrapper with static lookup over the entries table.
 */
public class Skill {
    GameScreen game;
    int taskId = -1;
    boolean finished = false;
    boolean allFinished = false;
    static TaskEntry[] entries = null;

    public Skill(GameScreen screen, int taskId) {
        this.game = screen;
        this.taskId = taskId;
        this.finished = false;
        this.allFinished = false;
    }

    static String lookupName(int index, GameScreen yScreen) {
        TextLookup look = new TextLookup(yScreen);
        String ret = look.lookupName(index);
        look = null;
        return ret;
    }

    static int lookupCost(int index, GameScreen yScreen) {
        TextLookup look = new TextLookup(yScreen);
        int ret = look.lookupCost(index);
        look = null;
        return ret;
    }

    static String lookupDescription(int index, GameScreen yScreen) {
        TextLookup look = new TextLookup(yScreen);
        String ret = look.lookupDescription(index);
        look = null;
        return ret;
    }

    /**
     * Linear search by id; returns null when no entry matches, and throws if entries is not
     * loaded.
     */
    static TaskEntry findSkill(int skill) {
        for (int i = 0; i < entries.length; i++) {
            if (entries[i].id == skill) {
                return entries[i];
            }
        }
        return null;
    }

    /**
     * Ids are returned in table order.
     */
    static int[] allSkillIds() {
        int[] ids = new int[entries.length];
        for (int i = 0; i < entries.length; i++) {
            ids[i] = entries[i].id;
        }

        return ids;
    }
}
