/*
 * Keeps one shared in-memory model of the sync folder tree and the device list, loading both from
 * JSON files in the cache root on first access and writing them back in persist(). Lookups by ID
 * search depth-first through the sync folder, then each device's root resource tree, then
 * resources registered as temporary. In demo mode the device, resource and folder getters return
 * freshly built sample objects instead of the stored model. The static lock guards creation,
 * persist and restore, while clearData deletes the stored files and resets the fields.
 */
package com.norraria.lib.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.norraria.GridApplication;
import com.norraria.lib.web.SkinManager;
import com.norraria.lib.web.WebSession;
import com.norraria.util.ALog;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataEngine {
	
	/**
	 * Restored from the devices file or replaced by setDevices; getDevices turns a null here into
	 * an empty list.
	 */
	private List<DeviceObject> devices;
	/**
	 * Root of the synced resource tree, either restored from disk or built on demand in
	 * getSyncFolder from syncFolderResourceID.
	 */
	private ResourceObject syncFolder;
	private String syncFolderResourceID;
	/**
	 * Set while persist runs, so a call that arrives in the meantime returns at once instead of
	 * writing again.
	 */
	private boolean persisting = false;
	private static DataEngine sEngine;
	/**
	 * Stored in shared preferences under LAST_UPDATE_DEVICES_KEY next to the devices file; 0 when
	 * nothing was stored.
	 */
	private long devicesLastUpdate;
	/**
	 * Keyed by resource ID and searched last by locateResource; adding a second resource with the
	 * same ID replaces the first.
	 */
	private Map<String, ResourceObject> temporaryResources = new HashMap<String, ResourceObject>(); 
	private static final String devicesFileName = "device_data.dat";
	private static final String syncSystemFileName = "sync_data.dat";
	private static final String settingsFileName = "settings.dat";
	/**
	 * Guards creation of the single instance and the bodies of persist and restore.
	 */
	static final Object sLock = new Object();	
	
	private static String LAST_UPDATE_DEVICES_KEY = "last-dev-upd";
	
	/**
	 * Private, so getEngine is the only way to get an instance, and saved state is loaded before
	 * the instance is handed out.
	 */
	private DataEngine() {
		restore();
	}
	
	/**
	 * The first call creates the instance, which reads both data files under the lock; later calls
	 * return that same instance.
	 */
	public static DataEngine getEngine() {
		synchronized (sLock) {
			if(null == sEngine) {
				sEngine = new DataEngine();
			}
			return sEngine;
		}
	}
	
	/**
	 * Writes the sync folder only when it is dirty and then marks it clean, so an unchanged tree
	 * costs no write. The device list is written on every call, and its timestamp is committed to
	 * preferences only after that write succeeds. An IOException in one block is printed, and the
	 * other block still runs.
	 */
	public void persist() {
		
		// Checked outside the lock, so a caller that finds a persist in progress skips it rather
		// than waiting.
		if(persisting) return;
		
		synchronized (sLock) {
			
			long beginPersistTime = System.currentTimeMillis();
			persisting = true;
			File syncFilePath = new File(FileProxy.getCacheRoot(), syncSystemFileName);
			File devicesFilePath = new File(FileProxy.getCacheRoot(), devicesFileName);
			
			if(null != syncFolder) {
				if(syncFolder.isDirty()) {
					try {
						FileWriter fWriter = new FileWriter(syncFilePath);
						
						Gson gson = new Gson();
						String jsonString = gson.toJson(syncFolder, ResourceObject.class);
						
						BufferedWriter writer = new BufferedWriter(fWriter);
						writer.write(jsonString);
						writer.flush();
						writer.close();
						
						/*
						 * Mark the resources clean
						 */
						syncFolder.clean();
						
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			
			if(null != devices) {
				/*
				 * The devices are written out whether they are dirty or not
				 */
				try {
					
					FileWriter fWriter = new FileWriter(devicesFilePath);
					
					Gson gson = new Gson();
					// The TypeToken keeps the generic element type, so Gson writes each entry as a
					// DeviceObject.
					Type deviceType = new TypeToken<List<DeviceObject>>(){}.getType();
					String jsonString = gson.toJson(devices, deviceType);
					
					BufferedWriter writer = new BufferedWriter(fWriter);
					
					writer.write(jsonString);
					writer.flush();
					writer.close();
					
					// Uses the same preferences file that restore reads the timestamp from.
					SharedPreferences sp = WebSession.getSessionContext().getSharedPreferences("globalPrefs", Context.MODE_PRIVATE);
					SharedPreferences.Editor edit = sp.edit();

					edit.putLong(LAST_UPDATE_DEVICES_KEY, devicesLastUpdate);
					// commit writes synchronously, so the stored timestamp matches the file that
					// was just written.
					edit.commit();

				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			persisting = false;
		}
	}
	
	/**
	 * Reads each file on its own: a missing or malformed file is printed and leaves its field
	 * unchanged (null on first construction), and the other file is still read.
	 */
	private void restore() {
		ALog.outForce();
		synchronized (sLock) {
			File syncFilePath = new File(FileProxy.getCacheRoot(), syncSystemFileName);
			File devicesFilePath = new File(FileProxy.getCacheRoot(), devicesFileName);
			
			try (FileInputStream inStream = new FileInputStream(syncFilePath)) {
				JsonReader reader = new JsonReader(new InputStreamReader(inStream));
				Gson gson = new Gson();
				Type folderType = new TypeToken<ResourceObject>(){}.getType();
				syncFolder = gson.fromJson(reader, folderType);
			} catch (JsonSyntaxException e) { e.printStackTrace(); }
			catch (FileNotFoundException e) { e.printStackTrace(); }
			catch (IOException e) { e.printStackTrace(); } 
			catch (ClassCastException e) { e.printStackTrace(); } 

			try (FileInputStream inStream = new FileInputStream(devicesFilePath)) {
				JsonReader reader = new JsonReader(new InputStreamReader(inStream));
				Gson gson = new Gson();
				// Without the TypeToken, Gson would read the elements as generic maps instead of
				// DeviceObject instances.
				Type deviceType = new TypeToken<List<DeviceObject>>(){}.getType();
				devices = gson.fromJson(reader, deviceType);
			} catch (JsonSyntaxException e) { e.printStackTrace(); }
			catch (FileNotFoundException e) { e.printStackTrace(); }
			catch (IOException e) { e.printStackTrace(); } 
			catch (ClassCastException e) { e.printStackTrace(); } 
			
			SharedPreferences prefs = WebSession.getSessionContext().getSharedPreferences("globalPrefs", Context.MODE_PRIVATE);
			// Defaults to 0 when no persist has stored a timestamp.
			devicesLastUpdate = prefs.getLong(LAST_UPDATE_DEVICES_KEY, 0);
		}
	}
	
	/**
	 * Returns the restored tree if there is one. Otherwise it builds a childless folder root from
	 * the ID given to setSyncFolderID, or returns null when that ID is null or empty. In demo mode
	 * it returns the placeholder from resourceForID instead.
	 */
	public ResourceObject getSyncFolder() {
		
		if(GridApplication.currentApp().isDemoMode()) {
			return resourceForID(null);
		}
		
		if(null == syncFolder) {
			if (syncFolderResourceID != null && syncFolderResourceID.length() > 0) {
				// Builds a bare root folder from the ID alone; its children are added
				// elsewhere.
				syncFolder = new ResourceObject();
				syncFolder.setResourceType(BaseResourceObject.ResourceType.ResourceTypeFolder.ordinal());
				syncFolder.setResourceID(syncFolderResourceID);
				syncFolder.setSyncRoot(true);
			}
		}
		/*
		 * Fix the type
		 */
		if(null != syncFolder) {
			// Resets the type on every call, including for a tree restored from disk, so callers
			// always get a folder.
			syncFolder.setResourceType(BaseResourceObject.ResourceType.ResourceTypeFolder.ordinal());
		}
		return syncFolder;
	}
	
	public void setSyncFolderID(String syncFolderResourceID) {
		this.syncFolderResourceID = syncFolderResourceID;
	}

	/**
	 * Never returns null. In demo mode each call returns a fresh list of three sample devices and
	 * leaves the stored list as it is.
	 */
	public List<DeviceObject> getDevices() {
		
		if(null == devices) 
			devices = new ArrayList<DeviceObject>();
		
		if(GridApplication.currentApp().isDemoMode()) {
			List<DeviceObject> demoDevices = new ArrayList<DeviceObject>();
			
			DeviceObject dev1 = new DeviceObject();
			dev1.setComputerName("Alex's Nexus 5");
			dev1.setComputerType("android");
			dev1.setComputerID("watata");
			dev1.setRootResourceID("asb");
			dev1.setCreated(new Date(113,0,22,15,35));
			
			demoDevices.add( dev1 );
			
			DeviceObject dev2 = new DeviceObject();
			dev2.setComputerName("Alex's Nexus 7");
			dev2.setComputerType("android");
			dev2.setComputerID("asa");
			dev2.setRootResourceID("asb");
			dev2.setCreated(new Date(113,0,22,15,35));
			
			demoDevices.add(dev2);
			
			DeviceObject dev3 = new DeviceObject();
			dev3.setComputerName("Alex's Macbook Pro");
			dev3.setComputerType("macbook");
			dev3.setComputerID("asa1");
			dev3.setRootResourceID("asb");
			dev3.setCreated(new Date(113,0,12,17,10));
			
			demoDevices.add(dev3);
			
			return demoDevices;
		}
		
		return devices; 
	}
	
	/**
	 * Scans getDevices in order, so in demo mode the sample devices are searched. Returns the
	 * first device whose computer ID matches, or null for a null ID or no match.
	 */
	public DeviceObject deviceForID(String deviceID) {
		
		if(null == deviceID) {
			ALog.out("deviceID is null");
			return null;
		} 
		
		List<DeviceObject> devices = getDevices();
		for(DeviceObject device : devices) {
			if(device.getComputerID().equals(deviceID)) {
				return device;
			}
		}
		
		return null;

		
	}
	
	/**
	 * Collects matching resources depth-first, first from the sync folder and then from each
	 * device root. A null type collects every node. In demo mode it returns fifteen sample file
	 * entries whatever the type.
	 */
	public List<ResourceObject> getResources(ViewableFile.ViewableFileType type) {
		
		if(GridApplication.currentApp().isDemoMode()) {
			
			List<ResourceObject> resources = new ArrayList<ResourceObject>();
			
			// Builds entries named item0.jpg through item14.jpg, all files of the same size.
			for(int i = 0; i < 15; i++) {
				ResourceObject resource = new ResourceObject();
				resource.setResourceFileName(String.format("item%d.jpg", i));
				resource.setResourceType( BaseResourceObject.ResourceType.ResourceTypeFile.ordinal() );
				resource.setFileSize(656000L);
				resource.setModified(new Date(113,1,2));
				resources.add(resource);
			}
			
			return resources;
		}
		
		List<ResourceObject> resources = new ArrayList<ResourceObject>();
		recurseResources(type, resources, getSyncFolder());
		
		List<DeviceObject> devices = getDevices();
		for(DeviceObject device : devices) {
			recurseResources(type, resources, device.getRootResource());
		}
		
		return resources;
		
	}
	
	/**
	 * Reads this device's ID from preferences under "deviceID" and collects from that device's
	 * tree only; an unknown or missing ID gives an empty list.
	 */
	public List<ResourceObject> getResourcesForThisDevice(ViewableFile.ViewableFileType type) {
		String deviceID = WebSession.getSessionContext().getSharedPreferences(
				"globalPrefs", Context.MODE_PRIVATE).getString("deviceID", null);
		List<ResourceObject> resources = new ArrayList<ResourceObject>();
		if(deviceForID(deviceID) != null) {
			recurseResources(type, resources, deviceForID(deviceID).getRootResource());
		}
		return resources;
	}
	
	/**
	 * Pre-order walk: each node is added before its children, so a folder comes before its
	 * contents in the list. getChildren must not return null here.
	 */
	private void recurseResources(ViewableFile.ViewableFileType type, List<ResourceObject> resources, ResourceObject resource) {
		if(null == resource) return;
		
		if(null != type) {
			if(resource.fileType() == type) {
				resources.add(resource);
			}
		} else {
			resources.add(resource);
		}
		
		if(resource.getChildren().size() > 0) {
			for(ResourceObject child : resource.getChildren()) {
				recurseResources(type, resources, child);
			}
		}
	}
	
	/**
	 * In demo mode it returns a fixed "Documents" folder placeholder for any ID. Otherwise it
	 * returns null for a null ID, and for any other ID the result of locateResource.
	 */
	public ResourceObject resourceForID(String resourceID) {
		
		if(GridApplication.currentApp().isDemoMode()) {
			ResourceObject placeholder = new ResourceObject();
			placeholder.setResourceFolderName("Documents");
			placeholder.setResourceID("asb");
			placeholder.setResourceType(BaseResourceObject.ResourceType.ResourceTypeFolder.ordinal());
			
			return placeholder;
		}

		if(null == resourceID) {
			ALog.out("resourceID is null");
			return null;
		} 
		
		return locateResource(resourceID);
		
	}
	
	/**
	 * Returns the device whose root tree contains the ID, checking devices before the sync folder.
	 * A match in the sync folder or in temporary resources returns null, the same as no match,
	 * since those trees belong to no device.
	 */
	public DeviceObject locateDeviceWithResource(String resourceID) {
		List<DeviceObject> devices = getDevices();
		for(DeviceObject device : devices) {
			if(null != device.getRootResource()) {
				ResourceObject found = checkChildrenForResource(device.getRootResource(), resourceID);
				if(null != found) {
					return device;
				}
			}
		}
		
		if (getSyncFolder() != null) {
			ResourceObject found = checkChildrenForResource(getSyncFolder(), resourceID);
			if(null != found) {
				return null;
			}
		}
		
		/*
		 * Check temporary resources; they belong to no device
		 */
		if(null != temporaryResources) {
			Collection<ResourceObject> resources = temporaryResources.values();
			for (ResourceObject temporary : resources) {
				if (null != checkChildrenForResource(temporary, resourceID)) {
					break;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * The search order decides which node is returned when the same ID appears in several trees:
	 * sync folder first, then devices in list order, then temporary resources.
	 */
	private ResourceObject locateResource(String resourceID) {
		/*
		 * Search in syncfolder
		 */
		if (getSyncFolder() != null) {
			ResourceObject found = checkChildrenForResource(getSyncFolder(), resourceID);
			if(null != found) {
				return found;
			}
		}
		/*
		 * Look in devices
		 */
		List<DeviceObject> devices = getDevices();
		for(DeviceObject device : devices) {
			if(null != device.getRootResource()) {
				ResourceObject found = checkChildrenForResource(device.getRootResource(), resourceID);
				if(null != found) {
					return found;
				} 
			}
		}
		/*
		 * check temporary resources
		 */
		if(null != temporaryResources) {
			Collection<ResourceObject> resources = temporaryResources.values();
			for (ResourceObject temporary : resources) {
				ResourceObject result = checkChildrenForResource(temporary, resourceID);
				if (null != result) {
					return result;
				}
			}
		}
		return null;
	}
	
	/**
	 * The resource's own ID becomes the key, and locateResource also searches the resource's
	 * subtree.
	 */
	public void addTempResource(ResourceObject resource) {
		temporaryResources.put(resource.getResourceID(), resource);
	}
	
	/**
	 * Depth-first search that returns the first node, this one or any descendant, whose ID equals
	 * the target.
	 */
	private ResourceObject checkChildrenForResource(ResourceObject resource, String resourceID) {
		if(checkResource(resource, resourceID)) {
			return resource;
		} 
		for(ResourceObject child : resource.getChildren()) {
			ResourceObject result = checkChildrenForResource(child, resourceID);
			if(null != result) {
				return result;
			}
		}
		return null;
	}
	
	/**
	 * A node with no ID never matches, and a null target never matches any node.
	 */
	private boolean checkResource(ResourceObject resource, String resourceID) {
		if(null != resource.getResourceID())
			return resource.getResourceID().equals(resourceID);
		return false;
	}
	
	public void dumpResourcesToLog() {
		ALog.out(getDevices().toString());
	}
	
	public void clearCache() {
		// Builds the absolute paths of the three data files and passes them, together with the
		// cache root, to FileProxy.deleteRecursive.
		String[] removeFromCache = { 
				new File(FileProxy.getCacheRoot(), syncSystemFileName).getAbsolutePath(),
				new File(FileProxy.getCacheRoot(), devicesFileName).getAbsolutePath(),
				new File(FileProxy.getCacheRoot(), settingsFileName).getAbsolutePath() 
				};
		
		FileProxy.deleteRecursive(FileProxy.getCacheRoot(), removeFromCache);
	}
	
	/**
	 * With onlyData true it deletes only the three data files; otherwise it deletes the whole
	 * cache root. In both cases it resets the in-memory model and timestamp and deletes the four
	 * skin icon and logo files.
	 */
	public void clearData(boolean onlyData) {
		if(onlyData) {
			File file = new File(FileProxy.getCacheRoot(), syncSystemFileName);
			file.delete();
			file = new File(FileProxy.getCacheRoot(), devicesFileName);
			file.delete();
			file = new File(FileProxy.getCacheRoot(), settingsFileName);
			file.delete();
		} else {
			File root = FileProxy.getCacheRoot();
			FileProxy.deleteRecursive(root);
		}
		syncFolderResourceID = null;
		syncFolder = null;
		devices = null;
		devicesLastUpdate = 0;
		File skin = new File(SkinManager.getIconPath(WebSession.getSessionContext()));
		skin.delete();
		skin = new File(SkinManager.getLogoPath(WebSession.getSessionContext()));
		skin.delete();		
		skin = new File(SkinManager.getOldIconPath(WebSession.getSessionContext()));
		skin.delete();
		skin = new File(SkinManager.getOldLogoPath(WebSession.getSessionContext()));
		skin.delete();		
	}
	
	/**
	 * Moves each cached device's loaded tree onto the incoming device that equals it, matching by
	 * computer ID, so a refreshed list keeps subtrees that were already loaded. For example, if a
	 * cached device with ID 7 holds a tree and the incoming device with ID 7 has none, the
	 * incoming device takes the cached tree.
	 */
	public void setDevices(List<DeviceObject> updated) {
		/*
		 * Replace the rootResource in due places if the current device in memory already has one that is cached
		 */
		if(null != this.devices) {
			for(DeviceObject cached : this.devices) {
				for(DeviceObject update : updated) {
					if(cached.equals(update)) {
						if(cached.getRootResource() != null) {
							update.setRootResource(cached.getRootResource());
						}
					}
				}
			}
		}
		this.devices = updated;
	}
	
	public long getDevicesLastUpdate() {
		return devicesLastUpdate;
	}

	/**
	 * Kept in memory only; persist writes it to preferences.
	 */
	public void setDevicesLastUpdate(long devicesLastUpdate) {
		ALog.out("" + devicesLastUpdate);
		this.devicesLastUpdate = devicesLastUpdate;
	}
	
}
