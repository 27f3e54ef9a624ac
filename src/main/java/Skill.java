/**
 * A taken task (task.txt entry) with its finished flags, plus static lookup over the entries table.
 */
public class Skill {
    GameScreen game;
    /**
     * Starts at -1 until a task is assigned; the constructor always overwrites it.
     */
    int taskId = -1;
    boolean finished = false;
    boolean allFinished = false;
    /**
     * Shared by every instance and by the static helpers. findTask and allTaskIds read it without
     * a null check, so it must be loaded before either one runs.
     */
    static TaskEntry[] entries = null;

    public Skill(GameScreen screen, int taskId) {
        this.game = screen;
        this.taskId = taskId;
        this.finished = false;
        this.allFinished = false;
    }

    /**
     * Each lookup creates a short-lived TextLookup. For an unknown id, findTask returns null and
     * the TextLookup call then throws.
     */
    static String lookupName(int id, GameScreen screen) {
        TextLookup look = new TextLookup(screen);
        String ret = look.lookupName(id);
        look = null;
        return ret;
    }

    static int lookupSwitchId(int id, GameScreen screen) {
        TextLookup look = new TextLookup(screen);
        int ret = look.lookupSwitchId(id);
        look = null;
        return ret;
    }

    static String lookupDescription(int id, GameScreen screen) {
        TextLookup look = new TextLookup(screen);
        String ret = look.lookupDescription(id);
        look = null;
        return ret;
    }

    /**
     * Scans the table in order: with duplicate ids the first match wins, and an absent id gives
     * null.
     */
    static TaskEntry findTask(int id) {
        for (int i = 0; i < entries.length; i++) {
            if (entries[i].id == id) {
                return entries[i];
            }
        }
        return null;
    }

    /**
     * Returns the ids in table order, duplicates included.
     */
    static int[] allTaskIds() {
        int[] ids = new int[entries.length];
        for (int i = 0; i < entries.length; i++) {
            ids[i] = entries[i].id;
        }

        return ids;
    }
}
