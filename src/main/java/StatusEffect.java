/**
 * Per-effect data plus a cache of shared status animations, loaded on first request and freed
 * together by releaseAnimations.
 */
public class StatusEffect {
    static Animation FreezeAnim = null;
    static Animation SleepAnim = null;
    static Animation PoisonAnim = null;
    static Animation BlindAnim = null;
    static Animation HealAnim = null;
    static Animation DefenseUpAnim = null;
    static Animation StrengthUpAnim = null;
    static Animation StrengthDownAnim = null;
    static Animation DefenseDownAnim = null;
    static Animation SlowAnim = null;
    static Animation ConfuseAnim = null;
    static Animation BurnAnim = null;
    static Animation InnerPowerUpAnim = null;
    static Animation AgilityUpAnim = null;
    static Animation AgilityDownAnim = null;
    static Animation CurseAnim = null;
    static Animation SacrificeAnim = null;
    /**
     * Effect type codes. They match the case labels in getAnimation and the describe methods, so
     * renumbering one means changing all three.
     */
    static final int SPECIAL_DAMAGE = 0;
    static final int STRENGTH_UP = 1;
    static final int AGILITY_UP = 2;
    static final int STUN = 3;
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
    int amount;
    int percent;
    int turns;
    int extra;
    boolean skipped;

    public StatusEffect() {
        type = 0;
        skipped = false;
    }

    /**
     * Returns the cached animation for an effect type and loads it on first use. Type 10 has no
     * animation and returns null. Any unlisted type returns FreezeAnim as it stands, which is null
     * until type 4 has been requested.
     */
    static Animation getAnimation(int i) {
        switch (i) {
            case 1: // '\001'
                if (StrengthUpAnim == null)
                    StrengthUpAnim = new Animation("/state/powerup.ani");
                return StrengthUpAnim;

            case 2: // '\002'
                if (AgilityUpAnim == null)
                    AgilityUpAnim = new Animation("/state/speedup.ani");
                return AgilityUpAnim;

            case 3: // '\003'
                if (SleepAnim == null)
                    SleepAnim = new Animation("/state/sleep.ani");
                return SleepAnim;

            case 4: // '\004'
                if (FreezeAnim == null)
                    FreezeAnim = new Animation("/state/bingdong.ani");
                return FreezeAnim;

            case 5: // '\005'
                if (PoisonAnim == null)
                    PoisonAnim = new Animation("/state/zhongdu.ani");
                return PoisonAnim;

            case 6: // '\006'
                if (HealAnim == null)
                    HealAnim = new Animation("/state/cure.ani");
                return HealAnim;

            case 7: // '\007'
                if (DefenseUpAnim == null)
                    DefenseUpAnim = new Animation("/state/defendup.ani");
                return DefenseUpAnim;

            case 8: // '\b'
                if (InnerPowerUpAnim == null)
                    InnerPowerUpAnim = new Animation("/state/tecup.ani");
                return InnerPowerUpAnim;

            case 9: // '\t'
                if (SacrificeAnim == null)
                    SacrificeAnim = new Animation("/state/killsel.ani");
                return SacrificeAnim;

            case 10: // '\n'
                return null;

            case 18: // '\022'
                if (StrengthDownAnim == null)
                    StrengthDownAnim = new Animation("/state/liliang.ani");
                return StrengthDownAnim;

            case 19: // '\023'
                if (DefenseDownAnim == null)
                    DefenseDownAnim = new Animation("/state/fangyu.ani");
                return DefenseDownAnim;

            case 22: // '\026'
                if (AgilityDownAnim == null)
                    AgilityDownAnim = new Animation("/state/minjie.ani");
                return AgilityDownAnim;

            // Unlisted types share the freeze slot without loading it, so callers can get null
            // here.
            default:
                return FreezeAnim;
        }
    }

    /**
     * Releases every cached animation and nulls its slot, so the next getAnimation call reloads
     * from the resource. Slots that were never loaded are skipped by the null checks.
     */
    static void releaseAnimations() {
        if (FreezeAnim != null)
            Animation.release(FreezeAnim);
        if (SacrificeAnim != null)
            Animation.release(SacrificeAnim);
        SacrificeAnim = null;
        if (SleepAnim != null)
            Animation.release(SleepAnim);
        SleepAnim = null;
        // FreezeAnim is nulled here, after the other releases, rather than next to its own
        // release. The result is the same.
        FreezeAnim = null;
        if (PoisonAnim != null)
            Animation.release(PoisonAnim);
        PoisonAnim = null;
        if (BlindAnim != null)
            Animation.release(BlindAnim);
        BlindAnim = null;
        if (HealAnim != null)
            Animation.release(HealAnim);
        HealAnim = null;
        if (DefenseUpAnim != null)
            Animation.release(DefenseUpAnim);
        DefenseUpAnim = null;
        if (StrengthUpAnim != null)
            Animation.release(StrengthUpAnim);
        StrengthUpAnim = null;
        if (StrengthDownAnim != null)
            Animation.release(StrengthDownAnim);
        StrengthDownAnim = null;
        if (DefenseDownAnim != null)
            Animation.release(DefenseDownAnim);
        DefenseDownAnim = null;
        if (SlowAnim != null)
            Animation.release(SlowAnim);
        SlowAnim = null;
        if (ConfuseAnim != null)
            Animation.release(ConfuseAnim);
        ConfuseAnim = null;
        if (BurnAnim != null)
            Animation.release(BurnAnim);
        BurnAnim = null;
        if (InnerPowerUpAnim != null)
            Animation.release(InnerPowerUpAnim);
        InnerPowerUpAnim = null;
        if (AgilityUpAnim != null)
            Animation.release(AgilityUpAnim);
        AgilityUpAnim = null;
        if (AgilityDownAnim != null)
            Animation.release(AgilityDownAnim);
        AgilityDownAnim = null;
        if (CurseAnim != null)
            Animation.release(CurseAnim);
        CurseAnim = null;
    }

    /**
     * Builds the caller-side description from percent and turns, for example STRENGTH_UP with
     * percent 20 and turns 3 gives the prefix, "20%,3", then the turn suffix. Types with no case,
     * including SPECIAL_DAMAGE, give an empty string.
     */
    static String describeSelfEffect(StatusEffect effect) {
        String s = "";
        switch (effect.type) {
            case STRENGTH_UP:
                s = (new StringBuffer("\u589e\u52a0\u529b\u91cf")).append(effect.percent).append("%,").append(effect.turns).append("\u56de\u5408").toString();
                break;

            case AGILITY_UP:
                s = (new StringBuffer("\u589e\u52a0\u654f\u6377")).append(effect.percent).append("%,").append(effect.turns).append("\u56de\u5408").toString();
                break;

            case STUN:
                s = (new StringBuffer("\u50ac\u7720")).append(effect.turns).append("\u56de\u5408\u4e0d\u53ef\u884c\u52a8").toString();
                break;

            case FREEZE:
                s = (new StringBuffer("\u51b0\u51bb")).append(effect.turns).append("\u56de\u5408\u4e0d\u53ef\u884c\u52a8").toString();
                break;

            case POISON:
                s = (new StringBuffer("\u4e2d\u6bd2")).append(effect.turns).append("\u56de\u5408\uff0c\u6bcf\u56de\u5408\u635f\u8017\u4f53\u529b").append(effect.percent).append("%").toString();
                break;

            case HEAL:
                // Only percent is appended here, with no turn count.
                s = "\u56de\u590d\u4f53\u529b".concat(String.valueOf(String.valueOf(effect.percent)));
                break;

            case DEFENSE_UP:
                s = (new StringBuffer("\u589e\u52a0\u5185\u5916\u529f\u9632\u5fa1")).append(effect.percent).append("%,").append(effect.turns).append("\u56de\u5408").toString();
                break;

            case INNER_POWER_UP:
                s = (new StringBuffer("\u589e\u52a0\u5185\u529f")).append(effect.percent).append("%,").append(effect.turns).append("\u56de\u5408").toString();
                break;

            case SACRIFICE:
                s = "\u727a\u7272\u81ea\u5df1\uff0c\u6362\u6765\u961f\u53cb\u72b6\u6001\u5168\u6ee1";
                break;

            case ATTACK_BOOST:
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
     * Builds the target-side description. The '#', '$', '*', '/' characters inside the text are
     * kept as markers for whatever renders the string, so changing them changes the output.
     * Unlisted types, including AGILITY_DOWN, give an empty body. The result always ends with '&',
     * even when empty.
     */
    static String describeEnemyEffect(StatusEffect effect) {
        String s = "";
        switch (effect.type) {
            case SPECIAL_DAMAGE:
                // amount, not percent, is shown before the '%' here and in the HEAL and
                // ATTACK_BOOST cases.
                s = (new StringBuffer("\u9020\u6210\u7279\u6280\u4f24\u5bb3\uff0c\u51cf\u5c11\u654c\u4eba\u4f53\u529b#")).append(effect.amount).append("%/").toString();
                break;

            case AGILITY_UP:
                s = (new StringBuffer("*\u589e\u52a0\u654f\u6377")).append(effect.percent).append("%,").append(effect.turns).append("\u56de\u5408\u3002/").toString();
                break;

            case STUN:
                s = (new StringBuffer("\u5e26\u6709$\u50ac\u7720\u6548\u679c/,\u654c\u4eba#")).append(effect.turns).append("/\u56de\u5408\u4e0d\u53ef\u884c\u52a8,\u88ab\u653b\u51fb\u540e\u590d\u539f\u3002").toString();
                break;

            case FREEZE:
                s = (new StringBuffer("\u5e26\u6709*\u51b0\u51bb\u6548\u679c/\uff0c\u654c\u4eba#")).append(effect.turns).append("/\u56de\u5408\u4e0d\u53ef\u884c\u52a8\u3002").toString();
                break;

            case POISON:
                s = (new StringBuffer("\u5e26\u6709$\u65bd\u6bd2\u6548\u679c/\uff0c#")).append(effect.turns).append("/\u56de\u5408,\u6bcf\u56de\u5408\u635f\u8017\u654c\u4eba\u4f53\u529b#").append(effect.percent).append("%/\u3002").toString();
                break;

            case HEAL:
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
        // The trailing '&' is appended to every result, so an unknown type yields just "&".
        return (new StringBuffer(String.valueOf(String.valueOf(s)))).append("&").toString();
    }
}
