/*
 * Builds a delete request for one resource. The constructor puts a single DeleteFile entry, tagged
 * with IKEY_ONE, into either the folders list or the files list, and leaves the other list null.
 * register_sync starts as true and dataset as "sync"; both can be changed through setters before
 * the payload is used. DeleteFile is a non-static inner class, so each entry keeps a reference to
 * its enclosing payload.
 */
package com.norraria.lib.web.webmodel;

import java.util.ArrayList;
import java.util.List;

public class DeleteFileRequestPayload extends BaseRequestPayload
{
  /**
   * The ikey of the single entry a payload sends; the answer's entry is matched on it.
   */
  public static final String IKEY_ONE = "a1";
  private static final long serialVersionUID = 1L;
  private boolean register_sync = true;
  private List<DeleteFile> files;
  private List<DeleteFile> folders;
  private String dataset = "sync";
  
  public DeleteFileRequestPayload(String resource_id, boolean isFolder)
  {
    // After construction exactly one of folders and files is non-null; a caller reading the other
    // gets null, not an empty list.
    if (isFolder)
    {
      this.folders = new ArrayList<>();
      this.folders.add(new DeleteFile(IKEY_ONE, resource_id));
    }
    else
    {
      this.files = new ArrayList<>();
      this.files.add(new DeleteFile(IKEY_ONE, resource_id));
    }
  }
  
  public boolean isRegister_sync()
  {
    return this.register_sync;
  }
  
  public void setRegister_sync(boolean register_sync)
  {
    this.register_sync = register_sync;
  }
  
  public List<DeleteFile> getFiles()
  {
    return this.files;
  }
  
  public void setFiles(List<DeleteFile> files)
  {
    this.files = files;
  }
  
  public List<DeleteFile> getFolders()
  {
    return this.folders;
  }
  
  public void setFolders(List<DeleteFile> folders)
  {
    this.folders = folders;
  }
  
  public String getDataset()
  {
    return this.dataset;
  }
  
  public void setDataset(String dataset)
  {
    this.dataset = dataset;
  }
  
  /**
   * Because this class is not static, a DeleteFile can only be created through an enclosing
   * payload instance, as the constructor does.
   */
  public class DeleteFile
  {
    private String ikey;
    private String resource_id;
    
    public DeleteFile(String ikey,String resource_id)
    {
      this.ikey = ikey;
      this.resource_id = resource_id;
    }
    
    public String getIkey()
    {
      return this.ikey;
    }
    
    public void setIkey(String ikey)
    {
      this.ikey = ikey;
    }
    
    public String getResource_id()
    {
      return this.resource_id;
    }
    
    public void setResource_id(String resource_id)
    {
      this.resource_id = resource_id;
    }
  }
}
