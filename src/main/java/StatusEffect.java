/**
 * Holds an effect type code with its amount, percent and turns, together with a static per-type
 * animation cache and two text builders. getAnimation loads each effect animation on first request
 * and keeps it in a static field until releaseAnimations releases and nulls the caches.
 * describeSelfEffect and describeEnemyEffect assemble display strings from fixed text plus the
 * effect's numbers, the enemy form adding marker characters and a trailing &.
 */
public class StatusEffect {
    /**
     * Lazily loaded animation caches: getAnimation fills twelve of these seventeen fields, and
     * releaseAnimations releases and nulls all seventeen.
     */
    static Animation freezeAnim = null;
    static Animation sleepAnim = null;
    static Animation poisonAnim = null;
    static Animation blindAnim = null;
    static Animation healAnim = null;
    static Animation defenseUpAnim = null;
    static Animation strengthUpAnim = null;
    static Animation strengthDownAnim = null;
    static Animation defenseDownAnim = null;
    static Animation slowAnim = null;
    static Animation confuseAnim = null;
    static Animation burnAnim = null;
    static Animation innerPowerUpAnim = null;
    static Animation agilityUpAnim = null;
    static Animation agilityDownAnim = null;
    static Animation curseAnim = null;
    static Animation sacrificeAnim = null;
    /**
     * Type codes stored in type; getAnimation and both describe methods have no case for 26 to 32,
     * and SPECIAL_DAMAGE, the constructor's default of 0, has text only in describeEnemyEffect.
     */
    static final int SPECIAL_DAMAGE = 0;
    static final int STRENGTH_UP = 1;
    static final int AGILITY_UP = 2;
    static final int SLEEP = 3;
    static final int FREEZE = 4;
    static final int POISON = 5;
    static final int HEAL = 6;
    static final int DEFENSE_UP = 7;
    static final int INNER_POWER_UP = 8;
    static final int SACRIFICE = 9;
    static final int ATTACK_BOOST = 10;
    static final int STRENGTH_DOWN = 18;
    static final int DEFENSE_DOWN = 19;
    static final int AGILITY_DOWN = 22;
    public static final int BLIND = 26;
    public static final int SILENCE = 27;
    public static final int CURSE = 28;
    public static final int CHARM = 29;
    public static final int TAUNT = 30;
    public static final int REVIVE = 31;
    public static final int SHIELD = 32;
    int type;
    /**
     * amount feeds the SPECIAL_DAMAGE text and, in describeEnemyEffect, HEAL and ATTACK_BOOST; the
     * self descriptions of those two use percent instead.
     */
    int amount;
    int percent;
    /**
     * Turn count shown by the timed types such as SLEEP, FREEZE, POISON and the up and down
     * changes.
     */
    int turns;
    int chance;
    boolean landed;

    public StatusEffect() {
        type = 0;
        landed = false;
    }

    /**
     * Returns the cached animation for an effect type and loads it on first use. Type 10 has no
     * animation and returns null. Any unlisted type returns freezeAnim as it stands, which is null
     * until type 4 has been requested.
     */
    static Animation getAnimation(int type) {
        // Each cache loads once from its resource path; later calls return the same object until
        // releaseAnimations nulls it, after which the next call loads it again.
        switch (type) {
            case STRENGTH_UP:
                if (strengthUpAnim == null)
                    strengthUpAnim = new Animation("/state/powerup.ani");
                return strengthUpAnim;

            case AGILITY_UP:
                if (agilityUpAnim == null)
                    agilityUpAnim = new Animation("/state/speedup.ani");
                return agilityUpAnim;

            case SLEEP:
                if (sleepAnim == null)
                    sleepAnim = new Animation("/state/sleep.ani");
                return sleepAnim;

            case FREEZE:
                if (freezeAnim == null)
                    freezeAnim = new Animation("/state/bingdong.ani");
                return freezeAnim;

            case POISON:
                if (poisonAnim == null)
                    poisonAnim = new Animation("/state/zhongdu.ani");
                return poisonAnim;

            case HEAL:
                if (healAnim == null)
                    healAnim = new Animation("/state/cure.ani");
                return healAnim;

            case DEFENSE_UP:
                if (defenseUpAnim == null)
                    defenseUpAnim = new Animation("/state/defendup.ani");
                return defenseUpAnim;

            case INNER_POWER_UP:
                if (innerPowerUpAnim == null)
                    innerPowerUpAnim = new Animation("/state/tecup.ani");
                return innerPowerUpAnim;

            case SACRIFICE:
                if (sacrificeAnim == null)
                    sacrificeAnim = new Animation("/state/killsel.ani");
                return sacrificeAnim;

            case ATTACK_BOOST:
                return null;

            case STRENGTH_DOWN:
                if (strengthDownAnim == null)
                    strengthDownAnim = new Animation("/state/liliang.ani");
                return strengthDownAnim;

            case DEFENSE_DOWN:
                if (defenseDownAnim == null)
                    defenseDownAnim = new Animation("/state/fangyu.ani");
                return defenseDownAnim;

            case AGILITY_DOWN:
                if (agilityDownAnim == null)
                    agilityDownAnim = new Animation("/state/minjie.ani");
                return agilityDownAnim;

            default:
                return freezeAnim;
        }
    }

    static void releaseAnimations() {
        // Each cache is released only when loaded and then nulled, so calling this twice is
        // harmless and the next getAnimation reloads.
        if (freezeAnim != null)
            Animation.release(freezeAnim);
        if (sacrificeAnim != null)
            Animation.release(sacrificeAnim);
        sacrificeAnim = null;
        if (sleepAnim != null)
            Animation.release(sleepAnim);
        sleepAnim = null;
        // freezeAnim is nulled here, after the other releases, rather than next to its own
        // release. The result is the same.
        freezeAnim = null;
        if (poisonAnim != null)
            Animation.release(poisonAnim);
        poisonAnim = null;
        if (blindAnim != null)
            Animation.release(blindAnim);
        blindAnim = null;
        if (healAnim != null)
            Animation.release(healAnim);
        healAnim = null;
        if (defenseUpAnim != null)
            Animation.release(defenseUpAnim);
        defenseUpAnim = null;
        if (strengthUpAnim != null)
            Animation.release(strengthUpAnim);
        strengthUpAnim = null;
        if (strengthDownAnim != null)
            Animation.release(strengthDownAnim);
        strengthDownAnim = null;
        if (defenseDownAnim != null)
            Animation.release(defenseDownAnim);
        defenseDownAnim = null;
        if (slowAnim != null)
            Animation.release(slowAnim);
        slowAnim = null;
        if (confuseAnim != null)
            Animation.release(confuseAnim);
        confuseAnim = null;
        if (burnAnim != null)
            Animation.release(burnAnim);
        burnAnim = null;
        if (innerPowerUpAnim != null)
            Animation.release(innerPowerUpAnim);
        innerPowerUpAnim = null;
        if (agilityUpAnim != null)
            Animation.release(agilityUpAnim);
        agilityUpAnim = null;
        if (agilityDownAnim != null)
            Animation.release(agilityDownAnim);
        agilityDownAnim = null;
        if (curseAnim != null)
            Animation.release(curseAnim);
        curseAnim = null;
    }

    /**
     * Builds the text for the effect on its user; any type without a case, SPECIAL_DAMAGE
     * included, returns the empty string.
     */
    static String describeSelfEffect(StatusEffect effect) {
        String s = "";
        switch (effect.type) {
            case STRENGTH_UP:
                // Layout shared by AGILITY_UP, DEFENSE_UP, INNER_POWER_UP and the three down
                // types: prefix, percent, "%,", turns, suffix, so percent 20 and turns 3 give the
                // prefix, then 20%,3, then the suffix.
                s = (new StringBuffer("\u589e\u52a0\u529b\u91cf")).append(effect.percent).append("%,").append(effect.turns).append("\u56de\u5408").toString();
                break;

            case AGILITY_UP:
                s = (new StringBuffer("\u589e\u52a0\u654f\u6377")).append(effect.percent).append("%,").append(effect.turns).append("\u56de\u5408").toString();
                break;

            case SLEEP:
                // SLEEP and FREEZE carry only turns; percent is not shown.
                s = (new StringBuffer("\u50ac\u7720")).append(effect.turns).append("\u56de\u5408\u4e0d\u53ef\u884c\u52a8").toString();
                break;

            case FREEZE:
                s = (new StringBuffer("\u51b0\u51bb")).append(effect.turns).append("\u56de\u5408\u4e0d\u53ef\u884c\u52a8").toString();
                break;

            case POISON:
                // POISON shows turns first and percent last, followed by a % sign.
                s = (new StringBuffer("\u4e2d\u6bd2")).append(effect.turns).append("\u56de\u5408\uff0c\u6bcf\u56de\u5408\u635f\u8017\u4f53\u529b").append(effect.percent).append("%").toString();
                break;

            case HEAL:
                // HEAL shows percent with no % sign after it.
                s = "\u56de\u590d\u4f53\u529b".concat(String.valueOf(effect.percent));
                break;

            case DEFENSE_UP:
                s = (new StringBuffer("\u589e\u52a0\u5185\u5916\u529f\u9632\u5fa1")).append(effect.percent).append("%,").append(effect.turns).append("\u56de\u5408").toString();
                break;

            case INNER_POWER_UP:
                s = (new StringBuffer("\u589e\u52a0\u5185\u529f")).append(effect.percent).append("%,").append(effect.turns).append("\u56de\u5408").toString();
                break;

            case SACRIFICE:
                // Fixed text with no numbers.
                s = "\u727a\u7272\u81ea\u5df1\uff0c\u6362\u6765\u961f\u53cb\u72b6\u6001\u5168\u6ee1";
                break;

            case ATTACK_BOOST:
                // ATTACK_BOOST shows percent and no turns.
                s = (new StringBuffer("\u63d0\u5347\u529b\u91cf")).append(effect.percent).append("%\u8fdb\u884c\u653b\u51fb").toString();
                break;

            case STRENGTH_DOWN:
                s = (new StringBuffer("\u964d\u4f4e\u529b\u91cf")).append(effect.percent).append("%,").append(effect.turns).append("\u56de\u5408").toString();
                break;

            case DEFENSE_DOWN:
                s = (new StringBuffer("\u964d\u4f4e\u9632\u5fa1")).append(effect.percent).append("%,").append(effect.turns).append("\u56de\u5408").toString();
                break;

            case AGILITY_DOWN:
                s = (new StringBuffer("\u964d\u4f4e\u654f\u6377")).append(effect.percent).append("%,").append(effect.turns).append("\u56de\u5408").toString();
                break;
        }
        return s;
    }

    /**
     * Builds the enemy-side text; it embeds the characters #, $, * and / around the numbers and
     * always appends &, so an unhandled type such as AGILITY_DOWN returns just "&". DEFENSE_DOWN
     * with percent 15 and turns 2 yields *, the text, 15%,2, the closing text, / and &.
     */
    static String describeEnemyEffect(StatusEffect effect) {
        String s = "";
        switch (effect.type) {
            case SPECIAL_DAMAGE:
                // amount, not percent, is shown here, followed by "%/".
                s = (new StringBuffer("\u9020\u6210\u7279\u6280\u4f24\u5bb3\uff0c\u51cf\u5c11\u654c\u4eba\u4f53\u529b#")).append(effect.amount).append("%/").toString();
                break;

            case AGILITY_UP:
                s = (new StringBuffer("*\u589e\u52a0\u654f\u6377")).append(effect.percent).append("%,").append(effect.turns).append("\u56de\u5408\u3002/").toString();
                break;

            case SLEEP:
                // Unlike the self text, the turn count sits between # and /.
                s = (new StringBuffer("\u5e26\u6709$\u50ac\u7720\u6548\u679c/,\u654c\u4eba#")).append(effect.turns).append("/\u56de\u5408\u4e0d\u53ef\u884c\u52a8,\u88ab\u653b\u51fb\u540e\u590d\u539f\u3002").toString();
                break;

            case FREEZE:
                s = (new StringBuffer("\u5e26\u6709*\u51b0\u51bb\u6548\u679c/\uff0c\u654c\u4eba#")).append(effect.turns).append("/\u56de\u5408\u4e0d\u53ef\u884c\u52a8\u3002").toString();
                break;

            case POISON:
                // Both numbers sit between # and /, percent with a % before the /.
                s = (new StringBuffer("\u5e26\u6709$\u65bd\u6bd2\u6548\u679c/\uff0c#")).append(effect.turns).append("/\u56de\u5408,\u6bcf\u56de\u5408\u635f\u8017\u654c\u4eba\u4f53\u529b#").append(effect.percent).append("%/\u3002").toString();
                break;

            case HEAL:
                // HEAL and ATTACK_BOOST show amount after a $, where the self text uses percent.
                s = (new StringBuffer("\u56de\u590d\u4f53\u529b$")).append(effect.amount).append("/").toString();
                break;

            case DEFENSE_UP:
                s = (new StringBuffer("*\u589e\u52a0\u5185\u5916\u529f\u9632\u5fa1\u529b")).append(effect.percent).append("%,").append(effect.turns).append("\u56de\u5408\u3002/").toString();
                break;

            case INNER_POWER_UP:
                s = (new StringBuffer("*\u589e\u52a0\u5185\u529f")).append(effect.percent).append("%,").append(effect.turns).append("\u56de\u5408\u3002/").toString();
                break;

            case SACRIFICE:
                s = "\u727a\u7272\u81ea\u5df1$/\uff0c\u961f\u53cb\u4f53\u529b\u5168\u6ee1\u3002";
                break;

            case ATTACK_BOOST:
                s = (new StringBuffer("\u63d0\u5347\u81ea\u8eab\u529b\u91cf$")).append(effect.amount).append("/%\uff0c\u8fdb\u884c\u653b\u51fb").toString();
                break;

            case STRENGTH_DOWN:
                s = (new StringBuffer("*\u964d\u4f4e\u529b\u91cf")).append(effect.percent).append("%,").append(effect.turns).append("\u56de\u5408\u3002/").toString();
                break;

            case DEFENSE_DOWN:
                s = (new StringBuffer("*\u964d\u4f4e\u9632\u5fa1\u529b")).append(effect.percent).append("%,").append(effect.turns).append("\u56de\u5408\u3002/").toString();
                break;
        }
        return (new StringBuffer(String.valueOf(s))).append("&").toString();
    }
}
