/*
 * Reports finished uploads as a list of Upload records giving data key, bucket, size and checksum.
 * The caller's list is stored as it is, and dataset stays null until it is set. Unlike
 * GoogleUploadCompleteRequestPayload.Upload, this Upload carries no upload key and is not
 * Serializable.
 */
package com.norraria.lib.web.webmodel;

import java.util.List;

public class UploadCompleteRequestPayload extends BaseRequestPayload
{
  private static final long serialVersionUID = 1L;
  private List<Upload> uploads;
  private String dataset;
  
  public UploadCompleteRequestPayload(List<Upload> uploads)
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
  
  /**
   * This is a non-static inner class, so entries are built as payload.new Upload(...), and a
   * payload instance must exist before the list passed to the constructor can be filled.
   */
  public class Upload
  {
    private String datakey;
    private String bucket;
    private long filesize;
    private String checksum;
    
    public Upload(String datakey, String bucket, long filesize, String checksum)
    {
      this.datakey = datakey;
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
