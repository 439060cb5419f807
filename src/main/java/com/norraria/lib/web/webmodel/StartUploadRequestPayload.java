/*
 * Starts an upload for one data key. The constructor wraps the key in a one-element list, which
 * setData_keys may later replace with any list.
 */
package com.norraria.lib.web.webmodel;

import java.util.ArrayList;
import java.util.List;

public class StartUploadRequestPayload extends BaseRequestPayload
{
  private static final long serialVersionUID = 1L;
  private List<String> data_keys;
  
  public StartUploadRequestPayload(String dataKey)
  {
    this.data_keys = new ArrayList<>();
    this.data_keys.add(dataKey);
  }
  
  public List<String> getData_keys()
  {
    return this.data_keys;
  }
  
  public void setData_keys(List<String> data_keys)
  {
    this.data_keys = data_keys;
  }
}
