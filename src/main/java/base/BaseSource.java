package base;

/**
 * Common supertype of the text sources.
 */
public abstract class BaseSource {
}
