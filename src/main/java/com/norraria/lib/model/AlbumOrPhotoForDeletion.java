/*
 * A serializable record naming an album or photo to delete; the album a photo belongs to and the
 * folder flag are set after construction.
 */
package com.norraria.lib.model;

import java.io.Serializable;

public class AlbumOrPhotoForDeletion implements Serializable {
	
	private String albumOrPhotoName;
	private String albumNameOfPhoto;
	private boolean isFolder;
	
	/**
	 * The given path becomes the name. The album name stays null and the folder flag stays false
	 * until their setters are called.
	 */
	public AlbumOrPhotoForDeletion(String path) {
		super();
		this.albumOrPhotoName = path;
		
	}

	public String getAlbumOrPhotoName() {
		return albumOrPhotoName;
	}

	public void setAlbumOrPhotoName(String albumOrPhotoName) {
		this.albumOrPhotoName = albumOrPhotoName;
	}

	public String getAlbumNameOfPhoto() {
		return albumNameOfPhoto;
	}

	public void setAlbumNameOfPhoto(String albumNameOfPhoto) {
		this.albumNameOfPhoto = albumNameOfPhoto;
	}

	
	public boolean isFolder() {
        return isFolder;
    }

    public void setFolder(boolean folder) {
        this.isFolder = folder;
    }
	

}
