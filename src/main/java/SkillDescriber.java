/**
 * Reads fields of MagicData entries found by SpriteLayout.findMagic.
 */
public class SkillDescriber {
    GameScreen game;
    static MagicData[] magics = null;

    public SkillDescriber(GameScreen screen) {
        this.game = screen;
    }

    /**
     * Only getTargetType checks for a missing entry; the other getters throw on an unknown id.
     */
    int getEffectType(int id) {
        MagicData magic = SpriteLayout.findMagic(id);
        return magic.effectType;
    }

    int getMpCost(int id) {
        MagicData magic = SpriteLayout.findMagic(id);
        return magic.mpCost;
    }

    int getTurns(int id) {
        MagicData magic = SpriteLayout.findMagic(id);
        return magic.turns;
    }

    int getChance(int id) {
        MagicData magic = SpriteLayout.findMagic(id);
        return magic.chance;
    }

    int getPower(int id) {
        MagicData magic = SpriteLayout.findMagic(id);
        return magic.power;
    }

    int getPercent(int id) {
        MagicData magic = SpriteLayout.findMagic(id);
        return magic.percent;
    }

    String getScript(int id) {
        String script = "";
        MagicData magic = SpriteLayout.findMagic(id);
        script = magic.script;
        magic = null;
        return script;
    }

    String getName(int id) {
        MagicData magic = SpriteLayout.findMagic(id);
        return magic.name;
    }

    /**
     * Returns 0 when no entry exists for the id, so zero cannot tell a free entry from an absent
     * one.
     */
    int getTargetType(int id) {
        MagicData magic = SpriteLayout.findMagic(id);
        if (magic == null) {
            return 0;
        }
        int targetType = magic.targetType;
        magic = null;
        return targetType;
    }


    /**
     * Builds text as intro, "&", cost label "#" cost "/", "&", then the effect text; the separators
     * are read by the display code.
     */
    String buildDescription(int id) {
        String prefix = "技能描述： ";
        MagicData magic = SpriteLayout.findMagic(id);
        int mpCost = getMpCost(id);
        prefix = String.valueOf(magic.intro) + "&";
        // an mpCost of 0 means the skill uses spirit energy, shown as a cost of 5
        String costLabel;
        if (mpCost == 0) {
            costLabel = "消耗灵气#";
            mpCost = 5;
        }
        else {
            costLabel = "消耗内力#";
        }

        prefix = prefix + costLabel + mpCost + "/";
        // The MagicData fields are mapped onto differently named StatusEffect fields, e.g.
        // effectType becomes type and power becomes amount; keep this mapping when editing either
        // class.
        StatusEffect eff = new StatusEffect();
        eff.turns = magic.turns;
        eff.percent = magic.percent;
        eff.type = magic.effectType;
        eff.chance = magic.chance;
        eff.amount = magic.power;
        prefix = prefix + "&" + StatusEffect.describeEnemyEffect(eff);
        eff = null;
        magic = null;
        return prefix;
    }

}
