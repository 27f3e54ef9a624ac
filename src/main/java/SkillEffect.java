/**
 * A timed effect entry: the value it applies, how many turns it lasts, what it targets, and an
 * optional animation.
 */
public class SkillEffect extends BaseEntry {
    int value;
    int turns;
    int target;
    ChannelState effectAnim = null;
    boolean isBeneficial = false;
    boolean isRepeat = false;
    boolean isPassive;

    /**
     * Arguments are assigned in a different order from the parameter list; callers must pass
     * animation before the flags and value last.
     */
    SkillEffect(int id, int turns, int target, ChannelState animation, boolean beneficial, boolean repeat, int value, boolean passive) {
        super(id);
        this.turns = turns;
        this.target = target;
        this.isBeneficial = beneficial;
        this.isRepeat = repeat;
        this.effectAnim = animation;
        this.value = value;
        this.isPassive = passive;
    }
}
