/*
 * Models one share as returned in responses: the shared resource's id, name and type, access
 * flags, share key and URL, and a map of members. It also presents the share as a viewable file.
 * Folder status comes from resource_type, the file type from the name's extension, and cache paths
 * from the name under FileProxy's cache root. Sorting puts folders first and then orders by
 * case-insensitive name, while equals and hashCode use share_key alone.
 */
package com.norraria.lib.web.webmodel;

import android.graphics.Bitmap;

import com.norraria.lib.model.FileProxy;
import com.norraria.lib.model.RemoteResource;
import com.norraria.lib.model.ViewableFile;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ShareObject extends BaseResponseModel implements ViewableFile, RemoteResource, Comparable {
	private boolean acl_password_protected;
	private boolean acl_private;
	private boolean acl_public;
	private String resource_id;
	private String resource_name;
	private String resource_type;
	private boolean resource_over_public_limit;
	private String share_key;
	private String share_url;
	/**
	 * Keyed by member key; getMembers writes each key into its member before returning the
	 * members.
	 */
	private HashMap<String,ShareMemberObject> members = new HashMap<String,ShareMemberObject>();
	private String thumbURL;
	/**
	 * Epoch milliseconds, compared with System.currentTimeMillis in isThumbExpired.
	 */
	private long thumbExpiry;

	public String getShare_key() {
		return this.share_key;
	}

	public void setShare_key(String share_key) {
		this.share_key = share_key;
	}

	public String getShare_url() {
		return this.share_url;
	}

	public void setShare_url(String share_url) {
		this.share_url = share_url;
	}

	public String getResource_id() {
		return this.resource_id;
	}

	public void setResource_id(String resource_id) {
		this.resource_id = resource_id;
	}

	public String getResource_name() {
		return this.resource_name;
	}

	public void setResource_name(String resource_name) {
		this.resource_name = resource_name;
	}

	public String getResource_type() {
		return this.resource_type;
	}

	public void setResource_type(String resource_type) {
		this.resource_type = resource_type;
	}

	public boolean isResource_over_public_limit() {
		return this.resource_over_public_limit;
	}

	public void setResource_over_public_limit(boolean resource_over_public_limit) {
		this.resource_over_public_limit = resource_over_public_limit;
	}

	/**
	 * Builds a new list on each call, in HashMap iteration order, which is unspecified. As a side
	 * effect it writes each map key into its member through setEmber_key.
	 */
	public List<ShareMemberObject> getMembers() {
		List<ShareMemberObject> result = new ArrayList<ShareMemberObject>();
		for (String key : members.keySet()) {
		    ShareMemberObject member = members.get(key);
		    member.setEmber_key(key);
		    result.add(member);
		}
		return result;
	}
	/**
	 * Drops every member whose email equals memberEmail. Keys are collected first, because removing
	 * entries while iterating keySet would throw ConcurrentModificationException.
	 */
	public void removeMember(String memberEmail) {
		List<String> keysToRemove = new ArrayList<String>(); 
		for (String key : members.keySet()) {
		    if (members.get(key).getEmail().equals(memberEmail)) {
		        keysToRemove.add(key);
		    }
		}
		for (String key : keysToRemove) {
		    members.remove(key);
		}
	}
	/**
	 * Stores the given map itself, and getMembers and removeMember then work on it directly.
	 */
	public void setMembers(HashMap<String,ShareMemberObject> members) {
		this.members = members;
	}

	public boolean isAcl_public() {
		return this.acl_public;
	}

	public void setAcl_public(boolean acl_public) {
		this.acl_public = acl_public;
	}

	public boolean isAcl_private() {
		return this.acl_private;
	}

	public void setAcl_private(boolean acl_private) {
		this.acl_private = acl_private;
	}

	public boolean isAcl_password_protected() {
		return this.acl_password_protected;
	}

	public void setAcl_password_protected(boolean acl_password_protected) {
		this.acl_password_protected = acl_password_protected;
	}

	/**
	 * Goes through getMembers, so it also refreshes the member keys; the order of emails follows
	 * the map.
	 */
	public List<String> getMembersStringArray() {
		List<String> emails = new ArrayList<String>();
		for (ShareMemberObject member : getMembers()) {
			emails.add(member.getEmail());
		}
		return emails;
	}

	public String getResourceID() {
		return getResource_id();
	}

	public long fileSize() {
		return 0L;
	}

	/**
	 * Built only from readableName, so two shares whose resources have the same name map to the
	 * same cache file.
	 */
	public String localPath() {
		return FileProxy.getCacheRoot().getAbsolutePath() + "/" + readableName();
	}

	/**
	 * Same as localPath with a tmb_ prefix: a name report.pdf gives <cacheRoot>/tmb_report.pdf.
	 * getThumbnail reads this file.
	 */
	public String thumbnailPath() {
		return FileProxy.getCacheRoot().getAbsolutePath() + "/tmb_" + readableName();
	}

	/**
	 * A missing URL counts as expired whatever thumbExpiry holds; otherwise the thumbnail expires
	 * once the current time passes thumbExpiry.
	 */
	public boolean isThumbExpired() {
		if (thumbURL==null) return true;
		return thumbExpiry<System.currentTimeMillis();
	}
	public long getThumbnailExpiry() {
		return thumbExpiry;
	}
	public String getThumbURL() {
		return thumbURL;
	}
	public void setThumbURL(String url, long expiryTime) {
		thumbURL=url;
		thumbExpiry=expiryTime;
	}

	public String extension() {
		if (isFolder()) {
			return "";
		}
		// pos > 0 rules out a leading dot and pos + 1 < length rules out a trailing one. So
		// "a.tar.gz" gives "gz", while ".bashrc" and "notes." give "".
		int pos = getResource_name().lastIndexOf(".");
		if (pos > 0 && pos + 1 < getResource_name().length()) {
			return getResource_name().substring(pos + 1);
		}
		return "";
	}

	public String readableName() {
		return getResource_name();
	}

	public String uniqueID() {
		return getResource_id();
	}

	public boolean isFolder() {
		// The check ignores case, so "Folder" and "FOLDER" both count; a null type means not a
		// folder.
		if (getResource_type() != null) {
			return getResource_type().equalsIgnoreCase("folder");
		}
		return false;
	}
	public ViewableFileType fileType() {
		if (isFolder()) {
			return ViewableFileType.ViewFileTypeFolder;
		}
		// Matching ignores case, so "Clip.MP4" is a movie. A name with no usable extension yields
		// "" and ends at ViewFileTypeUnknown.
		if (extension() != null) {
			if ((extension().equalsIgnoreCase("mov"))
					|| extension().equalsIgnoreCase("mp4")
					|| extension().equalsIgnoreCase("m4v")
					|| extension().equalsIgnoreCase("avi")
					|| extension().equalsIgnoreCase("3gp")) {
				return ViewableFileType.ViewFileTypeMovie;
			}
			if (extension().equalsIgnoreCase("mp3")
					|| extension().equalsIgnoreCase("ogg")
					|| extension().equalsIgnoreCase("aac")
					|| extension().equalsIgnoreCase("m4a")) {
				return ViewableFileType.ViewFileTypeMusic;
			}
			if (extension().equalsIgnoreCase("jpg")
					|| extension().equalsIgnoreCase("jpeg")
					|| extension().equalsIgnoreCase("png")
					|| extension().equalsIgnoreCase("bmp")
					|| extension().equalsIgnoreCase("gif")) {
				return ViewableFileType.ViewFileTypePhoto;
			}
			if (extension().equalsIgnoreCase("pdf")
					|| extension().equalsIgnoreCase("doc")
					|| extension().equalsIgnoreCase("xls")
					|| extension().equalsIgnoreCase("rtf")
					|| extension().equalsIgnoreCase("txt")
					|| extension().equalsIgnoreCase("ppt")) {
				return ViewableFileType.ViewFileTypeDocument;
			}
			if (extension().equalsIgnoreCase("zip")) {
				return ViewableFileType.ViewFileTypeArchive;
			}
		}
		return ViewableFileType.ViewFileTypeUnknown;
	}

	/**
	 * Decodes the cached file at thumbnailPath through BitmapFactoryInstrumentation.decodeFile,
	 * and returns null when no file exists there.
	 */
	public Bitmap getThumbnail()
	{
		File file = new File(thumbnailPath());
		if (file.exists()) {
			return BitmapFactoryInstrumentation.decodeFile(file.getAbsolutePath(), null);
		}
		return null;
	}

	/**
	 * Folders sort before files. Within the same kind, names compare ignoring case, so "b.txt"
	 * comes after "A.txt". If either name is null, the pair compares equal. A non-ShareObject
	 * argument throws ClassCastException at the cast.
	 */
	public int compareTo(Object another)
	{
		if ((isFolder()) && (!((ShareObject)another).isFolder()))
		{
			return -1;
		}
		if ((!isFolder()) && (((ShareObject)another).isFolder()))
		{
			return 1;
		}
		if (readableName() != null) {
			if (((ShareObject)another).readableName() != null) {
				return readableName().toLowerCase().compareTo(((ShareObject)another).readableName().toLowerCase());
			}
		}
		return 0;
	}

	/**
	 * Only share_key counts, so two shares with equal keys are equal even when their names or
	 * members differ; two null keys are also equal.
	 */
	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (other == null || getClass() != other.getClass())
			return false;

		ShareObject otherShare = (ShareObject) other;
		if (this.share_key != null ? !this.share_key.equals(otherShare.share_key)
				: otherShare.share_key != null) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		// Matches equals by hashing share_key only, and gives 0 when the key is null.
		return share_key != null ? share_key.hashCode() : 0;
	}
}
