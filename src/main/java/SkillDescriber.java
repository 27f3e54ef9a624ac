/**
 * Reads fields of Slot2 entries found by SpriteLayout.findEntry.
 */
public class SkillDescriber {
    GameScreen game;
    static Slot2[] slots = null;

    public SkillDescriber(GameScreen screen) {
        this.game = screen;
    }

    /**
     * Only getCost checks for a missing entry; the other getters throw on an unknown id.
     */
    int getValue(int id) {
        Slot2 slot = SpriteLayout.findEntry(id);
        Object slot2 = null;
        return slot.value;
    }

    int getRank(int id) {
        Slot2 slot = SpriteLayout.findEntry(id);
        Object slot2 = null;
        return slot.rank;
    }

    int getPrice(int id) {
        Slot2 slot = SpriteLayout.findEntry(id);
        return slot.amount;
    }

    int getType(int id) {
        Slot2 slot = SpriteLayout.findEntry(id);
        return slot.type;
    }

    int getLevel(int id) {
        Slot2 slot = SpriteLayout.findEntry(id);
        return slot.level;
    }

    int getUnlockLevel(int id) {
        Slot2 slot = SpriteLayout.findEntry(id);
        return slot.flag;
    }

    String getDescription(int id) {
        String lastLabel = "";
        Slot2 slot = SpriteLayout.findEntry(id);
        lastLabel = slot.description;
        slot = null;
        return lastLabel;
    }

    String getLabel(int id) {
        String lastLabel = "";
        Slot2 slot = SpriteLayout.findEntry(id);
        return slot.label;
    }

    /**
     * Returns 0 when no entry exists for the id, so zero cannot tell a free entry from an absent
     * one.
     */
    int getCost(int id) {
        Slot2 slot = SpriteLayout.findEntry(id);
        if (slot == null) {
            return 0;
        }
        int cost = slot.cost;
        slot = null;
        return cost;
    }


    /**
     * Builds text as name, "&", cost label "#" cost "/", "&", then the effect text; the separators
     * are read by the display code.
     */
    String buildDescription(int id) {
        String prefix = "技能描述： ";
        Slot2 slot = SpriteLayout.findEntry(id);
        int rank = getRank(id);
        prefix = String.valueOf(slot.name) + "&";
        String suffix = "";
        // a rank of 0 means the skill uses spirit energy, shown as a cost of 5
        String Rank;
        if (rank == 0) {
            Rank = "消耗灵气#";
            rank = 5;
        }
        else {
            Rank = "消耗内力#";
        }

        prefix = prefix + Rank + rank + "/";
        // The Slot2 fields are mapped onto differently named StatusEffect fields, e.g. price
        // becomes turns and unlockLevel becomes percent; keep this mapping when editing either
        // class.
        StatusEffect eff = new StatusEffect();
        eff.turns = slot.amount;
        eff.percent = slot.flag;
        eff.type = slot.value;
        eff.extra = slot.type;
        eff.amount = slot.level;
        prefix = prefix + "&" + StatusEffect.describeEnemyEffect(eff);
        eff = null;
        slot = null;
        return prefix;
    }

}
