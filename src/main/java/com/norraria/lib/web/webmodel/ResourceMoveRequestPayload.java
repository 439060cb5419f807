/*
 * Turns resource objects into id strings for a move request. Each source resource's id goes into a
 * list in iteration order, and the destination's id goes into dest_resource.
 */
package com.norraria.lib.web.webmodel;

import com.norraria.lib.model.ResourceObject;

import java.util.ArrayList;
import java.util.List;

public class ResourceMoveRequestPayload extends BaseRequestPayload
{
  private static final long serialVersionUID = 1L;
  private List<String> resources;
  private String dest_resource;

  public ResourceMoveRequestPayload(List<ResourceObject> resources, ResourceObject dest_resource)
  {
    this.resources = new ArrayList<>();
    // A null list, a null element or a null destination throws NullPointerException here; an empty
    // list gives an empty id list.
    for (ResourceObject resource : resources) {
      this.resources.add(resource.getResourceID());
    }
    setDest_resource(dest_resource.getResourceID());
  }

  public List<String> getResources()
  {
    return this.resources;
  }

  public void setResources(List<String> resources)
  {
    this.resources = resources;
  }

  public String getDest_resource()
  {
    return this.dest_resource;
  }

  public void setDest_resource(String dest_resource)
  {
    this.dest_resource = dest_resource;
  }
}
