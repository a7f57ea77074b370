package deviceinfo;

/**
 * The device record DeviceInfoHelper.getDeviceInfo fills: ids, the stored text and when it was made.
 */
public final class DeviceInfoModel {
    public String utdid;
    public String imei;
    public String token;
    public String content;
    public long timestamp;
}
