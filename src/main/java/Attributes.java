/**
 * Compact stat block using short and byte fields to save memory.
 */
public final class Attributes {
    public short hp;
    public short mp;
    public short attack;
    public short defense;
    public short speed;
    public short magic;
    public byte tier;
    public byte rank;
}
