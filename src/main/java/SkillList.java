/*
 * Holds an entry id together with the Vector of skills and the ChannelState it was constructed
 * with.
 */
import java.util.Vector;

public class SkillList extends BaseEntry {
    Vector skills = null;
    ChannelState channel = null;

    SkillList(int id, Vector skills, ChannelState channel) {
        super(id);
        this.skills = skills;
        this.channel = channel;
    }
}
