/*
 * ResourceObject models one remote file or folder as a node in a tree: children are held in a
 * list, while parent links are transient and rebuilt when the children are read. Its names, size
 * and parent ID are filled from JSON through Gson field names. It maps each node to a path under
 * FileProxy's cache root and uses that file to decide whether the content is cached, complete or
 * stale. It also derives a file kind from the extension and orders siblings by the sort mode held
 * in WebSession. Structural edits mark the topmost ancestor dirty until clean() is called on it.
 */
package com.norraria.lib.model;

import android.graphics.Bitmap;

import com.google.gson.annotations.SerializedName;
import com.norraria.GridApplication;
import com.norraria.lib.Utils;
import com.norraria.lib.web.WebSession;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class ResourceObject extends BaseResourceObject implements Serializable, ViewableFile, Comparable<ResourceObject>, RemoteResource {

	public enum ResourceState {
		ResourceStateUnknown,
		ResourceStateInitiated,
		ResourceStateUploading,
		ResourceStateCompleted,
		ResourceStateDeleted
	}
	
	public enum OriginType {
		OriginTypeUnknown,
		OriginTypeFile,
		OriginTypeFolder,
		OriginTypeSystemDrive,
		OriginTypeNetworkDrive,
		OriginTypeSpecialFolder
	}
	
	public enum DataSet {
		DataSetUnknown,
		DataSetBackup,
		DataSetSync
	}

	/**
	 * Changing this value makes previously Java-serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = 43744007699238627L;

	/**
	 * readableName() returns this field only for file-type resources and uses resourceFolderName
	 * for every other type.
	 */
	@SerializedName("filename")
	private String resourceFileName;

	@SerializedName("folder_name")
	private String resourceFolderName;

	@SerializedName("resource_name")
	private String resourceName;
		
	/**
	 * isFileFullyCached() compares this value with the cached file's File.length(), so it must be
	 * the byte count of the content.
	 */
	@SerializedName("size")
	private long fileSize;

	private String path;
	
	@SerializedName("parent_id")
	private String parentResourceID;
	
	/**
	 * Read by the date sort modes in compareTo and by needsDownload(); when it is null, both treat
	 * the date as unknown.
	 */
	private Date modified;
	private boolean isSyncRoot = false;
	private boolean isDeviceRoot = false;
	/**
	 * Milliseconds on the System.currentTimeMillis() clock, as compared in isThumbExpired().
	 */
	private long thumbExpiry;
	
	private String thumbURL;

	private String deviceName;
	/**
	 * Only a node with no parent ever has this set, because makeDirty() forwards the mark upward.
	 */
	private boolean dirty;

	@Override
	public long getThumbnailExpiry() {
		return thumbExpiry;
	}
	
	public long getLastUpdated() {
		return lastUpdated;
	}

	public void setLastUpdated(long lastUpdated) {
		this.lastUpdated = lastUpdated;
	}

	/**
	 * Returns the text after the last dot: "photo.JPG" gives "JPG", "a.tar.gz" gives "gz", "name."
	 * gives "", and a name with no dot gives null.
	 */
	public String getExt() {
		if (readableName() != null) {
			int index = readableName().lastIndexOf(".");
			if (index > -1) {
				return readableName().substring(index + 1);
			}
		}
		return null;
	}

	private boolean isDummy;
	/**
	 * Being transient, this link is lost on serialization; getChildren() and getChildrenNoSort()
	 * restore it when a deserialized child comes back with a null parent.
	 */
	private transient ResourceObject parent; 

	private List<ResourceObject> children;

	private long lastUpdated;
		
	public String getHumanSize() {
		return Utils.readableFileSize(getFileSize());
	}

	public String getParentResourceID() {
		return parentResourceID;
	}
	
	public void setParentResourceID(String parentResourceID) {
		this.parentResourceID = parentResourceID;
	}
	

	public String getPath() {
		return path;
	}
	
	public void setPath(String path) {
		this.path = path;
	}
	
	

	public boolean isDummy() {
		return isDummy;
	}

	public void setDummy(boolean isDummy) {
		this.isDummy = isDummy;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public ResourceObject getParent() {
		return parent;
	}
	public void setParent(ResourceObject parent) {
		this.parent = parent;
	}

	/**
	 * Sorts the live list in place on every call, using compareTo and the session's current sort,
	 * so the order can change between calls. Only the first child is checked for a missing parent;
	 * if it has one, the rest are assumed linked too.
	 */
	public List<ResourceObject> getChildren() {
		if (children == null) {
			children = new ArrayList<ResourceObject>();
		}
		Collections.sort(children);
		
		if (children.size() > 0 && children.get(0).getParent() == null) {
			for (ResourceObject child: children) {
				child.setParent(this);
			}
		}
		
		return children;
	}

	/**
	 * Checks direct children only, without sorting; nested folders are not searched.
	 */
	public boolean hasMusicInChildren() {
		if (!isFolder()) {
			return false;
		}
		
		List<ResourceObject> files = this.getChildrenNoSort();
		for (ResourceObject f: files) {
			if (f.fileType() == ViewableFileType.ViewFileTypeMusic) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Same lazy creation and parent relinking as getChildren(), but it keeps the list's current
	 * order.
	 */
	public List<ResourceObject> getChildrenNoSort() {
		if (children == null) {
			children = new ArrayList<ResourceObject>();
		}
		if (children.size() > 0 && children.get(0).getParent() == null) {
			for (ResourceObject child: children) {
				child.setParent(this);
			}
		}
		return children;
	}
	/**
	 * Returns the parent's live, freshly sorted children list, which includes this object itself.
	 */
	public List<ResourceObject> getSiblings() {
		if (getParent() != null) {
			return getParent().getChildren();
		}
		return null;
	}
	
	/**
	 * A node without a parent gets null, while a parent with no matching children gives an empty
	 * list. Matching IDs are collected in the parent's sorted order.
	 */
	public ArrayList<String> getSiblingIDsOfType(ResourceType type) {
		if (getParent() != null) {
			ArrayList<String> ids = new ArrayList<String>();
			for (ResourceObject r: getParent().getChildren()) {
				if (r.getResourceType() == type) {
					ids.add(r.getResourceID());
				}
			}
			return ids;
		}
		return null;
	}
	
	/**
	 * Same as getSiblingIDsOfType, but it also drops siblings that fileType() classifies as music.
	 */
	public ArrayList<String> getNonMusicSiblingIDsOfType(ResourceType type) {
		if (getParent() != null) {
			ArrayList<String> ids = new ArrayList<String>();
			for (ResourceObject r: getParent().getChildren()) {
				if (r.getResourceType() == type && r.fileType() != ViewableFileType.ViewFileTypeMusic) {
					ids.add(r.getResourceID());
				}
			}
			return ids;
		}
		return null;
	}
	
	public List<ResourceObject> getChildrenOfType(ResourceType type) {
		// In demo mode, this returns three new folder objects with no parent, whatever the type
		// and whatever the real children.
		if (GridApplication.currentApp().isDemoMode()) {
			List<ResourceObject> demoFolders = new ArrayList<ResourceObject>();
			ResourceObject f;
			f = new ResourceObject();
			f.setResourceFolderName("Camera");
			f.setResourceType(ResourceType.ResourceTypeFolder.ordinal());
			demoFolders.add(f);
			f = new ResourceObject();
			f.setResourceFolderName("Screenshots");
			f.setResourceType(ResourceType.ResourceTypeFolder.ordinal());
			demoFolders.add(f);
			f = new ResourceObject();
			f.setResourceFolderName("Instagram");
			f.setResourceType(ResourceType.ResourceTypeFolder.ordinal());
			demoFolders.add(f);
			return demoFolders;
		}
		
		// Returns null rather than an empty list when no child was ever added. ResourceTypeAny
		// returns the live sorted list, and any other type returns a new filtered list.
		if (children == null) return null;
		if (type == ResourceType.ResourceTypeAny) {
			return getChildren();
		}
		ArrayList<ResourceObject> thisType = new ArrayList<ResourceObject>();
		for (ResourceObject r: getChildren()) {
			if (r.getResourceType() == type) {
				thisType.add(r);
			}
		}
		return thisType;
	}
	
	/**
	 * The parent is set before the child is added, so the relinking in getChildren() skips it.
	 * Adding the same child twice stores it twice.
	 */
	public void addChild(ResourceObject child) {
		child.setParent(this);
		if (children == null) {
			children = new ArrayList<ResourceObject>();
		}
		children.add(child);
		makeDirty();
	}
	
	/**
	 * Removes only the first entry equal to child, and clears the child's parent even when no
	 * entry was found.
	 */
	public void removeChild(ResourceObject child) {
		child.setParent(null);
		if (children == null) {
			children = new ArrayList<ResourceObject>();
		}
		children.remove(child);
		makeDirty();
	}
	

	@Override
	public String toString() {
		// Includes children through List.toString, so printing a node prints its whole subtree.
		return "\nResourceObject [resourceName=" + readableName()
				+ ", resource_id=" + getResourceID() + ", children="
				+ children + "]";
	}
	
	public void duplicateStateFrom(ResourceObject otherObject) {
		// Takes the other object's list itself, so both nodes then share one list, and its
		// children keep otherObject as their parent.
		children 		= otherObject.getChildrenNoSort();
		thumbURL 		= otherObject.getThumbURL();
		thumbExpiry 	= otherObject.thumbExpiry;
	}
	
	@Override
	public String localPath() {
		if (getParentResourceID() != null) {
			String path = FileProxy.getCacheRoot().getAbsolutePath() + "/" + pathComponent(getParentResourceID());
			File parent = new File(path);
			parent.mkdirs();
			return parent.getAbsolutePath()+"/"+pathComponent(readableName());
		}
		return FileProxy.getCacheRoot().getAbsolutePath() + "/" + pathComponent(getResourceID() + readableName());

	}

	/**
	 * File.getName keeps only the last segment, so "x/../y.txt" becomes "y.txt". "." and ".."
	 * become "_" and "__", so a name cannot add or climb directory levels under the cache root.
	 */
	private static String pathComponent(String name) {
		String component = new File(name).getName();
		if (component.equals(".") || component.equals("..")) {
			return component.replace('.', '_');
		}
		return component;
	}

	public boolean isFileCached() {
		if (localPath() != null) {
			return new File(localPath()).exists();
		}
		return false;
	}
	
	/**
	 * A partial download shorter or longer than the declared size reports false even though the
	 * file exists.
	 */
	public boolean isFileFullyCached() {
		if (localPath() != null) {
			File f = new File(localPath());
			if (f.exists() && f.length() == fileSize()) {
				return true;
			}
		} 
		return false;
	}
	
	@Override
	public String extension() {
		return getExt();
	}

	@Override
	public String readableName() {
		// Never returns null: a missing name yields "".
		if (getResourceType() == ResourceType.ResourceTypeFile) {
			return resourceFileName==null ? "" : resourceFileName;
		} else {
			return resourceFolderName==null ? "" : resourceFolderName;
		}
	}

	public void setResourceFileName(String resourceFileName) {
		this.resourceFileName = resourceFileName;
	}

	public void setResourceFolderName(String resourceFolderName) {
		this.resourceFolderName = resourceFolderName;
	}

	public void setResourceName(String resourceName) {
		this.resourceName = resourceName;
	}

	@Override
	public String uniqueID() {
		return getResourceID();
	}
	
	@Override
	public boolean isFolder() {
		return getResourceType() == ResourceType.ResourceTypeFolder;
	}

	/**
	 * Static, so every instance shares one rotation position through the demo thumbnail URLs.
	 */
	private static int pictureIndex;

	@Override
	public ViewableFileType fileType() {
		if (isFolder()) {
			return ViewableFileType.ViewFileTypeFolder;
		}
		if (getExt() == null) {
			return ViewableFileType.ViewFileTypeUnknown;
		}
		if (getExt().equalsIgnoreCase("mov") || getExt().equalsIgnoreCase("mp4") || getExt().equalsIgnoreCase("m4v") || getExt().equalsIgnoreCase("avi") || getExt().equalsIgnoreCase("3gp") || getExt().equalsIgnoreCase("mkv")) {
			return ViewableFileType.ViewFileTypeMovie;
		} else if (getExt().equalsIgnoreCase("mp3") || getExt().equalsIgnoreCase("ogg") || getExt().equalsIgnoreCase("aac") || getExt().equalsIgnoreCase("m4a")) {
			return ViewableFileType.ViewFileTypeMusic;
		} else if (getExt().equalsIgnoreCase("jpg") || getExt().equalsIgnoreCase("jpeg") || getExt().equalsIgnoreCase("png") || getExt().equalsIgnoreCase("bmp") || getExt().equalsIgnoreCase("gif")) {
			return ViewableFileType.ViewFileTypePhoto;
		} else if (getExt().equalsIgnoreCase("pdf") || getExt().equalsIgnoreCase("doc") || getExt().equalsIgnoreCase("xls") || getExt().equalsIgnoreCase("rtf") || getExt().equalsIgnoreCase("txt") || getExt().equalsIgnoreCase("ppt")) {
			return ViewableFileType.ViewFileTypeDocument;
		} else if (getExt().equalsIgnoreCase("zip")) {
			return ViewableFileType.ViewFileTypeArchive;
		}
		return ViewableFileType.ViewFileTypeUnknown;
	}

	@Override
	public int compareTo(ResourceObject other) {

		// A higher ResourceType ordinal always sorts first, before the session sort mode is
		// consulted.
		if (getResourceType().ordinal() > other.getResourceType().ordinal()) {
			return -1;
		}
		if (getResourceType().ordinal() < other.getResourceType().ordinal()) {
			return 1;
		}
		
		switch(WebSession.getInstance().getSort()) {
		case NameAsc:
			if (readableName() != null && other.readableName() != null) {
				return readableName().toLowerCase().compareTo(other.readableName().toLowerCase());
			} else {
				return 0;
			}
		case NameDesc:
			if (readableName() != null && other.readableName() != null) {
				return -readableName().toLowerCase().compareTo(other.readableName().toLowerCase());
			} else {
				return 0;
			}
		case DateAsc:
			if (getModified() != null && other.getModified() != null) {
				return getModified().compareTo(other.getModified());
			} else {
				return 0;
			}
		case DateDesc:
			if (getModified() != null && other.getModified() != null) {
				return -getModified().compareTo(other.getModified());
			} else {
				return 0;
			}
		case KindAsc:
			// A name without a dot has a null extension and compares as equal to anything here.
			if (extension() != null && other.extension() != null) {
				return extension().toLowerCase().compareTo(other.extension().toLowerCase());
			} else {
				return 0;
			}
		case KindDesc:
			if (extension() != null && other.extension() != null) {
				return -extension().toLowerCase().compareTo(other.extension().toLowerCase());
			} else {
				return 0;
			}
		case SizeAsc:
			// Long comparison avoids the overflow that subtracting two sizes could cause.
			return Long.valueOf(getFileSize()).compareTo(other.getFileSize());
		case SizeDesc:
			return -Long.valueOf(getFileSize()).compareTo(other.getFileSize());
		}
		return 0;
	}

	public Date getModified() {
		return modified;
	}

	public void setModified(Date modified) {
		this.modified = modified;
	}

	public boolean isSyncRoot() {
		return isSyncRoot;
	}

	public void setSyncRoot(boolean isSyncRoot) {
		this.isSyncRoot = isSyncRoot;
	}

	@Override
	public String thumbnailPath() {
		// Puts "tmb_" before the name inside the local path; for example, <cacheRoot>/abc/a.jpg
		// becomes <cacheRoot>/abc/tmb_a.jpg.
		String name = pathComponent(readableName());
		return localPath().replace(name, "tmb_" + name);
	}

	@Override
	public Bitmap getThumbnail() {
		File thumb = new File(thumbnailPath());
		if (thumb.exists()) {
			// Decodes with no options through the instrumented BitmapFactory, and returns null
			// when no thumbnail file is on disk.
			return BitmapFactoryInstrumentation.decodeFile(thumb.getAbsolutePath(), null);
		}
		return null;
	}

	@Override
	public boolean isThumbExpired() {
		// A missing URL counts as expired. An expiry equal to the current millisecond does not.
		if (thumbURL == null) return true;
		return thumbExpiry < System.currentTimeMillis();
	}

	@Override
	public String getThumbURL() {
		// In demo mode the stored thumbURL is ignored, and each call hands out the next URL in the
		// shared rotation.
		if (GridApplication.currentApp().isDemoMode()) {
			String[] demoThumbURLs = new String[] {
					"https://upload.wikimedia.org/wikipedia/commons/e/e2/1213303317_gal_dsc_4158_02.jpg",
					"https://upload.wikimedia.org/wikipedia/commons/thumb/a/a4/Americana_Virginia_Roadside_%28110200999%29_%282%29.jpg/800px-Americana_Virginia_Roadside_%28110200999%29_%282%29.jpg",
					"https://upload.wikimedia.org/wikipedia/commons/thumb/0/05/Footpath_UK.jpg/120px-Footpath_UK.jpg",
					"https://upload.wikimedia.org/wikipedia/commons/thumb/8/8a/Holywell_-_geograph.org.uk_-_599810.jpg/120px-Holywell_-_geograph.org.uk_-_599810.jpg",
					"https://upload.wikimedia.org/wikipedia/commons/thumb/0/0f/Jezero_Sadska_zapad.jpg/800px-Jezero_Sadska_zapad.jpg",
					"https://upload.wikimedia.org/wikipedia/commons/d/de/MossForest.jpg",
					"https://upload.wikimedia.org/wikipedia/commons/thumb/3/33/06-Corbera_Benicull.JPG/800px-06-Corbera_Benicull.JPG",
					"https://upload.wikimedia.org/wikipedia/commons/thumb/6/69/Andermatt.jpg/120px-Andermatt.jpg",
					"https://upload.wikimedia.org/wikipedia/commons/thumb/4/42/Bardenas_Reales_20.JPG/800px-Bardenas_Reales_20.JPG",
					"https://upload.wikimedia.org/wikipedia/commons/thumb/a/a2/Cizur_Menor-sunflowers-chanceprojects.jpg/120px-Cizur_Menor-sunflowers-chanceprojects.jpg",
					"https://upload.wikimedia.org/wikipedia/commons/thumb/5/5b/Heretatdegu%C3%A0rdia.jpg/120px-Heretatdegu%C3%A0rdia.jpg",
					"https://upload.wikimedia.org/wikipedia/commons/thumb/e/e5/Levada_Wanderungen%2C_Madeira_-_2013-01-10_-_85900211.jpg/120px-Levada_Wanderungen%2C_Madeira_-_2013-01-10_-_85900211.jpg",
					"https://upload.wikimedia.org/wikipedia/commons/thumb/e/e2/Tafidelvalle_tucuman20.JPG/120px-Tafidelvalle_tucuman20.JPG",
					"https://upload.wikimedia.org/wikipedia/commons/thumb/0/00/Moorland_and_Mountains_-_geograph.org.uk_-_349849.jpg/120px-Moorland_and_Mountains_-_geograph.org.uk_-_349849.jpg",
					"https://upload.wikimedia.org/wikipedia/commons/thumb/6/60/View_north_from_near_Scottlethorpe_Grange_-_geograph.org.uk_-_176415.jpg/120px-View_north_from_near_Scottlethorpe_Grange_-_geograph.org.uk_-_176415.jpg"
					};
			String url = demoThumbURLs[pictureIndex];
			pictureIndex++;
			// Wraps after the fifteenth URL, which matches the array's fifteen entries.
			if (pictureIndex == 15) {
				pictureIndex = 0;
			}
			return url;
		}
		return thumbURL;
	}

	@Override
	public void setThumbURL(String mediumThumbURL, long expiry) {
		this.thumbURL = mediumThumbURL;
		this.thumbExpiry = expiry;
	}

	/**
	 * Joins names from the topmost qualifying ancestor down to this resource, for example
	 * "Photos/a.jpg" under a sync root. Device-root and sync-root ancestors are left out of the
	 * path.
	 */
	public static String getDerivedPath(ResourceObject resource) {
		StringBuilder pathBuilder = new StringBuilder();
		recurseParentPath(pathBuilder, resource);
		return pathBuilder.toString();
	}
	
	private static void recurseParentPath(StringBuilder pathBuilder, ResourceObject resource) {

		// Each level is prepended, so a slash goes in front of the text built so far before the
		// ancestor's name is added.
		if (pathBuilder.length() > 0) {
			pathBuilder.insert(0, "/");
		}
		pathBuilder.insert(0, resource.readableName() == null ? "" : resource.readableName());
		
		if (resource.getParent() == null || resource.getParent().isDeviceRoot() || resource.getParent().isSyncRoot()) {
			return;
		}
		
		recurseParentPath(pathBuilder, resource.getParent());
		
	}

	public boolean isDeviceRoot() {
		return isDeviceRoot;
	}

	public void setDeviceRoot(boolean isDeviceRoot) {
		this.isDeviceRoot = isDeviceRoot;
	}

	/**
	 * Climbs to the topmost ancestor and returns only that node's sync-root flag; the flags of
	 * intermediate nodes are never consulted.
	 */
	public boolean isWithinSync() {
		if (getParent() == null) {
			return isSyncRoot();
		}
		return getParent().isWithinSync();
	}

	@Override
	public long fileSize() {
		return getFileSize();
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public boolean needsDownload() {
		File f = new File(localPath());
		if (f.exists()) {
			// Given an existing file, this is true only when both timestamps are known and the
			// local one is older; for example, local 1000 ms and remote 2000 ms gives true. An
			// unknown date gives false.
			return f.lastModified() > 0 && this.getModified() != null && f.lastModified() < this.getModified().getTime(); 
			
		}
		return true;
	}

    /**
     * Lists direct photo children, in stored order, whose thumbnail URL is missing or past its
     * expiry.
     */
    public ArrayList<ResourceObject> getChildrenWithoutThumbs() {
        ArrayList<ResourceObject> without = new ArrayList<ResourceObject>();
        if (children != null) {
            for (ResourceObject r: children) {
                if (r.fileType() == ViewableFileType.ViewFileTypePhoto && r.isThumbExpired()) {
                    without.add(r);
                }
            }
        }
        return without;

    }

    public boolean isDirty() {
        return dirty;
    }

    /**
     * Recurses to the root and sets the flag there, so isDirty() on a child node stays false.
     */
    public void makeDirty() {
        if (getParent() != null) {
            getParent().makeDirty();
        } else {
            dirty = true;
        }
    }

    /**
     * Clears only this node's flag; since makeDirty() marks the root, call this on the root.
     */
    public void clean() {
        dirty=false;
    }
}
