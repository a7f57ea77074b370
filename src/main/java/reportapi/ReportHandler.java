package reportapi;

/**
 * Marks the object that answers device report requests (IdentityProvider).
 */
public interface ReportHandler {
}
