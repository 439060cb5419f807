/*
 * Holds a directory listing split into folders and files, and stamps each resource with its kind
 * every time a list is read.
 */
package com.norraria.lib.web.webmodel.responses.flow;

import com.norraria.lib.model.BaseResourceObject;
import com.norraria.lib.model.ResourceObject;
import com.norraria.lib.web.webmodel.BaseResponseModel;

import java.util.List;

public class ResourceListFlowResponse extends BaseResponseModel {

	/**
	 * Overwrites every folder's resource type with the folder ordinal on each call, so a type set
	 * elsewhere does not survive a read; folders must be non-null.
	 */
	public List<ResourceObject> getFolders() {
		for (ResourceObject o : folders) {
			o.setResourceType( BaseResourceObject.ResourceType.ResourceTypeFolder.ordinal() );
		}
		
		return folders;
	}
	
	public void setFolders(List<ResourceObject> folders) {
		this.folders = folders;
	}
	
	/**
	 * Applies the same in-place tagging with the file ordinal; files must be non-null.
	 */
	public List<ResourceObject> getFiles() {
		for (ResourceObject o : files) {
			o.setResourceType( BaseResourceObject.ResourceType.ResourceTypeFile.ordinal() );
		}
		
		return files;
	}
	
	public void setFiles(List<ResourceObject> files) {
		this.files = files;
	}

	private List<ResourceObject> folders;
	private List<ResourceObject> files;
}
