package tasks;

/**
 * The one value IdentityProvider's flow emits to each collector.
 */
public final class TagTask {
    public static final TagTask VALUE = new TagTask();

    private TagTask() {
    }
}
