/*
 * Wraps a list of resource objects and marks each one as a file whenever the list is read.
 */
package com.norraria.lib.web.webmodel.responses.flow;

import com.norraria.lib.model.BaseResourceObject;
import com.norraria.lib.model.ResourceObject;
import com.norraria.lib.web.webmodel.BaseResponseModel;

import java.util.List;

public class EventListFlowResponse extends BaseResponseModel {
	/**
	 * Tags each element in place and returns the same list, so file_data must be non-null because
	 * the loop dereferences it.
	 */
	public List<ResourceObject> getFiles() {
		for (ResourceObject o : file_data) {
			o.setResourceType( BaseResourceObject.ResourceType.ResourceTypeFile.ordinal() );
		}
		
		return file_data;
	}
	
	public void setFiles(List<ResourceObject> files) {
		this.file_data = files;
	}


	private List<ResourceObject> file_data;
}
