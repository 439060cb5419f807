/*
 * Carries a full share update: resource id, name, password, share key, three access flags and a
 * list of ShareMember entries. All of these come from one constructor, and each can be replaced by
 * a setter. Each ShareMember holds an email and whether a notification email should be sent.
 * ShareMember is a non-static inner class that also extends BaseRequestPayload, so building one
 * needs an enclosing ShareUpdateRequestPayload instance.
 */
package com.norraria.lib.web.webmodel;

import java.util.List;

public class ShareUpdateRequestPayload extends BaseRequestPayload
{
  private String resource_id;
  private String name;
  private String acl_password;
  private String share_key;
  private boolean acl_private;
  private boolean acl_public;
  private boolean acl_password_protected;
  private List<ShareMember> members;
  
  /**
   * Parameters are positional: four strings, then three booleans in the order private, public,
   * password-protected, so swapped arguments still compile. The members list is stored as given,
   * not copied.
   */
  public ShareUpdateRequestPayload(String resource_id, String name, String acl_password, String share_key, boolean acl_private, boolean acl_public, boolean acl_password_protected, List<ShareMember> members)
  {
    this.resource_id = resource_id;
    this.name = name;
    this.acl_password = acl_password;
    this.share_key = share_key;
    this.acl_private = acl_private;
    this.acl_public = acl_public;
    this.acl_password_protected = acl_password_protected;
    this.members = members;
  }
  
  public String getResource_id()
  {
    return this.resource_id;
  }
  
  public void setResource_id(String resource_id)
  {
    this.resource_id = resource_id;
  }
  
  public String getName()
  {
    return this.name;
  }
  
  public void setName(String name)
  {
    this.name = name;
  }
  
  public String getAcl_password()
  {
    return this.acl_password;
  }
  
  public void setAcl_password(String acl_password)
  {
    this.acl_password = acl_password;
  }
  
  public String getShare_key()
  {
    return this.share_key;
  }
  
  public void setShare_key(String share_key)
  {
    this.share_key = share_key;
  }
  
  public boolean isAcl_private()
  {
    return this.acl_private;
  }
  
  public void setAcl_private(boolean acl_private)
  {
    this.acl_private = acl_private;
  }
  
  public boolean isAcl_public()
  {
    return this.acl_public;
  }
  
  public void setAcl_public(boolean acl_public)
  {
    this.acl_public = acl_public;
  }
  
  public boolean isAcl_password_protected()
  {
    return this.acl_password_protected;
  }
  
  public void setAcl_password_protected(boolean acl_password_protected)
  {
    this.acl_password_protected = acl_password_protected;
  }
  
  public List<ShareMember> getMembers()
  {
    return this.members;
  }
  
  public void setMembers(List<ShareMember> members)
  {
    this.members = members;
  }
  
  public class ShareMember
    extends BaseRequestPayload
  {
    private String email;
    private boolean send_notification_email;
    
    /**
     * The send_notification argument fills send_notification_email. Entries are created as
     * outer.new ShareMember(...) because the class is not static.
     */
    public ShareMember(String email, boolean send_notification)
    {
      this.email = email;
      this.send_notification_email = send_notification;
    }
    
    public String getEmail()
    {
      return this.email;
    }
    
    public void setEmail(String email)
    {
      this.email = email;
    }
    
    public boolean isSend_notification_email()
    {
      return this.send_notification_email;
    }
    
    public void setSend_notification_email(boolean send_notification_email)
    {
      this.send_notification_email = send_notification_email;
    }
  }
}
