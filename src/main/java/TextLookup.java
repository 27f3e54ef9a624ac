/**
 * Reads task text and switch id through Skill.findTask, which returns null for an unknown id.
 */
public class TextLookup {
    GameScreen game;

    public TextLookup(GameScreen screen) {
        this.game = screen;
    }

    /**
     * An id with no matching entry throws NullPointerException here.
     */
    String lookupName(int id) {
        TaskEntry entry = Skill.findTask(id);
        return entry.name;
    }

    int lookupSwitchId(int id) {
        TaskEntry entry = Skill.findTask(id);
        return entry.switchId;
    }

    String lookupDescription(int id) {
        TaskEntry entry = Skill.findTask(id);
        return entry.intro;
    }

}
