package reportmodel;

/**
 * The reply to a device report: success, the result code and the values the server sent back.
 */
public final class ResponseInfo {
    public boolean success;
    public String resultCode;
    public String apdid;
    public String apdidToken;
    public String dynamicKey;
    public String timeInterval;
    public String webrtcUrl;
    public String extra;
    public String drmPrimary;
    public String drmSecondary;
    public String apseDegrade;
}
