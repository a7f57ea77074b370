package model;

import java.util.Map;

/**
 * Plain holder. Every field is null after the no-arg constructor.
 */
public final class RequestInfo
{
  public String key;
  public String name;
  public String type;
  public String value;
  public String label;
  public Map extras;
  public String summary;
  public RequestInfo() {}
}
