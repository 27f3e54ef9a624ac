/**
 * Pairs an id and a resource path with the animation loaded from it.
 */
public class Entry {
    int id;
    String path;
    Animation animation;
}
