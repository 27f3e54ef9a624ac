/**
 * Reads fields of MagicData entries found by SpriteLayout.findEntry.
 */
public class SkillDescriber {
    GameScreen game;
    static MagicData[] slots = null;

    public SkillDescriber(GameScreen screen) {
        this.game = screen;
    }

    /**
     * Only getCost checks for a missing entry; the other getters throw on an unknown id.
     */
    int getValue(int id) {
        MagicData slot = SpriteLayout.findEntry(id);
        Object slot2 = null;
        return slot.effectType;
    }

    int getRank(int id) {
        MagicData slot = SpriteLayout.findEntry(id);
        Object slot2 = null;
        return slot.mpCost;
    }

    int getPrice(int id) {
        MagicData slot = SpriteLayout.findEntry(id);
        return slot.turns;
    }

    int getType(int id) {
        MagicData slot = SpriteLayout.findEntry(id);
        return slot.chance;
    }

    int getLevel(int id) {
        MagicData slot = SpriteLayout.findEntry(id);
        return slot.power;
    }

    int getUnlockLevel(int id) {
        MagicData slot = SpriteLayout.findEntry(id);
        return slot.percent;
    }

    String getDescription(int id) {
        String lastLabel = "";
        MagicData slot = SpriteLayout.findEntry(id);
        lastLabel = slot.script;
        slot = null;
        return lastLabel;
    }

    String getLabel(int id) {
        String lastLabel = "";
        MagicData slot = SpriteLayout.findEntry(id);
        return slot.name;
    }

    /**
     * Returns 0 when no entry exists for the id, so zero cannot tell a free entry from an absent
     * one.
     */
    int getCost(int id) {
        MagicData slot = SpriteLayout.findEntry(id);
        if (slot == null) {
            return 0;
        }
        int cost = slot.targetType;
        slot = null;
        return cost;
    }


    /**
     * Builds text as name, "&", cost label "#" cost "/", "&", then the effect text; the separators
     * are read by the display code.
     */
    String buildDescription(int id) {
        String prefix = "技能描述： ";
        MagicData slot = SpriteLayout.findEntry(id);
        int rank = getRank(id);
        prefix = String.valueOf(slot.intro) + "&";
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
        // The MagicData fields are mapped onto differently named StatusEffect fields, e.g. price
        // becomes turns and unlockLevel becomes percent; keep this mapping when editing either
        // class.
        StatusEffect eff = new StatusEffect();
        eff.turns = slot.turns;
        eff.percent = slot.percent;
        eff.type = slot.effectType;
        eff.extra = slot.chance;
        eff.amount = slot.power;
        prefix = prefix + "&" + StatusEffect.describeEnemyEffect(eff);
        eff = null;
        slot = null;
        return prefix;
    }

}
