/*
 * Reports completed uploads as a list of Upload records, each with a data key, upload key, bucket,
 * size and checksum. The constructor stores the caller's list through setUploads without copying
 * it, so later changes to that list show in the payload. dataset stays null until it is set.
 * Upload is a non-static inner class, so an existing payload instance is needed to build entries
 * (outer.new Upload(...)), even though the list is passed to the constructor.
 */
package com.norraria.lib.web.webmodel;

import java.io.Serializable;
import java.util.List;

public class GoogleUploadCompleteRequestPayload extends BaseRequestPayload
{
  private static final long serialVersionUID = 1L;
  private List<Upload> uploads;
  private String dataset;
  
  public GoogleUploadCompleteRequestPayload(List<Upload> uploads)
  {
    setUploads(uploads);
  }
  
  public List<Upload> getUploads()
  {
    return this.uploads;
  }
  
  public void setUploads(List<Upload> uploads)
  {
    this.uploads = uploads;
  }
  
  public String getDataset()
  {
    return this.dataset;
  }
  
  public void setDataset(String dataset)
  {
    this.dataset = dataset;
  }
  
  public class Upload
    implements Serializable
  {
    private static final long serialVersionUID = 1L;
    private String upload_key;
    private String datakey;
    private String bucket;
    private long filesize;
    private String checksum;
    
    /**
     * The argument order differs from the field order: datakey comes first, then upload_key.
     * Swapping these two strings still compiles but stores each in the other's field.
     */
    public Upload(String datakey,String upload_key,String bucket,long filesize,String checksum)
    {
      this.datakey = datakey;
      this.upload_key = upload_key;
      this.bucket = bucket;
      this.filesize = filesize;
      this.checksum = checksum;
    }
    
    public String getDatakey()
    {
      return this.datakey;
    }
    
    public void setDatakey(String datakey)
    {
      this.datakey = datakey;
    }
    
    public String getUpload_key()
    {
      return this.upload_key;
    }
    
    public void setUpload_key(String upload_key)
    {
      this.upload_key = upload_key;
    }
    
    public String getBucket()
    {
      return this.bucket;
    }
    
    public void setBucket(String bucket)
    {
      this.bucket = bucket;
    }
    
    public long getFilesize()
    {
      return this.filesize;
    }
    
    public void setFilesize(long filesize)
    {
      this.filesize = filesize;
    }
    
    public String getChecksum()
    {
      return this.checksum;
    }
    
    public void setChecksum(String checksum)
    {
      this.checksum = checksum;
    }
  }
}
