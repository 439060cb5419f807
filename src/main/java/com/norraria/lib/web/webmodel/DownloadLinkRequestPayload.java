/*
 * Requests a download link for one resource. The constructor wraps the id in a one-element list,
 * and streaming stays false unless setStreaming is called.
 */
package com.norraria.lib.web.webmodel;

import java.util.ArrayList;
import java.util.List;

public class DownloadLinkRequestPayload extends BaseRequestPayload
{
  private static final long serialVersionUID = 1L;
  private List<String> resource_ids;
  /**
   * Defaults to false as a plain Java field, and no constructor sets it.
   */
  private boolean streaming;
  
  public DownloadLinkRequestPayload(String resourceId)
  {
    this.resource_ids = new ArrayList<>();
    this.resource_ids.add(resourceId);
  }
  
  public List<String> getResource_ids()
  {
    return this.resource_ids;
  }
  
  public void setResource_ids(List<String> resource_ids)
  {
    this.resource_ids = resource_ids;
  }
  
  public boolean isStreaming()
  {
    return this.streaming;
  }
  
  public void setStreaming(boolean streaming)
  {
    this.streaming = streaming;
  }
}
