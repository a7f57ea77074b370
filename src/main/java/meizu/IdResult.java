package meizu;

/**
 * One answer of the Meizu provider: code 1000 means success.
 */
public final class IdResult {
    public String value;
    public int code;
    public long expiresAt;
}
