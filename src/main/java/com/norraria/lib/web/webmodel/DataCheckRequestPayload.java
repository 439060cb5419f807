/*
 * Wraps a single key in a list for a data-check request. The constructor always builds a
 * one-element list, and the setter can put any list in its place.
 */
package com.norraria.lib.web.webmodel;

import java.util.ArrayList;
import java.util.List;

public class DataCheckRequestPayload extends BaseRequestPayload
{
  private static final long serialVersionUID = 1L;
  private List<String> check_keys;
  
  public DataCheckRequestPayload(String key)
  {
    this.check_keys = new ArrayList<>();
    this.check_keys.add(key);
  }
  
  public List<String> getCheck_keys()
  {
    return this.check_keys;
  }
  
  public void setCheck_keys(List<String> check_keys)
  {
    this.check_keys = check_keys;
  }
}
