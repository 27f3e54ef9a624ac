/**
 * Plain holder of a skill id, its name and an Animation.
 */
public class SkillSlot {
    int skillId;
    String name;
    Animation animation;
}
