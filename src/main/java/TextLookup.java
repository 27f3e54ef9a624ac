/**
 * Reads skill text and cost through Skill.findSkill, which returns null for an unknown id.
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
        TaskEntry entry = Skill.findSkill(id);
        return entry.name;
    }

    int lookupCost(int id) {
        TaskEntry entry = Skill.findSkill(id);
        return entry.switchId;
    }

    String lookupDescription(int id) {
        TaskEntry entry = Skill.findSkill(id);
        return entry.intro;
    }

}
