/*
 * Plain mutable request record with string fields and two maps, filled directly through its public
 * fields.
 */
package model;

import java.util.Map;

public final class RequestInfo
{
  public String key;
  public String name;
  public String type;
  public String value;
  public String label;
  public Map extras;
  public String summary;
  public String os;
  public String rpcVersion;
  public String apdid;
  public String apdidToken;
  public String umidToken;
  public String dynamicKey;
  public Map<String, String> deviceData;
  public RequestInfo() {}
}
