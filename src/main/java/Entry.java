/**
 * Pairs a count and label with an animation.
 */
public class Entry {
    int count;
    String label;
    Animation item;
}
