/*
 * Holds a share key and a member email for a removal request. The constructor copies the email
 * into both email fields, and only share_key has accessors.
 */
package com.norraria.lib.web.webmodel;

public class ShareMemberRemovePayload extends BaseRequestPayload
{
  private String share_key;
  private String email;
  private String eamil;
  
  public ShareMemberRemovePayload(String share_key,String email)
  {
    this.share_key = share_key;
    this.eamil = email;
    this.email = email;
  }
  
  public String getShare_key()
  {
    return this.share_key;
  }
  
  public void setShare_key(String share_key)
  {
    this.share_key = share_key;
  }
}
