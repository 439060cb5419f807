/*
 * Keeps the device's ignore state in step: it detaches ignored folders and photo or movie
 * resources from their parents in the DataEngine resource tree, and records ignored album paths
 * and file names as JSON string lists in the album SharedPreferences file.
 * persistFolderOrFileIgnoreStatus rewrites the stored album paths and the ignored folder names
 * first, then passes the response on so the ignored files' readable names are appended.
 * removeFromIgnoreFilesIfPhotoSelected later takes names back out of that same list.
 * getStoredFolderPaths reads the album path list that the other methods filter.
 */
package com.norraria.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.norraria.GridApplication;
import com.norraria.lib.model.BackupMediaItem;
import com.norraria.lib.model.DataEngine;
import com.norraria.lib.model.PhotoAlbum;
import com.norraria.lib.model.ResourceObject;
import com.norraria.lib.model.ViewableFile;
import com.norraria.lib.service.BackupController;
import com.norraria.lib.web.webmodel.responses.flow.DeviceIgnoreFlowResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class FilesIgnoreManager {
	/**
	 * Used for every SharedPreferences access except removeFromIgnoreFilesIfPhotoSelected, which
	 * goes through the global application context instead.
	 */
	private Context mContext;
	
	public FilesIgnoreManager(Context context) {
		mContext = context;
	}
	
	/**
	 * For each folder detail in the response, scans every folder resource of this device and
	 * detaches each one whose ID matches case-insensitively, so a detail with no matching folder
	 * is simply passed over.
	 */
	public void deleteFolderFromResource(DeviceIgnoreFlowResponse deviceIgnoreFlowResponse){
		// work on a copy of the folder list from the response
		List<DeviceIgnoreFlowResponse.FolderDetail> folderDetails = new ArrayList<DeviceIgnoreFlowResponse.FolderDetail>(deviceIgnoreFlowResponse.getFolderDetailList());
		if(folderDetails.size() > 0){
			for(Iterator<DeviceIgnoreFlowResponse.FolderDetail> iterator=folderDetails.iterator(); iterator.hasNext();){
				DeviceIgnoreFlowResponse.FolderDetail folderDetail = iterator.next();
				for(ResourceObject folder : DataEngine.getEngine().getResourcesForThisDevice(ViewableFile.ViewableFileType.ViewFileTypeFolder)){
					if(folder.getResourceID().equalsIgnoreCase(folderDetail.getResourceId())){
						ResourceObject parent = folder.getParent();
						parent.removeChild(folder);
					}
				}
				
			}
		}
	}
	
	/**
	 * Matches by resource ID rather than by identity, so a different instance carrying the same ID
	 * still removes the node that sits in the device tree.
	 */
	public void deleteFolderFromResource(ResourceObject folderToDelete){
				for(ResourceObject folder : DataEngine.getEngine().getResourcesForThisDevice(ViewableFile.ViewableFileType.ViewFileTypeFolder)){
					if(folder.getResourceID().equalsIgnoreCase(folderToDelete.getResourceID())){
						ResourceObject parent = folder.getParent();
						parent.removeChild(folder);
					}
				}
				
			
	}
	/**
	 * Detaches the DataEngine's own object for the ID (res), not the passed instance, and only if
	 * some photo or movie of this device has that ID.
	 */
	public void deleteFileFromResource(ResourceObject resourceToDelete){
				List<ResourceObject> movies = DataEngine.getEngine().getResourcesForThisDevice(ViewableFile.ViewableFileType.ViewFileTypeMovie);
				List<ResourceObject> pics = DataEngine.getEngine().getResourcesForThisDevice(ViewableFile.ViewableFileType.ViewFileTypePhoto);
				// Merging movies into the photo list lets one loop cover both media types.
				pics.addAll(movies);
				ResourceObject res = DataEngine.getEngine().resourceForID(resourceToDelete.getResourceID());
				for(ResourceObject thumb : pics){
					if(thumb.getResourceID().equalsIgnoreCase(resourceToDelete.getResourceID())){
						ResourceObject parent = res.getParent();
						parent.removeChild(res);
					}
				}
				
			
	}
	
	/**
	 * Same as the single-resource overload, applied to every ID in the response; an ID found among
	 * neither photos nor movies leaves the tree unchanged.
	 */
	public void deleteFileFromResource(DeviceIgnoreFlowResponse deviceIgnoreFlowResponse){
				if(deviceIgnoreFlowResponse.getResourceIds().size() > 0){
					List<String> resourceIds = deviceIgnoreFlowResponse.getResourceIds();
					List<ResourceObject> movies = DataEngine.getEngine().getResourcesForThisDevice(ViewableFile.ViewableFileType.ViewFileTypeMovie);
					List<ResourceObject> pics = DataEngine.getEngine().getResourcesForThisDevice(ViewableFile.ViewableFileType.ViewFileTypePhoto);
					pics.addAll(movies);
					for(String resourceID : resourceIds){
						ResourceObject res = DataEngine.getEngine().resourceForID(resourceID);
						for(ResourceObject thumb : pics){
							if(thumb.getResourceID().equalsIgnoreCase(resourceID)){
								ResourceObject parent = res.getParent();
								parent.removeChild(res);
							}
						}
					}
				}
			
	}
	
	/**
	 * Removes the stored album paths whose folder names are in the given list, writes the remaining
	 * paths and the ignored folder names to the albums.pref SharedPrefs file and then persists the
	 * ignored files of the response.
	 * @param folderNames
	 * @param response
	 */
	public void persistFolderOrFileIgnoreStatus(List<String> folderNames, DeviceIgnoreFlowResponse response){
		// When no album paths are stored, nothing is written at all, including the file-ignore
		// names from the response.
		if(getStoredFolderPaths() != null && getStoredFolderPaths().length > 0){
			List<String> includedPathList = new ArrayList<String>(Arrays.asList(getStoredFolderPaths()));
			List<String> excludedPathList = new ArrayList<String>();
			
			synchronized(this){
				for(String path : includedPathList){
					// The name keeps its leading slash: "/storage/DCIM/Camera" yields "/Camera",
					// so entries in folderNames must carry the slash to match.
					String folderName = path.substring(path.lastIndexOf("/"));
					if(folderNames.contains(folderName)){
						excludedPathList.add(path);
					}
				}
				
				// removeAll drops every path equal to one collected above, duplicates included.
				includedPathList.removeAll(excludedPathList);
			}
			
			Gson gson = new Gson();
        	String json = gson.toJson(includedPathList);
        	// The given folder names replace the previously stored ignored-folder list instead of
        	// being merged with it.
        	String jsonExcludedFolders = gson.toJson(folderNames);
        	// Persist to shared preferences
    		SharedPreferences prefs = mContext.getSharedPreferences(BackupController.ALBUM_PREFERENCES, Context.MODE_PRIVATE);
    		Editor prefsEditor = prefs.edit();
    		prefsEditor.putString(BackupController.ALBUM_PREF, json);
    		prefsEditor.putString(BackupController.ALBUMS_IGNORED_PREF, jsonExcludedFolders);
    		// commit writes synchronously; its success result is not checked.
    		prefsEditor.commit();
    		
    		persistFileIgnoreStatus(response);
			
			
		}
	}
	
	/**
	 * Adds the readable names of the response's resource IDs to the stored ignored-photo list,
	 * skipping IDs the DataEngine cannot resolve and names already stored; nothing is written when
	 * the response has no IDs.
	 */
	private void persistFileIgnoreStatus(DeviceIgnoreFlowResponse response){
		List<String> ids = response.getResourceIds();
		if(ids.size() > 0){
			Gson gson = new Gson();
			SharedPreferences prefs = mContext.getSharedPreferences(BackupController.ALBUM_PREFERENCES, Context.MODE_PRIVATE);
			String json = prefs.getString(BackupController.PHOTOS_IGNORED_PREF, null);
			TypeToken<List<String>> token = new TypeToken<List<String>>() {};
			// Gson returns null for a null string, which happens when the key was never written
			// and leads to the else branch.
			List<String> ignoredFileList = gson.fromJson(json, token.getType());
			Editor prefsEditor = prefs.edit();
			List<String> itemNames = new ArrayList<String>();
			for(String id : ids){
				ResourceObject item = DataEngine.getEngine().resourceForID(id);
				if(item != null){
					itemNames.add(item.readableName());
				}
			}
			
			
			if(ignoredFileList != null){
				for(String itemName : itemNames){
					if(!ignoredFileList.contains(itemName)){
						ignoredFileList.add(itemName);
					}
				}
				String jsonIgnoredFiles = gson.toJson(ignoredFileList);
				prefsEditor.putString(BackupController.PHOTOS_IGNORED_PREF, jsonIgnoredFiles);
			}else{
				// With no earlier list, the names are stored as collected, so repeated names in
				// one response are kept.
				String jsonIgnoredFiles = gson.toJson(itemNames);
				prefsEditor.putString(BackupController.PHOTOS_IGNORED_PREF, jsonIgnoredFiles);
			}
			prefsEditor.commit();
		}
	}
	
	/**
	 * For each selected album, removes from the ignored-photo list the file names of photos not
	 * marked excluded; the preference is rewritten only if a non-empty list was stored.
	 */
	public void removeFromIgnoreFilesIfPhotoSelected(List<PhotoAlbum> photoAlbums) {
		SharedPreferences prefs = GridApplication.getGlobalContext().getSharedPreferences(BackupController.ALBUM_PREFERENCES, Context.MODE_PRIVATE);
    	Editor editor = prefs.edit();
    	
    	String json = prefs.getString(BackupController.PHOTOS_IGNORED_PREF, null);
    	Gson gson = new Gson();
    	List<String> ignoredFileList = gson.fromJson(json, new TypeToken<List<String>>(){}.getType());
    	if (ignoredFileList != null && ignoredFileList.size() > 0) {
    		for (PhotoAlbum album : photoAlbums) {
    			if (album.isSelected()) {
    				for (BackupMediaItem item : album.getPhotos()) {
    					if (!item.isExcluded() && ignoredFileList.contains(item.getFilename())) {
    						// List.remove(Object) drops only the first occurrence of the name.
    						ignoredFileList.remove(item.getFilename());
    					}
    				}
    			}
    		}
    		
    		String jsonStr = gson.toJson(ignoredFileList);
    		editor.putString(BackupController.PHOTOS_IGNORED_PREF, jsonStr);
    		editor.commit();
    	}
	}
	
	/**
	 * Returns null when the album path key is absent; callers check for both null and an empty
	 * array.
	 */
	public String[] getStoredFolderPaths() {
		// Read the stored album paths
		SharedPreferences prefs = mContext.getSharedPreferences(BackupController.ALBUM_PREFERENCES, Context.MODE_PRIVATE);
		String json = prefs.getString(BackupController.ALBUM_PREF, null);
		if (json != null) {
			Gson gson = new Gson();
			return gson.fromJson(json, String[].class);
		}
		
		return null;
	}

}
